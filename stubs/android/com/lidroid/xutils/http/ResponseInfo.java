/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.ResponseInfo: the outcome handed to
 * RequestCallBack.onSuccess, carrying the request's result (for a download, the saved File).
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
