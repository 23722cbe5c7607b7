/*
 * Shows the title and address of an HTML record passed in through the intent, and offers three
 * actions: close, resend and preview. Resend opens SuperCreateHtmlPager with html_resend set to
 * true and the stored material string. Preview opens SuperCreateHtmlSeePager with the title, URL,
 * shareable flag and share report id. The extras are read in onCreate before initViews, which
 * needs mHtmlTitle and mUrl to fill the TextViews.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateHtmlPager;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.utils.GKUtils;

public class SuperRecordHtmlDetailPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SuperRecordHtmlDetailPager.class.getSimpleName();

    private ImageView mTitleLeftBtn;
    private TextView mTitleRightBtn;

    private TextView mHtmlAddress;
    private TextView mHtmlName;
    private Button mPreviewBtn;

    private String mUrl;
    private String mHtmlTitle;
    private String mHtmlMaterial;
    private boolean mShareable;
    private String mShareReportId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_activity_record_html_detail_pager);

        mUrl = getIntent().getStringExtra("html_address");
        mHtmlTitle = getIntent().getStringExtra("html_title");
        mHtmlMaterial = getIntent().getStringExtra("html_material");
        // Defaults to false when the extra is missing, and is passed on unchanged to the preview
        // screen.
        mShareable = getIntent().getBooleanExtra("html_shareable", false);
        mShareReportId = getIntent().getStringExtra("html_share_report_id");

        initViews();


    }

    private void initViews() {
        mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_again_send);
        mHtmlAddress = (TextView) findViewById(R.id.html_address_tv);
        mHtmlName = (TextView) findViewById(R.id.html_title_tv);
        mPreviewBtn = (Button) findViewById(R.id.html_preview_btn);
        mHtmlName.setText(mHtmlTitle);
        mHtmlAddress.setText(mUrl);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mPreviewBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that GKUtils.isFastDoubleClick reports are ignored.
        if (!GKUtils.isFastDoubleClick()) {


            if (v == mTitleLeftBtn) {
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            } else if (v == mTitleRightBtn) {
                // This screen is not finished, so it stays beneath the resend screen.
                Intent intent = new Intent(SuperRecordHtmlDetailPager.this, SuperCreateHtmlPager.class);
                intent.putExtra("html_resend", true);
                intent.putExtra("html_material", mHtmlMaterial);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

            } else if (v == mPreviewBtn) {
                // No transition override is applied here, unlike the resend path.
                Intent intent = new Intent(SuperRecordHtmlDetailPager.this, SuperCreateHtmlSeePager.class);
                intent.putExtra("html_title", mHtmlTitle);
                intent.putExtra("html_url", mUrl);
                intent.putExtra("html_shareable", mShareable);
                intent.putExtra("html_share_report_id", mShareReportId);
                startActivity(intent);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Closes with the same exit animation as the title bar's left button.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
