/*
 * Backend stand-in: the endpoints of what the admin creates and publishes (courses, notices, field tasks, light apps,
 * exams, surveys), the task categories, the material library and the Qiniu upload of local files.
 *
 * Publishing (quick-publish[-auto]) stores the content record in its TaskApi table (courses, notices, mobiletasks,
 * lightapps; exams and surveys through ExamApi.exam / ExamApi.survey) and a TaskApi "tasks" record for it, then the
 * "usertasks" rows of every recipient (TaskApi.rows). The task record carries, besides TaskApi's fields:
 *   creator (u_id of the admin), reward_points_level (0-3), type (the content type), send_to_all, users (u_ids
 *   chosen), groups (group ids chosen), user_search (the member filter of a "select all"), auto ({auto_search_conditions,
 *   description} when sent by condition).
 * Content records as stored here:
 *   courses     {id, name, description, big_cover, category, creator, sections: [{id, order, title, description,
 *                media_type, url, material}]}  (url: the material's address when the section names one)
 *   notices     {id, name, content (html), create_time, question_type 0, feedback_question "", feedback_candidates []}
 *   mobiletasks {id, name, description, res_url, big_cover, creator, create_time}
 *   lightapps   {id, name, url, description, icon, share_able, material}
 *   exams       {name, questions: [{type 1|2, title, score, candidate: [{text, is_correct}]}], passmark, ...}
 *   surveys     {name, questions: [{type 1|2|3, title, candidate: [{text}]}]}
 *
 * "materials" (StudyApi's table of files below StudyApi.MEDIA; the library lists it): {id, path, kind (pdf, pages,
 *   video, html; "link" for a web address outside the stand-in), title} and, for what the library adds or posts,
 *   type (1 pdf, 2 video, 17 html, 500 field task page), product_line, category (4 pdf, 1 video, 5 html, 100 field
 *   task), description, size, url, status, owner (u_id), create_time, last_update_time. A seeded file without these
 *   gets them from its kind.
 * "uploads": files received by the Qiniu upload host {key, size, sha1, data (Base64), token, time}; their public
 *   address is QiNiuUploadHelper's http://media-bucket.example/ + key.
 * "tools": light apps published as tools (toolkit/tool/quick-publish/) {id, name, url, icon, description, share_able,
 *   material, category, creator, create_time, last_update_time}.
 * "categories": TaskApi's; added here with content_type "plan".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class CreateApi {

    /** The content types that can be published; each needs the permission (login "permissions") of its name. */
    private static final List<String> PUBLISHABLE = Arrays.asList("course", "notice", "mobiletask", "lightapp", "exam",
            "survey");

    /** Material type, product line and category of each library kind (SuperCreateCourseFragment2's mapping). */
    static final int TYPE_PDF = 1;
    static final int TYPE_VIDEO = 2;
    static final int TYPE_HTML = 17;
    static final int TYPE_MOBILETASK = 500;

    /** Qiniu's zone service (AutoZone asks it where to upload) and the upload host it names. */
    static final String QINIU_UC_HOST = "uc.qbox.me";
    static final String QINIU_UP_HOST = "upload.qiniup.com";
    /**
     * Plain HTTP port of the upload host (the SDK uploads over http://; port 80 serves StudyApi's files, 8080 is
     * HomeApi's proxy).
     */
    static final int QINIU_UP_PORT = 8180;
    /** The bucket util/uptoken/ issues tokens for (QiNiuUploadHelper's media-bucket.example). */
    static final String BUCKET = "media-bucket";
    /** Where QiNiuUploadHelper says an uploaded key is found. */
    static final String BUCKET_ADDRESS = "http://media-bucket.example/";

    private static HttpServer sUploadServer;

    private CreateApi() {
    }

    static void register() throws Exception {
        registerPublish();
        registerCategories();
        registerMaterials();
        registerTools();
        registerQiniu();
    }

    // ---------------------------------------------------------------------------------------------- publish

    private static void registerPublish() {
        // POST {v3}notification/task/quick-publish/ {name, expired_time, category, reward_points_level,
        // send_to_all | user_search + groups + users, content: {type, ...}} → {code: 0, detail: {id}}
        BackendServer.route("POST", "v3", "notification/task/quick-publish/", r -> publish(r, false));
        // POST {v3}notification/task/quick-publish-auto/ {…, auto: {auto_search_conditions: {conditions, orgs,
        // group}, description, is_change_conditions}}: the recipients are the members the conditions select
        BackendServer.route("POST", "v3", "notification/task/quick-publish-auto/", r -> publish(r, true));
        // GET {v1}user/groupex/?count= → every group, for the condition picker
        BackendServer.route("GET", "v1", "user/groupex/", r -> {
            JSONArray rows = new JSONArray();
            JSONArray all = r.store.table("groups");
            for (int i = 0; i < all.length(); i++) {
                JSONObject group = all.getJSONObject(i);
                rows.put(new JSONObject().put("id", group.get("id")).put("name", group.optString("name")));
            }
            return Reply.ok(r.page(rows));
        });
    }

    private static Reply publish(Request r, boolean auto) throws Exception {
        JSONObject body = r.body();
        JSONObject content = body.optJSONObject("content");
        String type = content == null ? "" : content.optString("type");
        if (!PUBLISHABLE.contains(type)) {
            return Reply.error(400, "Unknown content type.");
        }
        // a learner who may plan field tasks publishes those; every other kind is the admins'
        JSONArray learner = r.user.optJSONArray("learner_permissions");
        if (!may(r.user, type) && !("mobiletask".equals(type) && learner != null && MemberApi.contains(learner, type))) {
            return Reply.error(403, "You do not have permission to perform this action.");
        }
        String name = body.optString("name").trim();
        if (name.isEmpty()) {
            return Reply.error(400, "A title is required.");
        }
        String expired = body.optString("expired_time").trim();
        LocalDateTime deadline = TaskApi.time(expired);
        if (!expired.isEmpty() && (deadline == null || deadline.isBefore(LocalDateTime.now()))) {
            return Reply.error(400, "The deadline must lie ahead.");
        }
        String category = "";
        if (body.has("category")) {
            JSONObject found = r.store.find("categories", "id", body.get("category"));
            if (found == null || !"plan".equals(found.optString("content_type"))) {
                return Reply.error(400, "No such category.");
            }
            category = found.optString("id");
        }
        int level = body.optInt("reward_points_level", 0);
        if (level < 0 || level > 3) {
            return Reply.error(400, "The reward level is 0 to 3.");
        }
        JSONObject autoObj = body.optJSONObject("auto");
        if (auto && (autoObj == null || autoObj.optJSONObject("auto_search_conditions") == null)) {
            return Reply.error(400, "Conditions are required.");
        }
        Set<String> recipients = auto ? byConditions(r.store, autoObj.getJSONObject("auto_search_conditions"))
                : chosen(r.store, body);
        if (recipients.isEmpty()) {
            return Reply.error(400, "No member receives this task.");
        }

        JSONObject record;
        try {
            record = record(r, type, name, content, category);
        } catch (IllegalArgumentException e) {
            return Reply.error(400, e.getMessage());
        }
        if ("exam".equals(type)) {
            ExamApi.exam(r.store, record);
        } else if ("survey".equals(type)) {
            ExamApi.survey(r.store, record);
        }
        TaskApi.addContent(r.store, type, record);

        JSONObject task = new JSONObject().put("title", name).put("category", category).put("expired_time", expired)
                .put("recipients", new JSONArray(recipients)).put("creator", r.user.getString("u_id"))
                .put("reward_points_level", level).put("type", type)
                .put("content", new JSONArray().put(new JSONObject().put("type", type).put("id", record.get("id"))));
        for (String key : new String[] {"send_to_all", "users", "groups", "user_search"}) {
            if (!auto && body.has(key)) {
                task.put(key, body.get(key));
            }
        }
        if (auto) {
            task.put("auto", new JSONObject().put("auto_search_conditions", autoObj.get("auto_search_conditions"))
                    .put("description", autoObj.optString("description")));
        }
        TaskApi.addTask(r.store, task);
        for (String uId : recipients) {
            TaskApi.rows(r.store, task, uId);
        }
        return Reply.code(0, new JSONObject().put("id", task.getInt("id")).put("user_count", recipients.size()));
    }

    /** The content record of a published task, from what the app sent; IllegalArgumentException when incomplete. */
    private static JSONObject record(Request r, String type, String name, JSONObject content, String category)
            throws Exception {
        String now = TaskApi.now();
        if ("course".equals(type)) {
            JSONArray given = content.optJSONArray("sections");
            if (given == null || given.length() == 0) {
                throw new IllegalArgumentException("A course needs at least one chapter.");
            }
            JSONArray sections = new JSONArray();
            for (int i = 0; i < given.length(); i++) {
                JSONObject s = given.getJSONObject(i);
                String url = s.optString("url");
                JSONObject material = s.has("material") ? r.store.find("materials", "id", s.get("material")) : null;
                if (material != null) {
                    url = address(material);
                }
                if (url.isEmpty()) {
                    throw new IllegalArgumentException("Chapter " + (i + 1) + " has no file.");
                }
                sections.put(new JSONObject().put("id", r.store.newId()).put("order", s.optInt("order", i))
                        .put("title", s.optString("name")).put("description", s.optString("desc"))
                        .put("media_type", s.optInt("media_type")).put("url", url)
                        .put("material", material == null ? JSONObject.NULL : material.get("id")));
            }
            return new JSONObject().put("name", name).put("description", content.optString("description", name))
                    .put("big_cover", content.optString("big_cover")).put("category", category)
                    .put("creator", r.user.getString("u_id")).put("sections", sections);
        } else if ("notice".equals(type)) {
            String html = content.optString("content_txt").trim();
            if (html.isEmpty()) {
                throw new IllegalArgumentException("A notice needs a text.");
            }
            return new JSONObject().put("name", name).put("content", html).put("create_time", now)
                    .put("question_type", 0).put("feedback_question", "").put("feedback_candidates", new JSONArray());
        } else if ("mobiletask".equals(type)) {
            String description = content.optString("description").trim();
            if (description.isEmpty()) {
                throw new IllegalArgumentException("A field task needs a description.");
            }
            return new JSONObject().put("name", name).put("description", description)
                    .put("res_url", content.optString("res_url")).put("big_cover", content.optString("big_cover"))
                    .put("creator", r.user.getString("u_id")).put("create_time", now);
        } else if ("lightapp".equals(type)) {
            JSONObject material = r.store.find("materials", "id", content.opt("material_id"));
            if (material == null) {
                throw new IllegalArgumentException("A light app needs its page in the material library.");
            }
            library(r.store, material);
            return new JSONObject().put("name", name).put("url", address(material))
                    .put("description", material.optString("description")).put("icon", content.optString("icon"))
                    .put("share_able", content.optInt("share_able") == 1).put("material", material.get("id"));
        } else if ("exam".equals(type)) {
            return exam(content, name);
        }
        return survey(content, name);
    }

    /**
     * An exam as ExamApi keeps it: single (1) and multiple (2) choice questions, each with a correct option; the
     * full mark (100 unless the source exam says otherwise) is shared out over the questions.
     */
    private static JSONObject exam(JSONObject content, String name) throws JSONException {
        JSONArray given = content.optJSONArray("questions");
        if (given == null || given.length() == 0) {
            throw new IllegalArgumentException("An exam needs at least one question.");
        }
        int fullmark = content.optInt("fullmark", 100);
        JSONArray questions = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject q = given.getJSONObject(i);
            JSONArray candidates = new JSONArray();
            int correct = 0;
            JSONArray options = q.optJSONArray("candidate");
            for (int j = 0; options != null && j < options.length(); j++) {
                JSONObject option = options.getJSONObject(j);
                boolean isCorrect = option.optBoolean("is_correct");
                correct += isCorrect ? 1 : 0;
                candidates.put(new JSONObject().put("text", option.optString("text")).put("is_correct", isCorrect));
            }
            int type = q.optInt("type");
            if ((type != 1 && type != 2) || q.optString("title").trim().isEmpty() || candidates.length() < 2
                    || correct == 0 || (type == 1 && correct != 1)) {
                throw new IllegalArgumentException("Question " + (i + 1) + " is not complete.");
            }
            int score = fullmark / given.length() + (i < fullmark % given.length() ? 1 : 0);
            questions.put(new JSONObject().put("type", type).put("title", q.getString("title").trim())
                    .put("score", score).put("candidate", candidates));
        }
        JSONObject exam = new JSONObject().put("name", name).put("questions", questions);
        for (String key : new String[] {"max_times", "show_answer", "time_limit", "passmark"}) {
            if (content.has(key)) {
                exam.put(key, content.get(key));
            }
        }
        return exam;
    }

    /** A survey as ExamApi keeps it: choice questions with their options, open ones without. */
    private static JSONObject survey(JSONObject content, String name) throws JSONException {
        JSONArray given = content.optJSONArray("questions");
        if (given == null || given.length() == 0) {
            throw new IllegalArgumentException("A survey needs at least one question.");
        }
        JSONArray questions = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject q = given.getJSONObject(i);
            int type = q.optInt("question_type");
            JSONArray candidates = new JSONArray();
            JSONArray options = q.optJSONArray("candidates");
            for (int j = 0; options != null && j < options.length(); j++) {
                candidates.put(new JSONObject().put("text", options.optString(j)));
            }
            boolean choice = type == 1 || type == 2;
            if ((!choice && type != 3) || q.optString("text").trim().isEmpty() || (choice && candidates.length() < 2)) {
                throw new IllegalArgumentException("Question " + (i + 1) + " is not complete.");
            }
            questions.put(new JSONObject().put("type", type).put("title", q.getString("text").trim())
                    .put("candidate", candidates));
        }
        return new JSONObject().put("name", name).put("questions", questions);
    }

    /** u_ids of everyone the admin picked: all, a member filter's matches, single members and whole groups. */
    private static Set<String> chosen(Store store, JSONObject body) throws Exception {
        Set<String> ids = new LinkedHashSet<String>();
        List<JSONObject> all = MemberApi.users(store);
        JSONObject search = body.optJSONObject("user_search");
        for (JSONObject user : all) {
            if (body.optBoolean("send_to_all") || (search != null && search.length() > 0 && matches(store, user, search))) {
                ids.add(user.getString("u_id"));
            }
        }
        JSONArray users = body.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = store.userById(users.optString(i));
            if (user != null) {
                ids.add(user.getString("u_id"));
            }
        }
        JSONArray groups = body.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = store.find("groups", "id", groups.get(i));
            JSONArray members = group == null ? new JSONArray() : group.getJSONArray("users");
            for (int j = 0; j < members.length(); j++) {
                JSONObject user = MemberApi.userByUeId(store, members.optString(j));
                if (user != null) {
                    ids.add(user.getString("u_id"));
                }
            }
        }
        return ids;
    }

    /** u_ids of the members the conditions of an auto task select ({conditions, orgs, group}). */
    private static Set<String> byConditions(Store store, JSONObject conditions) throws Exception {
        JSONObject filter = new JSONObject();
        if (conditions.has("conditions")) {
            filter.put("conditions", conditions.get("conditions"));
        }
        if (conditions.has("orgs")) {
            filter.put("orgs", conditions.get("orgs"));
        }
        if (!conditions.optString("group").isEmpty()) {
            filter.put("groups", new JSONArray().put(conditions.getString("group")));
        }
        Set<String> ids = new LinkedHashSet<String>();
        if (filter.length() == 0) {
            return ids;
        }
        for (JSONObject user : MemberApi.users(store)) {
            if (matches(store, user, filter)) {
                ids.add(user.getString("u_id"));
            }
        }
        return ids;
    }

    /** The member search's own test (keyword, orgs, groups, attribute conditions), so a filter selects alike. */
    private static boolean matches(Store store, JSONObject user, JSONObject filter) throws Exception {
        Method matches = MemberApi.class.getDeclaredMethod("matches", Store.class, JSONObject.class, JSONObject.class);
        matches.setAccessible(true);
        return (Boolean) matches.invoke(null, store, user, filter);
    }

    /** Whether the user holds the permission. */
    static boolean may(JSONObject user, String permission) {
        JSONArray permissions = user.optJSONArray("permissions");
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            if (permission.equals(permissions.optString(i))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------- categories

    private static void registerCategories() {
        // POST {v1}course/category/ {content_type: plan, name} → the new category with code 0 (4003: the name is taken)
        BackendServer.route("POST", "v1", "course/category/", r -> {
            JSONObject body = r.body();
            String type = body.optString("content_type", "plan");
            String name = body.optString("name").trim();
            if (!may(r.user, "plan")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            if (name.isEmpty()) {
                return Reply.error(400, "A category needs a name.");
            }
            JSONArray all = r.store.table("categories");
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                if (type.equals(c.optString("content_type")) && name.equalsIgnoreCase(c.optString("name").trim())) {
                    return Reply.ok(new JSONObject().put("code", 4003).put("detail", "The category exists already."));
                }
            }
            JSONObject category = new JSONObject().put("id", r.store.newId()).put("name", name)
                    .put("content_type", type).put("parent", "");
            all.put(category);
            return Reply.ok(new JSONObject(category.toString()).put("code", 0));
        });

        // DELETE {v1}course/category/{id}/: the category and its sub-categories; their tasks become uncategorised
        BackendServer.route("DELETE", "v1", "course/category/(\\d+)/", r -> {
            JSONObject category = r.store.find("categories", "id", r.group(1));
            if (category == null) {
                return Reply.error(404, "Not found.");
            }
            if (!may(r.user, "plan")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            Set<String> gone = new LinkedHashSet<String>();
            gone.add(category.optString("id"));
            JSONArray all = r.store.table("categories");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject c = all.getJSONObject(i);
                if (gone.contains(c.optString("id")) || gone.contains(c.optString("parent"))) {
                    gone.add(c.optString("id"));
                    all.remove(i);
                }
            }
            JSONArray tasks = r.store.table("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                if (gone.contains(tasks.getJSONObject(i).optString("category"))) {
                    tasks.getJSONObject(i).put("category", "");
                }
            }
            return new Reply(204, "", "text/plain");
        });
    }

    // ---------------------------------------------------------------------------------------------- materials

    private static void registerMaterials() {
        // GET {v1}material/?count=&page=&status=0&order=-create_time&product_line=&category= | q=
        // → the library, newest first
        BackendServer.route("GET", "v1", "material/", r -> {
            String q = r.query.containsKey("q") ? r.query.get("q").trim().toLowerCase(Locale.ROOT) : "";
            List<JSONObject> rows = new ArrayList<JSONObject>();
            JSONArray all = r.store.table("materials");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = library(r.store, all.getJSONObject(i));
                if (r.query.containsKey("status") && !r.query.get("status").equals(m.optString("status"))) {
                    continue;
                }
                if (r.query.containsKey("product_line") && !r.query.get("product_line").equals(m.optString("product_line"))) {
                    continue;
                }
                if (r.query.containsKey("category") && !r.query.get("category").equals(m.optString("category"))) {
                    continue;
                }
                if (!q.isEmpty() && !m.optString("title").toLowerCase(Locale.ROOT).contains(q)) {
                    continue;
                }
                rows.add(m);
            }
            rows.sort((a, b) -> b.optString("create_time").compareTo(a.optString("create_time")) != 0
                    ? b.optString("create_time").compareTo(a.optString("create_time")) : b.optInt("id") - a.optInt("id"));
            return Reply.ok(r.page(new JSONArray(rows)));
        });

        // POST {v1}material/ {type, product_line, category, title, description, size, url, status} → the material
        // with its id and address; a file the upload host received becomes a file of the stand-in
        BackendServer.route("POST", "v1", "material/", r -> {
            // a learner's field-task work is handed in as its own page material (type 500)
            if (r.body().optInt("type") != TYPE_MOBILETASK && !may(r.user, "material") && !may(r.user, "plan")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONObject body = r.body();
            String title = body.optString("title").trim();
            String url = body.optString("url").trim();
            int type = body.optInt("type");
            if (title.isEmpty() || url.isEmpty()) {
                return Reply.error(400, "A material needs a title and a file.");
            }
            String now = TaskApi.now();
            JSONObject m = new JSONObject().put("id", r.store.newId()).put("title", title).put("type", type)
                    .put("product_line", body.optInt("product_line")).put("category", body.optInt("category"))
                    .put("description", body.optString("description")).put("status", body.optInt("status"))
                    .put("owner", r.user.getString("u_id")).put("create_time", now).put("last_update_time", now);
            JSONObject upload = url.startsWith(BUCKET_ADDRESS)
                    ? r.store.find("uploads", "key", url.substring(BUCKET_ADDRESS.length())) : null;
            if (url.startsWith(BUCKET_ADDRESS) && upload == null) {
                return Reply.error(400, "No such file was uploaded.");
            }
            if (upload != null) {
                byte[] data = Base64.getDecoder().decode(upload.getString("data"));
                m.put("path", "upload/" + upload.getString("key")).put("size", data.length);
                if (type == TYPE_PDF) {
                    int pages = pdfPages(data);
                    if (pages == 0) {
                        return Reply.error(400, "The file is not a PDF.");
                    }
                    m.put("kind", "pdf").put("pages", pages);
                } else if (type == TYPE_VIDEO) {
                    m.put("kind", "video").put("duration", mp4Duration(data)).put("audio", false);
                } else {
                    m.put("kind", "html");
                }
            } else {
                // an address outside the stand-in (a web page): listed, not served
                m.put("path", "").put("kind", "link").put("url", url).put("size", body.optLong("size"));
            }
            r.store.table("materials").put(m);
            return Reply.created(library(r.store, m).put("u_id", r.user.getString("u_id")));
        });
    }

    /** A material with the library's fields (derived from its kind when it was seeded as a bare file). */
    static JSONObject library(Store store, JSONObject m) throws JSONException {
        String kind = m.optString("kind");
        if (!m.has("type")) {
            int type = "video".equals(kind) ? TYPE_VIDEO : "html".equals(kind) ? TYPE_HTML : TYPE_PDF;
            m.put("type", type).put("product_line", 0).put("category", type == TYPE_VIDEO ? 1 : type == TYPE_HTML ? 5 : 4)
                    .put("status", 0).put("description", m.optString("title")).put("owner", "")
                    .put("create_time", "").put("last_update_time", "");
        }
        if (!m.has("size")) {
            byte[] file = StudyApi.file(store, m.optString("path"));
            m.put("size", file == null ? 0 : file.length);
        }
        JSONObject owner = store.userById(m.optString("owner"));
        return m.put("url", address(m)).put("owner_name", owner == null ? "" : owner.optString("real_name"));
    }

    /** The address of a material's file: below StudyApi.MEDIA, or the web address it was posted with. */
    private static String address(JSONObject m) {
        return "link".equals(m.optString("kind")) ? m.optString("url") : StudyApi.MEDIA + m.optString("path");
    }

    /** Page objects of a PDF (0 when the bytes are no PDF). */
    private static int pdfPages(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            return 0;
        }
        int pages = 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/Type\\s*/Page(?!s)").matcher(text);
        while (m.find()) {
            pages++;
        }
        return pages;
    }

    /** The length of an MP4 from its movie header (ms; 0 when there is none). */
    private static int mp4Duration(byte[] data) {
        for (int i = 4; i + 28 < data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                int version = data[i + 4];
                int at = i + 8 + (version == 1 ? 16 : 8);
                long scale = readInt(data, at);
                long duration = version == 1 ? (readInt(data, at + 4) << 32) | readInt(data, at + 8) : readInt(data, at + 4);
                return scale == 0 ? 0 : (int) (duration * 1000 / scale);
            }
        }
        return 0;
    }

    private static long readInt(byte[] data, int at) {
        return ((data[at] & 0xffL) << 24) | ((data[at + 1] & 0xffL) << 16) | ((data[at + 2] & 0xffL) << 8) | (data[at + 3] & 0xffL);
    }

    // ---------------------------------------------------------------------------------------------- light apps as tools

    private static void registerTools() {
        // POST {v1}toolkit/tool/quick-publish/ {name, content: {material_id, share_able, icon}, category} → {code, detail}
        BackendServer.route("POST", "v1", "toolkit/tool/quick-publish/", r -> {
            if (!may(r.user, "lightapp")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONObject tool = new JSONObject().put("id", r.store.newId()).put("creator", r.user.getString("u_id"))
                    .put("create_time", TaskApi.now());
            String error = tool(r, tool);
            if (error != null) {
                return Reply.error(400, error);
            }
            r.store.table("tools").put(tool);
            return Reply.code(0, new JSONObject().put("id", tool.getInt("id")));
        });

        // PUT {v1}toolkit/tool/management/{id}/ {name, content: {material_id, share_able, icon}, category}
        // → the light app changed (edited from the light-app history)
        BackendServer.route("PUT", "v1", "toolkit/tool/management/(\\d+)/", r -> {
            JSONObject tool = r.store.find("tools", "id", r.group(1));
            if (tool == null) {
                return Reply.error(404, "Not found.");
            }
            if (!may(r.user, "lightapp")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONObject changed = new JSONObject(tool.toString());
            String error = tool(r, changed);
            if (error != null) {
                return Reply.error(400, error);
            }
            for (java.util.Iterator<String> keys = changed.keys(); keys.hasNext();) {
                String key = keys.next();
                tool.put(key, changed.get(key));
            }
            return Reply.ok(tool);
        });
    }

    /** Fills a tool from the request; returns what is wrong, or null. */
    private static String tool(Request r, JSONObject tool) throws Exception {
        JSONObject body = r.body();
        JSONObject content = body.optJSONObject("content");
        String name = body.optString("name").trim();
        if (name.isEmpty()) {
            return "A title is required.";
        }
        // an edit that did not change the page sends no material_id: the page stays
        Object materialId = content != null && content.has("material_id") ? content.get("material_id") : tool.opt("material");
        JSONObject material = materialId == null ? null : r.store.find("materials", "id", materialId);
        if (content == null || material == null) {
            return "A light app needs its page in the material library.";
        }
        library(r.store, material);
        tool.put("name", name).put("url", address(material)).put("description", material.optString("description"))
                .put("icon", content.optString("icon", tool.optString("icon"))).put("share_able", content.optInt("share_able") == 1)
                .put("material", material.get("id")).put("category", body.has("category") ? body.get("category") : "")
                .put("last_update_time", TaskApi.now());
        return null;
    }

    // ---------------------------------------------------------------------------------------------- Qiniu

    private static void registerQiniu() throws IOException {
        // GET https://uc.qbox.me/v2/query?ak=&bucket= (AutoZone): the upload hosts of the token's bucket
        BackendServer.openRoute("GET", QINIU_UC_HOST, "v2/query", r -> {
            if (!BUCKET.equals(r.query.get("bucket"))) {
                return Reply.error(631, "no such bucket");
            }
            JSONObject hosts = new JSONObject().put("main", new JSONArray().put(QINIU_UP_HOST + ":" + QINIU_UP_PORT));
            JSONObject up = new JSONObject().put("acc", hosts).put("src", hosts).put("old_acc", hosts).put("old_src", hosts);
            return Reply.ok(new JSONObject().put("ttl", 86400).put("up", up));
        });

        // POST http://upload.qiniup.com/ (multipart: token, key, file, crc32): the form upload of one file
        sUploadServer = HttpServer.create(new InetSocketAddress("127.0.0.1", QINIU_UP_PORT), 0);
        sUploadServer.createContext("/", CreateApi::receiveUpload);
        sUploadServer.start();
    }

    private static void receiveUpload(HttpExchange exchange) throws IOException {
        int status;
        JSONObject reply;
        try {
            // The crc32 part of the form is read but never compared with the file in this stub.
            // Qiniu, when a form upload sends crc32, checks it against the received bytes and
            // refuses the upload if they differ.
            Map<String, byte[]> form = multipart(exchange);
            Store store = BackendServer.store();
            synchronized (store) {
                String token = form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : "";
                String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : "";
                byte[] file = form.get("file");
                // An empty or missing key gives 400 in this stub. Qiniu accepts a form upload
                // without a key and, when the token names no save key, stores the file under its
                // content hash.
                if (!"POST".equals(exchange.getRequestMethod()) || file == null || key.isEmpty()) {
                    status = 400;
                    reply = new JSONObject().put("error", "file and key are required");
                } else if (!validToken(token)) {
                    status = 401;
                    reply = new JSONObject().put("error", "bad token");
                } else {
                    String sha1 = hex(MessageDigest.getInstance("SHA-1").digest(file));
                    // A key that is already stored is always overwritten here, whatever the
                    // token's scope. Qiniu, under a token scoped to the bucket alone, refuses a
                    // key that already holds different content. Only a "bucket:key" scope lets it
                    // overwrite that key.
                    JSONObject upload = store.find("uploads", "key", key);
                    if (upload == null) {
                        upload = new JSONObject().put("key", key);
                        store.table("uploads").put(upload);
                    }
                    upload.put("size", file.length).put("sha1", sha1).put("data", Base64.getEncoder().encodeToString(file))
                            .put("token", token).put("time", TaskApi.now());
                    status = 200;
                    // The hash returned here is the plain lowercase hex SHA-1 of the bytes.
                    // Qiniu's upload reply carries its own etag instead: a URL-safe Base64 value
                    // built from SHA-1 digests with a leading marker byte. A client that compares
                    // it with a locally computed Qiniu etag gets a mismatch from this stub.
                    reply = new JSONObject().put("key", key).put("hash", sha1);
                }
                store.calls.add("POST qiniu upload " + key + " " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("X-Reqid", Long.toHexString(System.nanoTime()));
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * An upload token for the bucket whose deadline has not passed: access key, signature and put policy. (The
     * signature is the issuer's, util/uptoken/; the upload host does not hold its key.)
     */
    private static boolean validToken(String token) throws Exception {
        String[] parts = token.split(":");
        // In this stub the access key and the signature only have to be non-empty, and the put
        // policy is read without any check that the signature matches it. Qiniu verifies the
        // signature with the secret key that belongs to the access key before it reads the policy.
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return false;
        }
        JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        String scope = policy.optString("scope");
        return (scope.equals(BUCKET) || scope.startsWith(BUCKET + ":"))
                && policy.optLong("deadline") * 1000 > System.currentTimeMillis();
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        byte[] body = readAll(exchange.getRequestBody());
        if (at < 0) {
            return parts;
        }
        String boundary = type.substring(at + "boundary=".length()).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersAt = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersAt);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersAt);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersAt, headersEnd - headersAt, StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                int from = headersEnd + 4;
                int to = next - 2;
                byte[] value = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, value, 0, value.length);
                parts.put(name.group(1), value);
            }
            start = next;
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** The bytes of a file the upload host received, by key (null when there is none). */
    public static byte[] uploaded(Store store, String key) throws JSONException {
        JSONObject upload = store.find("uploads", "key", key);
        return upload == null ? null : Base64.getDecoder().decode(upload.getString("data"));
    }
}
