/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.callback.RequestCallBack: the callback of an
 * HTTP request or download. Whoever runs the request calls onLoading while bytes move, then
 * onSuccess or onFailure once.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /** Progress: total and current byte counts; isUploading tells upload from download. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
