/*
 * Holds the drag state (source adapter position, floating bitmap and its place, last touch y) that
 * startDrag sets, onDragTouchEvent updates and stopDrag clears. While dragging, drawChild skips
 * the source row, dispatchDraw paints a marker line and the bitmap over the children, and a
 * self-reposting runnable scrolls near the edges. The drop position is computed from the middle of
 * the floating picture, both for the marker and at release, so the line shows exactly where a
 * release would go. List positions include header rows and adapter positions do not; each boundary
 * converts by the header count.
 */
package ralrano.core.component.dragsortlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. The drag is started by the
 * {@link DragSortController} set with {@link #setFloatViewManager} (and installed as the list's
 * touch listener): while it lasts the dragged row's place is left empty, a picture of the row
 * follows the finger and a line marks where it will land. On release the {@link DropListener}
 * gets the row's old and new adapter position; moving the item in the adapter is left to it.
 */
public class DragSortListView extends ListView {

    /** Told where a dragged row was dropped. */
    public interface DropListener {
        /**
         * @param from adapter position the row was dragged from
         * @param to   adapter position the row should have after the move
         */
        void drop(int from, int to);
    }

    private static final int MARKER_COLOR = 0xFF999999;
    /** Delay between two auto-scroll steps, in milliseconds. */
    private static final int SCROLL_DELAY = 25;

    private DropListener mDropListener;
    private DragSortController mFloatViewManager;
    private boolean mDragEnabled = true;

    /**
     * True from a successful startDrag until stopDrag.
     */
    private boolean mDragging;
    /** Adapter position of the dragged row. */
    private int mDragFrom = INVALID_POSITION;
    /**
     * Owned by the list for the drag; stopDrag recycles it and sets it to null.
     */
    private Bitmap mFloatBitmap;
    /** Top of the floating picture in this view. */
    private int mFloatTop;
    /** Touch y relative to the top of the floating picture. */
    private int mFloatOffsetY;
    /**
     * Left edge of the source row, fixed for the drag: the picture only moves vertically.
     */
    private int mFloatLeft;
    /**
     * Last touch y; the scroll runnable reads it to decide whether the finger is in an edge zone.
     */
    private int mTouchY;

