/*
 * Backend stand-in: the endpoints of the task list and opening each kind of task (categories, tasks, notices,
 * sign-ups, live courses, light apps).
 *
 * Records (tables of the Store; ids below 1000 in seed.json, Store.newId() for new ones):
 *
 * "categories" (also read for news: GET course/category/ serves every content_type from this table)
 *   {id, name, content_type: "plan" | "news", parent: "" or the parent category's id}
 *
 * "tasks": one published task (a "plan"), as the admin side publishes it
 *   {id, title, category: id in "categories" or "", plan_type: 0 (10 = pushed "fire" task), urgency: 0-3
 *    (3 = urgent), plan_settop: 0 | 1, order_control: false (items open one after the other), invalid: false,
 *    release_time, expired_time ("yyyy-MM-dd HH:mm:ss", "" = never), create_time,
 *    depends: [task ids that must be finished first], recipients: [u_id, ...],
 *    content: [{type, id}, ...]}  one item per content record, in order; type is one of course, exam, survey,
 *    notice, applysystem, livecourse, mobiletask, lightapp, and id points into that type's table (TABLES):
 *      courses      {id, name, description, big_cover, category,
 *                    sections: [{id, order (0-based), title, description, media_type (1 pdf, 6 html,
 *                                100 mobile task page, else video/audio), url, icon, share_able}]}
 *      notices      {id, name, content (html), create_time, question_type (0 none, 1 choice, 2 text),
 *                    feedback_question, feedback_candidates: [{order (1-based), content}]}
 *      applysystems {id, name, comments, begin_time, end_time, max_user (0 = no limit), is_audit,
 *                    auditor_level}
 *      livecourses  {id, name, description, begin_time, end_time, trial_url}
 *      lightapps    {id, name, url, description, icon, share_able, html (the page this server serves)}
 *      exams, surveys, mobiletasks: their own Api's records (name at least).
 *
 * "usertasks": per-user state, one row per recipient and task (item -1, the "root": its id is the group id the
 *   list shows), per content item (item = index in content; its id is the item id the app reports progress
 *   on) and per course section (item + section = the section's order; its id is the chapter's usertask_id)
 *   {id, user: u_id, task, item, section?, ratio (0-100, only rises), last_update_time, finish_time,
 *    state: {}}  state holds per-user answers of the item (e.g. notice_result; exam results for ExamApi) and is
 *    merged into the item's content in the task list JSON.
 *   Status is computed, never stored: 3 finished (ratio 100), 4 expired (task past expired_time), 1 started,
 *   0 not started. A root's ratio is the mean of its items', a course item's the mean of its sections'.
 *
 * "noticeresults" {id, user, notice, task, usertask, choice, answer, submit_time}
 * "notice_comments" {id, notice, task, user: u_id, comment, create_time}
 * "applications" {id, user, apply_system, usertask, apply (100 in review, 300 signed, 20 withdrawn),
 *   apply_level_infos: [{level, apply_status}], create_time}
 * "points" {id, user, point, source, create_time}  points given by light apps (statistic/points/update/)
 *
 * Extension points for the other Apis: addContent + addTask (or addTaskFor) publish a task of any type,
 * rows / itemRow give the per-user rows, group builds the JSON the task list shows, setRatio reports
 * progress on a row.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.BackendServer.Reply;

public final class TaskApi {

    /** The table that holds the records of each content type. */
    static final Map<String, String> TABLES = new LinkedHashMap<String, String>();

    static {
        TABLES.put("course", "courses");
        TABLES.put("exam", "exams");
        TABLES.put("survey", "surveys");
        TABLES.put("notice", "notices");
        TABLES.put("applysystem", "applysystems");
        TABLES.put("livecourse", "livecourses");
        TABLES.put("mobiletask", "mobiletasks");
        TABLES.put("lightapp", "lightapps");
    }

    static final int NOT_STARTED = 0;
    static final int STARTED = 1;
    static final int FINISHED = 3;
    static final int EXPIRED = 4;

    /** Apply states of a sign-up (TaskAttendPager's APPLY_ values) and the apply_type the app posts. */
    static final int APPLY_REVIEW = 100;
    static final int APPLY_SIGNED = 300;
    static final int APPLY_WITHDRAWN = 20;
    static final int TYPE_WITHDRAW = 20;

    private TaskApi() {
    }

    static void register() {
        // GET {v1}course/category/?content_type=plan|news&count= → top-level categories with their children
        BackendServer.route("GET", "v1", "course/category/", r -> {
            String type = r.query.containsKey("content_type") ? r.query.get("content_type") : "plan";
            JSONArray all = r.store.table("categories");
            JSONArray top = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                if (type.equals(c.optString("content_type")) && c.optString("parent").isEmpty()) {
                    JSONObject out = category(c);
                    JSONArray children = new JSONArray();
                    for (int j = 0; j < all.length(); j++) {
                        if (c.optString("id").equals(all.getJSONObject(j).optString("parent"))) {
                            children.put(category(all.getJSONObject(j)));
                        }
                    }
                    if (children.length() > 0) {
                        out.put("children", children);
                    }
                    top.put(out);
                }
            }
            return Reply.ok(r.page(top));
        });

        // GET {v2}notification/learner/usertask/ongoing-plan/?count=&cat_id=[&status=2&order=-last_update_time]
        // → the caller's unfinished tasks (status=2: finished or expired ones), paged
        BackendServer.route("GET", "v2", "notification/learner/usertask/ongoing-plan/", r -> {
            String uId = r.user.getString("u_id");
            boolean history = "2".equals(r.query.get("status"));
            String catId = r.query.containsKey("cat_id") ? r.query.get("cat_id") : "";
            List<JSONObject> groups = new ArrayList<JSONObject>();
            for (JSONObject task : tasksOf(r.store, uId)) {
                if (!catId.isEmpty() && !inCategory(r.store, task, catId)) {
                    continue;
                }
                JSONObject group = group(r.store, task, uId);
                int status = group.getInt("status");
                if (history == (status == FINISHED || status == EXPIRED)) {
                    groups.add(group);
                }
            }
            sort(groups, history || "-last_update_time".equals(r.query.get("order")));
            return Reply.ok(r.page(new JSONArray(groups)));
        });

        // GET {v2}notification/learner/usertask/ongoing-plan/{root usertask id}/ → that task as the list shows it
        BackendServer.route("GET", "v2", "notification/learner/usertask/ongoing-plan/(\\d+)/", r -> {
            JSONObject row = ownRow(r.store, r.group(1), r.user);
            if (row == null || row.getInt("item") != -1) {
                return Reply.error(404, "Not found.");
            }
            return Reply.ok(group(r.store, r.store.find("tasks", "id", row.get("task")), row.optString("user")));
        });

        // GET {v2}notification/learner/homepage/info/ → {count}: the tasks still to do (the task tab's badge)
        BackendServer.route("GET", "v2", "notification/learner/homepage/info/", r -> {
            String uId = r.user.getString("u_id");
            int count = 0;
            for (JSONObject task : tasksOf(r.store, uId)) {
                int status = group(r.store, task, uId).getInt("status");
                if (status != FINISHED && status != EXPIRED) {
                    count++;
                }
            }
            return Reply.ok(new JSONObject().put("count", count));
        });

        // PUT {v1}notification/user-task/{usertask id}/ {ratio} → progress of an item or a chapter
        BackendServer.route("PUT", "v1", "notification/user-task/(\\d+)/", r -> {
            JSONObject row = ownRow(r.store, r.group(1), r.user);
            if (row == null) {
                return Reply.error(404, "Not found.");
            }
            setRatio(r.store, row, r.body().optInt("ratio"));
            return Reply.ok(new JSONObject().put("id", row.getInt("id")).put("ratio", row.getInt("ratio")));
        });

        // GET {v2}course/{id}/ → the course outline: name, description, sections
        BackendServer.route("GET", "v2", "course/(\\d+)/", r -> {
            JSONObject course = r.store.find("courses", "id", r.group(1));
            return course == null ? Reply.error(404, "Not found.") : Reply.ok(course);
        });

        // GET {v1}survey/notice/{id}/?task= → the notice, with status 4 once the caller's notice task expired
        BackendServer.route("GET", "v1", "survey/notice/(\\d+)/", r -> {
            JSONObject notice = r.store.find("notices", "id", r.group(1));
            if (notice == null) {
                return Reply.error(404, "Not found.");
            }
            JSONObject out = new JSONObject(notice.toString());
            JSONObject row = noticeRow(r.store, r.user.getString("u_id"), r.group(1), r.query.get("task"));
            out.put("status", row == null ? NOT_STARTED : status(r.store, row));
            out.put("task", r.query.get("task"));
            return Reply.ok(out);
        });

        // PUT {v1}survey/notice/noticeresult/{id}/ {choice} or {answer} → the caller's response to the notice
        BackendServer.route("PUT", "v1", "survey/notice/noticeresult/(\\d+)/", r -> {
            JSONObject result = r.store.find("noticeresults", "id", r.group(1));
            if (result == null || !result.optString("user").equals(r.user.getString("u_id"))) {
                return Reply.error(404, "Not found.");
            }
            JSONObject notice = r.store.find("notices", "id", result.get("notice"));
            JSONObject body = r.body();
            if (notice.optInt("question_type") == 1) {
                if (!hasCandidate(notice, body.optInt("choice"))) {
                    return Reply.error(400, "Choose one of the answers.");
                }
                result.put("choice", body.optInt("choice"));
            } else if (notice.optInt("question_type") == 2) {
                if (body.optString("answer").trim().isEmpty()) {
                    return Reply.error(400, "The answer is empty.");
                }
                result.put("answer", body.optString("answer").trim());
            } else {
                return Reply.error(400, "This notice asks no question.");
            }
            result.put("submit_time", now());
            return Reply.code(0, result);
        });
        // without an id the server cannot tell which notice is answered
        BackendServer.route("PUT", "v1", "survey/notice/noticeresult/", r -> Reply.error(400, "No notice result given."));

        // GET {v1}survey/notice/comment/?notice=&task= → the notice's comments, newest first, paged
        BackendServer.route("GET", "v1", "survey/notice/comment/", r -> {
            JSONArray all = r.store.table("notice_comments");
            JSONArray rows = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject c = all.getJSONObject(i);
                if (c.optString("notice").equals(r.query.get("notice")) && c.optString("task").equals(r.query.get("task"))) {
                    rows.put(comment(r.store, c));
                }
            }
            return Reply.ok(r.page(rows));
        });

        // POST {v1}survey/notice/comment/?task= {comment, user, notice, task} → the stored comment
        BackendServer.route("POST", "v1", "survey/notice/comment/", r -> {
            JSONObject body = r.body();
            String text = body.optString("comment").trim();
            if (text.isEmpty()) {
                return Reply.error(400, "The comment is empty.");
            }
            if (r.store.find("notices", "id", body.optString("notice")) == null) {
                return Reply.error(404, "Not found.");
            }
            JSONObject c = new JSONObject().put("id", r.store.newId()).put("notice", body.optString("notice"))
                    .put("task", body.optString("task", r.query.get("task"))).put("user", r.user.getString("u_id"))
                    .put("comment", text).put("create_time", now());
            r.store.table("notice_comments").put(c);
            return Reply.created(comment(r.store, c));
        });

        // GET {v1}survey/learner/applysystem/{id}/ → the sign-up with its counts and the caller's apply state
        BackendServer.route("GET", "v1", "survey/learner/applysystem/(\\d+)/", r -> {
            JSONObject system = r.store.find("applysystems", "id", r.group(1));
            if (system == null) {
                return Reply.error(404, "Not found.");
            }
            JSONObject out = new JSONObject(system.toString());
            JSONObject application = application(r.store, r.user.getString("u_id"), r.group(1));
            out.put("status", applyPeriod(system));
            out.put("current_apply_user", appliedCount(r.store, r.group(1)));
            out.put("apply", application == null ? 0 : application.getInt("apply"));
            out.put("apply_level_infos", application == null ? new JSONArray()
                    : application.getJSONArray("apply_level_infos"));
            return Reply.ok(out);
        });

        // POST {v1}survey/applysystem/learner/ {apply_system, usertask, apply_type: 50 apply, 20 withdraw}
        // → {code, is_audit}; 40800 no such sign-up (or nothing to withdraw), 40801 full, 40802 applied already
        BackendServer.route("POST", "v1", "survey/applysystem/learner/", r -> {
            JSONObject body = r.body();
            String uId = r.user.getString("u_id");
            JSONObject system = r.store.find("applysystems", "id", body.optString("apply_system"));
            JSONObject row = ownRow(r.store, body.optString("usertask"), r.user);
            if (system == null || row == null || applyPeriod(system) != 30) {
                return Reply.code(40800, "No such sign-up open.");
            }
            boolean audit = system.optBoolean("is_audit");
            JSONObject application = application(r.store, uId, system.optString("id"));
            if (body.optInt("apply_type") == TYPE_WITHDRAW) {
                int apply = application == null ? 0 : application.getInt("apply");
                if (apply != APPLY_REVIEW && apply != 200 && apply != APPLY_SIGNED) {
                    return Reply.code(40800, "Nothing to withdraw.");
                }
                application.put("apply", APPLY_WITHDRAWN);
            } else {
                if (application != null) {
                    return Reply.code(40802, "Applied already.");
                }
                int max = system.optInt("max_user");
                if (max > 0 && appliedCount(r.store, system.optString("id")) >= max) {
                    return Reply.code(40801, "The sign-up is full.");
                }
                JSONArray levels = new JSONArray();
                if (audit) {
                    levels.put(new JSONObject().put("level", "1").put("apply_status", APPLY_REVIEW));
                }
                r.store.table("applications").put(new JSONObject().put("id", r.store.newId()).put("user", uId)
                        .put("apply_system", system.optString("id")).put("usertask", row.getInt("id"))
                        .put("apply", audit ? APPLY_REVIEW : APPLY_SIGNED).put("apply_level_infos", levels)
                        .put("create_time", now()));
            }
            // the learner has answered the sign-up either way: the item is done
            setRatio(r.store, row, 100);
            return Reply.ok(new JSONObject().put("code", 0).put("is_audit", audit));
        });

        // GET {v1}course/livecourse/{id}/ → schedule and link of a live course
        BackendServer.route("GET", "v1", "course/livecourse/(\\d+)/", r -> {
            JSONObject live = r.store.find("livecourses", "id", r.group(1));
            return live == null ? Reply.error(404, "Not found.") : Reply.ok(live);
        });

        // POST {v1}statistic/points/update/ {point} → points a light app (game) gives; {code, detail: {point: total}}
        BackendServer.route("POST", "v1", "statistic/points/update/", r -> {
            String uId = r.user.getString("u_id");
            r.store.table("points").put(new JSONObject().put("id", r.store.newId()).put("user", uId)
                    .put("point", r.body().optInt("point")).put("source", "lightapp").put("create_time", now()));
            int total = 0;
            JSONArray points = r.store.table("points");
            for (int i = 0; i < points.length(); i++) {
                if (uId.equals(points.getJSONObject(i).optString("user"))) {
                    total += points.getJSONObject(i).optInt("point");
                }
            }
            return Reply.code(0, new JSONObject().put("point", total));
        });

        // GET {custom}lightapp/{id}/page/?token= → the light app's page (the viewer sends the token in the URL)
        BackendServer.openRoute("GET", "custom", "lightapp/(\\d+)/page/", r -> {
            JSONObject app = r.store.find("lightapps", "id", r.group(1));
            String token = r.query.get("token");
            if (token == null || r.store.userForToken(token) == null) {
                return Reply.error(401, "Invalid token.");
            }
            return app == null ? Reply.error(404, "Not found.")
                    : new Reply(200, app.optString("html"), "text/html; charset=UTF-8");
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Extension points

    /** Stores a content record in its type's table (a new id unless it has one); returns it. */
    public static JSONObject addContent(Store store, String type, JSONObject record) throws JSONException {
        if (!record.has("id")) {
            record.put("id", store.newId());
        }
        store.table(TABLES.get(type)).put(record);
        return record;
    }

    /** Publishes a task (see the record shape above; missing fields get their defaults); returns it. */
    public static JSONObject addTask(Store store, JSONObject task) throws JSONException {
        if (!task.has("id")) {
            task.put("id", store.newId());
        }
        String now = now();
        JSONObject defaults = new JSONObject().put("category", "").put("plan_type", 0).put("urgency", 0)
                .put("plan_settop", 0).put("order_control", false).put("invalid", false).put("release_time", now)
                .put("expired_time", "").put("create_time", now).put("depends", new JSONArray())
                .put("recipients", new JSONArray()).put("content", new JSONArray());
        for (Iterator<String> keys = defaults.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!task.has(key)) {
                task.put(key, defaults.get(key));
            }
        }
        store.table("tasks").put(task);
        return task;
    }

    /** Publishes a one-item task holding the given content record (stored first) for one user. */
    public static JSONObject addTaskFor(Store store, String uId, String type, JSONObject record) throws JSONException {
        addContent(store, type, record);
        return addTask(store, new JSONObject().put("title", record.optString("name"))
                .put("recipients", new JSONArray().put(uId))
                .put("content", new JSONArray().put(new JSONObject().put("type", type).put("id", record.get("id")))));
    }

    /** The user's rows of a task (root first, then items and sections), made when first asked for. */
    public static List<JSONObject> rows(Store store, JSONObject task, String uId) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray all = store.table("usertasks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (row.optString("user").equals(uId) && row.optString("task").equals(task.optString("id"))) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            rows.add(newRow(store, task, uId, -1, -1));
            JSONArray content = array(task, "content");
            for (int i = 0; i < content.length(); i++) {
                rows.add(newRow(store, task, uId, i, -1));
                JSONObject record = record(store, content.getJSONObject(i));
                JSONArray sections = record == null ? null : record.optJSONArray("sections");
                for (int s = 0; sections != null && s < sections.length(); s++) {
                    rows.add(newRow(store, task, uId, i, sections.getJSONObject(s).optInt("order")));
                }
            }
        }
        return rows;
    }

    /** The user's row of one item of a task (item -1: the root). */
    public static JSONObject itemRow(Store store, JSONObject task, String uId, int item) throws JSONException {
        for (JSONObject row : rows(store, task, uId)) {
            if (row.getInt("item") == item && !row.has("section")) {
                return row;
            }
        }
        return null;
    }

    /** Reports progress on a row; ratios only rise. The root's last update and finish times follow. */
    public static void setRatio(Store store, JSONObject row, int ratio) throws JSONException {
        String now = now();
        row.put("ratio", Math.max(row.getInt("ratio"), Math.min(100, Math.max(0, ratio))));
        row.put("last_update_time", now);
        JSONObject task = store.find("tasks", "id", row.get("task"));
        JSONObject root = itemRow(store, task, row.optString("user"), -1);
        root.put("last_update_time", now);
        if (ratio(store, task, root) == 100 && root.optString("finish_time").isEmpty()) {
            root.put("finish_time", now);
        }
    }

    /** A task as the task list shows it to the user (JSONDataConverter's input). */
    public static JSONObject group(Store store, JSONObject task, String uId) throws JSONException {
        JSONObject root = itemRow(store, task, uId, -1);
        JSONObject group = new JSONObject();
        group.put("id", root.getInt("id"));
        group.put("task", task.getInt("id"));
        group.put("title", task.optString("title"));
        group.put("type", "plan");
        JSONObject category = store.find("categories", "id", task.optString("category"));
        group.put("category", category == null ? "" : category.optString("name"));
        for (String key : new String[] {"urgency", "plan_settop", "plan_type", "order_control", "invalid",
                "release_time", "expired_time", "create_time"}) {
            group.put(key, task.opt(key));
        }
        group.put("ratio", ratio(store, task, root));
        group.put("status", status(store, root));
        group.put("last_update_time", root.optString("last_update_time", task.optString("release_time")));
        group.put("finish_time", root.optString("finish_time"));

        JSONArray content = array(task, "content");
        JSONArray items = new JSONArray();
        for (int i = 0; i < content.length(); i++) {
            items.put(item(store, task, uId, i));
        }
        group.put("content", items);

        JSONArray depends = new JSONArray();
        JSONArray ids = array(task, "depends");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject before = store.find("tasks", "id", ids.get(i));
            if (before == null || !isRecipient(before, uId)) {
                continue;
            }
            JSONObject beforeRoot = itemRow(store, before, uId, -1);
            JSONArray beforeContent = array(before, "content");
            depends.put(new JSONObject().put("root_usertask_id", beforeRoot.getInt("id"))
                    .put("type", beforeContent.length() == 0 ? "course" : beforeContent.getJSONObject(0).getString("type"))
                    .put("name", before.optString("title")).put("status", status(store, beforeRoot)));
        }
        group.put("depends", depends);
        return group;
    }

    // ---------------------------------------------------------------------------------------------

    private static JSONObject item(Store store, JSONObject task, String uId, int index) throws JSONException {
        JSONObject ref = array(task, "content").getJSONObject(index);
        JSONObject row = itemRow(store, task, uId, index);
        JSONObject record = record(store, ref);
        JSONObject content = record == null ? new JSONObject().put("id", ref.get("id"))
                : new JSONObject(record.toString());
        if ("course".equals(ref.getString("type"))) {
            JSONArray sections = content.optJSONArray("sections");
            content.remove("sections");
            JSONArray chapters = new JSONArray();
            for (int s = 0; sections != null && s < sections.length(); s++) {
                JSONObject chapter = new JSONObject(sections.getJSONObject(s).toString());
                JSONObject sectionRow = sectionRow(store, task, uId, index, chapter.optInt("order"));
                chapter.put("usertask_id", sectionRow.getInt("id"));
                chapter.put("ratio", sectionRow.getInt("ratio"));
                chapter.put("status", status(store, sectionRow));
                chapters.put(chapter);
            }
            content.put("content", chapters);
        } else if ("notice".equals(ref.getString("type")) && !row.getJSONObject("state").has("notice_result")) {
            JSONObject result = new JSONObject().put("id", store.newId()).put("user", uId).put("notice", ref.get("id"))
                    .put("task", task.getInt("id")).put("usertask", row.getInt("id"));
            store.table("noticeresults").put(result);
            row.getJSONObject("state").put("notice_result", result.getInt("id"));
        } else if ("mobiletask".equals(ref.getString("type"))) {
            // the field task's page shows its creator by name
            JSONObject creator = store.userById(content.optString("creator"));
            content.put("creator", creator == null ? "" : creator.optString("real_name"));
        }
        content.remove("html");
        JSONObject state = row.getJSONObject("state");
        for (Iterator<String> keys = state.keys(); keys.hasNext();) {
            String key = keys.next();
            content.put(key, state.get(key));
        }
        return new JSONObject().put("id", row.getInt("id")).put("type", ref.getString("type"))
                .put("ratio", ratio(store, task, row)).put("status", status(store, row)).put("content", content);
    }

    private static JSONObject newRow(Store store, JSONObject task, String uId, int item, int section)
            throws JSONException {
        JSONObject row = new JSONObject().put("id", store.newId()).put("user", uId).put("task", task.getInt("id"))
                .put("item", item).put("ratio", 0).put("state", new JSONObject());
        if (section >= 0) {
            row.put("section", section);
        }
        store.table("usertasks").put(row);
        return row;
    }

    private static JSONObject sectionRow(Store store, JSONObject task, String uId, int item, int section)
            throws JSONException {
        for (JSONObject row : rows(store, task, uId)) {
            if (row.getInt("item") == item && row.optInt("section", -1) == section) {
                return row;
            }
        }
        return newRow(store, task, uId, item, section);
    }

    /** A row's ratio: a root's is the mean of its items', a course item's the mean of its sections'. */
    private static int ratio(Store store, JSONObject task, JSONObject row) throws JSONException {
        List<JSONObject> parts = new ArrayList<JSONObject>();
        for (JSONObject other : rows(store, task, row.optString("user"))) {
            boolean item = row.getInt("item") == -1 && other.getInt("item") >= 0 && !other.has("section");
            boolean section = row.getInt("item") >= 0 && !row.has("section")
                    && other.getInt("item") == row.getInt("item") && other.has("section");
            if (item || section) {
                parts.add(other);
            }
        }
        if (parts.isEmpty()) {
            return row.getInt("ratio");
        }
        int sum = 0;
        for (JSONObject part : parts) {
            sum += ratio(store, task, part);
        }
        return sum / parts.size();
    }

    static int status(Store store, JSONObject row) throws JSONException {
        JSONObject task = store.find("tasks", "id", row.get("task"));
        int ratio = ratio(store, task, row);
        if (ratio >= 100) {
            return FINISHED;
        }
        LocalDateTime expires = time(task.optString("expired_time"));
        if (expires != null && expires.isBefore(LocalDateTime.now())) {
            return EXPIRED;
        }
        return ratio > 0 ? STARTED : NOT_STARTED;
    }

    private static JSONObject record(Store store, JSONObject ref) throws JSONException {
        String table = TABLES.get(ref.optString("type"));
        return table == null ? null : store.find(table, "id", ref.get("id"));
    }

    private static boolean isRecipient(JSONObject task, String uId) throws JSONException {
        JSONArray recipients = array(task, "recipients");
        for (int i = 0; i < recipients.length(); i++) {
            if (uId.equals(recipients.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> tasksOf(Store store, String uId) throws JSONException {
        List<JSONObject> tasks = new ArrayList<JSONObject>();
        JSONArray all = store.table("tasks");
        for (int i = 0; i < all.length(); i++) {
            if (isRecipient(all.getJSONObject(i), uId)) {
                tasks.add(all.getJSONObject(i));
            }
        }
        return tasks;
    }

    /** In the category itself or in one of its children. */
    private static boolean inCategory(Store store, JSONObject task, String catId) throws JSONException {
        String own = task.optString("category");
        if (own.equals(catId)) {
            return true;
        }
        JSONObject category = store.find("categories", "id", own);
        return category != null && category.optString("parent").equals(catId);
    }

    /** Pinned ones first, then the newest release; or the latest update first. */
    private static void sort(List<JSONObject> groups, final boolean byUpdate) {
        Collections.sort(groups, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if (byUpdate) {
                    return b.optString("last_update_time").compareTo(a.optString("last_update_time"));
                }
                if (a.optInt("plan_settop") != b.optInt("plan_settop")) {
                    return b.optInt("plan_settop") - a.optInt("plan_settop");
                }
                int byRelease = b.optString("release_time").compareTo(a.optString("release_time"));
                return byRelease != 0 ? byRelease : b.optInt("id") - a.optInt("id");
            }
        });
    }

    /** The row with this id if it belongs to the caller. */
    private static JSONObject ownRow(Store store, String id, JSONObject user) throws JSONException {
        JSONObject row = store.find("usertasks", "id", id);
        return row != null && row.optString("user").equals(user.getString("u_id")) ? row : null;
    }

    /** The caller's item row of the notice within the task (a task id), or null. */
    private static JSONObject noticeRow(Store store, String uId, String noticeId, String taskId) throws JSONException {
        JSONObject task = store.find("tasks", "id", taskId);
        if (task == null || !isRecipient(task, uId)) {
            return null;
        }
        JSONArray content = array(task, "content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject ref = content.getJSONObject(i);
            if ("notice".equals(ref.getString("type")) && noticeId.equals(ref.optString("id"))) {
                return itemRow(store, task, uId, i);
            }
        }
        return null;
    }

    private static boolean hasCandidate(JSONObject notice, int order) throws JSONException {
        JSONArray candidates = notice.optJSONArray("feedback_candidates");
        for (int i = 0; candidates != null && i < candidates.length(); i++) {
            if (candidates.getJSONObject(i).optInt("order") == order) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject comment(Store store, JSONObject c) throws JSONException {
        JSONObject user = store.userById(c.optString("user"));
        JSONObject info = new JSONObject().put("real_name", user.optString("real_name"))
                .put("account_name", user.optString("account_name")).put("icon", user.optString("icon"));
        return new JSONObject().put("id", c.getInt("id")).put("comment", c.getString("comment"))
                .put("create_time", c.getString("create_time")).put("user_info", info);
    }

    private static JSONObject category(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.opt("id")).put("name", c.optString("name"))
                .put("parent", c.optString("parent")).put("content_type", c.optString("content_type"))
                .put("type", c.optInt("type"));
    }

    private static JSONObject application(Store store, String uId, String systemId) throws JSONException {
        JSONArray all = store.table("applications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.optString("user").equals(uId) && a.optString("apply_system").equals(systemId)) {
                return a;
            }
        }
        return null;
    }

    /** Applications that hold a place: in review or signed. */
    private static int appliedCount(Store store, String systemId) throws JSONException {
        int count = 0;
        JSONArray all = store.table("applications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            int apply = a.getInt("apply");
            if (a.optString("apply_system").equals(systemId) && (apply == APPLY_REVIEW || apply == 200 || apply == APPLY_SIGNED)) {
                count++;
            }
        }
        return count;
    }

    /** 20 not begun, 30 open, 40 ended (TaskAttendPager's STATUS_ values). */
    private static int applyPeriod(JSONObject system) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime begin = time(system.optString("begin_time"));
        LocalDateTime end = time(system.optString("end_time"));
        if (begin != null && now.isBefore(begin)) {
            return 20;
        }
        return end != null && now.isAfter(end) ? 40 : 30;
    }

    private static JSONArray array(JSONObject record, String key) {
        JSONArray array = record.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /** The current time as the app reads a server time, "yyyy-MM-dd HH:mm:ss" (seconds even when 0). */
    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null when empty or unreadable. */
    static LocalDateTime time(String text) {
        try {
            String t = text.trim();
            return t.length() == 10 ? LocalDate.parse(t).atStartOfDay() : LocalDateTime.parse(t.replace(' ', 'T'));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
