/*
 * Callback handed the raw dashboard data as a JSON object when it changes.
 */
package com.ralrano.listeners;

import org.json.JSONObject;

public interface OnDashBoradDataChangeListener {
    void onChanged(JSONObject dataJso);
}
