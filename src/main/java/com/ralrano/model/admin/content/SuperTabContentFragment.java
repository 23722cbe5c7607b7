/*
 * Inflates a Chinese or English layout, wires the back and scan controls, starts the scanner, then
 * chains two POST requests through VolleyRequestHelper under one wait dialog. Scan contents go
 * from onActivityResult into postScanLogin, whose success schedules postBrowserStatus with the
 * same uid. Every callback checks isAdded before touching the activity, and onDestroy cancels any
 * request still pending. A 401 or 403 at either step shows the token-expired alert.
 */
package com.ralrano.model.admin.content;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 资料中心tab
 * <p>
 * Material-centre tab of MPSSuperPager (index 4, also opened by a "material" push). It shows the
 * steps for managing materials in the web material library and a scan button: the scanned code
 * is sent to scan-login and then browser-status, which logs the web page in with this admin's
 * token, and the OK or failed screen is shown. Same page and flow as SuperActivityAddMatrialWithScan.
 */
public class SuperTabContentFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = SuperTabContentFragment.class.getSimpleName();

    private ImageView mBackBtn;
    private TextView mStep1Text;
    private TextView mStep3Text;
    private LinearLayout mScanLayout;

    private MPSWaitDialog mDialog;
    /**
     * Obtained under this class's TAG and used by both requests; cancelled from the dialog and in
     * onDestroy.
     */
    private VolleyRequestHelper mRequestHelper;

    /**
     * True unless the locale check in onCreateView picks the English layout.
     */
    private boolean mIsZh = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (GeneralTools.isZh(getActivity())) {
            // Inflated without a parent, so the root's layout_ attributes are not resolved against
            // the container.
            return inflater.inflate(R.layout.v4_super_tab_content_frame, null);
        }
        mIsZh = false;
        return inflater.inflate(R.layout.v4_super_tab_content_frame_en, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request helper must exist before the wait dialog's cancel can use it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the dialog cancels the pending request through the helper.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        initViews(view);
    }

    private void initViews(View view) {
        mBackBtn = (ImageView) view.findViewById(R.id.title_back);
        mStep1Text = (TextView) view.findViewById(R.id.step1);
        mStep3Text = (TextView) view.findViewById(R.id.step3_tv);
        mScanLayout = (LinearLayout) view.findViewById(R.id.scan_lay);
        mBackBtn.setOnClickListener(this);
        mScanLayout.setOnClickListener(this);

        // Only the English layout gets a colored span on step 1, over the 11 characters of the
        // address that starts with "qr".
        if (!mIsZh) {
            String step1Str = getString(ralrano.core.R.string.scan_first_step_a);
            SpannableStringBuilder style = new SpannableStringBuilder();
            // The span position is found in the original string but applied to the ToDBC text; the
            // length check leaves step 1 uncoloured when index plus 11 would run past the end, for
            // example index 20 needs at least 31 characters.
            style.append(GeneralTools.ToDBC(step1Str));
            int index = step1Str.indexOf("qr");
            if (index >= 0 && index + 11 <= style.length()) {
                style.setSpan(new ForegroundColorSpan(Color.parseColor("#e70834")), index, index + 11,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mStep1Text.setText(style);
        }
        // Step 3 is set in both languages; only step 1 differs.
        mStep3Text.setText(GeneralTools.ToDBC(getString(ralrano.core.R.string.scan_third_setp_a)));
    }

    @Override
    public void onClick(View v) {
        // Drops a rapid second tap, so one gesture opens the scanner only once.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mScanLayout) {
            // The result comes back to this fragment's onActivityResult.
            IntentIntegrator.forSupportFragment(this)
                    .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                    .setPrompt("将二维码/条码放入框内，即可自动扫描")
                    .setOrientationLocked(false)
                    .setCaptureActivity(SuperCreatQRPager.class)
                    .initiateScan();
        } else if (v == mBackBtn) {
            // The tab has no page of its own to go back to, so back leaves the admin pages.
            getActivity().finish();
            // Same exit animation pair as the other admin screens use.
            getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for request codes that are not the scanner's.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {
            // A cancelled scan gives empty contents, and nothing is sent.
            String scanResult = intentResult.getContents();
            // isEmpty covers both null and "".
            if (!TextUtils.isEmpty(scanResult)) {
                postScanLogin(scanResult);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * First step: sends the scanned content as uid together with the token and domain. Only a
     * response with code 0 goes on, two seconds later, to the browser-status request.
     */
    private void postScanLogin(final String uid) {
        // Offline: a toast only, with no dialog and no request.
        if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_network_disable);
            return;
        }
        // Dismissing first resets a dialog left showing by a previous step before showing it
        // again.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before the isAdded check, so the dialog closes even if the fragment
                // has been detached.
                mDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                if (response == null) {
                    // In this step a null body shows a toast, while step two opens the failed
                    // screen instead.
                    Toast.makeText(getActivity(), getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                } else if (response.optInt("code") == 0) {
                    // Volley delivers on the main thread, so this Handler posts there; the 2000 ms
                    // delayed run checks isAdded again because the tab may be gone by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                postBrowserStatus(uid);
                            }
                        }
                    }, 2000);
                } else {
                    showScanFailed();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                // Without a network response (timeout or no connection) only the generic toast is
                // shown.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                Toast.makeText(getActivity(), getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
            }
        };

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", AppConfig.getToken());
        params.put("domain", AppConfig.getDomain());
        params.put("uid", uid);
        // The same go_to_key is sent at both steps.
        params.put("go_to_key", "multimedia_database");
        String scanUrl = "https://qr.scanservice.example/scan-login";
        // 3-minute timeout.
        mRequestHelper.getJSONObject4PostWithJsonParam(scanUrl, params, 1000 * 60 * 3, false, success, error);
    }

    /**
     * Second step: posts the same uid to browser-status. Code 0 opens the OK screen; any other
     * code, a null body or an error other than 401/403 opens the failed screen.
     */
    private void postBrowserStatus(String uid) {
        if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_network_disable);
            return;
        }
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                if (response != null && response.optInt("code") == 0) {
                    startActivity(new Intent(getActivity(), SuperActivityScanOK.class));
                } else {
                    showScanFailed();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    } else {
                        showScanFailed();
                    }
                } else {
                    showScanFailed();
                }
            }
        };

        // Unlike the first step, no domain is sent here.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", AppConfig.getToken());
        params.put("go_to_key", "multimedia_database");
        params.put("uid", uid);
        String statusUrl = "https://qr.scanservice.example/browser-status";
        mRequestHelper.getJSONObject4PostWithJsonParam(statusUrl, params, 1000 * 60 * 3, false, success, error);
    }

    private void showScanFailed() {
        startActivity(new Intent(getActivity(), SuperActivityScanFailed.class));
    }

    @Override
    public void onDestroy() {
        // Pending requests are dropped so their callbacks do not run after the tab is gone.
        if (mRequestHelper != null) {
            // Guarded because onViewCreated, which creates the helper, may never have run.
            mRequestHelper.cancelRequest();
        }
        super.onDestroy();
    }
}
