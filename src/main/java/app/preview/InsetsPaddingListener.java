package app.preview;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Pads a top bar and a bottom bar by the window insets plus fixed margins scaled by density.
 * classId, the last constructor argument, picks one of two margin sets.
 */
public final class InsetsPaddingListener implements M.q_2 {
    public final int classId;
    public final int baseTop;
    public final LinearLayout topBar;
    public final LinearLayout bottomBar;
    public final float density;

    public InsetsPaddingListener(int i, LinearLayout linearLayout, LinearLayout linearLayout2, float f, int i2) {
        this.classId = i2;
        this.baseTop = i;
        this.topBar = linearLayout;
        this.bottomBar = linearLayout2;
        this.density = f;
    }

    @Override
    public final M.v0_2 a(View view, M.v0_2 windowInsetsCompat) {
        switch (this.classId) {
            case 0:
                {
                    o1.h.f(view, "<unused var>");
                    // 135 selects the system bars, display cutout and IME insets
                    E.c_2 systemInsets = windowInsetsCompat.a.f(135);
                    o1.h.e(systemInsets, "getInsets(...)");
                    // The top bar never gets less top padding than baseTop, even when the reported
                    // inset is smaller or zero.
                    int max = Math.max(systemInsets.b, this.baseTop);
                    float f = this.density;
                    int i = systemInsets.a;
                    // The left and right insets go to both bars. The top inset goes only to the
                    // top bar and the bottom inset only to the bottom bar.
                    this.topBar.setPadding(g.a_2.K(f * 12.0f) + i, g.a_2.K(8.0f * f) + max, systemInsets.c + g.a_2.K(f * 12.0f), g.a_2.K(8.0f * f));
                    this.bottomBar.setPadding(g.a_2.K(12.0f * f) + i, g.a_2.K(8.0f * f), systemInsets.c + g.a_2.K(12.0f * f), systemInsets.d + g.a_2.K(10.0f * f));
                    // The insets are returned unchanged.
                    return windowInsetsCompat;
                }
            default:
                {
                    o1.h.f(view, "<unused var>");
                    E.c_2 systemInsets = windowInsetsCompat.a.f(135);
                    o1.h.e(systemInsets, "getInsets(...)");
                    int max = Math.max(systemInsets.b, this.baseTop);
                    float f = this.density;
                    int left = systemInsets.a;
                    // Plain int casts truncate. At density 2.75, 12 gives 33 px and 18 gives 49
                    // px, not 49.5.
                    int vertical = (int) (12 * f);
                    int right = systemInsets.c;
                    this.topBar.setPadding((int) (18 * f) + left, max + vertical, (int) (14 * f) + right, vertical);
                    int horizontal = (int) (16 * f);
                    // The bottom bar keeps 24 units of margin above whatever the bottom inset
                    // covers.
                    int bottom = systemInsets.d + (int) (24 * f);
                    this.bottomBar.setPadding(left + horizontal, (int) (8 * f), horizontal + right, bottom);
                    return windowInsetsCompat;
                }
        }
    }
}
