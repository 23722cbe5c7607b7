/*
 * Takes the published notice text from the intent and renders it as HTML in a WebView. The
 * title-bar back button and the back key both close the page with the same exit animation.
 */
package com.ralrano.model.admin.history;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;

/**
 * 公告详情：显示已发布公告的正文
 * <p>
 * The body is the notice's "content_txt" as published: the typed text with an
 * {@code <img src="..." width="100%"/>} tag for each inserted picture, so it is shown in a WebView.
 */
public class SuperActivityRecordNoticeDetail extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SuperActivityRecordNoticeDetail.class.getSimpleName();

    private ImageView mBackBtn;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_activity_record_notice_detail);
        initViews();
        // The extra is passed straight on as the HTML body; it is not parsed as JSON here.
        showNoticeContent(getIntent().getStringExtra("notice_detail_json"));
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mWebView = (WebView) findViewById(R.id.webview);
        mBackBtn.setOnClickListener(this);
    }

    /**
     * A missing extra shows an empty page. Line breaks typed in the editor are kept as HTML breaks,
     * which a WebView would otherwise collapse.
     */
    private void showNoticeContent(String contentTxt) {
        // For example, "a\nb" becomes "a<br/>b".
        String html = (contentTxt == null) ? "" : contentTxt.replace("\n", "<br/>");
        // With no base URL, image tags in the body resolve only when their src is an absolute
        // address.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
