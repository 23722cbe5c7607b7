/*
 * Parameterless callback fired to ask for a news refresh.
 */
package com.ralrano.listeners;

public interface OnNewsRefreshListener {
    void onNewsRefresh();
}