    private final Paint mMarkerPaint = new Paint();
    private final int mMarkerHeight;
    private final int mScrollStep;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setColor(MARKER_COLOR);
        // The int cast in dp truncates, so on a low enough density 2 dp could become 0 and the
        // line would vanish.
        mMarkerHeight = Math.max(1, dp(2));
        mScrollStep = dp(8);
    }

    /**
     * applyDimension multiplies by the screen density; e.g. 8 dp at density 1.5 is 12 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    /** Sets the controller that starts drags and draws the dragged row. */
    public void setFloatViewManager(DragSortController manager) {
        mFloatViewManager = manager;
    }

    /** With false no new drag starts; a running one is cancelled. */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
        // stopDrag(false) ends the drag without telling the drop listener.
        if (!enabled && mDragging) {
            stopDrag(false);
        }
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    boolean isDragging() {
        return mDragging;
    }

    /**
     * Starts dragging the row at the given list position (headers included), touched at y.
     *
     * @return false if the row cannot be dragged
     */
    boolean startDrag(int position, int touchY) {
        if (!mDragEnabled || mDragging || mFloatViewManager == null) {
            return false;
        }
        // Example: with one header, list position 3 is adapter position 2.
        int adapterPosition = position - getHeaderViewsCount();
        ListAdapter adapter = getAdapter();
        if (adapter == null || adapterPosition < 0 || adapterPosition >= getItemCountWithoutFooters()) {
            return false;
        }
        // Only visible rows have a view that can be pictured.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        mFloatBitmap = mFloatViewManager.onCreateFloatView(row);
        if (mFloatBitmap == null) {
            return false;
        }
        mDragFrom = adapterPosition;
        mFloatLeft = row.getLeft();
        mFloatTop = row.getTop();
        // Keeps the picture at the same place under the finger: touched at y 130 on a row whose
        // top is 100 gives offset 30, so a finger at 200 puts the picture's top at 170.
        mFloatOffsetY = touchY - row.getTop();
        mTouchY = touchY;
        mDragging = true;

        // The list stops its own tracking of the current touch (scrolling, pressed rows).
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, touchY, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        ViewParent parent = getParent();
        if (parent != null) {
            // A scrolling parent may no longer take over the rest of this touch.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Starts the edge-scroll loop, which keeps reposting itself until mDragging is false.
        post(mScrollRunnable);
        invalidate();
        return true;
    }

    /** Handles a touch event of a running drag; the controller passes them on. */
    void onDragTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveFloat((int) ev.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The picture is moved to the release point first so the drop position reflects
                // it.
                moveFloat((int) ev.getY());
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
    }

    /** Moves the floating picture with the finger, keeping it inside the list. */
    private void moveFloat(int touchY) {
        mTouchY = touchY;
        int top = touchY - mFloatOffsetY;
        // Example: list height 800, picture 100 gives maxTop 700; touch 790 with offset 30 gives
        // top 760, clamped to 700. A picture taller than the list gets a negative maxTop, and the
        // outer max pins its top at 0.
        int maxTop = getHeight() - mFloatBitmap.getHeight();
        mFloatTop = Math.max(0, Math.min(top, Math.max(0, maxTop)));
    }

    private void stopDrag(boolean drop) {
        // Read before mDragging is cleared and the bitmap recycled, because getDropPosition
        // returns INVALID_POSITION without them.
        int from = mDragFrom;
        int to = getDropPosition();
        mDragging = false;
        mDragFrom = INVALID_POSITION;
        removeCallbacks(mScrollRunnable);
        if (mFloatBitmap != null) {
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }
        invalidate();
        // The listener is not called on cancel or without a position; it is called even when from
        // equals to.
        if (drop && mDropListener != null && from != INVALID_POSITION && to != INVALID_POSITION) {
            mDropListener.drop(from, to);
        }
    }

    private int getItemCountWithoutFooters() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    /**
     * The adapter position the dragged row gets: that of the row under the middle of the floating
     * picture, or the first or last visible row when the picture is above or below all rows.
     */
    private int getDropPosition() {
        int count = getChildCount();
        if (!mDragging || count == 0 || mFloatBitmap == null) {
            return INVALID_POSITION;
        }
        // Example: picture top 300, height 100 gives middle 350.
        int middle = mFloatTop + mFloatBitmap.getHeight() / 2;
        int first = getFirstVisiblePosition();
        int position;
        // Above all rows gives the first visible position, which may be a header; the clamp below
        // maps it to adapter position 0.
        if (middle < getChildAt(0).getTop()) {
            position = first;
        } else if (middle >= getChildAt(count - 1).getBottom()) {
            position = first + count - 1;
        } else {
            position = pointToPosition(getWidth() / 2, middle);
            if (position == INVALID_POSITION) {
                // The middle falls on a divider: take the row above it.
                position = pointToPosition(getWidth() / 2, middle - getDividerHeight());
            }
            if (position == INVALID_POSITION) {
                position = first;
            }
        }
        // Clamping turns header and footer hits into the first and last item. Example: one header,
        // three items: list position 0 gives -1, clamped to 0; list position 4 (a footer) gives 3,
        // clamped to 2.
        int adapterPosition = position - getHeaderViewsCount();
        int max = getItemCountWithoutFooters() - 1;
        // With no items between headers and footers there is nowhere to drop.
        if (max < 0) {
            return INVALID_POSITION;
        }
        return Math.max(0, Math.min(adapterPosition, max));
    }

    /** Scrolls the list while the finger is held near its top or bottom edge. */
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mDragging) {
                return;
            }
            // The edge zone is a sixth of the height: with height 600, a finger above 100 scrolls
            // up and below 500 scrolls down, mScrollStep pixels per SCROLL_DELAY.
            int edge = getHeight() / 6;
            int distance = 0;
            if (mTouchY < edge) {
                distance = -mScrollStep;
            } else if (mTouchY > getHeight() - edge) {
                distance = mScrollStep;
            }
            if (distance != 0) {
                smoothScrollBy(distance, SCROLL_DELAY);
                // Redrawn so the marker follows rows that move under a still picture.
                invalidate();
            }
            // Reposted on every run while dragging; stopDrag removes it.
            postDelayed(this, SCROLL_DELAY);
        }
    };

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged row's place stays empty while its picture floats.
        if (mDragging && getFirstVisiblePosition() + indexOfChild(child)
                == mDragFrom + getHeaderViewsCount()) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the marker and picture land on top of them.
        super.dispatchDraw(canvas);
        if (!mDragging || mFloatBitmap == null) {
            return;
        }
        // A line on the side of the target row where the dragged row will land.
        int to = getDropPosition();
        View target = to == INVALID_POSITION ? null
                : getChildAt(to + getHeaderViewsCount() - getFirstVisiblePosition());
        if (target != null && to != mDragFrom) {
            // Dragging down puts the line under the target row, dragging up puts it just above;
            // e.g. from 2 to 5 the line is at row 5's bottom.
            int y = to > mDragFrom ? target.getBottom() : target.getTop() - mMarkerHeight;
            canvas.drawRect(target.getLeft(), y, target.getRight(), y + mMarkerHeight, mMarkerPaint);
        }
        canvas.drawBitmap(mFloatBitmap, mFloatLeft, mFloatTop, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A running drag is cancelled so the scroll loop stops and the bitmap is recycled; the
        // drop listener is not told.
        if (mDragging) {
            stopDrag(false);
        }
        super.onDetachedFromWindow();
    }
}
