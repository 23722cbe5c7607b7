/*
 * Backend stand-in: the endpoints of the exam and survey records: survey statistics, survey answers and exam paper review.
 *
 * Everything is read from what ExamApi stores: the papers ("exams", "surveys") and the learners' survey sheets
 * ("survey_results" {survey, user, answers: [{question, orders | answers, materials}], submit_time}); the exam
 * takers' results are MobileTaskApi's learner tabs. A record's task (TaskApi "tasks", or a mixed task's child
 * task id: AdminRecordApi.child) names whose sheets count: its recipients'. The task's publisher or an admin may
 * read them.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class SurveyRecordApi {

    /** Open answers a statistics row shows before "check all" (SuperRecordSurveyListAdapter shows it above 3). */
    private static final int OPEN_PREVIEW = 3;

    private SurveyRecordApi() {
    }

    static void register() {
        // GET {v1}quiz/exam/paper/review/{id}/ → {code, detail: the exam's settings and its questions with
        // their candidates and right answers}, as the exam push page re-publishes it
        BackendServer.route("GET", "v1", "quiz/exam/paper/review/(\\d+)/", r -> {
            JSONObject exam = r.store.find("exams", "id", r.group(1));
            if (exam == null || !mayRead(r, "exam", exam, null)) {
                return Reply.error(404, "Not found.");
            }
            JSONArray questions = questions(exam);
            int fullmark = 0;
            for (int i = 0; i < questions.length(); i++) {
                fullmark += questions.getJSONObject(i).optInt("score");
            }
            JSONObject detail = new JSONObject().put("id", exam.get("id")).put("name", exam.optString("name"))
                    .put("max_times", exam.optInt("max_times", ExamApi.UNLIMITED))
                    .put("time_limit", exam.optInt("time_limit")).put("show_answer", exam.optBoolean("show_answer"))
                    .put("passmark", exam.optInt("passmark")).put("fullmark", fullmark)
                    .put("question_number", questions.length()).put("questions", new JSONArray(questions.toString()));
            return Reply.code(0, detail);
        });

        // GET {v1}statistic/report/content/detail/survey/chart/?fetch_all=0&id=&task_id=[&count=&page=] →
        // {count, next, results: {name, questions: one page of [{question_id, question_type, text, finish_num,
        // candidates, answers: {option order: picks}} | open {…, total, answers: the latest few}]}}
        BackendServer.route("GET", "v1", "statistic/report/content/detail/survey/chart/", r -> {
            JSONObject survey = r.store.find("surveys", "id", r.query.get("id"));
            JSONObject task = task(r.store, r.query.get("task_id"));
            if (survey == null || task == null || !mayRead(r, "survey", survey, task)) {
                return Reply.error(404, "Not found.");
            }
            List<JSONObject> sheets = sheets(r.store, survey, task);
            JSONArray questions = questions(survey);
            JSONArray rows = new JSONArray();
            for (int i = 0; i < questions.length(); i++) {
                rows.put(chart(r.store, questions.getJSONObject(i), sheets));
            }
            JSONObject page = r.page(rows);
            JSONObject results = new JSONObject().put("name", survey.optString("name"))
                    .put("questions", page.remove("results"));
            return Reply.ok(page.put("results", results));
        });

        // GET {v1}survey/survey_result/detail/?task_id=&survey_id=&question_id=[&count=&page=] → {count, next,
        // results: [{user, real_name, account_name, answer, medias, submit_time}]}: every answer to one open
        // question, latest first
        BackendServer.route("GET", "v1", "survey/survey_result/detail/", r -> {
            JSONObject survey = r.store.find("surveys", "id", r.query.get("survey_id"));
            JSONObject task = task(r.store, r.query.get("task_id"));
            JSONObject question = survey == null ? null : find(questions(survey), r.query.get("question_id"));
            if (question == null || task == null || !mayRead(r, "survey", survey, task)) {
                return Reply.error(404, "Not found.");
            }
            return Reply.ok(r.page(openAnswers(r.store, question, sheets(r.store, survey, task))));
        });
    }

    /** One question's statistics over the submitted sheets. */
    private static JSONObject chart(Store store, JSONObject q, List<JSONObject> sheets) throws JSONException {
        int type = q.optInt("type");
        JSONObject row = new JSONObject().put("question_id", q.get("id")).put("question_type", type)
                .put("text", q.optString("title")).put("finish_num", sheets.size());
        if (type == ExamApi.OPEN) {
            JSONArray all = openAnswers(store, q, sheets);
            JSONArray preview = new JSONArray();
            for (int i = 0; i < Math.min(OPEN_PREVIEW, all.length()); i++) {
                preview.put(all.get(i));
            }
            return row.put("total", all.length()).put("answers", preview);
        }
        JSONArray candidates = q.optJSONArray("candidate");
        JSONArray texts = new JSONArray();
        JSONObject picks = new JSONObject();
        for (int j = 0; candidates != null && j < candidates.length(); j++) {
            texts.put(candidates.getJSONObject(j).optString("text"));
            picks.put(String.valueOf(j + 1), 0);
        }
        for (JSONObject sheet : sheets) {
            JSONObject answer = answerTo(sheet, q);
            JSONArray orders = answer == null ? null : answer.optJSONArray("orders");
            for (int k = 0; orders != null && k < orders.length(); k++) {
                String order = orders.optString(k);
                if (picks.has(order)) {
                    picks.put(order, picks.getInt(order) + 1);
                }
            }
        }
        return row.put("candidates", texts).put("answers", picks);
    }

    /** The answers to an open question that say something (a text or a medium), latest first. */
    private static JSONArray openAnswers(Store store, JSONObject q, List<JSONObject> sheets) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = sheets.size() - 1; i >= 0; i--) {
            JSONObject sheet = sheets.get(i);
            JSONObject answer = answerTo(sheet, q);
            JSONArray medias = answer == null ? null : answer.optJSONArray("materials");
            String text = answer == null ? "" : answer.optString("answers").trim();
            if (text.isEmpty() && (medias == null || medias.length() == 0)) {
                continue;
            }
            JSONObject user = store.userById(sheet.optString("user"));
            out.put(new JSONObject().put("user", sheet.optString("user"))
                    .put("real_name", user == null ? "" : user.optString("real_name"))
                    .put("account_name", user == null ? "" : user.optString("account_name"))
                    .put("answer", text).put("medias", medias == null ? new JSONArray() : medias)
                    .put("submit_time", sheet.optString("submit_time")));
        }
        return out;
    }

    /** A task by its id, or the task of a mixed task's child task id (AdminRecordApi); null if none. */
    private static JSONObject task(Store store, String id) throws JSONException {
        JSONObject task = store.find("tasks", "id", id);
        Object[] child = task == null && id != null ? AdminRecordApi.child(store, id) : null;
        return child == null ? task : (JSONObject) child[0];
    }

    /** The submitted sheets of the survey by the task's recipients, in the order they were sent. */
    private static List<JSONObject> sheets(Store store, JSONObject survey, JSONObject task) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = store.table("survey_results");
        for (int i = 0; i < all.length(); i++) {
            JSONObject sheet = all.getJSONObject(i);
            if (sheet.optString("survey").equals(survey.optString("id")) && !sheet.optString("submit_time").isEmpty()
                    && contains(task.optJSONArray("recipients"), sheet.optString("user"))) {
                out.add(sheet);
            }
        }
        out.sort((a, b) -> a.optString("submit_time").compareTo(b.optString("submit_time")));
        return out;
    }

    /**
     * The publisher of a task that holds the record (the given task, or any), or an admin. With a task given
     * the task must hold the record.
     */
    private static boolean mayRead(Request r, String type, JSONObject record, JSONObject task) throws JSONException {
        if (task != null && !holds(task, type, record)) {
            return false;
        }
        if (r.user.optBoolean("admin")) {
            return true;
        }
        String uId = r.user.getString("u_id");
        if (task != null) {
            return uId.equals(task.optString("creator"));
        }
        JSONArray tasks = r.store.table("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (uId.equals(tasks.getJSONObject(i).optString("creator")) && holds(tasks.getJSONObject(i), type, record)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(JSONObject task, String type, JSONObject record) throws JSONException {
        JSONArray content = task.optJSONArray("content");
        for (int j = 0; content != null && j < content.length(); j++) {
            JSONObject ref = content.getJSONObject(j);
            if (type.equals(ref.optString("type")) && ref.optString("id").equals(record.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject answerTo(JSONObject sheet, JSONObject q) {
        return find(sheet.optJSONArray("answers"), q.optString("id"), "question");
    }

    private static JSONObject find(JSONArray rows, String id) {
        return find(rows, id, "id");
    }

    private static JSONObject find(JSONArray rows, String value, String key) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optString(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray questions(JSONObject record) {
        JSONArray questions = record.optJSONArray("questions");
        return questions == null ? new JSONArray() : questions;
    }
}
