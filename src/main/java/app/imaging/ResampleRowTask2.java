/*
 * Computes one output row of a bicubic resample of a float image, then clamps each sample between
 * bilinear interpolations of two bound images. Per output column, the caller precomputes the four
 * source columns and weights of the horizontal cubic filter, plus the two columns and the fraction
 * used for the bound lookup. accept derives the vertical rows and weights from the row index and
 * scale. source, lowerBounds and upperBounds share one row-major layout with sourceStride values
 * per row. Each call writes only outputWidth values starting at i * outputWidth, so calls for
 * different rows do not overlap.
 */
package app.imaging;

import java.util.function.IntConsumer;
import kotlin.ranges.RangesKt;

public final class ResampleRowTask2 implements IntConsumer {
    /**
     * Source rows advanced per output row, so 2 halves the height and 0.5 doubles it.
     */
    public final float scale;
    public final int sourceRows;
    public final int outputWidth;
    public final int sourceStride;
    public final int[] leftColumns;
    public final int[] rightColumns;
    public final float[] lowerBounds;
    public final float[] upperBounds;
    public final float[] output;
    public final float[] source;
    public final int[] tap0Columns;
    public final float[] tap0Weights;
    public final int[] tap1Columns;
    public final float[] tap1Weights;
    public final int[] tap2Columns;
    public final float[] tap2Weights;
    public final int[] tap3Columns;
    public final float[] tap3Weights;
    public final float[] fractions;

    public ResampleRowTask2(float scale, int sourceRows, int outputWidth, int sourceStride, int[] leftColumns, int[] rightColumns, float[] lowerBounds, float[] upperBounds, float[] output, float[] source, int[] tap0Columns, float[] tap0Weights, int[] tap1Columns, float[] tap1Weights, int[] tap2Columns, float[] tap2Weights, int[] tap3Columns, float[] tap3Weights, float[] fractions) {
        this.scale = scale;
        this.sourceRows = sourceRows;
        this.outputWidth = outputWidth;
        this.sourceStride = sourceStride;
        this.leftColumns = leftColumns;
        this.rightColumns = rightColumns;
        this.lowerBounds = lowerBounds;
        this.upperBounds = upperBounds;
        this.output = output;
        this.source = source;
        this.tap0Columns = tap0Columns;
        this.tap0Weights = tap0Weights;
        this.tap1Columns = tap1Columns;
        this.tap1Weights = tap1Weights;
        this.tap2Columns = tap2Columns;
        this.tap2Weights = tap2Weights;
        this.tap3Columns = tap3Columns;
        this.tap3Weights = tap3Weights;
        this.fractions = fractions;
    }

