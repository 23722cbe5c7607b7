/*
 * Stand-in for the Umeng U-Share WeChat module's com.umeng.weixin.callback.WXCallbackActivity: the
 * activity WeChat starts to hand back a share or login result. The SDK's version passes the result
 * on and closes; the stand-in has no share in progress, so it just closes.
 */
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
