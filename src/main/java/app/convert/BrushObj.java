/*
 * Value object for a brush style and colour, built on CacheListener. Two brushes are equal exactly
 * when both ints match.
 */
package app.convert;

public final class BrushObj extends CacheListener {

    public final int style;

    public final int color;

    public BrushObj(int style, int color) {
        this.style = style;
        this.color = color;
    }

    public final int getColor() {
        return this.color;
    }

    public final int getStyle() {
        return this.style;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BrushObj)) {
            return false;
        }
        BrushObj brushObj = (BrushObj) other;
        if (this.style != brushObj.style) {
            return false;
        }
        return this.color == brushObj.color;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Example: style 1 and colour 2 hash to 1*31+2 = 33. This agrees with equals, because both
        // use only these two fields.
        return (Integer.hashCode(this.style) * 31) + Integer.hashCode(this.color);
    }

    @Override // java.lang.Object
    public String toString() {
        return "BrushObj(style=" + this.style + ", color=" + this.color + ")";
    }
}
