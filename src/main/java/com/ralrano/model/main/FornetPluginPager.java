/*
 * Shows an order web page in a WebView, passing the stored "token" and "ue_id" preference values
 * as query parameters, and asks for confirmation before leaving. The Back key and a special
 * in-page link both lead to the same dialog, whose confirm button finishes the activity with an
 * exit animation. MyWebViewClient sorts each link three ways: the exit link, pages on the order
 * host that stay in the WebView, and anything else handed to an external app.
 */
package com.ralrano.model.main;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.Preferences;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

public class FornetPluginPager extends BaseActivity {


    private WebView mPluginList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fornet_plugin_fragment);
        initUI();
    }

    private void initUI() {
        mPluginList = (WebView) findViewById(R.id.plugin_list);
        // The client is set before loadUrl, so every link the page follows passes through the host
        // checks in MyWebViewClient.
        mPluginList.setWebViewClient(new MyWebViewClient());
        mPluginList.getSettings().setJavaScriptEnabled(true);
        String token = Preferences.getString("token", "");
        String ue_id = Preferences.getString("ue_id", "");
        // Both values are URI-encoded so characters such as & or = in them cannot break the query;
        // a missing preference gives an empty string.
        mPluginList.loadUrl("https://orders.example/?token=" + Uri.encode(token) + "&ue_id=" + Uri.encode(ue_id));
    }

    private void showDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage("是否退出订单系统?");
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        FornetPluginPager.this.finish();
                        FornetPluginPager.this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);

                    }
                });
        // Cancel has no listener, so choosing it does not finish the activity.
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back cannot close the activity directly; only
        // the dialog's confirm button does.
        showDialog();
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Returning true tells the WebView the URL was handled here and must not be loaded;
            // only the order-host branch sets false so the page loads in place.
            boolean shouldNotOverride = true;
            // 如果是导航退出动作, 弹出退出确认框.
            if ("protocol:fornet:goBackToNavigation".equals(url)) {
                showDialog();
            } else if ("orders.example".equals(Uri.parse(url).getHost())) {
                    // Only an exact host match stays in the WebView; a subdomain of the order host
                    // fails the equals check and opens externally.
                    shouldNotOverride = false;
            } else {
                // 若非本域的连接，则调用浏览器处理
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can open this link, so the page stays where it is.
                }
            }
            return shouldNotOverride;
        }
    }
}
