/*
 * Sets up an ImageDecoder as soon as the image header is known. It forces software allocation and
 * the low-RAM memory policy. When the source is larger than the target box on either side, it asks
 * for a smaller decode size that fits inside the box and keeps the aspect ratio.
 */
package app.convert;

import android.graphics.ImageDecoder;

import app.util.HashUtil;
import kotlin.math.MathKt;

public final class DownscaleHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int targetWidth;
    public final int targetHeight;

    public DownscaleHeaderListener(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        int targetWidth = this.targetWidth;
        int targetHeight = this.targetHeight;

        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);

        // Clamping both sides to at least 1 keeps the ratios below from dividing by zero.
        int srcWidth = Math.max(1, info.getSize().getWidth());
        int srcHeight = Math.max(1, info.getSize().getHeight());

        // An image that already fits keeps its native size; the allocator and memory policy set
        // above still apply.
        if (srcWidth <= targetWidth && srcHeight <= targetHeight) {
            return;
        }

        float scaleX = (float) targetWidth / (float) srcWidth;
        float scaleY = (float) targetHeight / (float) srcHeight;
        // The smaller ratio keeps both sides inside the box. For example, 4000x3000 into 1000x1000
        // gives min(0.25, 0.333) = 0.25, so the decode size is 1000x750.
        float scale = Math.min(scaleX, scaleY);

        int dstWidth = HashUtil.scaleAtLeast((float) srcWidth, scale, 1);
        // The height is rounded and never drops below 1, so a very thin image still gets a valid
        // target size.
        int dstHeight = Math.max(1, MathKt.roundToInt((float) srcHeight * scale));

        decoder.setTargetSize(dstWidth, dstHeight);
    }
}
