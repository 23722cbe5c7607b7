/*
 * Lists seven phone-problem categories, each as a tappable row. A tap opens
 * SuperCreateHtmlSeePager with a title and a web address taken from two parallel arrays at the
 * row's index. onClick maps each row to a fixed index from 0 to 6 in declared order. clickToUrl
 * turns that index into intent extras. The close icon and the back key both finish through goBack.
 */
package com.ralrano.model.lenovo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;

/**
 * 手机故障检修
 */

public class LenovoTroubleShootPager extends BaseActivity implements View.OnClickListener {
    private LinearLayout mAudio, mCall, mData, mDisplay, mBattery, mSoft, mMods;
    private ImageView mClose;
    /**
     * mTitles and mUrls are parallel: entry i of each belongs to the same row. Adding or
     * reordering a category means changing both arrays and the index in onClick together.
     */
    private String mTitles[] = new String[]{"AUDIO/SOUND", "CALLS", "DATA/WIFI", "DISPLAY/TOUCHSCREEN", "BATTREY/CHARGING", "SOFTWARE/UPDATES", "MODS"};
    /**
     * Each address is the page opened for the title at the same index in mTitles.
     */
    private String mUrls[] = new String[]{"https://mobilesupport.lenovo.com/us/en/Guide/MQ10313729", "https://mobilesupport.lenovo.com/us/en/Guide/MQ10412033",
            "https://mobilesupport.lenovo.com/us/en/Guide/MQ10977281", "https://mobilesupport.lenovo.com/us/en/Guide/MQ10330113",
            "https://mobilesupport.lenovo.com/us/en/Guide/MQ10385409", "https://mobilesupport.lenovo.com/us/en/Guide/MQ10999809",
            "https://mobilesupport.lenovo.com/us/en/Guide/MQ11866113"};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lenovo_trouble_shoot);
        mAudio = (LinearLayout) findViewById(R.id.lenovo_audio);
        mCall = (LinearLayout) findViewById(R.id.lenovo_calls);
        mData = (LinearLayout) findViewById(R.id.lenovo_data);
        mDisplay = (LinearLayout) findViewById(R.id.lenovo_display);
        mBattery = (LinearLayout) findViewById(R.id.lenovo_battrey);
        mSoft = (LinearLayout) findViewById(R.id.lenovo_soft);
        mMods = (LinearLayout) findViewById(R.id.lenovo_mods);
        // The cast fails with ClassCastException if the layout's view with this id is not an
        // ImageView.
        mClose = (ImageView) findViewById(R.id.trouble_close);
        mAudio.setOnClickListener(this);
        mCall.setOnClickListener(this);
        mData.setOnClickListener(this);
        mDisplay.setOnClickListener(this);
        mBattery.setOnClickListener(this);
        mSoft.setOnClickListener(this);
        mMods.setOnClickListener(this);
        mClose.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        this.goBack();
    }

    public void goBack() {
        finish();
        this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View view) {
        if (view == mClose) {
            goBack();
        } else if (view == mAudio) {
            // Example: tapping mBattery calls clickToUrl(4), which sends mTitles[4],
            // "BATTREY/CHARGING", together with mUrls[4].
            clickToUrl(0);
        } else if (view == mCall) {
            clickToUrl(1);
        } else if (view == mData) {
            clickToUrl(2);
        } else if (view == mDisplay) {
            clickToUrl(3);
        } else if (view == mBattery) {
            clickToUrl(4);
        } else if (view == mSoft) {
            clickToUrl(5);
        } else if (view == mMods) {
            clickToUrl(6);
        }
    }

    /**
     * position must be 0 to 6, or the array reads throw ArrayIndexOutOfBoundsException. The target
     * receives html_title, html_url and html_shareable set to false. No transition is overridden
     * here, so the default animation plays.
     */
    private void clickToUrl(int position) {
        Intent intent = new Intent(this, SuperCreateHtmlSeePager.class);
        intent.putExtra("html_title", mTitles[position]);
        intent.putExtra("html_url", mUrls[position]);
        intent.putExtra("html_shareable", false);
        startActivity(intent);

    }
}
