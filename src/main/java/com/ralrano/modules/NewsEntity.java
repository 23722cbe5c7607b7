/*
 * Holds one news item for lists and detail screens. Each field is filled through its setter from
 * the JSON key named beside it, and getters expose what the screens read. The class is neither
 * Serializable nor Parcelable, so it cannot be put into an Intent extra as it is.
 */
package com.ralrano.modules;

/**
 * 资讯实体. Built field by field from one item of the news list JSON.
 */
public class NewsEntity {
    private int id;
    /**
     * Read back through isShareAble.
     */
    private boolean shareAble; // share_able
    private int category;
    private String categoryName; // category_name
    /**
     * The JSON key "abstract" is a Java keyword, which is why the field has another name.
     */
    private String newsAbstract; // abstract
    private String name;
    private String bigCover; // big_cover
    private String createTime; // create_time
    private String releaseTime; // release_time
    private String lastUpdateTime; // last_update_time
    /**
     * Taken from the JSON key is_comment and read back through isComment.
     */
    private boolean comment; // is_comment
    /**
     * The counters read 0 until their setters are called, so an item built without them shows zero
     * counts.
     */
    private int commentCount; // comment_num
    /**
     * Filled from click_times, so a browse is counted as a click.
     */
    private int browseCount; // click_times
    private int praiseCount; // praise_num
    private int shareCount; // share_num

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isShareAble() {
        return shareAble;
    }

    public void setShareAble(boolean shareAble) {
        this.shareAble = shareAble;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setNewsAbstract(String newsAbstract) {
        this.newsAbstract = newsAbstract;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBigCover() {
        return bigCover;
    }

    public void setBigCover(String bigCover) {
        this.bigCover = bigCover;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getBrowseCount() {
        return browseCount;
    }

    public void setBrowseCount(int browseCount) {
        this.browseCount = browseCount;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }
}
