/*
 * Callback receiving the SD card root, selected kind indexes and chosen files when selection
 * changes.
 */
package com.ralrano.listeners;

import com.ralrano.modules.SDCardChildBean;

import java.util.List;

public interface OnSDCardSelectChanged {
    public void onSelectChanged(String sdroot, List<Integer> kindIndexs, List<SDCardChildBean> files);
}
