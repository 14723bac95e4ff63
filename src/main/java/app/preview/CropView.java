/*
 * Interactive view that draws a bitmap scaled and offset inside itself, overlays crop boxes stored
 * in normalized 0..1 bitmap coordinates, and lets the user resize or move a box, or pan the image,
 * by touch. On ACTION_DOWN, hitTest picks a box and a DragMode, and the box is copied into
 * startRect. Each later move measures the finger from the down point in normalized units, and
 * resizeBox rebuilds the box from startRect. On up or cancel, a box drag that passed the slop
 * reports every box through selectionListener. scale, zoomScale, offsetX and offsetY are the
 * shared bitmap-to-view transform used by mapToView, updateFocus, clampOffset and onDraw.
 */
package app.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import app.convert.NormalizedCropRect;
import kotlin.Pair;
import kotlin.ranges.RangesKt;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

public final class CropView extends View {

    /**
     * Called by notifyBoxesChanged with one NormalizedCropRect per box, in list order; while null,
     * nothing is reported.
     */
    public Function1 selectionListener;

    /**
     * Source image; drawing and touch handling return early while it is null or recycled, and it
     * is cleared on detach.
     */
    public Bitmap bitmap;

    public final float density;
    public final float touchSlop;

    /**
     * Boxes as fractions of bitmap width and height; a box's index also picks its color (index
     * modulo the three colors) and its label numbers.
     */
    public final ArrayList<RectF> boxes = new ArrayList<>();
    /**
     * Index into boxes, checked against the list size before each use because the list may be
     * empty; the magnifier treats a negative value as 0 for its color.
     */
    public int selectedIndex;
    /**
     * Added to the box index to form the label's second number, so with 1 the first box shows 1.
     */
    public int labelBase = 1;

    /**
     * Mode of the current gesture: NONE between gestures, PAN_CANVAS when the touch hit no box.
     */
    public DragMode dragMode = DragMode.NONE;

    /**
     * View position of ACTION_DOWN; each box move recomputes the box from startRect using the full
     * offset from here, rather than adding up per-event steps.
     */
    public float downX;
    public float downY;
    /**
     * Previous pointer position, or the two-finger midpoint; used for pan deltas and to choose the
     * magnifier corner.
     */
    public float lastX;
    public float lastY;
    /**
     * Set when a second pointer goes down; single-finger moves are ignored until up or cancel
     * clears it.
     */
    public boolean scaling;
    /**
     * Becomes true once the finger has travelled half the touch slop from the down point; it
     * decides whether a drag is reported or undone.
     */
    public boolean moved;
    /**
     * Copy of the selected box taken at down; it is the base for every resize step and the state
     * restored when a second finger cancels an unmoved drag.
     */
    public final RectF startRect = new RectF();

    /**
     * Fit scale set by fitToView; the displayed scale is scale * zoomScale, and fitToView resets
     * zoomScale to 1.
     */
    public float scale = 1f;
    public float zoomScale = 1f;
    /**
     * View-pixel position of the bitmap's top-left corner.
     */
    public float offsetX;
    public float offsetY;

    /**
     * Magnifier center in normalized bitmap coordinates, written by updateFocus.
     */
    public float focusX = 0.5f;
    public float focusY = 0.5f;

    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public final Paint bitmapPaint;
    public final Paint dimPaint;
    public final Paint borderPaint;
    public final Paint boxPaint;
    public final Paint handlePaint;
    public final Paint handleFillPaint;
    public final Paint handleOutlinePaint;
    public final Paint gridPaint;
    public final Paint labelBgPaint;
    public final Paint labelTextPaint;
    public final Paint magnifierFillPaint;
    public final Paint magnifierRingPaint;
    public final Paint crosshairPaint;
    /**
     * Matrices, paths and rects below are reused on every frame or touch instead of being
     * allocated each time.
     */
    public final Matrix drawMatrix = new Matrix();
    public final Matrix shaderMatrix = new Matrix();
    public final Path clipPath = new Path();
    private final Path boxPath = new Path();
    /**
     * Scratch output of mapToView; every call overwrites it, so its value is only good until the
     * next call.
     */
    public final RectF tmpRect = new RectF();
    public final RectF labelRect = new RectF();
    public final RectF magnifierRect = new RectF();
    /**
     * Shader for the magnifier; drawMagnifier sets its local matrix, and onDraw skips the
     * magnifier while it is null.
     */
    public BitmapShader shader;

