/*
 * Backend stand-in: the endpoints of news, the Q&A community and search.
 *
 * Tables (seed.json keys):
 * - "news": {id, name, category, category_name, big_cover, content, is_headliner, release_time, create_time,
 *   click_times, praise_num, comment_num, share_num, is_comment, share_able}; the counters are kept up to date
 *   here (a detail read is a click, a like or a comment adds one).
 * - "news_praises": one record per reader and article {id, news, user, praise}, made on the first read;
 *   "news_comments": {id, news, user, comment, create_time}.
 * - "plane_subjects": the Q&A subjects {id, name, experts: [u_id]}; the experts of a question's subjects are
 *   "at" it (asked to answer).
 * - "planes": the questions {id, owner (u_id), title, content, images: [{image}], subjects: [id], groups: [id],
 *   create_time, last_update_time}; "discusses": the answers {id, plane, owner, content, create_time,
 *   approvals: [{user, time}]}.
 * - "plane_relations": a user's tie to a question {id, user, plane, type (1 asked, 2 followed, 3 at, 0 none),
 *   answer (answered it), seen_time (last opened)}; what came after seen_time counts as new.
 * Times are "yyyy-MM-ddTHH:mm:ss.SSS", so their text order is their time order.
 *
 * Read from the other Apis: the news categories are TaskApi's "categories" with content_type "news" (it serves
 * course/category/); a question may be asked of MemberApi's "groups" ({id, name, users: [ue_id]}); HomeApi
 * counts shares into share_num. GET search/ lists, by the typed text, the questions the reader may see, the
 * notices and courses of the reader's tasks (as TaskApi.group shows them) and the news.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendServer.Reply;

/**
 * Serves news, Q&A and search routes that read and change Store tables in place, and some reads
 * have side effects. Opening an article adds a click and creates the reader's praise record on
 * first read. Opening a question stamps `seen_time`, which `newAnswers` and `newPraises` compare
 * as text against answer and like times. Every question route filters through `visiblePlanes`, so
 * a question the reader may not see answers 404. `relationOf` with `create` set adds a type-0 tie,
 * and a type-0 tie without an answer is left out of the reader's lists. Search matches
 * tag-stripped text, ignoring case, across questions, task items from `TaskApi.group`, and news.
 */
