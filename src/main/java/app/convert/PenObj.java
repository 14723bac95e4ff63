/*
 * Value object for a pen's style, width and colour, compared and hashed on all three fields.
 */
package app.convert;

public final class PenObj extends CacheListener {

    public final int style;

    public final float width;

    public final int color;

    /**
     * The constructor takes width first, then style, then colour, which differs from the field
     * order. Style and colour are both ints, so swapping them compiles unnoticed.
     */
    public PenObj(float width, int style, int color) {
        this.style = style;
        this.width = width;
        this.color = color;
    }

    public final int getStyle() {
        return this.style;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PenObj)) {
            return false;
        }
        PenObj penObj = (PenObj) other;
        if (this.style != penObj.style) {
            return false;
        }
        // Float.compare makes NaN widths equal and keeps 0.0f apart from -0.0f, matching
        // Float.hashCode.
        if (Float.compare(this.width, penObj.width) != 0) {
            return false;
        }
        return this.color == penObj.color;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Example: style 1, a width whose float hash is 0, and colour 2 give (1*31+0)*31+2 = 963.
        return (((Integer.hashCode(this.style) * 31) + Float.hashCode(this.width)) * 31) + Integer.hashCode(this.color);
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder builder = new StringBuilder("PenObj(style=").append(this.style).append(", width=").append(this.width).append(", color=");
        return builder.append(this.color).append(")").toString();
    }
}