    /**
     * Smallest allowed box side as a fraction of the bitmap, e.g. 60 px on a 1000 px wide bitmap.
     */
    private static final float MIN_SIZE_NORM = 0.06f;
    public final int[] boxColors = new int[]{
            Color.parseColor("#2563EB"),
            Color.parseColor("#10B981"),
            Color.parseColor("#F59E0B")
    };

    /** Applies a normalized drag delta to {@code startRect} according to the drag mode and writes it into {@code r}. */
    public static void resizeBox(RectF r, RectF startRect, DragMode dragMode, float dx, float dy) {
        // Non-finite deltas leave r untouched.
        if (Float.isInfinite(dx) || Float.isNaN(dx) || Float.isInfinite(dy) || Float.isNaN(dy)) {
            return;
        }

        // Limits that keep a dragged edge at least MIN_SIZE_NORM away from the opposite edge of
        // startRect and inside 0..1. With startRect.right 0.5, minLeft is 0.44, so the left edge
        // can go no further right than 0.44.
        final float minLeft = RangesKt.coerceIn(startRect.right - MIN_SIZE_NORM, 0f, 1f);
        final float maxLeft = RangesKt.coerceIn(startRect.left + MIN_SIZE_NORM, 0f, 1f);
        final float minTop = RangesKt.coerceIn(startRect.bottom - MIN_SIZE_NORM, 0f, 1f);
        final float maxTop = RangesKt.coerceIn(startRect.top + MIN_SIZE_NORM, 0f, 1f);

        // Only the edges named by the mode are written; the others keep the values r already has.
        // Example: RESIZE_LEFT with left 0.2, right 0.5 and dx 0.3 gives 0.5 clamped to [0, 0.44],
        // so left becomes 0.44.
        switch (dragMode) {
            case RESIZE_LEFT:
                r.left = RangesKt.coerceIn(startRect.left + dx, 0f, minLeft);
                break;
            case RESIZE_RIGHT:
                r.right = RangesKt.coerceIn(startRect.right + dx, maxLeft, 1f);
                break;
            case RESIZE_TOP:
                r.top = RangesKt.coerceIn(startRect.top + dy, 0f, minTop);
                break;
            case RESIZE_BOTTOM:
                r.bottom = RangesKt.coerceIn(startRect.bottom + dy, maxTop, 1f);
                break;
            case RESIZE_TL:
                r.left = RangesKt.coerceIn(startRect.left + dx, 0f, minLeft);
                r.top = RangesKt.coerceIn(startRect.top + dy, 0f, minTop);
                break;
            case RESIZE_TR:
                r.right = RangesKt.coerceIn(startRect.right + dx, maxLeft, 1f);
                r.top = RangesKt.coerceIn(startRect.top + dy, 0f, minTop);
                break;
            case RESIZE_BL:
                r.left = RangesKt.coerceIn(startRect.left + dx, 0f, minLeft);
                r.bottom = RangesKt.coerceIn(startRect.bottom + dy, maxTop, 1f);
                break;
            case RESIZE_BR:
                r.right = RangesKt.coerceIn(startRect.right + dx, maxLeft, 1f);
                r.bottom = RangesKt.coerceIn(startRect.bottom + dy, maxTop, 1f);
                break;
            // Moving keeps the size, clamped to [MIN_SIZE_NORM, 1], and keeps the box inside the
            // bitmap. With w 0.3, a left edge of 0.9 is capped at 0.7, so the right edge is 1.0.
            case MOVE_BOX: {
                float w = RangesKt.coerceIn(startRect.width(), MIN_SIZE_NORM, 1f);
                float h = RangesKt.coerceIn(startRect.height(), MIN_SIZE_NORM, 1f);
                float nl = RangesKt.coerceIn(startRect.left + dx, 0f, RangesKt.coerceAtLeast(1f - w, 0f));
                float nt = RangesKt.coerceIn(startRect.top + dy, 0f, RangesKt.coerceAtLeast(1f - h, 0f));
                r.set(nl, nt, RangesKt.coerceAtMost(nl + w, 1f), RangesKt.coerceAtMost(nt + h, 1f));
                break;
            }
            // NONE and PAN_CANVAS leave r unchanged.
            default:
                break;
        }
    }

