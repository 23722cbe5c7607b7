/*
 * Callback receiving the current array of parsed courses when course data changes.
 */
package com.ralrano.listeners;

import com.ralrano.utils.JSONParser;

public interface OnCourseCompletedStatusListener {
    void onCourseDataChanged(JSONParser.Course[] mCourses);
}
