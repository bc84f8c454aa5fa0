/*
 * Read-only Gson model of one notice. It holds a name, content split by media type (picture, text,
 * PDF, video), the required reader action, a status and a share flag, plus a nested PraiseStatus.
 * Missing keys leave strings null and numbers 0, so a notice without question_type reads as
 * needing no action.
 */
package com.ralrano.modules;

/**
 * A notice as the notice endpoint returns it, filled by Gson: the field names are the JSON keys.
 * question_type tells what the reader has to do (0 nothing, 1 and 2 a survey, 3 a free comment);
 * share_able is 1 when the notice may be shared.
 */
public class NoticeEntityNew {

    private String name;
    /**
     * Each content field holds one kind of content, and any of them may be null when the notice
     * lacks that kind.
     */
    private String content_pic;
    private String content_txt;
    private String content_pdf;
    private String content_vid;
    private int question_type;
    private int status;
    /**
     * An int flag, not a boolean, so it is tested against 1.
     */
    private int share_able;
    private PraiseStatus praise;

    public String getName() {
        return name;
    }

    public String getContent_pic() {
        return content_pic;
    }

    public String getContent_txt() {
        return content_txt;
    }

    public String getContent_pdf() {
        return content_pdf;
    }

    public String getContent_vid() {
        return content_vid;
    }

    public int getQuestion_type() {
        return question_type;
    }

    public int getStatus() {
        return status;
    }

    public int getShare_able() {
        return share_able;
    }

    public PraiseStatus getPraise() {
        return praise;
    }

    /**
     * The reader's praise of the notice: its id, whether the reader praised it, and the count.
     */
    public static class PraiseStatus {
        private int id;
        /**
         * The reader's own flag; praise_number is the overall count and is a separate key, not
         * kept in step here.
         */
        private boolean praise;
        private int praise_number;

        public int getId() {
            return id;
        }

        public boolean isPraise() {
            return praise;
        }

        public int getPraise_number() {
            return praise_number;
        }
    }
}
