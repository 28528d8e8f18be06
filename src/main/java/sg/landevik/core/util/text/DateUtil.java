package sg.landevik.core.util.text;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * Ages of posts and comments, counted from now.
 */
public class DateUtil {
    public static long minutesLapsed(Date date) {
        return (System.currentTimeMillis() - date.getTime()) / DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * "just now", then "5m", "3h", "2d" and "4w".
     */
    public static String timeElapsed(Date date) {
        long minutes = minutesLapsed(date);
        if (minutes < 1) {
            return "just now";
        } else if (minutes < 60) {
            return minutes + "m";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "h";
        } else if (minutes < 7 * 24 * 60) {
            return minutes / (24 * 60) + "d";
        }
        return minutes / (7 * 24 * 60) + "w";
    }
}
