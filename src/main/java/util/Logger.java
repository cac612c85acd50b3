/*
 * Static wrappers over android.util.Log. error logs the message, or "null" when there is none,
 * with the stack trace.
 */
package util;

import android.util.Log;

public class Logger {
    public static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
