/*
 * Pairs an optional ScoreGrid template with an integer position (x, y) and a required text string.
 * equals and hashCode use all four fields, and a null template hashes as 0. The labels in toString
 * (tmpl, px, py) are not the field names.
 */
package app.imaging;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

public final class TextPlacement {
    public final ScoreGrid template;
    public final int x;
    public final int y;
    public final String text;

    public TextPlacement(ScoreGrid template, int x, int y, String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.template = template;
        this.x = x;
        this.y = y;
        this.text = text;
    }

    public final ScoreGrid getTemplate() {
        return this.template;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextPlacement)) {
            return false;
        }
        TextPlacement otherPlacement = (TextPlacement) other;
        return Intrinsics.areEqual(this.template, otherPlacement.template)
                && this.x == otherPlacement.x
                && this.y == otherPlacement.y
                && Intrinsics.areEqual(this.text, otherPlacement.text);
    }

    @Override
    public final int hashCode() {
        // Starts from the template's hash times 31, folds in x and then y through HashUtil, and
        // adds the text's hash.
        return this.text.hashCode() + HashUtil.combineInt(this.y, HashUtil.combineInt(this.x, (this.template == null ? 0 : this.template.hashCode()) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        ScoreGrid template = this.template;
        int x = this.x;
        int y = this.y;
        String text = this.text;
        StringBuilder sb = new StringBuilder("DecodedPinyinPlacement(tmpl=");
        sb.append(template);
        sb.append(", px=");
        sb.append(x);
        sb.append(", py=");
        sb.append(y);
        sb.append(", text=");
        sb.append(text);
        sb.append(")");
        return sb.toString();
    }
}
