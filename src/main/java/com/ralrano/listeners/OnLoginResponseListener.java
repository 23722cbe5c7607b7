/*
 * Login outcome callbacks: the JSON response on success, or the Volley error on failure.
 */
package com.ralrano.listeners;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface OnLoginResponseListener {
    void onLoginSuccess(JSONObject response);
    void onLoginError(VolleyError error);
}
