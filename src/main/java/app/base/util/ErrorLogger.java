/*
 * Writes exceptions and errors to the Android log with their stack traces, under one tag.
 */
package app.base.util;

import android.util.Log;

public class ErrorLogger {

    public static void logException(Exception e) {
        Log.e("ErrorLogger", e.toString(), e);
    }

    public static void logError(Error e) {
        Log.e("ErrorLogger", e.toString(), e);
    }
}
