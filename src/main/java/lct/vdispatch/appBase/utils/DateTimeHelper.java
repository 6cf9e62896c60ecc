/*
 * Provides the joda-time display patterns and the current instant as epoch milliseconds.
 */
package lct.vdispatch.appBase.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelper {

    public static DateTimeFormatter getDateFormatterForDisplay() {
        return DateTimeFormat.forPattern("EEE, MMM d, yyyy");
    }

    public static DateTimeFormatter getTimeFormatterForDisplay() {
        // 24-hour clock, e.g. 14:05.
        return DateTimeFormat.forPattern("HH:mm");
    }

    public static long millisUtcNow() {
        return DateTime.now(DateTimeZone.UTC).getMillis();
    }

    public static long toMillisUtc(DateTime dateTime) {
        // Epoch milliseconds are the same whatever zone dateTime carries, so no conversion is
        // needed.
        return dateTime.getMillis();
    }
}
