/*
 * Base for history screens that supplies do-nothing defaults for every HistoryStatusIf method and
 * an email report export. Subclasses override only the callbacks they use. They must set mDialog
 * and mRequestHelper before exportReport runs, since it uses both without checks.
 */
package com.ralrano.model.admin.history;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONObject;

abstract public class SuperHistoryBaseActivity extends BaseActivity implements HistoryStatusIf {

    /**
     * Progress dialog shown while an export request is in flight; never assigned in this class.
     */
    protected MPSWaitDialog mDialog;
    protected VolleyRequestHelper mRequestHelper;

    @Override
    public String getDetailId() {
        return null;
    }

    @Override
    public boolean isExpired() { return false;}

    /**
     * This and the other count callbacks ignore their values unless a subclass overrides them.
     */
    @Override
    public void finishCountCallback(int count) {

    }

    @Override
    public void unFinishCountCallback(int count) {

    }

    @Override
    public void unFetchCountCallback(int count) {

    }

    @Override
    public void expireCountCallback(int count) {

    }

    @Override
    public void onGoingCountCallback(int count) {

    }

    @Override
    public void unStartCountCallback(int count) {

    }

    @Override
    public void hasReadCountCallback(int count) {

    }

    @Override
    public void unReadCountCallback(int count) {

    }

    @Override
    public void submitCountCallback(int count) {

    }

    @Override
    public void unSubmitCountCallback(int count) {

    }

    @Override
    public void passedCountCallback(int count) {

    }

    @Override
    public void unPassCountCallback(int count) {

    }

    /**
     * Left to each subclass; exportReport needs mRequestHelper to be set.
     */
    public abstract void initHttpRequestHelper();

    /**
     * One-button alert with the general title and a confirm button; no click listener is passed.
     */
    private void showExportReportAlert(int msgId) {
        AlertHelper.show1BAlert(this, msgId, null, R.string.dialog_btn_confirm, R.string.dialog_general_title);
    }

    /**
     * Asks the server to export the report for detailId to the saved email. With no saved email it
     * only shows an alert asking for one and sends nothing. Otherwise the wait dialog stays up
     * until either listener dismisses it, and then one alert reports the outcome.
     */
    protected void exportReport(String detailId) {
        String email = Preferences.getString("email", null);
        if (GeneralTools.isEmpty(email)) {
            showExportReportAlert(R.string.super_record_set_email);
            return;
        }
        // Dismissing first restarts the dialog if an earlier export is still showing it.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
        final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Only a body whose "code" is 0 counts as success; a null body or any other code
                // shows the failure alert.
                if (response != null && response.optInt("code") == 0) {
                    showExportReportAlert(R.string.export_report);
                } else {
                    showExportReportAlert(R.string.export_report_failed);
                }
            }
        };

        final Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    final int code = error.networkResponse.statusCode;
                    // 401 and 403 are handled as an expired token instead of a failed export, so
                    // no failure alert follows.
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperHistoryBaseActivity.this);
                        return;
                    }
                }
                showExportReportAlert(R.string.export_report_failed);
            }
        };
        // The email is URL encoded, so characters such as '+' or '&' in it do not change the query.
        String url =  AppConfig.getHostV3() + "notification/task/process/export/?task_id=" + detailId + "&email_list=" + Uri.encode(email);
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }
}
