/*
 * Immutable description of a slide placeholder: position and size as the xEmu, yEmu, wEmu and hEmu
 * longs, a default font size, a title flag and a default bullet string, with value equality,
 * hashing and a string form.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

public final class PlaceholderBox {

    public final long xEmu;
    public final long yEmu;
    public final long wEmu;
    public final long hEmu;
    public final float defaultFontSizePt;
    public final boolean isTitle;
    public final String defaultBulletChar;

    public PlaceholderBox(long xEmu, long yEmu, long wEmu, long hEmu, float defaultFontSizePt, boolean isTitle, String defaultBulletChar) {
        // A null defaultBulletChar makes construction fail through Intrinsics, which is why
        // hashCode can call its hashCode directly.
        Intrinsics.checkNotNullParameter(defaultBulletChar, "defaultBulletChar");
        this.xEmu = xEmu;
        this.yEmu = yEmu;
        this.wEmu = wEmu;
        this.hEmu = hEmu;
        this.defaultFontSizePt = defaultFontSizePt;
        this.isTitle = isTitle;
        this.defaultBulletChar = defaultBulletChar;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaceholderBox)) {
            return false;
        }
        PlaceholderBox other = (PlaceholderBox) obj;
        // Fields are compared in declaration order and the first difference returns false; the
        // font size goes through Float.compare, so NaN equals NaN and 0.0f differs from -0.0f.
        if (this.xEmu != other.xEmu) {
            return false;
        }
        if (this.yEmu != other.yEmu) {
            return false;
        }
        if (this.wEmu != other.wEmu) {
            return false;
        }
        if (this.hEmu != other.hEmu) {
            return false;
        }
        if (Float.compare(this.defaultFontSizePt, other.defaultFontSizePt) != 0) {
            return false;
        }
        if (this.isTitle != other.isTitle) {
            return false;
        }
        if (!Intrinsics.areEqual(this.defaultBulletChar, other.defaultBulletChar)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Builds the hash from the inside out: the four longs are chained with multiplier 31
        // starting from xEmu, the font size and the title flag are then folded in through HashUtil
        // with 31, and the bullet string's hash is added last.
        return this.defaultBulletChar.hashCode() + HashUtil.hashBoolean(HashUtil.hashFloat(this.defaultFontSizePt, (Long.hashCode(this.hEmu) + ((Long.hashCode(this.wEmu) + ((Long.hashCode(this.yEmu) + (Long.hashCode(this.xEmu) * 31)) * 31)) * 31)) * 31, 31), 31, this.isTitle);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("PptPlaceholderBox(xEmu=");
        sb.append(this.xEmu);
        sb.append(", yEmu=");
        sb.append(this.yEmu);
        sb.append(", wEmu=");
        sb.append(this.wEmu);
        sb.append(", hEmu=");
        sb.append(this.hEmu);
        sb.append(", defaultFontSizePt=");
        sb.append(this.defaultFontSizePt);
        sb.append(", isTitle=");
        sb.append(this.isTitle);
        sb.append(", defaultBulletChar=");
        sb.append(this.defaultBulletChar);
        sb.append(")");
        return sb.toString();
    }

}
