/*
 * Shows a dimmed dialog with four buttons that report a score of 0, 1, 2 or 3 through
 * OnChoseScoreDialog. Only the two-argument constructor sets the context and listener that
 * onCreate and onClick read. Clicking a button does not dismiss the dialog; that is left to the
 * listener.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.galnotec.phone.lenovo.los.R;

/**
 * 描述：选择得分对话框
 */
public class SuperCreateChoseScoreDialog extends Dialog implements View.OnClickListener {
	
	private Button mButton0;
	private Button mButton1;
	private Button mButton2;
	private Button mButton3;
	private Context mContext;
	private OnChoseScoreDialog mDialogListener;
	
	public SuperCreateChoseScoreDialog(Context context) {
		super(context);
	}
	
	public SuperCreateChoseScoreDialog(Context context, OnChoseScoreDialog listener) {
		super(context, R.style.MPS_AlertDialogTheme);
		mContext = context;
		mDialogListener = listener;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_task_score_dialog);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.3f;
		getWindow().setAttributes(params);
		
		// The width is the screen width minus the offset dimension; for example, 1080 px minus 80
		// px gives 1000 px. The context must be an Activity, because it is cast to one to read the
		// display.
		int offSet = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
		int windowWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        getWindow().getAttributes().width = (windowWidth-offSet);
        
        mButton0 = (Button)findViewById(R.id.task_score0);
        mButton1 = (Button)findViewById(R.id.task_score1);
        mButton2 = (Button)findViewById(R.id.task_score2);
        mButton3 = (Button)findViewById(R.id.task_score3);
        
        mButton0.setOnClickListener(this);
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mButton0) {
			mDialogListener.callBack(0);
		} else if (v == mButton1) {
			mDialogListener.callBack(1);
		} else if (v == mButton2) {
			mDialogListener.callBack(2);
		} else if (v == mButton3) {
			mDialogListener.callBack(3);
		}
		
	}
	
	/**
	 * Called with the score of the clicked button, from 0 to 3.
	 */
	public interface OnChoseScoreDialog {
		public void callBack(int score);
	}

}