    @Override
    public final void accept(int i) {
        // Bicubic sample clamped between bilinear interpolations of the lower and upper bounds
        float sourceY = (i + 0.5F) * this.scale - 0.5F;
        // Math.floor keeps fraction between 0 and 1 when sourceY is negative. With scale 0.5, row
        // 0 gives -0.25, so base is -1 and fraction is 0.75.
        int base = (int) (float) Math.floor(sourceY);
        float fraction = sourceY - base;
        int lastRow = this.sourceRows - 1;
        // The four cubic taps are clamped into 0 to lastRow, so rows past the edge repeat the
        // border row.
        int row0 = RangesKt.coerceIn(base - 1, 0, lastRow);
        int row1 = RangesKt.coerceIn(base, 0, lastRow);
        int row2 = RangesKt.coerceIn(base + 1, 0, lastRow);
        int row3 = RangesKt.coerceIn(base + 2, 0, lastRow);
        DocumentEnhancer documentEnhancer = DocumentEnhancer.INSTANCE;
        // Each weight is evaluated at the distance from sourceY to its row: fraction + 1 for row0,
        // fraction for row1, 1 - fraction for row2 and 2 - fraction for row3.
        float weight0 = DocumentEnhancer.cubicWeight(fraction + 1.0F);
        float weight1 = DocumentEnhancer.cubicWeight(fraction);
        float weight2 = DocumentEnhancer.cubicWeight(1.0F - fraction);
        float weight3 = DocumentEnhancer.cubicWeight(2.0F - fraction);
        // The bound lookup clamps sourceY itself rather than its taps, so above the first row it
        // reads row 0 with verticalFraction 0.
        float clampedY = RangesKt.coerceIn(sourceY, 0.0F, lastRow);
        int top = (int) clampedY;
        int bottom = Math.min(lastRow, top + 1);
        float verticalFraction = clampedY - top;
        int outputWidth = this.outputWidth;
        int outputOffset = i * outputWidth;
        int stride = this.sourceStride;
        int topOffset = top * stride;
        int bottomOffset = bottom * stride;
        for (int x = 0; x < outputWidth; x++) {
            int left = this.leftColumns[x];
            int right = this.rightColumns[x];
            int topLeft = topOffset + left;
            float[] lowerBounds = this.lowerBounds;
            float lowerTopLeft = lowerBounds[topLeft];
            float[] output = this.output;
            float[] upperBounds = this.upperBounds;
            // Where every corner has a lower bound of at least 1 and an upper bound of at most 1,
            // the output is set to 1 directly and the cubic sum is skipped.
            if (lowerTopLeft >= 1.0F) {
                int topRight = topOffset + right;
                if (lowerBounds[topRight] >= 1.0F) {
                    int bottomLeft = bottomOffset + left;
                    if (lowerBounds[bottomLeft] >= 1.0F) {
                        int bottomRight = bottomOffset + right;
                        if (lowerBounds[bottomRight] >= 1.0F && upperBounds[topLeft] <= 1.0F && upperBounds[topRight] <= 1.0F && upperBounds[bottomLeft] <= 1.0F && upperBounds[bottomRight] <= 1.0F) {
                            output[outputOffset + x] = 1.0F;
                            continue;
                        }
                    }
                }
            }
            // The tap columns and weights depend only on the column and are shared by the four
            // rows. Each row is therefore filtered horizontally first, and the four results are
            // then blended with the vertical weights.
            int row0Offset = row0 * stride;
            int column0 = this.tap0Columns[x];
            float[] source = this.source;
            float sample00 = source[row0Offset + column0];
            float tapWeight0 = this.tap0Weights[x];
            int column1 = this.tap1Columns[x];
            float sample01 = source[row0Offset + column1];
            float tapWeight1 = this.tap1Weights[x];
            int column2 = this.tap2Columns[x];
            float sample02 = source[row0Offset + column2];
            float tapWeight2 = this.tap2Weights[x];
            int column3 = this.tap3Columns[x];
            float sample03 = source[row0Offset + column3];
            float tapWeight3 = this.tap3Weights[x];
            float horizontal0 = sample03 * tapWeight3 + (sample02 * tapWeight2 + (sample01 * tapWeight1 + sample00 * tapWeight0));
            int row1Offset = row1 * stride;
            float partial10 = source[row1Offset + column0] * tapWeight0;
            float partial11 = source[row1Offset + column1] * tapWeight1 + partial10;
            float partial12 = source[row1Offset + column2] * tapWeight2 + partial11;
            float horizontal1 = source[row1Offset + column3] * tapWeight3 + partial12;
            int row2Offset = row2 * stride;
            float partial20 = source[row2Offset + column0] * tapWeight0;
            float partial21 = source[row2Offset + column1] * tapWeight1 + partial20;
            float partial22 = source[row2Offset + column2] * tapWeight2 + partial21;
            float horizontal2 = source[row2Offset + column3] * tapWeight3 + partial22;
            int row3Offset = row3 * stride;
            float partial30 = source[row3Offset + column0] * tapWeight0;
            float partial31 = source[row3Offset + column1] * tapWeight1 + partial30;
            float partial32 = source[row3Offset + column2] * tapWeight2 + partial31;
            float cubic = (source[row3Offset + column3] * tapWeight3 + partial32) * weight3 + (horizontal2 * weight2 + (horizontal1 * weight1 + horizontal0 * weight0));
            // The bounds use bilinear weights: fractions[x] toward rightColumns[x], and
            // verticalFraction toward the bottom row.
            float fractionRight = this.fractions[x];
            float fractionLeft = 1.0F - fractionRight;
            int topRight = topOffset + right;
            float lowerTop = lowerBounds[topRight] * fractionRight + lowerTopLeft * fractionLeft;
            float inverseVertical = 1.0F - verticalFraction;
            int bottomLeft = bottomOffset + left;
            float lowerBottomLeft = lowerBounds[bottomLeft] * fractionLeft;
            int bottomRight = bottomOffset + right;
            float lower = (lowerBounds[bottomRight] * fractionRight + lowerBottomLeft) * verticalFraction + lowerTop * inverseVertical;
            float upperTopLeft = upperBounds[topLeft] * fractionLeft;
            float upperTop = (upperBounds[topRight] * fractionRight + upperTopLeft) * inverseVertical;
            float upperBottomLeft = upperBounds[bottomLeft] * fractionLeft;
            // Kotlin's coerceIn throws IllegalArgumentException when the lower limit exceeds the
            // upper one. The interpolated lower bound must therefore never exceed the interpolated
            // upper bound.
            output[outputOffset + x] = RangesKt.coerceIn(cubic, lower, (upperBounds[bottomRight] * fractionRight + upperBottomLeft) * verticalFraction + upperTop);
        }
    }
}
