/*
 * On a normal end, the ZoomablePreviewView path takes the view's pending swipe callback, clears it
 * and runs it, but only if the animation was not cancelled. On a normal end, the FastScroller path
 * reads the show/hide animator's final value. A value of 0 sets the animation state and the
 * scroller state to 0. Any other value sets the animation state to 2 and redraws the RecyclerView.
 * Only mode 1 resets the cancelled flag when the animation ends.
 */
package app.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import androidx.recyclerview.widget.FastScroller;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 ends a ZoomablePreviewView swipe, and mode 1 ends a FastScroller show or hide.
 * The cancelled flag exists because Animator still calls onAnimationEnd after a cancel.
 */
public final class AnimatorEndListener extends AnimatorListenerAdapter {
    public final int mode;
    public boolean cancelled;
    public final Object target;

    public AnimatorEndListener(ZoomablePreviewView zoomablePreviewView) {
        this.mode = 0;
        this.target = zoomablePreviewView;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(animator, "animation");
                this.cancelled = true;
                break;
            default:
                this.cancelled = true;
                break;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(animator, "animation");
                ZoomablePreviewView zoomablePreviewView = (ZoomablePreviewView) this.target;
                Function0 task = zoomablePreviewView.pendingSwipeCallback;
                // The pending callback is cleared even when the animation was cancelled, so a
                // cancelled swipe's callback is dropped rather than run later.
                zoomablePreviewView.pendingSwipeCallback = null;
                if (!this.cancelled && task != null) {
                    task.invoke();
                    break;
                }
                break;
            default:
                if (!this.cancelled) {
                    FastScroller animation = (FastScroller) this.target;
                    // The final animated value picks the branch. 0.0f leads to state 0 through
                    // both fields, and anything else leads to state 2.
                    if (((Float) animation.mShowHideAnimator.getAnimatedValue()).floatValue() == 0.0f) {
                        animation.mAnimationState = 0;
                        animation.setState(0);
                    } else {
                        animation.mAnimationState = 2;
                        animation.mRecyclerView.invalidate();
                    }
                    break;
                } else {
                    // The flag is reset so that the next run using this same listener starts out
                    // uncancelled.
                    this.cancelled = false;
                    break;
                }
        }
    }

    public AnimatorEndListener(FastScroller animation) {
        this.mode = 1;
        this.target = animation;
        this.cancelled = false;
    }
}
