/*
 * Applies one stage of a separable boolean dilation to a slice of lines per step. Mode 0 hands the
 * slice to Flags.dilateRows and any other mode hands it to Flags.dilateColumns, with the same
 * radii, offsets and arrays.
 */
package app.imaging;

import java.util.function.IntConsumer;

public final class RowDilateTask implements IntConsumer {
    public final int stride;
    public final int limit;
    public final int radiusX;
    public final int radiusY;
    public final boolean[] input;
    public final int extra;
    public final boolean[] output;
    public final int offset;
    public final int mode;

    public RowDilateTask(int stride, int limit, int radiusX, int radiusY, boolean[] input, int extra, boolean[] output, int offset, int mode) {
        this.mode = mode;
        this.stride = stride;
        this.limit = limit;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.input = input;
        this.extra = extra;
        this.output = output;
        this.offset = offset;
    }

    @Override
    public final void accept(int step) {
        switch (this.mode) {
            case 0:
                // The slice is [step*stride, min(limit, step*stride + stride)). With stride 64 and
                // limit 150, step 2 covers 128 to 150 and step 3 does nothing.
                int start = step * this.stride;
                if (start < this.limit) {
                    Flags.dilateRows(this.radiusX, this.radiusY, this.extra, this.offset, start, Math.min(this.limit, start + this.stride), this.input, this.output);
                    return;
                }
                return;
            default:
                int start2 = step * this.stride;
                if (start2 < this.limit) {
                    Flags.dilateColumns(this.radiusX, this.radiusY, this.extra, this.offset, start2, Math.min(this.limit, start2 + this.stride), this.input, this.output);
                    return;
                }
                return;
        }
    }
}
