package com.ralrano.persistence;

/**
 * An exam, quiz or survey answer kept in CacheDBManager until it can be submitted: the result id,
 * the type ("exam", "quzi" or "survey"), the answers as JSON text, and when it was saved.
 */
public class ExamCacheModel {
    private final String resultId;
    private final String examType;
    private final String content;
    private final long saveTime;

    ExamCacheModel(String resultId, String examType, String content, long saveTime) {
        this.resultId = resultId;
        this.examType = examType;
        this.content = content;
        this.saveTime = saveTime;
    }

    public String getResultId() {
        return resultId;
    }

    public String getExamType() {
        return examType;
    }

    public String getContent() {
        return content;
    }

    /** Milliseconds since the epoch. */
    public long getSaveTime() {
        return saveTime;
    }
}
