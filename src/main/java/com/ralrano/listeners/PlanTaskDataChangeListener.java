/*
 * Callback receiving a JSON array of plan tasks when plan task data changes.
 */
package com.ralrano.listeners;

import org.json.JSONArray;

public interface PlanTaskDataChangeListener {
    void onPlanTaskDataChanged(JSONArray unDoPlanTaskArray);
}
