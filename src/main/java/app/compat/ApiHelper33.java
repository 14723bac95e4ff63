package app.compat;

import android.content.pm.PackageManager;

/**
 * Calls that exist from API 33 (Android 13) on, kept apart so older devices never load them.
 */
public final class ApiHelper33 {
    private ApiHelper33() {
    }

    /** No flags, in the form getPackageInfo takes from API 33 on. */
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
