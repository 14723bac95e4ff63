/*
 * Resamples a dataWidth×dataHeight grid of floats to outWidth×outHeight with separable cubic
 * convolution, and turns each result into an ink value: 1 minus the interpolated sample, clamped
 * to [0,1]. The constructor computes, for each output column and each output row, four clamped
 * source indices and four weights. renderRows, fetchRow and sampleBicubic only read these tables.
 * renderRows fills a byte image and a blended float image for a band of rows, reusing horizontally
 * resampled source rows through fetchRow's four-slot cache. sample serves single pixels from
 * cachedBytes when present, and falls back to fallbackInk when there is no usable grid.
 */
package app.imaging;

import app.util.HashUtil;
import kotlin.ranges.RangesKt;

public final class BicubicSampler {
   /**
    * Row-major source values indexed as row * dataWidth + column; read only when hasData is true.
    */
   public final float[] data;
   public final int dataWidth;
   public final int dataHeight;
   public final int outWidth;
   public final int outHeight;
   /**
    * Per-output-pixel ink values indexed as row * outWidth + col, returned unchanged by sample and
    * sampleBicubic when hasData is false.
    */
   public final float[] fallbackInk;
   public final boolean hasData;
   /**
    * For output column i, xIndex0..xIndex3 hold source columns base-1..base+2 clamped to [0,
    * dataWidth-1], paired with xWeight0..xWeight3; the y tables have the same layout per output
    * row, clamped to [0, dataHeight-1].
    */
   public final int[] xIndex0;
   public final int[] xIndex1;
   public final int[] xIndex2;
   public final int[] xIndex3;
   public final float[] xWeight0;
   public final float[] xWeight1;
   public final float[] xWeight2;
   public final float[] xWeight3;
   public final int[] yIndex0;
   public final int[] yIndex1;
   public final int[] yIndex2;
   public final int[] yIndex3;
   public final float[] yWeight0;
   public final float[] yWeight1;
   public final float[] yWeight2;
   public final float[] yWeight3;
   /**
    * Optional 8-bit ink per output pixel, read by sample; volatile, so a reference assigned by
    * another thread becomes visible to readers.
    */
   public volatile byte[] cachedBytes;
   /**
    * When non-null, rows marked false are treated as not valid in cachedBytes and are recomputed
    * through sampleBicubic.
    */
   public volatile boolean[] cachedMask;