final class NewsApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final Pattern IMG = Pattern.compile("\\n?<img[^>]*src=\"([^\"]*)\"[^>]*>\\n?");
    /** The comment box counts ASCII as half a unit and allows 140 units (ActNoticeWriteDialog). */
    private static final int MAX_COMMENT_UNITS = 140;

    private NewsApi() {
    }

    static void register() {
        registerNews();
        registerPlanes();
        registerRelations();
        registerSearch();
    }

    // ---------------------------------------------------------------- news

    private static void registerNews() {
        // GET {v1}news/mobile/?is_headliner=1 | category=<id or empty> &order=-create_time&count=N (+page)
        BackendServer.route("GET", "v1", "news/mobile/", r -> {
            boolean headlines = "1".equals(r.query.get("is_headliner"));
            String category = r.query.getOrDefault("category", "");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            JSONArray news = r.store.table("news");
            for (int i = 0; i < news.length(); i++) {
                JSONObject n = news.getJSONObject(i);
                if ((!headlines || n.optBoolean("is_headliner")) && (category.isEmpty()
                        || category.equals(n.optString("category")))) {
                    rows.add(n);
                }
            }
            sortDesc(rows, r.query.getOrDefault("order", "-create_time").replaceFirst("^-", ""));
            JSONArray out = new JSONArray();
            for (JSONObject n : rows) {
                out.put(newsRow(n));
            }
            return Reply.ok(r.page(out));
        });

        // GET {v1}news/{id}/: the article, counted as a click, with the reader's praise record
        BackendServer.route("GET", "v1", "news/(\\d+)/", r -> {
            JSONObject n = r.store.find("news", "id", r.group(1));
            if (n == null) {
                return Reply.error(404, "Not found.");
            }
            n.put("click_times", n.optInt("click_times") + 1);
            JSONObject praise = praiseOf(r.store, n, r.user);
            JSONObject out = newsRow(n).put("content", n.optString("content"))
                    .put("praise", new JSONObject().put("id", praise.getInt("id"))
                            .put("praise", praise.getBoolean("praise"))
                            .put("praise_number", n.optInt("praise_num")));
            return Reply.ok(out);
        });

        // PUT {v1}news/praise/{praiseId}/ {praise: "1"|"0"}: the reader likes or withdraws the like
        BackendServer.route("PUT", "v1", "news/praise/(-?\\d+)/", r -> {
            JSONObject praise = r.store.find("news_praises", "id", r.group(1));
            if (praise == null || !praise.getString("user").equals(r.user.getString("u_id"))) {
                return Reply.error(404, "Not found.");
            }
            JSONObject n = r.store.find("news", "id", praise.get("news"));
            boolean wanted = "1".equals(r.body().optString("praise")) || r.body().optBoolean("praise");
            if (n == null || !n.optBoolean("is_comment")) {
                return Reply.code(40301, "Likes are closed for this article.");
            }
            if (wanted != praise.getBoolean("praise")) {
                praise.put("praise", wanted);
                n.put("praise_num", Math.max(0, n.optInt("praise_num") + (wanted ? 1 : -1)));
            }
            return Reply.code(0, new JSONObject().put("praise", wanted).put("praise_number", n.optInt("praise_num")));
        });

        // GET {v1}news/comment/?news={id}: newest first, paged
        BackendServer.route("GET", "v1", "news/comment/", r -> {
            List<JSONObject> rows = rowsWhere(r.store.table("news_comments"), "news", r.query.get("news"));
            sortDesc(rows, "create_time");
            JSONArray out = new JSONArray();
            for (JSONObject c : rows) {
                out.put(new JSONObject().put("id", c.getInt("id")).put("comment", c.getString("comment"))
                        .put("create_time", c.getString("create_time"))
                        .put("user_info", userInfo(r.store, c.getString("user"))));
            }
            return Reply.ok(r.page(out));
        });

        // POST {v1}news/comment/?news={id} {comment} → {code, comment_num}; 40201 for empty or too long text
        BackendServer.route("POST", "v1", "news/comment/", r -> {
            JSONObject n = r.store.find("news", "id", r.query.get("news"));
            if (n == null) {
                return Reply.error(404, "Not found.");
            }
            if (!n.optBoolean("is_comment")) {
                return Reply.error(400, "Comments are closed for this article.");
            }
            String text = r.body().optString("comment").trim();
            if (text.isEmpty() || units(text) > MAX_COMMENT_UNITS) {
                return Reply.code(40201, "The comment is empty or too long.");
            }
            r.store.table("news_comments").put(new JSONObject().put("id", r.store.newId()).put("news", n.get("id"))
                    .put("user", r.user.getString("u_id")).put("comment", text).put("create_time", now()));
            n.put("comment_num", n.optInt("comment_num") + 1);
            return Reply.ok(new JSONObject().put("code", 0).put("comment_num", n.getInt("comment_num")));
        });
    }

    /** The list fields of an article (lists and the detail's head). */
    private static JSONObject newsRow(JSONObject n) throws Exception {
        JSONObject row = new JSONObject();
        for (String key : new String[] {"id", "name", "category", "category_name", "big_cover", "release_time",
                "create_time", "click_times", "praise_num", "comment_num", "share_num"}) {
            row.put(key, n.opt(key) == null ? JSONObject.NULL : n.get(key));
        }
        String content = n.optString("content");
        row.put("abstract", plain(content).length() > 60 ? plain(content).substring(0, 60) : plain(content));
        row.put("last_update_time", n.optString("create_time"));
        row.put("is_comment", n.optBoolean("is_comment"));
        // the app reads share_able as a number: only 1 lets it share
        row.put("share_able", n.optBoolean("share_able") || n.optInt("share_able") == 1 ? 1 : 0);
        return row;
    }

    private static JSONObject praiseOf(Store store, JSONObject news, JSONObject user) throws Exception {
        JSONArray praises = store.table("news_praises");
        for (int i = 0; i < praises.length(); i++) {
            JSONObject p = praises.getJSONObject(i);
            if (p.getString("user").equals(user.getString("u_id")) && p.get("news").toString().equals(news.get("id").toString())) {
                return p;
            }
        }
        JSONObject p = new JSONObject().put("id", store.newId()).put("news", news.get("id"))
                .put("user", user.getString("u_id")).put("praise", false);
        praises.put(p);
        return p;
    }

    // ---------------------------------------------------------------- questions and answers

    private static void registerPlanes() {
        // GET {v2}social/plane/subject/?count=N: the subjects (tabs, and experts to ask)
        BackendServer.route("GET", "v2", "social/plane/subject/", r -> {
            JSONArray subjects = r.store.table("plane_subjects");
            JSONArray out = new JSONArray();
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject s = subjects.getJSONObject(i);
                out.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name")));
            }
            if (!r.query.containsKey("count")) {
                r.query.put("count", String.valueOf(Math.max(1, out.length())));
            }
            return Reply.ok(r.page(out));
        });

        // GET {v2}social/plane/?latest=1 | other=1 | subject_id=N | q=text &order=-last_update_time&count=N
        BackendServer.route("GET", "v2", "social/plane/", r -> {
            String subject = r.query.get("subject_id");
            String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject p : visiblePlanes(r.store, r.user)) {
                JSONArray subjects = p.optJSONArray("subjects");
                boolean none = subjects == null || subjects.length() == 0;
                if ("1".equals(r.query.get("other")) && !none
                        || subject != null && (none || !contains(subjects, subject))
                        || !q.isEmpty() && !matches(q, p.optString("title"), plain(p.optString("content")))) {
                    continue;
                }
                rows.add(p);
            }
            sortDesc(rows, r.query.getOrDefault("order", "-last_update_time").replaceFirst("^-", ""));
            JSONArray out = new JSONArray();
            for (JSONObject p : rows) {
                out.put(planeRow(r.store, p, r.user));
            }
            return Reply.ok(r.page(out));
        });

        // GET {v2}social/plane/detail/{id}: one row of the lists again
        BackendServer.route("GET", "v2", "social/plane/detail/(\\d+)/?", r -> {
            JSONObject p = visiblePlane(r.store, r.user, r.group(1));
            return p == null ? Reply.error(404, "Not found.") : Reply.ok(planeRow(r.store, p, r.user));
        });

        // GET {v2}social/plane/{id}: the question; opening it marks what is new in it as seen
        BackendServer.route("GET", "v2", "social/plane/(\\d+)/?", r -> {
            JSONObject p = visiblePlane(r.store, r.user, r.group(1));
            if (p == null) {
                return Reply.error(404, "Not found.");
            }
            JSONObject relation = relationOf(r.store, r.user.getString("u_id"), p.get("id"), false);
            if (relation != null) {
                relation.put("seen_time", now());
            }
            JSONArray subjects = new JSONArray();
            JSONArray ids = p.optJSONArray("subjects");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject s = r.store.find("plane_subjects", "id", ids.get(i));
                if (s != null) {
                    subjects.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name")));
                }
            }
            JSONObject out = new JSONObject().put("id", p.getInt("id")).put("title", p.getString("title"))
                    .put("content", p.optString("content"))
                    .put("images", p.optJSONArray("images") == null ? new JSONArray() : p.getJSONArray("images"))
                    .put("create_time", p.getString("create_time"))
                    .put("last_update_time", p.getString("last_update_time"))
                    .put("owner_info", userInfo(r.store, p.getString("owner")))
                    .put("is_at", isAt(r.store, p, r.user.getString("u_id")))
                    .put("concern", relation != null && relation.optInt("type") == 2)
                    .put("subjects", subjects);
            return Reply.ok(out);
        });

        // POST {v2}social/plane/ {title, content, subjects, groups} → {code}; 40201 for an empty title
        BackendServer.route("POST", "v2", "social/plane/", r -> {
            JSONObject body = r.body();
            String title = body.optString("title").trim();
            if (title.isEmpty() || "null".equals(title)) {
                return Reply.code(40201, "The question needs a title.");
            }
            // pictures come inside the text as <img> tags; they are kept apart, as the detail shows them
            JSONArray images = new JSONArray();
            Matcher m = IMG.matcher(body.optString("content"));
            while (m.find()) {
                images.put(new JSONObject().put("image", m.group(1)));
            }
            String time = now();
            JSONObject plane = new JSONObject().put("id", r.store.newId()).put("owner", r.user.getString("u_id"))
                    .put("title", title).put("content", IMG.matcher(body.optString("content")).replaceAll("").trim())
                    .put("images", images)
                    .put("subjects", body.optJSONArray("subjects") == null ? new JSONArray() : body.getJSONArray("subjects"))
                    .put("groups", body.optJSONArray("groups") == null ? new JSONArray() : body.getJSONArray("groups"))
                    .put("create_time", time).put("last_update_time", time);
            r.store.table("planes").put(plane);
            relationOf(r.store, r.user.getString("u_id"), plane.get("id"), true).put("type", 1).put("seen_time", time);
            // the experts of its subjects are asked to answer it
            for (String expert : experts(r.store, plane)) {
                JSONObject relation = relationOf(r.store, expert, plane.get("id"), true);
                if (relation.optInt("type") == 0) {
                    relation.put("type", 3);
                }
            }
            return Reply.code(0, new JSONObject().put("id", plane.getInt("id")));
        });

        // GET {v2}social/plane/discuss/?plane={id}: the answers, newest first
        BackendServer.route("GET", "v2", "social/plane/discuss/", r -> {
            JSONObject p = visiblePlane(r.store, r.user, r.query.get("plane"));
            if (p == null) {
                return Reply.error(404, "Not found.");
            }
            List<JSONObject> rows = rowsWhere(r.store.table("discusses"), "plane", p.get("id"));
            sortDesc(rows, "create_time");
            JSONArray out = new JSONArray();
            for (JSONObject d : rows) {
                out.put(discussRow(r.store, d, r.user.getString("u_id")));
            }
            return Reply.ok(r.page(out));
        });

        // POST {v2}social/plane/discuss/ {plane, content} → {code}; answering also follows the question
        BackendServer.route("POST", "v2", "social/plane/discuss/", r -> {
            JSONObject body = r.body();
            JSONObject p = visiblePlane(r.store, r.user, body.optString("plane"));
            if (p == null) {
                return Reply.error(404, "Not found.");
            }
            String content = body.optString("content").trim();
            if (content.isEmpty() || "null".equals(content)) {
                return Reply.code(40201, "The answer is empty.");
            }
            String time = now();
            JSONObject d = new JSONObject().put("id", r.store.newId()).put("plane", p.get("id"))
                    .put("owner", r.user.getString("u_id")).put("content", content).put("create_time", time)
                    .put("approvals", new JSONArray());
            r.store.table("discusses").put(d);
            p.put("last_update_time", time);
            JSONObject relation = relationOf(r.store, r.user.getString("u_id"), p.get("id"), true);
            relation.put("answer", true).put("seen_time", time);
            if (relation.optInt("type") == 0) {
                relation.put("type", 2);
            }
            return Reply.code(0, new JSONObject().put("id", d.getInt("id")));
        });

        // PUT {v2}social/plane/discuss/{id}/ {approve: true}: like someone else's answer, once
        BackendServer.route("PUT", "v2", "social/plane/discuss/(\\d+)/", r -> {
            JSONObject d = r.store.find("discusses", "id", r.group(1));
            if (d == null || visiblePlane(r.store, r.user, d.get("plane").toString()) == null) {
                return Reply.error(404, "Not found.");
            }
            String me = r.user.getString("u_id");
            if (me.equals(d.getString("owner"))) {
                return Reply.error(400, "One cannot like one's own answer.");
            }
            if (r.body().optBoolean("approve") && !approvedBy(d, me)) {
                d.getJSONArray("approvals").put(new JSONObject().put("user", me).put("time", now()));
            }
            return Reply.ok(discussRow(r.store, d, me));
        });

        // GET {v1}user/groupex/user/?count=N: the groups a question may be asked of (an administrator: all;
        // anyone else: the groups they are in)
        BackendServer.route("GET", "v1", "user/groupex/user/", r -> {
            JSONArray groups = r.store.table("groups");
            JSONArray out = new JSONArray();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                if (isAdmin(r.user) || contains(g.optJSONArray("users"), r.user.getString("ue_id"))) {
                    out.put(new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name")));
                }
            }
            return Reply.ok(r.page(out));
        });

        // POST(array) {v1}social/admin/del/planes/ [id…] and …/discuss/ [id…]: an administrator removes them
        BackendServer.route("POST", "v1", "social/admin/del/planes/", r -> {
            if (!isAdmin(r.user)) {
                return Reply.error(403, "Only an administrator may delete questions.");
            }
            JSONArray ids = r.bodyArray();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.get(i).toString();
                removeWhere(r.store.table("planes"), "id", id);
                removeWhere(r.store.table("discusses"), "plane", id);
                removeWhere(r.store.table("plane_relations"), "plane", id);
            }
            return Reply.code(0, "ok");
        });
        BackendServer.route("POST", "v1", "social/admin/del/discuss/", r -> {
            if (!isAdmin(r.user)) {
                return Reply.error(403, "Only an administrator may delete answers.");
            }
            JSONArray ids = r.bodyArray();
            for (int i = 0; i < ids.length(); i++) {
                removeWhere(r.store.table("discusses"), "id", ids.get(i).toString());
            }
            return Reply.code(0, "ok");
        });
    }

    /** A question as the lists show it: title and counts, with what is new in it for the reader. */
    private static JSONObject planeRow(Store store, JSONObject p, JSONObject user) throws Exception {
        JSONObject relation = relationOf(store, user.getString("u_id"), p.get("id"), false);
        return new JSONObject().put("id", p.getInt("id")).put("title", p.getString("title"))
                .put("create_time", p.getString("create_time"))
                .put("last_update_time", p.getString("last_update_time"))
                .put("discuss_count", rowsWhere(store.table("discusses"), "plane", p.get("id")).size())
                .put("concern_count", concernCount(store, p))
                .put("new_messages_num", relation == null ? 0 : newAnswers(store, relation) + newPraises(store, relation));
    }

    private static JSONObject discussRow(Store store, JSONObject d, String me) throws Exception {
        return new JSONObject().put("id", d.getInt("id")).put("plane", d.get("plane"))
                .put("content", d.getString("content")).put("create_time", d.getString("create_time"))
                .put("up_number", d.getJSONArray("approvals").length()).put("has_approved", approvedBy(d, me))
                .put("user_info", userInfo(store, d.getString("owner")));
    }

    // ---------------------------------------------------------------- the reader's ties to questions

    private static void registerRelations() {
        // GET {v2}social/plane/relation/?type=1 (asked) | answer=1 | type=2 (followed) | type=3 (asked of me)
        BackendServer.route("GET", "v2", "social/plane/relation/", r -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject relation : myRelations(r.store, r.user)) {
                if (r.query.containsKey("type") && !r.query.get("type").equals(relation.optString("type"))
                        || "1".equals(r.query.get("answer")) && !relation.optBoolean("answer")) {
                    continue;
                }
                rows.add(relation);
            }
            JSONArray out = new JSONArray();
            for (JSONObject relation : rows) {
                out.put(relationRow(r.store, relation, r.user));
            }
            return Reply.ok(r.page(out));
        });

        // GET {v2}social/plane/relation/detail/{id}: one row of "mine" again
        BackendServer.route("GET", "v2", "social/plane/relation/detail/(\\d+)/?", r -> {
            JSONObject relation = r.store.find("plane_relations", "id", r.group(1));
            if (relation == null || !relation.getString("user").equals(r.user.getString("u_id"))
                    || visiblePlane(r.store, r.user, relation.get("plane").toString()) == null) {
                return Reply.error(404, "Not found.");
            }
            return Reply.ok(relationRow(r.store, relation, r.user));
        });

        // POST {v2}social/plane/relation/ {plane}: follow (not one's own question, nor one asked of one)
        BackendServer.route("POST", "v2", "social/plane/relation/", r -> {
            JSONObject p = visiblePlane(r.store, r.user, r.body().optString("plane"));
            if (p == null) {
                return Reply.error(404, "Not found.");
            }
            JSONObject relation = relationOf(r.store, r.user.getString("u_id"), p.get("id"), true);
            if (relation.optInt("type") == 1 || relation.optInt("type") == 3) {
                return Reply.error(400, "This question is already yours to follow.");
            }
            relation.put("type", 2);
            return Reply.created(new JSONObject().put("id", relation.getInt("id")).put("plane", p.getInt("id"))
                    .put("type", 2));
        });

        // DELETE {v2}social/plane/relation/{planeId}/: unfollow
        BackendServer.route("DELETE", "v2", "social/plane/relation/(\\d+)/", r -> {
            JSONObject relation = relationOf(r.store, r.user.getString("u_id"), r.group(1), false);
            if (relation == null || relation.optInt("type") != 2) {
                return Reply.error(404, "Not followed.");
            }
            relation.put("type", 0);
            return new Reply(204, "", "text/plain; charset=UTF-8");
        });

        // GET {v2}social/plane/news/notice → {news: 1} while any question of the reader has news
        BackendServer.route("GET", "v2", "social/plane/news/notice/?", r -> {
            int news = 0;
            for (JSONObject relation : myRelations(r.store, r.user)) {
                if (newAnswers(r.store, relation) + newPraises(r.store, relation) > 0) {
                    news = 1;
                }
            }
            return Reply.ok(new JSONObject().put("news", news));
        });

        // GET {v2}social/plane/news/: the questions with new answers or new likes of the reader's answers
        BackendServer.route("GET", "v2", "social/plane/news/", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject relation : myRelations(r.store, r.user)) {
                int answers = newAnswers(r.store, relation);
                int praises = newPraises(r.store, relation);
                if (answers + praises > 0) {
                    out.put(relationRow(r.store, relation, r.user).put("new_answer_num", answers)
                            .put("new_praise_num", praises));
                }
            }
            return Reply.ok(r.page(out));
        });
    }

    private static JSONObject relationRow(Store store, JSONObject relation, JSONObject user) throws Exception {
        JSONObject p = store.find("planes", "id", relation.get("plane"));
        JSONObject info = planeRow(store, p, user);
        return new JSONObject().put("id", relation.getInt("id")).put("plane", p.getInt("id"))
                .put("type", relation.optInt("type")).put("answer", relation.optBoolean("answer"))
                .put("plane_info", info).put("new_messages_num", info.getInt("new_messages_num"))
                .put("last_update_time", p.getString("last_update_time"));
    }

    /** The reader's ties to questions they can still see, latest question activity first. */
    private static List<JSONObject> myRelations(Store store, JSONObject user) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject relation : rowsWhere(store.table("plane_relations"), "user", user.getString("u_id"))) {
            if ((relation.optInt("type") != 0 || relation.optBoolean("answer"))
                    && visiblePlane(store, user, relation.get("plane").toString()) != null) {
                rows.add(relation);
            }
        }
        Collections.sort(rows, Comparator.comparing((JSONObject rel) -> {
            try {
                return store.find("planes", "id", rel.get("plane")).getString("last_update_time");
            } catch (Exception e) {
                return "";
            }
        }).reversed());
        return rows;
    }

    /** Answers by others since the reader last opened the question. */
    private static int newAnswers(Store store, JSONObject relation) throws Exception {
        int n = 0;
        for (JSONObject d : rowsWhere(store.table("discusses"), "plane", relation.get("plane"))) {
            if (!d.getString("owner").equals(relation.getString("user"))
                    && d.getString("create_time").compareTo(relation.optString("seen_time")) > 0) {
                n++;
            }
        }
        return n;
    }

    /** Likes given to the reader's answers since the reader last opened the question. */
    private static int newPraises(Store store, JSONObject relation) throws Exception {
        int n = 0;
        for (JSONObject d : rowsWhere(store.table("discusses"), "plane", relation.get("plane"))) {
            if (d.getString("owner").equals(relation.getString("user"))) {
                JSONArray approvals = d.getJSONArray("approvals");
                for (int i = 0; i < approvals.length(); i++) {
                    if (approvals.getJSONObject(i).getString("time").compareTo(relation.optString("seen_time")) > 0) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    private static JSONObject relationOf(Store store, String uId, Object plane, boolean create) throws Exception {
        JSONArray relations = store.table("plane_relations");
        for (int i = 0; i < relations.length(); i++) {
            JSONObject relation = relations.getJSONObject(i);
            if (relation.getString("user").equals(uId) && relation.get("plane").toString().equals(plane.toString())) {
                return relation;
            }
        }
        if (!create) {
            return null;
        }
        JSONObject relation = new JSONObject().put("id", store.newId()).put("user", uId)
                .put("plane", Integer.parseInt(plane.toString())).put("type", 0).put("answer", false)
                .put("seen_time", "");
        relations.put(relation);
        return relation;
    }

    private static int concernCount(Store store, JSONObject p) throws Exception {
        int n = 0;
        for (JSONObject relation : rowsWhere(store.table("plane_relations"), "plane", p.get("id"))) {
            if (relation.optInt("type") == 2) {
                n++;
            }
        }
        return n;
    }

    private static List<String> experts(Store store, JSONObject p) throws Exception {
        List<String> out = new ArrayList<String>();
        JSONArray ids = p.optJSONArray("subjects");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject s = store.find("plane_subjects", "id", ids.get(i));
            JSONArray experts = s == null ? null : s.optJSONArray("experts");
            for (int j = 0; experts != null && j < experts.length(); j++) {
                if (!out.contains(experts.getString(j)) && !experts.getString(j).equals(p.getString("owner"))) {
                    out.add(experts.getString(j));
                }
            }
        }
        return out;
    }

    private static boolean isAt(Store store, JSONObject p, String uId) throws Exception {
        return experts(store, p).contains(uId);
    }

    /**
     * The questions the reader may see: all of them for an administrator; otherwise those asked of no
     * group, the reader's own, those asked of them, and those asked of a group the reader is in.
     */
    private static List<JSONObject> visiblePlanes(Store store, JSONObject user) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray planes = store.table("planes");
        for (int i = 0; i < planes.length(); i++) {
            JSONObject p = planes.getJSONObject(i);
            JSONArray groups = p.optJSONArray("groups");
            if (groups == null || groups.length() == 0 || isAdmin(user)
                    || p.getString("owner").equals(user.getString("u_id"))
                    || isAt(store, p, user.getString("u_id")) || inAnyGroup(store, user, groups)) {
                out.add(p);
            }
        }
        return out;
    }

    private static JSONObject visiblePlane(Store store, JSONObject user, String id) throws Exception {
        for (JSONObject p : visiblePlanes(store, user)) {
            if (p.get("id").toString().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Whether the user is a member of one of the groups (MemberApi's "groups": {id, name, users: [ue_id]}). */
    private static boolean inAnyGroup(Store store, JSONObject user, JSONArray groupIds) throws Exception {
        for (int i = 0; i < groupIds.length(); i++) {
            JSONObject g = store.find("groups", "id", groupIds.get(i));
            if (g != null && contains(g.optJSONArray("users"), user.getString("ue_id"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAdmin(JSONObject user) {
        return user.optBoolean("admin");
    }

    private static boolean approvedBy(JSONObject d, String uId) throws Exception {
        JSONArray approvals = d.getJSONArray("approvals");
        for (int i = 0; i < approvals.length(); i++) {
            if (approvals.getJSONObject(i).getString("user").equals(uId)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- search

    private static void registerSearch() {
        // GET {v1}search/?q=text&count=N: the questions, news, notices and courses the reader can see
        BackendServer.route("GET", "v1", "search/", r -> {
            String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            if (q.isEmpty()) {
                return Reply.ok(r.page(out));
            }
            List<JSONObject> planes = visiblePlanes(r.store, r.user);
            sortDesc(planes, "last_update_time");
            for (JSONObject p : planes) {
                if (matches(q, p.optString("title"), plain(p.optString("content")))) {
                    out.put(planeRow(r.store, p, r.user).put("type", "plane"));
                }
            }
            // the notices and courses of the reader's tasks, as the task list holds them
            JSONArray tasks = r.store.table("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                if (task.optBoolean("invalid") || !contains(task.optJSONArray("recipients"), r.user.getString("u_id"))) {
                    continue;
                }
                JSONArray items = TaskApi.group(r.store, task, r.user.getString("u_id")).getJSONArray("content");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    JSONObject content = item.getJSONObject("content");
                    if (!matches(q, content.optString("name"), plain(content.optString("content")),
                            plain(content.optString("description")))) {
                        continue;
                    }
                    if ("notice".equals(item.getString("type"))) {
                        out.put(new JSONObject().put("type", "notice").put("id", content.get("id"))
                                .put("name", content.optString("name")).put("task", task.get("id"))
                                .put("notice_result", content.opt("notice_result")).put("usertask_id", item.get("id"))
                                .put("ratio", item.optInt("ratio")));
                    } else if ("course".equals(item.getString("type"))) {
                        out.put(new JSONObject().put("type", "course").put("id", content.get("id"))
                                .put("name", content.optString("name")).put("image", content.optString("big_cover"))
                                .put("usertask_id", item.get("id")).put("ratio", item.optInt("ratio"))
                                .put("content", content.optJSONArray("content") == null ? new JSONArray()
                                        : content.getJSONArray("content")));
                    }
                }
            }
            List<JSONObject> news = rowsWhere(r.store.table("news"), null, null);
            sortDesc(news, "create_time");
            for (JSONObject n : news) {
                if (matches(q, n.optString("name"), plain(n.optString("content")))) {
                    out.put(newsRow(n).put("type", "news"));
                }
            }
            return Reply.ok(r.page(out));
        });
    }

    // ---------------------------------------------------------------- helpers

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** The rows of a table whose field equals the value as text (all rows when field is null). */
    private static List<JSONObject> rowsWhere(JSONArray table, String field, Object value) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            if (field == null || String.valueOf(value).equals(row.opt(field) == null ? null : row.get(field).toString())) {
                out.add(row);
            }
        }
        return out;
    }

    private static void removeWhere(JSONArray table, String field, String value) throws Exception {
        for (int i = table.length() - 1; i >= 0; i--) {
            if (value.equals(table.getJSONObject(i).opt(field) == null ? null : table.getJSONObject(i).get(field).toString())) {
                table.remove(i);
            }
        }
    }

    private static void sortDesc(List<JSONObject> rows, String field) {
        Collections.sort(rows, Comparator.comparing((JSONObject row) -> row.optString(field))
                .thenComparing(row -> row.optInt("id")).reversed());
    }

    private static boolean contains(JSONArray array, String value) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.get(i).toString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String q, String... texts) {
        for (String text : texts) {
            if (text != null && text.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    /** The text of an HTML body, without its tags. */
    private static String plain(String html) {
        return html == null ? "" : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** Length as the app's input boxes count it: ASCII half a unit, anything else one. */
    private static long units(String text) {
        double len = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            len += c > 0 && c < 127 ? 0.5 : 1;
        }
        return (long) Math.floor(len);
    }

    /** The author fields the app shows: id (ue_id), names, icon and organisation. */
    private static JSONObject userInfo(Store store, String uId) throws Exception {
        JSONObject u = store.userById(uId);
        if (u == null) {
            return new JSONObject().put("id", 0).put("real_name", "").put("account_name", "");
        }
        return new JSONObject().put("id", Integer.parseInt(u.getString("ue_id")))
                .put("real_name", u.optString("real_name")).put("account_name", u.getString("account_name"))
                .put("icon", u.has("icon") ? u.get("icon") : JSONObject.NULL)
                .put("org_name", store.orgName(u.optString("org")));
    }
}
