/*
 * Shows one print page bitmap with pinch zoom, drag panning and horizontal swipes between pages,
 * and draws the neighbouring page bitmaps beside it while a swipe offset is shown. onTouchEvent
 * feeds each event to the gesture and scale detectors and a velocity tracker, then updates
 * imageX/imageY, swipeOffset and the tracking flags that onDraw reads. On release, a swipe either
 * animates swipeOffset through animateSwipeOffset, whose stored callback can be run by
 * cancelSwipeAnimation(true) on the next touch-down, or invokes the page callbacks directly.
 * fitScale times zoomScale gives the displayed size; fitImageToView recomputes fitScale and resets
 * zoom after a new bitmap or view size. When zoomed and idle, onDraw renders a screen-sized bitmap
 * from the packed 1-bit page and caches it, keyed on page, view size and placement.
 */
package com.zallevex.brotherprint.ui;

import view.anim.TaggedAnimatorListener;

import app.convert.Packed1BitPage;
import app.convert.PageRenderer3;

import app.preview.ZoomCallbackRunner;
import app.preview.AnimatorEndListener;
import app.preview.ZoomGestureListener;
import app.preview.ScaleListener;

import kotlin.collections.ArraysKt;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import java.util.Arrays;

import kotlin.jvm.functions.Function0;

import kotlin.ranges.RangesKt;

public final class ZoomablePreviewView extends View {
    // ==== Preview view: phóng to/kéo ảnh trang in (pinch/pan) + swipe đổi trang ====

    public static final int DEFAULT_MODE = 0;

    /**
     * 1-bit source that onDraw re-renders from when zoomed past 1.12; assign it through
     * setPacked1BitPage so the sharp-render cache is dropped on change.
     */
    public Packed1BitPage packed1BitPage;

    /**
     * Shared by every drawPage call and reset before each use, so the scale and translation of one
     * page never leak into the next.
     */
    public final Matrix matrix;

    public final Paint bitmapPaint;

    public final Paint borderPaint;

    /**
     * Zoom multiplier on top of fitScale, where 1 means the whole page fits; the code compares it
     * against 1.01, 1.02, 1.05 and 1.12 to pick preserve-on-replace, panning, swipe mode and sharp
     * rendering.
     */
    public float zoomScale;

    /**
     * Set by a second pointer or an active scale gesture; while set, moves and the release are not
     * treated as a drag or swipe, until the next ACTION_DOWN clears it.
     */
    public boolean multiTouch;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw treats it as "interacting"
     * and skips the sharp re-render.
     */
    public boolean tracking;

    /**
     * Set once an unzoomed horizontal drag passes the slop test in ACTION_MOVE; only then does the
     * drag move swipeOffset.
     */
    public boolean swiping;

    /**
     * Horizontal pixel shift added to every page drawn by drawPage; below -1 the next page is
     * drawn to the right, above +1 the previous page to the left.
     */
    public float swipeOffset;

    public Function0 onSwipePrevPage;

    public float downX;

    public ValueAnimator swipeAnimator;

    public final float touchSlop;

    public Bitmap pageBitmap;

    public Bitmap prevPageBitmap;

    public Function0 onSwipeNextPage;

    public int cachedHeight;

    public Bitmap nextPageBitmap;

    public Function0 onTapWhenNotZoomable;

    /**
     * ARGB buffer for the sharp render, reallocated only when it is shorter than the view's pixel
     * count and dropped on detach.
     */
    public int[] pixels;

    /**
     * Left edge of the current page in view pixels, already including the zoomed size; clampPan
     * keeps it in range.
     */
    public float imageX;

    /**
     * Last sharp render, reused while page, view size, position and scaled size all match within
     * 0.05 px.
     */
    public Bitmap cachedBitmap;

    /**
     * Callback waiting for the running swipe animation; taken and cleared by cancelSwipeAnimation.
     */
    public Function0 pendingSwipeCallback;

    public int cachedWidth;

    public Packed1BitPage cachedPage;

    public float downY;

    public float lastX;

    public float imageY;

    public final GestureDetector gestureDetector;

    public boolean canSwipePrev;

    public boolean canSwipeNext;

    /**
     * NaN makes every cache comparison fail, because Math.abs(NaN - x) < 0.05f is false, so the
     * first zoomed draw always renders.
     */
    public float cachedImageX;

    public float cachedImageY;

    public float cachedScaledWidth;

    public float cachedScaledHeight;

    public float lastY;

    public boolean interactiveZoomEnabled;

    /**
     * Scale at which the whole bitmap fits inside the view minus a 16 px margin on each side.
     */
    public float fitScale;

    public final ScaleGestureDetector scaleDetector;

    /**
     * Obtained lazily on the first touch event and recycled on up, cancel and detach.
     */
    public VelocityTracker velocityTracker;

    /**
     * Snapshots taken at ACTION_DOWN: whether a zoomed page sits at the edge that permits a swipe
     * in each direction.
     */
    public boolean canDragToPrev;

    public boolean canDragToNext;

    public boolean gestureConsumed;