   public BicubicSampler(int dataWidth, int dataHeight, int outWidth, int outHeight, float[] data, float[] fallbackInk) {
      this.data = data;
      this.dataWidth = dataWidth;
      this.dataHeight = dataHeight;
      this.outWidth = outWidth;
      this.outHeight = outHeight;
      this.fallbackInk = fallbackInk;
      // This size check keeps every clamped index below inside data; a 10×40 grid fails it, and
      // all lookups then go to fallbackInk.
      this.hasData = this.data != null && dataWidth >= 16 && dataHeight >= 16 && this.data.length >= dataWidth * dataHeight;
      if(this.hasData) {
         // Source units per output pixel: a 200-wide grid drawn at 100 columns gives scaleX 2.
         float scaleX = (float) dataWidth / (float) outWidth;
         float scaleY = (float) dataHeight / (float) outHeight;
         this.xIndex0 = new int[outWidth];
         this.xIndex1 = new int[outWidth];
         this.xIndex2 = new int[outWidth];
         this.xIndex3 = new int[outWidth];
         this.xWeight0 = new float[outWidth];
         this.xWeight1 = new float[outWidth];
         this.xWeight2 = new float[outWidth];
         this.xWeight3 = new float[outWidth];

         for(int i = 0; i < outWidth; ++i) {
            float src = HashUtil.sourceCoordinate(i, 0.5F, scaleX, 0.5F);
            // Math.floor, unlike an int cast, rounds negative positions down, so t stays in [0,1)
            // near the left edge too.
            int base = (int)Math.floor((double) src);
            float t = src - (float) base;
            float tInv = 1.0F - t;
            // Taps past an edge are clamped, so the edge sample is repeated instead of reading
            // outside the row.
            this.xIndex0[i] = RangesKt.coerceIn(base - 1, 0, this.dataWidth - 1);
            this.xIndex1[i] = RangesKt.coerceIn(base, 0, this.dataWidth - 1);
            this.xIndex2[i] = RangesKt.coerceIn(base + 1, 0, this.dataWidth - 1);
            this.xIndex3[i] = RangesKt.coerceIn(base + 2, 0, this.dataWidth - 1);
            // Cubic convolution weights (a = -0.75) for the four taps
            float t1 = t + 1.0F;
            // w0 uses the outer kernel branch at distance t+1, while w1 and w2 use the inner
            // branch at distances t and 1-t. At t=0 the weights are 0, 1, 0, 0, which copies the
            // source sample; at t=0.5 they are -0.09375, 0.59375, 0.59375, -0.09375.
            float w0 = ((-0.75F * t1 - -3.75F) * t1 + -6.0F) * t1 - -3.0F;
            float w1 = (1.25F * t - 2.25F) * t * t + 1.0F;
            float w2 = (1.25F * tInv - 2.25F) * tInv * tInv + 1.0F;
            this.xWeight0[i] = w0;
            this.xWeight1[i] = w1;
            this.xWeight2[i] = w2;
            // Deriving the last weight from the other three makes each set sum to 1, so flat
            // regions keep their value.
            this.xWeight3[i] = 1.0F - w0 - w1 - w2;
         }

         int rows = this.outHeight;
         this.yIndex0 = new int[rows];
         this.yIndex1 = new int[rows];
         this.yIndex2 = new int[rows];
         this.yIndex3 = new int[rows];
         this.yWeight0 = new float[rows];
         this.yWeight1 = new float[rows];
         this.yWeight2 = new float[rows];
         this.yWeight3 = new float[rows];

         for(int i = 0; i < rows; ++i) {
            float src = HashUtil.sourceCoordinate(i, 0.5F, scaleY, 0.5F);
            int base = (int)Math.floor((double) src);
            float t = src - (float) base;
            float tInv = 1.0F - t;
            this.yIndex0[i] = RangesKt.coerceIn(base - 1, 0, this.dataHeight - 1);
            this.yIndex1[i] = RangesKt.coerceIn(base, 0, this.dataHeight - 1);
            this.yIndex2[i] = RangesKt.coerceIn(base + 1, 0, this.dataHeight - 1);
            this.yIndex3[i] = RangesKt.coerceIn(base + 2, 0, this.dataHeight - 1);
            float t1 = t + 1.0F;
            float w0 = ((-0.75F * t1 - -3.75F) * t1 + -6.0F) * t1 - -3.0F;
            float w1 = (1.25F * t - 2.25F) * t * t + 1.0F;
            float w2 = (1.25F * tInv - 2.25F) * tInv * tInv + 1.0F;
            this.yWeight0[i] = w0;
            this.yWeight1[i] = w1;
            this.yWeight2[i] = w2;
            this.yWeight3[i] = 1.0F - w0 - w1 - w2;
         }
      } else {
         // Empty tables still assign the final fields. sample and sampleBicubic check hasData
         // before reading them, but renderRows indexes them directly and so needs hasData to be
         // true.
         this.xIndex0 = new int[0];
         this.xIndex1 = new int[0];
         this.xIndex2 = new int[0];
         this.xIndex3 = new int[0];
         this.xWeight0 = new float[0];
         this.xWeight1 = new float[0];
         this.xWeight2 = new float[0];
         this.xWeight3 = new float[0];
         this.yIndex0 = new int[0];
         this.yIndex1 = new int[0];
         this.yIndex2 = new int[0];
         this.yIndex3 = new int[0];
         this.yWeight0 = new float[0];
         this.yWeight1 = new float[0];
         this.yWeight2 = new float[0];
         this.yWeight3 = new float[0];
      }

   }

