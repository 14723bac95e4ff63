/*
 * Pads a top bar and a bottom bar so their content clears the window insets, with two spacing
 * layouts chosen by classId. Both cases use the larger of the top inset and baseTop for the top
 * bar. They add the left and right insets horizontally to both bars and the bottom inset only to
 * the bottom bar. The insets are returned unconsumed.
 */
package app.preview;

import android.view.View;
import android.widget.LinearLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int classId;
    public final int baseTop;
    public final LinearLayout topBar;
    public final LinearLayout bottomBar;
    public final float density;

    /**
     * The argument order differs from the field order: the first int is baseTop and the last int
     * is classId.
     */
    public InsetsPaddingListener(int i, LinearLayout linearLayout, LinearLayout linearLayout2, float f, int i2) {
        this.classId = i2;
        this.baseTop = i;
        this.topBar = linearLayout;
        this.bottomBar = linearLayout2;
        this.density = f;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (this.classId) {
            case 0:
                {
                    Intrinsics.checkNotNullParameter(view, "<unused var>");
                    // 135 selects the system bars, display cutout and IME insets
                    Insets systemInsets = windowInsetsCompat.getInsets(135);
                    Intrinsics.checkNotNullExpressionValue(systemInsets, "getInsets(...)");
                    // baseTop acts as a floor: with a 24 px inset and baseTop 40, the top bar
                    // starts from 40 before its own margin is added.
                    int max = Math.max(systemInsets.top, this.baseTop);
                    float f = this.density;
                    int i = systemInsets.left;
                    // Case 0 rounds each dp margin with roundToInt; at density 2.75, 12 dp gives
                    // 33 px and 8 dp gives 22 px.
                    this.topBar.setPadding(MathKt.roundToInt(f * 12.0f) + i, MathKt.roundToInt(8.0f * f) + max, systemInsets.right + MathKt.roundToInt(f * 12.0f), MathKt.roundToInt(8.0f * f));
                    this.bottomBar.setPadding(MathKt.roundToInt(12.0f * f) + i, MathKt.roundToInt(8.0f * f), systemInsets.right + MathKt.roundToInt(12.0f * f), systemInsets.bottom + MathKt.roundToInt(10.0f * f));
                    return windowInsetsCompat;
                }
            default:
                {
                    Intrinsics.checkNotNullParameter(view, "<unused var>");
                    Insets systemInsets = windowInsetsCompat.getInsets(135);
                    Intrinsics.checkNotNullExpressionValue(systemInsets, "getInsets(...)");
                    int max = Math.max(systemInsets.top, this.baseTop);
                    float f = this.density;
                    int left = systemInsets.left;
                    // This case truncates with an int cast instead of rounding; at density 2.75,
                    // 12 dp gives 33, but 18 dp gives 49 because 49.5 is cut off.
                    int vertical = (int) (12 * f);
                    int right = systemInsets.right;
                    this.topBar.setPadding((int) (18 * f) + left, max + vertical, (int) (14 * f) + right, vertical);
                    int horizontal = (int) (16 * f);
                    // The bottom inset is added only to the bottom bar; the top bar's bottom
                    // padding stays a fixed margin.
                    int bottom = systemInsets.bottom + (int) (24 * f);
                    this.bottomBar.setPadding(left + horizontal, (int) (8 * f), horizontal + right, bottom);
                    return windowInsetsCompat;
                }
        }
    }
}
