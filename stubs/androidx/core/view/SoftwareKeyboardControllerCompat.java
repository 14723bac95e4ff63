// Stand-in for androidx.core.view.SoftwareKeyboardControllerCompat (core, AAR-only, not on Maven
// Central), built on the framework, with only the member the app calls: the app builds one from
// the decor view and never shows or hides the keyboard through it.
package androidx.core.view;

import android.view.View;

public final class SoftwareKeyboardControllerCompat {
    private final View view;

    public SoftwareKeyboardControllerCompat(View view) {
        this.view = view;
    }
}
