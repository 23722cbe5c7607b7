/*
 * Draws a vertical list of adapter strings that the user turns by dragging or flinging. The
 * position is mCurrentItem plus mScrollingOffset, a pixel shift of under a row at rest. doScroll
 * adds movement to the offset and moves mCurrentItem each time a full row passes, so
 * setCurrentItem and its listeners fire during the motion. Drags come from mGestureDetector, while
 * flings and the final settling run on mScroller and are read step by step in computeScroll.
 * justify starts the settling that brings the offset back to 0.
 */
package com.ralrano.views.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮控件: a vertical wheel of the adapter's items with the current item in the middle row and
 * an optional label beside it. Dragging or flinging turns the wheel; when it stops it settles on
 * the nearest item. A cyclic wheel wraps from the last item to the first.
 */
public class WheelView extends View {

    /** Rows shown by default. */
    private static final int DEF_VISIBLE_ITEMS = 5;
    private static final int ITEM_TEXT_SIZE_SP = 20;
    private static final int LABEL_TEXT_SIZE_SP = 16;
    private static final int VALUE_TEXT_COLOR = 0xFF333333;
    private static final int ITEMS_TEXT_COLOR = 0xFF999999;
    private static final int CENTER_LINE_COLOR = 0xFFDDDDDD;
    /** Time the wheel takes to settle on an item, in ms. */
    private static final int JUSTIFY_DURATION = 200;

    private WheelAdapter mAdapter;
    private int mCurrentItem = 0;
    private int mVisibleItems = DEF_VISIBLE_ITEMS;
    private boolean mCyclic = false;
    private String mLabel;

    private final Paint mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private int mItemHeight;
    private int mLabelGap;

