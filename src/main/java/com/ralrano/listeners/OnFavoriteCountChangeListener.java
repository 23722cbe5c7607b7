/*
 * Callback receiving the new favorite count as an integer.
 */
package com.ralrano.listeners;

public interface OnFavoriteCountChangeListener {
    void onFavoriteCountChanged(int count);
}
