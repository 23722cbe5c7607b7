package com.ralrano.phone.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/**
 * 微信事件回调Activity
 */
public class WXEntryActivity extends WXCallbackActivity {

}
