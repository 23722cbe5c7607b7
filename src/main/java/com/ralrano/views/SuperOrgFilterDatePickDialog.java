/*
 * Adds a date-picker dialog on top of DatePickDialog. It sets the last year to 2099 and rebuilds
 * the day wheel whenever the year or month wheel changes. Each rebuild gives the days 1–31 or 1–30
 * for months in monthsBitList or monthsLittleList, and otherwise 1–29 or 1–28 depending on whether
 * the year is a leap year.
 */
package com.ralrano.views;

import android.content.Context;

import com.ralrano.views.wheelview.NumericWheelAdapter;
import com.ralrano.views.wheelview.OnWheelChangedListener;
import com.ralrano.views.wheelview.WheelView;

public class SuperOrgFilterDatePickDialog extends DatePickDialog {
	
	public SuperOrgFilterDatePickDialog(Context context,
			DatePickDialogListener listener) {
		super(context, listener);
	}

	/**
	 * super.initDatas is not called, so END_YEAR is the only value set here.
	 */
	@Override
	protected void initDatas() {
		
		END_YEAR = 2099;
	}

	@Override
	protected void bindViews() {
		
		// The dialog itself handles the clicks on cancel and confirm.
		mCancelTv.setOnClickListener(this);
		mConfirmTv.setOnClickListener(this);
		// 添加change事件
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Wheel index 0 stands for START_YEAR. The month is read from the month wheel's
				// index plus 1, as a string, to match the month lists.
				int year_num = newValue + START_YEAR;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (monthsBitList.contains(String.valueOf(mWheelMonth
						.getCurrentItem() + 1))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (monthsLittleList.contains(String.valueOf(mWheelMonth
						.getCurrentItem() + 1))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					// Gregorian leap rule: 2024 gives 29 days, 1900 (divisible by 100 but not 400)
					// gives 28, and 2000 (divisible by 400) gives 29.
					if ((year_num % 4 == 0 && year_num % 100 != 0)
							|| year_num % 400 == 0) {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}
		};
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Month indices run from 0, so index 1 is month 2, which falls through to the
				// leap-year test.
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (monthsBitList.contains(String.valueOf(month_num))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (monthsLittleList.contains(String.valueOf(month_num))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((mWheelYear.getCurrentItem() + START_YEAR) % 4 == 0 && (mWheelYear
							.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (mWheelYear.getCurrentItem() + START_YEAR) % 400 == 0) {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}
		};
		
		// The listeners only replace the day wheel's range; they do not move its current item.
		mWheelYear.addChangingListener(wheelListener_year);
		mWheelMonth.addChangingListener(wheelListener_month);
	}


	
}
