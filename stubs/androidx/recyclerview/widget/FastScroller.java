// Stand-in for androidx.recyclerview.widget.FastScroller (recyclerview, AAR-only, not on Maven
// Central), with only the members the app calls: app.preview.AnimatorEndListener's mode 1 ends its
// show/hide animation.
package androidx.recyclerview.widget;

import android.animation.ValueAnimator;

public class FastScroller {
    public static final int STATE_HIDDEN = 0;

    public final ValueAnimator mShowHideAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
    public int mAnimationState;
    public RecyclerView mRecyclerView;
    public int mState = STATE_HIDDEN;

    public FastScroller(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /** Records the scroller's state and redraws the list it decorates. */
    public void setState(int state) {
        mState = state;
        mRecyclerView.invalidate();
    }
}
