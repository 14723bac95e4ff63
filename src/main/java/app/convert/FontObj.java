/*
 * Value object describing a font request by height, bold, italic and charset, with equality and
 * hashing over all four fields.
 */
package app.convert;

public final class FontObj extends CacheListener {

    public final float height;

    public final boolean bold;

    public final boolean italic;

    public final int charset;

    public FontObj(float height, boolean bold, boolean italic, int charset) {
        this.height = height;
        this.bold = bold;
        this.italic = italic;
        this.charset = charset;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FontObj)) {
            return false;
        }
        FontObj fontObj = (FontObj) other;
        // Float.compare treats NaN heights as equal and treats 0.0f and -0.0f as different. This
        // keeps equals consistent with Float.hashCode below.
        if (Float.compare(this.height, fontObj.height) != 0) {
            return false;
        }
        if (this.bold != fontObj.bold) {
            return false;
        }
        if (this.italic != fontObj.italic) {
            return false;
        }
        return this.charset == fontObj.charset;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // The booleans are folded in at different powers of 31. As a result, a bold-only font and
        // an italic-only font of the same height and charset get different hashes.
        return (((((Float.hashCode(this.height) * 31) + Boolean.hashCode(this.bold)) * 31) + Boolean.hashCode(this.italic)) * 31) + Integer.hashCode(this.charset);
    }

    @Override // java.lang.Object
    public String toString() {
        return "FontObj(height=" + this.height + ", bold=" + this.bold + ", italic=" + this.italic + ", charset=" + this.charset + ")";
    }
}
