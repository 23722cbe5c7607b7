/*
 * Shows the same three choices as the add-user dialog, but as a pop-up window. It fills its parent
 * with a half-transparent black background (#80000000, alpha 0x80). A tap on a choice, on cancel,
 * or on the content's root outside the rows dismisses the pop-up, and the two add choices then
 * call the listener. The views are looked up in the constructor, right after the content view is
 * set.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;

public class SuperUsersAddView extends PopupWindow implements 
				View.OnClickListener{
	private Context mContext;
	private OnItemSelectedListener mListener;
	private TextView fromContactTv, fromAddContactTv, cancelTv;
	
	public SuperUsersAddView(Context context, OnItemSelectedListener listener) {
		super(context);
		this.mContext = context;
		this.mListener = listener;
		initPopWindow();
		initViews();
	}
	
	private void initPopWindow() {
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.v4_popupwindow_user_add_selecte, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable, so the pop-up takes key and touch input while shown.
		setFocusable(true);
		
		setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
		setAnimationStyle(R.style.AddUserAndGroupAnimator);
		update();
		
	}
	
	private void initViews() {
		fromContactTv = (TextView) getContentView().findViewById(R.id.add_from_contact_tv);
		fromAddContactTv = (TextView) getContentView().findViewById(R.id.add_from_add_contact);
		cancelTv = (TextView) getContentView().findViewById(R.id.cancel);
		
		fromContactTv.setOnClickListener(this);
		fromAddContactTv.setOnClickListener(this);
		cancelTv.setOnClickListener(this);
		// A tap that lands on the root rather than on a row reaches this listener and closes the
		// pop-up; taps on a row go to that row's own listener.
		getContentView().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// No double-click check here. Each tap dismisses first, then calls the listener if one is
		// set.
		if (v == fromContactTv) {
			dismiss();
			if (mListener != null) {
				mListener.addFromContact();
			}
		}else if (v == fromAddContactTv) {
			dismiss();
			if (mListener != null) {
				mListener.addOther();
			}
		}else if (v == cancelTv) {
			dismiss();
		}else if (v == getContentView()) {
			dismiss();
		}
	}

	public interface OnItemSelectedListener {
		void addFromContact();
		void addOther();
	}
}
