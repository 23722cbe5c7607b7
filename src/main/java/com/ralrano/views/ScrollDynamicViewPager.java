/*
 * A ViewPager whose swipe paging can be switched off: while mScrollable is false it never
 * intercepts touch events, so drags that start on a child stay with that child.
 */
package com.ralrano.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollDynamicViewPager extends ViewPager {

    private boolean mScrollable = true;

    public ScrollDynamicViewPager(Context context) {
        super(context);
    }

    public ScrollDynamicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setScrollable(boolean enable) {
        mScrollable = enable;
    }

    @Override
    public  boolean onInterceptTouchEvent (MotionEvent event) {
        // When paging is enabled, the ViewPager's normal drag detection decides.
        return mScrollable ? super.onInterceptTouchEvent(event) : false;
    }


}
