package com.ralrano.views.wheelview;

/**
 * 滚轮适配器需要存在的条目
 */
public interface WheelAdapter {
    /**
     * 获取条目数
     * @return 条目数
     */
    int getItemsCount();
    
    /**
     * 获取滚轮项的值 
     *@param index 参目索引值
     *@return 索引值所对应的条目
     */
    String getItem(int index);
    
    /**
     * Get maximum length of item text
     * @return maximum length of text
     */
    int getMaximumLength();
}
