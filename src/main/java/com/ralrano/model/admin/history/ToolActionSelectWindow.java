/*
 * Full-window chooser that hands an "index" back to the activity that started it: 0 for edit, 1
 * for delete, 2 for cancel. Back press also returns 2, so every choice arrives with RESULT_OK and
 * the caller tells them apart by the index.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;

public class ToolActionSelectWindow extends BaseActivity implements View.OnClickListener {

	private Button mEditBtn;
	private Button mDeleteBtn;
	private Button mCancelBtn;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_tool_select_window);
		// Stretches the window to fill the whole screen.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mEditBtn = (Button) findViewById(R.id.edit_btn);
		mDeleteBtn = (Button) findViewById(R.id.delete_btn);
		mCancelBtn = (Button) findViewById(R.id.cancel_btn);

		mEditBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		// A tap that GKUtils.isFastDoubleClick flags is ignored and the window stays open.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}

		Intent intent = new Intent();
		if (v == mEditBtn) {
			intent.putExtra("index", 0);
			setResult(RESULT_OK, intent);
		} else if (v == mDeleteBtn) {
			intent.putExtra("index", 1);
			setResult(RESULT_OK, intent);
		} else if (v == mCancelBtn) {
			intent.putExtra("index", 2);
			setResult(RESULT_OK, intent);
		}
		// Finishes after any handled tap, even from a view that is not one of the three buttons,
		// in which case no result is set.
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("index", 2);
		setResult(RESULT_OK, intent);
		finish();
	}
}
