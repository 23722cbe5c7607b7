/*
 * Full-screen menu that reports the user's choice to its caller as an "index" extra with
 * RESULT_OK: 0 take photo, 1 album, 2 video capture, 3 cancel. Back also answers 3, while a touch
 * outside the buttons finishes without a result.
 */
package com.ralrano.model.ugt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;

public class UGTPopMenuPager extends BaseActivity implements OnClickListener {

	private Button mVideoCaptureBtn;
	private Button mFromAlbumBtn;
	private Button mTakePhotoBtn;
	private Button mCancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ugt_pop_menu_pager);
		// Filling the window means any touch the buttons do not consume reaches onTouchEvent.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.mVideoCaptureBtn = (Button) findViewById(R.id.ugt_menu_video_capture_btn);
		this.mFromAlbumBtn = (Button) findViewById(R.id.ugt_menu_from_album_btn);
		this.mTakePhotoBtn = (Button) findViewById(R.id.ugt_menu_take_photo_btn);
		this.mCancelBtn = (Button) findViewById(R.id.ugt_menu_cancel_btn);
		this.mVideoCaptureBtn.setOnClickListener(this);
		this.mFromAlbumBtn.setOnClickListener(this);
		this.mTakePhotoBtn.setOnClickListener(this);
		this.mCancelBtn.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No result is set here, so the caller receives RESULT_CANCELED and ignores it.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// A click from any other view still finishes, with no result set.
		Intent intent = new Intent();
		if (v == this.mTakePhotoBtn) {
			intent.putExtra("index", 0);
			setResult(Activity.RESULT_OK, intent);
		} else if (v == this.mFromAlbumBtn) {
			intent.putExtra("index", 1);
			setResult(Activity.RESULT_OK, intent);
		} else if (v == this.mVideoCaptureBtn) {
			intent.putExtra("index", 2);
			setResult(Activity.RESULT_OK, intent);
		} else if (v == this.mCancelBtn) {
			intent.putExtra("index", 3);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back reports the same value as the cancel button, so the caller treats both alike.
		Intent intent = new Intent();
		intent.putExtra("index", 3);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
