/*
 * Shows a full-width dialog along the bottom of the screen with cyclic year, month and day wheels.
 * The wheels start at today's date, and the picked date is reported to a listener. onCreate calls
 * initDatas before initViews because initDatas sets the static END_YEAR, which the year adapter
 * reads. bindViews then adds listeners that rebuild the day adapter with 28 to 31 entries when the
 * year or month changes. Wheel indexes start at zero, so confirm adds START_YEAR to the year index
 * and 1 to the month and day indexes.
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
import com.ralrano.views.wheelview.NumericWheelAdapter;
import com.ralrano.views.wheelview.OnWheelChangedListener;
import com.ralrano.views.wheelview.WheelView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DatePickDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
	/**
	 * Months with 31 days, stored as strings and matched against String.valueOf of the month
	 * counted from 1; a month in neither list (only 2) goes to the leap-year check.
	 */
	protected final static String[] monthsBig = new String[] { "1", "3", "5",
		"7", "8", "10", "12" };
	protected final static String[] monthsLittle = new String[] { "4", "6",
		"9", "11" };

	protected final static List<String> monthsBitList = Arrays
			.asList(monthsBig);
	protected final static List<String> monthsLittleList = Arrays
			.asList(monthsLittle);

	/**
	 * Static and shared by every instance. Year wheel index 0 stands for 1969, so 2024 sits at
	 * index 55. END_YEAR is overwritten in initDatas before the wheel is built.
	 */
	protected static int START_YEAR = 1969, END_YEAR = 1969;
	/**
	 * Number of years after the current one that the year wheel offers.
	 */
	protected static int END_YEAR_GROW = 10;
	
	protected WheelView mWheelYear;
	protected WheelView mWheelMonth;
	protected WheelView mWheelDay;
	protected TextView mCancelTv;
	protected TextView mConfirmTv;
	protected DatePickDialogListener mListener;

	private Context mContext;
	
	public DatePickDialog(Context context, DatePickDialogListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
	}

	private void initViews() {
		mWheelYear = (WheelView)findViewById(R.id.wv_year);
		mWheelMonth = (WheelView)findViewById(R.id.wv_month);
		mWheelDay = (WheelView)findViewById(R.id.wv_day);
		mCancelTv = (TextView)findViewById(R.id.cancel_tv);
		mConfirmTv = (TextView)findViewById(R.id.confirm_tv);
		
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH runs 0 to 11, which matches the month wheel index directly.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		mWheelYear.setCyclic(true);
		mWheelYear.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		mWheelYear.setLabel(mContext.getString(ralrano.core.R.string.year));
		// The index is the offset from START_YEAR, e.g. 2024 - 1969 = 55.
		mWheelYear.setCurrentItem((year - START_YEAR));
		
		mWheelMonth.setCyclic(true);
		mWheelMonth.setAdapter(new NumericWheelAdapter(1, 12,"%02d"));
		mWheelMonth.setLabel(mContext.getString(ralrano.core.R.string.month));
		mWheelMonth.setCurrentItem(month);

		// Calendar.MONTH 从0开始,需加1后与月份表比较
		if (monthsBitList.contains(String.valueOf(month + 1))) {
			mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (monthsLittleList.contains(String.valueOf(month + 1))) {
			mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400; 2024 and
			// 2000 give 29 days, 1900 gives 28.
			if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0))
				mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
			else
				mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
		}

		mWheelDay.setLabel(mContext.getString(ralrano.core.R.string.day));
		// Day indexes start at zero, so the 15th is index 14.
		mWheelDay.setCurrentItem(day-1);
	}
	
	protected void bindViews() {
		mCancelTv.setOnClickListener(this);
		mConfirmTv.setOnClickListener(this);
		// Changing the year matters only for February, but the day adapter is rebuilt for every
		// month. The day wheel's selected index is moved back if it lies past the new last day.
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Only February depends on the year; the month is taken from the month wheel's
				// current index plus 1, and newValue is turned back into a year, e.g. 55 gives
				// 2024.
				int year_num = newValue + START_YEAR;
				if (monthsBitList.contains(String.valueOf(mWheelMonth
						.getCurrentItem() + 1))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (monthsLittleList.contains(String
						.valueOf(mWheelMonth.getCurrentItem() + 1))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((year_num % 4 == 0) && (year_num % 100 != 0))
							|| (year_num % 400 == 0))
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
					else
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		};

		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue starts at zero, so index 1 becomes 2 and falls through to the leap-year
				// check.
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (monthsBitList.contains(String.valueOf(month_num))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (monthsLittleList.contains(String
						.valueOf(month_num))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					// The year comes from the year wheel's current index, e.g. index 31 gives
					// 2000, which is divisible by 400, so 29 days.
					if (((mWheelYear.getCurrentItem() + START_YEAR) % 4 == 0 && (mWheelYear
							.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (mWheelYear.getCurrentItem() + START_YEAR) % 400 == 0)
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
					else
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		};

		mWheelYear.addChangingListener(wheelListener_year);
		mWheelMonth.addChangingListener(wheelListener_month);
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick())
			return;
		// Both branches dismiss before calling the listener; the wheel indexes can still be read
		// afterwards because the views remain.
		if (v == mCancelTv) {
			dismiss();
			if(mListener != null)
				mListener.cancel();
		} else if (v == mConfirmTv) {
			dismiss();
			if(mListener != null) {
			 	// Example: indexes 55, 1 and 28 give 2024, 2 and 29.
			 	int year = mWheelYear.getCurrentItem()+START_YEAR;
			 	int month = mWheelMonth.getCurrentItem()+1;
			 	int day = mWheelDay.getCurrentItem()+1;
			 	 mListener.confirm(year,month,day);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes before setContentView, because the platform rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
		this.setContentView(R.layout.v4_date_pick);
		// Touching outside closes the dialog without calling mListener.cancel, which only the
		// cancel text triggers.
		setCanceledOnTouchOutside(true);
		
		// The context must be an Activity or this cast throws; the dialog takes the full screen
		// width and its content's height.
		int screenWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.width = screenWidth;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		Window w = this.getWindow();
		// A fully transparent background plus bottom gravity makes the layout appear as a sheet
		// along the bottom edge.
		w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		w.setAttributes(attributes);
		w.setGravity(Gravity.BOTTOM);	
		w.setWindowAnimations(R.style.AddUserAndGroupAnimator);
		
		// The order matters: END_YEAR must be set before initViews builds the year adapter, and
		// the views must exist before bindViews attaches listeners.
		initDatas();
		initViews();
		bindViews();
	}
	
	protected void initDatas(){
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// In 2024, for example, END_YEAR becomes 2034, so the wheel spans 1969 to 2034. Every
		// dialog recomputes it because the field is static.
		END_YEAR = END_YEAR_GROW+year;
	}
	
	public interface DatePickDialogListener {
		public void cancel();
		/**
		 * Receives a calendar year and a month and day that both count from 1.
		 */
		public void confirm(int year, int month, int day);
	}
	
	public static interface OnDialogCancelListener{
		public void onCancel();
	}
}
