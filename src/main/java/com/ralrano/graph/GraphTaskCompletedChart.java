/*
 * Shows task completion shares on a stock ProgressBar layered over a color background. A share
 * equal to getMax() turns the whole bar gray, red or a second gray and clears both layers.
 * Otherwise expired drives primary progress and expired plus uncompleted drives secondary
 * progress, so red shows for the completed remainder.
 */
package com.ralrano.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galnotec.phone.lenovo.los.R;

@SuppressLint("ResourceAsColor")
public class GraphTaskCompletedChart extends ProgressBar {
	
	public GraphTaskCompletedChart(Context context) {
		this(context, null);
	}
	public GraphTaskCompletedChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public GraphTaskCompletedChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(R.color.general_red);
	}
	
	/**
	 * 设置任务完成情况的值
	 * @param unCompleted：未完成
	 * @param completed：已完成
	 * @param expried：已过期
	 */
	@SuppressLint("ResourceAsColor")
	public void setUserLivenessValue (int unCompleted, int completed, int expried) {	
		// Red is set first so each branch below starts from it.
		setBackgroundResource(R.color.general_red);
		if(unCompleted == getMax()) {
			setBackgroundResource(R.color.general_gray);
			setProgress(0);
			setSecondaryProgress(0);
		}
		else if (completed == getMax()) {
			setBackgroundResource(R.color.general_red);
			setProgress(0);
			setSecondaryProgress(0);
		}
		else if(expried == getMax()) {
			setBackgroundResource(R.color.general_gray2);
			setProgress(0);
			setSecondaryProgress(0);
		}
		else if(unCompleted == 0) {
			setProgress(expried);
			setSecondaryProgress(0);
		}
		else if(completed == 0) {
			setProgress(expried);
			setSecondaryProgress(expried + unCompleted);
		}
		else if(expried == 0) {
			setProgress(0);
			setSecondaryProgress(unCompleted);
		}
		else {
			// For example, with max 100, expired 20 and uncompleted 30, primary is 20 and
			// secondary is 50, leaving 50 of red background.
			setProgress(expried);
			setSecondaryProgress(expried + unCompleted);
		}
	}
	
}
