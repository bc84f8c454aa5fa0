/*
 * Holds the action strings for editing and browsing notices, plan tasks and plan-task comments,
 * each a fixed dotted string under one shared prefix.
 */
package com.ralrano.common;

public class Intents {
    public static final String ACTION_NOTICE_EDIT = "ralrano.midh.action.notice.edit";
    public static final String ACTION_NOTICE_BROSWER = "ralrano.midh.action.notice.broswer";

    public static final String PLANTASK_EDIT = "ralrano.midh.plantask.edit";
    public static final String PLANTASK_COMMENT_EDIT = "ralrano.midh.plantask.comment.edit";
    public static final String PLANTASK_COMMENT_BROSWER = "ralrano.midh.plantask.comment.broswer";
    public static final String PLANTASK_BROSWER = "ralrano.midh.plantask.broswer";
}
