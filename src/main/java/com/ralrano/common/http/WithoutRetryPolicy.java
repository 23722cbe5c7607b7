/*
 * Volley retry policy that never retries: each request gets a fixed 180-second timeout, reports
 * zero retries and fails on its first error.
 */
package com.ralrano.common.http;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * 不会触发重试机制的网络请求策略
 */
public class WithoutRetryPolicy implements RetryPolicy {

    /** The current timeout in milliseconds. */
    public static final int DEFAULT_TIMEOUT_MS = 180000;

    /** The current retry count. */
    private static final int DEFAULT_MAX_RETRIES = 0;


    public WithoutRetryPolicy() {}


    @Override
    public int getCurrentTimeout() {
        return DEFAULT_TIMEOUT_MS;
    }


    @Override
    public int getCurrentRetryCount() {
        return DEFAULT_MAX_RETRIES;
    }


    @Override
    public void retry(VolleyError error) throws VolleyError {
        // Rethrowing at once makes Volley give up and deliver this error instead of re-sending the
        // request.
        throw error;
    }

}
