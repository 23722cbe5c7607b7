/*
 * Draws a circular gauge: a faint 270-degree track, a bold centered percentage label, and a
 * gradient arc whose sweep is mRatioValue over mRatioMaxValue of those 270 degrees. onDraw paints
 * them in that order, so the progress arc lies over the track. setRatioValue clamps to the current
 * maximum and posts a redraw. Each draw recomputes all geometry from the view size.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ralrano.utils.GKUtils;

public class GraphProgressView extends View {

	/**
	 * Angles run clockwise from the 3 o'clock position, so starting at 135 and sweeping 270 leaves
	 * a 90-degree gap centered at the bottom.
	 */
	private float mStartAngle = 135;
	private float mSweepAngle = 270;
	private int mRatioTextSize = 20;
	private int mRatioValue = 0;
	private int mRatioMaxValue = 100;
	private SweepGradient mSweepGradient = null;
	private int []mSweepColors = new int[] {
		   0xffff0000, 0xffff0000, 0xff00ff00, 0xff00ff00, 0xff0000ff, 0xff0000ff, 0xff0000ff
	};
	private Paint mPaint = new Paint();
	private Paint mProgressPaint = new Paint();
	
	public GraphProgressView(Context context) {
		this(context, null);
	}
	
	public GraphProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public GraphProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mRatioTextSize =  (int) GKUtils.convertDpToPixel(context, 17);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawArcShape(canvas);
		drawArcText(canvas);
		drawArcProgress(canvas);
	}

	private void drawArcShape(Canvas canvas)
	{
		float strokeWidth = getWidth() * 0.04f;
		mPaint.setColor(Color.parseColor("#4df0f0f0"));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setAntiAlias(true);
		// The rectangle is inset by half the stroke width because a stroke is centered on its
		// path. Without the inset, the outer half of the stroke would be clipped at the view edge.
		RectF mRectArc = new RectF(strokeWidth / 2.0f, strokeWidth / 2.0f,
				getHeight() - strokeWidth / 2.0f, getWidth() - strokeWidth / 2.0f);
		canvas.drawArc(mRectArc, mStartAngle, mSweepAngle, false, mPaint);
	}
	
	private void drawArcText(Canvas canvas)
	{
		mPaint.setStrokeWidth(0);
		mPaint.setColor(Color.parseColor("#3496d3"));
		mPaint.setTextSize(mRatioTextSize);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The float cast keeps the fraction: value 37 of max 50 gives 0.74 and shows 74%. Integer
        // division would give 0 and show 0%.
        int percent = (int) (((float) mRatioValue / mRatioMaxValue) * 100);
        float textWidth = mPaint.measureText(percent + "%");
        canvas.drawText(percent + "%", getWidth()/2 - textWidth/2, 
        		getWidth()/2 + mRatioTextSize/3, mPaint);
	}
	
	private void drawArcProgress(Canvas canvas)
	{
		float progressStrokeWidth = getWidth() * 0.04f;
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(progressStrokeWidth);
		mProgressPaint.setAntiAlias(true);
		RectF mRectArcProgress = new RectF(progressStrokeWidth / 2.0f, progressStrokeWidth / 2.0f,
				getHeight() - progressStrokeWidth / 2.0f, getWidth() - progressStrokeWidth / 2.0f);
		// Rotating the sweep gradient by 90 degrees around the center moves its start from 3
		// o'clock to 6 o'clock. The seven colors spread evenly from there, with red nearest the
		// arc start.
		mSweepGradient = new SweepGradient(getWidth()/2 , getWidth()/2, mSweepColors, null);
		Matrix rotateMatrix = new Matrix();
		rotateMatrix.setRotate(90, getWidth()/2 , getWidth()/2);
		mSweepGradient.setLocalMatrix(rotateMatrix);
		mProgressPaint.setShader(mSweepGradient);
		// For example, 50 of 100 sweeps 135 degrees, half of the track.
		canvas.drawArc(mRectArcProgress, mStartAngle, mSweepAngle * mRatioValue / mRatioMaxValue, 
				false, mProgressPaint);
	}
	
	public synchronized void setRatioValue(int mValue)
	{
		if(mValue < 0)
			throw new IllegalArgumentException("gei value can not less than 0");
		if(mValue > mRatioMaxValue)
			mValue = mRatioMaxValue;
		if(mValue <= mRatioMaxValue)
		{
			mRatioValue = mValue ;
			postInvalidate();
		}
	}
	
	/**
	 * This only stores the maximum and posts no redraw. setRatioValue clamps against whatever
	 * maximum is in place when it is called, so the order of these two calls matters.
	 */
	public synchronized void setRatioMaxValue(int mMaxValue)
	{
		if(mMaxValue < 0)
			throw new IllegalArgumentException("max ratio value can not less than 0");
		mRatioMaxValue = mMaxValue;
	}
}
