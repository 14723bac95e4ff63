package dates;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar text for the licence banner: a day counted from 1970-01-01.
 */
public final class DateText {
    private DateText() {
    }

    /** The day as yyyy-MM-dd, e.g. 20454 gives 2026-01-01. */
    public static String formatDate(long epochDay) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochDay * 86400000L));
    }
}
