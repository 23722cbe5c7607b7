/*
 * Compares two counts over a stretched background bitmap. It draws a red circle with the left
 * count at the left edge, an orange circle with the right count near the top right, and a centred
 * label. It also draws an outer orange arc aimed at the right circle and an inner red arc aimed
 * left. setDigits stores both counts and posts a redraw. onDraw first derives the radii and circle
 * positions from the height; every later step reads those fields, so they must be set before
 * drawing.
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

public class GraphCurveChart extends View {

	private Context mContext;

	// large circle radius
	private int mLargeRadius;
	// small circle radius
	private int mSmallRadius;

	// right circle abscissa
	private int mRightAbscissa;
	// left circle abscissa
	private int mLeftAbscissa;

	private int mLeftDigit;

	private int mRightDigit;
	
	private Bitmap mChartBg = null;

	public GraphCurveChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public GraphCurveChart(Context context) {
		this(context, null);
		this.mContext = context;
	}

	public GraphCurveChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.mContext = context;
	}

	public void setDigits(int newQues, int newAnsw) {
		this.mLeftDigit = newQues;
		this.mRightDigit = newAnsw;

		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// large circle radius
		mLargeRadius = getHeight() / 2;

		mSmallRadius = (int) (mLargeRadius * 0.23008849f);

		mRightAbscissa = (int) (mLargeRadius * 2.7463126f);

		mLeftAbscissa = (int) (mLargeRadius * 0.3539823f);

		drawCanvasBackground(canvas);

		// The digit steps clamp negative counts to zero in the fields, and they run before the arc
		// steps, so the arcs see the clamped values.
		drawLeftCircleDigit(canvas);

		drawRightCircleDigit(canvas);

		drawCenterText(canvas);

		drawOutterArc(canvas);

		drawInnerArc(canvas);
	}

	private void drawCanvasBackground(Canvas canvas) {
		if (mChartBg != null) {
			mChartBg.recycle();
		}
		mChartBg = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_v4_graph_curve_bg);

		Rect rect = new Rect(0, 0, mChartBg.getWidth(), mChartBg.getHeight());

		canvas.drawBitmap(mChartBg, rect, new Rect(0, 0, getWidth(), getHeight()), null);

	}

	private void drawLeftCircleDigit(Canvas canvas) {
		if (mLeftDigit < 0) {
			mLeftDigit = 0;
		}
		
		float textSize;
		
		// Fewer digits get larger text so the number fits the circle: with small radius 23, the
		// count 5 is drawn at 28.75 and 1234 at about 15.3.
		if(mLeftDigit >= 1000){
			textSize = mSmallRadius * (float)(2.0f / 3);
		} else if(mLeftDigit >= 100){
			textSize = mSmallRadius * (float)(5.0f / 6);
		} else if(mLeftDigit >= 10){
			textSize = mSmallRadius * (float)(1.0f / 1);
		} else {
			textSize = mSmallRadius * (float)(5.0f / 4);
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);

		String mResultStr = mLeftDigit + "";

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();

		// This is the line height rounded up plus two pixels. A quarter of it below the circle
		// centre serves as the baseline, which centres the text vertically.
		float fontHeight = (float)Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2;

		float textLen = paint.measureText(mResultStr);

		paint.setColor(Color.parseColor("#e70834"));

		canvas.drawCircle(mLeftAbscissa, mLargeRadius,
				mSmallRadius - 3, paint);

		paint.setColor(Color.WHITE);

		canvas.drawText(mResultStr,
				mLeftAbscissa - textLen / 2, mLargeRadius + fontHeight / 4 + 1, paint);
	}

	private void drawRightCircleDigit(Canvas canvas) {
		if (mRightDigit < 0) {
			mRightDigit = 0;
		}

		float textSize;
		
		if(mRightDigit >= 1000){
			textSize = mSmallRadius * (float)(2.0f / 3);
		} else if(mRightDigit >= 100){
			textSize = mSmallRadius * (float)(5.0f / 6);
		} else if(mRightDigit >= 10){
			textSize = mSmallRadius * (float)(1.0f / 1);
		} else {
			textSize = mSmallRadius * (float)(5.0f / 4);
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);

		String mResultStr = mRightDigit + "";

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fontHeight = (float)Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2;

		float textLen = paint.measureText(mResultStr);

		paint.setColor(Color.parseColor("#f97340"));
		// The right circle's centre sits one small radius below the top, not at the vertical
		// middle like the left circle.
		canvas.drawCircle(mRightAbscissa, mSmallRadius,
				mSmallRadius - 3, paint);

		paint.setColor(Color.WHITE);
		canvas.drawText(mResultStr,
				mRightAbscissa - textLen / 2, mSmallRadius + fontHeight / 4 + 1, paint);

	}

	private void drawCenterText(Canvas canvas) {
		float textSize = (getHeight() / 2) * (float) (1.0f / 3.0f);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(Color.BLACK);

		String mResultStr = mContext.getString(ralrano.core.R.string.platform_zhiliao);

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		
		float fontHeight = (float)Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2;
		
		float textLen = paint.measureText(mResultStr);

		canvas.drawText(mResultStr, getWidth() / 2 - textLen / 2, getHeight() / 2
				+ fontHeight / 4, paint);
	}

	private void drawOutterArc(Canvas canvas) {
		int mStrokeWidth = (int)((float) (getHeight() / 2) * 0.09259259f);

		Paint paint = new Paint();

		paint.setAntiAlias(true);

		paint.setColor(Color.parseColor("#f97340"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mStrokeWidth);

		// The box is a height-sized square centred horizontally and inset by half the stroke:
		// width 400, height 200 and stroke 9 give a left edge of 104.
		float mLeft = (getWidth() - getHeight()) / 2 + mStrokeWidth/2;
		float mTop = mStrokeWidth/2;

		float mRight = (getWidth() + getHeight()) / 2 - mStrokeWidth/2;

		float mBottom = getHeight() - mStrokeWidth/2;

		RectF rectF = new RectF(mLeft, mTop, mRight, mBottom);

		// This is the arc's centre direction, pointing from the view centre toward the right
		// circle; with height 200 and width 400 it is 360 - 46 = 314 degrees.
		int mSweepAngle = 360 - convertRadiansToDegrees();
		
		int sangle = 30;

		// sangle is half the sweep, so the arc is symmetric about that direction. A zero left
		// count with a non-zero right count, or equal counts, give a 180-degree arc; the other
		// fixed cases give 60 degrees.
		if (mLeftDigit == 0 && mRightDigit == 0) {
			sangle = 30;
		} else if (mLeftDigit == 0 && mRightDigit != 0) {
			sangle = 90;
		} else if (mLeftDigit != 0 && mRightDigit == 0) {
			sangle = 30;
		} else if (mLeftDigit == mRightDigit) {
			sangle = 90;
		} else {

			// The arc grows with the right count's share: left 30 and right 90 give 0.75, then 135
			// degrees, then sangle 67 after integer halving. Results under 30 are raised to 30.
			float scalePercentage = (float) mRightDigit / (mLeftDigit + mRightDigit);

			sangle  = (int)(180f * scalePercentage) / 2;

			if (sangle < 30) {
				sangle = 30;
			}

		}

		canvas.drawArc(rectF, mSweepAngle - sangle, sangle * 2, false, paint);
	}

	private void drawInnerArc(Canvas canvas) {
		int mStrokeWidth = (int)((float) (getHeight() / 2) * 0.09259259f);

		// This inset nests the inner arc inside the outer one; height 200 gives 13 pixels.
		int mMargin = (int)((float) (getHeight() / 2) * (float)(5.0f / 36));

		Paint paint = new Paint();

		paint.setAntiAlias(true);

		paint.setColor(Color.parseColor("#e70834"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mStrokeWidth);

		float mLeft = (getWidth() - getHeight()) / 2 + mStrokeWidth/2 + mMargin;
		float mTop = mStrokeWidth/2 + mMargin;

		float mRight = (getWidth() + getHeight()) / 2 - mStrokeWidth/2 - mMargin;

		float mBottom = getHeight() - mStrokeWidth/2 - mMargin;

		RectF rectF = new RectF(mLeft, mTop, mRight, mBottom);

		int mSweepAngle = 180;

		int sangle = 30; 
		if (mLeftDigit == 0 && mRightDigit == 0) {
			sangle = 30;
		} else if (mLeftDigit == 0 && mRightDigit != 0) {
			sangle = 30;
		} else if (mLeftDigit != 0 && mRightDigit == 0) {
			sangle = 90;
		} else if (mLeftDigit == mRightDigit) {
			sangle = 90;
		} else {

			// This mirrors the outer arc using the left count's share, so left 90 and right 30
			// also give sangle 67.
			float scalePercentage = (float) mLeftDigit / (mLeftDigit + mRightDigit);
			
			sangle  = (int)(180f * scalePercentage) / 2;

			if (sangle < 30) {
				sangle = 30;
			}

		}

		canvas.drawArc(rectF, mSweepAngle - sangle, sangle * 2, false, paint);
	}

	/**
	 * Returns, rounded to whole degrees, the angle of the line from the view centre up to the
	 * right circle's centre, taken as rise over run.
	 */
	private int convertRadiansToDegrees() {

		// tana = opp / adj
		double opp = (getHeight() / 2) - mSmallRadius; // 高
		// A run of zero divides to infinity and yields 90 degrees; a negative run gives a negative
		// angle.
		double adj = mRightAbscissa - (getWidth() / 2); // 水平

		// 返回的是弧度
		double radians = Math.atan(opp / adj);

		double degrees = Math.toDegrees(radians);

		return (int) Math.round(degrees);
	}
}
