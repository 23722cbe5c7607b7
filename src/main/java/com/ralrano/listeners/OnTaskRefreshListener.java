/*
 * Parameterless callback fired to ask for a task refresh.
 */
package com.ralrano.listeners;

public interface OnTaskRefreshListener {
    void onTaskRefresh();
}
