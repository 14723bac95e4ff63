package app.convert;

import java.util.ArrayList;

/**
 * Same packing as PackedRowCollector, but keeps only rows from startRow up to endRow and reports
 * no progress.
 */
public final class BandRowCollector implements n1.q_2 {
    public final int startRow;
    public final int endRow;
    public final int bytesPerRow;
    public final int widthPx;
    public final o1.o_2 blackPixelCounter;
    public final ArrayList rows;

    public BandRowCollector(int startRow, int endRow, int bytesPerRow, int widthPx, o1.o_2 blackPixelCounter, ArrayList rows) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.bytesPerRow = bytesPerRow;
        this.widthPx = widthPx;
        this.blackPixelCounter = blackPixelCounter;
        this.rows = rows;
    }

    @Override
    public final Object e(Object y, Object p1, Object p2) {
        int yIdx = (Integer) y;
        boolean[] rowBits = (boolean[]) p1;
        int[] gray8Row = (int[]) p2;
        o1.h.f(rowBits, "rowBits");
        o1.h.f(gray8Row, "<unused var>");

        // Rows outside the band are dropped without counting their pixels. Kept rows are stored in
        // call order.
        if (yIdx < this.startRow || yIdx >= this.endRow) return Z0.j_2.a;

        byte[] rowData = new byte[this.bytesPerRow];
        for (int byteIdx = 0; byteIdx < this.bytesPerRow; byteIdx++) {
            int bits = 0;
            int baseX = byteIdx * 8;
            for (int bitIdx = 0; bitIdx < 8; bitIdx++) {
                int px = baseX + bitIdx;
                // Pixels are stored MSB first. Bits past widthPx stay 0.
                if (px < this.widthPx && rowBits[px]) {
                    bits |= (1 << (7 - bitIdx));
                    this.blackPixelCounter.a += 1L;
                }
            }
            rowData[byteIdx] = (byte) bits;
        }
        this.rows.add(rowData);

        return Z0.j_2.a;
    }
}
