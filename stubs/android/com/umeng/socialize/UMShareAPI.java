/*
 * Stand-in for the Umeng U-Share SDK's com.umeng.socialize.UMShareAPI: the share service's entry
 * point. Calls are accepted and do nothing outward; no platform client is ever started, so there is
 * no activity result to finish.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static UMShareAPI sInstance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /** Hands an activity result from a platform client (WeChat) to the SDK; nothing to do here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
