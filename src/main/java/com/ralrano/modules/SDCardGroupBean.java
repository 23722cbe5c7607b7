/*
 * Holds one folder of local media files: its name, a file count, and the file beans.
 */
package com.ralrano.modules;

import java.util.List;

/**
 * 本地文件夹分组实体: one folder with its image/video files.
 */
public class SDCardGroupBean {
    private String folder;
    /**
     * Set separately from childs and not derived from it, so whoever builds the group must keep
     * the two in step.
     */
    private int size; // number of files in the folder
    private List<SDCardChildBean> childs;

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<SDCardChildBean> getChilds() {
        return childs;
    }

    public void setChilds(List<SDCardChildBean> childs) {
        this.childs = childs;
    }
}
