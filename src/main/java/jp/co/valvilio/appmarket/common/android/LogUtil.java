/*
 * Static helpers over android.util.Log. Info, debug and warning lines are tagged with the caller's
 * full class name, while errors go under a fixed tag. extract shortens long texts for log lines.
 */
package jp.co.valvilio.appmarket.common.android;

import android.util.Log;

import java.util.Arrays;

/**
 * Logging helpers; each line is tagged with the caller's class name.
 */
public class LogUtil {
    private static final String TAG = "AppMarket";
    private static final int EXTRACT_LENGTH = 16;

    private static String tag(Object caller) {
        // A null caller falls back to the fixed tag.
        return caller == null ? TAG : caller.getClass().getName();
    }

    public static void i(Object caller, String message) {
        Log.i(tag(caller), message);
    }

    public static void d(Object caller, String message) {
        Log.d(tag(caller), message);
    }

    public static void w(Object caller, String message) {
        Log.w(tag(caller), message);
    }

    /**
     * Logs the throwable with its stack trace.
     */
    public static void e(Throwable e) {
        // The error line's message is the throwable's toString, and the stack trace is attached.
        Log.e(TAG, String.valueOf(e), e);
    }

    /**
     * @return a short form of the text for a log line: at most 16 characters and its length,
     *         or "null"
     */
    public static String extract(String text) {
        if (text == null) {
            return "null";
        }
        if (text.length() <= EXTRACT_LENGTH) {
            return text;
        }
        // For example a 20-character text gives its first 16 characters followed by "...(20)".
        return text.substring(0, EXTRACT_LENGTH) + "...(" + text.length() + ")";
    }

    /**
     * @return the short form of each text, or "null"
     */
    public static String extract(String[] texts) {
        if (texts == null) {
            return "null";
        }
        String[] extracted = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Null elements become "null" through the single-text form.
            extracted[i] = extract(texts[i]);
        }
        return Arrays.toString(extracted);
    }
}
