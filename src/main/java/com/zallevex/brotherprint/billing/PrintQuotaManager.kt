/*
 * Tracks free-tier printing in app-private SharedPreferences using three counts: pages used today
 * (tied to the last print date), free remote pages used over the app's lifetime, and all pages
 * ever printed. The remaining-page queries subtract these counts from the fixed limits in the
 * companion object. Each recording method reads the current values and writes the sums back in a
 * single apply(). The daily count resets lazily: nothing clears it at midnight, and a new date
 * string simply causes the stored count to be ignored.
 */
package com.zallevex.brotherprint.billing

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Free-tier page counters kept in private SharedPreferences: a daily allowance, a lifetime remote
 * allowance and an all-time page total.
 * The screen knows this class as PrintSettings (its quotaManager).
 */
class PrintSettings(context: Context) {

    /** The screen's form: its second argument carries nothing this class uses. */
    constructor(context: Context, @Suppress("UNUSED_PARAMETER") flags: Int) : this(context)

    companion object {
        private const val PREFS_NAME = "zallevex_quota_prefs"
        private const val KEY_LAST_DATE = "last_print_date"
        private const val KEY_USED_PAGES_TODAY = "used_pages_today"
        private const val KEY_USED_REMOTE_PAGES_TOTAL = "used_remote_pages_total"
        private const val KEY_TOTAL_PRINTED_PAGES_EVER = "total_printed_pages_ever"
        const val FREE_DAILY_PAGE_LIMIT = 3
        const val FREE_MAX_PAGES_PER_JOB = 2
        const val FREE_REMOTE_TOTAL_PAGE_LIMIT = 10
        const val DEFAULT_THRESHOLD = 146
    }

    @JvmField val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The same preferences, under the name the print tasks use. */
    val preferences: SharedPreferences get() = prefs

    /**
     * Formats in the default time zone, so a new day starts at local midnight. The string is only
     * ever compared for equality.
     */
    private fun getTodayDateString(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    fun lanRemaining(): Int {
        val today = getTodayDateString()
        val lastDate = prefs.getString(KEY_LAST_DATE, null)
        
        // If the stored date is missing or is not today, no pages have been used today, so the
        // full 3 remain.
        if (lastDate != today) {
            return FREE_DAILY_PAGE_LIMIT
        }
        
        val used = prefs.getInt(KEY_USED_PAGES_TODAY, 0)
        // If more pages were recorded than allowed, the result floors at 0. For example, 5 used
        // gives 0 rather than -2.
        return (FREE_DAILY_PAGE_LIMIT - used).coerceAtLeast(0)
    }

    fun consumePages(pagesCount: Int) {
        val today = getTodayDateString()
        val lastDate = prefs.getString(KEY_LAST_DATE, null)
        
        // On the first print of a new day the old count is dropped. Consuming 2 after yesterday's
        // 3 stores 2, not 5, while the all-time total still grows.
        val currentUsed = if (lastDate != today) 0 else prefs.getInt(KEY_USED_PAGES_TODAY, 0)
        val currentTotalEver = prefs.getInt(KEY_TOTAL_PRINTED_PAGES_EVER, 0)
        
        // The date, the daily count and the total are written in one edit, so they are saved
        // together.
        prefs.edit()
            .putString(KEY_LAST_DATE, today)
            .putInt(KEY_USED_PAGES_TODAY, currentUsed + pagesCount)
            .putInt(KEY_TOTAL_PRINTED_PAGES_EVER, currentTotalEver + pagesCount)
            .apply()
    }

    // --- 【免费试用：远程10页限制】 ---
    fun remoteRemaining(): Int {
        // This count never resets. With 10 allowed and 7 used, 3 remain, and any use beyond 10
        // still gives 0.
        val used = prefs.getInt(KEY_USED_REMOTE_PAGES_TOTAL, 0)
        return (FREE_REMOTE_TOTAL_PAGE_LIMIT - used).coerceAtLeast(0)
    }

    fun recordFreeRemotePagesPrinted(pagesCount: Int) {
        val usedRemote = prefs.getInt(KEY_USED_REMOTE_PAGES_TOTAL, 0)
        val currentTotalEver = prefs.getInt(KEY_TOTAL_PRINTED_PAGES_EVER, 0)
        prefs.edit()
            .putInt(KEY_USED_REMOTE_PAGES_TOTAL, usedRemote + pagesCount)
            .putInt(KEY_TOTAL_PRINTED_PAGES_EVER, currentTotalEver + pagesCount)
            .apply()
    }

    fun recordAnySuccessfulPrint(pagesCount: Int) {
        // A count of zero or less leaves the total unchanged.
        if (pagesCount <= 0) return
        val currentTotalEver = prefs.getInt(KEY_TOTAL_PRINTED_PAGES_EVER, 0)
        prefs.edit().putInt(KEY_TOTAL_PRINTED_PAGES_EVER, currentTotalEver + pagesCount).apply()
    }

    fun getTotalPrintedPagesEver(): Int {
        return prefs.getInt(KEY_TOTAL_PRINTED_PAGES_EVER, 0)
    }
}
