/*
 * Callback receiving an array of parsed tests when test data changes.
 */
package com.ralrano.listeners;

import com.ralrano.utils.JSONParser;

public interface OnTestCompletedStatusListener {
    void onTestDataChanged(JSONParser.Test[] tests);
}
