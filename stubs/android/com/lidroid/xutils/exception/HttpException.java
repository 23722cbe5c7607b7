/*
 * Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException: why an HTTP request or
 * download failed, passed to RequestCallBack.onFailure.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }
}
