// Stand-in for androidx.core.view.ViewCompat (core, AAR-only, not on Maven Central), built on
// View.setOnApplyWindowInsetsListener and View.requestApplyInsets, with only the members the app
// calls.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    /** The same bits as View.MEASURED_STATE_MASK (opaque alpha when used as a colour). */
    @Deprecated
    public static final int MEASURED_STATE_MASK = View.MEASURED_STATE_MASK;

    private ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            v.setOnApplyWindowInsetsListener(null);
            return;
        }
        v.setOnApplyWindowInsetsListener((view, insets) -> {
            WindowInsetsCompat result = listener.onApplyWindowInsets(view,
                    WindowInsetsCompat.toWindowInsetsCompat(insets, view));
            return result == null ? null : result.toWindowInsets();
        });
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
