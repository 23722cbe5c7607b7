/*
 * Shows a full-screen choice of chapter source and closes at once: every button, a tap on the root
 * view, and back all go through selectIndex, which sets RESULT_OK with the chosen index and
 * finishes.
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
 * Picker window for the source of a new course chapter. It reports the tapped button through the
 * result extra "index" and closes: 0 local file, 1 material library, 2 mobile task, 3 web page,
 * 4 cancel (SuperCreateCourseFragment1.setTypeWindowIndex).
 */
public class SuperCreateSelectWindow1 extends BaseActivity implements View.OnClickListener {
	private View mRootView;
	private Button mLocalBtn;
	private Button mMatrialBtn;
	private Button mMobileTaskBtn;
	private Button mHtmlBtn;
	private Button mCancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_select_window1);
		// Stretches the window to fill the screen, as SuperCreateSelectWindow3 does.
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mRootView = findViewById(R.id.create_select_root);
		mLocalBtn = (Button)findViewById(R.id.create_local_btn);
		mMatrialBtn = (Button)findViewById(R.id.create_matrial_btn);
		mMobileTaskBtn = (Button)findViewById(R.id.create_mobiletask_btn);
		mHtmlBtn = (Button)findViewById(R.id.create_html_btn);
		mCancelBtn = (Button)findViewById(R.id.create_cancel_btn);

		// The root view listens too, so a tap outside the buttons counts as cancel.
		mRootView.setOnClickListener(this);
		mLocalBtn.setOnClickListener(this);
		mMatrialBtn.setOnClickListener(this);
		mMobileTaskBtn.setOnClickListener(this);
		mHtmlBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// Back counts as cancel, so the course page still gets index 4 and shows its bottom bar.
		selectIndex(4);
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored, so a double tap cannot set the result twice.
		if (!GKUtils.isFastDoubleClick()) {
			// Buttons are matched by identity against the views found in onCreate.
			if (v == mLocalBtn) {
				selectIndex(0);
			} else if (v == mMatrialBtn) {
				selectIndex(1);
			} else if (v == mMobileTaskBtn) {
				selectIndex(2);
			} else if (v == mHtmlBtn) {
				selectIndex(3);
			} else if (v == mCancelBtn || v == mRootView) {
				// Cancel and a tap outside the buttons both return RESULT_OK with index 4.
				selectIndex(4);
			}
		}
	}

	/**
	 * The result is always RESULT_OK, so the caller tells choices apart by "index" alone. The
	 * result is set just before finish so that it reaches the caller.
	 */
	private void selectIndex(int index) {
		Intent intent = new Intent();
		intent.putExtra("index", index);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
