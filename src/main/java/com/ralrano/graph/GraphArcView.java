/*
 * Draws a 270-degree gauge: a grey track arc, the current value as centred text, and a coloured
 * progress arc over the track whose length is proportional to value over maximum. The setters are
 * synchronized and setTeiValue posts a redraw, so values can be set from any thread. onDraw paints
 * track, text, then progress, so the progress lies on top. The track and text steps share mPaint,
 * and each one resets the properties it uses.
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

import com.ralrano.utils.GeneralTools;

public class GraphArcView extends View {
	
	private Context mContext;

	private int mStrokeWidth = 10;

	private Paint mPaint;

	private Paint mProgressPaint;

	/**
	 * Angles run clockwise from three o'clock, so starting at 135 and sweeping 270 leaves a
	 * 90-degree gap at the bottom.
	 */
	private float mStartAngle = 135;

	private float mSweepAngle = 270;

	private float mTeiValue = 0; // 当前值
	private int mTeiMaxValue = 100; // 最大值

	private SweepGradient mSweepGradient = null;

	/**
	 * Given no positions, SweepGradient spaces these colours evenly around the circle.
	 */
	private int[] mSweepColors = new int[] { Color.RED, Color.RED,
			Color.GREEN, Color.GREEN, Color.BLUE, Color.BLUE, Color.BLUE };

	public GraphArcView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		mPaint = new Paint();
		mProgressPaint = new Paint();
	}

	public synchronized float getTeiValue() {
		return mTeiValue;
	}

	public synchronized void setTeiValue(float teiValue) {
		if (teiValue < 0) {
			throw new IllegalArgumentException("tei value can not less than 0");
		} 
		
		// Values above the maximum are clamped: with max 100, an input of 130 stores 100.
		if(teiValue > mTeiMaxValue){
			teiValue = mTeiMaxValue;
		}
		
		if (teiValue <= mTeiMaxValue) {
			this.mTeiValue = teiValue;
			postInvalidate();
		}
	}

	public synchronized int getTeiMaxValue() {
		return mTeiMaxValue;
	}

	public synchronized void setTeiMaxValue(int maxValue) {
		if (maxValue < 0) {
			throw new IllegalArgumentException("tei max value can not less than 0");
		} 
		this.mTeiMaxValue = maxValue;
	}

	public GraphArcView(Context context) {
		this(context, null);
	}

	public GraphArcView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawArcShape(canvas);
		drawArcText(canvas);
		drawArcProgress(canvas);
	}

	private void drawArcShape(Canvas canvas) {
		mPaint.setColor(Color.parseColor("#dddddd"));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setAntiAlias(true);
		// Inset by half the stroke so the stroke stays inside the view.
		RectF rect = new RectF(mStrokeWidth/2, mStrokeWidth/2, getHeight()
				- mStrokeWidth/2, getWidth()
				- mStrokeWidth/2);

		canvas.drawArc(rect, mStartAngle, mSweepAngle, false, mPaint);
	}

	private void drawArcText(Canvas canvas) {
		float textSize = getWidth() * 0.32f;
		mPaint.setStrokeWidth(0);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(textSize);

		// 设置字体格式
		Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaNeueLTPro-UltLt.otf");
		mPaint.setTypeface(font);

		float value = mTeiValue;

		// Float-to-string conversion shows 50 as 50.0, and the measured width centres it
		// horizontally.
		float textLen = mPaint.measureText(value + "");

		float fontOriWidth = getWidth() / 2 - textLen / 2;

		// The baseline is a third of the text size below the middle, which roughly centres the
		// digits; both axes are measured from the width.
		float fontOriHeight = getWidth() / 2 + textSize / 3;

		canvas.drawText(value + "", fontOriWidth, fontOriHeight, mPaint);

		if(GeneralTools.isZh(mContext)){
			mPaint.setTextSize(getWidth() * 0.06f);
			canvas.drawText("分", fontOriWidth + textLen, fontOriHeight, mPaint);
		}
	}

	private void drawArcProgress(Canvas canvas) {
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(mStrokeWidth);
		mProgressPaint.setAntiAlias(true);
		RectF rect = new RectF(mStrokeWidth/2, mStrokeWidth/2, getHeight()
				- mStrokeWidth/2, getWidth()
				- mStrokeWidth/2);

		mSweepGradient = new SweepGradient(getWidth() / 2, getWidth() / 2,
				mSweepColors, null);

		Matrix matrix = new Matrix();

		// Rotating by 90 degrees moves the gradient's start from three o'clock to the bottom gap,
		// so the colours run in order along the arc.
		matrix.setRotate(90, getWidth() / 2, getWidth() / 2);

		mSweepGradient.setLocalMatrix(matrix);

		mProgressPaint.setShader(mSweepGradient);

		// Value 50 with max 100 sweeps 135 of the 270 degrees.
		canvas.drawArc(rect, mStartAngle, mSweepAngle * mTeiValue / mTeiMaxValue,
				false, mProgressPaint);
	}
}
