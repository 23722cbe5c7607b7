/*
 * Refresh callback with a single boolean flag telling whether to jump.
 */
package com.ralrano.listeners;

public interface PlanTaskRefreshListener {
    void onRefresh(boolean isJump);
}
