package app.util;

import android.util.Log;

/**
 * Writes to the Android log. A null message is logged as "null", since callers often pass
 * Exception.getMessage().
 */
public class Logger {

    /**
     * Debug messages are written in release builds too, since nothing here checks the build type.
     */
    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
