/*
 * Callback receiving tasks both as parsed objects and as the raw JSON array.
 */
package com.ralrano.listeners;

import com.ralrano.utils.JSONParser;

import org.json.JSONArray;

public interface OnTaskCompletedStatusListener {
    void onTaskDataChanged(JSONParser.Task[] tasks, JSONArray jsonArray);
}
