package view.anim;

import android.animation.ValueAnimator;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

/**
 * Update listener of the animators the screen starts, chosen by tag. Tag 2 drives a
 * ZoomablePreviewView swipe: each frame moves the page to the animated offset and redraws.
 */
public final class TaggedAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int tag;
    public final Object target;

    public TaggedAnimatorListener(int tag, Object target) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ZoomablePreviewView view = (ZoomablePreviewView) target;
        view.swipeOffset = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
