/*
 * Shows three user shares on a stock ProgressBar. When one share is 100, the bar becomes a solid
 * red, orange or gray background and both progress layers are cleared. Otherwise the not-active
 * share sets primary progress and the active share sets secondary progress. The constructors chain
 * to the three-argument one, which starts the bar with the orange background.
 */
package com.ralrano.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galnotec.phone.lenovo.los.R;

public class GraphLivenessChart extends ProgressBar {
	
	public GraphLivenessChart(Context context) {
		this(context, null);
	}
	public GraphLivenessChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public GraphLivenessChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(R.drawable.ic_v4_graph_liveness_color_orange);
	}
	
	/**
	 * 设置用户活跃值
	 * @param liveness ：活跃用户
	 * @param general：一般用户
	 * @param notactive：不活跃用户
	 */
	public void setUserLivenessValue (int liveness, int general, int notactive) {	
		if(liveness == 100)
		{
			setBackgroundResource(R.drawable.ic_v4_graph_liveness_color_red);
			setProgress(0);
			setSecondaryProgress(0);
		}
		else if (general == 100)
		{
			setBackgroundResource(R.drawable.ic_v4_graph_liveness_color_orange);
			setProgress(0);
			setSecondaryProgress(0);
		}
		else if(notactive == 100)
		{
			setBackgroundResource(R.drawable.ic_v4_graph_liveness_color_gray);
			setProgress(0);
			setSecondaryProgress(0);
		}
		else if(liveness == 0)
		{
			// This is reached only when no share is 100, since the checks run in order. From here
			// down the background stays as last set. For example, (0, 60, 40) shows 40 as primary
			// progress and no secondary progress.
			setProgress(notactive);
			setSecondaryProgress(0);
		}
		else if(general == 0)
		{
			setProgress(notactive);
			setSecondaryProgress(liveness);
		}
		else if(notactive == 0)
		{
			setProgress(0);
			setSecondaryProgress(liveness);
		}
		else
		{
			setProgress(notactive);
			setSecondaryProgress(liveness);
		}
	}
	
}
