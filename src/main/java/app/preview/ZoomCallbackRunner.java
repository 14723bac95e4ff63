/*
 * A Function0 run for a ZoomablePreviewView page swipe: mode 0 goes to the next page and any other
 * mode to the previous one. Each mode resets swipeOffset to 0, sets hasPendingSwipe, and then
 * invokes the view's matching page callback if one is set. It always returns Unit.
 */
package app.preview;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ZoomCallbackRunner implements Function0 {
    public final int mode;
    public final ZoomablePreviewView view;

    public ZoomCallbackRunner(ZoomablePreviewView zoomablePreviewView, int i) {
        this.mode = i;
        this.view = zoomablePreviewView;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                ZoomablePreviewView zoomablePreviewView = this.view;
                zoomablePreviewView.swipeOffset = 0.0f;
                // The flag is set before the callback runs, so the callback already sees it as
                // true.
                zoomablePreviewView.hasPendingSwipe = true;
                Function0 task = zoomablePreviewView.onSwipeNextPage;
                if (task != null) {
                    task.invoke();
                }
                return Unit.INSTANCE;
            default:
                ZoomablePreviewView zoomablePreviewView2 = this.view;
                zoomablePreviewView2.swipeOffset = 0.0f;
                zoomablePreviewView2.hasPendingSwipe = true;
                // A null onSwipePrevPage is skipped, but the offset reset and the flag still
                // apply.
                Function0 task2 = zoomablePreviewView2.onSwipePrevPage;
                if (task2 != null) {
                    task2.invoke();
                }
                return Unit.INSTANCE;
        }
    }
}
