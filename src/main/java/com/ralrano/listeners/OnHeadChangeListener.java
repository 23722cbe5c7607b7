/*
 * Callback receiving the new head URL string when it changes.
 */
package com.ralrano.listeners;

public interface OnHeadChangeListener {
    void onHeadChanged(String headUrl);
}
