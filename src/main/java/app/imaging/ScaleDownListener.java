/*
 * Configures an ImageDecoder once the image header is read. It applies the shared decode and
 * output options, then asks for a smaller target size when the image's longer side exceeds
 * maxSide.
 */
package app.imaging;

import android.graphics.ImageDecoder;
import app.decoding.DecoderSettings;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class ScaleDownListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int maxSide;

    public ScaleDownListener(int maxSide) {
        this.maxSide = maxSide;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        int maxLong = this.maxSide;
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        Intrinsics.checkNotNullParameter(info, "info");
        Intrinsics.checkNotNullParameter(source, "<unused var>");
        DecoderSettings.applyDecodeOptions(decoder);
        DecoderSettings.applyOutputOptions(decoder);
        // Sizes are floored at 1, so the scale computation never divides by zero.
        int decW = Math.max(1, info.getSize().getWidth());
        int decH = Math.max(1, info.getSize().getHeight());
        int longH = Math.max(decW, decH);
        // Shrink so the longer side fits, keeping each side at least 32 px.
        if (longH > maxLong) {
            // Example with maxSide 1024: a 4000x3000 image scales by 0.256 to 1024x768. A 4000x50
            // image gives 13 for its short side, which is raised to 32, so very thin images lose
            // their aspect ratio.
            float s = (float) maxLong / longH;
            int i = Math.max(32, MathKt.roundToInt(decW * s));
            int i2 = Math.max(32, MathKt.roundToInt(decH * s));
            decoder.setTargetSize(i, i2);
        }
    }
}
