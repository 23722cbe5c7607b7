/*
 * Backend stand-in: the endpoints of recommended courses: lists, categories, detail, collection and study history.
 *
 * Records (tables of the Store):
 *
 * "sb_courses": the courses of the open class (Recommended), one row per course of "courses" (TaskApi) that is
 *   open to every learner; the outline (GET {v2}course/{id}/) is TaskApi's, on the same id
 *   {id: the course's id, create_time, click_num (opened details, all users)}
 *   The category of an open course is the course's own ("categories", with its parent).
 *
 * "sb_records": one per user and open course, made by collecting or studying it
 *   {id, user: u_id, course, is_collect: 0 | 1, collect_seq (when collected), studied: false until a chapter
 *    reports progress, ratios: {section order: ratio 0-100, only rises}, last_id, last_order (the chapter
 *    studied last), seq (rises on every change: newest first in the history)}
 *
 * Replies of the lists: {count, next, results: [{id, name, description, big_cover, create_time, click_num,
 *   collect_num, is_collect, section_info: {last_id, last_order, all_ratio (mean over all chapters), last_ratio}}]}.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import standin.BackendServer.Reply;

final class RecommendApi {

    private RecommendApi() {
    }

    static void register() {
        // GET {custom}course/starbucks/class/?page&count&order=-create_time|-click_num | category={id} | q={text}
        BackendServer.route("GET", "custom", "course/starbucks/class/", r -> {
            String uId = r.user.getString("u_id");
            String category = r.query.containsKey("category") ? r.query.get("category") : "";
            String q = r.query.containsKey("q") ? r.query.get("q").trim().toLowerCase(Locale.ROOT) : "";
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject course : openCourses(r.store)) {
                if (!category.isEmpty() && !inCategory(r.store, course, category)) {
                    continue;
                }
                if (r.query.containsKey("q") && !course.optString("name").toLowerCase(Locale.ROOT).contains(q)) {
                    continue;
                }
                rows.add(row(r.store, course, uId));
            }
            if ("-click_num".equals(r.query.get("order"))) {
                rows.sort(Comparator.comparingInt((JSONObject row) -> row.optInt("click_num")).reversed());
            } else {
                rows.sort(Comparator.comparing((JSONObject row) -> row.optString("create_time")).reversed());
            }
            return Reply.ok(r.page(new JSONArray(rows)));
        });

        // GET {custom}course/starbucks/class/category/ → top categories of the open courses, with their children
        BackendServer.route("GET", "custom", "course/starbucks/class/category/", r -> {
            List<String> used = new ArrayList<String>();
            for (JSONObject course : openCourses(r.store)) {
                JSONObject c = r.store.find("categories", "id", course.optString("category"));
                for (; c != null; c = r.store.find("categories", "id", c.optString("parent"))) {
                    used.add(c.optString("id"));
                }
            }
            JSONArray all = r.store.table("categories");
            JSONArray top = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                if (c.optString("parent").isEmpty() && used.contains(c.optString("id"))) {
                    JSONArray children = new JSONArray();
                    for (int j = 0; j < all.length(); j++) {
                        JSONObject child = all.getJSONObject(j);
                        if (c.optString("id").equals(child.optString("parent")) && used.contains(child.optString("id"))) {
                            children.put(new JSONObject().put("id", child.get("id")).put("name", child.optString("name")));
                        }
                    }
                    top.put(new JSONObject().put("id", c.get("id")).put("name", c.optString("name"))
                            .put("children", children));
                }
            }
            return Reply.ok(new JSONObject().put("count", top.length()).put("results", top));
        });

        // GET {custom}course/starbucks/class/detail/{id}/ → the course with the caller's progress per chapter;
        // counts one click
        BackendServer.route("GET", "custom", "course/starbucks/class/detail/(\\d+)/", r -> {
            JSONObject open = r.store.find("sb_courses", "id", r.group(1));
            JSONObject course = r.store.find("courses", "id", r.group(1));
            if (open == null || course == null) {
                return Reply.error(404, "Not found.");
            }
            open.put("click_num", open.optInt("click_num") + 1);
            JSONObject record = record(r.store, r.user.getString("u_id"), r.group(1), false);
            JSONObject ratios = record == null ? new JSONObject() : record.getJSONObject("ratios");
            JSONArray sections = new JSONArray();
            JSONArray own = course.optJSONArray("sections") == null ? new JSONArray() : course.getJSONArray("sections");
            for (int i = 0; i < own.length(); i++) {
                JSONObject s = new JSONObject(own.getJSONObject(i).toString());
                sections.put(s.put("ratio", ratios.optInt(s.optString("order"))));
            }
            return Reply.ok(new JSONObject().put("id", course.get("id")).put("name", course.optString("name"))
                    .put("big_cover", course.optString("big_cover"))
                    .put("is_collect", record != null && record.optInt("is_collect") == 1)
                    .put("last_order", record == null || !record.optBoolean("studied") ? -1 : record.optInt("last_order"))
                    .put("sections", sections));
        });

        // GET {custom}course/starbucks/class/box/?page&count → the caller's collected courses, last collected first
        BackendServer.route("GET", "custom", "course/starbucks/class/box/", r -> {
            String uId = r.user.getString("u_id");
            List<JSONObject> records = records(r.store, uId, "is_collect");
            records.sort(Comparator.comparingInt((JSONObject rec) -> rec.optInt("collect_seq")).reversed());
            return Reply.ok(r.page(rows(r.store, records, uId)));
        });

        // GET {custom}course/starbucks/class/history/ → the open courses the caller studied, last studied first
        BackendServer.route("GET", "custom", "course/starbucks/class/history/", r -> {
            String uId = r.user.getString("u_id");
            List<JSONObject> records = records(r.store, uId, "studied");
            records.sort(Comparator.comparingInt((JSONObject rec) -> rec.optInt("seq")).reversed());
            return Reply.ok(r.page(rows(r.store, records, uId)));
        });

        // POST {custom}course/starbucks/class/record/ {course, is_collect: 1|0} or {is_collect: 0, course_ids: []}
        BackendServer.route("POST", "custom", "course/starbucks/class/record/", r -> {
            JSONObject body = r.body();
            String uId = r.user.getString("u_id");
            int collect = body.optInt("is_collect");
            JSONArray ids = body.optJSONArray("course_ids");
            if (ids == null) {
                ids = new JSONArray().put(body.opt("course"));
            }
            JSONObject last = null;
            for (int i = 0; i < ids.length(); i++) {
                if (r.store.find("sb_courses", "id", ids.opt(i)) == null) {
                    return Reply.ok(new JSONObject().put("code", 404).put("detail", "No such course."));
                }
            }
            for (int i = 0; i < ids.length(); i++) {
                last = record(r.store, uId, String.valueOf(ids.opt(i)), true);
                last.put("is_collect", collect == 1 ? 1 : 0).put("collect_seq", r.store.newId());
            }
            return Reply.ok(new JSONObject().put("code", 0).put("id", last == null ? JSONObject.NULL : last.get("id")));
        });

        // POST {custom}course/examplebrand/class/record/ {course, section_id, section_order, ratio} → {code}:
        // progress of an open course's chapter
        BackendServer.route("POST", "custom", "course/examplebrand/class/record/", r -> {
            JSONObject body = r.body();
            JSONObject course = r.store.find("courses", "id", body.opt("course"));
            if (r.store.find("sb_courses", "id", body.opt("course")) == null || course == null
                    || section(course, body.optInt("section_order")) == null) {
                return Reply.ok(new JSONObject().put("code", 404).put("detail", "No such chapter."));
            }
            JSONObject record = record(r.store, r.user.getString("u_id"), course.optString("id"), true);
            String order = String.valueOf(body.optInt("section_order"));
            JSONObject ratios = record.getJSONObject("ratios");
            ratios.put(order, Math.max(ratios.optInt(order), Math.min(100, body.optInt("ratio"))));
            record.put("studied", true).put("last_id", body.optInt("section_id"))
                    .put("last_order", body.optInt("section_order")).put("seq", r.store.newId());
            return Reply.ok(new JSONObject().put("code", 0).put("ratio", ratios.getInt(order)));
        });
    }

    /** The courses open in the Recommended list (course records of TaskApi's "courses" with their open row). */
    private static List<JSONObject> openCourses(Store store) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray open = store.table("sb_courses");
        for (int i = 0; i < open.length(); i++) {
            JSONObject course = store.find("courses", "id", open.getJSONObject(i).optString("id"));
            if (course != null) {
                out.add(course);
            }
        }
        return out;
    }

    /** A category given in the query holds a course of its own or of one of its sub-categories. */
    private static boolean inCategory(Store store, JSONObject course, String category) throws JSONException {
        for (JSONObject c = store.find("categories", "id", course.optString("category")); c != null;
                c = store.find("categories", "id", c.optString("parent"))) {
            if (category.equals(c.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject section(JSONObject course, int order) throws JSONException {
        JSONArray sections = course.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            if (sections.getJSONObject(i).optInt("order", -1) == order) {
                return sections.getJSONObject(i);
            }
        }
        return null;
    }

    /** The caller's record of a course; made (not collected, not studied) when asked to. */
    private static JSONObject record(Store store, String uId, String courseId, boolean make) throws JSONException {
        JSONArray all = store.table("sb_records");
        for (int i = 0; i < all.length(); i++) {
            JSONObject rec = all.getJSONObject(i);
            if (uId.equals(rec.optString("user")) && courseId.equals(rec.optString("course"))) {
                return rec;
            }
        }
        if (!make) {
            return null;
        }
        JSONObject rec = new JSONObject().put("id", store.newId()).put("user", uId).put("course", Integer.parseInt(courseId))
                .put("is_collect", 0).put("studied", false).put("ratios", new JSONObject()).put("last_id", 0)
                .put("last_order", 0).put("seq", 0);
        all.put(rec);
        return rec;
    }

    /** The caller's records whose flag (is_collect or studied) is set, of courses still open. */
    private static List<JSONObject> records(Store store, String uId, String flag) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = store.table("sb_records");
        for (int i = 0; i < all.length(); i++) {
            JSONObject rec = all.getJSONObject(i);
            boolean set = "studied".equals(flag) ? rec.optBoolean(flag) : rec.optInt(flag) == 1;
            if (uId.equals(rec.optString("user")) && set && store.find("sb_courses", "id", rec.opt("course")) != null
                    && store.find("courses", "id", rec.opt("course")) != null) {
                out.add(rec);
            }
        }
        return out;
    }

    private static JSONArray rows(Store store, List<JSONObject> records, String uId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject rec : records) {
            out.put(row(store, store.find("courses", "id", rec.opt("course")), uId));
        }
        return out;
    }

    /** A course as the lists show it, with the caller's progress. */
    private static JSONObject row(Store store, JSONObject course, String uId) throws JSONException {
        String id = course.optString("id");
        JSONObject open = store.find("sb_courses", "id", id);
        int collects = 0;
        JSONArray all = store.table("sb_records");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).optString("course")) && all.getJSONObject(i).optInt("is_collect") == 1) {
                collects++;
            }
        }
        JSONObject rec = record(store, uId, id, false);
        JSONObject ratios = rec == null ? new JSONObject() : rec.getJSONObject("ratios");
        JSONArray sections = course.optJSONArray("sections") == null ? new JSONArray() : course.getJSONArray("sections");
        int sum = 0;
        for (int i = 0; i < sections.length(); i++) {
            sum += ratios.optInt(sections.getJSONObject(i).optString("order"));
        }
        String lastOrder = rec == null ? "0" : rec.optString("last_order");
        JSONObject info = new JSONObject().put("last_id", rec == null ? 0 : rec.optInt("last_id"))
                .put("last_order", Integer.parseInt(lastOrder))
                .put("all_ratio", sections.length() == 0 ? 0 : sum / sections.length())
                .put("last_ratio", ratios.optInt(lastOrder));
        return new JSONObject().put("id", course.get("id")).put("name", course.optString("name"))
                .put("description", course.optString("description")).put("big_cover", course.optString("big_cover"))
                .put("create_time", open.optString("create_time")).put("click_num", open.optInt("click_num"))
                .put("collect_num", collects).put("is_collect", rec != null && rec.optInt("is_collect") == 1)
                .put("section_info", info);
    }
}
