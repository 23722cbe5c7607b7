/*
 * Parameterless callback fired to ask for a course detail refresh.
 */
package com.ralrano.listeners;

public interface OnCourseDetailRefreshListener {
    void onCourseDetailRefresh();
}