    /** Set when a swipe animation hands over to the page callback; the screen's showPage reads and clears it. */
    public boolean hasPendingSwipe;

    public ZoomablePreviewView(Context context, AttributeSet attrs, int defaultsMask) {
        // Bit 2 của mask: attrs dùng giá trị mặc định (null)
        super(context, (defaultsMask & 2) != 0 ? null : attrs, 0);
        this.canSwipePrev = true;
        this.canSwipeNext = true;
        // Starting the cache keys at NaN forces a render on the first zoomed draw.
        this.cachedImageX = Float.NaN;
        this.cachedImageY = Float.NaN;
        this.cachedScaledWidth = Float.NaN;
        this.cachedScaledHeight = Float.NaN;
        this.matrix = new Matrix();
        this.bitmapPaint = new Paint();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so the 2 px outline is drawn smoothed.
        Paint paint = new Paint(1);
        paint.setColor(Color.parseColor("#CBD5E1"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        this.borderPaint = paint;
        this.interactiveZoomEnabled = true;
        // The system touch slop in pixels; ACTION_MOVE starts an unzoomed swipe at 65% of it.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.zoomScale = 1.0f;
        this.fitScale = 1.0f;
        this.canDragToPrev = true;
        this.canDragToNext = true;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 1));
        this.gestureDetector = new GestureDetector(context, new ZoomGestureListener(this, 1));
    }

    /**
     * Every draw and layout path checks this before touching a bitmap, so null, recycled or
     * zero-sized bitmaps are skipped rather than drawn.
     */
    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /**
     * Centres the page on an axis where it fits the view; otherwise limits the offset to [view -
     * size - 24, 24], which allows 24 px of overscroll past either edge. Example: view width 1000
     * and displayed width 1500 give imageX in [-524, 24].
     */
    public final void clampPan() {
        Bitmap bitmap = this.pageBitmap;
        if (!isValidBitmap(bitmap) || bitmap == null) {
            return;
        }
        float bitmapW = bitmap.getWidth() * (this.fitScale * this.zoomScale);
        float bitmapH = bitmap.getHeight() * (this.fitScale * this.zoomScale);
        float pad = 24.0f * 1.0f;
        this.imageX = bitmapW <= ((float) getWidth()) ? ((float) (getWidth() - bitmapW)) / 2.0f : RangesKt.coerceIn(this.imageX, (float) ((getWidth() - bitmapW) - pad), pad);
        this.imageY = bitmapH <= ((float) getHeight()) ? ((float) (getHeight() - bitmapH)) / 2.0f : RangesKt.coerceIn(this.imageY, (float) ((getHeight() - bitmapH) - pad), pad);
    }

    /**
     * Computes the same fit scale as fitImageToView, but applies zoom and the stored pan only to
     * the current pageBitmap; neighbour pages are drawn fit-to-view and centred, then shifted by
     * offsetX. Example: view 1080x1920 and bitmap 1000x1400 give viewport 1048x1888, scale
     * min(1.048, 1.349) = 1.048, so a centred neighbour sits at x 16.
     */
    public final void drawPage(Canvas canvasDraw, Bitmap bitmap, float offsetX) {
        if (!isValidBitmap(bitmap)) {
            return;
        }
        float pad = 16.0f * 1.0f;
        float viewportW = Math.max(1.0f, ((float) getWidth()) - (2 * pad));
        float viewportH = Math.max(1.0f, ((float) getHeight()) - (2 * pad));
        float scale = Math.min(viewportW / ((float) bitmap.getWidth()), viewportH / ((float) bitmap.getHeight()));
        if (bitmap == this.pageBitmap) {
            scale *= this.zoomScale;
        }
        float bitmapW = bitmap.getWidth() * scale;
        float bitmapH = bitmap.getHeight() * scale;
        float drawX = bitmap == this.pageBitmap ? this.imageX : ((float) (getWidth() - bitmapW)) / 2.0f;
        float drawY = bitmap == this.pageBitmap ? this.imageY : ((float) (getHeight() - bitmapH)) / 2.0f;
        // The live swipe offset moves every page together, so the current page and its neighbour
        // slide as one strip.
        final float drawX2 = drawX + this.swipeOffset + offsetX;
        this.matrix.reset();
        this.matrix.postScale(scale, scale);
        this.matrix.postTranslate(drawX2, drawY);
        try {
            if (!bitmap.isRecycled()) {
                canvasDraw.drawBitmap(bitmap, this.matrix, this.bitmapPaint);
            }
        } catch (Throwable throwable) {
            // A failed draw returns before the outline, so a page that could not be drawn gets no
            // border.
            return;
        }
        canvasDraw.drawRect(new RectF(drawX2, drawY, bitmapW + drawX2, bitmapH + drawY), this.borderPaint);
    }

