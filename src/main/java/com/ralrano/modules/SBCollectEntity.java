/*
 * Gson model of the collected courses. CollectResults maps the JSON keys big_cover and
 * section_info onto camel-case fields through @SerializedName and carries an isCheck flag for the
 * edit screen. SectionInfo keeps the progress numbers as ints under their JSON key names.
 */
package com.ralrano.modules;

import com.google.gson.annotations.SerializedName;

/**
 * The user's collected courses.
 */
public class SBCollectEntity {

    /**
     * One collected course: its id, name, cover, progress, and whether it is ticked in edit mode.
     */
    public static class CollectResults {
        private int id;
        private String name;
        @SerializedName("big_cover")
        private String bigCover;
        @SerializedName("section_info")
        private SectionInfo sectionInfo;
        /**
         * Screen state, not part of the response.
         */
        private transient boolean isCheck;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getBigCover() {
            return bigCover;
        }

        public SectionInfo getSectionInfo() {
            return sectionInfo;
        }

        /**
         * Named getIsCheck rather than isCheck, so callers must use this name.
         */
        public boolean getIsCheck() {
            return isCheck;
        }

        public void setIsCheck(boolean isCheck) {
            this.isCheck = isCheck;
        }
    }

    /**
     * Progress of a course: over all chapters, in the last chapter, and the last chapter's
     * zero-based order.
     */
    public static class SectionInfo {
        private int all_ratio;
        private int last_ratio;
        /**
         * For example, a last_order of 2 means the third chapter.
         */
        private int last_order;

        public int getAll_ratio() {
            return all_ratio;
        }

        public int getLast_ratio() {
            return last_ratio;
        }

        public int getLast_order() {
            return last_order;
        }
    }
}