    /** How far the items are moved from their rest position, in pixels; down is positive. */
    private float mScrollingOffset = 0;
    private final GestureDetector mGestureDetector;
    private final Scroller mScroller;
    private int mLastScrollY;
    private boolean mJustifying = false;
    private boolean mFlinging = false;

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemPaint.setTextSize(sp(ITEM_TEXT_SIZE_SP));
        mItemPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(sp(LABEL_TEXT_SIZE_SP));
        mLabelPaint.setColor(VALUE_TEXT_COLOR);
        mLinePaint.setColor(CENTER_LINE_COLOR);
        mLinePaint.setStrokeWidth(dp(1));
        Paint.FontMetricsInt fm = mItemPaint.getFontMetricsInt();
        // A row is the item text height plus 16dp of spacing; measuring, drawing and scrolling all
        // use this height.
        mItemHeight = (fm.descent - fm.ascent) + (int) dp(16);
        mLabelGap = (int) dp(4);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the last position minus the new one, so dragging down gives a
                // positive delta and moves the items down.
                doScroll(-distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastScrollY = 0;
                // With mJustifying cleared, computeScroll takes the mFlinging branch and settles
                // the wheel once the fling ends.
                mJustifying = false;
                mFlinging = true;
                // Starts at 0 with bounds of about half the int range, so in practice only
                // friction and the ends of a non-cyclic wheel stop it.
                mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                invalidate();
                return true;
            }
        });
        // With long press off, holding the finger still before dragging does not stop onScroll
        // from being reported.
        mGestureDetector.setIsLongpressEnabled(false);
        mScroller = new Scroller(context);
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Replaces the items. The current index is kept, moved to the last item when the new
     * adapter has fewer.
     */
    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        // Any running fling or settling is dropped and the wheel rests on a row.
        mScroller.forceFinished(true);
        mScrollingOffset = 0;
        int count = getItemsCount();
        // With no items the index is left as it was.
        if (count > 0 && mCurrentItem >= count) {
            setCurrentItem(count - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Selects the item at index (wrapped into range on a cyclic wheel, otherwise ignored when out
     * of range) and tells the changing listeners.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            // Wraps both ways, e.g. with 12 items -1 becomes 11 and 13 becomes 1.
            index = ((index % count) + count) % count;
        }
        if (index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        // Iterates a copy, so a listener may add listeners while being called.
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
            listener.onChanged(this, old, index);
        }
        invalidate();
    }

    /**
     * Text drawn beside the current item, e.g. "年".
     */
    public void setLabel(String label) {
        mLabel = label;
        requestLayout();
        invalidate();
    }

    /**
     * Whether turning past the last item continues with the first one.
     */
    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    /**
     * Number of rows the wheel shows; it sizes its height for them when not given a fixed one.
     */
    public void setVisibleItems(int count) {
        // At least one row, so the measured height is never just the padding.
        mVisibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /** Widest item text, in pixels. */
    private float getMaxItemWidth() {
        float max = 0;
        int count = getItemsCount();
        // Measures every item's text on each call, and it runs on every measure and every draw.
        for (int i = 0; i < count; i++) {
            String item = mAdapter.getItem(i);
            if (item != null) {
                max = Math.max(max, mItemPaint.measureText(item));
            }
        }
        return max;
    }

    private float getLabelWidth() {
        return mLabel == null || mLabel.length() == 0 ? 0 : mLabelPaint.measureText(mLabel) + mLabelGap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(getMaxItemWidth() + getLabelWidth()) + (int) dp(16)
                + getPaddingLeft() + getPaddingRight();
        // Height fits mVisibleItems rows; an exact height from the parent overrides it through
        // resolveSize.
        int height = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        float centerY = (top + bottom) / 2f;

        // lines above and below the middle row
        canvas.drawLine(getPaddingLeft(), centerY - mItemHeight / 2f, getWidth() - getPaddingRight(),
                centerY - mItemHeight / 2f, mLinePaint);
        canvas.drawLine(getPaddingLeft(), centerY + mItemHeight / 2f, getWidth() - getPaddingRight(),
                centerY + mItemHeight / 2f, mLinePaint);
        if (count == 0) {
            return;
        }

        float valueWidth = getMaxItemWidth();
        float labelWidth = getLabelWidth();
        // start is the left edge of the value column and label, centred together in the padded
        // width.
        float start = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - valueWidth - labelWidth) / 2f;
        float textX = start + valueWidth / 2f;
        Paint.FontMetrics fm = mItemPaint.getFontMetrics();
        // Shifts the baseline so the text's middle sits at the row's y.
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        float halfSpan = (bottom - top) / 2f + mItemHeight;

        canvas.save();
        canvas.clipRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), bottom);
        // Rows drawn on each side of the middle. Example: 300 px of content and 60 px rows give
        // ceil(2.5) + 1 = 4, so 9 rows are drawn and clipped to the view.
        int half = (int) Math.ceil((bottom - top) / 2f / mItemHeight) + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (mCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = mAdapter.getItem(index);
            if (text == null) {
                continue;
            }
            // Each row sits i rows from the middle, shifted by the current scroll offset.
            float y = centerY + i * mItemHeight + mScrollingOffset;
            float distance = Math.abs(y - centerY);
            // The row within half a row of the middle gets the value colour, and the alpha set
            // next replaces the colour's alpha. Example: with halfSpan 210, a row 120 px out gets
            // 1 - 120/210 = 0.43 of full alpha.
            mItemPaint.setColor(distance < mItemHeight / 2f ? VALUE_TEXT_COLOR : ITEMS_TEXT_COLOR);
            // rows fade out towards the top and bottom edges
            mItemPaint.setAlpha((int) (255 * Math.max(0.15f, 1f - distance / halfSpan)));
            canvas.drawText(text, textX, y + baselineShift, mItemPaint);
        }
        canvas.restore();

        if (labelWidth > 0) {
            // The label stays beside the middle row and does not move with the items.
            canvas.drawText(mLabel, start + valueWidth + mLabelGap, centerY + baselineShift, mLabelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            // Returning false leaves touches on an empty wheel to its parent.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch stops any fling or settling, so the finger takes over where the wheel
            // is.
            mScroller.forceFinished(true);
            mJustifying = false;
            mFlinging = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        mGestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // After a plain drag the scroller is idle and the wheel settles now; after a fling it is
        // still running and computeScroll settles it when the fling ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
            justify();
        }
        return true;
    }

    /**
     * Moves the items by delta pixels, changing the current item each time a full row has passed
     * the middle.
     *
     * @return true when a non-cyclic wheel was stopped at its first or last item
     */
    private boolean doScroll(float delta) {
        int count = getItemsCount();
        if (count == 0) {
            // True for an empty wheel, so computeScroll stops its scroller.
            return true;
        }
        mScrollingOffset += delta;
        // Whole rows passed, truncated towards 0. Example: 60 px rows and an offset of 130 give 2
        // rows, so the item two above becomes current and 10 px remain; -130 moves two items the
        // other way and leaves -10.
        int rows = (int) (mScrollingOffset / mItemHeight);
        int pos = mCurrentItem - rows;
        if (mCyclic) {
            pos = ((pos % count) + count) % count;
        } else if (pos < 0) {
            // Clamped to the first item, so only rows that exist are taken out of the offset.
            // Example: current 1 and offset 200 with 60 px rows give rows 1 and 140 px left, which
            // the edge check below sets to 0.
            rows = mCurrentItem;
            pos = 0;
        } else if (pos >= count) {
            rows = mCurrentItem - count + 1;
            pos = count - 1;
        }
        float offset = mScrollingOffset - rows * mItemHeight;
        // Listeners are told here, while mScrollingOffset still holds the whole shift; it is set
        // to the remainder next.
        setCurrentItem(pos);
        mScrollingOffset = offset;
        // a non-cyclic wheel stops at its first and last items
        boolean atEdge = false;
        if (!mCyclic) {
            if (mCurrentItem == 0 && mScrollingOffset > 0) {
                mScrollingOffset = 0;
                atEdge = true;
            } else if (mCurrentItem == count - 1 && mScrollingOffset < 0) {
                mScrollingOffset = 0;
                atEdge = true;
            }
        }
        invalidate();
        return atEdge;
    }

    /**
     * Settles the wheel on the row nearest to the middle.
     */
    private void justify() {
        // Rounded to whole pixels for the scroller; the fraction left over is handled when
        // settling ends in computeScroll.
        int offset = Math.round(mScrollingOffset);
        if (offset == 0) {
            mScrollingOffset = 0;
            mJustifying = false;
            invalidate();
            return;
        }
        int distance;
        // Past half a row the wheel moves on to the next row, otherwise back. Example with 60 px
        // rows: offset 40 moves 20 further to 60, where doScroll makes the next item current; -40
        // moves -20; 20 moves -20 back to 0.
        if (Math.abs(offset) > mItemHeight / 2) {
            distance = offset > 0 ? mItemHeight - offset : -mItemHeight - offset;
        } else {
            distance = -offset;
        }
        mJustifying = true;
        mLastScrollY = 0;
        // The scroller counts from 0, and computeScroll feeds doScroll only the change since its
        // last reading, kept in mLastScrollY.
        mScroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            int delta = y - mLastScrollY;
            mLastScrollY = y;
            // a fling that hit the end of a non-cyclic wheel has nothing left to do
            if (delta != 0 && doScroll(delta)) {
                mScroller.forceFinished(true);
            }
            // Asks for another frame so computeScroll keeps being called until the scroller ends.
            postInvalidate();
        } else if (mJustifying) {
            mJustifying = false;
            // Example: an offset of 40.4 rounds to 40, so settling ends at 0.4, which is simply
            // cleared rather than settled again.
            if (Math.abs(mScrollingOffset) >= 0.5f) {
                justify();
            } else {
                mScrollingOffset = 0;
                invalidate();
            }
        } else if (mFlinging) {
            // a fling has ended, most likely between two rows
            mFlinging = false;
            justify();
        }
    }
}
