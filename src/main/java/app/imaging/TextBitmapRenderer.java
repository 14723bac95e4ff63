/*
 * Renders a string in a named typeface to a tightly packed 8-bit alpha mask for a glyph bitmap.
 * Each thread gets its own RenderScratch of paint, bounds and three reusable mask bitmaps through
 * the thread-local in localBuffers. Each scratch created is also added to pool, so releaseAll can
 * recycle all their bitmaps from one thread. renderGlyph measures the text into the scratch
 * bounds, pads it and draws it into the smallest mask that fits, or into a temporary bitmap. It
 * extracts alpha with a native call, falling back to a Java pixel copy when that call returns
 * null.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;


import kotlin.ResultKt;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TextBitmapRenderer {
    private static final int MAX_OUTPUT_WIDTH_PX = 1200;
    private static final float MIN_STROKE_PX = 0.05f;
    /**
     * volatile so renderGlyph calls on other threads see the flag set by releaseAll at their next
     * entry check.
     */
    public volatile boolean released;
    /**
     * Declared as Object but assigned a CopyOnWriteArrayList of RenderScratch in both
     * constructors; copy-on-write lets getBuffers add from any thread while releaseAll takes a
     * snapshot.
     */
    public final Object pool;
    public final LinkedHashMap fonts;
    public final Object localBuffers;

    public TextBitmapRenderer() {
        this.pool = new CopyOnWriteArrayList();
        this.fonts = new LinkedHashMap();
        this.localBuffers = new RenderScratchLocal(this);
    }

    /**
     * The given font map is stored as is and keyed by the label that renderGlyph looks up.
     */
    public TextBitmapRenderer(LinkedHashMap fonts) {
        this.fonts = fonts;
        this.pool = new CopyOnWriteArrayList();
        this.localBuffers = new RenderScratchLocal(this);
    }

    /**
     * Configures the scratch paint, returns the horizontal advance and leaves the ink bounds in
     * buffers.bounds. renderGlyph relies on both the bounds and this paint setup for its later
     * drawText. A stroke at or below 0.05 px is treated as no stroke.
     */
    public static float measureText(RenderScratch buffers, Typeface typeface, int sizePx, String text, float strokePx) {
        Paint paint = buffers.paint;
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        if (strokePx > MIN_STROKE_PX) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokePx);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0.0f);
        }
        float advance = paint.measureText(text);
        paint.getTextBounds(text, 0, text.length(), buffers.bounds);
        return advance;
    }

    public RenderScratch getBuffers() {
        ThreadLocal threadLocal = (RenderScratchLocal) this.localBuffers;
        RenderScratch localBuffers = (RenderScratch) threadLocal.get();
        // A cached scratch is reused only when none of its three masks has been recycled, as after
        // releaseAll. Otherwise a new one replaces it for this thread and joins the pool.
        if (localBuffers != null && !localBuffers.smallMask.isRecycled() && !localBuffers.mediumMask.isRecycled() && !localBuffers.largeMask.isRecycled()) {
            return localBuffers;
        }
        RenderScratch buffers = new RenderScratch();
        ((CopyOnWriteArrayList) this.pool).add(buffers);
        threadLocal.set(buffers);
        return buffers;
    }

    public final void releaseAll() {
        this.released = true;
        // Snapshotting and then clearing the pool means each scratch is handled once. Each mask is
        // recycled in its own try, so a failure on one still lets the others be freed; the failure
        // is wrapped and discarded.
        ArrayList all = new ArrayList((CopyOnWriteArrayList) this.pool);
        ((CopyOnWriteArrayList) this.pool).clear();
        Iterator it = all.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            RenderScratch buffers = (RenderScratch) it.next();
            try {
                if (!buffers.smallMask.isRecycled()) {
                    buffers.smallMask.recycle();
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            try {
                if (!buffers.mediumMask.isRecycled()) {
                    buffers.mediumMask.recycle();
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            try {
                if (!buffers.largeMask.isRecycled()) {
                    buffers.largeMask.recycle();
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
    }

    public final GlyphBitmap renderGlyph(String fontLabel, int sizePx, String text, float strokePx) {
        Intrinsics.checkNotNullParameter(fontLabel, "fontLabel");
        Intrinsics.checkNotNullParameter(text, "text");
        if (this.released) {
            return null;
        }
        Typeface typeface = (Typeface) this.fonts.get(fontLabel);
        if (typeface == null) {
            return null;
        }
        // Empty text or a size outside 12..520 px gives null, as does an unknown font label above.
        if (text.length() == 0 || sizePx < 12 || sizePx > 520) {
            return null;
        }
        try {
            RenderScratch buffers = getBuffers();
            float advance = measureText(buffers, typeface, sizePx, text, strokePx);
            Rect bounds = buffers.bounds;
            if (bounds.width() > 0 && bounds.height() > 0) {
                // Example: stroke 1.5 gives padding ceil(1.5) + 6 = 8, so ink bounds of 100 by 40
                // yield a 116 by 56 mask, within the 1200 by 420 limit.
                int padding = ((int) Math.ceil(strokePx)) + 6;
                int width = bounds.width() + (padding * 2);
                int height = bounds.height() + (padding * 2);
                if (width <= MAX_OUTPUT_WIDTH_PX && height <= 420) {
                    // Text bounds are measured from the drawing origin on the baseline, with top
                    // usually negative. Subtracting them places the ink padding pixels in from the
                    // bitmap's top-left corner.
                    float left = padding - bounds.left;
                    float top = padding - bounds.top;
                    byte[] alpha;
                    // The smallest reusable mask that fits is used; a copy is taken when native extraction fails
                    if (width <= buffers.smallMask.getWidth() && height <= buffers.smallMask.getHeight()) {
                        // A mask is erased only while its ready flag is false. The flag is set
                        // after erasing and cleared again when native extraction returns null, so
                        // the next draw into that mask starts from an erased bitmap.
                        if (!buffers.smallReady) {
                            buffers.smallMask.eraseColor(0);
                            buffers.smallReady = true;
                        }
                        buffers.smallCanvas.drawText(text, left, top, buffers.paint);
                        alpha = HawkeyeNativeAi.INSTANCE.extractAlphaRect(buffers.smallMask, width, height);
                        if (alpha == null) {
                            buffers.smallReady = false;
                            // The Java fallback copies the whole mask into a buffer owned by that
                            // mask's field, allocated on first use, so its size matches that
                            // bitmap. The buffer is stored back for reuse.
                            Pair copied = copyCropped(width, height, buffers.smallMask, buffers.sourceBuffer);
                            alpha = (byte[]) copied.getFirst();
                            buffers.sourceBuffer = (ByteBuffer) copied.getSecond();
                        }
                    } else if (width <= buffers.mediumMask.getWidth() && height <= buffers.mediumMask.getHeight()) {
                        if (!buffers.mediumReady) {
                            buffers.mediumMask.eraseColor(0);
                            buffers.mediumReady = true;
                        }
                        buffers.mediumCanvas.drawText(text, left, top, buffers.paint);
                        alpha = HawkeyeNativeAi.INSTANCE.extractAlphaRect(buffers.mediumMask, width, height);
                        if (alpha == null) {
                            buffers.mediumReady = false;
                            Pair copied2 = copyCropped(width, height, buffers.mediumMask, buffers.workBuffer);
                            alpha = (byte[]) copied2.getFirst();
                            buffers.workBuffer = (ByteBuffer) copied2.getSecond();
                        }
                    } else if (width <= buffers.largeMask.getWidth() && height <= buffers.largeMask.getHeight()) {
                        if (!buffers.largeReady) {
                            buffers.largeMask.eraseColor(0);
                            buffers.largeReady = true;
                        }
                        buffers.largeCanvas.drawText(text, left, top, buffers.paint);
                        alpha = HawkeyeNativeAi.INSTANCE.extractAlphaRect(buffers.largeMask, width, height);
                        if (alpha == null) {
                            buffers.largeReady = false;
                            Pair copied3 = copyCropped(width, height, buffers.largeMask, buffers.outputBuffer);
                            alpha = (byte[]) copied3.getFirst();
                            buffers.outputBuffer = (ByteBuffer) copied3.getSecond();
                        }
                    } else {
                        // Text too large for every reusable mask gets a one-off ALPHA_8 bitmap,
                        // recycled whichever way extraction goes.
                        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
                        new Canvas(createBitmap).drawText(text, left, top, buffers.paint);
                        alpha = HawkeyeNativeAi.INSTANCE.extractAlphaRect(createBitmap, width, height);
                        if (alpha != null) {
                            createBitmap.recycle();
                        } else {
                            int rowBytes = createBitmap.getRowBytes();
                            ByteBuffer buffer = ByteBuffer.allocate(createBitmap.getByteCount());
                            createBitmap.copyPixelsToBuffer(buffer);
                            createBitmap.recycle();
                            alpha = buffer.array();
                            // When rows carry padding, say rowBytes 1004 for width 1001, the first
                            // 1001 bytes of each row are copied to offset row * 1001.
                            if (rowBytes == width) {
                                Intrinsics.checkNotNull(alpha);
                            } else {
                                byte[] alpha2 = new byte[width * height];
                                int i2 = 0;
                                while (i2 < height) {
                                    System.arraycopy(alpha, i2 * rowBytes, alpha2, i2 * width, width);
                                    i2++;
                                }
                                alpha = alpha2;
                            }
                        }
                    }
                    byte[] alpha3 = alpha;
                    // The offsets bounds.left - padding and bounds.top - padding map bitmap pixel
                    // (0, 0) back to coordinates relative to the text drawing origin.
                    return new GlyphBitmap(alpha3, width, width, height, bounds.left - padding, bounds.top - padding, advance);
                }
                return null;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Copies the bitmap's pixels into buffer and returns the cropped width by height alpha
     * together with the buffer, so the caller can keep it. When no buffer is given, one of the
     * bitmap's byte count is allocated. The crop is the top-left region, which is where
     * renderGlyph draws.
     */
    public static final Pair copyCropped(int width, int height, Bitmap bitmap, ByteBuffer buffer) {
        if (buffer == null) {
            buffer = ByteBuffer.allocate(bitmap.getByteCount());
        }
        // clear() resets the position so a reused buffer is filled from its start.
        buffer.clear();
        bitmap.copyPixelsToBuffer(buffer);
        byte[] pixels = buffer.array();
        int rowBytes = bitmap.getRowBytes();
        byte[] alpha = new byte[width * height];
        // Drops the row padding so rows are packed at the crop width
        for (int i = 0; i < height; i++) {
            System.arraycopy(pixels, i * rowBytes, alpha, i * width, width);
        }
        return new Pair(alpha, buffer);
    }
}
