package app.compat;

import android.app.ActivityManager;

import java.util.List;

/**
 * Calls that exist from API 30 (Android 11) on, kept apart so older devices never load them.
 */
public final class ApiHelper30 {
    private ApiHelper30() {
    }

    /** Every exit the system recorded for the package, newest first. */
    public static List historicalExitReasons(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
