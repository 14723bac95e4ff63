package app.preview;

import android.view.View;

import com.zallevex.brotherprint.ui.MainActivity;

public final class TopPaddingInsetsListener implements M.q_2 {
    public final int minTopPadding;

    public TopPaddingInsetsListener(int minTopPadding) {
        this.minTopPadding = minTopPadding;
    }

    @Override
    public final M.v0_2 a(View v, M.v0_2 insets) {
        boolean initFlag = MainActivity.companionFlag;
        o1.h.f(v, "view");
        // system bars together with the display cutout
        E.c_2 bars = insets.a.f(135);
        o1.h.e(bars, "getInsets(...)");
        // Top padding never falls below minTopPadding: an inset of 24 with a minimum of 48 gives
        // 48. The other sides follow the insets exactly.
        v.setPadding(bars.a, Math.max(bars.b, this.minTopPadding), bars.c, bars.d);
        return insets;
    }
}