    /**
     * The callback is read and cleared before the animator is cancelled, so this method runs it at
     * most once; runCallback true completes the pending page change immediately, as ACTION_DOWN
     * does.
     */
    public final void cancelSwipeAnimation(boolean runCallback) {
        Function0 callback = this.pendingSwipeCallback;
        this.pendingSwipeCallback = null;
        ValueAnimator valueAnimator = this.swipeAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.swipeAnimator = null;
        if (runCallback && callback != null) {
            callback.invoke();
        }
    }

    /**
     * One view width plus a 20 dp gap, with at least 300 px. Example: width 1080 at density 3
     * gives 1140; width 200 at density 1 gives 220, raised to 300.
     */
    public final float pageSwipeDistance() {
        return RangesKt.coerceAtLeast(getWidth() + (20.0f * getResources().getDisplayMetrics().density), 300.0f);
    }

    /**
     * Recomputes fitScale, resets zoom to 1, clears the swipe shift and centres the page. Without
     * a valid bitmap or a measured view, only zoom and swipe are reset and the old fitScale and
     * position stay.
     */
    public final void fitImageToView() {
        Bitmap bitmap = this.pageBitmap;
        this.swipeOffset = 0.0f;
        if (isValidBitmap(bitmap) && bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float pad = 16.0f * 1.0f;
            float viewportW = Math.max(1.0f, ((float) getWidth()) - (2 * pad));
            float viewportH = Math.max(1.0f, ((float) getHeight()) - (2 * pad));
            this.fitScale = Math.min(viewportW / ((float) bitmap.getWidth()), viewportH / ((float) bitmap.getHeight()));
            this.zoomScale = 1.0f;
            float bitmapW = bitmap.getWidth() * this.fitScale;
            float bitmapH = bitmap.getHeight() * this.fitScale;
            this.imageX = ((float) (getWidth() - bitmapW)) / 2.0f;
            this.imageY = ((float) (getHeight() - bitmapH)) / 2.0f;
            invalidate();
            return;
        }
        this.zoomScale = 1.0f;
        invalidate();
    }

    public final boolean getCanSwipeNext() {
        return this.canSwipeNext;
    }

    public final boolean getCanSwipePrev() {
        return this.canSwipePrev;
    }

    public final Bitmap getNextPageBitmap() {
        return this.nextPageBitmap;
    }

    public final Function0 getOnSwipeNextPage() {
        return this.onSwipeNextPage;
    }

    public final Function0 getOnSwipePrevPage() {
        return this.onSwipePrevPage;
    }

    public final Function0 getOnTapWhenNotZoomable() {
        return this.onTapWhenNotZoomable;
    }

    public final Packed1BitPage getPacked1BitPage() {
        return this.packed1BitPage;
    }

    public final Bitmap getPrevPageBitmap() {
        return this.prevPageBitmap;
    }

    /**
     * Cancels any swipe without running its callback, installs the new bitmap and packed page,
     * refits, then slides the page in. A positive pager starts the page to the right, with the
     * previous-page bitmap drawn on its left; a negative pager mirrors this.
     */
    public final void setPageAnimated(Bitmap bitmap, int pager, Packed1BitPage packed1BitPage) {
        cancelSwipeAnimation(false);
        this.pageBitmap = bitmap;
        setPacked1BitPage(packed1BitPage);
        fitImageToView();
        // Zero pager or an unmeasured view shows the page in place with no animation.
        if (pager == 0 || getWidth() <= 0) {
            return;
        }
        // Trang mới trượt vào từ phía đã vuốt; không có trang kề thì chỉ trượt một đoạn ngắn
        float offset = pageSwipeDistance();
        if ((pager > 0 && this.prevPageBitmap != null) || (pager < 0 && this.nextPageBitmap != null)) {
            if (pager <= 0) {
                offset = -offset;
            }
        } else {
            if (pager <= 0) {
                offset = -offset;
            }
            // Example: distance 1140 becomes 478.8 px, a short nudge instead of a full page slide.
            offset *= 0.42f;
        }
        animateSwipeOffset(offset, 0.0f, 220L, null);
    }

    public final void setPacked1BitPage(Packed1BitPage packed1BitPage) {
        // The check is on identity, so passing the same object again keeps the cached sharp
        // render.
        if (this.packed1BitPage != packed1BitPage) {
            this.packed1BitPage = packed1BitPage;
            this.cachedPage = null;
            this.cachedImageX = Float.NaN;
            invalidate();
        }
    }

    public final void setInteractiveZoomEnabled(boolean enabled) {
        this.interactiveZoomEnabled = enabled;
    }

    public final void setCanSwipePrev(boolean enabled) {
        this.canSwipePrev = enabled;
    }

    public final void setCanSwipeNext(boolean enabled) {
        this.canSwipeNext = enabled;
    }

    public final void setNextPageBitmap(Bitmap bitmapNext) {
        this.nextPageBitmap = bitmapNext;
    }

    public final void setOnSwipeNextPage(Function0 task) {
        this.onSwipeNextPage = task;
    }

    public final void setOnSwipePrevPage(Function0 task) {
        this.onSwipePrevPage = task;
    }

    public final void setOnTapWhenNotZoomable(Function0 onTapWhenNotZoomable) {
        this.onTapWhenNotZoomable = onTapWhenNotZoomable;
    }