    /**
     * Renders output rows [startRow, endRow). Each row combines four horizontally resampled source
     * rows with that row's vertical weights. It writes the rounded ink byte to outBytes and the
     * ink/baseInk mix to sharpF, touching only indices inside its own rows. Each call owns its row
     * cache, so separate row ranges share nothing but the output arrays.
     */
    public static final void renderRows(int startRow, int endRow, BicubicSampler sampler, byte[] outBytes, float[] baseInk, float[] sharpF, boolean[] rowMask) {
        // Holds the source row currently stored in each slot. The value -1 never matches a real
        // row, so the first lookup in each slot always computes.
        int[] cachedRows = new int[4];

        int slot;
        for (slot = 0; slot < 4; ++slot) {
            cachedRows[slot] = -1;
        }

        // Four buffers of horizontally resampled rows, reused across output rows while a source
        // row stays in its slot.
        float[][] rowCache = new float[4][];

        for (slot = 0; slot < 4; ++slot) {
            rowCache[slot] = new float[sampler.outWidth];
        }

        // Main processing loop for rows startRow to endRow
        while (startRow < endRow) {
            int rowOffset = sampler.outWidth * startRow;

            // If specific row processing mask is provided and current row is not flagged, copy and skip
            if (rowMask != null && !rowMask[startRow]) {
                // Unflagged rows skip resampling: sharpF gets baseInk unchanged, and outBytes
                // keeps whatever it already held.
                System.arraycopy(baseInk, rowOffset, sharpF, rowOffset, sampler.outWidth);
            } else {
                // Fetch four rows based on current row indices
                float[] rowUp2 = fetchRow(rowCache, cachedRows, sampler, sampler.yIndex0[startRow]);
                // Before clamping, the four y taps are consecutive rows, so distinct values differ
                // in their low two bits and land in different slots. None of these fetches
                // overwrites a row fetched just before it.
                float[] rowUp1 = fetchRow(rowCache, cachedRows, sampler, sampler.yIndex1[startRow]);
                float[] rowDown1 = fetchRow(rowCache, cachedRows, sampler, sampler.yIndex2[startRow]);
                float[] rowDown2 = fetchRow(rowCache, cachedRows, sampler, sampler.yIndex3[startRow]);

                // Fetch vertical interpolation weights
                float vWeightUp2 = sampler.yWeight0[startRow];
                float vWeightUp1 = sampler.yWeight1[startRow];
                float vWeightDown1 = sampler.yWeight2[startRow];
                float vWeightDown2 = sampler.yWeight3[startRow];

                // Process each pixel in the current row
                int x = 0;
                while (x < sampler.outWidth) {
                    // Interpolate vertically between the four rows for the current pixel
                    float value = rowUp2[x] * vWeightUp2
                            + rowUp1[x] * vWeightUp1
                            + rowDown1[x] * vWeightDown1
                            + rowDown2[x] * vWeightDown2;

                    // Compute the inverted value and clamp it between 0 and 1.
                    // This represents converting the computed value into an ink intensity.
                    float invertedVal = 1.0F - value;
                    // Example: value 0.2 gives ink 0.8 and byte (int)(204.0+0.5) = 204; with
                    // baseInk 0.6, sharpF becomes 0.36 + 0.33 = 0.69.
                    float inkIntensity = RangesKt.coerceIn(invertedVal, 0.0F, 1.0F);

                    // Convert the intensity (0 to 1) to the range 0 to 255, adding 0.5 for rounding
                    byte grayscale = (byte) RangesKt.coerceIn((int) (inkIntensity * 255.0F + 0.5F), 0, 255);
                    // Values above 127 become negative Java bytes (204 is stored as -52), so
                    // readers must mask with 255, as sample does.
                    outBytes[rowOffset + x] = grayscale;

                    // Blend the computed ink value with the original pixel value.
                    // The blend is a weighted sum: 45% from the computed ink value and 55% from original.
                    sharpF[rowOffset + x] = inkIntensity * 0.45F + baseInk[rowOffset + x] * 0.55F;
                    x++;
                }
            }

            startRow++;
        }
    }

