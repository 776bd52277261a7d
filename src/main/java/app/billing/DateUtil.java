/*
 * Parses one fixed English date layout into epoch milliseconds and returns 0 for null or
 * unparsable input.
 */
package app.billing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

    /** Weibo's "created_at" ("Tue Mar 14 10:20:30 +0800 2023") as epoch milliseconds; 0 when unreadable. */
    public static long toTimestamp(String date) {
        if (date == null) {
            return 0;
        }
        try {
            // Locale.US lets English day and month names parse on any device language. A new
            // formatter on each call means no SimpleDateFormat instance is shared between threads.
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
