/*
 * Static wrappers around Android's Log that write debug, warning and error entries under one fixed
 * tag, formatting the message printf-style first and optionally attaching a throwable's stack
 * trace.
 */
package app.logging;

import android.util.Log;

public class AppLogger {
    private static final String TAG = "A1VJA";

    /**
     * Null text yields an empty string, and text with no arguments is kept as is, so a stray % is
     * not parsed; a failed format also falls back to the raw text.
     */
    private static String format(String text, Object... args) {
        if (text == null) {
            return "";
        }
        try {
            if (args != null && args.length != 0) {
                return String.format(text, args);
            }
            return text;
        } catch (Exception e) {
            return text;
        }
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void errorThrowable(Throwable exception) {
        Log.e(TAG, exception == null ? "Unknown error" : exception.getMessage(), exception);
    }

    public static void errorWithCause(Throwable exception, String message, Object... args) {
        Log.e(TAG, format(message, args), exception);
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }
}
