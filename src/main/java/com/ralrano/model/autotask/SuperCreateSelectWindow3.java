/*
 * Shows a full-screen choice of three buttons, reports which one was tapped to the calling
 * activity through the result Intent, and then closes. onCreate wires all three buttons to this
 * activity's onClick, which is the only place a result is set.
 */
package com.ralrano.model.autotask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;

public class SuperCreateSelectWindow3 extends BaseActivity implements View.OnClickListener {
	private Button mChoseMeberBtn;
	private Button mChoseConditionBtn;
	private Button mCancelBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_select_window3);
		// Stretches the window to fill the screen in both directions, whatever size the layout or
		// theme would give it.
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mChoseMeberBtn = (Button)findViewById(R.id.auto_task_chose_meber_btn);
		mChoseConditionBtn = (Button)findViewById(R.id.auto_task_chose_condition_btn);
		mCancelBtn = (Button)findViewById(R.id.create_cancel_btn);
		
		mChoseMeberBtn.setOnClickListener(this);
		mChoseConditionBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps that the double-click guard rejects are dropped and the activity stays open. An
		// accepted tap returns RESULT_OK with extra "index" 0, 1 or 2 for the member, condition or
		// cancel button, so cancel is also reported as OK.
		if (!GKUtils.isFastDoubleClick()) {
			Intent intent = new Intent();
			if (v == mChoseMeberBtn) {
				intent.putExtra("index", 0);
				this.setResult(Activity.RESULT_OK, intent);
			} else if (v == mChoseConditionBtn) {
				intent.putExtra("index", 1);
				this.setResult(Activity.RESULT_OK, intent);
			} else if (v == mCancelBtn) {
				intent.putExtra("index", 2);
				this.setResult(Activity.RESULT_OK, intent);
			}
			finish();
		}
	}

}
