/*
 * Decides, from the list's own touch events, when a row drag starts, and then hands every later
 * event of that touch to the list. A down on a row's handle records the touch (down time, point,
 * list position); then, depending on the init mode, the drag starts at once, once the finger
 * leaves the touch slop, or from a delayed long-press callback. The recorded hit is cleared
 * whenever a drag starts or the touch ends, so one touch starts at most one drag. It also paints
 * the bitmap that the list floats under the finger during the drag.
 */
package ralrano.core.component.dragsortlist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * Starts the drags of a {@link DragSortListView} and makes the picture of the dragged row.
 * Install it with {@code list.setFloatViewManager(controller)} and
 * {@code list.setOnTouchListener(controller)}. A drag starts on the visible view with the drag
 * handle id inside a row (or anywhere on the row if no id is set), at the moment chosen with
 * {@link #setDragInitMode(int)}; the following touch events move the row until it is dropped.
 */
public class DragSortController implements View.OnTouchListener {

    /** The drag starts as soon as the handle is touched. */
    public static final int ON_DOWN = 0;
    /** The drag starts when the finger moves on the handle. */
    public static final int ON_DRAG = 1;
    /** The drag starts when the handle is long pressed. */
    public static final int ON_LONG_PRESS = 2;

    private final DragSortListView mListView;
    /**
     * Distance in pixels a finger may move before it counts as moving; it both starts ON_DRAG
     * drags and cancels a pending long press.
     */
    private final int mTouchSlop;

    private int mDragHandleId;
    private int mDragInitMode = ON_DOWN;
    private boolean mSortEnabled = true;
    private boolean mRemoveEnabled;
    private int mFloatBackgroundColor = Color.TRANSPARENT;

    /** List position of the row whose handle was touched, for the touch that started at mDownTime. */
    private int mHitPosition = AdapterView.INVALID_POSITION;
    private long mDownTime;
    private int mDownX, mDownY;

    public DragSortController(DragSortListView listView) {
        mListView = listView;
        mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    /** Id of the view inside each row that the drag starts on; 0 means the whole row. */
    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    /** One of {@link #ON_DOWN}, {@link #ON_DRAG} and {@link #ON_LONG_PRESS}. */
    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    /** With false no row is dragged. */
    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    /**
     * Whether a dragged row may be removed. The list has no remove gesture (its users turn
     * removal off), so the setting is only kept.
     */
    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    /** Colour drawn behind the picture of the dragged row. */
    public void setBackgroundColor(int color) {
        mFloatBackgroundColor = color;
    }

    /** Draws the row, on the background colour, into the picture that follows the finger. */
    Bitmap onCreateFloatView(View row) {
        // A row that is not laid out has zero size, and Bitmap.createBitmap throws on a zero width
        // or height; null makes the list's startDrag refuse the drag.
        if (row.getWidth() <= 0 || row.getHeight() <= 0) {
            return null;
        }
        // Unpressed first, so the picture does not carry the row's pressed highlight.
        row.setPressed(false);
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mFloatBackgroundColor);
        row.draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Once the list drags, every event goes to it and is consumed, so the ListView's own
        // scrolling never sees it.
        if (mListView.isDragging()) {
            mListView.onDragTouchEvent(ev);
            return true;
        }
        // resetHit also removes a pending long-press callback, so disabling sorting mid-touch
        // stops a long-press drag from firing.
        if (!mListView.isDragEnabled() || !mSortEnabled) {
            resetHit();
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch drops any hit and long-press callback left from an earlier touch.
                resetHit();
                // The down time identifies this touch; later moves are only trusted if they carry
                // the same down time.
                mDownTime = ev.getDownTime();
                mDownX = x;
                mDownY = y;
                mHitPosition = findHandleHit(x, y);
                if (mHitPosition == AdapterView.INVALID_POSITION) {
                    return false;
                }
                if (mDragInitMode == ON_DOWN) {
                    // The down is consumed only if the list accepted the drag.
                    return startDrag();
                } else if (mDragInitMode == ON_LONG_PRESS) {
                    // If the finger neither leaves the slop nor lifts before the timeout,
                    // mLongPressRunnable starts the drag.
                    mListView.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                // Returning false lets the list handle the down as usual (press, scroll) until a
                // drag starts.
                return false;
            case MotionEvent.ACTION_MOVE:
                // The list may see moves of a touch whose down went to a row's child.
                if (ev.getDownTime() != mDownTime || mHitPosition == AdapterView.INVALID_POSITION) {
                    return false;
                }
                // Example: slop 8 px, down at y 100, move to y 109: 9 > 8, so the touch has left
                // the slop. In ON_DRAG mode the drag starts and this move is forwarded so the
                // picture jumps to the finger; otherwise the hit is dropped, which also ends a
                // pending long press.
                if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
                    mListView.removeCallbacks(mLongPressRunnable);
                    if (mDragInitMode == ON_DRAG && startDrag()) {
                        mListView.onDragTouchEvent(ev);
                        return true;
                    }
                    resetHit();
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetHit();
                return false;
            default:
                return false;
        }
    }

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecked because the hit or the enabled flags may have changed after the callback
            // was posted.
            if (mHitPosition != AdapterView.INVALID_POSITION && mListView.isDragEnabled() && mSortEnabled) {
                startDrag();
            }
        }
    };

    private boolean startDrag() {
        int position = mHitPosition;
        // Cleared before asking the list, so the same touch cannot start a second drag whether or
        // not this one is accepted; the list places the picture relative to the down point, not
        // the current finger.
        mHitPosition = AdapterView.INVALID_POSITION;
        return mListView.startDrag(position, mDownY);
    }

    private void resetHit() {
        mHitPosition = AdapterView.INVALID_POSITION;
        mListView.removeCallbacks(mLongPressRunnable);
    }

    /** The list position of the row whose drag handle is at (x, y), or INVALID_POSITION. */
    private int findHandleHit(int x, int y) {
        int position = mListView.pointToPosition(x, y);
        // Header and footer rows are never draggable.
        if (position == AdapterView.INVALID_POSITION
                || position < mListView.getHeaderViewsCount()
                || position >= mListView.getCount() - mListView.getFooterViewsCount()) {
            return AdapterView.INVALID_POSITION;
        }
        // A visible row's child index is its list position minus the first visible position.
        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        if (row == null) {
            return AdapterView.INVALID_POSITION;
        }
        if (mDragHandleId == 0) {
            return position;
        }
        View handle = row.findViewById(mDragHandleId);
        if (handle == null || !handle.isShown()) {
            return AdapterView.INVALID_POSITION;
        }
        // The handle's own rect is moved into the list's coordinates so it can be compared with
        // the touch point, which is in list coordinates because this listener is installed on the
        // list.
        Rect bounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        mListView.offsetDescendantRectToMyCoords(handle, bounds);
        return bounds.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }
}
