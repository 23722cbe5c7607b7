/*
 * Gesture listener that lets one EditText be dragged inside a reference view and edited with a
 * single tap. onDown records the reference view's size and the raw touch point, drops focus and
 * hides the keyboard. onScroll moves the EditText by the raw change since the last event, clamps
 * it to the reference bounds and stores the new edges for getMargins. onSingleTapConfirmed
 * restores focus, puts the cursor at the end and shows the keyboard. onDown has to run before
 * onScroll so the bounds and last point are set.
 */
package com.ralrano.model.ugt;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UGTEditGestureListener extends GestureDetector.SimpleOnGestureListener {

	private Context mContext;

	private EditText mEditText;
	
	private View mReferView; // 参考画板

	private int mLastX;
	private int mLastY;
	private int mMaxWidth;
	private int mMaxHeight;

	/**
	 * Left, top, right and bottom from the last drag; all -1 until onScroll has run once.
	 */
	private int[] mMargins = new int[] { -1, -1, -1, -1 };

	public UGTEditGestureListener(Context context, EditText editView, View referView) {
		mContext = context;
		mEditText = editView;
		mReferView = referView;
	}



	/**
	 * 单击模式，触发EditText获取光标，并显示输入法
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		try {
			mEditText.setFocusable(true);
			mEditText.setFocusableInTouchMode(true);
			mEditText.requestFocus();
			mEditText.setSelection(mEditText.length());
			
			showSoftInput();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return true;
	}

	/**
	 * 按下模式
	 * 取消EditText获取光标，并隐藏输入法
	 * 初始化最大宽度与最大高度
	 * 记录按下时刻光标的横纵坐标
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		try {
			mMaxWidth = mReferView.getWidth();
			mMaxHeight = mReferView.getHeight();

			mLastX = (int) e.getRawX();
			mLastY = (int) e.getRawY();

			// Dropping focus on every press keeps a drag from opening the keyboard; a confirmed
			// single tap turns focus back on.
			mEditText.setFocusable(false);
			mEditText.setFocusableInTouchMode(false);
			
			hideSoftInput();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return true;
	}

	/**
	 * 滑动模式，改变EditText的x、y、r、b四个边的坐标，达到拖拽的效果
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		try {
			// Raw screen coordinates are used because the EditText moves under the finger; last X
			// 100 and current X 130 move it 30 pixels right.
			int dx = (int) e2.getRawX() - mLastX;
			int dy = (int) e2.getRawY() - mLastY;

			int l = mEditText.getLeft() + dx;
			int t = mEditText.getTop() + dy;
			int right = mEditText.getRight() + dx;
			int bottom = mEditText.getBottom() + dy;

			// Each clamp keeps the size: a left edge of -12 becomes 0 and right becomes the width;
			// the right and bottom checks run later, so they win when the EditText is larger than
			// the reference view.
			if (l < 0) {
				l = 0;
				right = l + mEditText.getWidth();
			}
			if (right > mMaxWidth) {
				right = mMaxWidth;
				l = right - mEditText.getWidth();
			}
			if (t < 0) {
				t = 0;
				bottom = t + mEditText.getHeight();
			}
			if (bottom > mMaxHeight) {
				bottom = mMaxHeight;
				t = bottom - mEditText.getHeight();
			}
			mEditText.layout(l, t, right, bottom);
			
			mMargins[0] = l;
			mMargins[1] = t;
			mMargins[2] = right;
			mMargins[3] = bottom;
			
			// Updated after layout so the next scroll measures only the new movement.
			mLastX = (int) e2.getRawX();
			mLastY = (int) e2.getRawY();
			
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return true;
	}
	
	public int[] getMargins() {
		return mMargins;
	}
	
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides only when the input method is active for this EditText.
		if (null != imm && imm.isActive(mEditText)) {
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}
	
	private void showSoftInput() {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != imm) {
			imm.showSoftInput(mEditText, 0);
		}
	}

}
