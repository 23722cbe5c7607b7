/*
 * Gives the PDF viewer activity the same AppManager bookkeeping as BaseActivity: it is pushed
 * after the viewer's create step and removed after its destroy step.
 */
package com.ralrano.app;

import android.os.Bundle;

import org.ebookdroid.ui.viewer.ViewerActivity;

public class BasePDFActivity extends ViewerActivity {

    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        AppManager.getAppManager().pushActivity(this);
    }

    @Override
    protected void onDestroyImpl(boolean finishing) {
        super.onDestroyImpl(finishing);

        AppManager.getAppManager().finishActivity(this);
    }
}
