/*
 * Overrides only the survey-specific hooks of SuperCreateExamPushPager: two string ids for the
 * titles, reading the survey root, rebuilding each question for publishing, and the starting
 * content object.
 */
package com.ralrano.model.admin.create;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问卷发布设置: publishes a survey's questions as a task. The questions come in the extra
 * "review_root_data", shaped like the survey review response ({"results": {"name", "questions":
 * [{"question_type", "text", "candidates"}]}}), either from SuperRecordReviewPager (re-publish,
 * "from_review_pager" true) or from SuperCreateSurveyPager. The page sets title, recipients,
 * category, deadline and reward score, then posts to notification/task/quick-publish[-auto]/ with
 * content {"type": "survey", "name", "questions"}.
 * <p>
 * The page is the exam push page; only the survey's title, root data, question shape and content
 * type differ.
 */
public class SuperCreateSurveyPushPager extends SuperCreateExamPushPager {

    public static final String TAG = SuperCreateSurveyPushPager.class.getSimpleName();

    @Override
    protected int getPushTitleId() {
        return ralrano.core.R.string.super_survey_push_title;
    }

    @Override
    protected int getTaskNameId() {
        return ralrano.core.R.string.task_title_bar_surveys;
    }

    /**
     * Reads the survey questions and returns the survey name (null if there is none). Only
     * question types 1 (single), 2 (multi) and 3 (open) are kept.
     */
    @Override
    protected String readRootData(JSONObject root) throws Exception {
        JSONObject results = root.optJSONObject("results");
        // Root data without a "results" object yields no questions and a null name.
        if (results == null) {
            return null;
        }
        // Passes the survey's type key, with 3 as the highest type, so open questions are
        // included.
        readQuestions(results.optJSONArray("questions"), "question_type", 3);
        return results.optString("name");
    }

    /**
     * Keeps only what a new survey needs; a candidate may come as text or as {"text": ...}.
     */
    @Override
    protected JSONObject buildQuestion(JSONObject ques) throws Exception {
        JSONObject question = new JSONObject();
        question.put("question_type", ques.optInt("question_type"));
        question.put("text", ques.optString("text"));
        JSONArray candidates = new JSONArray();
        JSONArray baseCandidates = ques.optJSONArray("candidates");
        // A question without a candidates array, such as an open one, gets an empty array.
        if (baseCandidates != null) {
            for (int i = 0; i < baseCandidates.length(); i++) {
                JSONObject candidateObj = baseCandidates.optJSONObject(i);
                // A candidate object gives its "text" and a plain entry is taken as it is; for
                // example, [{"text":"A"},"B"] becomes ["A","B"].
                candidates.put(candidateObj != null ? candidateObj.optString("text") : baseCandidates.optString(i));
            }
        }
        question.put("candidates", candidates);
        return question;
    }

    /**
     * A survey has no settings to carry over: the content starts with the type only.
     */
    @Override
    protected JSONObject newContent() throws Exception {
        JSONObject contentObj = new JSONObject();
        contentObj.put("type", "survey");
        return contentObj;
    }
}
