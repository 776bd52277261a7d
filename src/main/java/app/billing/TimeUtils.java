package app.billing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** The time of day of a future timestamp (when the high-quality reward ends); "" once it has passed. */
    public static String format(long timestamp) {
        if (timestamp <= System.currentTimeMillis()) {
            return "";
        }
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(timestamp));
    }
}
