/*
 * Shows a bottom-anchored, title-less dialog with two group actions and a cancel option. It reuses
 * the member-detail layout but gives two of its rows new labels. A tap dismisses the dialog and
 * then calls deleteGroup or AddMembers on the listener. The views are looked up only after
 * onCreate sets the layout, and the Context must be an Activity.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;

/**
 * 以弹出对话框的形式显示选择项。
 */
public class SuperUserGroupManagerDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
	/**
	 * Cast to Activity in onCreate to read the display width.
	 */
	private Context mContext;
	private OnItemSelectedListener mListener;
	private TextView mDeleteTv, mEditGroupTv, mCancelTv;
	
	public SuperUserGroupManagerDialog(Context context, OnItemSelectedListener listener) {
		super(context);
		this.mContext = context;
		this.mListener = listener;
	}
	
	private void initViews() {
		mDeleteTv = (TextView) findViewById(R.id.delete);
		mEditGroupTv = (TextView) findViewById(R.id.edit_group);
		mCancelTv = (TextView) findViewById(R.id.cancel);
		
		mDeleteTv.setOnClickListener(this);
		mEditGroupTv.setOnClickListener(this);
		mCancelTv.setOnClickListener(this);
		
		// The row with id delete is relabelled as "add more", and the row with id edit_group as
		// "delete". onClick follows these labels, not the field names.
		mDeleteTv.setText(ralrano.core.R.string.super_user_group_add_more);
		mEditGroupTv.setText(ralrano.core.R.string.super_user_group_delete);
	}

	@Override
	public void onClick(View v) {
		// Fast repeat taps are dropped. Each action dismisses the dialog first, then notifies the
		// listener if one is set.
		if (!GKUtils.isFastDoubleClick()) {
			// The edit_group row carries the delete label, so it calls deleteGroup.
			if (v == mEditGroupTv) {
				this.dismiss();
				if (mListener != null) {
					mListener.deleteGroup();
				}
			}else if (v == mDeleteTv) {
				this.dismiss();
				if (mListener != null) {
					mListener.AddMembers();
				}
			}else if (v == mCancelTv) {
				this.dismiss();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉系统默认的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_new_popupwindow_user_detaile_more);
		setCanceledOnTouchOutside(true);
		// 设置窗口的大小及位置
		int screenWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
		WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = screenWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT; 
		Window w = getWindow();
		w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		w.setAttributes(params);
		w.setGravity(Gravity.BOTTOM);
		w.setWindowAnimations(R.style.AddUserAndGroupAnimator);
		// 添加视图
		initViews();
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// True only for the back key's up event (4 and 1), which consumes it; all other keys pass
		// through.
		return 4 == keyCode && 1 == event.getAction();
	}
	
	public interface OnItemSelectedListener {
		void deleteGroup();
		void AddMembers();
	}
}
