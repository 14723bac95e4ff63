/*
 * Marks dst with 1.0 wherever src passes a fixed threshold over rows [startRow, endRow) of the
 * given width. Kind 0 marks values below 0.6, and any other kind marks values above 0.082. Entries
 * that fail the test are never written, so dst keeps its earlier contents there, and several calls
 * accumulate their marks.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;

public final class ThresholdTask2  implements Callable {
    public final int kind;
    public final int startRow;
    public final int endRow;
    public final int width;
    public final float[] src;
    public final float[] dst;

    public ThresholdTask2(int startRow, int endRow, int width, int kind, float[] src, float[] dst) {
        this.kind = kind;
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.src = src;
        this.dst = dst;
    }

    @Override
    public final Object call() {
        int start;
        int end;
        int i;
        switch (this.kind) {
            case 0:
                // Flat indices run from startRow*width up to endRow*width, so the task touches
                // only its own rows of the shared arrays.
                start = startRow * width;
                end = endRow * width;
                i = start;
                while (i < end) {
                    // Values equal to 0.6 are not marked, since the test is strict.
                    if (this.src[i] < 0.6f) {
                        this.dst[i] = 1.0f;
                    }
                    i++;
                }
                break;
            default:
                start = this.startRow * this.width;
                end = this.endRow * this.width;
                i = start;
                while (i < end) {
                    // Values equal to 0.082 are not marked, since the test is strict.
                    if (this.src[i] > 0.082f) {
                        this.dst[i] = 1.0f;
                    }
                    i++;
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
