/*
 * Holds an immutable rectangle given as left, top, width and height, with value equality over all
 * four ints. The hash and the text form are built through HashUtil helpers, and the text uses the
 * labels x0, y0, w and h.
 */
package app.imaging;

import app.util.HashUtil;

public final class FileSignatures {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public FileSignatures(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getTop() {
        return this.top;
    }

    /**
     * Two instances are equal only when all four coordinates match. Because the class is final,
     * the instanceof test cannot admit a subclass.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof FileSignatures)) {
            return false;
        } else if (this.left != ((FileSignatures) other).left) {
            return false;
        } else if (this.top != ((FileSignatures) other).top) {
            return false;
        } else if (this.width != ((FileSignatures) other).width) {
            return false;
        } else {
            return this.height == ((FileSignatures) other).height;
        }
    }

    @Override
    public final int hashCode() {
        // Seeds the hash with left times 31 and threads it through HashUtil.combineInt for top and
        // width. Height's hash is added last, with no further multiplier.
        int result = Integer.hashCode(this.left) * 31;
        result = HashUtil.combineInt(this.top, result, 31);
        result = HashUtil.combineInt(this.width, result, 31);
        return result + Integer.hashCode(this.height);
    }

    @Override
    public final String toString() {
        // The text uses the label ShadedFigRect and short field names, not this class's name.
        // HashUtil.finish receives height and the closing parenthesis to complete the string.
        StringBuilder builder = (new StringBuilder()).append("ShadedFigRect(x0=").append(this.left).append(", y0=").append(this.top).append(", w=").append(this.width).append(", h=");
        return HashUtil.finish(builder, this.height, ")");
    }
}
