/*
 * Stand-in for the Umeng U-Share SDK's com.umeng.socialize.utils.Log: the SDK's logger, writing to
 * the platform log.
 */
package com.umeng.socialize.utils;

public class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
