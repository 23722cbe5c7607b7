/*
 * Shows a scan failure page whose only job is to close itself. Its back icon and confirm button
 * both finish it with the same zoom-in and slide-right animation, which returns the user to the
 * scanning screen still underneath. Repeat taps flagged by GKUtils.isFastDoubleClick are ignored.
 */
package com.ralrano.model.admin.content;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;

public class SuperActivityScanFailed extends BaseActivity implements View.OnClickListener{
    public static final String TAG = SuperActivityScanFailed.class.getSimpleName();

    private Button confirmBtn;
    private ImageView backImv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_activity_scan_failed);
        initViews();
        bindView();

    }

    private void initViews() {
        backImv = (ImageView) findViewById(R.id.title_back);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
    }

    private void bindView() {
        backImv.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!GKUtils.isFastDoubleClick()){
        if (v==backImv || v==confirmBtn){
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
        }
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back closes the page the same way, with the same exit animation. No result is
        // set, and none is expected, since the scanning screen starts this page without asking for
        // a result.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
    }
}
