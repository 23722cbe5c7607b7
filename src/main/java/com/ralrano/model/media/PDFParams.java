/*
 * Serializable bundle of what the PDF viewer needs about one document: its base URL and manlist,
 * task and pdf ids, sharing and progress flags, course placement, and the segment position to
 * open. PDFOpenHelper fills the segment index and page from cache, uses the manlist and segment
 * index to pick the file, and passes the whole object to the viewer as an intent extra.
 */
package com.ralrano.model.media;

import ralrano.core.share.ShareModel;

import java.io.Serializable;

public class PDFParams implements Serializable {

    /**
     * Fixed so that instances serialized into an intent deserialize against the same class
     * version.
     */
    private static final long serialVersionUID = -1743994049981209363L;

    /**
     * Also serves as the key stem under which PDFOpenHelper reads the cached segment position.
     */
    private String baseUrl;
    /**
     * Its detail list, indexed by segmentIndex, names the segment file, and its prefix is the
     * download host.
     */
    private PDFManlist manlist;
    private String taskId;
    private boolean isFireTask;
    private String pdfId;
    private boolean updateRatioAble;
    private int currentRatio;
    private boolean shareable;
    /**
     * Serialized together with this object, so its type must be serializable as well, like
     * manlist.
     */
    private ShareModel model;
    private String noticeId;
    /**
     * Zero-based index into the manlist detail; an out-of-range value leaves PDFOpenHelper with no
     * file name.
     */
    private int segmentIndex;
    /**
     * Restored from the cache together with segmentIndex when no OpenedListener is passed.
     */
    private int segmentPage;
    private int courseId;
    private int sectionId;
    private int sectionOrder;
    private boolean launchFromSBCourseDetail = false;

    /**
     * Sets only seven fields; the rest stay 0, null or false until their setters run.
     */
    public PDFParams(String baseUrl, PDFManlist manlist, String taskId, boolean isFireTask, String pdfId, boolean updateRatioAble, boolean shareable) {
        this.baseUrl = baseUrl;
        this.manlist = manlist;
        this.taskId = taskId;
        this.isFireTask = isFireTask;
        this.pdfId = pdfId;
        this.updateRatioAble = updateRatioAble;
        this.shareable = shareable;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public PDFManlist getManlist() {
        return manlist;
    }

    public void setManlist(PDFManlist manlist) {
        this.manlist = manlist;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isFireTask() {
        return isFireTask;
    }

    public void setFireTask(boolean isFireTask) {
        this.isFireTask = isFireTask;
    }

    public String getPdfId() {
        return pdfId;
    }

    public void setPdfId(String pdfId) {
        this.pdfId = pdfId;
    }

    public boolean isUpdateRatioAble() {
        return updateRatioAble;
    }

    public void setUpdateRatioAble(boolean updateRatioAble) {
        this.updateRatioAble = updateRatioAble;
    }

    public int getCurrentRatio() {
        return currentRatio;
    }

    public void setCurrentRatio(int currentRatio) {
        this.currentRatio = currentRatio;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public ShareModel getModel() {
        return model;
    }

    public void setModel(ShareModel model) {
        this.model = model;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public int getSegmentPage() {
        return segmentPage;
    }

    public void setSegmentPage(int segmentPage) {
        this.segmentPage = segmentPage;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public int getSectionOrder() {
        return sectionOrder;
    }

    public void setSectionOrder(int sectionOrder) {
        this.sectionOrder = sectionOrder;
    }

    public boolean isLaunchFromSBCourseDetail() {
        return launchFromSBCourseDetail;
    }

    public void setLaunchFromSBCourseDetail(boolean launchFromSBCourseDetail) {
        this.launchFromSBCourseDetail = launchFromSBCourseDetail;
    }

}
