/*
 * Thin wrappers over Android Log under one shared tag. The formatting variants build the message
 * first and fall back to the raw format text.
 */
package com.cyrolia.facemix.base.util;

import android.util.Log;

import com.cyrolia.facemix.core.AppConfig;

public class LogUtil {

    public static void debug(String msg) {
        Log.d(AppConfig.TAG, msg);
    }

    public static void verbose(String msg) {
        Log.v(AppConfig.TAG, msg);
    }

    public static void error(String msg) {
        Log.e(AppConfig.TAG, msg);
    }

    public static void log(String format, Object... args) {
        // Formatted messages go to info level. logFormat is the same call.
        Log.i(AppConfig.TAG, format(format, args));
    }

    public static void logFormat(String format, Object... args) {
        log(format, args);
    }

    public static void debugFormat(String format, Object... args) {
        debug(format(format, args));
    }

    /** Formats only with arguments; a bad format gives the format text itself. */
    private static String format(String format, Object... args) {
        // Without arguments nothing is formatted, so a literal "%" in a plain message is logged as
        // written.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }
}
