/*
 * Backend stand-in: the endpoints of exams and surveys (papers, answers, scoring, my answers) and the upload
 * token for media answers.
 *
 * Records (TaskApi's "exams" and "surveys" tables: a task item {type: "exam" | "survey", id} points at one; the
 * task list shows a copy of the record merged with the caller's usertask "state"):
 *
 * "exams" {id, name, exam_result (= id: the app sends it back as exam_result, meaning the caller's sheet of this
 *   exam), passmark (points), max_times (attempts; 255 = unlimited), time_limit (minutes, 0 = none),
 *   show_answer, questions: [{id, type (1 single, 2 multiple, 3 open, 4 judge, 5 sort), title, score,
 *   materials: [{id, title, category (1 video, 2 audio, 3 image, 4 pdf), type, url}],
 *   candidate: [{id, text, is_correct (choice, judge), correct_order (sort: 1-based place), materials}],
 *   answer (open: the reference answer)}],
 *   and what the task list shows before a first attempt: left_spent_time and left_allow_error (= max_times),
 *   score "0", is_passed false, status 0}
 * "surveys" {id, name, survey_result (= id, as above), questions: [{id, type (as exams), title, materials,
 *   candidate: [{id, text, materials}]}]}
 * exam(store, paper) / survey(store, paper) fill in ids and these defaults for a paper given like the above.
 *
 * Sheets, one per user and exam or survey, made on first use:
 * "exam_results" {id, exam, user, attempts (answers sent), open (a paper was fetched and not yet answered),
 *   status (0 none, 1 waiting for an open answer to be marked, 2 scored), score (best so far), is_passed,
 *   answers: the last ones sent, each {question, ids | answers, materials, my_score}, submit_time}
 * "survey_results" {id, survey, user, answers: as sent, submit_time}
 * After each answer the caller's usertask item gets state {score, is_passed, status, left_spent_time,
 * left_allow_error}; an exam passed or out of attempts, and an answered survey, reach ratio 100.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.BackendServer.Reply;

public final class ExamApi {

    static final int UNLIMITED = 255;
    static final int OPEN = 3;
    static final int SORT = 5;

    /** The stand-in's key pair for the media bucket (CreateApi.BUCKET, which its upload host serves). */
    private static final String ACCESS_KEY = "standin-access-key";
    private static final String SECRET_KEY = "standin-secret-key";

    private ExamApi() {
    }

    static void register() {
        // GET {v1}quiz/v2/learner/exam/{id}/?exam_result= → {code, detail: the paper without its answers};
        // opens an attempt. 40612 while an open answer waits to be marked.
        BackendServer.route("GET", "v1", "quiz/v2/learner/exam/(\\d+)/", r -> {
            JSONObject exam = r.store.find("exams", "id", r.group(1));
            String result = r.query.get("exam_result");
            if (exam == null || (result != null && !result.equals(exam.optString("exam_result")))) {
                return Reply.error(404, "Not found.");
            }
            JSONObject sheet = sheet(r.store, "exam_results", "exam", exam, r.user);
            if (sheet.getInt("status") == 1) {
                return Reply.code(40612, "Your answers are being marked.");
            }
            sheet.put("open", true);
            JSONObject detail = new JSONObject().put("id", exam.get("id")).put("name", exam.optString("name"))
                    .put("time_limit", exam.optInt("time_limit")).put("is_limited", exam.optInt("time_limit") > 0)
                    .put("passmark", exam.optInt("passmark"))
                    .put("question_number", questions(exam).length()).put("questions", paper(exam));
            return Reply.code(0, detail);
        });

        // POST {v1}quiz/v2/learner/exam/answer/ {exam_result, answers: [{question, ids | answers, materials}]}
        // → {code, detail: {score, left_spent_time, status, current_is_passed}}
        BackendServer.route("POST", "v1", "quiz/v2/learner/exam/answer/", r -> {
            JSONObject body = r.body();
            JSONObject exam = r.store.find("exams", "exam_result", body.optString("exam_result"));
            if (exam == null) {
                return Reply.error(404, "Not found.");
            }
            JSONObject sheet = sheet(r.store, "exam_results", "exam", exam, r.user);
            JSONArray answers = body.optJSONArray("answers");
            if (sheet.optBoolean("is_passed")) {
                return Reply.code(40611, "You have passed this exam already.");
            }
            if (left(exam, sheet) == 0) {
                return Reply.code(40605, "No attempts left.");
            }
            if (!sheet.optBoolean("open")) {
                return Reply.code(40615, "These answers were sent already.");
            }
            if (answers == null || answers.length() > questions(exam).length()) {
                return Reply.code(40617, "More answers than questions.");
            }
            if (!anyAnswer(answers)) {
                return Reply.code(40610, "No answer given.");
            }
            return Reply.code(0, score(r.store, exam, sheet, answers));
        });

        // GET {v1}quiz/learner/exam/answer/{id}/?exam_result=&my_answer=1&omit=1 → {code, detail: the paper
        // with the caller's last answers and their scores}; 40618 before any answer, 40607 while a failed exam
        // can still be tried again
        BackendServer.route("GET", "v1", "quiz/learner/exam/answer/(\\d+)/", r -> {
            JSONObject exam = r.store.find("exams", "id", r.group(1));
            if (exam == null) {
                return Reply.error(404, "Not found.");
            }
            JSONObject sheet = sheet(r.store, "exam_results", "exam", exam, r.user);
            if (sheet.getInt("attempts") == 0) {
                return Reply.code(40618, "No answers sent yet.");
            }
            if (!sheet.optBoolean("is_passed") && sheet.getInt("status") == 2 && left(exam, sheet) > 0) {
                return Reply.code(40607, "The exam can still be tried again.");
            }
            return Reply.code(0, new JSONObject().put("id", exam.get("id")).put("name", exam.optString("name"))
                    .put("score", sheet.get("score")).put("questions", myAnswers(exam, sheet)));
        });

        // GET {v1}survey/learner/survey/questions/{id}/[?exam_result=] → {code, detail: the questions}
        BackendServer.route("GET", "v1", "survey/learner/survey/questions/(\\d+)/", r -> {
            JSONObject survey = r.store.find("surveys", "id", r.group(1));
            if (survey == null) {
                return Reply.error(404, "Not found.");
            }
            return Reply.code(0, new JSONObject().put("id", survey.get("id")).put("name", survey.optString("name"))
                    .put("question_number", questions(survey).length()).put("questions", paper(survey)));
        });

        // POST {v1}survey/learner/survey/answers/ {survey_result, answers: [{question, orders | answers,
        // materials}]} → {code, detail: "Success"}; every question needs an answer, and a survey is answered once
        BackendServer.route("POST", "v1", "survey/learner/survey/answers/", r -> {
            JSONObject body = r.body();
            JSONObject survey = r.store.find("surveys", "survey_result", body.optString("survey_result"));
            if (survey == null) {
                return Reply.error(404, "Not found.");
            }
            JSONObject sheet = sheet(r.store, "survey_results", "survey", survey, r.user);
            if (!sheet.optString("submit_time").isEmpty()) {
                return Reply.code(40615, "You have answered this survey already.");
            }
            JSONArray answers = body.optJSONArray("answers");
            JSONArray questions = questions(survey);
            for (int i = 0; i < questions.length(); i++) {
                JSONObject answer = answerTo(answers, questions.getJSONObject(i));
                if (answer == null || !answered(questions.getJSONObject(i), answer)) {
                    return Reply.code(40610, "Every question needs an answer.");
                }
            }
            sheet.put("answers", answers).put("submit_time", TaskApi.now());
            for (JSONObject row : itemRows(r.store, "survey", survey, r.user.getString("u_id"))) {
                TaskApi.setRatio(r.store, row, 100);
            }
            return Reply.code(0, "Success");
        });

        // GET {v1}survey/result/my/{survey_result}/ → {answers: [{question_id, order | answers, materials}]}
        BackendServer.route("GET", "v1", "survey/result/my/(\\d+)/", r -> {
            JSONObject survey = r.store.find("surveys", "survey_result", r.group(1));
            JSONObject sheet = survey == null ? null : sheet(r.store, "survey_results", "survey", survey, r.user);
            if (sheet == null || sheet.optString("submit_time").isEmpty()) {
                return Reply.error(404, "Not found.");
            }
            return Reply.ok(new JSONObject().put("id", sheet.get("id")).put("survey", survey.get("id"))
                    .put("submit_time", sheet.get("submit_time")).put("answers", mySurveyAnswers(survey, sheet)));
        });

        // GET {v1}util/uptoken/ → {code, detail: {token}}: a Qiniu upload token for the media bucket, valid 1 h
        BackendServer.route("GET", "v1", "util/uptoken/", r -> Reply.code(0, new JSONObject().put("token",
                uploadToken(System.currentTimeMillis() / 1000 + 3600))));
    }

    // ---------------------------------------------------------------------------------------------
    // Papers as the admin side stores them

    /** An exam paper with ids, its exam_result and the defaults of the record shape above filled in. */
    public static JSONObject exam(Store store, JSONObject paper) throws JSONException {
        ids(store, paper, "exam_result");
        int times = paper.optInt("max_times", UNLIMITED);
        String[] keys = {"passmark", "max_times", "time_limit", "show_answer", "left_spent_time",
                "left_allow_error", "score", "is_passed", "status"};
        Object[] values = {60, times, 0, true, times, times, "0", false, 0};
        for (int i = 0; i < keys.length; i++) {
            if (!paper.has(keys[i])) {
                paper.put(keys[i], values[i]);
            }
        }
        return paper;
    }

    /** A survey paper with ids and its survey_result filled in. */
    public static JSONObject survey(Store store, JSONObject paper) throws JSONException {
        return ids(store, paper, "survey_result");
    }

    private static JSONObject ids(Store store, JSONObject paper, String resultKey) throws JSONException {
        if (!paper.has("id")) {
            paper.put("id", store.newId());
        }
        paper.put(resultKey, paper.get("id"));
        JSONArray questions = questions(paper);
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            if (!q.has("id")) {
                q.put("id", store.newId());
            }
            JSONArray candidates = candidates(q);
            for (int j = 0; j < candidates.length(); j++) {
                if (!candidates.getJSONObject(j).has("id")) {
                    candidates.getJSONObject(j).put("id", store.newId());
                }
            }
        }
        return paper;
    }

    // ---------------------------------------------------------------------------------------------

    /** The caller's sheet of an exam or survey, made on first use. */
    private static JSONObject sheet(Store store, String table, String key, JSONObject record, JSONObject user)
            throws JSONException {
        String uId = user.getString("u_id");
        JSONArray all = store.table(table);
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.optString(key).equals(record.optString("id")) && s.optString("user").equals(uId)) {
                return s;
            }
        }
        JSONObject s = new JSONObject().put("id", store.newId()).put(key, record.get("id")).put("user", uId)
                .put("attempts", 0).put("open", false).put("status", 0).put("score", 0).put("is_passed", false)
                .put("answers", new JSONArray()).put("submit_time", "");
        all.put(s);
        return s;
    }

    /** Attempts left (255 = unlimited). */
    private static int left(JSONObject exam, JSONObject sheet) {
        int max = exam.optInt("max_times", UNLIMITED);
        return max == UNLIMITED ? UNLIMITED : Math.max(0, max - sheet.optInt("attempts"));
    }

    /**
     * Marks one attempt: choice, judge and sort questions score in full when exactly right, open ones wait for
     * a marker (the attempt is then status 1). The best score counts; passing needs the pass mark.
     */
    private static JSONObject score(Store store, JSONObject exam, JSONObject sheet, JSONArray answers)
            throws JSONException {
        JSONArray questions = questions(exam);
        JSONArray marked = new JSONArray();
        int total = 0;
        boolean toMark = false;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            JSONObject answer = answerTo(answers, q);
            JSONObject kept = answer == null ? new JSONObject().put("question", q.get("id"))
                    : new JSONObject(answer.toString());
            int points = 0;
            if (q.optInt("type") == OPEN) {
                toMark |= answer != null && answered(q, answer);
            } else if (answer != null && chosen(q, answer).equals(correct(q))) {
                points = q.optInt("score");
            }
            total += points;
            marked.put(kept.put("my_score", points));
        }
        int status = toMark ? 1 : 2;
        boolean passed = status == 2 && total >= exam.optInt("passmark");
        sheet.put("attempts", sheet.getInt("attempts") + 1).put("open", false).put("answers", marked)
                .put("status", status).put("score", Math.max(total, sheet.optInt("score")))
                .put("is_passed", passed).put("submit_time", TaskApi.now());
        int left = left(exam, sheet);
        for (JSONObject row : itemRows(store, "exam", exam, sheet.getString("user"))) {
            row.getJSONObject("state").put("score", String.valueOf(sheet.getInt("score"))).put("is_passed", passed)
                    .put("status", status).put("left_spent_time", left).put("left_allow_error", left);
            if (passed || (status == 2 && left == 0)) {
                TaskApi.setRatio(store, row, 100);
            }
        }
        return new JSONObject().put("score", total).put("left_spent_time", left).put("status", status)
                .put("current_is_passed", passed);
    }

    /** The paper as the learner gets it: no correct answers. */
    private static JSONArray paper(JSONObject record) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray questions = questions(record);
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            JSONObject shown = new JSONObject().put("id", q.get("id")).put("type", q.optInt("type"))
                    .put("order", i + 1).put("title", q.optString("title")).put("score", q.optInt("score"))
                    .put("materials", q.has("materials") ? q.getJSONArray("materials") : new JSONArray());
            JSONArray candidates = new JSONArray();
            JSONArray all = candidates(q);
            for (int j = 0; j < all.length(); j++) {
                JSONObject c = all.getJSONObject(j);
                candidates.put(new JSONObject().put("id", c.get("id")).put("text", c.optString("text"))
                        .put("materials", c.has("materials") ? c.getJSONArray("materials") : new JSONArray()));
            }
            out.put(shown.put("candidate", candidates));
        }
        return out;
    }

    /** The paper with the right answers and the sheet's last answers (letters A, B, … by candidate). */
    private static JSONArray myAnswers(JSONObject exam, JSONObject sheet) throws JSONException {
        JSONArray out = paper(exam);
        JSONArray questions = questions(exam);
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            JSONObject shown = out.getJSONObject(i);
            JSONObject answer = answerTo(sheet.getJSONArray("answers"), q);
            shown.put("my_score", answer == null ? 0 : answer.optInt("my_score"));
            if (q.optInt("type") == OPEN) {
                shown.put("answer", q.optString("answer")).put("my_answer", answer == null ? "" : answer.optString("answers"))
                        .put("my_answer_material", answer == null || !answer.has("materials") ? new JSONArray()
                                : answer.getJSONArray("materials"));
            } else {
                List<String> mine = answer == null ? new ArrayList<String>() : chosen(q, answer);
                JSONArray orders = new JSONArray();
                for (String id : mine) {
                    orders.put(indexOf(q, id) + 1);
                }
                shown.put("answer", letters(q, correct(q))).put("my_answer", letters(q, mine))
                        .put("my_answer_orders", orders);
            }
        }
        return out;
    }

    /** A survey sheet's answers as the answer view reads them: one entry per chosen option. */
    private static JSONArray mySurveyAnswers(JSONObject survey, JSONObject sheet) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray questions = questions(survey);
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            JSONObject answer = answerTo(sheet.getJSONArray("answers"), q);
            Object id = q.get("id");
            if (answer == null) {
                continue;
            }
            int type = q.optInt("type");
            if (type == OPEN) {
                out.put(new JSONObject().put("question_id", id).put("answers", answer.optString("answers"))
                        .put("materials", answer.has("materials") ? answer.getJSONArray("materials") : new JSONArray()));
            } else if (type == SORT) {
                out.put(new JSONObject().put("question_id", id).put("answers", letters(q, chosen(q, answer))));
            } else {
                for (String order : values(answer.optJSONArray("orders"))) {
                    out.put(new JSONObject().put("question_id", id).put("order", Integer.parseInt(order)));
                }
            }
        }
        return out;
    }

    /** The candidate ids an answer picks, in its order: "ids" (exam), "orders" (survey) or "a-b-c" (sort). */
    private static List<String> chosen(JSONObject q, JSONObject answer) throws JSONException {
        List<String> ids = new ArrayList<String>();
        if (q.optInt("type") == SORT) {
            for (String id : answer.optString("answers").split("-")) {
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        } else if (answer.has("orders")) {
            for (String order : values(answer.optJSONArray("orders"))) {
                int index = Integer.parseInt(order) - 1;
                if (index >= 0 && index < candidates(q).length()) {
                    ids.add(candidates(q).getJSONObject(index).optString("id"));
                }
            }
        } else {
            ids.addAll(values(answer.optJSONArray("ids")));
        }
        if (q.optInt("type") != SORT) {
            Collections.sort(ids, (a, b) -> indexOf(q, a) - indexOf(q, b));
        }
        return ids;
    }

    /** The right candidate ids: the correct ones in paper order, or for sort the right order. */
    private static List<String> correct(JSONObject q) throws JSONException {
        JSONArray candidates = candidates(q);
        String[] ordered = new String[candidates.length()];
        List<String> ids = new ArrayList<String>();
        for (int j = 0; j < candidates.length(); j++) {
            JSONObject c = candidates.getJSONObject(j);
            if (q.optInt("type") == SORT) {
                ordered[c.optInt("correct_order") - 1] = c.optString("id");
            } else if (c.optBoolean("is_correct")) {
                ids.add(c.optString("id"));
            }
        }
        if (q.optInt("type") == SORT) {
            for (String id : ordered) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String letters(JSONObject q, List<String> ids) throws JSONException {
        StringBuilder out = new StringBuilder();
        for (String id : ids) {
            out.append(out.length() == 0 ? "" : ",").append((char) ('A' + indexOf(q, id)));
        }
        return out.toString();
    }

    private static int indexOf(JSONObject q, String candidateId) {
        JSONArray candidates = candidates(q);
        for (int j = 0; j < candidates.length(); j++) {
            if (candidates.optJSONObject(j).optString("id").equals(candidateId)) {
                return j;
            }
        }
        return -1;
    }

    /** Whether an answer says anything: a pick, an order, a text or a medium. */
    private static boolean answered(JSONObject q, JSONObject answer) throws JSONException {
        if (q.optInt("type") == OPEN) {
            JSONArray materials = answer.optJSONArray("materials");
            return !answer.optString("answers").trim().isEmpty() || (materials != null && materials.length() > 0);
        }
        return !chosen(q, answer).isEmpty();
    }

    private static boolean anyAnswer(JSONArray answers) throws JSONException {
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            JSONArray materials = a.optJSONArray("materials");
            if (!values(a.optJSONArray("ids")).isEmpty() || !a.optString("answers").trim().isEmpty()
                    || (materials != null && materials.length() > 0)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject answerTo(JSONArray answers, JSONObject q) throws JSONException {
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject a = answers.optJSONObject(i);
            if (a != null && a.optString("question").equals(q.optString("id"))) {
                return a;
            }
        }
        return null;
    }

    /** The non-empty entries of an array (the app sends [""] for nothing picked). */
    private static List<String> values(JSONArray array) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (!array.optString(i).isEmpty()) {
                out.add(array.optString(i));
            }
        }
        return out;
    }

    private static JSONArray questions(JSONObject record) {
        JSONArray questions = record.optJSONArray("questions");
        return questions == null ? new JSONArray() : questions;
    }

    private static JSONArray candidates(JSONObject q) {
        JSONArray candidates = q.optJSONArray("candidate");
        return candidates == null ? new JSONArray() : candidates;
    }

    /** The user's usertask item rows of the tasks that hold this exam or survey. */
    private static List<JSONObject> itemRows(Store store, String type, JSONObject record, String uId)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray tasks = store.table("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            JSONArray content = task.optJSONArray("content");
            JSONArray recipients = task.optJSONArray("recipients");
            boolean mine = false;
            for (int k = 0; recipients != null && k < recipients.length(); k++) {
                mine |= uId.equals(recipients.optString(k));
            }
            if (content == null || !mine) {
                continue;
            }
            for (int j = 0; j < content.length(); j++) {
                JSONObject ref = content.getJSONObject(j);
                if (type.equals(ref.optString("type")) && ref.optString("id").equals(record.optString("id"))) {
                    rows.add(TaskApi.itemRow(store, task, uId, j));
                }
            }
        }
        return rows;
    }

    /** A Qiniu upload token: access key, HMAC-SHA1 signature and the URL-safe Base64 put policy. */
    static String uploadToken(long deadline) throws Exception {
        String policy = new JSONObject().put("scope", CreateApi.BUCKET).put("deadline", deadline).toString();
        String encoded = Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String sign = Base64.getUrlEncoder().encodeToString(mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8)));
        return ACCESS_KEY + ":" + sign + ":" + encoded;
    }
}
