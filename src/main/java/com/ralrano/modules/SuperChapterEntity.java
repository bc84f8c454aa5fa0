/*
 * Plain mutable record of one chapter in a course draft, set and read through getter and setter
 * pairs only, with no check on any value. The library id is kept as a String. shouldSubmit is an
 * int whose default 0 is neither of the states 1 and -1 until it is set.
 */
package com.ralrano.modules;

/**
 * One chapter of a course being created: its type (0 video, 1 to 3 other materials), title and
 * address, the id it got in the material library, and whether it still has to be submitted
 * there (shouldSubmit 1; -1 for a chapter taken from the library, which has its id already).
 */
public class SuperChapterEntity {

    private int chapterType;
    private String chapterTitle;
    private String chapterUrl;
    /**
     * Null until the chapter has a library id.
     */
    private String matrialId;
    /**
     * Stays 0 until set, so callers should set it explicitly for every chapter.
     */
    private int shouldSubmit;

    public int getChapterType() {
        return chapterType;
    }

    public void setChapterType(int chapterType) {
        this.chapterType = chapterType;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public String getMatrialId() {
        return matrialId;
    }

    public void setMatrialId(String matrialId) {
        this.matrialId = matrialId;
    }

    public int getShouldSubmit() {
        return shouldSubmit;
    }

    public void setShouldSubmit(int shouldSubmit) {
        this.shouldSubmit = shouldSubmit;
    }
}
