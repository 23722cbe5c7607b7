/*
 * Callback receiving an array of parsed courses when unfinished-course data changes.
 */
package com.ralrano.listeners;

import com.ralrano.utils.JSONParser;

public interface OnCourseUnFinishedStatusListener {
    void onCourseDataChanged(JSONParser.Course[] mCourses);
}
