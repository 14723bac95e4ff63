/*
 * Double-tap zoom for two views, chosen by mode. Mode 0 drives a CropView, toggling between fit
 * and 3x. Any other mode drives a ZoomablePreviewView, cycling 4x, 9x and fit, or forwarding the
 * tap when interactive zoom is off. Zooming in keeps the tapped point under the finger: new offset
 * = tap - (tap - old offset) * (new scale / old scale). onSingleTapConfirmed is handled only in
 * mode 1, and other modes use the default.
 */
package app.preview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final int mode;
    public final View view;

    public ZoomGestureListener(View view, int i) {
        this.mode = i;
        this.view = view;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(motionEvent, "e");
                CropView cropView = (CropView) this.view;
                float f = cropView.zoomScale;
                // Below 2.1 the next scale is 3, otherwise fit. For example, scale 1 goes to 3,
                // and 2.5 goes back to fit.
                float f2 = f < 2.1f ? 3.0f : 1.0f;
                if (f2 == 1.0f) {
                    // The fit case goes through fitToView and skips the point-anchoring math.
                    cropView.fitToView();
                    return true;
                }
                // Zoom in around the tapped point.
                float f3 = f2 / f;
                cropView.zoomScale = f2;
                // For example, going from scale 1 to 3 with tap x 100 and offsetX 20 gives 100 -
                // 80 * 3 = -140. The image point under the finger stays at 80 both before and
                // after.
                cropView.offsetX = motionEvent.getX() - ((motionEvent.getX() - cropView.offsetX) * f3);
                cropView.offsetY = motionEvent.getY() - ((motionEvent.getY() - cropView.offsetY) * f3);
                // Clamps the offsets after they change and before the redraw.
                cropView.clampOffset();
                cropView.invalidate();
                return true;
            default:
                Intrinsics.checkNotNullParameter(motionEvent, "e");
                ZoomablePreviewView zoomablePreviewView = (ZoomablePreviewView) this.view;
                if (!zoomablePreviewView.interactiveZoomEnabled) {
                    // When zoom is off, a double tap is passed on as a plain tap and is still
                    // consumed.
                    Function0 onTapWhenNotZoomable = zoomablePreviewView.getOnTapWhenNotZoomable();
                    if (onTapWhenNotZoomable != null) {
                        onTapWhenNotZoomable.invoke();
                    }
                    return true;
                }
                // Any running swipe is cancelled before the zoom changes.
                zoomablePreviewView.cancelSwipe(false);
                // Cycle through 4x, 9x and back to fit.
                float f4 = zoomablePreviewView.zoomScale;
                // For example, scale 1 goes to 4, 4 goes to 9 because it is under 7.5, and 9 goes
                // back to 1.
                float f5 = f4 < 2.8f ? 4.0f : f4 < 7.5f ? 9.0f : 1.0f;
                float f6 = f5 / f4;
                // Set before the branch, so zoomScale is already 1 when fitImageToView runs.
                zoomablePreviewView.zoomScale = f5;
                if (f5 == 1.0f) {
                    zoomablePreviewView.fitImageToView();
                } else {
                    zoomablePreviewView.imageX = motionEvent.getX() - ((motionEvent.getX() - zoomablePreviewView.imageX) * f6);
                    zoomablePreviewView.imageY = motionEvent.getY() - ((motionEvent.getY() - zoomablePreviewView.imageY) * f6);
                    // Clamps the pan after the anchored move, and then redraws.
                    zoomablePreviewView.clampPan();
                    zoomablePreviewView.invalidate();
                }
                return true;
        }
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        switch (this.mode) {
            case 1:
                Intrinsics.checkNotNullParameter(motionEvent, "e");
                ZoomablePreviewView zoomablePreviewView = (ZoomablePreviewView) this.view;
                // Returns false when zoom is enabled, leaving the single tap unconsumed.
                if (zoomablePreviewView.interactiveZoomEnabled) {
                    return false;
                }
                Function0 onTapWhenNotZoomable = zoomablePreviewView.getOnTapWhenNotZoomable();
                if (onTapWhenNotZoomable != null) {
                    onTapWhenNotZoomable.invoke();
                }
                return true;
            default:
                return super.onSingleTapConfirmed(motionEvent);
        }
    }
}
