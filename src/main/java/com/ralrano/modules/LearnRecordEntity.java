/*
 * Gson model of a learner's task records, nested three levels deep: a Results task holds
 * ResultContents items, and each item points at one Content. The outer class has no fields, and
 * only the static nested classes carry data. Each is Serializable, so a record can go into an
 * intent extra or a Bundle.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * A learner's task records, filled by Gson from the task endpoints: the field names are the JSON
 * keys.
 */
public class LearnRecordEntity {

    /**
     * One task (plan): its title, release time, task id and the items it holds.
     */
    public static class Results implements Serializable {
        private static final long serialVersionUID = 1L;

        private String title;
        private String release_time;
        /**
         * The task id, a separate number from the item ids inside content.
         */
        private int task;
        /**
         * Null when the task has no content key; check before iterating.
         */
        private List<ResultContents> content;

        public String getTitle() {
            return title;
        }

        public String getRelease_time() {
            return release_time;
        }

        public int getTask() {
            return task;
        }

        public List<ResultContents> getContent() {
            return content;
        }
    }

    /**
     * One item of a task: the user-task id and the content it points at.
     */
    public static class ResultContents implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The user-task id of the item; the id of the content itself is content.id.
         */
        private int id;
        private Content content;

        public int getId() {
            return id;
        }

        public Content getContent() {
            return content;
        }
    }

    /**
     * The content of an item: its id, who created it and its description.
     */
    public static class Content implements Serializable {
        private static final long serialVersionUID = 1L;

        private int id;
        private String creator;
        private String description;

        public int getId() {
            return id;
        }

        public String getCreator() {
            return creator;
        }

        public String getDescription() {
            return description;
        }
    }
}
