// Stand-in for androidx.core.view.WindowCompat (core, AAR-only, not on Maven Central), built on
// android.view.Window, with only the member the app calls.
package androidx.core.view;

import android.view.View;
import android.view.Window;

public final class WindowCompat {
    private WindowCompat() {
    }

    public static WindowInsetsControllerCompat getInsetsController(Window window, View view) {
        return new WindowInsetsControllerCompat(window, view);
    }
}
