/*
 * Refresh callback taking a jump flag and a completed-course listener to notify.
 */
package com.ralrano.listeners;

public interface RecordCourseRefreshListener {
    void onRefresh(boolean isJump,OnCourseCompletedStatusListener listener);
}
