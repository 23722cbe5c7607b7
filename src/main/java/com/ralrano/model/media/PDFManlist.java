/*
 * Holds the segment manifest of a split PDF through plain accessors, and is Serializable so it can
 * be carried along with serialized parameters.
 */
package com.ralrano.model.media;

import java.io.Serializable;
import java.util.List;

/**
 * PDF清单
 *
 */
public class PDFManlist implements Serializable {
    private static final long serialVersionUID = -6178678624206887119L;
    /**
     * The whole-document page count, used as the ratio denominator and in the page toast.
     */
    private int total_pages;
    /**
     * Indexed by segment index to get the file name that is appended to the save path when a
     * segment file is deleted.
     */
    private List<String> detail; // 后缀节
    private int ver;
    /**
     * The number of segments; index pdf_count - 1 is treated as the last one.
     */
    private int pdf_count;
    private String pre;
    private int last_pages;// 全部分片中最后一片的总页码

    public int getTotal_pages() {
        return total_pages;
    }

    public void setTotal_pages(int total_pages) {
        this.total_pages = total_pages;
    }

    public List<String> getDetail() {
        return detail;
    }

    public void setDetail(List<String> detail) {
        this.detail = detail;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public int getPdf_count() {
        return pdf_count;
    }

    public void setPdf_count(int pdf_count) {
        this.pdf_count = pdf_count;
    }

    public String getPre() {
        return pre;
    }

    public void setPre(String pre) {
        this.pre = pre;
    }

    public int getLast_pages() {
        return last_pages;
    }

    public void setLast_pages(int last_pages) {
        this.last_pages = last_pages;
    }
}
