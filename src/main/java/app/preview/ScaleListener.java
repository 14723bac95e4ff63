/*
 * Handles pinch-zoom for two views, chosen by mode: 0 drives a CropView, and any other value
 * drives a ZoomablePreviewView. Both zoom about the gesture focus by scaling the focus point's
 * distance from the view's offset, then clamp the offsets and redraw. CropView zoom is kept in [1,
 * 8], and preview zoom is kept in [1, 14] and applies only while interactive zoom is enabled. For
 * a CropView, scale begin also resets the selected box and the drag mode, and for the preview,
 * scale end redraws when a packed page is shown at more than 1.12× zoom.
 */
package app.preview;

import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final int mode;
    public final View target;

    /**
     * mode picks the branch in every callback, so target must be a CropView when mode is 0 and a
     * ZoomablePreviewView otherwise.
     */
    public ScaleListener(View view, int i) {
        mode = i;
        target = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        switch (mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(detector, "detector");
                float scaleFactor = detector.getScaleFactor();
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                View view = target;
                boolean handled = false;
                // Non-finite or non-positive factors or focus values are rejected. Returning false
                // makes ScaleGestureDetector keep accumulating instead of applying a bad step.
                if (Float.isInfinite(scaleFactor) || Float.isNaN(scaleFactor) || scaleFactor <= 0.0f || Float.isInfinite(focusX) || Float.isNaN(focusX) || Float.isInfinite(focusY) || Float.isNaN(focusY)) {
                    return false;
                } else {
                    CropView cropView = (CropView) view;
                    // A stored scale below 1 is treated as 1, so the ratio below is never taken
                    // from a sub-unity base.
                    float currentScale = RangesKt.coerceAtLeast(cropView.zoomScale, 1.0f);
                    float scaled = currentScale * scaleFactor;
                    // For example, 3 × 4 = 12 is clamped to 8.
                    float newScale = RangesKt.coerceIn(scaled, 1.0f, 8.0f);
                    float dx = focusX - cropView.offsetX;
                    float dy = focusY - cropView.offsetY;
                    float ratio = newScale / currentScale;
                    cropView.zoomScale = newScale;
                    // Worked example: scale 2, factor 1.5, focus 100 and offset 40 give dx 60 and
                    // ratio 1.5, so the new offset is 100 − 90 = 10 and the focus point stays
                    // under the fingers.
                    cropView.offsetX = focusX - (dx * ratio);
                    cropView.offsetY = focusY - (dy * ratio);
                    // Clamping follows the offset update because zooming about the focus can push
                    // the content past its limits.
                    cropView.clampOffset();
                    cropView.invalidate();
                    handled = true;
                }
                return handled;
            }
            default: {
                Intrinsics.checkNotNullParameter(detector, "detector");
                ZoomablePreviewView zoomablePreviewView = (ZoomablePreviewView) target;
                boolean handled = false;
                if (zoomablePreviewView.interactiveZoomEnabled) {
                    // Any swipe in progress is cancelled before zooming, and this happens even
                    // when the factor is later rejected.
                    zoomablePreviewView.cancelSwipe(false);
                    float scaleFactor = detector.getScaleFactor();
                    float focusX = detector.getFocusX();
                    float focusY = detector.getFocusY();
                    if (Float.isInfinite(scaleFactor) || Float.isNaN(scaleFactor) || scaleFactor <= 0.0f || Float.isInfinite(focusX) || Float.isNaN(focusX) || Float.isInfinite(focusY) || Float.isNaN(focusY)) {
                        return false;
                    } else {
                        float currentScale = RangesKt.coerceAtLeast(zoomablePreviewView.zoomScale, 1.0f);
                        float scaled = currentScale * scaleFactor;
                        // The preview allows up to 14× zoom, compared with 8× in the crop view.
                        float newScale = RangesKt.coerceIn(scaled, 1.0f, 14.0f);
                        float dx = focusX - zoomablePreviewView.imageX;
                        float dy = focusY - zoomablePreviewView.imageY;
                        float ratio = newScale / currentScale;
                        zoomablePreviewView.zoomScale = newScale;
                        zoomablePreviewView.imageX = focusX - (dx * ratio);
                        zoomablePreviewView.imageY = focusY - (dy * ratio);
                        // clampPan must run after both image coordinates are updated, so it sees
                        // the final position.
                        zoomablePreviewView.clampPan();
                        zoomablePreviewView.invalidate();
                        handled = true;
                    }
                }
                return handled;
            }
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        switch (mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(detector, "detector");
                CropView cropView = (CropView) target;
                // scaling marks the pinch as in progress for the CropView.
                cropView.scaling = true;
                // If the drag hasn't registered a move, the selected box is restored from
                // startRect, unless the drag mode is NONE or PAN_CANVAS. An out-of-range
                // selectedIndex skips this step.
                if (!cropView.moved) {
                    ArrayList list = cropView.boxes;
                    int size = list.size();
                    int i = cropView.selectedIndex;
                    if (i >= 0 && i < size) {
                        DragMode dragMode = cropView.dragMode;
                        if (dragMode != DragMode.NONE && dragMode != DragMode.PAN_CANVAS) {
                            ((RectF) list.get(i)).set(cropView.startRect);
                        }
                    }
                }
                // The drag mode is cleared so later touch moves aren't applied as a box drag.
                cropView.dragMode = DragMode.NONE;
                return true;
            }
            default:
                // Any mode other than 0 uses the default, which returns true.
                return super.onScaleBegin(detector);
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        switch (mode) {
            case 1: {
                Intrinsics.checkNotNullParameter(detector, "detector");
                ZoomablePreviewView zoomablePreviewView = (ZoomablePreviewView) target;
                // Only mode 1 reaches this branch, and it redraws just when a packed 1-bit page is
                // set and the zoom is above 1.12.
                if (zoomablePreviewView.getPacked1BitPage() != null && zoomablePreviewView.zoomScale > 1.12f) {
                    zoomablePreviewView.invalidate();
                    return;
                }
                return;
            }
            default:
                super.onScaleEnd(detector);
                return;
        }
    }
}
