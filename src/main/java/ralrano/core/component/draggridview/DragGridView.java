package ralrano.core.component.draggridview;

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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose items are reordered by long-pressing one and dragging it. The pressed item
 * is hidden in its cell (DragGridBaseAdapter.setHideItem) while a picture of it follows the
 * finger; each time the finger passes over another cell the adapter moves the item there
 * (DragGridBaseAdapter.reorderItems). The trailing items named by {@link DisableItems} are
 * neither dragged nor moved, so e.g. an "add" cell stays last. The adapter must implement
 * DragGridBaseAdapter for dragging to work; item clicks and long clicks reach the listeners
 * set on the grid as usual.
 */
public class DragGridView extends GridView {

    /** Trailing items that cannot be dragged and that a dragged item cannot take the place of. */
    public enum DisableItems {
        /** Every item can be dragged. */
        None(0),
        /** The last item stays in place. */
        Last(1),
        /** The last two items stay in place. */
        LastTwo(2);

        private final int mCount;

        DisableItems(int count) {
            mCount = count;
        }
    }

    /** Alpha of the dragged picture. */
    private static final int DRAG_ALPHA = 200;
    /** Delay between two auto-scroll steps, in milliseconds. */
    private static final int SCROLL_DELAY = 25;

    private DisableItems mDisableItems = DisableItems.None;
    private DragGridBaseAdapter mDragAdapter;
    private OnItemLongClickListener mOnItemLongClickListener;

    private final Paint mDragPaint = new Paint();
    private final int mScrollStep;
    private boolean mDragging;
    private Bitmap mDragBitmap;
    /** Position of the dragged item in the adapter, which changes as it is moved. */
    private int mDragPosition = INVALID_POSITION;
    /** Last touch point in this view. */
    private int mTouchX, mTouchY;
    /** Touch point relative to the top-left of the dragged item. */
    private int mOffsetX, mOffsetY;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragPaint.setAlpha(DRAG_ALPHA);
        mScrollStep = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        // Dragging starts on the grid's own item long press.
        super.setOnItemLongClickListener(mDragStarter);
    }

    public DisableItems getDisableItems() {
        return mDisableItems;
    }

    public void setDisableItems(DisableItems disableItems) {
        mDisableItems = disableItems == null ? DisableItems.None : disableItems;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mDragAdapter = adapter instanceof DragGridBaseAdapter ? (DragGridBaseAdapter) adapter : null;
    }

    /** The listener is called on every item long press; a drag may start with it. */
    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    private final OnItemLongClickListener mDragStarter = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean dragStarted = startDrag(position, view);
            boolean handled = mOnItemLongClickListener != null
                    && mOnItemLongClickListener.onItemLongClick(parent, view, position, id);
            return dragStarted || handled;
        }
    };

    private boolean isDraggable(int position) {
        if (mDragAdapter == null || position == INVALID_POSITION) {
            return false;
        }
        return position >= 0 && position < mDragAdapter.getItemsCount() - mDisableItems.mCount;
    }

    private boolean startDrag(int position, View itemView) {
        if (mDragging || itemView == null || !isDraggable(position)
                || itemView.getWidth() <= 0 || itemView.getHeight() <= 0) {
            return false;
        }
        // The picture is taken before the cell is hidden.
        itemView.setPressed(false);
        mDragBitmap = Bitmap.createBitmap(itemView.getWidth(), itemView.getHeight(),
                Bitmap.Config.ARGB_8888);
        itemView.draw(new Canvas(mDragBitmap));
        mOffsetX = mTouchX - itemView.getLeft();
        mOffsetY = mTouchY - itemView.getTop();
        mDragPosition = position;
        mDragging = true;

        // The grid and its cells stop tracking the current touch; from now on it moves the item.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mTouchX, mTouchY, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

        mDragAdapter.setHideItem(position);
        post(mScrollRunnable);
        invalidate();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mTouchX = (int) ev.getX();
        mTouchY = (int) ev.getY();
        if (!mDragging) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDraggedItem();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /** Moves the dragged item to the cell under the finger, if that cell may take it. */
    private void moveDraggedItem() {
        int target = pointToPosition(mTouchX, mTouchY);
        if (target != mDragPosition && isDraggable(target)) {
            mDragAdapter.reorderItems(mDragPosition, target);
            mDragAdapter.setHideItem(target);
            mDragPosition = target;
        }
    }

    private void stopDrag() {
        mDragging = false;
        removeCallbacks(mScrollRunnable);
        if (mDragAdapter != null) {
            mDragAdapter.setHideItem(INVALID_POSITION);
        }
        mDragPosition = INVALID_POSITION;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
    }

    /** Scrolls the grid while the finger is held near its top or bottom edge. */
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mDragging) {
                return;
            }
            int edge = getHeight() / 4;
            int distance = 0;
            if (mTouchY < edge) {
                distance = -mScrollStep;
            } else if (mTouchY > getHeight() - edge) {
                distance = mScrollStep;
            }
            if (distance != 0) {
                smoothScrollBy(distance, SCROLL_DELAY);
                moveDraggedItem();
            }
            postDelayed(this, SCROLL_DELAY);
        }
    };

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mTouchX - mOffsetX, mTouchY - mOffsetY, mDragPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDragging) {
            stopDrag();
        }
        super.onDetachedFromWindow();
    }
}
