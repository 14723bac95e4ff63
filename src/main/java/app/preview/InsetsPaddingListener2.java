package app.preview;

import android.view.View;
import android.widget.LinearLayout;

import graphics.Insets;
import support.MathUtil;
import view.anim.OnApplyWindowInsetsListener;
import view.anim.WindowInsetsCompat;

/**
 * Pads three layouts so their content clears the system bars. Only the root takes the top inset,
 * and only the footer takes the bottom inset.
 */
public final class InsetsPaddingListener2 implements OnApplyWindowInsetsListener {
    public final float density;
    public final LinearLayout footerLayout;
    public final LinearLayout headerLayout;
    public final int minTop;
    public final LinearLayout rootLayout;

    public InsetsPaddingListener2(int i, LinearLayout linearLayout, LinearLayout linearLayout2, LinearLayout linearLayout3, float f) {
        this.minTop = i;
        this.rootLayout = linearLayout;
        this.headerLayout = linearLayout2;
        this.footerLayout = linearLayout3;
        this.density = f;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.impl.getInsets(135);
        // The top padding never drops below minTop, even when the reported inset is smaller.
        int max = Math.max(insets.top, this.minTop);
        float f = this.density;
        this.rootLayout.setPadding(MathUtil.dpToPx(12.0f * f) + insets.left, MathUtil.dpToPx(8.0f * f) + max, MathUtil.dpToPx(12.0f * f) + insets.right, MathUtil.dpToPx(8.0f * f));
        this.headerLayout.setPadding(MathUtil.dpToPx(12.0f * f) + insets.left, MathUtil.dpToPx(6.0f * f), MathUtil.dpToPx(12.0f * f) + insets.right, MathUtil.dpToPx(8.0f * f));
        this.footerLayout.setPadding(MathUtil.dpToPx(12.0f * f) + insets.left, MathUtil.dpToPx(10.0f * f), MathUtil.dpToPx(12.0f * f) + insets.right, MathUtil.dpToPx(12.0f * f) + insets.bottom);
        // The insets are returned unchanged, so child views still receive them.
        return windowInsetsCompat;
    }
}
