/*
 * Carries everything the PDF viewer needs for one document: where it comes from, its segment
 * manlist, its position and flags for progress, sharing and tasks. It implements Serializable so
 * it can travel as an intent extra, and PDFOpenHelper fills in the segment index and page before
 * handing it over.
 */
package com.ralrano.model.media;

import ralrano.core.share.ShareModel;

import java.io.Serializable;

public class PDFParams implements Serializable{

    /**
     * A fixed UID keeps serialized instances readable while the field set is unchanged.
     */
    private static final long serialVersionUID = -1743994049981209363L;

    private String baseUrl;
    /**
     * Must itself be serializable at runtime, or putting these params into an intent fails.
     */
    private PDFManlist manlist;
    private String pdfId;
    private boolean updateRatioAble;

    /**
     * Stays 0 until setCurrentRatio is called; neither constructor sets it.
     */
    private int currentRatio;
    private boolean shareable;
    private ShareModel model;
    private String noticeId;
    /**
     * Index into the manlist detail list that picks the segment file; defaults to 0, the first
     * segment.
     */
    private int segmentIndex;
    /**
     * Page within the current segment; PDFOpenHelper restores it from pdf_cache.pref, with 0 when
     * none is saved.
     */
    private int segmentPage;

    /**
     * The task that opened the document and whether it is a fire task; both only reach the
     * viewer through the seven-argument constructor.
     */
    private String taskId;
    private boolean fireTask;

    /**
     * Set when the document is a section of a course detail page, which then takes the reading
     * ratio of that section.
     */
    private boolean launchFromSBCourseDetail;
    /**
     * Like the flag above, these have no setter here and keep their default of 0 from
     * construction.
     */
    private int courseId;
    private int sectionId;
    private int sectionOrder;

    /**
     * Leaves taskId and noticeId null, fireTask false and the share model null; "share" sets
     * shareable.
     */
    public PDFParams(String baseUrl, PDFManlist manlist, String pdfId, boolean updateRatioAble, boolean share){
        this.baseUrl = baseUrl;
        this.manlist = manlist;
        this.pdfId = pdfId;
        this.updateRatioAble = updateRatioAble;
        this.shareable = share;
    }

    /**
     * The form the task and notice screens use: besides the five-argument form it carries the
     * task id and its fire flag.
     */
    public PDFParams(String baseUrl, PDFManlist manlist, String taskId, boolean isFireTask, String pdfId, boolean updateRatioAble, boolean share){
        // Delegates the common fields first, so the only difference from the five-argument form is
        // the task id and flag.
        this(baseUrl, manlist, pdfId, updateRatioAble, share);
        this.taskId = taskId;
        this.fireTask = isFireTask;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isFireTask() {
        return fireTask;
    }

    public boolean isLaunchFromSBCourseDetail() {
        return launchFromSBCourseDetail;
    }

    public int getCourseId() {
        return courseId;
    }

    public int getSectionId() {
        return sectionId;
    }

    public int getSectionOrder() {
        return sectionOrder;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getSegmentPage() {
        return segmentPage;
    }

    public void setSegmentPage(int segmentPage) {
        this.segmentPage = segmentPage;
    }

    public PDFManlist getManlist() {
        return manlist;
    }

    public void setManlist(PDFManlist manlist) {
        this.manlist = manlist;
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
}
