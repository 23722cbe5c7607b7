/*
 * Hosts the barcode library's CaptureManager on the app's base activity with a custom layout. Each
 * lifecycle, state-saving and permission callback is forwarded to it, so the camera opens and
 * closes with the screen and a recreated screen keeps its scan settings.
 */
package com.ralrano.model.admin.content;

import android.os.Bundle;
import android.view.KeyEvent;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * 自定义扫描界面
 * <p>
 * Capture screen that IntentIntegrator.setCaptureActivity starts. CaptureManager reads the
 * integrator's extras (formats, prompt, orientation lock), decodes one code and finishes with the
 * result intent that IntentIntegrator.parseActivityResult reads; back finishes with no contents.
 */
public class SuperCreatQRPager extends BaseActivity {

    public static final String TAG = SuperCreatQRPager.class.getSimpleName();

    private CaptureManager mCaptureManager;
    private DecoratedBarcodeView mBarcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_customscan);
        // The id must match the DecoratedBarcodeView inside act_customscan, or the manager has no
        // view to decode into.
        mBarcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);

        mCaptureManager = new CaptureManager(this, mBarcodeView);
        // Must run before decode so the integrator's extras apply; savedInstanceState brings back
        // state saved in onSaveInstanceState.
        mCaptureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // Starts a single decode; the first result ends the screen.
        mCaptureManager.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are paired so the camera runs only while the screen is in front.
        mCaptureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCaptureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCaptureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets CaptureManager store its state, which initializeFromIntent reads back after
        // recreation.
        mCaptureManager.onSaveInstanceState(outState);
    }

    /** The camera permission request is made by CaptureManager, so its answer goes back there. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mCaptureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The volume keys switch the torch on and off while scanning. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the barcode view does not consume fall through to the default handling, so back
        // still works.
        return mBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
