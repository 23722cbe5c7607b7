/*
 * Backend stand-in: the endpoints of field-practice (mobile) tasks: a learner's works, their reviews, the records
 * of the tasks one has published, and the media bucket the works' files are read from.
 *
 * A mobile task is published as TaskApi describes: a "tasks" record whose content item is {type: "mobiletask", id}
 * pointing into "mobiletasks" {id, name, description, res_url, big_cover, creator (u_id), create_time}
 * (CreateApi's shape); each recipient has the TaskApi "usertasks" rows of it.
 *
 * Tables of this Api:
 * "mobiletaskworks": one work handed in {id, mtask (mobiletasks id), task (tasks id), usertask (the item row),
 *   user (u_id), work_resources (the "materials" id of its page), conf_url (where the page config is read),
 *   big_cover, create_time}. Handing in a work finishes the learner's item (ratio 100).
 * "mobiletaskreviews": the review of a work, one per work {id, work, reviewer (u_id), score (0-5),
 *   is_standout (0 | 1), comments, create_time, last_update_time}. Stand-out works are shown to the task's
 *   other learners.
 *
 * The files the app uploads (CreateApi's "uploads", received by the Qiniu upload host) are read back from
 * QiNiuUploadHelper's address http://media-bucket.example/{key}: a plain-HTTP server on port 80 answers for that
 * host (straight, or as the proxy named by -Dhttp.proxyHost/-Dhttp.proxyPort=80).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class MobileTaskApi {

    /** Host of the media bucket (QiNiuUploadHelper's address of an uploaded key) and its plain-HTTP port. */
    static final String BUCKET_HOST = "media-bucket.example";
    static final int BUCKET_PORT = 80;
    /** Material type of a work's page (MPSMobileTaskPreviewPager step 1). */
    static final int TYPE_WORK_PAGE = 500;

    /** A recipient's status in the record lists (1 not started, 2 started, 3 finished, 4 expired), by TaskApi's. */
    private static final int[] RECORD_STATUS = {1, 2, 2, 3, 4};

    private MobileTaskApi() {
    }

    static void register() throws IOException {
        // GET {v1}mobile/learner/mobiletask/{id}/ → the task with the caller's works (my_work) and the
        // stand-out works of everyone (its_works), newest first
        BackendServer.route("GET", "v1", "mobile/learner/mobiletask/(\\d+)/", r -> {
            JSONObject mtask = r.store.find("mobiletasks", "id", r.group(1));
            if (mtask == null || !maySee(r, mtask)) {
                return Reply.error(404, "Not found.");
            }
            String uId = r.user.getString("u_id");
            JSONArray mine = new JSONArray();
            JSONArray good = new JSONArray();
            for (JSONObject work : newestFirst(r.store.table("mobiletaskworks"))) {
                if (!work.optString("mtask").equals(mtask.optString("id"))) {
                    continue;
                }
                JSONObject shown = work(r.store, work);
                if (uId.equals(work.optString("user"))) {
                    mine.put(shown);
                }
                if (shown.getInt("is_standout") == 1) {
                    good.put(shown);
                }
            }
            return Reply.ok(new JSONObject(mtask.toString()).put("my_work", mine).put("its_works", good));
        });

        // POST {v1}mobile/mobiletaskwork/ {mtask, task, usertask, user, work_resources, big_cover} → the work;
        // the page must be a material the caller posted, the item the caller's own item of that task
        BackendServer.route("POST", "v1", "mobile/mobiletaskwork/", r -> {
            JSONObject body = r.body();
            String uId = r.user.getString("u_id");
            JSONObject mtask = r.store.find("mobiletasks", "id", body.optString("mtask"));
            JSONObject row = r.store.find("usertasks", "id", body.optString("usertask"));
            JSONObject task = row == null ? null : r.store.find("tasks", "id", row.get("task"));
            if (mtask == null || task == null || !uId.equals(row.optString("user"))
                    || !task.optString("id").equals(body.optString("task")) || !holds(task, row, mtask)) {
                return Reply.error(400, "This is not one of your field tasks.");
            }
            if (TaskApi.status(r.store, row) == TaskApi.EXPIRED) {
                return Reply.error(400, "The task has expired.");
            }
            JSONObject page = r.store.find("materials", "id", body.optString("work_resources"));
            if (page == null || page.optInt("type") != TYPE_WORK_PAGE || !uId.equals(page.optString("owner"))
                    || !page.optString("path").startsWith("upload/")) {
                return Reply.error(400, "The work has no uploaded page.");
            }
            JSONObject work = new JSONObject().put("id", r.store.newId()).put("mtask", mtask.get("id"))
                    .put("task", task.get("id")).put("usertask", row.get("id")).put("user", uId)
                    .put("work_resources", page.get("id"))
                    .put("conf_url", bucketAddress(page.getString("path").substring("upload/".length())))
                    .put("big_cover", body.optString("big_cover")).put("create_time", TaskApi.now());
            r.store.table("mobiletaskworks").put(work);
            TaskApi.setRatio(r.store, row, 100);
            return Reply.created(work(r.store, work).put("u_id", uId)
                    .put("account_name", r.user.getString("account_name")));
        });

        // POST {v1}mobile/mobiletaskworkreview/ {work, reviewer, score, is_standout, comments} → the review
        // (the caller is the reviewer: the task's publisher or an admin who may publish field tasks)
        BackendServer.route("POST", "v1", "mobile/mobiletaskworkreview/", r -> {
            JSONObject work = r.store.find("mobiletaskworks", "id", r.body().optString("work"));
            if (work == null) {
                return Reply.error(404, "Not found.");
            }
            if (!mayReview(r, work)) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            if (review(r.store, work) != null) {
                return Reply.error(400, "This work has been reviewed; change that review.");
            }
            String now = TaskApi.now();
            JSONObject review = new JSONObject().put("id", r.store.newId()).put("work", work.get("id"))
                    .put("create_time", now);
            String error = fill(r, review);
            if (error != null) {
                return Reply.error(400, error);
            }
            r.store.table("mobiletaskreviews").put(review);
            return Reply.created(review);
        });

        // PUT {v1}mobile/mobiletaskworkreview/{id}/ {work, reviewer, score, is_standout, comments} → the review
        BackendServer.route("PUT", "v1", "mobile/mobiletaskworkreview/(\\d+)/", r -> {
            JSONObject review = r.store.find("mobiletaskreviews", "id", r.group(1));
            JSONObject work = review == null ? null : r.store.find("mobiletaskworks", "id", review.get("work"));
            if (work == null) {
                return Reply.error(404, "Not found.");
            }
            if (!mayReview(r, work)) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONObject changed = new JSONObject(review.toString());
            String error = fill(r, changed);
            if (error != null) {
                return Reply.error(400, error);
            }
            for (String key : new String[] {"reviewer", "score", "is_standout", "comments", "last_update_time"}) {
                review.put(key, changed.get(key));
            }
            return Reply.ok(review);
        });

        // GET {v1}mobile/mobiletaskwork/{id}/ → one work, for its reviewer (the push of a handed-in work), with
        // task_status: the status of its task as the record lists give it (3 when it has ended)
        BackendServer.route("GET", "v1", "mobile/mobiletaskwork/(\\d+)/", r -> {
            JSONObject work = r.store.find("mobiletaskworks", "id", r.group(1));
            JSONObject task = work == null ? null : r.store.find("tasks", "id", work.get("task"));
            if (task == null || !mayReview(r, work) && !r.user.getString("u_id").equals(work.optString("user"))) {
                return Reply.error(404, "Not found.");
            }
            return Reply.ok(work(r.store, work).put("task_status", record(r.store, task).getInt("status")));
        });

        // GET {v3}notification/task/?child_content_type=&content_type=plan&order=-start_time → the tasks of that
        // content type the caller published, newest first, paged
        BackendServer.route("GET", "v3", "notification/task/", r -> {
            String type = r.query.containsKey("child_content_type") ? r.query.get("child_content_type") : "";
            List<JSONObject> rows = new ArrayList<JSONObject>();
            JSONArray tasks = r.store.table("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                JSONArray content = task.optJSONArray("content");
                if (r.user.getString("u_id").equals(task.optString("creator")) && content != null
                        && content.length() > 0 && (type.isEmpty() || type.equals(content.getJSONObject(0).optString("type")))) {
                    rows.add(record(r.store, task));
                }
            }
            rows.sort((a, b) -> b.optString("start_time").compareTo(a.optString("start_time")) != 0
                    ? b.optString("start_time").compareTo(a.optString("start_time")) : b.optInt("id") - a.optInt("id"));
            return Reply.ok(r.page(new JSONArray(rows)));
        });

        // GET {v3}notification/task/new/{id}/?multi=&is_plan= → one published task: its head and its (first)
        // content record
        // (a mixed task's child task id gives that item; multi=1 on a mixed task gives its child_tasks)
        BackendServer.route("GET", "v3", "notification/task/new/(\\d+)/", r -> {
            JSONObject task = r.store.find("tasks", "id", r.group(1));
            Object[] child = task == null ? AdminRecordApi.child(r.store, r.group(1)) : null;
            task = child == null ? task : (JSONObject) child[0];
            if (task == null || !mayRead(r, task)) {
                return Reply.error(404, "Not found.");
            }
            JSONObject out = record(r.store, task);
            JSONArray content = task.optJSONArray("content");
            if (child == null && "1".equals(r.query.get("multi")) && content != null && content.length() > 1) {
                return Reply.ok(out.put("content", new JSONObject().put("child_tasks", AdminRecordApi.childTasks(r.store, task))));
            }
            JSONObject ref = content == null || content.length() == 0 ? null : content.getJSONObject(child == null ? 0 : (Integer) child[1]);
            JSONObject record = ref == null ? null : r.store.find(TaskApi.TABLES.get(ref.optString("type")), "id", ref.get("id"));
            record = record == null ? new JSONObject() : new JSONObject(record.toString());
            if ("notice".equals(ref == null ? "" : ref.optString("type"))) {
                // the notice's text as the admin typed it (SuperActivityRecordNoticeDetail)
                record.put("content_txt", record.optString("content"));
            }
            int finished = 0;
            JSONArray recipients = task.optJSONArray("recipients");
            for (int i = 0; child != null && recipients != null && i < recipients.length(); i++) {
                JSONObject item = fetched(r.store, task, recipients.optString(i), (Integer) child[1]);
                finished += item != null && TaskApi.status(r.store, item) == TaskApi.FINISHED ? 1 : 0;
            }
            // the survey record reads the counts under content; a mixed task's item counts who finished that item
            out.put("content", record.put("total_user_count", out.get("total_user_count"))
                    .put("finish", child == null ? out.getInt("finish") : finished));
            if (child != null) {
                out.put("id", Integer.parseInt(r.group(1)));
            }
            return Reply.ok(out);
        });

        // GET {v3}notification/task/process/detail/new/?task_id=&type=&status= → the task's recipients in one state,
        // paged: type 0 by status (1 not started, 2 started, 3 finished, 4 expired; several joined by ","),
        // type 1 those who have not fetched the task yet, type 2 exam takers by result (1 passed, 0 not)
        BackendServer.route("GET", "v3", "notification/task/process/detail/new/", r -> {
            JSONObject task = r.store.find("tasks", "id", r.query.get("task_id"));
            Object[] child = task == null ? AdminRecordApi.child(r.store, String.valueOf(r.query.get("task_id"))) : null;
            task = child == null ? task : (JSONObject) child[0];
            int index = child == null ? 0 : (Integer) child[1];
            if (task == null || !mayRead(r, task)) {
                return Reply.error(404, "Not found.");
            }
            String type = r.query.containsKey("type") ? r.query.get("type") : "0";
            List<String> statuses = Arrays.asList(String.valueOf(r.query.get("status")).split(","));
            JSONArray rows = new JSONArray();
            JSONArray recipients = task.optJSONArray("recipients");
            for (int i = 0; recipients != null && i < recipients.length(); i++) {
                JSONObject user = r.store.userById(recipients.optString(i));
                JSONObject root = fetched(r.store, task, recipients.optString(i), -1);
                if (user == null || "1".equals(type) != (root == null)) {
                    continue;
                }
                JSONObject row = new JSONObject().put("user", user.getString("u_id"))
                        .put("account_name", user.optString("account_name")).put("real_name", user.optString("real_name"))
                        .put("org_name", r.store.orgName(user.optString("org")));
                JSONObject extra = new JSONObject();
                if ("1".equals(type)) {
                    rows.put(row.put("extra", extra));
                    continue;
                }
                JSONObject item = fetched(r.store, task, user.getString("u_id"), index);
                JSONObject state = item == null ? new JSONObject() : item.getJSONObject("state");
                String status = "2".equals(type) ? (state.optBoolean("is_passed") ? "1" : state.has("score") ? "0" : "")
                        : String.valueOf(RECORD_STATUS[TaskApi.status(r.store, child == null || item == null ? root : item)]);
                if (!statuses.contains(status)) {
                    continue;
                }
                JSONObject work = latestWork(r.store, task, user.getString("u_id"));
                if (work != null) {
                    extra = work(r.store, work);
                } else if (state.has("score")) {
                    extra.put("score", state.opt("score"));
                }
                rows.put(row.put("id", root.get("id")).put("status", Integer.parseInt(status)).put("extra", extra));
            }
            return Reply.ok(r.page(rows));
        });

        startBucket();
    }

    // ---------------------------------------------------------------------------------------------- works

    /** A work as the app shows it: with its author and its review (scored, comment, is_standout, review_id). */
    private static JSONObject work(Store store, JSONObject work) throws JSONException {
        JSONObject out = new JSONObject(work.toString());
        JSONObject user = store.userById(work.optString("user"));
        out.put("user_info", new JSONObject().put("real_name", user == null ? "" : user.optString("real_name"))
                .put("account_name", user == null ? "" : user.optString("account_name"))
                .put("icon", user == null ? "" : user.optString("icon")));
        JSONObject review = review(store, work);
        JSONArray reviews = new JSONArray();
        if (review == null) {
            out.put("scored", 0).put("comment", "").put("is_standout", 0).put("review_id", JSONObject.NULL);
        } else {
            out.put("scored", review.getInt("score")).put("comment", review.getString("comments"))
                    .put("is_standout", review.getInt("is_standout")).put("review_id", review.get("id"));
            reviews.put(review);
        }
        return out.put("its_reviews", reviews);
    }

    private static JSONObject review(Store store, JSONObject work) throws JSONException {
        return store.find("mobiletaskreviews", "work", work.get("id"));
    }

    /** The user's last work in the task, or null. */
    private static JSONObject latestWork(Store store, JSONObject task, String uId) throws JSONException {
        for (JSONObject work : newestFirst(store.table("mobiletaskworks"))) {
            if (work.optString("task").equals(task.optString("id")) && uId.equals(work.optString("user"))) {
                return work;
            }
        }
        return null;
    }

    private static List<JSONObject> newestFirst(JSONArray works) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = works.length() - 1; i >= 0; i--) {
            list.add(works.getJSONObject(i));
        }
        return list;
    }

    /** Whether the row is an item of the task that holds this mobile task. */
    private static boolean holds(JSONObject task, JSONObject row, JSONObject mtask) throws JSONException {
        JSONArray content = task.optJSONArray("content");
        int item = row.getInt("item");
        if (content == null || item < 0 || item >= content.length() || row.has("section")) {
            return false;
        }
        JSONObject ref = content.getJSONObject(item);
        return "mobiletask".equals(ref.optString("type")) && mtask.optString("id").equals(ref.optString("id"));
    }

    /** A recipient of a task that holds the field task, its publisher, or an admin. */
    private static boolean maySee(Request r, JSONObject mtask) throws JSONException {
        String uId = r.user.getString("u_id");
        JSONArray tasks = r.store.table("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            JSONArray content = task.optJSONArray("content");
            JSONArray recipients = task.optJSONArray("recipients");
            for (int j = 0; content != null && j < content.length(); j++) {
                JSONObject ref = content.getJSONObject(j);
                if ("mobiletask".equals(ref.optString("type")) && mtask.optString("id").equals(ref.optString("id"))
                        && contains(recipients, uId)) {
                    return true;
                }
            }
        }
        return uId.equals(mtask.optString("creator")) || r.user.optBoolean("admin");
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The task's publisher, or an admin who may publish field tasks. */
    private static boolean mayReview(Request r, JSONObject work) throws JSONException {
        JSONObject task = r.store.find("tasks", "id", work.get("task"));
        return task != null && r.user.getString("u_id").equals(task.optString("creator"))
                || r.user.optBoolean("admin") && CreateApi.may(r.user, "mobiletask");
    }

    /** The task's publisher, or an admin. */
    private static boolean mayRead(Request r, JSONObject task) throws JSONException {
        return r.user.getString("u_id").equals(task.optString("creator")) || r.user.optBoolean("admin");
    }

    /** Sets a review's fields from the request; returns what is wrong, or null. */
    private static String fill(Request r, JSONObject review) throws JSONException {
        JSONObject body = r.body();
        String comments = body.optString("comments").trim();
        int score = body.optInt("score", -1);
        int standout = body.optInt("is_standout", -1);
        if (comments.isEmpty()) {
            return "A review needs a comment.";
        }
        if (score < 0 || score > 5 || standout < 0 || standout > 1) {
            return "The score is 0 to 5 stars, stand-out 0 or 1.";
        }
        review.put("reviewer", r.user.getString("u_id")).put("score", score).put("is_standout", standout)
                .put("comments", comments).put("last_update_time", TaskApi.now());
        return null;
    }

    // ---------------------------------------------------------------------------------------------- records

    /** A published task as the record lists show it. */
    private static JSONObject record(Store store, JSONObject task) throws JSONException {
        JSONArray recipients = task.optJSONArray("recipients");
        int total = recipients == null ? 0 : recipients.length();
        int finished = 0;
        for (int i = 0; i < total; i++) {
            JSONObject root = fetched(store, task, recipients.optString(i), -1);
            if (root != null && TaskApi.status(store, root) == TaskApi.FINISHED) {
                finished++;
            }
        }
        JSONObject creator = store.userById(task.optString("creator"));
        JSONArray content = task.optJSONArray("content");
        String childType = content != null && content.length() == 1 ? content.getJSONObject(0).optString("type") : "";
        LocalDateTime start = TaskApi.time(task.optString("release_time"));
        LocalDateTime end = TaskApi.time(task.optString("expired_time"));
        LocalDateTime now = LocalDateTime.now();
        int status = end != null && end.isBefore(now) ? 3 : start != null && start.isAfter(now) ? 1 : 2;
        return new JSONObject().put("id", task.get("id")).put("name", task.optString("title"))
                .put("start_time", task.optString("release_time")).put("expired_time", task.optString("expired_time"))
                .put("creater", creator == null ? "" : creator.optString("real_name")).put("status", status)
                .put("total_user_count", total).put("finish", finished)
                .put("finish_rate", total == 0 ? 0 : (double) finished / total)
                .put("child_type", childType).put("child_info", new JSONObject().put("child_type", childType));
    }

    /** The user's row of a task item (-1 the root) if the user has fetched the task, else null (none is made). */
    static JSONObject fetched(Store store, JSONObject task, String uId, int item) throws JSONException {
        JSONArray all = store.table("usertasks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (uId.equals(row.optString("user")) && row.optString("task").equals(task.optString("id"))
                    && row.getInt("item") == item && !row.has("section")) {
                return row;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------- bucket

    static String bucketAddress(String key) {
        return "http://" + BUCKET_HOST + "/" + key;
    }

    /** GET http://media-bucket.example/{key}: the file the upload host received under that key. */
    private static void startBucket() throws IOException {
        HttpServer bucket = HttpServer.create(new InetSocketAddress("127.0.0.1", BUCKET_PORT), 0);
        bucket.createContext("/", MobileTaskApi::serveUpload);
        bucket.start();
    }

    private static void serveUpload(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost() != null ? exchange.getRequestURI().getHost()
                : String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String key = exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        Store store = BackendServer.store();
        try {
            synchronized (store) {
                if (BUCKET_HOST.equals(host) && "GET".equals(exchange.getRequestMethod())) {
                    body = CreateApi.uploaded(store, key);
                }
                store.calls.add(exchange.getRequestMethod() + " http://" + host + "/" + key + " " + (body == null ? 404 : 200));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String name = key.toLowerCase(Locale.ROOT);
        exchange.getResponseHeaders().add("Content-Type", name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".mp3") ? "audio/mpeg" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        out.close();
    }
}
