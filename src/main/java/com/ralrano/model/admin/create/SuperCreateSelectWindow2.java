/*
 * Shows a full-screen choice of video, PDF or cancel, returns the choice as the int extra "index"
 * with RESULT_OK, then closes. Every way out goes through selectIndex: a button, a tap on the
 * backdrop or the back key. So the caller gets exactly one result each time the window is opened.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;

/**
 * Picker window for the kind of local file to add as a chapter. It reports the tapped button
 * through the result extra "index" and closes: 0 video, 1 PDF, 2 cancel
 * (SuperCreateCourseFragment1.setFileWindowIndex).
 */
public class SuperCreateSelectWindow2 extends BaseActivity implements View.OnClickListener {
	private View mRootView;
	private Button mVideoBtn;
	private Button mPdfBtn;
	private Button mCancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_select_window2);
		// Stretches the window to fill the screen, as SuperCreateSelectWindow3 does.
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mRootView = findViewById(R.id.create_select_root);
		mVideoBtn = (Button)findViewById(R.id.create_video_btn);
		mPdfBtn = (Button)findViewById(R.id.create_pdf_btn);
		mCancelBtn = (Button)findViewById(R.id.create_cancel_btn);

		// A tap on the backdrop outside the buttons reaches onClick as mRootView and counts as
		// cancel (index 2).
		mRootView.setOnClickListener(this);
		mVideoBtn.setOnClickListener(this);
		mPdfBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// Back counts as cancel, so the course page still refreshes its bottom bar.
		selectIndex(2);
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored, so a double tap cannot set the result twice.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mVideoBtn) {
				selectIndex(0);
			} else if (v == mPdfBtn) {
				selectIndex(1);
			} else if (v == mCancelBtn || v == mRootView) {
				selectIndex(2);
			}
		}
	}

	/**
	 * The result code is RESULT_OK even for cancel, so the caller must tell the cases apart by the
	 * index alone; for example, cancel arrives as RESULT_OK with index 2.
	 */
	private void selectIndex(int index) {
		Intent intent = new Intent();
		intent.putExtra("index", index);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
