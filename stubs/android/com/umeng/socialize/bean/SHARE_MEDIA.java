/*
 * Stand-in for the Umeng U-Share SDK's com.umeng.socialize.bean.SHARE_MEDIA: the share target
 * platforms (only the WeChat ones the app uses).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /** WeChat chat. */
    WEIXIN,
    /** WeChat Moments. */
    WEIXIN_CIRCLE
}
