/*
 * Value holding one page as 1-bit rows: pixel width and height, bytes per row, the list of packed
 * row arrays and the fraction of black pixels. equals, hashCode and toString cover exactly these
 * five values. The cache fields are left out of all three.
 */
package app.convert;

import java.util.ArrayList;
import app.util.HashUtil;

public final class Packed1BitPage {
    public final int widthPx;
    public final int heightPx;
    public final int bytesPerRow;
    public final ArrayList rawRows;
    public final float blackPixelRatio;

    /**
     * Transient excludes these from Java serialization. Volatile makes a write from one thread
     * visible to readers on other threads.
     */
    public transient volatile byte[] cachedBytes;
    public transient volatile boolean cacheReady;

    public Packed1BitPage(int widthPx, int heightPx, int bytesPerRow, ArrayList rawRows, float blackPixelRatio) {
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.bytesPerRow = bytesPerRow;
        this.rawRows = rawRows;
        this.blackPixelRatio = blackPixelRatio;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Packed1BitPage)) return false;
        Packed1BitPage that = (Packed1BitPage) other;
        if (this.widthPx != that.widthPx) return false;
        if (this.heightPx != that.heightPx) return false;
        if (this.bytesPerRow != that.bytesPerRow) return false;
        // List equality compares the byte[] rows with array equals, which is identity, so two
        // pages with identical contents in separate arrays are unequal.
        if (!this.rawRows.equals(that.rawRows)) return false;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, consistent
        // with Float.hashCode.
        return Float.compare(this.blackPixelRatio, that.blackPixelRatio) == 0;
    }

    public final int hashCode() {
        int hashCode = Integer.hashCode(this.widthPx) * 31;
        return Float.hashCode(this.blackPixelRatio) + ((this.rawRows.hashCode() + HashUtil.hashInt(this.bytesPerRow, HashUtil.hashInt(this.heightPx, hashCode, 31), 31)) * 31);
    }

    public final String toString() {
        return "Packed1BitPage(widthPx=" + this.widthPx + ", heightPx=" + this.heightPx + ", bytesPerRow=" + this.bytesPerRow + ", rawRows=" + this.rawRows + ", blackPixelRatio=" + this.blackPixelRatio + ")";
    }
}
