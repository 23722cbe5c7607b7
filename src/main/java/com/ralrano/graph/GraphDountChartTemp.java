/*
 * Draws a three-slice pie with a white disc at its centre, and labels each slice with its
 * percentage. drawArcScale walks the slices clockwise from three o'clock. For each slice it calls
 * calcArcEndPointXY, which writes the label position into mTextPosX and mTextPosY, and then draws
 * the text there, so that call must precede each drawText. setValue replaces the three values and
 * posts a redraw.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GraphDountChartTemp extends View {
	
	private final int mPadding = 10;
	
	private final int mShellRadius = 3;
	
	private float mTextPosX = 0;
	private float mTextPosY = 0;
	
	private Paint mArcPaint;
	
	private Paint mLabelPaint;
	
	/**
	 * These default percentages are shown until setValue is called.
	 */
	private final float[] mScales = {33, 36, 31};
	
	private final int[] mColors = {
			Color.parseColor("#e70834"), Color.parseColor("#f87340"), Color.parseColor("#d1c4c1")
	};

	public GraphDountChartTemp(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mArcPaint = new Paint();
		this.mArcPaint.setAntiAlias(true);
		
		this.mLabelPaint = new Paint();
		this.mLabelPaint.setColor(Color.WHITE);
		this.mLabelPaint.setTextSize(30);
	}
	
	public GraphDountChartTemp(Context context) {
		this(context, null);
	}
	public GraphDountChartTemp(Context context, AttributeSet attrs) {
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
        mArcPaint.setStrokeWidth(mShellRadius);
        RectF shellRF = new RectF(mPadding, mPadding, getHeight()-mPadding, getWidth()-mPadding);
        canvas.drawArc(shellRF, 0, 360, true, mArcPaint);
	}
	
	private void drawArcScale(Canvas canvas)
	{
		
		int left = mPadding + mShellRadius;
		int top = mPadding + mShellRadius;
		int right = getHeight() - mPadding - mShellRadius;
		int bottom = getWidth() - mPadding - mShellRadius;
        RectF scaleRF = new RectF(left, top, right, bottom);
        float arcLen = 0;
        for(int i = 0; i < mScales.length; i++){
        	float angle = 360 * (mScales[i] / 100);
        	// Converts percent to degrees, rounded to two decimals: 33 gives 118.8.
        	angle = Math.round(angle * 100) / (float)100;
        	
            mArcPaint.setColor(mColors[i]);
            canvas.drawArc(scaleRF, arcLen, angle, true, mArcPaint);
            
            // Halved with integer division. The label sits at three quarters of this radius along
            // the slice's middle angle: height 413 gives radius 200, label radius 150 and, for the
            // first default slice, angle 59.4.
            float radius = (getHeight() - mPadding - mShellRadius) / 2;
            calcArcEndPointXY(this.getWidth()/2, this.getHeight()/2, radius - (radius / 2) / 2, angle / 2 + arcLen);
            // Float.toString makes the default 33 read as 33.0%.
            String text = Float.toString(mScales[i]) + "%";
            
            float offset = getAdustPaddingSize(arcLen, text);
            
            canvas.drawText(text, mTextPosX + offset, mTextPosY, mLabelPaint);
            arcLen += angle;
        }
	}
	
	private float getAdustPaddingSize(float arcLen, String text){
		float offset = 0;
		float textPadding = 10;
		
		float charwidth = mLabelPaint.measureText(text);
		
		// The side is chosen by the slice's start angle. From 0 to 90, or above 207, the text ends
		// 10 pixels left of the point; otherwise it starts 10 pixels right of it.
		if((arcLen > 103.5 * 2 && arcLen <= 360) || (arcLen <= 90 && arcLen >= 0)){
			offset = -textPadding - charwidth;
		} else {
			offset = textPadding;
		}
		
		return offset;
	}
	
	private void drawCircleCentre(Canvas canvas){
        mArcPaint.setColor(Color.WHITE);
        mArcPaint.setStrokeWidth(3);
        // This white disc covers the middle quarter of the view: width 400 spans 150 to 250.
        RectF shellRF = new RectF(this.getWidth() * 3.0f / 8.0f, this.getHeight() * 3.0f / 8.0f,
        		                  this.getHeight() * 5.0f / 8.0f, this.getWidth() * 5.0f / 8.0f);
        canvas.drawArc(shellRF, 0, 360, true, mArcPaint);
	}
	
	public void setValue(float[] valuse){
		// Arrays of any other length are ignored without a redraw; a null array throws
		// NullPointerException when its length is read.
		if(valuse.length == mScales.length){
			for(int i = 0; i < valuse.length; i++){
				this.mScales[i] = valuse[i];
			}
			
			postInvalidate();
		}
		
	}
	
    /**
     * Every branch gives x = cirX + radius times cos(angle) and y = cirY + radius times
     * sin(angle). Because y grows downward, matching the clockwise angles of drawArc, 90 degrees
     * lands straight below the centre.
     */
    private void calcArcEndPointXY(float cirX, float cirY, float radius, float cirAngle) {
        //将角度转换为弧度
        float arcAngle = (float)(Math.PI * cirAngle / 180.0);
        if (cirAngle < 90) {
        	mTextPosX = cirX + (float) Math.cos(arcAngle) * radius;
        	mTextPosY = cirY + (float) Math.sin(arcAngle) * radius;
        } else if (cirAngle == 90) {
        	mTextPosX = cirX;
        	mTextPosY = cirY + radius;
        } else if (cirAngle > 90 && cirAngle < 180) {
            arcAngle = (float)((180.0f - cirAngle) * Math.PI / 180.0);
            mTextPosX = cirX - (float)Math.cos(arcAngle) * radius;
            mTextPosY = cirY + (float)Math.sin(arcAngle) * radius;
        } else if (cirAngle == 180) {
        	mTextPosX = cirX - radius;
        	mTextPosY = cirY;
        } else if (cirAngle > 180 && cirAngle < 270) {
            arcAngle = (float)((cirAngle-180) * Math.PI / 180.0);
            mTextPosX = cirX - (float)Math.cos(arcAngle) * radius;
            mTextPosY = cirY - (float)Math.sin(arcAngle) * radius;
        } else if (cirAngle == 270) {
        	mTextPosX = cirX;
        	mTextPosY = cirY - radius;
        } else {
            arcAngle = (float)((360.0f - cirAngle) * Math.PI / 180.0);
            mTextPosX = cirX + (float)Math.cos(arcAngle) * radius;
            mTextPosY = cirY - (float)Math.sin(arcAngle) * radius;
        }
    }
}
