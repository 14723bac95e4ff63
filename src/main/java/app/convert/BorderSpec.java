/*
 * Immutable description of one border line: whether it is drawn, its width in points and an int
 * color. Equality, hashing and the text form all use these three fields.
 */
package app.convert;

import app.util.HashUtil;
import app.util.HashUtil;

public final class BorderSpec {
    public final boolean visible;
    public final float widthPt;
    public final int color;

    /**
     * Default border: not drawn, 0.6 pt wide, with the fixed default color value. Every call gets
     * the same three values whatever defaultsMask holds.
     */
    public BorderSpec(int defaultsMask) {
        this(false, 0.6f, -16777216);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BorderSpec)) {
            return false;
        }
        BorderSpec other = (BorderSpec) obj;
        if (this.visible != other.visible) {
            return false;
        }
        // Float.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0.
        // This matches how float hash codes treat those values.
        if (Float.compare(this.widthPt, other.widthPt) != 0) {
            return false;
        }
        return this.color == other.color;
    }

    @Override
    public final int hashCode() {
        // Folds visible, then widthPt, then color with multiplier 31, so specs that are equal
        // under equals hash alike.
        int result = Boolean.hashCode(this.visible) * 31;
        int elementHash = HashUtil.addFloatHash(widthPt, result, 31);
        return Integer.hashCode(this.color) + elementHash;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("BorderSpec(visible=");
        stringBuilder.append(this.visible);
        stringBuilder.append(", widthPt=");
        stringBuilder.append(this.widthPt);
        stringBuilder.append(", color=");
        return HashUtil.appendAndBuild(stringBuilder, this.color, ")");
    }

    public BorderSpec(boolean visible, float widthPt, int color) {
        this.visible = visible;
        this.widthPt = widthPt;
        this.color = color;
    }
}
