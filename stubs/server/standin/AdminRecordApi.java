/*
 * Backend stand-in: the endpoints of the records of published tasks: list, search, filter, delete, export.
 *
 * The records are TaskApi's "tasks" (CreateApi's publish adds creator and type); an admin sees every task of the
 * company. The learner figures come from the TaskApi "usertasks" rows of each recipient; exam results from the
 * state ExamApi keeps on a recipient's item row (score, is_passed).
 *
 * A record's status: 1 waiting for its release time, 2 running, 3 past its deadline, 257 a course chapter's file
 * failed to transcode (its material's status is 257); the list lets the admin delete such a record.
 *
 * A task holding several items is a mixed record: its items get a child task id (the content reference's
 * "child_task", given on first use) that MobileTaskApi's record handlers resolve through child().
 *
 * "exports": one report sent {id, task, email_list, by (u_id), rows: [{account_name, real_name, status}],
 *   create_time}.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class AdminRecordApi {

    /** A record's status in the lists: 1 not released yet, 2 running, 3 ended (expired). */
    static final int UNTIME = 1;
    static final int PUBLISHED = 2;
    static final int ENDED = 3;
    /** A course whose chapter file failed to transcode (its material's status is this code). */
    static final int TRANSCODE_FAILED = 257;

    private AdminRecordApi() {
    }

    static void register() {
        // GET {v3}notification/task/new/?content_type=plan&order=-start_time[&last_days=&expired=0|1&only_mine=0|1
        // &child_content_type=…&q=] → the company's published tasks, newest first, paged
        BackendServer.route("GET", "v3", "notification/task/new/", r -> {
            if (!r.user.optBoolean("admin")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            String uId = r.user.getString("u_id");
            String q = value(r, "q").toLowerCase(Locale.ROOT);
            int lastDays = value(r, "last_days").isEmpty() ? 0 : Integer.parseInt(value(r, "last_days"));
            String expired = value(r, "expired");
            String mine = value(r, "only_mine");
            List<String> types = value(r, "child_content_type").isEmpty() ? null
                    : Arrays.asList(value(r, "child_content_type").split(","));
            LocalDateTime since = LocalDateTime.now().minusDays(lastDays);
            List<JSONObject> rows = new ArrayList<JSONObject>();
            JSONArray tasks = r.store.table("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                JSONArray content = task.optJSONArray("content");
                LocalDateTime start = TaskApi.time(task.optString("release_time"));
                boolean ended = status(task) == ENDED;
                boolean own = uId.equals(task.optString("creator"));
                if (content == null || content.length() == 0
                        || !q.isEmpty() && !task.optString("title").toLowerCase(Locale.ROOT).contains(q)
                        || lastDays > 0 && (start == null || start.isBefore(since))
                        || !expired.isEmpty() && ended != "1".equals(expired)
                        || !mine.isEmpty() && own != "1".equals(mine)
                        || types != null && !types.contains(childType(task))) {
                    continue;
                }
                rows.add(row(r.store, task));
            }
            rows.sort((a, b) -> b.optString("start_time").compareTo(a.optString("start_time")) != 0
                    ? b.optString("start_time").compareTo(a.optString("start_time")) : b.optInt("id") - a.optInt("id"));
            return Reply.ok(r.page(new JSONArray(rows)));
        });

        // POST {v1}notification/task/delete/ {tasks: [id, …]} → the tasks and their learners' rows are gone
        BackendServer.route("POST", "v1", "notification/task/delete/", r -> {
            if (!r.user.optBoolean("admin")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONArray ids = r.body().optJSONArray("tasks");
            if (ids == null || ids.length() == 0) {
                return Reply.error(400, "No task chosen.");
            }
            List<String> gone = new ArrayList<String>();
            for (int i = 0; i < ids.length(); i++) {
                if (r.store.find("tasks", "id", ids.get(i)) == null) {
                    return Reply.error(404, "Not found.");
                }
                gone.add(ids.optString(i));
            }
            int removed = removeWhere(r.store.table("tasks"), "id", gone);
            removeWhere(r.store.table("usertasks"), "task", gone);
            return Reply.code(0, new JSONObject().put("deleted", removed));
        });

        // GET {v3}notification/task/process/export/?task_id=&email_list= → {code: 0} once the report of every
        // recipient's status is made and sent to the address
        BackendServer.route("GET", "v3", "notification/task/process/export/", r -> {
            JSONObject task = r.store.find("tasks", "id", value(r, "task_id"));
            if (task == null || !r.user.optBoolean("admin") && !r.user.getString("u_id").equals(task.optString("creator"))) {
                return Reply.error(404, "Not found.");
            }
            String email = value(r, "email_list").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Reply.code(1, "A valid email address is required.");
            }
            JSONArray rows = new JSONArray();
            JSONArray recipients = task.optJSONArray("recipients");
            for (int i = 0; recipients != null && i < recipients.length(); i++) {
                JSONObject user = r.store.userById(recipients.optString(i));
                JSONObject root = MobileTaskApi.fetched(r.store, task, recipients.optString(i), -1);
                if (user != null) {
                    rows.put(new JSONObject().put("account_name", user.optString("account_name"))
                            .put("real_name", user.optString("real_name"))
                            .put("status", root == null ? -1 : TaskApi.status(r.store, root)));
                }
            }
            JSONObject export = new JSONObject().put("id", r.store.newId()).put("task", task.get("id"))
                    .put("email_list", email).put("by", r.user.getString("u_id")).put("rows", rows)
                    .put("create_time", TaskApi.now());
            r.store.table("exports").put(export);
            return Reply.code(0, new JSONObject().put("id", export.get("id")).put("rows", rows.length()));
        });
    }

    /** A published task as the record list shows it (MPSSuperRecordAdapter, SuperHistoryTaskFragment). */
    private static JSONObject row(Store store, JSONObject task) throws JSONException {
        JSONArray recipients = task.optJSONArray("recipients");
        int total = recipients == null ? 0 : recipients.length();
        int finished = 0;
        int scored = 0;
        int passed = 0;
        double scores = 0;
        for (int i = 0; i < total; i++) {
            JSONObject root = MobileTaskApi.fetched(store, task, recipients.optString(i), -1);
            if (root != null && TaskApi.status(store, root) == TaskApi.FINISHED) {
                finished++;
            }
            JSONObject item = MobileTaskApi.fetched(store, task, recipients.optString(i), 0);
            JSONObject state = item == null ? null : item.optJSONObject("state");
            if ("newexam".equals(childType(task)) && state != null && state.has("score")) {
                scored++;
                scores += state.optDouble("score", 0);
                passed += state.optBoolean("is_passed") ? 1 : 0;
            }
        }
        JSONObject creator = store.userById(task.optString("creator"));
        JSONArray content = task.getJSONArray("content");
        JSONObject childInfo = new JSONObject().put("child_type", childType(task));
        if (content.length() == 1) {
            childInfo.put("child_content_id", content.getJSONObject(0).get("id")).put("child_task_id", task.get("id"));
        }
        JSONObject extra = new JSONObject().put("finish", finished).put("total", total)
                .put("exam_passed", passed).put("exam_total", scored)
                .put("aver_score", scored == 0 ? "0" : String.valueOf(Math.round(scores / scored)));
        return new JSONObject().put("id", task.get("id")).put("name", task.optString("title"))
                .put("start_time", task.optString("release_time")).put("expired_time", task.optString("expired_time"))
                .put("creater", creator == null ? "" : creator.optString("real_name"))
                .put("status", transcodeFailed(store, task) ? TRANSCODE_FAILED : status(task))
                .put("child_info", childInfo).put("extra", extra);
    }

    /** The record's status: ended once past its deadline, waiting before its release, else running. */
    static int status(JSONObject task) {
        LocalDateTime start = TaskApi.time(task.optString("release_time"));
        LocalDateTime end = TaskApi.time(task.optString("expired_time"));
        LocalDateTime now = LocalDateTime.now();
        return end != null && end.isBefore(now) ? ENDED : start != null && start.isAfter(now) ? UNTIME : PUBLISHED;
    }

    /** Whether a course chapter of the task names a material whose transcoding failed. */
    private static boolean transcodeFailed(Store store, JSONObject task) throws JSONException {
        JSONArray content = task.getJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject course = "course".equals(content.getJSONObject(i).optString("type"))
                    ? store.find("courses", "id", content.getJSONObject(i).get("id")) : null;
            JSONArray sections = course == null ? null : course.optJSONArray("sections");
            for (int j = 0; sections != null && j < sections.length(); j++) {
                JSONObject material = store.find("materials", "id", sections.getJSONObject(j).opt("material"));
                if (material != null && material.optInt("status") == TRANSCODE_FAILED) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The app's name of a one-item task's type ("newexam" for an exam); "" for a mixed task. */
    static String childType(JSONObject task) throws JSONException {
        JSONArray content = task.optJSONArray("content");
        if (content == null || content.length() != 1) {
            return "";
        }
        String type = content.getJSONObject(0).optString("type");
        return "exam".equals(type) ? "newexam" : type;
    }

    /** The items of a mixed task as SuperRecordMixedPager lists them, each with its child task id. */
    static JSONArray childTasks(Store store, JSONObject task) throws JSONException {
        JSONArray children = new JSONArray();
        JSONArray content = task.optJSONArray("content");
        for (int i = 0; content != null && i < content.length(); i++) {
            JSONObject ref = content.getJSONObject(i);
            if (!ref.has("child_task")) {
                ref.put("child_task", store.newId());
            }
            JSONObject record = store.find(TaskApi.TABLES.get(ref.optString("type")), "id", ref.get("id"));
            String type = ref.optString("type");
            children.put(new JSONObject().put("child_type", "exam".equals(type) ? "newexam" : type)
                    .put("content_id", ref.get("id")).put("child_task_id", ref.get("child_task"))
                    .put("content_name", record == null ? "" : record.optString("name")));
        }
        return children;
    }

    /** {task, index of the item} of a mixed task's child task id, or null. */
    static Object[] child(Store store, String childId) throws JSONException {
        JSONArray tasks = store.table("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONArray content = tasks.getJSONObject(i).optJSONArray("content");
            for (int j = 0; content != null && j < content.length(); j++) {
                if (childId.equals(content.getJSONObject(j).optString("child_task", null))) {
                    return new Object[] {tasks.getJSONObject(i), j};
                }
            }
        }
        return null;
    }

    private static int removeWhere(JSONArray table, String field, List<String> values) {
        int removed = 0;
        for (int i = table.length() - 1; i >= 0; i--) {
            JSONObject row = table.optJSONObject(i);
            if (row != null && values.contains(row.optString(field))) {
                table.remove(i);
                removed++;
            }
        }
        return removed;
    }

    private static String value(Request r, String key) {
        String v = r.query.get(key);
        return v == null ? "" : v;
    }
}
