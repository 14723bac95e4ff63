/*
 * Checks the free-page quota that PrintSettings keeps in its shared preferences. The first test
 * spends the LAN allowance two pages at a time, has a second instance read the same counters, and
 * sets the remote counter directly. The second test stores yesterday's date with three pages used
 * and shows that the daily count starts again.
 */
package com.zallevex.brotherprint.billing;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The free-page quota the print gate reads (MainActivity's quotaManager) and the print tasks charge. */
@RunWith(RobolectricTestRunner.class)
public class PrintSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freeQuotaCountsDownAndBlocksAtTheLimit() {
        // With 8 as the second argument the LAN allowance starts at 3. The first consumePages(2)
        // leaves 1, and the second asks for more than remains, yet the count stops at 0.
        PrintSettings quota = new PrintSettings(context, 8);
        assertEquals(3, quota.lanRemaining());
        quota.consumePages(2);
        assertEquals(1, quota.lanRemaining());
        quota.consumePages(2);
        assertEquals(0, quota.lanRemaining());
        // Another instance (the print tasks' view of it) reads the same counters.
        assertEquals(0, new PrintSettings(context).lanRemaining());
        // The lifetime total is 2 + 2 = 4, so it also counts the page charged beyond the
        // allowance.
        assertEquals(4, quota.prefs.getInt("total_printed_pages_ever", 0));

        // Remote pages: the print task adds to used_remote_pages_total; 10 in all, never reset.
        assertEquals(10, quota.remoteRemaining());
        // The counter is written directly, as the print task writes it. The allowance is 10, so 7
        // used leaves 3, and 12 used gives 0 rather than -2.
        quota.getPreferences().edit().putInt("used_remote_pages_total", 7).apply();
        assertEquals(3, quota.remoteRemaining());
        quota.getPreferences().edit().putInt("used_remote_pages_total", 12).apply();
        assertEquals(0, quota.remoteRemaining());
    }

    @Test
    public void dailyQuotaRollsOverOnANewDay() {
        PrintSettings quota = new PrintSettings(context);
        // This is now minus 86,400,000 ms (one day), written in the yyyy-MM-dd form of the stored
        // date.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86_400_000L));
        quota.prefs.edit().putString("last_print_date", yesterday).putInt("used_pages_today", 3).apply();

        // Yesterday's 3 pages are not charged against today. After one more page the stored count
        // is 1, not 4, so the counter restarted on the new day.
        assertEquals(3, quota.lanRemaining());
        quota.consumePages(1);
        assertEquals(2, quota.lanRemaining());
        assertEquals(1, quota.prefs.getInt("used_pages_today", -1));
    }
}
