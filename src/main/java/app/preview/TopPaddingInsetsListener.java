/*
 * Pads a view by the system-bar and display-cutout insets, with a top padding never below a fixed
 * minimum.
 */
package app.preview;

import android.view.View;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.zallevex.brotherprint.ui.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class TopPaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int minTopPadding;

    public TopPaddingInsetsListener(int minTopPadding) {
        this.minTopPadding = minTopPadding;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        boolean initFlag = MainActivity.crashReportingStarted;
        Intrinsics.checkNotNullParameter(v, "view");
        // system bars together with the display cutout
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
        // The existing padding is replaced. Example: with minTopPadding 48, a top inset of 24
        // gives 48 and an inset of 80 gives 80.
        v.setPadding(bars.left, Math.max(bars.top, this.minTopPadding), bars.right, bars.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
