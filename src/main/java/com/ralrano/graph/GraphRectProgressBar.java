/*
 * Draws one horizontal progress line that starts at the right edge and extends leftward by
 * currentCount over maxProgress of the measured width. setProgress stores a target and then either
 * redraws at once or, with animation on, calls startAnimal. startAnimal posts a Handler runnable
 * that steps currentCount toward the target through setCurrentCount, which clamps and redraws.
 * onDraw uses the mWidth and mHeight filled by onMeasure.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class GraphRectProgressBar extends View {
	private float maxProgress = 100;
	private float currentCount = 0;
	private int mWidth;
	private int mHeight;
	/**
	 * This is the animation target; currentCount is the value onDraw draws.
	 */
	private float progress = 0;
	private int[] colors = { Color.parseColor("#D81736"),// 进度条由端及填充颜色(带起点)
			Color.parseColor("#DC2E37"), Color.parseColor("#E4513D"),
			Color.parseColor("#EB7345") };
	private Handler mHandler = new Handler();
	private final static int ANIMAL_TIME = 5;// 进度针从0->进度完成的动画执行次数，进度条出现时不全都把进度填满提供动画效果
	private Paint mPaint;
	private final int StrokeWidth = 25;
	private boolean isAnimalEnable = true;// 当开启动画时，会延迟从无值->有值的分布时间

	public GraphRectProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public GraphRectProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public GraphRectProgressBar(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		setCurrentCount(0.5f);// 最小值0.5可设置
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(colors[0]);
		mPaint.setStrokeWidth(StrokeWidth);
		mPaint.setTextSize(30);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		System.out.println("current=" + currentCount);
		float startX = mWidth;// 起始点x坐标
		float startY = mHeight / 2f;// 起始点Y坐标
		// For example, with width 200, max 100 and count 30, stopX is 200 times 0.7, so the line
		// runs from x 200 to x 140.
		float stopX = mWidth * ((maxProgress - currentCount) / maxProgress);// 当前进度点坐标
		float stopY = mHeight / 2f;// 结束点y坐标
		canvas.drawLine(startX, startY, stopX, stopY, mPaint);// 绘制当前进度点的线段
	}

	public void setCurrentCount(float count) {
		// Only values above maxProgress are clamped; lower values pass through unchanged.
		currentCount = (count > maxProgress ? maxProgress : count);
		postInvalidate();// UI线程绘制
	}

	public float getCurrentCount() {
		return currentCount;
	}

	public void setMaxProgress(float max) {
		maxProgress = max;
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		postInvalidate();
	}

	/**
	 * 设置最终进度值
	 * 
	 * @param progress
	 *            进度值，不能大于最大值，否则就显示最大值
	 */
	public void setProgress(float progress) {
		// A zero target is raised to 5 percent of the maximum so an empty value still shows a
		// short line, for example 5 for a maximum of 100.
		if (progress == 0)
			progress = maxProgress * 0.05f;
		this.progress = (progress > maxProgress ? maxProgress : progress);
		this.currentCount = progress;
		if (isAnimalEnable)
			startAnimal(ANIMAL_TIME);
		else
			postInvalidate();
	}

	/**
	 * 开启动画，完全实现从无值->有值的动画
	 * 
	 * @param count
	 *            动画执行的次数决定了进度条从0->进度完成所需要的动画时间
	 */
	public void startAnimal(int count) {
		if (isAnimalEnable) {// 默认IsAnimalEnable设定为TRUE，setProgress()可以调用
			// Each step adds the target divided by count: 60 with 5 steps adds 12. The first run
			// waits the step value in milliseconds (12 ms), and each later run waits the step
			// times 1000 ms (12000 ms).
			final float onceProgress = (float) (progress / (float) count);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					currentCount = currentCount + onceProgress;
					// On reaching or passing the target, the count is pinned to it and one last
					// redraw is posted, which ends the chain of runs.
					if (currentCount >= progress) {// 当前进度值达到最终进度值
						currentCount = progress;
						// 需要再绘制一次UI
						setCurrentCount(currentCount);
					} else {
						setCurrentCount(currentCount);
						// The runnable posts itself again until the target is reached.
						mHandler.postDelayed(this, (long) (onceProgress * 1000));
					}
				}
			}, (long) onceProgress);
		}
	}

	public void setAnimalEnable(boolean isEnable) {
		isAnimalEnable = isEnable;
	}

	private int dipToPx(int dip) {
		float density = getContext().getResources().getDisplayMetrics().density;
		// This rounds half away from zero. For example, 15 dip at density 1.5 gives 22.5, plus 0.5
		// is 23.
		return (int) (dip * density + (dip >= 0 ? 1 : -1) * 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// EXACTLY and AT_MOST both take the parent's size; only UNSPECIFIED falls back to 100 dp.
		if (widthMode == MeasureSpec.EXACTLY
				|| widthMode == MeasureSpec.AT_MOST) {
			mWidth = widthSize;
		} else {
			mWidth = this.dipToPx(100);
		}

		// Height takes the given size only under EXACTLY. Otherwise it is 15 dp, even under
		// AT_MOST.
		if (heightMode == MeasureSpec.AT_MOST
				|| heightMode == MeasureSpec.UNSPECIFIED) {
			mHeight = this.dipToPx(15);
		} else {
			mHeight = heightSize;
		}

		setMeasuredDimension(mWidth, mHeight);
	}
}
