/*
 * Thin wrappers over android.util.Log at info, debug, error and verbose level. Each one turns a
 * null message into the text "null" through String.valueOf.
 */
package com.lenovo.lps.sus.util;

import android.util.Log;

/**
 * Logging of the update service; an empty tag falls back to "SUS".
 */
public class SusLog {

    private static final String DEFAULT_TAG = "SUS";

    private SusLog() {
    }

    public static void info(String tag, String msg) {
        Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
    }

    /** Verbose trace of the update flow. */
    public static void log(String tag, String msg) {
        Log.v(tagOf(tag), String.valueOf(msg));
    }

    private static String tagOf(String tag) {
        // A null tag is treated the same as an empty one.
        return (tag == null || tag.length() == 0) ? DEFAULT_TAG : tag;
    }
}
