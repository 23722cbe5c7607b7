/*
 * Draws a pie chart of four percentages on a white background. It paints a light grey full disc,
 * then one coloured slice per percentage laid clockwise from three o'clock, then a bitmap over the
 * middle so the pie reads as a ring. setScales stores the four values in order and posts a redraw.
 * Until setScales is called, all slices are zero and only the grey disc shows.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galnotec.phone.lenovo.los.R;

public class GraphDountChart extends View {
	
	private final int mPadding = 10;
	
	private final int mShellRadius = 0;
	
	private Paint mArcPaint;
	
	private Paint mLabelPaint;
	
	private Bitmap mCenterBm = null;
	
	private final float[] mScales = {0, 0, 0, 0};
	
	private final int[] mColors = {
			Color.parseColor("#e70834"), Color.parseColor("#f87340"), Color.parseColor("#d1c4c1"), Color.parseColor("#999999")
	};

	public GraphDountChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mArcPaint = new Paint();
		this.mArcPaint.setAntiAlias(true);
		
		this.mLabelPaint = new Paint();
		this.mLabelPaint.setColor(Color.WHITE);
		this.mLabelPaint.setTextSize(20);
	}
	
	public GraphDountChart(Context context) {
		this(context, null);
	}
	public GraphDountChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		drawArcShell(canvas); // drawing outer frame
		drawArcScale(canvas); // drawing sub-region
		drawCircleCentre(canvas);
	}
	
	private void drawArcShell(Canvas canvas)
	{
        mArcPaint.setColor(Color.parseColor("#e5e5e5"));
        mArcPaint.setStrokeWidth(0);
        // The disc sits inside the 10-pixel padding; stroke width 0 with the paint's default fill
        // style fills it.
        RectF shellRF = new RectF(mPadding, mPadding, getHeight()-mPadding, getWidth()-mPadding);
        canvas.drawArc(shellRF, 0, 360, true, mArcPaint);
	}
	
	private void drawArcScale(Canvas canvas)
	{
		
		int left = mPadding + 0;
		int top = mPadding + 0;
		int right = getHeight() - mPadding + 0;
		int bottom = getWidth() - mPadding + 0;
        RectF scaleRF = new RectF(left, top, right, bottom);
        float arcLen = 0;
        for(int i = 0; i < mScales.length; i++){
        	// Converts percent to degrees, rounded to two decimals: 25 gives 90.0 and 33.333 gives
        	// 120.0.
        	float angle = 360 * (mScales[i] / 100);
        	angle = Math.round(angle * 100) / (float)100;
        	
            mArcPaint.setColor(mColors[i]);
            canvas.drawArc(scaleRF, arcLen, angle, true, mArcPaint);
            // Each slice starts where the previous one ended; if the four values sum below 100,
            // the remaining gap shows the grey disc.
            arcLen += angle;
        }
	}
	
	private void drawCircleCentre(Canvas canvas){
		if(mCenterBm != null){
			mCenterBm.recycle();
		}
		
		// The bitmap is decoded on every draw, and the previous one is recycled first.
		mCenterBm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_v4_graph_dount_inner_bg);
		
		// The inset is 30 percent of half the width plus the padding: width 300 gives 55 pixels on
		// each side.
		int margin = (int) ((getWidth()/2) * 0.3f) + mPadding;
		
        Rect rect = new Rect(0, 0, mCenterBm.getWidth(), mCenterBm.getHeight());
        
        canvas.drawBitmap(mCenterBm, rect,
        		new Rect(margin, margin, getWidth() - margin, getHeight() - margin), null);
        
	}
	
	public void setScales(float scales1, float scales2, float scales3, float scales4){
		int index = 0;
		this.mScales[index++] = scales1;
		this.mScales[index++] = scales2;
		this.mScales[index++] = scales3;
		this.mScales[index] = scales4;
		
		postInvalidate();
	}
	
}
