package com.ralrano.views.wheelview;

/**
 * 滚轮变化时触发的接口
 */
public interface OnWheelChangedListener {

    /**
     * 如果单位变化则调用
     *
     *@param wheel 滚轮的view
     *@param oldValue the old滚动的值
     *@param newValue the new滚动的值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