    /**
     * Keeps the scaled bitmap reachable. On an axis where it fits, the bitmap is centered;
     * otherwise panning may go only until a bitmap edge sits 24 dp inside the view edge. For
     * example, view 1000, image 1500 and pad 24 allow offsetX in [-524, 24].
     */
    public void clampOffset() {
        Bitmap b = bitmap;
        if (b == null) return;
        if (getWidth() <= 0 || getHeight() <= 0) return;

        float s = scale * zoomScale;
        float w = b.getWidth() * s;
        float h = b.getHeight() * s;
        float pad = density * 24f;

        if (w <= getWidth()) {
            offsetX = (getWidth() - w) * 0.5f;
        } else {
            float minX = getWidth() - w - pad;
            float maxX = pad;
            offsetX = RangesKt.coerceIn(offsetX, minX, maxX);
        }
        if (h <= getHeight()) {
            offsetY = (getHeight() - h) * 0.5f;
        } else {
            float minY = getHeight() - h - pad;
            float maxY = pad;
            offsetY = RangesKt.coerceIn(offsetY, minY, maxY);
        }
    }

    /**
     * Stroke widths and text size are given in dp and multiplied by density, so they look the same
     * on every screen density.
     */
    public CropView(Context activity) {
        super(activity);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimPaint.setColor(Color.parseColor("#78000000"));
        dimPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.parseColor("#475569"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.5f * density);

        handleOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleOutlinePaint.setColor(Color.parseColor("#CCFFFFFF"));
        handleOutlinePaint.setStyle(Paint.Style.STROKE);
        handleOutlinePaint.setStrokeWidth(1.2f * density);

        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setStyle(Paint.Style.STROKE);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.parseColor("#88FFFFFF"));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f * density);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{5f * density, 4f * density}, 0f));

        handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleFillPaint.setColor(Color.WHITE);
        handleFillPaint.setStyle(Paint.Style.FILL);

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(2.4f * density);

        labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelBgPaint.setStyle(Paint.Style.FILL);

        labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelTextPaint.setColor(Color.WHITE);
        labelTextPaint.setTextSize(11.5f * density);
        labelTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        magnifierFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        magnifierRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        magnifierRingPaint.setColor(Color.WHITE);
        magnifierRingPaint.setStyle(Paint.Style.STROKE);
        magnifierRingPaint.setStrokeWidth(2.5f * density);

        crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setStrokeWidth(1.8f * density);

        // Both detectors are fed from onTouchEvent, and each listener is given this view.
        scaleDetector = new ScaleGestureDetector(activity, new ScaleListener(this, 0));
        gestureDetector = new GestureDetector(activity, new ZoomGestureListener(this, 0));
    }

    /** Draws a zoomed lens around the focus point, placed in the corner away from the finger. */
    public void drawMagnifier(Canvas canvas, Bitmap b) {
        float lens = 112f * density;
        float pad = 12f * density;
        // The lens moves to the top-right only when the finger is in the top-left region (below
        // 48% of the width and 45% of the height); otherwise it sits top-left.
        float magX = (lastX < getWidth() * 0.48f && lastY < getHeight() * 0.45f)
                ? getWidth() - lens - pad
                : pad;
        float magY = pad;
        magnifierRect.set(magX, magY, magX + lens, magY + lens);

        // Magnification is at least 2.8 bitmap pixels per view pixel, or 2.4 times the current
        // display scale if that is larger; a display scale of 1.5 gives 3.6.
        float zoom = Math.max(2.8f, scale * zoomScale * 2.4f);
        float cx = RangesKt.coerceIn(focusX, 0f, 1f) * b.getWidth();
        float cy = RangesKt.coerceIn(focusY, 0f, 1f) * b.getHeight();
        // Order matters: move the focus pixel to the origin, then scale, then move it to the lens
        // center, so the focus point appears in the middle of the lens.
        shaderMatrix.reset();
        shaderMatrix.postTranslate(-cx, -cy);
        shaderMatrix.postScale(zoom, zoom);
        shaderMatrix.postTranslate(magnifierRect.centerX(), magnifierRect.centerY());
        if (shader != null) shader.setLocalMatrix(shaderMatrix);

        // The rounded clip applies only to the lens contents; the ring is drawn after
        // restoreToCount so its stroke is not cut off.
        int checkpoint = canvas.save();
        clipPath.reset();
        clipPath.addRoundRect(magnifierRect, 12f * density, 12f * density, Path.Direction.CW);
        canvas.clipPath(clipPath);
        canvas.drawColor(Color.WHITE);
        canvas.drawRect(magnifierRect, magnifierFillPaint);
        // The crosshair uses the selected box's color.
        int color = boxColors[(selectedIndex < 0 ? 0 : selectedIndex) % boxColors.length];
        crosshairPaint.setColor(color);
        float centerX = magnifierRect.centerX();
        float centerY = magnifierRect.centerY();
        // The crosshair follows the dragged axis: a vertical line for left and right edges, a
        // horizontal line for top and bottom, and both lines for corners.
        switch (dragMode) {
            case RESIZE_LEFT:
            case RESIZE_RIGHT:
                canvas.drawLine(centerX, magnifierRect.top, centerX, magnifierRect.bottom, crosshairPaint);
                break;
            case RESIZE_TOP:
            case RESIZE_BOTTOM:
                canvas.drawLine(magnifierRect.left, centerY, magnifierRect.right, centerY, crosshairPaint);
                break;
            default:
                canvas.drawLine(centerX, magnifierRect.top, centerX, magnifierRect.bottom, crosshairPaint);
                canvas.drawLine(magnifierRect.left, centerY, magnifierRect.right, centerY, crosshairPaint);
                break;
        }
        canvas.restoreToCount(checkpoint);
        canvas.drawRoundRect(magnifierRect, 12f * density, 12f * density, magnifierRingPaint);
    }

    /**
     * Finds the box and drag mode under a touch point: handles first, then edges,
     * then box interiors; the selected box is checked before the others.
     */
    public Pair hitTest(float x, float y) {
        // With no boxes, every touch pans.
        if (boxes.isEmpty()) return new Pair(-1, DragMode.PAN_CANVAS);
        float threshold = 26f * density;
        float border = 18f * density;
        // The selected box comes first in the order, so where boxes overlap it wins each of the
        // three passes.
        ArrayList<Integer> order = new ArrayList<>(boxes.size());
        if (selectedIndex >= 0 && selectedIndex < boxes.size()) order.add(selectedIndex);
        for (int i = 0; i < boxes.size(); i++) {
            if (i != selectedIndex) order.add(i);
        }

        for (int idx : order) {
            RectF r = boxes.get(idx);
            mapToView(r, tmpRect);
            float left = tmpRect.left;
            float top = tmpRect.top;
            float right = tmpRect.right;
            float bottom = tmpRect.bottom;
            float cx = tmpRect.centerX();
            float cy = tmpRect.centerY();

            // Handle pass: a circle of 26 dp around each of the eight handle points. This pass
            // runs over all boxes before any edge check, so another box's handle beats the
            // selected box's edge. Corners are tested before midpoints, so in a tiny box where
            // they overlap, the corner wins.
            if ((float) Math.hypot(x - left, y - top) <= threshold) return new Pair(idx, DragMode.RESIZE_TL);
            if ((float) Math.hypot(x - right, y - top) <= threshold) return new Pair(idx, DragMode.RESIZE_TR);
            if ((float) Math.hypot(x - left, y - bottom) <= threshold) return new Pair(idx, DragMode.RESIZE_BL);
            if ((float) Math.hypot(x - right, y - bottom) <= threshold) return new Pair(idx, DragMode.RESIZE_BR);
            if ((float) Math.hypot(x - left, y - cy) <= threshold) return new Pair(idx, DragMode.RESIZE_LEFT);
            if ((float) Math.hypot(x - right, y - cy) <= threshold) return new Pair(idx, DragMode.RESIZE_RIGHT);
            if ((float) Math.hypot(x - cx, y - top) <= threshold) return new Pair(idx, DragMode.RESIZE_TOP);
            if ((float) Math.hypot(x - cx, y - bottom) <= threshold) return new Pair(idx, DragMode.RESIZE_BOTTOM);
        }

        // Edge pass: picks the nearest edge within 18 dp across all boxes, with each band reaching
        // 18 dp past the edge's ends. The strict < keeps the earlier candidate on ties.
        DragMode edgeMode = DragMode.NONE;
        int edgeIdx = -1;
        float edgeDist = Float.MAX_VALUE;
        for (int idx : order) {
            RectF r = boxes.get(idx);
            mapToView(r, tmpRect);
            float left = tmpRect.left;
            float top = tmpRect.top;
            float right = tmpRect.right;
            float bottom = tmpRect.bottom;

            if (y >= top - border && y <= bottom + border) {
                float dl = Math.abs(x - left);
                if (dl <= border && dl < edgeDist) {
                    edgeDist = dl;
                    edgeIdx = idx;
                    edgeMode = DragMode.RESIZE_LEFT;
                }
                float dr = Math.abs(x - right);
                if (dr <= border && dr < edgeDist) {
                    edgeDist = dr;
                    edgeIdx = idx;
                    edgeMode = DragMode.RESIZE_RIGHT;
                }
            }
            if (x >= left - border && x <= right + border) {
                float dt = Math.abs(y - top);
                if (dt <= border && dt < edgeDist) {
                    edgeDist = dt;
                    edgeIdx = idx;
                    edgeMode = DragMode.RESIZE_TOP;
                }
                float db = Math.abs(y - bottom);
                if (db <= border && db < edgeDist) {
                    edgeDist = db;
                    edgeIdx = idx;
                    edgeMode = DragMode.RESIZE_BOTTOM;
                }
            }
        }
        if (edgeIdx >= 0) return new Pair(edgeIdx, edgeMode);

        // Interior pass: the first box in the order that contains the point is moved.
        for (int idx : order) {
            RectF r = boxes.get(idx);
            mapToView(r, tmpRect);
            if (tmpRect.contains(x, y)) return new Pair(idx, DragMode.MOVE_BOX);
        }

        // A miss returns -1, which the down handler leaves out of the selection.
        return new Pair(-1, DragMode.PAN_CANVAS);
    }

    /** Maps a rect in normalized bitmap coordinates to view coordinates; all zero without a bitmap. */
    public void mapToView(RectF nr, RectF out) {
        // view x = nx * bitmapWidth * scale * zoomScale + offsetX. With nx 0.5, width 2000, scale
        // 0.4, zoom 1 and offset 20, this gives 420.
        float left = bitmap == null ? 0f : nr.left * bitmap.getWidth() * scale * zoomScale + offsetX;
        float top = bitmap == null ? 0f : nr.top * bitmap.getHeight() * scale * zoomScale + offsetY;
        float right = bitmap == null ? 0f : nr.right * bitmap.getWidth() * scale * zoomScale + offsetX;
        float bottom = bitmap == null ? 0f : nr.bottom * bitmap.getHeight() * scale * zoomScale + offsetY;
        out.set(left, top, right, bottom);
    }

    /**
     * Fits the whole bitmap inside the view with 16 dp padding per side (at least 64 px of space),
     * centers it and clears zoom. At 1080x1920 and density 3, the space is 984x1824; a 4000x3000
     * bitmap gets scale 0.246, is drawn 984x738, and sits at offset (48, 591).
     */
    public void fitToView() {
        Bitmap b = bitmap;
        if (b == null || b.isRecycled()) return;
        if (getWidth() <= 0 || getHeight() <= 0) return;

        float pad = 16f * density;
        float sx = RangesKt.coerceAtLeast(getWidth() - 2f * pad, 64f);
        float sy = RangesKt.coerceAtLeast(getHeight() - 2f * pad, 64f);
        scale = Math.min(sx / b.getWidth(), sy / b.getHeight());
        zoomScale = 1f;

        float drawW = b.getWidth() * scale;
        float drawH = b.getHeight() * scale;
        offsetX = (getWidth() - drawW) * 0.5f;
        offsetY = (getHeight() - drawH) * 0.5f;
        invalidate();
    }

    /** Updates the magnifier focus, snapping it to the edge or corner being dragged. */
    public void updateFocus(float x, float y) {
        Bitmap b = bitmap;
        if (b == null) return;
        if (b.isRecycled() || b.getWidth() <= 0 || b.getHeight() <= 0) return;
        // A valid selected box is required, because the focus is snapped to its edges.
        if (boxes.size() <= selectedIndex || selectedIndex < 0) return;
        RectF r = boxes.get(selectedIndex);

        // The floor on the scale prevents division by zero; the touch point is then turned into
        // normalized bitmap coordinates clamped to 0..1.
        float effectiveScale = RangesKt.coerceAtLeast(scale * zoomScale, 1e-4f);
        float nx = RangesKt.coerceIn((x - offsetX) / (b.getWidth() * effectiveScale), 0f, 1f);
        float ny = RangesKt.coerceIn((y - offsetY) / (b.getHeight() * effectiveScale), 0f, 1f);

        // The box bounds are sorted and clamped, and each max is forced to be at least its min, so
        // the coerceIn ranges below are never inverted.
        float minX = RangesKt.coerceIn(Math.min(r.left, r.right), 0f, 1f);
        float maxX = RangesKt.coerceIn(Math.max(r.left, r.right), minX, 1f);
        float minY = RangesKt.coerceIn(Math.min(r.top, r.bottom), 0f, 1f);
        float maxY = RangesKt.coerceIn(Math.max(r.top, r.bottom), minY, 1f);

        // For an edge drag, the focus sits on that edge line and follows the finger along it; for
        // a corner drag, it is pinned to the corner; for other modes, it simply follows the
        // finger.
        switch (dragMode) {
            case RESIZE_LEFT:
                focusX = minX;
                focusY = RangesKt.coerceIn(ny, minY, maxY);
                break;
            case RESIZE_RIGHT:
                focusX = maxX;
                focusY = RangesKt.coerceIn(ny, minY, maxY);
                break;
            case RESIZE_TOP:
                focusX = RangesKt.coerceIn(nx, minX, maxX);
                focusY = minY;
                break;
            case RESIZE_BOTTOM:
                focusX = RangesKt.coerceIn(nx, minX, maxX);
                focusY = maxY;
                break;
            case RESIZE_TL:
                focusX = minX;
                focusY = minY;
                break;
            case RESIZE_TR:
                focusX = maxX;
                focusY = minY;
                break;
            case RESIZE_BL:
                focusX = minX;
                focusY = maxY;
                break;
            case RESIZE_BR:
                focusX = maxX;
                focusY = maxY;
                break;
            default:
                focusX = nx;
                focusY = ny;
                break;
        }
    }

    /** Tells the listener of every box, not only the edited one. */
    private void notifyBoxesChanged() {
        Function1 l = selectionListener;
        if (l == null) return;
        // Each call builds a new list of new rect objects, so the listener never holds the view's
        // live RectF boxes.
        ArrayList<NormalizedCropRect> rects = new ArrayList<>(boxes.size());
        for (RectF r : boxes) rects.add(new NormalizedCropRect(r.left, r.top, r.right, r.bottom, 0.5f));
        l.invoke(rects);
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops the bitmap and shader references; afterwards onDraw and onTouchEvent return early
        // until bitmap is assigned again.
        magnifierFillPaint.setShader(null);
        shader = null;
        bitmap = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap b = bitmap;
        if (b == null) return;
        // Skips the frame when the bitmap or the view has no usable size.
        if (b.isRecycled() || b.getWidth() <= 0 || b.getHeight() <= 0 || getWidth() <= 0 || getHeight() <= 0) return;

        // Same transform as mapToView, so the boxes line up with the drawn pixels.
        float s = scale * zoomScale;
        drawMatrix.reset();
        drawMatrix.postScale(s, s);
        drawMatrix.postTranslate(offsetX, offsetY);
        // If drawing the bitmap fails, the frame ends without any overlays.
        try {
            canvas.drawBitmap(b, drawMatrix, bitmapPaint);
        } catch (Throwable ignored) {
            return;
        }

        float imageLeft = offsetX;
        float imageTop = offsetY;
        float imageRight = b.getWidth() * s + offsetX;
        float imageBottom = b.getHeight() * s + offsetY;
        canvas.drawRect(imageLeft, imageTop, imageRight, imageBottom, borderPaint);

        // Dim the image outside the boxes: each box area is cut out of the image rect.
        clipPath.reset();
        // Even-odd filling plus a DIFFERENCE op per box cuts every box out of the dim layer, so
        // overlapping boxes all stay undimmed.
        clipPath.setFillType(Path.FillType.EVEN_ODD);
        clipPath.addRect(imageLeft, imageTop, imageRight, imageBottom, Path.Direction.CW);
        for (RectF box : boxes) {
            mapToView(box, tmpRect);
            boxPath.reset();
            boxPath.addRect(tmpRect, Path.Direction.CW);
            clipPath.op(boxPath, Path.Op.DIFFERENCE);
        }
        canvas.drawPath(clipPath, dimPaint);

        float handleRadius = density * 6.8f;
        float crossHalf = density * 7f;
        int count = boxes.size();
        // For each box, the draw order is: a light inner outline, the colored border (thicker when
        // selected), a dashed center cross, the label, and then the handles on top.
        for (int i = 0; i < count; i++) {
            mapToView(boxes.get(i), tmpRect);
            int color = boxColors[i % boxColors.length];
            boolean selected = i == selectedIndex;
            float inset = 1.5f * density;
            canvas.drawRect(inset + tmpRect.left, inset + tmpRect.top, tmpRect.right - inset, tmpRect.bottom - inset, handleOutlinePaint);
            boxPaint.setColor(color);
            boxPaint.setStrokeWidth((selected ? 3f : 2.2f) * density);
            canvas.drawRect(tmpRect, boxPaint);

            float centerX = tmpRect.centerX();
            float centerY = tmpRect.centerY();
            canvas.drawLine(centerX - crossHalf, centerY, centerX + crossHalf, centerY, gridPaint);
            canvas.drawLine(centerX, centerY - crossHalf, centerX, centerY + crossHalf, gridPaint);

            Context context = getContext();
            // Label text comes from a string resource formatted with the 1-based position and
            // labelBase + i.
            String label = context.getString(2131624261, i + 1, labelBase + i);
            float textWidth = labelTextPaint.measureText(label);
            float labelHeight = 21f * density;
            float labelX = 8f * density + tmpRect.left;
            float boxTop = tmpRect.top;
            float corner = density * 6f;
            // Place the label above the box when there is room, otherwise inside it.
            float labelY;
            // The label goes above the box when the space above is at least label height plus
            // corner radius. Otherwise it goes 5 dp inside the top, but no lower than 2 dp above
            // the bottom minus the label height. At density 2 with boxTop 100: 100 >= 54, so
            // labelY = 100 - 42 - 10 = 48.
            if (boxTop >= corner + labelHeight) {
                labelY = boxTop - labelHeight - 5f * density;
            } else {
                labelY = RangesKt.coerceAtMost(5f * density + boxTop,
                        RangesKt.coerceAtLeast(tmpRect.bottom - labelHeight - density * 2f, boxTop));
            }
            // Label width is the text width plus crossHalf padding on each side.
            labelRect.set(labelX, labelY, 2f * crossHalf + (textWidth + labelX), labelHeight + labelY);
            // Keeps the box color's RGB and replaces its alpha with a fixed, mostly opaque value.
            labelBgPaint.setColor(color & 0xFFFFFF | 0xE6000000);
            canvas.drawRoundRect(labelRect, corner, corner, labelBgPaint);
            // Subtracting half of (ascent + descent), where ascent is negative, centers the text
            // vertically in the label.
            float baseline = labelRect.centerY() - (labelTextPaint.ascent() + labelTextPaint.descent()) * 0.5f;
            canvas.drawText(label, labelRect.left + crossHalf, baseline, labelTextPaint);

            handlePaint.setColor(color);
            float midX = tmpRect.centerX();
            float midY = tmpRect.centerY();
            float left = tmpRect.left;
            float top = tmpRect.top;
            float right = tmpRect.right;
            float bottom = tmpRect.bottom;
            // Eight handles as x,y pairs: four corners, then top and bottom midpoints, then left
            // and right midpoints; these are the same points hitTest checks.
            float[] handles = {left, top, right, top, left, bottom, right, bottom, midX, top, midX,
                    bottom, left, midY, right, midY};
            for (int h = 0; h < 16; h += 2) {
                float hx = handles[h];
                float hy = handles[h + 1];
                canvas.drawCircle(hx, hy, handleRadius, handleFillPaint);
                canvas.drawCircle(hx, hy, handleRadius, handlePaint);
            }
        }

        DragMode mode = dragMode;
        // The magnifier appears only during edge and corner resizes, never during a move or pan.
        boolean resizing = mode == DragMode.RESIZE_TL || mode == DragMode.RESIZE_TR || mode == DragMode.RESIZE_BL
                || mode == DragMode.RESIZE_BR || mode == DragMode.RESIZE_LEFT || mode == DragMode.RESIZE_RIGHT
                || mode == DragMode.RESIZE_TOP || mode == DragMode.RESIZE_BOTTOM;
        if (!resizing || shader == null || b.isRecycled()) return;
        // A failure while drawing the magnifier is swallowed so the rest of the frame is kept.
        try {
            drawMagnifier(canvas, b);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change refits the bitmap, discarding the current zoom and pan.
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Bitmap b = bitmap;
        // Returning false without a usable bitmap leaves the touch stream unconsumed.
        if (b == null || b.isRecycled() || b.getWidth() <= 0 || b.getHeight() <= 0) return false;

        try {
            // Both detectors see every event before the view's own handling; if either throws
            // IllegalArgumentException, the event is consumed and skipped.
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
        } catch (IllegalArgumentException ignored) {
            return true;
        }

        float ex = event.getX();
        float ey = event.getY();
        // Events with non-finite coordinates are consumed and ignored.
        if (Float.isInfinite(ex) || Float.isNaN(ex) || Float.isInfinite(ey) || Float.isNaN(ey)) {
            return true;
        }

        try {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    scaling = false;
                    moved = false;
                    downX = event.getX();
                    downY = event.getY();
                    lastX = event.getX();
                    lastY = event.getY();
                    // A miss sets PAN_CANVAS but leaves selectedIndex and startRect as they were.
                    Pair hit = hitTest(event.getX(), event.getY());
                    int selected = ((Number) hit.getFirst()).intValue();
                    DragMode mode = (DragMode) hit.getSecond();
                    if (selected >= 0 && selected < boxes.size()) {
                        selectedIndex = selected;
                        startRect.set(boxes.get(selected));
                    }
                    dragMode = mode;
                    // The focus is set right away, so the first resize frame already shows the
                    // magnifier at the right spot.
                    updateFocus(event.getX(), event.getY());
                    invalidate();
                    return true;

                case MotionEvent.ACTION_POINTER_DOWN:
                    scaling = true;
                    // A second finger cancels a box drag. A box that has not passed the slop is
                    // restored to startRect. One that has already moved keeps its change and is
                    // reported.
                    boolean boxMoved = moved && dragMode != DragMode.NONE && dragMode != DragMode.PAN_CANVAS;
                    if (!moved && selectedIndex >= 0 && selectedIndex < boxes.size() && dragMode != DragMode.NONE && dragMode != DragMode.PAN_CANVAS) {
                        boxes.get(selectedIndex).set(startRect);
                    }
                    dragMode = DragMode.NONE;
                    if (boxMoved) notifyBoxesChanged();
                    // The two-finger midpoint becomes the base for two-finger pan deltas.
                    if (event.getPointerCount() >= 2) {
                        float cx = (event.getX(0) + event.getX(1)) * 0.5f;
                        float cy = (event.getY(0) + event.getY(1)) * 0.5f;
                        lastX = cx;
                        lastY = cy;
                    }
                    invalidate();
                    return true;

                case MotionEvent.ACTION_MOVE: {
                    if (event.getPointerCount() >= 2) {
                        float cx = (event.getX(0) + event.getX(1)) * 0.5f;
                        float cy = (event.getY(0) + event.getY(1)) * 0.5f;
                        // Pan is applied only while the scale detector reports no scale in
                        // progress; the midpoint is still tracked, so the image does not jump when
                        // scaling stops.
                        if (!scaleDetector.isInProgress()) {
                            offsetX += (cx - lastX);
                            offsetY += (cy - lastY);
                            clampOffset();
                            invalidate();
                        }
                        lastX = cx;
                        lastY = cy;
                        return true;
                    }

                    // After a second finger has touched down, the remaining single finger does
                    // nothing until the gesture ends.
                    if (scaling) return true;

                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    // The slop check uses half the system slop and stays set for the rest of the
                    // gesture. The box is reshaped even before it is set; moved only decides
                    // reporting and restoring.
                    if (!moved) {
                        float down = (float) Math.hypot(event.getX() - downX, event.getY() - downY);
                        if (down >= touchSlop * 0.5f) moved = true;
                    }

                    if (dragMode == DragMode.PAN_CANVAS) {
                        // One-finger panning works only when zoomed in past the fit scale.
                        if (zoomScale > 1.01f) {
                            offsetX += dx;
                            offsetY += dy;
                            clampOffset();
                            invalidate();
                        }
                    } else if (dragMode != DragMode.NONE && selectedIndex >= 0 && selectedIndex < boxes.size()) {
                        Bitmap currentBitmap = bitmap;
                        if (currentBitmap == null) return true;

                        float effectiveScale = RangesKt.coerceAtLeast(scale * zoomScale, 1e-4f);
                        // The offset from the down point is divided by the displayed bitmap size.
                        // Moving 60 px on a 2000 px wide bitmap at scale 0.3 (600 px shown) gives
                        // dxNorm 0.1.
                        float dxNorm = (event.getX() - downX) / (currentBitmap.getWidth() * effectiveScale);
                        float dyNorm = (event.getY() - downY) / (currentBitmap.getHeight() * effectiveScale);
                        RectF r = boxes.get(selectedIndex);
                        resizeBox(r, startRect, dragMode, dxNorm, dyNorm);
                        updateFocus(event.getX(), event.getY());
                        invalidate();
                    }

                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Only a single-finger box drag that passed the slop is reported here; drags
                    // cut short by a second finger were already reported on ACTION_POINTER_DOWN.
                    boolean changed = !scaling && moved && dragMode != DragMode.NONE && dragMode != DragMode.PAN_CANVAS;
                    dragMode = DragMode.NONE;
                    scaling = false;
                    invalidate();
                    if (changed) notifyBoxesChanged();
                    return true;
                }

                default:
                    return true;
            }
        } catch (IllegalArgumentException ignored) {
            // An IllegalArgumentException ends the gesture, and the box keeps the shape it had
            // reached.
            dragMode = DragMode.NONE;
            scaling = false;
            return true;
        }
    }
}
