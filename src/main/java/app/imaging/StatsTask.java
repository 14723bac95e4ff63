/*
 * Derives three per-pixel planes from packed RGB over a row band: luminance into outA,
 * max-minus-min saturation into outB, and a blend into outC. The blend moves toward the smallest
 * channel when saturation is high and luminance is low. The band's peak saturation is then folded
 * into one of four hist slots picked by where the band starts. The width and all arrays come
 * through Ref holders read at call time.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Ref;

public final class StatsTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final Ref.IntRef info;
    public final Ref.ObjectRef rgb;
    public final Ref.ObjectRef outA;
    public final Ref.ObjectRef outB;
    public final Ref.ObjectRef outC;
    public final Ref.IntRef info2;
    public final float[] hist;

    public StatsTask(
            int startRow,
            int endRow,
            Ref.IntRef info,
            Ref.ObjectRef rgb,
            Ref.ObjectRef outA,
            Ref.ObjectRef outB,
            Ref.ObjectRef outC,
            Ref.IntRef info2,
            float[] hist
    ) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.info = info;
        this.rgb = rgb;
        this.outA = outA;
        this.outB = outB;
        this.outC = outC;
        this.info2 = info2;
        this.hist = hist;
    }

    @Override
    public final Object call() {
        int rowWidth = this.info.element;
        int rowStart = this.startRow;
        int rowEnd = this.endRow;
        int pixel = rowWidth * rowStart;
        int pixelEnd = rowWidth * rowEnd;

        float maxSatInBand = 0.0f;
        for (int i = pixel; i < pixelEnd; i++) {
            int rgb = ((int[]) this.rgb.element)[i];
            float r = ((rgb >>> 16) & 0xFF) * 0.003921569f;
            float g = ((rgb >>> 8) & 0xFF) * 0.003921569f;
            float b = (rgb & 0xFF) * 0.003921569f;

            // Uses the weights 0.299, 0.587 and 0.114 on channels scaled to [0, 1], so luminance
            // stays in [0, 1].
            float lume = r * 0.299f + g * 0.587f + b * 0.114f;
            float maxRGB = Math.max(r, Math.max(g, b));
            float minRGB = Math.min(r, Math.min(g, b));
            float sat = maxRGB - minRGB;
            if (sat > maxSatInBand) {
                maxSatInBand = sat;
            }

            // LumeW is 1 at luminance 0.70 or below and falls linearly to 0 at 0.82. SatW ramps
            // from 0 at saturation 0.15 to full at 0.33 and is scaled by 0.45 and lumeW, so it
            // never exceeds 0.45. Example: luminance 0.5 and saturation 0.5 give outC = 0.45*min +
            // 0.55*luminance.
            float lumeW = RangesKt.coerceIn((0.82f - lume) * 8.333334f, 0.0f, 1.0f);
            float satW = RangesKt.coerceIn((sat - 0.15f) * 5.5555553f, 0.0f, 1.0f) * 0.45f * lumeW;

            ((float[]) this.outA.element)[i] = lume;
            ((float[]) this.outB.element)[i] = sat;
            ((float[]) this.outC.element)[i] = minRGB * satW + lume * (1.0f - satW);
        }

        // The bin comes from the band's first row; e.g. info2.element 1000, rowStart 600 gives bin 2.
        // max(1, ...) avoids division by zero.
        int binIdx = RangesKt.coerceIn((4 * rowStart) / Math.max(1, this.info2.element), 0, 3);
        float[] histArr = this.hist;
        // Keeps a running maximum per slot. The read, compare and write are separate steps with no
        // locking around them.
        if (maxSatInBand > histArr[binIdx]) {
            histArr[binIdx] = maxSatInBand;
        }
        return Unit.INSTANCE;
    }
}