    /**
     * Returns source row rowIndex resampled horizontally, computing it into slot rowIndex & 3 only
     * when that slot holds another row. The returned array is the cache buffer itself, so its
     * contents stay valid only until a later call maps a different row to the same slot.
     */
    public static final float[] fetchRow(float[][] rowCache, int[] cachedRows, BicubicSampler sampler, int rowIndex) {
        // Example: row 6 uses slot 2 and row 7 uses slot 3.
        int slot = rowIndex & 3;
        float[] row = rowCache[slot];
        if (cachedRows[slot] != rowIndex) {

            // Calculate the starting index for this row in the data array.
            int rowStart = sampler.dataWidth * rowIndex;
            int colIndex = 0;

            // Interpolate the row data horizontally using the indices and weights.
            while (colIndex < sampler.outWidth) {
                // Each output column mixes four samples from this source row using that column's
                // precomputed taps and weights.
                row[colIndex] = sampler.data[rowStart + sampler.xIndex0[colIndex]] * sampler.xWeight0[colIndex]
                        + sampler.data[rowStart + sampler.xIndex1[colIndex]] * sampler.xWeight1[colIndex]
                        + sampler.data[rowStart + sampler.xIndex2[colIndex]] * sampler.xWeight2[colIndex]
                        + sampler.data[rowStart + sampler.xIndex3[colIndex]] * sampler.xWeight3[colIndex];
                colIndex++;
            }

            // Update the cache index to the new row.
            cachedRows[slot] = rowIndex;
        }

        return row;
    }

   public final float sample(int col, int row) {
      if(this.hasData && this.data != null) {
         // Each volatile field is read once into a local, so the null checks and the lookup see
         // the same arrays even if another thread replaces them.
         byte[] bytes = this.cachedBytes;
         boolean[] mask = this.cachedMask;
         // 0.003921569 is 1/255, which undoes the 255 scale renderRows uses for bytes; byte 204
         // decodes to 0.8.
         return bytes != null && (mask == null || mask[row])? (float)(bytes[row * this.outWidth + col] & 255) * 0.003921569F: this.sampleBicubic(col, row);
      } else {
         return this.fallbackInk[row * this.outWidth + col];
      }
   }

    /**
     * Evaluates one output pixel with the same tables, in the same horizontal-then-vertical order
     * as renderRows and fetchRow. It reads data directly instead of through the row cache and
     * returns the inverted, clamped value.
     */
    public final float sampleBicubic(int col, int row) {
        // If no bicubic data is available, return the fallback ink value.
        if (!this.hasData || this.data == null) {
            return this.fallbackInk[row * this.outWidth + col];
        }

        // Retrieve horizontal interpolation weights for col.
        float weightX0 = this.xWeight0[col];
        float weightX1 = this.xWeight1[col];
        float weightX2 = this.xWeight2[col];
        float weightX3 = this.xWeight3[col];

        // Retrieve horizontal indices for col.
        int indexX0 = this.xIndex0[col];
        int indexX1 = this.xIndex1[col];
        int indexX2 = this.xIndex2[col];
        int indexX3 = this.xIndex3[col];

        // Retrieve vertical indices for row and compute the starting offset for each row.
        int rowOffset0 = this.yIndex0[row] * this.dataWidth;
        int rowOffset1 = this.yIndex1[row] * this.dataWidth;
        int rowOffset2 = this.yIndex2[row] * this.dataWidth;
        int rowOffset3 = this.yIndex3[row] * this.dataWidth;

        // Interpolate horizontally across four rows:
        float row0 = this.data[rowOffset0 + indexX0] * weightX0
                + this.data[rowOffset0 + indexX1] * weightX1
                + this.data[rowOffset0 + indexX2] * weightX2
                + this.data[rowOffset0 + indexX3] * weightX3;
        float row1 = this.data[rowOffset1 + indexX0] * weightX0
                + this.data[rowOffset1 + indexX1] * weightX1
                + this.data[rowOffset1 + indexX2] * weightX2
                + this.data[rowOffset1 + indexX3] * weightX3;
        float row2 = this.data[rowOffset2 + indexX0] * weightX0
                + this.data[rowOffset2 + indexX1] * weightX1
                + this.data[rowOffset2 + indexX2] * weightX2
                + this.data[rowOffset2 + indexX3] * weightX3;
        float row3 = this.data[indexX0 + rowOffset3] * weightX0
                + this.data[indexX1 + rowOffset3] * weightX1
                + this.data[indexX2 + rowOffset3] * weightX2
                + this.data[indexX3 + rowOffset3] * weightX3;

        // Vertically blend the interpolated row values using vertical weights.
        float blendedValue = row0 * this.yWeight0[row]
                + row1 * this.yWeight1[row]
                + row2 * this.yWeight2[row]
                + row3 * this.yWeight3[row];

        // Invert the value and clamp between 0 and 1.
        return RangesKt.coerceIn(1.0F - blendedValue, 0.0F, 1.0F);
    }
}
