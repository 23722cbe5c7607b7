/*
 * Draws a white guide line in up to five chained segments: a vertical line from the base point to
 * y equal to the top offset, a corner bending sideways, a horizontal run, a second corner turning
 * down, and a final vertical line. Each segment shows only once its setter or begin method sets
 * its flag and posts a redraw, so callers reveal the path piece by piece; reset hides it all
 * again. Each segment starts where the previous one ends, computed from the base point, the
 * offsets and RADIUS.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SuperHomeGuideView extends View {

	public static enum Direct {
		Left, Right;
	};

	/**
	 * This is the size of each corner in pixels: a corner moves RADIUS across and RADIUS down.
	 */
	private static final float RADIUS = 10.0f;

	private float mBaseX = 0.0f;
	private float mBaseY = 0.0f;
	private int mTopLineOffset = 0;
	private int mCenterLineOffset = 0;
	private int mBottomLineOffset = 0;
	private boolean mDrawTopLineFlag = false;
	private boolean mDrawCenterLineFlag = false;
	private boolean mDrawBottomLineFlag = false;
	private boolean mDrawFirstArcFlag = false;
	private boolean mDrawSecondArcFlag = false;
	private Paint mPaint = new Paint();
	/**
	 * Until beginDrawFirstArc sets this, it is null. With null, the corners, the center line and
	 * the bottom line match neither branch and draw nothing.
	 */
	private Direct mFirstArcDirect;

	public SuperHomeGuideView(Context context) {
		this(context, null);
	}

	public SuperHomeGuideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SuperHomeGuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2f);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Stores the base point without posting a redraw; it takes effect on the next draw.
	 */
	public void setBaseXY(float x, float y) {
		mBaseX = x;
		mBaseY = y;
	}

	/**
	 * Clears the offsets and flags but keeps the base point and the corner direction.
	 */
	public void reset() {
		mBottomLineOffset = 0;
		mCenterLineOffset = 0;
		mTopLineOffset = 0;
		mDrawSecondArcFlag = false;
		mDrawFirstArcFlag = false;
		mDrawBottomLineFlag = false;
		mDrawCenterLineFlag = false;
		mDrawTopLineFlag = false;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDrawTopLineFlag)
			drawTopLine(canvas);
		if (mDrawFirstArcFlag)
			drawFirstArc(canvas);
		if (mDrawCenterLineFlag)
			drawCenterLine(canvas);
		if (mDrawSecondArcFlag)
			drawSecondArc(canvas);
		if (mDrawBottomLineFlag)
			drawBottomLine(canvas);
	}

	private void drawTopLine(Canvas canvas) {
		Path path = new Path();
		path.moveTo(mBaseX, mBaseY);
		// The top offset is used as an absolute y coordinate, not as a distance from the base
		// point.
		path.lineTo(mBaseX, mTopLineOffset);
		canvas.drawPath(path, mPaint);
	}

	public void setTopLineOffset(int top) {
		mDrawTopLineFlag = true;
		mTopLineOffset = top;
		postInvalidate();
	}

	private void drawFirstArc(Canvas canvas) {
		Path path = new Path();
		path.moveTo(mBaseX, mTopLineOffset);
		// Direct.Right bends toward smaller x and Direct.Left toward larger x. The control point
		// sits straight below the start, which rounds the corner.
		if (mFirstArcDirect == Direct.Right) {
			path.quadTo(mBaseX, mTopLineOffset + RADIUS, mBaseX - RADIUS,
					mTopLineOffset + RADIUS);
		} else if (mFirstArcDirect == Direct.Left) {
			path.quadTo(mBaseX, mTopLineOffset + RADIUS, mBaseX + RADIUS,
					mTopLineOffset + RADIUS);
		}
		canvas.drawPath(path, mPaint);
	}

	public void beginDrawFirstArc(Direct direct) {
		mDrawFirstArcFlag = true;
		mFirstArcDirect = direct;
		postInvalidate();
	}

	private void drawCenterLine(Canvas canvas) {
		Path path = new Path();
		if (mFirstArcDirect == Direct.Right) {
			float x = mBaseX - RADIUS;
			float y = mTopLineOffset + RADIUS;
			path.moveTo(x, y);
			path.lineTo(x - mCenterLineOffset, y);
			canvas.drawPath(path, mPaint);
		} else if (mFirstArcDirect == Direct.Left) {
			float x = mBaseX + RADIUS;
			float y = mTopLineOffset + RADIUS;
			path.moveTo(x, y);
			path.lineTo(x + mCenterLineOffset, y);
			canvas.drawPath(path, mPaint);
		}
	}

	public void setCenterLineOffset(int centerOffset) {
		mDrawCenterLineFlag = true;
		mCenterLineOffset = centerOffset;
		postInvalidate();
	}

	private void drawSecondArc(Canvas canvas) {
		if (mFirstArcDirect == Direct.Right) {
			Path path = new Path();
			float x = mBaseX - RADIUS - mCenterLineOffset;
			float y = mTopLineOffset + RADIUS;
			path.moveTo(x, y);
			path.quadTo(x - RADIUS, y, x - RADIUS, y + RADIUS);
			canvas.drawPath(path, mPaint);
		} else if (mFirstArcDirect == Direct.Left) {
			Path path = new Path();
			float x = mBaseX + RADIUS + mCenterLineOffset;
			float y = mTopLineOffset + RADIUS;
			path.moveTo(x, y);
			path.quadTo(x + RADIUS, y, x + RADIUS, y + RADIUS);
			canvas.drawPath(path, mPaint);
		}
	}

	public void beginDrawSecondArc() {
		mDrawSecondArcFlag = true;
		postInvalidate();
	}

	private void drawBottomLine(Canvas canvas) {
		if (mFirstArcDirect == Direct.Right) {
			Path path = new Path();
			// For example, take base (100, 300), top 50, Right, center 40 and bottom 60. The top
			// line goes to (100, 50), the first corner to (90, 60), the run to (50, 60) and the
			// second corner to (40, 70). This line then goes from (40, 70) to (40, 130).
			float x = mBaseX - RADIUS - mCenterLineOffset - RADIUS;
			float y = mTopLineOffset + RADIUS + RADIUS;
			path.moveTo(x, y);
			path.lineTo(x, y + mBottomLineOffset);
			canvas.drawPath(path, mPaint);
		} else if (mFirstArcDirect == Direct.Left) {
			Path path = new Path();
			float x = mBaseX + RADIUS + mCenterLineOffset + RADIUS;
			float y = mTopLineOffset + RADIUS + RADIUS;
			path.moveTo(x, y);
			path.lineTo(x, y + mBottomLineOffset);
			canvas.drawPath(path, mPaint);
		}
	}

	public void setBottomLineOffset(int bottomLineOffset) {
		mDrawBottomLineFlag = true;
		mBottomLineOffset = bottomLineOffset;
		postInvalidate();
	}

}
