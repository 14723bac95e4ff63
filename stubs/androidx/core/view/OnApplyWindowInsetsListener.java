// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (core, AAR-only, not on Maven
// Central), with only the member the app implements.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
