/*
 * Stand-in for the MeiQia customer-service SDK's com.meiqia.meiqiasdk.util.MQConfig: sets the SDK
 * up with the app key and image loader. There is no chat service behind the stand-in, so init
 * connects to nothing and reports failure.
 */
package com.meiqia.meiqiasdk.util;

import android.content.Context;

import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.imageloader.MQImageLoader;

public class MQConfig {

    private MQConfig() {
    }

    public static void init(Context context, String appKey, MQImageLoader imageLoader,
            OnInitCallback onInitCallBack) {
        if (onInitCallBack != null) {
            onInitCallBack.onFailure(-1, "stand-in: no chat service");
        }
    }
}
