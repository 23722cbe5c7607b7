/*
 * Callback that receives the new integer count whenever it changes.
 */
package com.ralrano.listeners;

public interface OnCountChangeListener {
    void onCountChanged(int count);
}