    public final void setPrevPageBitmap(Bitmap bitmapPrev) {
        this.prevPageBitmap = bitmapPrev;
    }

    // Loại trừ cử chỉ hệ thống ở hai mép trái/phải để vuốt đổi trang không bị chặn
    public final void updateGestureExclusion(int widthPx, int heightPx) {
        // System gesture exclusion rects exist only from API 29.
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        if (widthPx <= 0 || heightPx <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // The bands are 48 dp wide, clamped to between min(24, half width) and half the width, and
        // 200 dp tall (at least 80 px, at most the view height), centred vertically. Example:
        // density 2.75 on 1080x2000 gives bands 132 px wide and 550 px tall, from y 725 to 1275.
        int edgeWidthPx = (int) (48.0f * density);
        int edgeHeightPx = (int) (200.0f * density);
        int halfWidth = widthPx / 2;
        if (halfWidth < 1) {
            halfWidth = 1;
        }
        int edgeWidth = RangesKt.coerceIn(edgeWidthPx, Math.min(24, halfWidth), halfWidth);
        if (edgeHeightPx < 80) {
            edgeHeightPx = 80;
        }
        int bandHeight = Math.min(heightPx, edgeHeightPx);
        int top = (heightPx - bandHeight) / 2;
        int bottom = bandHeight + top;
        setSystemGestureExclusionRects(ArraysKt.toList(new Rect[]{new Rect(0, top, edgeWidth, bottom), new Rect(Math.max(0, widthPx - edgeWidth), top, widthPx, bottom)}));
    }

    /**
     * Swaps in a new bitmap for the same page view. At zoom up to 1.01, or without a valid
     * previous bitmap or measured view, it simply refits; otherwise it keeps the zoom and the page
     * point under the view centre.
     */
    public final void replacePagePreservingZoom(Bitmap bitmap, Packed1BitPage packed1BitPageA) {
        // The packed page is replaced even when the new bitmap is then rejected as invalid.
        setPacked1BitPage(packed1BitPageA);
        if (!isValidBitmap(bitmap) || bitmap == null) {
            return;
        }
        Bitmap bitmap2 = this.pageBitmap;
        if (!isValidBitmap(bitmap2) || bitmap2 == null || getWidth() <= 0 || getHeight() <= 0 || this.zoomScale <= 1.01f) {
            this.pageBitmap = bitmap;
            fitImageToView();
            return;
        }
        // Giữ nguyên điểm ở tâm màn hình (theo tỉ lệ trên trang) khi thay ảnh
        float currentDisplayedW = Math.max(1.0f, bitmap2.getWidth() * this.fitScale * this.zoomScale);
        float currentDisplayedH = Math.max(1.0f, bitmap2.getHeight() * this.fitScale * this.zoomScale);
        // Example: view width 1000, imageX -500 and displayed width 3000 give offset 1000,
        // relative 0.333; a new displayed width of 2400 puts imageX at 500 - 800 = -300 before
        // clampPan.
        float centerOffsetX = (((float) getWidth()) * 0.5f) - this.imageX;
        float centerOffsetY = (((float) getHeight()) * 0.5f) - this.imageY;
        float relativeX = centerOffsetX / currentDisplayedW;
        float relativeY = centerOffsetY / currentDisplayedH;
        this.pageBitmap = bitmap;
        // 32 is the same 2 x 16 px margin used in fitImageToView, so fitScale matches a normal
        // fit.
        float viewportW = Math.max(1.0f, ((float) getWidth()) - 32.0f);
        float viewportH = Math.max(1.0f, ((float) getHeight()) - 32.0f);
        this.fitScale = Math.min(viewportW / ((float) bitmap.getWidth()), viewportH / ((float) bitmap.getHeight()));
        float bitmapW = bitmap.getWidth() * this.fitScale * this.zoomScale;
        float bitmapH = bitmap.getHeight() * this.fitScale * this.zoomScale;
        this.imageX = (((float) getWidth()) * 0.5f) - (relativeX * bitmapW);
        this.imageY = (((float) getHeight()) * 0.5f) - (relativeY * bitmapH);
        clampPan();
        invalidate();
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // A detach must not fire a pending page change, so the callback is dropped rather than
        // run.
        cancelSwipeAnimation(false);
        try {
            VelocityTracker tracker = this.velocityTracker;
            if (tracker != null) {
                tracker.recycle();
            }
        } catch (Throwable unused) {
        }
        this.velocityTracker = null;
        // Dropping the cache and pixel buffer releases their memory; the NaN key forces a fresh
        // render after reattachment.
        this.cachedBitmap = null;
        this.pixels = null;
        this.cachedPage = null;
        this.cachedImageX = Float.NaN;
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvasDraw) {
        super.onDraw(canvasDraw);
        int paperCss = Color.parseColor("#F8FAFC");
        canvasDraw.drawColor(paperCss);
        Bitmap bitmap = this.pageBitmap;
        if (!isValidBitmap(bitmap) || bitmap == null) {
            return;
        }
        this.bitmapPaint.setFilterBitmap(true);
        Packed1BitPage packed1BitPage = this.packed1BitPage;
        // Counts as interacting while a finger is tracked, a pinch is active with zoom enabled, or
        // a swipe animation runs; the costly sharp render waits until all of these stop.
        boolean interacting = true;
        if (!this.tracking && (!this.interactiveZoomEnabled || !this.scaleDetector.isInProgress())) {
            ValueAnimator valueAnimator = this.swipeAnimator;
            if (valueAnimator == null || !valueAnimator.isRunning()) {
                interacting = false;
            }
        }
        // Khi đã phóng to và không có thao tác: dựng lại trang từ dữ liệu 1-bit theo kích thước màn hình (có cache)
        if (packed1BitPage != null && this.zoomScale > 1.12f && Math.abs(this.swipeOffset) < 1.0f && !interacting && getWidth() > 0 && getHeight() > 0) {
            float pad = 16.0f * 1.0f;
            float viewportW = Math.max(1.0f, ((float) getWidth()) - (2 * pad));
            float viewportH = Math.max(1.0f, ((float) getHeight()) - (2 * pad));
            float scale = Math.min(viewportW / ((float) bitmap.getWidth()), viewportH / ((float) bitmap.getHeight())) * this.zoomScale;
            float scaledWidth = bitmap.getWidth() * scale;
            float scaledHeight = scale * bitmap.getHeight();
            float drawX = this.imageX;
            float drawY = this.imageY;
            Bitmap sharpBitmap = this.cachedBitmap;
            // Re-renders when there is no usable cached bitmap or any key differs: page identity,
            // view size, or position and scaled size by 0.05 px or more.
            if (sharpBitmap == null || sharpBitmap.isRecycled() || this.cachedPage != packed1BitPage || this.cachedWidth != getWidth() || this.cachedHeight != getHeight()
                    || !(Math.abs(this.cachedImageX - drawX) < 0.05f) || !(Math.abs(this.cachedImageY - drawY) < 0.05f)
                    || !(Math.abs(this.cachedScaledWidth - scaledWidth) < 0.05f) || !(Math.abs(this.cachedScaledHeight - scaledHeight) < 0.05f)) {
                sharpBitmap = null;
                try {
                    long pixelCount = (long) getWidth() * getHeight();
                    // Caps the buffer at 12,000,000 pixels (48 MB of ints); a larger view falls
                    // back to the scaled bitmap.
                    if (pixelCount > 0L && pixelCount <= 12000000L) {
                        int count = (int) pixelCount;
                        int[] pixelBuffer = this.pixels;
                        if (pixelBuffer == null || pixelBuffer.length < count) {
                            pixelBuffer = new int[count];
                            this.pixels = pixelBuffer;
                        }
                        int[][] lookupTables = PageRenderer3.lookupTables;
                        int width = getWidth();
                        int height = getHeight();
                        if (width > 0 && height > 0) {
                            int length = pixelBuffer.length;
                            int area = width * height;
                            if (length >= area) {
                                // The background colour fills the buffer first, so areas outside
                                // the page match drawColor above.
                                Arrays.fill(pixelBuffer, 0, area, paperCss);
                                // PageRenderer3.renderRegion gets the page's on-screen rectangle
                                // (drawX, drawY, scaledWidth, scaledHeight) and the view width as
                                // row stride; an empty page or a size of 1 px or less leaves a
                                // background-only bitmap that still gets outlined.
                                if (packed1BitPage.widthPx > 0 && packed1BitPage.heightPx > 0 && !packed1BitPage.rawRows.isEmpty() && !(scaledWidth <= 1.0f) && !(scaledHeight <= 1.0f)) {
                                    PageRenderer3.renderRegion(packed1BitPage, pixelBuffer, width, width, height, drawX, drawY, scaledWidth, scaledHeight, null);
                                }
                            }
                        }
                        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                        bitmapCreateBitmap.setPixels(pixelBuffer, 0, getWidth(), 0, 0, getWidth(), getHeight());
                        this.cachedBitmap = bitmapCreateBitmap;
                        this.cachedPage = packed1BitPage;
                        this.cachedWidth = getWidth();
                        this.cachedHeight = getHeight();
                        this.cachedImageX = drawX;
                        this.cachedImageY = drawY;
                        this.cachedScaledWidth = scaledWidth;
                        this.cachedScaledHeight = scaledHeight;
                        sharpBitmap = bitmapCreateBitmap;
                    }
                } catch (Throwable unused) {
                    sharpBitmap = null;
                }
            }
            if (sharpBitmap != null && !sharpBitmap.isRecycled()) {
                try {
                    // The render is already view-sized, so it is drawn unscaled at the origin, and
                    // the return skips the scaled drawing below.
                    canvasDraw.drawBitmap(sharpBitmap, 0.0f, 0.0f, null);
                    canvasDraw.drawRect(new RectF(drawX, drawY, drawX + scaledWidth, drawY + scaledHeight), this.borderPaint);
                    return;
                } catch (Throwable unused) {
                }
            }
        }
        // Neighbours appear only when not zoomed past 1.05 and the shift exceeds 1 px. They are
        // drawn first so the current page paints over any overlap; the next page sits one swipe
        // distance to the right.
        float swipeDistance = pageSwipeDistance();
        if (this.swipeOffset < -1.0f && this.zoomScale <= 1.05f) {
            Bitmap bitmap2 = this.nextPageBitmap;
            if (bitmap2 != null && isValidBitmap(bitmap2)) {
                drawPage(canvasDraw, bitmap2, swipeDistance);
            }
        } else if (this.swipeOffset > 1.0f && this.zoomScale <= 1.05f) {
            Bitmap bitmap3 = this.prevPageBitmap;
            if (bitmap3 != null && isValidBitmap(bitmap3)) {
                drawPage(canvasDraw, bitmap3, -swipeDistance);
            }
        }
        drawPage(canvasDraw, bitmap, 0.0f);
    }

    @Override // android.view.View
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Gesture exclusion is refreshed only when the bounds changed, and onSizeChanged already
        // covers size changes.
        if (changed) {
            updateGestureExclusion(r - l, b - t);
        }
    }

