/*
 * Stand-in for the Umeng U-Share SDK's com.umeng.socialize.UMShareListener: the outcome of one
 * ShareAction.share(): onStart, then one of onResult, onError or onCancel.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {

    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
