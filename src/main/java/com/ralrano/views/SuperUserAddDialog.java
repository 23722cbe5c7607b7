/*
 * Shows a title-less dialog at the bottom of the screen with three choices: add from contacts, add
 * another way, or cancel. Each choice dismisses the dialog, and the first two then call the
 * matching listener method. Its views exist only after onCreate has set the layout, and the
 * Context must be an Activity for the width lookup.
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
public class SuperUserAddDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

	/**
	 * Cast to Activity in onCreate, so any other Context throws there.
	 */
	private Context mContext;
	private OnItemSelectedListener mListener;
	private TextView fromContactTv, fromAddContactTv, cancelTv;
	
	public SuperUserAddDialog(Context context, OnItemSelectedListener listener) {
		super(context);
		this.mContext = context;
		this.mListener = listener;
	}

	private void initViews() {
		fromContactTv = (TextView) findViewById(R.id.add_from_contact_tv);
		fromAddContactTv = (TextView) findViewById(R.id.add_from_add_contact);
		cancelTv = (TextView) findViewById(R.id.cancel);
		
		fromContactTv.setOnClickListener(this);
		fromAddContactTv.setOnClickListener(this);
		cancelTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored while GKUtils reports a fast double click. The dialog is dismissed
		// before the listener runs.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == fromContactTv) {
				this.dismiss();
				if (mListener != null) {
					mListener.addFromContact();
				}
			}else if (v == fromAddContactTv) {
				this.dismiss();
				if (mListener != null) {
					mListener.addOther();
				}
			}else if (v == cancelTv) {
				this.dismiss();
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉系统默认的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_popupwindow_user_add_selecte);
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

	/**
	 * Consumes only the release of the back key (KEYCODE_BACK 4, ACTION_UP 1); every other key
	 * event is passed on.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		//按下返回键
		 return 4 == keyCode && 1 == event.getAction();
	}

	public interface OnItemSelectedListener {
		void addFromContact();
		void addOther();
	}
}
