/*
 * Hosts the grid fragment in one container and the selected right-side fragment in another, acting
 * as the bridge the grid fragment calls. Each call to bridgeFragmentShow hides the previously
 * shown fragment and shows or adds the new one. Back, whether the button or the system key, goes
 * through finishActivity, which sends a result only when the launch intent asked for super_create.
 */
package com.ralrano.model.ugt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;

public class UGTMainPager extends BaseActivity implements OnClickListener,
		UGTActionBridgeInterface {

	private UGTLeftFragment mLeftFragment;
	private UGTRightFragment mCurrentRightFragment;
	private ImageView mBackBtn;
	private ImageView mPreviewBtn;
	/**
	 * Read from the launch intent; it decides whether finishing returns a result.
	 */
	private boolean mIsSuperCreate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ugt_main_pager);
		initComponents();
	}

	private void initComponents() {
		this.mIsSuperCreate = getIntent().getBooleanExtra("super_create",
				false);
		this.mBackBtn = (ImageView) this.findViewById(R.id.ugt_back_btn);
		this.mPreviewBtn = (ImageView) this.findViewById(R.id.ugt_preview_btn);
		this.mBackBtn.setOnClickListener(this);
		this.mPreviewBtn.setOnClickListener(this);
		// A fragment restored after recreation is reused; otherwise a fresh instance is added.
		this.mLeftFragment = (UGTLeftFragment) getSupportFragmentManager()
				.findFragmentById(R.id.ugt_left_container);
		if (this.mLeftFragment == null) {
			this.mLeftFragment = (UGTLeftFragment) Fragment.instantiate(this,
					UGTLeftFragment.class.getCanonicalName());
		}
		FragmentTransaction tx = getSupportFragmentManager()
				.beginTransaction();
		// A restored fragment is already added and only needs showing; adding it again would fail.
		if (this.mLeftFragment.isAdded()) {
			tx.show(this.mLeftFragment);
		} else {
			tx.add(R.id.ugt_left_container, this.mLeftFragment);
		}
		// Unlike commit, this does not throw after state is saved, though the change can then be
		// lost on restore.
		tx.commitAllowingStateLoss();
	}
	
	@Override
	public void onClick(View v) {
		if (v == this.mBackBtn) {
			finishActivity();
		} else if (v == this.mPreviewBtn) {
			
		}
	}
	
	private void finishActivity() {
		// With super_create the caller gets RESULT_OK and an empty refUrl; otherwise it gets the
		// default RESULT_CANCELED.
		if (this.mIsSuperCreate) {
			Intent intent = new Intent();
			intent.putExtra("refUrl", "");
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		finishActivity();
	}

	@Override
	public void bridgeImageShow(Bitmap bitmap) {
		
	}

	@Override
	public void bridgeFragmentShow(UGTRightFragment fragment) {
		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
		// The previously shown fragment is hidden; fragments already added are only shown again.
		if (this.mCurrentRightFragment != null && this.mCurrentRightFragment != fragment) {
			tx.hide(this.mCurrentRightFragment);
		}
		// Recorded before committing so the next call knows which fragment to hide.
		this.mCurrentRightFragment = fragment;
		if (fragment.isAdded()) {
			tx.show(fragment);
		} else {
			tx.add(R.id.ugt_right_container, fragment);
		}
		tx.commitAllowingStateLoss();
	}

}