    @Override // android.view.View
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGestureExclusion(w, h);
        // Any size change, such as a rotation, resets zoom and pan through a refit.
        fitImageToView();
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent event) {
        // The detectors see every event before the view's own handling; an
        // IllegalArgumentException from them ends handling of that event, which is still reported
        // as consumed.
        try {
            this.gestureDetector.onTouchEvent(event);
            if (this.interactiveZoomEnabled) {
                this.scaleDetector.onTouchEvent(event);
            }
            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();
            }
            VelocityTracker tracker = this.velocityTracker;
            if (tracker != null) {
                tracker.addMovement(event);
            }
        } catch (IllegalArgumentException unused) {
            return true;
        }
        float x = event.getX();
        // Non-finite coordinates would poison imageX, imageY and swipeOffset, so such events are
        // dropped.
        if (Float.isInfinite(x) || Float.isNaN(x)) {
            return true;
        }
        float y = event.getY();
        if (Float.isInfinite(y) || Float.isNaN(y)) {
            return true;
        }
        // Every branch returns true, so the view keeps the whole gesture once it receives
        // ACTION_DOWN.
        switch (event.getActionMasked()) {
            case 0: {
                // A new touch completes any running swipe by running its pending page callback
                // before tracking starts again.
                cancelSwipeAnimation(true);
                this.downX = event.getX();
                this.downY = event.getY();
                this.lastX = event.getX();
                this.lastY = event.getY();
                this.tracking = true;
                this.swiping = false;
                this.multiTouch = false;
                this.swipeOffset = 0.0f;
                // Khi đang phóng to: chỉ cho vuốt sang trang khi ảnh đã chạm mép tương ứng
                Bitmap bitmap = this.pageBitmap;
                // Previous is allowed when the page fits within width + 4 px or its left edge is
                // at least 12 px in from the view's left, near clampPan's 24 px limit.
                this.canDragToPrev = !isValidBitmap(bitmap) || bitmap == null || (bitmap.getWidth() * this.fitScale) * this.zoomScale <= ((float) getWidth()) + 4.0f || this.imageX >= 12.0f;
                Bitmap bitmap2 = this.pageBitmap;
                boolean dragToNext = false;
                float bitmapW;
                if (!isValidBitmap(bitmap2) || bitmap2 == null || (bitmapW = (bitmap2.getWidth() * this.fitScale) * this.zoomScale) <= getWidth() + 4.0f
                        || this.imageX <= (getWidth() - bitmapW) - 12.0f) {
                    dragToNext = true;
                }
                this.canDragToNext = dragToNext;
                float edgePx = 44.0f * getResources().getDisplayMetrics().density;
                // A zoomed page, or a touch within 44 dp of either side edge while a swipe is
                // allowed, stops the parent from taking the gesture.
                if ((this.interactiveZoomEnabled && this.zoomScale > 1.05f)
                        || ((this.canSwipePrev || this.canSwipeNext) && (event.getX() <= edgePx || event.getX() >= ((float) getWidth()) - edgePx))) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                return true;
            }
            case 1: {
                // Only a single-finger gesture that was still tracked and not pinching may end in
                // a page change.
                boolean completedDrag = this.tracking && !this.multiTouch && (!this.interactiveZoomEnabled || !this.scaleDetector.isInProgress());
                this.tracking = false;
                float xVelocity;
                try {
                    VelocityTracker tracker = this.velocityTracker;
                    if (tracker != null) {
                        // Units of 1000 give the velocity in pixels per second; a non-finite or
                        // failed reading counts as zero.
                        tracker.computeCurrentVelocity(1000);
                    }
                    VelocityTracker tracker2 = this.velocityTracker;
                    if (tracker2 != null) {
                        float velocity = tracker2.getXVelocity();
                        xVelocity = Float.isInfinite(velocity) || Float.isNaN(velocity) ? 0.0f : velocity;
                    } else {
                        xVelocity = 0.0f;
                    }
                } catch (Throwable unused) {
                    xVelocity = 0.0f;
                }
                try {
                    VelocityTracker tracker = this.velocityTracker;
                    if (tracker != null) {
                        tracker.recycle();
                    }
                } catch (Throwable unused) {
                }
                this.velocityTracker = null;
                if (completedDrag) {
                    float offsetX = event.getX() - this.downX;
                    float offsetY = event.getY() - this.downY;
                    float density = getResources().getDisplayMetrics().density;
                    final float swipeDistance = pageSwipeDistance();
                    // Zoomed: a page change needs 52 dp of horizontal travel, 1.25 times the
                    // vertical, and the edge permission recorded at ACTION_DOWN; the callback runs
                    // directly with no slide animation.
                    if (this.interactiveZoomEnabled && !(this.zoomScale <= 1.05f)) {
                        float threshold = density * 52.0f;
                        if (offsetX < -threshold && this.canDragToNext && Math.abs(offsetX) > Math.abs(offsetY) * 1.25f) {
                            this.swipeOffset = 0.0f;
                            Function0 task3 = this.onSwipeNextPage;
                            if (task3 != null) {
                                task3.invoke();
                            }
                            return true;
                        }
                        if (offsetX > threshold && this.canDragToPrev && Math.abs(offsetX) > Math.abs(offsetY) * 1.25f) {
                            this.swipeOffset = 0.0f;
                            Function0 task4 = this.onSwipePrevPage;
                            if (task4 != null) {
                                task4.invoke();
                            }
                            return true;
                        }
                    } else {
                        // Unzoomed: the swipe needs the smaller of 16% of the swipe distance and
                        // 64 dp, or a fling of 440 dp/s over at least 18 dp. Example: width 1080
                        // at density 3 gives min(182.4, 192) = 182.4 px.
                        boolean farEnough = Math.abs(offsetX) >= Math.min(0.16f * swipeDistance, 64.0f * density);
                        boolean fastEnough = Math.abs(xVelocity) >= 440.0f * density && Math.abs(offsetX) >= density * 18.0f;
                        if (Math.abs(offsetX) > Math.abs(offsetY) * 1.08f && (farEnough || fastEnough)) {
                            if (offsetX < 0.0f) {
                                // With a neighbour bitmap, the strip slides a full distance in 210
                                // ms and the page change waits in pendingSwipeCallback.
                                if (this.canSwipeNext && this.nextPageBitmap != null) {
                                    animateSwipeOffset(this.swipeOffset, -swipeDistance, 210L, new ZoomCallbackRunner(this, 0));
                                } else {
                                    // Without one, the page springs back and the callback is still
                                    // invoked directly, whatever canSwipeNext says.
                                    animateSwipeOffset(this.swipeOffset, 0.0f, 160L, null);
                                    Function0 task = this.onSwipeNextPage;
                                    if (task != null) {
                                        task.invoke();
                                    }
                                }
                                return true;
                            }
                            if (offsetX > 0.0f) {
                                if (this.canSwipePrev && this.prevPageBitmap != null) {
                                    animateSwipeOffset(this.swipeOffset, swipeDistance, 210L, new ZoomCallbackRunner(this, 1));
                                } else {
                                    animateSwipeOffset(this.swipeOffset, 0.0f, 160L, null);
                                    Function0 task2 = this.onSwipePrevPage;
                                    if (task2 != null) {
                                        task2.invoke();
                                    }
                                }
                                return true;
                            }
                        }
                    }
                }
                // A release that changes no page springs back in 170 ms. If already at rest while
                // zoomed, one more frame lets onDraw do the sharp render now that tracking is
                // false.
                float offset = this.swipeOffset;
                if (offset == 0.0f) {
                    if (this.packed1BitPage != null && this.zoomScale > 1.12f) {
                        invalidate();
                    }
                } else {
                    animateSwipeOffset(offset, 0.0f, 170L, null);
                }
                return true;
            }
            case 2: {
                // A second finger or an active pinch cancels any swipe preview at once.
                if (event.getPointerCount() > 1 || (this.interactiveZoomEnabled && this.scaleDetector.isInProgress())) {
                    this.multiTouch = true;
                    this.swiping = false;
                    if (this.swipeOffset != 0.0f) {
                        this.swipeOffset = 0.0f;
                        invalidate();
                    }
                    return true;
                }
                if (this.tracking && !this.multiTouch) {
                    float offsetX2 = event.getX() - this.downX;
                    float offsetY = event.getY() - this.downY;
                    // Zoomed past 1.02: the finger pans by its delta since the last move. At an
                    // allowed edge with a mainly horizontal drag (1.2 times vertical), 55% of the
                    // total drag is shown as a swipe preview.
                    if (this.interactiveZoomEnabled && this.zoomScale > 1.02f) {
                        ViewParent parent3 = getParent();
                        if (parent3 != null) {
                            parent3.requestDisallowInterceptTouchEvent(true);
                        }
                        this.imageX += event.getX() - this.lastX;
                        this.imageY += event.getY() - this.lastY;
                        clampPan();
                        this.swipeOffset = ((this.canDragToPrev && offsetX2 > 0.0f && Math.abs(offsetX2) > Math.abs(offsetY) * 1.2f) || (this.canDragToNext && offsetX2 < 0.0f && Math.abs(offsetX2) > Math.abs(offsetY) * 1.2f)) ? (offsetX2 * 0.55f) : 0.0f;
                        invalidate();
                        this.lastX = event.getX();
                        this.lastY = event.getY();
                        return true;
                    }
                    // Unzoomed swipes start only if at least one page callback is set, once the
                    // drag exceeds 65% of the touch slop and 1.05 times the vertical travel.
                    if (this.onSwipePrevPage != null || this.onSwipeNextPage != null) {
                        if (!this.swiping && Math.abs(offsetX2) > this.touchSlop * 0.65f && Math.abs(offsetX2) > Math.abs(offsetY) * 1.05f) {
                            this.swiping = true;
                            ViewParent parent4 = getParent();
                            if (parent4 != null) {
                                parent4.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        if (this.swiping) {
                            // Không có trang kề theo hướng vuốt: kéo có lực cản
                            if ((offsetX2 > 0.0f && !this.canSwipePrev) || (offsetX2 < 0.0f && !this.canSwipeNext)) {
                                // Example: a 100 px drag toward a disallowed side moves the page
                                // only 28 px.
                                offsetX2 *= 0.28f;
                            }
                            this.swipeOffset = offsetX2;
                            invalidate();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 3: {
                // Cancel never changes the page; a nonzero shift springs back in 150 ms, and a
                // resting zoomed view is redrawn for the sharp render.
                this.tracking = false;
                this.swiping = false;
                try {
                    VelocityTracker tracker = this.velocityTracker;
                    if (tracker != null) {
                        tracker.recycle();
                    }
                } catch (Throwable unused) {
                }
                this.velocityTracker = null;
                final float offsetY5 = this.swipeOffset;
                if (offsetY5 == 0.0f) {
                    if (this.packed1BitPage != null && this.zoomScale > 1.12f) {
                        invalidate();
                    }
                } else {
                    animateSwipeOffset(offsetY5, 0.0f, 150L, null);
                }
                return true;
            }
            case 5:
                // A second pointer sets multiTouch, so the eventual ACTION_UP cannot count as a
                // swipe.
                this.multiTouch = true;
                this.swiping = false;
                if (this.swipeOffset != 0.0f) {
                    this.swipeOffset = 0.0f;
                    invalidate();
                }
                return true;
            case 4:
            default:
                return true;
        }
    }

    /**
     * Any previous animation is dropped without running its callback before the new one is stored.
     * swipeOffset is set to the start value at once, so the first frame does not jump; the
     * decelerate factor of 1.65 slows the end of the slide.
     */
    public final void animateSwipeOffset(float from, float to, long durationMs, Function0 onSwipePrevPage) {
        cancelSwipeAnimation(false);
        this.pendingSwipeCallback = onSwipePrevPage;
        this.swipeOffset = from;
        ValueAnimator valueAnimatorOfFloat = ValueAnimator.ofFloat(from, to);
        valueAnimatorOfFloat.setDuration(durationMs);
        valueAnimatorOfFloat.setInterpolator(new DecelerateInterpolator(1.65f));
        valueAnimatorOfFloat.addUpdateListener(new TaggedAnimatorListener(2, this));
        valueAnimatorOfFloat.addListener(new AnimatorEndListener(this));
        this.swipeAnimator = valueAnimatorOfFloat;
        valueAnimatorOfFloat.start();
    }

    /** The screen's names for {@link #setPageAnimated}: the page bitmap, the slide direction and its packed page. */
    public final void setPageBitmap(Bitmap bitmap, int pager, Packed1BitPage packed1BitPage) {
        setPageAnimated(bitmap, pager, packed1BitPage);
    }

    /**
     * Another name for setPageAnimated with the same arguments.
     */
    public final void setPreview(Bitmap bitmap, int pager, Packed1BitPage packed1BitPage) {
        setPageAnimated(bitmap, pager, packed1BitPage);
    }

    public final void h(Bitmap bitmap, int pager, Packed1BitPage packed1BitPage) {
        setPageAnimated(bitmap, pager, packed1BitPage);
    }

    /** The screen's name for {@link #replacePagePreservingZoom}. */
    public final void setPage(Bitmap bitmap, Packed1BitPage packed1BitPage) {
        replacePagePreservingZoom(bitmap, packed1BitPage);
    }

    /** The screen's name for {@link #cancelSwipeAnimation}. */
    public final void cancelSwipe(boolean runCallback) {
        cancelSwipeAnimation(runCallback);
    }

    public ZoomablePreviewView(Context context, AttributeSet attrs) {
        // Mask 4 leaves bit 2 clear, so the given attrs reach the View constructor.
        this(context, attrs, 4);
    }
}
