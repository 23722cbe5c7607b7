/*
 * Answers two questions for the download. The first is whether a connected network is active, read
 * from ConnectivityManager. The second is whether notifications are off, which is a constant
 * false.
 */
package com.lenovo.lps.sus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the update download, and whether its notifications are switched off.
 */
public class NetworkUtil {

    private static final boolean notificationDisabled = false;

    private NetworkUtil() {
    }

    /** True while there is an active, connected network. */
    public static boolean isNetworkConnected(Context context) {
        // A null context, a missing ConnectivityManager or no active network all count as offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the download must not show notifications. */
    public static boolean isNotificationDisabled() {
        return notificationDisabled;
    }
}
