/*
 * Mutable holder for one news item, set field by field through setters and read back through
 * getters. It holds the display text (name, abstract, category name, cover), times kept as raw
 * strings, interaction counters and flags for commenting and sharing. Nothing checks or derives
 * any value: each getter returns exactly what was last set, or the Java default when nothing was.
 */
package com.ralrano.modules;

/**
 * One news item of the news list, filled field by field from the list response.
 * isCollect is 1 when the user has it in the favourites, 0 otherwise.
 */
public class NewsEntity {

    private int id;
    private int category;
    /**
     * An int flag rather than a boolean, so it is set by writing 0 or 1.
     */
    private int isCollect;
    private String categoryName;
    private String newsAbstract;
    private String name;
    private String bigCover;
    /**
     * The three times are kept as the strings they arrive as; no parsing or format check happens
     * here.
     */
    private String createTime;
    private String releaseTime;
    private String lastUpdateTime;
    /**
     * A flag read through isComment, not comment text; the number of comments is commentCount.
     */
    private boolean comment;
    /**
     * The counters start at 0 and change only through their setters; nothing here increments them.
     */
    private int commentCount;
    private int browseCount;
    private int praiseCount;
    private int shareCount;
    /**
     * A plain boolean, unlike the int share flag of notices.
     */
    private boolean shareAble;
    // Whether the item is one of the headlines (is_headliner); set by the older news screens.
    private boolean headliner;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getNewsAbstract() {
        return newsAbstract;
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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getReleaseTime() {
        return releaseTime;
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

    public boolean isShareAble() {
        return shareAble;
    }

    public void setShareAble(boolean shareAble) {
        this.shareAble = shareAble;
    }

    public void setHeadliner(boolean headliner) {
        this.headliner = headliner;
    }
}
