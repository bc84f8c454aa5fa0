package com.ralrano.model.exam;

/**
 * What a question page (MPSExamOpenFragment) tells the screen that hosts it. The hosting activity
 * implements it; the page picks it up in onAttach.
 */
public interface ExamOrSurveyActionListener {

    /**
     * The learner started (true) or ended (false) holding the record button. While it is held the
     * host keeps the learner on this question.
     */
    void isLongClickRecord(boolean isRecording);

    /** The exam's countdown should stop, e.g. while the camera or the gallery is open. */
    void pauseCountDown();

    /** The countdown stopped by pauseCountDown should go on. */
    void resumeCountDown();

    /** The learner's answer to a survey question changed (text or material added or removed). */
    void questionAnswerChanged();
}
