/*
 * Scans a QR or bar code and confirms it with a server in two requests. A tap on the scan area
 * opens the ZXing scanner, and onActivityResult passes the scanned text to postScanResult, which
 * posts it with the stored token and domain. On code 0 a second post follows two seconds later
 * through postScanResult2. When that post returns code 0, SuperActivityScanOK opens for a result,
 * while other outcomes open SuperActivityScanFailed. Both steps share one wait dialog and one
 * request helper, and when the OK screen returns RESULT_OK, this screen passes RESULT_OK on to its
 * caller and closes.
 */
package com.ralrano.model.admin.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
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

public class SuperActivityAddMatrialWithScan extends BaseActivity implements View.OnClickListener{
    /**
     * Also serves as the key for the request helper obtained in initData.
     */
    public static final String TAG = SuperActivityAddMatrialWithScan.class.getSimpleName();

    private ImageView backImv;

    private TextView setp1Tv;
    private TextView step3Tv;
    private LinearLayout scanLay;
    private MPSWaitDialog mDialog;

    /**
     * Starts true and is cleared in onCreate when GeneralTools.isZh returns false; it picks the
     * layout and decides whether bindViews colors part of the step one text.
     */
    private boolean isZh =true;
    private VolleyRequestHelper mRequestHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GeneralTools.isZh(this)) {
            setContentView(R.layout.v4_super_tab_content_frame);
        }else {
            isZh= false;
            setContentView(R.layout.v4_super_tab_content_frame_en);
        }
        // Order matters: views exist only after setContentView, the dialog's cancel callback needs
        // mRequestHelper from initData, and bindViews needs both the found views and isZh.
        initData();
        initViews();
        bindViews();
    }

    private void initData() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the dialog asks the shared helper to cancel its requests, which stops
        // whichever of the two steps is in flight.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }});
    }

    protected void initViews(){
        backImv = (ImageView) findViewById(R.id.title_back);
        setp1Tv = (TextView) findViewById(R.id.step1);
        step3Tv = (TextView) findViewById(R.id.step3_tv);
        scanLay = (LinearLayout) findViewById(R.id.scan_lay);
    }

    private void bindViews() {
        scanLay.setOnClickListener(this);
        backImv.setOnClickListener(this);
        if (!isZh) {
            // Only the non-Chinese layout gets the colored span; the Chinese layout keeps the step
            // one text as the layout sets it.
            String step1Str = getString(ralrano.core.R.string.scan_first_step_a);
            SpannableStringBuilder style = new SpannableStringBuilder();
            style.append(GeneralTools.ToDBC(step1Str));
            // highlight the 11 characters starting at "qr"
            int index = step1Str.indexOf("qr");
            // Color.parseColor turns the hex string into an ARGB int, and SPAN_EXCLUSIVE_EXCLUSIVE
            // keeps text inserted at either edge uncolored.
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#e70834")), index, index + 11,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setp1Tv.setText(style);
        }
        String step3 = getString(ralrano.core.R.string.scan_third_setp_a);
        step3Tv.setText(GeneralTools.ToDBC(step3));
    }


    @Override
    public void onClick(View v) {
        // Taps that GKUtils.isFastDoubleClick reports as quick repeats are ignored, so one tap
        // opens one scanner or finishes once.
        if (!GKUtils.isFastDoubleClick()){
            if (v==scanLay){
                // IntentIntegrator starts SuperCreatQRPager for a result, accepts every code type
                // and leaves orientation unlocked; the prompt asks the user to place the code
                // inside the frame. The answer comes back in onActivityResult under ZXing's own
                // request code.
                IntentIntegrator intentIntegrator = new IntentIntegrator(this);
                intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES).setPrompt("将二维码/条码放入框内，即可自动扫描")
                        .setOrientationLocked(false).setCaptureActivity(SuperCreatQRPager.class).initiateScan(); // 初始化扫描

            } else if (v==backImv) {
                // overridePendingTransition must follow finish to replace the default exit
                // animation for this transition.
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
            }}

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes other than ZXing's, so scanner
        // results take the first branch and results from screens started here, such as SCAN_OK,
        // take the else branch.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode,resultCode, data);
        if(intentResult != null) {
            String ScanResult = intentResult.getContents();
            // ZXing gives null contents when the scan is cancelled, and nothing is sent then or
            // for an empty result.
            if (!TextUtils.isEmpty(ScanResult)) {
                postScanResult(this, ScanResult);
            }
        }else {
            switch (requestCode) {
                // SuperActivityScanOK sets RESULT_OK when its back icon or confirm button is
                // tapped, so requestCode 100 with RESULT_OK closes this screen and hands RESULT_OK
                // to its caller. A hardware back press there sets no result, leaving this screen
                // open.
                case SCAN_OK:
                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
            }
            // Only non-scanner results reach the superclass; scanner results are handled entirely
            // above.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request code used when starting SuperActivityScanOK and matched in onActivityResult.
     */
    protected static final int SCAN_OK = 100;

    /**
     * First step: posts the token, the domain, the scanned text as uid, and a fixed go_to_key.
     * Without a network connection it only shows a toast and sends nothing.
     */
    private void postScanResult(final Context context, final String  msg) {

        if (GeneralTools.isNetworkConnected()) {

            // Dismissing before show resets a dialog still visible from an earlier request, so the
            // single dialog tracks the current one.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    mDialog.dismiss();
                    if (response != null) {
                        // optInt yields 0 when code is missing or not numeric, so such a response
                        // is treated as success.
                        int code = response.optInt("code");
                        if (code == 0) {
                            //修改状态，跳转
                            new Handler().postDelayed(new Runnable() {
                                // The second request goes out 2000 ms later; new Handler() binds
                                // to the calling thread's looper, which is the main thread because
                                // Volley delivers responses there.
                                @Override
                                public void run() {
                                    // Not once the screen has been left.
                                    if (!isFinishing()) {
                                        postScanResult2(context,msg);
                                    }
                                }
                            },2000);

                        } else {
                            // A non-zero code opens the failure screen on top, and this screen
                            // stays underneath for another scan.
                            Intent to = new Intent(context, SuperActivityScanFailed.class);
                            startActivity(to);
                        }

                    } else {
                        // A null body only shows a toast here, unlike the second step, which opens
                        // the failure screen.
                        Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        // 401 and 403 are treated as an expired token, and the expiry alert
                        // replaces the generic toast, hence the early return.
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(context);
                            return;
                        }
                    }
                    // Every other failure, including one with no HTTP response, shows the generic
                    // toast.
                    Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                }
            };
            String token = AppConfig.getToken();
            String domain = AppConfig.getDomain();
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("token", token);
            params.put("domain", domain);
            params.put("uid", msg);
            // go_to_key carries the same fixed value in both steps.
            params.put("go_to_key","multimedia_database");
            String scanUrl = "https://qr.scanservice.example/scan-login";
            // Timeout is 1000 * 60 * 3 = 180000 ms, three minutes, the same as in the second step.
            mRequestHelper.getJSONObject4PostWithJsonParam(scanUrl, params, 1000 * 60 * 3, false, success, error);
        } else {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        }
    }

    /**
     * Second step, run 2000 ms after the first one succeeds: posts the token, the uid and the same
     * key, without domain. Code 0 opens SuperActivityScanOK for a result under SCAN_OK, while a
     * non-zero code or a null body opens the failure screen.
     */
    private void postScanResult2(final Context context, final String  msg) {

        if (GeneralTools.isNetworkConnected()) {

            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    mDialog.dismiss();
                    if (response != null) {
                        int code = response.optInt("code");
                        // As in the first step, a missing code reads as 0 and counts as success.
                        if (code == 0) {
                            //修改状态，跳转
                            Intent to = new Intent(context, SuperActivityScanOK.class);
                            startActivityForResult(to, SCAN_OK);

                        } else {
                            Intent to = new Intent(context, SuperActivityScanFailed.class);
                            startActivity(to);
                        }

                    } else {
                        Intent to = new Intent(context, SuperActivityScanFailed.class);
                        startActivity(to);

                    }
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    // Errors branch three ways: 401 or 403 shows the expiry alert, other HTTP
                    // statuses only close the dialog, and errors with no HTTP response open the
                    // failure screen.
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(context);
                        }
                    } else {
                        Intent to = new Intent(context, SuperActivityScanFailed.class);
                        startActivity(to);
                    }


                }
            };

            String token = AppConfig.getToken();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("go_to_key","multimedia_database");
            params.put("uid",msg);
            String scanUrl = "https://qr.scanservice.example/browser-status";
            mRequestHelper.getJSONObject4PostWithJsonParam(scanUrl, params, 1000 * 60 * 3, false, success, error);
        } else {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Applies the same exit animation used by the back icon instead of the default one.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
    }
}
