/*
 * Two parameterless callbacks reporting whether a custom ratio submission succeeded or failed.
 */
package com.ralrano.listeners;

public interface OnSubmitCustomRatioCallback {
    void onSubmitSuccess();

    void onSubmitFailed();
}
