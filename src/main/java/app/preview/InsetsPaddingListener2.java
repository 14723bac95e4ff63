/*
 * Pads three layouts so their content clears the areas reported in the window insets, adding fixed
 * dp margins scaled by the screen density. The root layout gets the side insets and a top of at
 * least minTop. The header gets only the side insets. The footer gets the side insets plus the
 * bottom inset.
 */
package app.preview;

import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import kotlin.math.MathKt;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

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
        Insets insets = windowInsetsCompat.getInsets(135);
        // Takes the larger of the reported top inset and minTop, so the root's top padding never
        // falls below minTop, even when the inset is zero.
        int max = Math.max(insets.top, this.minTop);
        float f = this.density;
        // Each dp value is multiplied by density and rounded. For example, at density 2.0 the
        // root's side padding is 24 px plus the left or right inset, its top is 16 px plus the
        // larger top value, and its bottom is a flat 16 px.
        this.rootLayout.setPadding(MathKt.roundToInt(12.0f * f) + insets.left, MathKt.roundToInt(8.0f * f) + max, MathKt.roundToInt(12.0f * f) + insets.right, MathKt.roundToInt(8.0f * f));
        this.headerLayout.setPadding(MathKt.roundToInt(12.0f * f) + insets.left, MathKt.roundToInt(6.0f * f), MathKt.roundToInt(12.0f * f) + insets.right, MathKt.roundToInt(8.0f * f));
        this.footerLayout.setPadding(MathKt.roundToInt(12.0f * f) + insets.left, MathKt.roundToInt(10.0f * f), MathKt.roundToInt(12.0f * f) + insets.right, MathKt.roundToInt(12.0f * f) + insets.bottom);
        // The same insets object is returned, so they are not consumed here.
        return windowInsetsCompat;
    }
}
