// Stand-in for androidx.core.view.WindowInsetsCompat (core, AAR-only, not on Maven Central),
// built on android.view.WindowInsets, with only the members the app calls (getInsets with
// Type.systemBars() | Type.displayCutout()).
package androidx.core.view;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        if (insets == null) throw new NullPointerException("insets");
        return new WindowInsetsCompat(insets);
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        // The view is ignored in this stub. The library also reads the root window insets and root
        // bounds of an attached view.
        return toWindowInsetsCompat(insets);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    /** The union of the insets of the given Type bits. */
    public Insets getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            return Insets.toCompatInsets(insets.getInsets(Type.toPlatform(typeMask)));
        }
        int left = 0, top = 0, right = 0, bottom = 0;
        // Below API 30, any system-bar bit takes all four system window insets, so statusBars()
        // alone also returns the side and bottom insets here. The library splits them by type,
        // giving only the top inset for statusBars().
        if ((typeMask & Type.systemBars()) != 0) {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }
        if ((typeMask & Type.displayCutout()) != 0 && Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                left = Math.max(left, cutout.getSafeInsetLeft());
                top = Math.max(top, cutout.getSafeInsetTop());
                right = Math.max(right, cutout.getSafeInsetRight());
                bottom = Math.max(bottom, cutout.getSafeInsetBottom());
            }
        }
        return Insets.of(left, top, right, bottom);
    }

    /** Inset type bits, the same values as the library's. */
    public static final class Type {
        private static final int STATUS_BARS = 1;
        private static final int NAVIGATION_BARS = 1 << 1;
        private static final int CAPTION_BAR = 1 << 2;
        private static final int DISPLAY_CUTOUT = 1 << 7;

        private Type() {
        }

        public static int statusBars() {
            return STATUS_BARS;
        }

        public static int navigationBars() {
            return NAVIGATION_BARS;
        }

        public static int captionBar() {
            return CAPTION_BAR;
        }

        public static int systemBars() {
            return STATUS_BARS | NAVIGATION_BARS | CAPTION_BAR;
        }

        public static int displayCutout() {
            return DISPLAY_CUTOUT;
        }

        static int toPlatform(int typeMask) {
            int result = 0;
            if ((typeMask & STATUS_BARS) != 0) result |= WindowInsets.Type.statusBars();
            if ((typeMask & NAVIGATION_BARS) != 0) result |= WindowInsets.Type.navigationBars();
            if ((typeMask & CAPTION_BAR) != 0) result |= WindowInsets.Type.captionBar();
            if ((typeMask & DISPLAY_CUTOUT) != 0) result |= WindowInsets.Type.displayCutout();
            return result;
        }
    }
}
