package com.ralrano.views.wheelview;

/**
 * 滚轮滚动时候触发
 */
public interface OnWheelScrollListener {
    /**
     * 滚动开始时
     *@param wheel 滚轮view
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 滚动完成
     *@param wheel 滚轮view
     */
    void onScrollingFinished(WheelView wheel);
}
