/*
 * Implements the pull gesture shared by all the pull-to-refresh views. Subclasses supply the inner
 * view and report when it shows its start or its end. Touches first go through
 * onInterceptTouchEvent, which lets the children scroll until checkStartDrag sees a vertical move
 * past the touch slop at an allowed edge. From then on onTouchEvent feeds pullEvent, which scrolls
 * this whole container so a loading view slides in. mState, mCurrentMode and mIsBeingDragged are
 * shared by all of these steps. setState is the one place that changes the labels, animates the
 * scroll and calls the refresh listener.
 */
package galnotec.core.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ralrano.core.R;

/**
 * Vertical container that holds a header loading view, the refreshable view and a footer loading
 * view. The loading views sit just outside the visible area; pulling the refreshable view down at
 * its top (or up at its end, if the mode allows it) scrolls them into view. Released past the
 * loading view's height, the container enters the refreshing state, keeps the loading view shown
 * and calls OnRefreshListener.onRefresh; onRefreshComplete() hides it again.
 * XML attributes (R.styleable.PullToRefresh): ptrMode, ptrRefreshableViewBackground (or the older
 * ptrAdapterViewBackground), ptrHeaderBackground, ptrHeaderTextColor, ptrHeaderSubTextColor,
 * ptrHeaderTextAppearance, ptrSubHeaderTextAppearance and ptrScrollingWhileRefreshingEnabled.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** The content moves by the finger distance divided by this. */
    static final float FRICTION = 2.0f;

    /**
     * Length of every animated scroll: the return to 0 on reset and the move to the refreshing
     * position.
     */
    static final int SMOOTH_SCROLL_DURATION_MS = 200;

    /** Directions in which the view may be pulled. */
    public static enum Mode {
        /** No pulling at all. */
        DISABLED(0x0),
        /** Pull down at the top (the default). */
        PULL_FROM_START(0x1),
        /** Pull up at the end. */
        PULL_FROM_END(0x2),
        /** Both directions. */
        BOTH(0x3);

        private final int mIntValue;

        Mode(int intValue) {
            mIntValue = intValue;
        }

        /** Maps the ptrMode attribute value to a Mode; unknown values give PULL_FROM_START. */
        static Mode mapIntToValue(int modeInt) {
            for (Mode value : Mode.values()) {
                if (modeInt == value.mIntValue) {
                    return value;
                }
            }
            return PULL_FROM_START;
        }

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Called when a pull is released past the loading view, in either direction. */
    public static interface OnRefreshListener<V extends View> {
        public void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Called when the last item of a list has become visible by scrolling. */
    public static interface OnLastItemVisibleListener {
        public void onLastItemVisible();
    }

    /**
     * RESET means idle at scroll 0. PULL_TO_REFRESH and RELEASE_TO_REFRESH are a pull that is
     * shorter or longer than the loading view. REFRESHING lasts from release until
     * onRefreshComplete.
     */
    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /**
     * Smallest finger movement, in pixels, that counts as a drag. It is taken from the device's
     * ViewConfiguration.
     */
    private int mTouchSlop;
    /**
     * Finger position at the latest handled event. Before a drag starts it stays at the down
     * point, so checkStartDrag measures the whole movement since the finger went down.
     */
    private float mLastMotionX, mLastMotionY;
    /**
     * Down point; pullEvent measures the pull distance from here, not from where the drag was
     * recognised.
     */
    private float mInitialMotionY;
    /**
     * Once true, onInterceptTouchEvent claims every following event of the gesture from the
     * children. It is cleared on up, cancel, a new down and reset.
     */
    private boolean mIsBeingDragged = false;

    private State mState = State.RESET;
    private Mode mMode = Mode.PULL_FROM_START;
    /** Direction of the pull or refresh in progress: PULL_FROM_START or PULL_FROM_END. */
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    /**
     * When false, a refresh in progress swallows all touches, so the inner view cannot be scrolled
     * until onRefreshComplete.
     */
    private boolean mScrollingWhileRefreshingEnabled = false;

    /**
     * Package-private so that classes in this package can reach it directly; getRefreshableView
     * returns the same object.
     */
    T mRefreshableView;
    private FrameLayout mRefreshableViewWrapper;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    private LoadingLayoutProxy mLoadingLayoutProxy;

    private OnRefreshListener<T> mOnRefreshListener;
    /**
     * The running scroll animation, or null. Any new scroll cancels it first, so two animators
     * never fight over the scroll position.
     */
    private ValueAnimator mScrollAnimator;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Creates the view that is pulled. It gets the same XML attributes as this container, so
     * list attributes such as android:divider apply to it.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its very top, so a pull down may start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its very end, so a pull up may start. */
    protected abstract boolean isReadyForPullEnd();

    /**
     * Order matters here. mMode is read before the views are built. Both loading views read the
     * attribute array before it is recycled. updateUIForMode runs last, once the header and footer
     * exist. createRefreshableView runs inside the base constructor, before any subclass field is
     * assigned, so an override must not rely on its own fields.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // obtainStyledAttributes also accepts a null attrs set, as the one-argument constructor
        // passes, and then yields the defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        if (a.hasValue(R.styleable.PullToRefresh_ptrMode)) {
            // Guarded by hasValue, so the default of 0 (DISABLED) is never used; without the
            // attribute the mode stays PULL_FROM_START.
            mMode = Mode.mapIntToValue(a.getInteger(R.styleable.PullToRefresh_ptrMode, 0));
        }

        mRefreshableView = createRefreshableView(context, attrs);
        // The inner view took this container's attributes; it must not share its id or
        // visibility.
        mRefreshableView.setId(View.NO_ID);
        mRefreshableView.setVisibility(View.VISIBLE);
        Drawable background = null;
        // The newer attribute wins when both are given; the older one is read only as a fallback.
        if (a.hasValue(R.styleable.PullToRefresh_ptrRefreshableViewBackground)) {
            background = a.getDrawable(R.styleable.PullToRefresh_ptrRefreshableViewBackground);
        } else if (a.hasValue(R.styleable.PullToRefresh_ptrAdapterViewBackground)) {
            background = a.getDrawable(R.styleable.PullToRefresh_ptrAdapterViewBackground);
        }
        if (background != null) {
            mRefreshableView.setBackgroundDrawable(background);
        }
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Header first, then footer, both built from the same attribute array, so they share the
        // text and background attributes.
        mHeaderLayout = new LoadingLayout(context, false, a);
        mFooterLayout = new LoadingLayout(context, true, a);
        mScrollingWhileRefreshingEnabled = a.getBoolean(
                R.styleable.PullToRefresh_ptrScrollingWhileRefreshingEnabled, false);
        a.recycle();

        // addViewInternal is needed because addView is overridden to send children into the
        // refreshable view. The wrapper gets height 0 and weight 1, so it fills whatever the two
        // loading views leave.
        addViewInternal(mHeaderLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addViewInternal(mRefreshableViewWrapper, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        addViewInternal(mFooterLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateUIForMode();
    }

    /** The view being pulled (list, grid, scroll view ...). */
    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /** The frame that holds the refreshable view (and a list's empty view). */
    protected FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /** Gives access to the labels of both loading views, e.g. the "last updated" text. */
    public LoadingLayoutProxy getLoadingLayoutProxy() {
        // Created on first use and reused afterwards.
        if (mLoadingLayoutProxy == null) {
            mLoadingLayoutProxy = new LoadingLayoutProxy(mHeaderLayout, mFooterLayout);
        }
        return mLoadingLayoutProxy;
    }

    public void setMode(Mode mode) {
        // A null mode is ignored, and setting the current mode again does nothing, so the scroll
        // is not reset needlessly.
        if (mode != null && mode != mMode) {
            mMode = mode;
            updateUIForMode();
        }
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING;
    }

    /** Ends the refreshing state and hides the loading view; does nothing if not refreshing. */
    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    /**
     * Views added from XML inside this one (e.g. the content of a PullToRefreshScrollView) go
     * into the refreshable view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // ViewGroup's other addView overloads, including the one the layout inflater uses for XML
        // children, end up here. That is how children written inside this view reach the inner
        // view.
        if (mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException(
                    "Refreshable View is not a ViewGroup so can't addView");
        }
    }

    private void addViewInternal(View child, ViewGroup.LayoutParams params) {
        // Calls LinearLayout's addView directly, skipping the redirect above, so the three own
        // children really go into this container.
        super.addView(child, -1, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The loading views are pushed out of the visible area by negative margins of their own
        // height, so the refreshable view gets the whole height.
        hideOutside(mHeaderLayout, widthMeasureSpec, true);
        // The margins must be set before super.onMeasure, because LinearLayout reads them while
        // measuring.
        hideOutside(mFooterLayout, widthMeasureSpec, false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Measures the loading view at its natural height (height UNSPECIFIED) and uses that height as
     * a negative margin. Example: a 60px header gets topMargin -60, so it sits just above the
     * visible area at scroll 0 and shows fully at scroll -60. A GONE view gets margin 0.
     */
    private void hideOutside(LoadingLayout layout, int widthMeasureSpec, boolean top) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
        int size = 0;
        if (layout.getVisibility() != View.GONE) {
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight(), lp.width);
            layout.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            size = layout.getMeasuredHeight();
        }
        if (top) {
            lp.topMargin = -size;
        } else {
            lp.bottomMargin = -size;
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // With pulling disabled, every touch goes straight to the children.
        if (mMode == Mode.DISABLED) {
            return false;
        }
        final int action = event.getActionMasked();
        // The gesture is over, so clear the drag; returning false leaves the up or cancel to the
        // child.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        // A drag already started: take the rest of the gesture. The children then get a cancel and
        // this view's onTouchEvent gets the moves.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // While refreshing, the refreshable view may not be scrolled unless enabled.
                if (!mScrollingWhileRefreshingEnabled && isRefreshing()) {
                    // Stealing the move keeps the inner view still during a refresh.
                    return true;
                }
                checkStartDrag(event);
                break;
            case MotionEvent.ACTION_DOWN:
                // Only records the down point. It returns false here, so the children still
                // receive the down and can scroll normally.
                onDown(event);
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED) {
            return false;
        }
        // Same rule as in interception: while refreshing, all touches are consumed unless
        // scrolling was enabled.
        if (!mScrollingWhileRefreshingEnabled && isRefreshing()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down only at an edge makes this view the target of the gesture's
                // later moves.
                if (isReadyForPull()) {
                    onDown(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Reached here without a child taking the gesture (e.g. on an empty view).
                if (!mIsBeingDragged) {
                    checkStartDrag(event);
                }
                if (mIsBeingDragged) {
                    mLastMotionY = event.getY();
                    mLastMotionX = event.getX();
                    // mLastMotionY was updated just above, so pullEvent sees the current finger
                    // position.
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // RELEASE_TO_REFRESH without a listener falls through to RESET, so nothing
                    // stays in the refreshing state. If a refresh is already running, the drag
                    // only moved the view, so it is scrolled back to show the loading view again.
                    if (mState == State.RELEASE_TO_REFRESH && mOnRefreshListener != null) {
                        setState(State.REFRESHING);
                    } else if (isRefreshing()) {
                        smoothScrollTo(refreshingScrollValue());
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void onDown(MotionEvent event) {
        mLastMotionY = mInitialMotionY = event.getY();
        mLastMotionX = event.getX();
        mIsBeingDragged = false;
    }

    /** Starts a drag when the finger moved far enough vertically in an allowed direction. */
    private void checkStartDrag(MotionEvent event) {
        // Checked first, so a move away from an edge never starts a drag in either direction.
        if (!isReadyForPull()) {
            return;
        }
        final float y = event.getY(), x = event.getX();
        final float diff = y - mLastMotionY;
        final float oppositeDiff = x - mLastMotionX;
        final float absDiff = Math.abs(diff);
        // Example: slop 16, finger 20px down and 5px sideways gives a pull from the start, if the
        // mode and the top allow it. 20px sideways and 18px down does not start a drag. When both
        // directions are possible, the start is tried first.
        if (absDiff > mTouchSlop && absDiff > Math.abs(oppositeDiff)) {
            if (mMode.permitsPullFromStart() && diff >= 1f && isReadyForPullStart()) {
                // Saving the position here means onTouchEvent's following moves continue from this
                // point.
                mLastMotionY = y;
                mLastMotionX = x;
                mIsBeingDragged = true;
                mCurrentMode = Mode.PULL_FROM_START;
            } else if (mMode.permitsPullFromEnd() && diff <= -1f && isReadyForPullEnd()) {
                mLastMotionY = y;
                mLastMotionX = x;
                mIsBeingDragged = true;
                mCurrentMode = Mode.PULL_FROM_END;
            }
        }
    }

    private boolean isReadyForPull() {
        if (mMode.permitsPullFromStart() && isReadyForPullStart()) {
            return true;
        }
        return mMode.permitsPullFromEnd() && isReadyForPullEnd();
    }

    /** Moves the content with the finger and switches between pull and release labels. */
    private void pullEvent() {
        int newScrollValue;
        int itemDimension;
        if (mCurrentMode == Mode.PULL_FROM_END) {
            newScrollValue = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
            itemDimension = mFooterLayout.getContentSize();
        } else {
            newScrollValue = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
            itemDimension = mHeaderLayout.getContentSize();
        }
        // The pull is capped at half the container height; example: height 1000 allows at most
        // 500. Before layout the height is 0, and the cap is then skipped.
        int maximumPullScroll = Math.round(getHeight() / FRICTION);
        if (maximumPullScroll > 0) {
            newScrollValue = Math.max(-maximumPullScroll, Math.min(maximumPullScroll, newScrollValue));
        }
        // Stops a running reset or refreshing animation, so it does not overwrite the position
        // under the finger.
        cancelScrollAnimation();
        scrollTo(0, newScrollValue);

        // During a refresh the labels keep showing refreshing; only the position follows the
        // finger.
        if (!isRefreshing()) {
            State state = Math.abs(newScrollValue) > itemDimension
                    ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
            if (state != mState) {
                setState(state);
            }
        }
    }

    private LoadingLayout currentLoadingLayout() {
        return mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
    }

    /** Scroll position that shows the loading view of the current direction completely. */
    private int refreshingScrollValue() {
        int size = currentLoadingLayout().getContentSize();
        return mCurrentMode == Mode.PULL_FROM_END ? size : -size;
    }

    /**
     * mState is set before anything else, so isRefreshing is already true inside onRefresh. If the
     * listener calls onRefreshComplete right away, RESET cancels the refreshing animation and
     * scrolls back to 0.
     */
    private void setState(State state) {
        mState = state;
        switch (state) {
            case RESET:
                mIsBeingDragged = false;
                // Both views are reset, because either one may have been the current one.
                mHeaderLayout.reset();
                mFooterLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                currentLoadingLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                currentLoadingLayout().releaseToRefresh();
                break;
            case REFRESHING:
                currentLoadingLayout().refreshing();
                smoothScrollTo(refreshingScrollValue());
                if (mOnRefreshListener != null) {
                    // Called synchronously on this thread right after the scroll animation starts.
                    mOnRefreshListener.onRefresh(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A GONE loading view gets a zero margin at the next measure in hideOutside, so the mode also
     * decides which edges can appear. A running refresh keeps its scroll position.
     */
    private void updateUIForMode() {
        mHeaderLayout.setVisibility(mMode.permitsPullFromStart() ? View.VISIBLE : View.GONE);
        mFooterLayout.setVisibility(mMode.permitsPullFromEnd() ? View.VISIBLE : View.GONE);
        if (!isRefreshing()) {
            cancelScrollAnimation();
            scrollTo(0, 0);
        }
    }

    private void cancelScrollAnimation() {
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
            mScrollAnimator = null;
        }
    }

    /**
     * Does nothing when already there, so mScrollAnimator stays null. Otherwise it animates this
     * container's scrollY (not the inner view's) over 200 ms, slowing down towards the end.
     */
    private void smoothScrollTo(int scrollValue) {
        cancelScrollAnimation();
        final int oldScrollValue = getScrollY();
        if (oldScrollValue == scrollValue) {
            return;
        }
        mScrollAnimator = ValueAnimator.ofInt(oldScrollValue, scrollValue);
        mScrollAnimator.setDuration(SMOOTH_SCROLL_DURATION_MS);
        mScrollAnimator.setInterpolator(new DecelerateInterpolator());
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        mScrollAnimator.start();
    }
}
