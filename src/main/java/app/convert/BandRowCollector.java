/*
 * Row callback that keeps only the rows inside its own half-open range. It packs each kept row's
 * black/white flags into bytes, 8 pixels per byte with the leftmost pixel in the high bit, and
 * appends the packed row to a shared list. It also adds every set pixel to a shared counter.
 */
package app.convert;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Ref;

public final class BandRowCollector implements Function3 {
    public final int startRow;
    public final int endRow;
    public final int bytesPerRow;
    public final int widthPx;
    public final Ref.LongRef blackPixelCounter;
    public final ArrayList rows;

    public BandRowCollector(int startRow, int endRow, int bytesPerRow, int widthPx, Ref.LongRef blackPixelCounter, ArrayList rows) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.bytesPerRow = bytesPerRow;
        this.widthPx = widthPx;
        this.blackPixelCounter = blackPixelCounter;
        this.rows = rows;
    }

    @Override
    public final Object invoke(Object y, Object p1, Object p2) {
        int yIdx = (Integer) y;
        boolean[] rowBits = (boolean[]) p1;
        int[] gray8Row = (int[]) p2;
        Intrinsics.checkNotNullParameter(rowBits, "rowBits");
        Intrinsics.checkNotNullParameter(gray8Row, "<unused var>");

        // Out-of-range rows are neither packed nor counted.
        if (yIdx < this.startRow || yIdx >= this.endRow) return Unit.INSTANCE;

        byte[] rowData = new byte[this.bytesPerRow];
        for (int byteIdx = 0; byteIdx < this.bytesPerRow; byteIdx++) {
            int bits = 0;
            int baseX = byteIdx * 8;
            for (int bitIdx = 0; bitIdx < 8; bitIdx++) {
                // Pixel bitIdx of a byte lands on bit 7 - bitIdx, so pixels 0 and 2 set give 0xA0.
                // Positions at or past widthPx stay zero, e.g. width 10 with 2 bytes per row
                // leaves the last six bits of byte 1 clear.
                int px = baseX + bitIdx;
                if (px < this.widthPx && rowBits[px]) {
                    bits |= (1 << (7 - bitIdx));
                    this.blackPixelCounter.element += 1L;
                }
            }
            rowData[byteIdx] = (byte) bits;
        }
        // A row's position in the list follows call order, not yIdx.
        this.rows.add(rowData);

        return Unit.INSTANCE;
    }
}
