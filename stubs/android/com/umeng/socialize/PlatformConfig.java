/*
 * Stand-in for the Umeng U-Share SDK's com.umeng.socialize.PlatformConfig: registers each share
 * platform's app keys. With no share service behind the stand-in the keys are not used, so the call
 * is accepted and does nothing.
 */
package com.umeng.socialize;

public class PlatformConfig {

    private PlatformConfig() {
    }

    /** WeChat app id and app secret. */
    public static void setWeixin(String appId, String appSecret) {
    }
}
