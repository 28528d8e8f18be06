package sg.landevik.core.util;

/**
 * Wrapper class that check to see if Log can be printed.
 *
 */
public class Log {

    /**
     * These flags are public and mutable, so changing one at runtime turns that level on or off
     * for every caller.
     */
    public static String LOGTAG = "landevik";
    /**
     * By default only debug and error messages print; verbose, info and warning messages are
     * dropped.
     */
    public static boolean LOGV = false;
    public static boolean LOGD = true;
    public static boolean LOGE = true;
    public static boolean LOGI = false;
    public static boolean LOGW = false; // warning is disabled

    /**
     * Prints verbose message
     *
     * @param log message to display
     */
    public static void v(String log) {
        // The flag is checked before android.util.Log is called, so a disabled level never reaches
        // the system log, although the caller has still built the message.
        if (LOGV) {
            android.util.Log.v(LOGTAG, log);
        }
    }

    public static void v(String log, Throwable tr) {
        if (LOGV) {
            android.util.Log.v(LOGTAG, log, tr);
        }
    }

    /**
     * Prints debug message
     *
     * @param log message to display
     */
    public static void d(String log) {
        if (LOGD) {
            android.util.Log.d(LOGTAG, log);
        }
    }

    public static void d(String log, Throwable throwable) {
        if (LOGD) {
            android.util.Log.d(LOGTAG, log, throwable);
        }
    }

    /**
     * Prints error message
     *
     * @param log message to display
     */
    public static void e(String log) {
        if (LOGE) {
            android.util.Log.e(LOGTAG, log);
        }

    }

    public static void e(String log, Throwable tr) {
        if (LOGE) {
            android.util.Log.e(LOGTAG, log, tr);
        }
    }

    /**
     * Prints info message
     *
     * @param log message to display
     */
    public static void i(String log) {
        if (LOGI) {
            android.util.Log.i(LOGTAG, log);
        }
    }

    public static void i(String log, Throwable tr) {
        if (LOGI) {
            android.util.Log.i(LOGTAG, log, tr);
        }
    }

    /**
     * Prints warning message.
     *
     * @param log message to display
     */
    public static void w(String log) {
        if (LOGW) {
            android.util.Log.w(LOGTAG, log);
        }
    }

    public static void w(String log, Throwable tr) {
        if (LOGW) {
            android.util.Log.w(LOGTAG, log, tr);
        }
    }
}
