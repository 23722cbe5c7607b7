/*
 * Callback receiving the new member count as an integer.
 */
package com.ralrano.listeners;

public interface OnMemberChangerListenner {
    void onMemberChaged(int newCount);
}
