/*
 * Each method passes its tag and message straight to the Log call of matching priority (d, i or
 * e); error also logs the throwable.
 */
package log;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
