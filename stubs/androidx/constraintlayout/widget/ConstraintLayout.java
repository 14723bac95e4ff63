// Stand-in for androidx.constraintlayout.widget.ConstraintLayout (constraintlayout, AAR-only, not
// on Maven Central), built on android.widget.FrameLayout, with only the members the app uses: the
// class itself and its inflation constructors. Constraints are not solved: children are laid out
// as in a FrameLayout.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
