/*
 * Maps the feedback part of a notice for Gson: the question type, its text, and the choices for
 * single-choice questions. Fields keep JSON key names and have getters only.
 */
package com.ralrano.modules;

import java.util.List;

/**
 * 通知反馈实体. Filled by Gson from GET survey/notice/{id}/; only the feedback question is
 * mapped.
 */
public class NoticeEntityNew {
    /**
     * 1 is single choice, 2 is fill-in text.
     */
    private int question_type;
    private String feedback_question;
    /**
     * Null when the JSON has no candidates, which can be expected for fill-in questions.
     */
    private List<FeedBack> feedback_candidates;

    public int getQuestion_type() {
        return question_type;
    }

    public String getFeedback_question() {
        return feedback_question;
    }

    public List<FeedBack> getFeedback_candidates() {
        return feedback_candidates;
    }

    /**
     * One choice of a single-choice feedback question.
     */
    public class FeedBack {
        /**
         * The order value as sent in the JSON, kept as an int.
         */
        private int order;
        private String content;

        public int getOrder() {
            return order;
        }

        public String getContent() {
            return content;
        }
    }
}
