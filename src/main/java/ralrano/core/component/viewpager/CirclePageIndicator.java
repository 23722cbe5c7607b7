/*
 * Draws a row of circles for a bound ViewPager, horizontally or vertically, and marks the current
 * page with a filled circle. setViewPager registers this view as the pager's page change listener
 * and as a data set observer on the pager's adapter. The page callbacks then update mCurrentPage,
 * mSnapPage, mPageOffset and mScrollState, and onDraw reads these to place the marker. Adapter
 * changes and setCurrentItem trigger a new layout or a redraw, and every page event is passed on
 * to mListener after the state is updated. A pager with an adapter must be bound before
 * setCurrentItem is called.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ralrano.core.R;

/**
 * Draws one circle per page of a ViewPager and fills the circle of the current page; while the
 * pages scroll the filled circle moves along (or jumps once the page is selected, with "snap").
 * Page change events of the pager are passed on to the listener set with
 * {@link #setOnPageChangeListener}.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    /**
     * Colours are ARGB ints; the two DP sizes are multiplied by the display density in the
     * constructor.
     */
    private static final int DEFAULT_FILL_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_PAGE_COLOR = 0x00000000;
    private static final int DEFAULT_STROKE_COLOR = 0xFFDDDDDD;
    private static final float DEFAULT_RADIUS_DP = 3;
    private static final float DEFAULT_STROKE_WIDTH_DP = 1;

    /**
     * mPaintPageFill fills each page circle, mPaintStroke outlines it and mPaintFill draws the
     * current page marker.
     */
    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Circle radius in pixels; also the default for mPageGap when no pageGap attribute is given.
     */
    private float mRadius;
    /** Space between two circles. */
    private float mPageGap;
    /**
     * LinearLayout.HORIZONTAL lays the circles out along x; any other value is drawn and measured
     * as vertical.
     */
    private int mOrientation;
    /**
     * When true the row is centred inside the padding along its long axis; otherwise it starts at
     * the leading padding.
     */
    private boolean mCentered;
    /**
     * When true the marker jumps on page selection (via mSnapPage) instead of following the scroll
     * offset.
     */
    private boolean mSnap;

    private ViewPager mViewPager;
    /** The adapter of mViewPager that mAdapterObserver watches. */
    private PagerAdapter mObservedAdapter;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Page the scroll currently starts from; onDraw clamps it to the page count.
     */
    private int mCurrentPage;
    /**
     * Page the marker sits on in snap mode.
     */
    private int mSnapPage;
    /**
     * Fraction of the way from mCurrentPage to the next page, as reported by onPageScrolled.
     */
    private float mPageOffset;
    /**
     * Kept so onPageSelected can tell whether a drag is still under way.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density converts the dp defaults into pixels.
        float density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator);
        mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, true);
        mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, LinearLayout.HORIZONTAL);
        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, DEFAULT_PAGE_COLOR));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, DEFAULT_STROKE_COLOR));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
                DEFAULT_STROKE_WIDTH_DP * density));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, DEFAULT_FILL_COLOR));
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_vpi_radius, DEFAULT_RADIUS_DP * density);
        // pageGap defaults to the resolved radius, so with no attributes the distance between
        // centres is three radii, e.g. 9 dp for the 3 dp default radius.
        mPageGap = a.getDimension(R.styleable.CirclePageIndicator_pageGap, mRadius);
        mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap, false);
        Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
        if (background != null) {
            setBackgroundDrawable(background);
        }
        // All attributes must be read before recycle; the TypedArray cannot be used afterwards.
        a.recycle();
    }

    /**
     * Zero when no pager or no adapter is bound, which makes onDraw draw nothing.
     */
    private int getPageCount() {
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Distance between the centres of two neighbouring circles. */
    private float getStep() {
        return 2 * mRadius + mPageGap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // The adapter can shrink before the next onPageScrolled, so the stored page is clamped to
        // the last circle.
        int current = Math.min(mCurrentPage, count - 1);

        // The long axis runs along the row of circles and the short axis across it, so one drawing
        // pass serves both orientations.
        int longSize, longPaddingBefore, longPaddingAfter, shortPaddingBefore;
        if (mOrientation == LinearLayout.HORIZONTAL) {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        float step = getStep();
        // Circles touch the leading padding on the short axis, so their centre lies one radius
        // inside it.
        float shortOffset = shortPaddingBefore + mRadius;
        // Centre of the first circle.
        float longOffset = longPaddingBefore + mRadius;
        if (mCentered) {
            // Centred layout: the middle of the content area minus half the span between the first
            // and last centre. Example: width 100, no padding, 3 pages, step 9 gives 50 - 9 = 41,
            // so centres at 41, 50 and 59.
            longOffset = longPaddingBefore + (longSize - longPaddingBefore - longPaddingAfter) / 2.0f
                    - (count - 1) * step / 2.0f;
        }

        // The fill is shrunk by half the stroke width so it stays inside the outline, which is
        // drawn centred on mRadius; radius 3 with stroke 1 gives a fill radius of 2.5.
        float pageFillRadius = mRadius;
        if (mPaintStroke.getStrokeWidth() > 0) {
            pageFillRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
        }

        for (int i = 0; i < count; i++) {
            float drawLong = longOffset + i * step;
            float dX = mOrientation == LinearLayout.HORIZONTAL ? drawLong : shortOffset;
            float dY = mOrientation == LinearLayout.HORIZONTAL ? shortOffset : drawLong;
            // A page colour with zero alpha, as the default has, skips the fill.
            if (mPaintPageFill.getAlpha() > 0) {
                canvas.drawCircle(dX, dY, pageFillRadius, mPaintPageFill);
            }
            // The outline is drawn only when a positive stroke width reduced pageFillRadius.
            if (pageFillRadius != mRadius) {
                canvas.drawCircle(dX, dY, mRadius, mPaintStroke);
            }
        }

        // In snap mode the marker sits on mSnapPage, clamped like current; otherwise it sits on
        // current and slides by mPageOffset of a step. Example: current 1, offset 0.5, step 9
        // gives cx 13.5, halfway between the second and third circle.
        float cx = (mSnap ? Math.min(mSnapPage, count - 1) : current) * step;
        if (!mSnap) {
            cx += mPageOffset * step;
        }
        float dX = mOrientation == LinearLayout.HORIZONTAL ? longOffset + cx : shortOffset;
        float dY = mOrientation == LinearLayout.HORIZONTAL ? shortOffset : longOffset + cx;
        canvas.drawCircle(dX, dY, mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Orientation decides which spec gets the size of the whole row and which gets the size of
        // one circle.
        if (mOrientation == LinearLayout.HORIZONTAL) {
            setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureShort(widthMeasureSpec), measureLong(heightMeasureSpec));
        }
    }

    /** Size along the row of circles: all circles and the gaps between them. */
    private int measureLong(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // An exact size is used as given; without a pager the view asks for nothing when
        // unconstrained and takes the offered size otherwise.
        if (specMode == MeasureSpec.EXACTLY || mViewPager == null) {
            return specMode == MeasureSpec.UNSPECIFIED ? 0 : specSize;
        }
        int count = getPageCount();
        int padding = mOrientation == LinearLayout.HORIZONTAL
                ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        // Padding plus count diameters plus count - 1 gaps plus one pixel, rounded up. Example: 3
        // pages, radius 3, gap 3, no padding gives 18 + 6 + 1 = 25.
        int result = (int) Math.ceil(padding + count * 2 * mRadius + Math.max(0, count - 1) * mPageGap + 1);
        // AT_MOST caps the wanted size at the parent's limit; UNSPECIFIED keeps it.
        if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    /** Size across the row of circles: one circle. */
    private int measureShort(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        }
        int padding = mOrientation == LinearLayout.HORIZONTAL
                ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        // One diameter plus padding plus one pixel, rounded up; radius 3 with no padding gives 7.
        int result = (int) Math.ceil(2 * mRadius + padding + 1);
        if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing, so the listener and the observer are not
        // registered twice.
        if (mViewPager == view) {
            return;
        }
        // The pager needs its adapter before binding, because the observer is registered on it
        // here.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // The listener and observer of a previous binding are removed first, so the old pager and
        // adapter stop driving this view.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mAdapterObserver);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        // The number of circles follows the pages when the adapter's data changes.
        mObservedAdapter = view.getAdapter();
        mObservedAdapter.registerDataSetObserver(mAdapterObserver);
        // Both marker positions start at the pager's current item.
        mCurrentPage = mViewPager.getCurrentItem();
        mSnapPage = mCurrentPage;
        // requestLayout because the page count sets the measured long size; invalidate to redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Passes adapter data changes to notifyDataSetChanged, which re-measures for the new page
     * count.
     */
    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        // Binds first, then moves both the pager and the marker to initialPosition.
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Throws until setViewPager has bound a pager.
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // Both marker fields are also set to item directly, on top of any page callbacks the pager
        // sends for the change.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        mSnapPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one listener is kept; a new one replaces the old, and null stops the forwarding.
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Every scroll frame moves the non-snap marker; mSnapPage is left alone here.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Snap mode moves the marker as soon as a page is selected; without snap the selection
        // applies only when idle, because during a drag onPageScrolled already tracks the
        // position.
        if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mSnapPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }
}
