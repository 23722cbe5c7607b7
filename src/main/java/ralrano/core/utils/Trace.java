/*
 * Static wrappers over Log.i and Log.e. String.valueOf makes a null message print as "null".
 */
package ralrano.core.utils;

import android.util.Log;

/**
 * Debug logging over android.util.Log, used by the library's and the app's screens.
 */
public class Trace {

    private Trace() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
