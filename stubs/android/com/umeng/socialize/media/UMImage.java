/*
 * Stand-in for the Umeng U-Share SDK's com.umeng.socialize.media.UMImage: an image to share, given
 * by web address or by drawable resource.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final Context mContext;
    private final String mUrl;
    private final int mResId;

    public UMImage(Context context, String url) {
        mContext = context;
        mUrl = url;
        mResId = 0;
    }

    public UMImage(Context context, int resId) {
        mContext = context;
        mUrl = null;
        mResId = resId;
    }
}
