/*
 * Wraps both touch entry points of the support ViewPager so that an IllegalArgumentException from
 * a stale pointer index returns false instead of propagating. Returning false means the pager
 * neither intercepts nor consumes that one event, and the events that follow are handled normally.
 */
package galnotec.core.pdf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable page images. Pinching inside a page can make ViewPager's touch handling
 * look up a pointer that has already gone up; those events are dropped instead of crashing.
 */
public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // pointerIndex out of range
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
