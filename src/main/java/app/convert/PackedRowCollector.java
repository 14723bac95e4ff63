/*
 * Row callback that packs every row's black/white flags into MSB-first bytes and appends them to a
 * shared list. It counts set pixels into a shared counter. When a listener is present, it reports
 * percentage progress on every 128th row.
 */
package app.convert;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Ref;

public final class PackedRowCollector implements Function3 {
    public final int bytesPerRow;
    public final int widthPx;
    public final Ref.LongRef blackPixelCounter;
    public final ArrayList rows;
    public final Function1 listener;
    public final int totalRows;

    public PackedRowCollector(int bytesPerRow, int widthPx, Ref.LongRef blackPixelCounter, ArrayList rows, Function1 listener, int totalRows) {
        this.bytesPerRow = bytesPerRow;
        this.widthPx = widthPx;
        this.blackPixelCounter = blackPixelCounter;
        this.rows = rows;
        this.listener = listener;
        this.totalRows = totalRows;
    }

    @Override
    public final Object invoke(Object y, Object p1, Object p2) {
        int yIdx = (Integer) y;
        boolean[] rowBits = (boolean[]) p1;
        int[] gray8Row = (int[]) p2;
        Intrinsics.checkNotNullParameter(rowBits, "rowBits");
        Intrinsics.checkNotNullParameter(gray8Row, "<unused var>");

        // Every row is packed, with no range filter. Pixels past bytesPerRow * 8 are never read,
        // so width 1700 needs 213 bytes per row to keep them all.
        byte[] rowData = new byte[this.bytesPerRow];
        for (int byteIdx = 0; byteIdx < this.bytesPerRow; byteIdx++) {
            int bits = 0;
            int baseX = byteIdx * 8;
            for (int bitIdx = 0; bitIdx < 8; bitIdx++) {
                int px = baseX + bitIdx;
                if (px < this.widthPx && rowBits[px]) {
                    // MSB-first bit ordering.
                    bits |= (1 << (7 - bitIdx));
                    this.blackPixelCounter.element += 1L;
                }
            }
            rowData[byteIdx] = (byte) bits;
        }
        this.rows.add(rowData);

        // Fires for rows 0, 128, 256 and so on, with integer division: row 128 of 1000 reports
        // 129*100/1000 = 12. Row 0 reports 0 unless totalRows is 100 or fewer, and the last row
        // does not itself report 100. A totalRows of 0 throws ArithmeticException here.
        if (this.listener != null && (yIdx & 127) == 0) {
            this.listener.invoke(((yIdx + 1) * 100) / this.totalRows);
        }

        return Unit.INSTANCE;
    }
}
