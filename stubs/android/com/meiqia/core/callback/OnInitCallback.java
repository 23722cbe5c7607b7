/*
 * Stand-in for the MeiQia customer-service SDK's com.meiqia.core.callback.OnInitCallback: the
 * outcome of MQConfig.init.
 */
package com.meiqia.core.callback;

public interface OnInitCallback {

    /** Set-up done; clientId is this device's customer id at the chat service. */
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
