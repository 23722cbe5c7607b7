/*
 * Shows a scan success page that SuperActivityAddMatrialWithScan opens under request code SCAN_OK.
 * Its back icon and confirm button both set RESULT_OK before finishing. That result makes the
 * scanning screen close too and pass RESULT_OK on to its own caller.
 */
package com.ralrano.model.admin.content;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;

public class SuperActivityScanOK extends BaseActivity implements View.OnClickListener{

    public static final String TAG = SuperActivityScanOK.class.getSimpleName();

    private Button confirmBtn;
    private ImageView backImv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_activity_scan_ok);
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
                // Set before finish so that the result reaches the opening screen's
                // onActivityResult.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Hardware back sets no result, so the opener receives RESULT_CANCELED and stays open for
        // another scan.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
    }
}
