/*
 * Holds one thread's reusable drawing state: a black paint, a rectangle, a four-int array, three
 * byte buffers, and three alpha-only mask bitmaps of fixed sizes, each with a Canvas that draws
 * into it. No field is guarded by a lock; RenderScratchLocal gives each thread its own instance.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import kotlin.jvm.internal.Intrinsics;

public final class RenderScratch {
    public final Rect bounds = new Rect();
    public final Paint paint;
    public final int[] coords = new int[4];
    public final Bitmap smallMask;
    public final Canvas smallCanvas;
    /**
     * Each ready flag starts false, so a mask is erased before its first use.
     */
    public boolean smallReady = false;
    public final Bitmap mediumMask;
    public final Canvas mediumCanvas;
    public boolean mediumReady = false;
    public final Bitmap largeMask;
    public final Canvas largeCanvas;
    public boolean largeReady = false;
    /**
     * These buffers start null and are not set by this class.
     */
    public ByteBuffer sourceBuffer;
    public ByteBuffer workBuffer;
    public ByteBuffer outputBuffer;

    public RenderScratch() {
        // Flags 129 are Paint.ANTI_ALIAS_FLAG (1) plus Paint.SUBPIXEL_TEXT_FLAG (128). -16777216
        // is 0xFF000000, opaque black.
        Paint paint = new Paint(129);
        paint.setColor(-16777216);
        this.paint = paint;
        Bitmap createBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ALPHA_8);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
        this.smallMask = createBitmap;
        this.smallCanvas = new Canvas(createBitmap);
        Bitmap createBitmap2 = Bitmap.createBitmap(192, 192, Bitmap.Config.ALPHA_8);
        Intrinsics.checkNotNullExpressionValue(createBitmap2, "createBitmap(...)");
        this.mediumMask = createBitmap2;
        this.mediumCanvas = new Canvas(createBitmap2);
        Bitmap createBitmap3 = Bitmap.createBitmap(512, 360, Bitmap.Config.ALPHA_8);
        Intrinsics.checkNotNullExpressionValue(createBitmap3, "createBitmap(...)");
        this.largeMask = createBitmap3;
        this.largeCanvas = new Canvas(createBitmap3);
    }
}
