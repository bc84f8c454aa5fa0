/*
 * Pairs the question's fixed data, set only from inside this package, with answer fields that any
 * screen may set while the learner works. The entity, its answer pictures and its materials are
 * all Serializable, so the whole object passes between screens in one extra.
 */
package com.ralrano.utils;

import java.io.Serializable;
import java.util.List;

/**
 * One open (subjective) question of an exam or survey and the learner's answer to it: the text
 * answer and the uploaded video, recording and pictures. It travels between screens as a
 * Serializable extra. GeneralTools.getJsontoQuestionEntity fills it from the question's JSON.
 */
public class QuestionEntity implements Serializable {
    /**
     * A fixed id keeps serialized copies readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Question data: only the package-private setters below write these fields, so code outside
     * com.ralrano.utils can read them but not change them.
     */
    private String _QuesitonID;
    private String _Title;
    private String _Score;
    private List<QuestionImage> questionImages;

    /**
     * From here down are answer fields with public setters, so any screen holding the entity can
     * record the answer.
     */
    private boolean ifHasDo;
    private String openAnswer;
    private String subAnswer;
    private String videoUrl;
    private String recordUrl;
    private int recordTime;
    private List<imageUrl> imageUrls;

    public String get_QuesitonID() {
        return _QuesitonID;
    }

    void set_QuesitonID(String id) {
        this._QuesitonID = id;
    }

    public String get_Title() {
        return _Title;
    }

    void set_Title(String title) {
        this._Title = title;
    }

    public String get_Score() {
        return _Score;
    }

    void set_Score(String score) {
        this._Score = score;
    }

    /** The pictures, videos and audio the question shows. */
    public List<QuestionImage> getQuestionImages() {
        return questionImages;
    }

    void setQuestionImages(List<QuestionImage> questionImages) {
        this.questionImages = questionImages;
    }

    /** Whether the learner has answered it (set from a survey's stored answers). */
    public void setIfHasDo(boolean ifHasDo) {
        this.ifHasDo = ifHasDo;
    }

    /** The stored answer text of a survey. */
    public String getOpenAnswer() {
        return openAnswer;
    }

    public void setOpenAnswer(String openAnswer) {
        this.openAnswer = openAnswer;
    }

    /** The answer text the learner is typing. */
    public String getSubAnswer() {
        return subAnswer;
    }

    public void setSubAnswer(String subAnswer) {
        this.subAnswer = subAnswer;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getRecordUrl() {
        return recordUrl;
    }

    public void setRecordUrl(String recordUrl) {
        this.recordUrl = recordUrl;
    }

    /** The recording's length in seconds. */
    public int getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(int recordTime) {
        this.recordTime = recordTime;
    }

    /** The answer's uploaded pictures; null when it has none. */
    public List<imageUrl> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(List<imageUrl> imageUrls) {
        this.imageUrls = imageUrls;
    }

    /** One uploaded answer picture. */
    public class imageUrl implements Serializable {
        private static final long serialVersionUID = 1L;

        private String imageUrl;

        public imageUrl() {
        }

        public imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    /** A material of the question: its category (1 video, 2 audio, 3 picture, ...), id and url. */
    public static class QuestionImage implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * All three fields are final and the constructor is package-private, so a material is
         * fixed once built inside this package and other code only reads it.
         */
        private final int imageCategory;
        private final String imageID;
        private final String imageUrl;

        QuestionImage(int imageCategory, String imageID, String imageUrl) {
            this.imageCategory = imageCategory;
            this.imageID = imageID;
            this.imageUrl = imageUrl;
        }

        public int getImageCategory() {
            return imageCategory;
        }

        public String getImageID() {
            return imageID;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
