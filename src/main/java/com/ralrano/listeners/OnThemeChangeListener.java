/*
 * Callback receiving the id of the newly chosen theme.
 */
package com.ralrano.listeners;

public interface OnThemeChangeListener {
    void onThemeChanged(int newThemeId);
}
