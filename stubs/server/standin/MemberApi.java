/*
 * Backend stand-in: the endpoints of members, groups, invitations and the QR log in to the web material library.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import standin.BackendServer.Reply;

final class MemberApi {

    /** The host of the scan-login service the app posts the scanned code to. */
    static final String QR_HOST = "qr.scanservice.example";
    /** A code shown by the web page can be scanned for this long. */
    static final long QR_LIFETIME_MS = 5 * 60 * 1000L;

    private static final SecureRandom RANDOM = new SecureRandom();

    private MemberApi() {
    }

    static void register() {
        // GET {v1}user/account/search/?count=&role=1&org=1&s={keyword, orgs, groups, conditions}[&exclude_group=]
        BackendServer.route("GET", "v1", "user/account/search/", r -> {
            // admins, and learners who may publish tasks, pick members here
            JSONArray own = r.user.optJSONArray("permissions");
            JSONArray learner = r.user.optJSONArray("learner_permissions");
            if ((own == null || own.length() == 0) && (learner == null || !contains(learner, "mobiletask"))) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONObject filter = r.query.containsKey("s") && r.query.get("s").trim().startsWith("{")
                    ? new JSONObject(r.query.get("s")) : new JSONObject();
            String exclude = r.query.get("exclude_group");
            JSONObject excluded = exclude == null || exclude.isEmpty() ? null : r.store.find("groups", "id", exclude);
            JSONArray rows = new JSONArray();
            for (JSONObject user : users(r.store)) {
                if (matches(r.store, user, filter) && (excluded == null || !inGroup(excluded, user))) {
                    rows.put(member(r.store, user, "1".equals(r.query.get("role")), "1".equals(r.query.get("org"))));
                }
            }
            return Reply.ok(r.page(rows));
        });

        // GET {v3}user/{id}/ (id = ue_id): the member with groups and task statistics
        BackendServer.route("GET", "v3", "user/(\\d+)/", r -> {
            JSONObject user = userByUeId(r.store, r.group(1));
            if (user == null) {
                return Reply.error(404, "Not found.");
            }
            JSONObject detail = member(r.store, user, true, true);
            JSONArray groups = new JSONArray();
            JSONArray all = r.store.table("groups");
            for (int i = 0; i < all.length(); i++) {
                if (inGroup(all.getJSONObject(i), user)) {
                    groups.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id"))
                            .put("name", all.getJSONObject(i).getString("name")));
                }
            }
            detail.put("group_info", groups);
            detail.put("extra_info", new JSONObject().put("statistic", statistic(r.store, user)));
            return Reply.ok(detail);
        });

        // POST {v3}user/bulkdeleteusers/ {userex: id or [ids]}: removes the members, their groups and sessions
        BackendServer.route("POST", "v3", "user/bulkdeleteusers/", r -> {
            if (!may(r.user, "user")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONArray ids = ids(r.body().opt("userex"));
            if (ids.length() == 0) {
                return Reply.code(4001, "userex is required.");
            }
            for (int i = 0; i < ids.length(); i++) {
                if (r.user.getString("ue_id").equals(ids.getString(i))) {
                    return Reply.code(40301, "You cannot delete yourself.");
                }
            }
            JSONArray deleted = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject user = userByUeId(r.store, ids.getString(i));
                if (user != null) {
                    removeFromGroups(r.store, user.getString("ue_id"));
                    r.store.revokeTokens(user.getString("u_id"));
                    remove(r.store.users, user);
                    deleted.put(Integer.parseInt(user.getString("ue_id")));
                }
            }
            return Reply.code(0, new JSONObject().put("id", deleted));
        });

        // GET {v3}user/group/?count=[&q=]: the company's groups with creator and member count
        BackendServer.route("GET", "v3", "user/group/", r -> {
            String q = r.query.containsKey("q") ? r.query.get("q").trim().toLowerCase(Locale.ROOT) : "";
            JSONArray rows = new JSONArray();
            JSONArray all = r.store.table("groups");
            for (int i = 0; i < all.length(); i++) {
                JSONObject group = all.getJSONObject(i);
                if (group.getString("name").toLowerCase(Locale.ROOT).contains(q)) {
                    rows.put(group(r.store, group));
                }
            }
            return Reply.ok(r.page(rows));
        });

        // POST {v3}user/group/ {name}: a new, empty group
        BackendServer.route("POST", "v3", "user/group/", r -> {
            if (!may(r.user, "group")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            String name = r.body().optString("name").trim();
            if (name.isEmpty()) {
                return Reply.error(400, "A group needs a name.");
            }
            if (r.store.find("groups", "name", name) != null) {
                return Reply.error(400, "A group with this name exists already.");
            }
            JSONObject group = new JSONObject().put("id", r.store.newId()).put("name", name)
                    .put("creator", r.user.getString("u_id")).put("users", new JSONArray())
                    .put("create_time", TaskApi.now());
            r.store.table("groups").put(group);
            return Reply.created(group(r.store, group));
        });

        // POST {v3}user/group/bulkupdate/ {group_id, add: [ue_id], delete: [ue_id]}
        BackendServer.route("POST", "v3", "user/group/bulkupdate/", r -> {
            if (!may(r.user, "group")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONObject body = r.body();
            JSONObject group = r.store.find("groups", "id", body.opt("group_id"));
            if (group == null) {
                return Reply.code(40401, "No such group.");
            }
            JSONArray add = ids(body.opt("add"));
            JSONArray delete = ids(body.opt("delete"));
            for (int i = 0; i < add.length(); i++) {
                if (userByUeId(r.store, add.getString(i)) == null) {
                    return Reply.code(4001, "No such member: " + add.getString(i));
                }
            }
            JSONArray members = group.getJSONArray("users");
            for (int i = 0; i < delete.length(); i++) {
                remove(members, delete.getString(i));
            }
            for (int i = 0; i < add.length(); i++) {
                if (!contains(members, add.getString(i))) {
                    members.put(add.getString(i));
                }
            }
            return Reply.code(0, group(r.store, group));
        });

        // POST {v3}user/bulkdeletegroups/ {groups: [id]}
        BackendServer.route("POST", "v3", "user/bulkdeletegroups/", r -> {
            if (!may(r.user, "group")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONArray ids = ids(r.body().opt("groups"));
            JSONArray deleted = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject group = r.store.find("groups", "id", ids.getString(i));
                if (group != null) {
                    remove(r.store.table("groups"), group);
                    deleted.put(group.getInt("id"));
                }
            }
            return deleted.length() == 0 ? Reply.code(40401, "No such group.")
                    : Reply.code(0, new JSONObject().put("id", deleted));
        });

        // GET {v1}user/attribute/?sys=0|1|2[&exclude_type=][&count=]: the member attributes and their options
        BackendServer.route("GET", "v1", "user/attribute/", r -> {
            String sys = r.query.containsKey("sys") ? r.query.get("sys") : "2";
            String excludeType = r.query.get("exclude_type");
            JSONArray rows = new JSONArray();
            JSONArray all = r.store.table("attributes");
            for (int i = 0; i < all.length(); i++) {
                JSONObject attr = all.getJSONObject(i);
                boolean system = attr.optBoolean("sys");
                boolean bySys = "2".equals(sys) || ("1".equals(sys) == system);
                if (bySys && !String.valueOf(attr.getInt("type")).equals(excludeType)) {
                    rows.put(attr);
                }
            }
            return Reply.ok(r.page(rows));
        });

        // GET {v1}company/organization/simple/[?parent=&virtual=]: one level of the organisation tree
        BackendServer.route("GET", "v1", "company/organization/simple/", r -> {
            String parent = r.query.containsKey("parent") ? r.query.get("parent") : "";
            JSONArray level = new JSONArray();
            for (int i = 0; i < r.store.orgs.length(); i++) {
                JSONObject org = r.store.orgs.getJSONObject(i);
                if (org.optString("parent").equals(parent)) {
                    level.put(new JSONObject().put("id", Integer.parseInt(org.getString("id")))
                            .put("name", org.getString("name")).put("virtual", org.optInt("virtual"))
                            .put("children", children(r.store, org.getString("id")).size()));
                }
            }
            return Reply.code(0, level);
        });

        // POST {v3}user/account/quickstart/ {account, phone, real_name, org, attributes}: adds a member
        // with a first password; the app then texts the password and the app link to the new member
        BackendServer.route("POST", "v3", "user/account/quickstart/", r -> {
            if (!may(r.user, "user")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONObject body = r.body();
            String account = body.optString("account").trim();
            String phone = body.optString("phone").trim();
            String realName = body.optString("real_name").trim();
            String org = body.optString("org");
            if (realName.isEmpty() || r.store.orgName(org).isEmpty()) {
                return Reply.code(4001, "real_name and an existing org are required.");
            }
            if (!account.matches("[A-Za-z0-9_.@-]{3,30}") || !phone.matches("(\\d{5,15})?")) {
                return Reply.code(40205, "The account is not valid.");
            }
            users(r.store); // the seed's more_users count too
            if (r.store.user(account) != null || (!phone.isEmpty() && userByPhone(r.store, phone) != null)) {
                return Reply.code(40206, "The member exists already.");
            }
            JSONArray attributes = new JSONArray();
            JSONArray given = body.optJSONArray("attributes");
            for (int i = 0; given != null && i < given.length(); i++) {
                JSONObject value = attribute(r.store, given.getJSONObject(i));
                if (value == null) {
                    return Reply.code(4001, "Unknown attribute or option: " + given.getJSONObject(i));
                }
                attributes.put(value);
            }
            String password = "Pw" + (10000000 + RANDOM.nextInt(90000000));
            JSONObject user = new JSONObject().put("u_id", String.valueOf(r.store.newId()))
                    .put("ue_id", String.valueOf(r.store.newId())).put("account_name", account)
                    .put("password", password).put("real_name", realName).put("nick_name", realName)
                    .put("email", "").put("phone", phone).put("gender", "0").put("org", org)
                    .put("role", "learner").put("admin", false).put("permissions", new JSONArray())
                    .put("learner_permissions", new JSONArray()).put("use_groups", false)
                    .put("need_change_password", true).put("attributes", attributes);
            r.store.users.put(user);
            return Reply.code(0, new JSONObject().put("id", Integer.parseInt(user.getString("ue_id")))
                    .put("password", password).put("applink", "https://" + r.store.company.getString("domain")
                            + ".mlpplus.learnhub.example/app/download/"));
        });

        // POST https://qr.scanservice.example/scan-login {token, domain, uid, go_to_key}: the admin's phone
        // claims the code the web page shows
        BackendServer.openRoute("POST", QR_HOST, "scan-login", r -> {
            JSONObject body = r.body();
            JSONObject user = r.store.userForToken(body.optString("token"));
            JSONObject login = r.store.find("qr_logins", "uid", body.optString("uid"));
            if (user == null) {
                return Reply.code(40101, "Invalid token.");
            }
            if (!r.store.company.getString("domain").equals(body.optString("domain"))) {
                return Reply.code(40102, "Unknown company domain.");
            }
            if (login == null || !"waiting".equals(login.optString("status"))
                    || System.currentTimeMillis() - login.optLong("created") > QR_LIFETIME_MS) {
                return Reply.code(40402, "This code is unknown, used or expired.");
            }
            if (!"multimedia_database".equals(body.optString("go_to_key")) || !may(user, "material")) {
                return Reply.code(40302, "No access to the material library.");
            }
            login.put("status", "scanned").put("user", user.getString("u_id")).put("go_to_key", body.optString("go_to_key"));
            return Reply.code(0, "scanned");
        });

        // POST https://qr.scanservice.example/browser-status {token, go_to_key, uid}: the phone confirms,
        // and the web page is logged in as that admin
        BackendServer.openRoute("POST", QR_HOST, "browser-status", r -> {
            JSONObject body = r.body();
            JSONObject user = r.store.userForToken(body.optString("token"));
            JSONObject login = r.store.find("qr_logins", "uid", body.optString("uid"));
            if (user == null || login == null || !"scanned".equals(login.optString("status"))
                    || !user.getString("u_id").equals(login.optString("user"))
                    || !body.optString("go_to_key").equals(login.optString("go_to_key"))) {
                return Reply.code(40403, "This code was not scanned by you.");
            }
            login.put("status", "logged_in");
            return Reply.code(0, new JSONObject().put("uid", login.getString("uid")).put("user", user.getString("u_id")));
        });
    }

    /** All members: the seeded users, with the seed's "more_users" moved in at first use. */
    static List<JSONObject> users(Store store) throws Exception {
        JSONArray more = store.table("more_users");
        while (more.length() > 0) {
            store.users.put(more.remove(0));
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < store.users.length(); i++) {
            list.add(store.users.getJSONObject(i));
        }
        return list;
    }

    private static boolean may(JSONObject user, String permission) throws Exception {
        JSONArray permissions = user.optJSONArray("permissions");
        return permissions != null && contains(permissions, permission);
    }

    /** A member row as the lists read it: id is the userex id, user the account's id. */
    private static JSONObject member(Store store, JSONObject user, boolean role, boolean org) throws Exception {
        JSONObject row = new JSONObject().put("id", Integer.parseInt(user.getString("ue_id")))
                .put("user", Integer.parseInt(user.getString("u_id")))
                .put("account_name", user.getString("account_name")).put("real_name", user.optString("real_name"))
                .put("phone", user.optString("phone")).put("email", user.optString("email"))
                .put("icon", user.optString("icon"));
        if (role) {
            boolean admin = user.optBoolean("admin");
            row.put("role_id", admin ? 1 : 2).put("role_name", admin ? "Administrator" : "Learner");
        }
        if (org) {
            row.put("org", Integer.parseInt(user.getString("org"))).put("organization", store.orgName(user.getString("org")));
        }
        return row;
    }

    private static JSONObject group(Store store, JSONObject group) throws Exception {
        JSONObject creator = store.userById(group.optString("creator"));
        int count = 0;
        JSONArray members = group.getJSONArray("users");
        for (int i = 0; i < members.length(); i++) {
            if (userByUeId(store, members.getString(i)) != null) {
                count++;
            }
        }
        return new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name"))
                .put("creator", creator == null ? "" : creator.optString("real_name"))
                .put("create_time", group.optString("create_time")).put("user_count", count);
    }

    /** Whether a member passes the search: keyword, organisations (with their sub-units), groups, attributes. */
    static boolean matches(Store store, JSONObject user, JSONObject filter) throws Exception {
        String keyword = filter.optString("keyword").trim().toLowerCase(Locale.ROOT);
        if (!keyword.isEmpty()) {
            boolean hit = false;
            for (String field : new String[] {"real_name", "account_name", "phone", "email"}) {
                hit |= user.optString(field).toLowerCase(Locale.ROOT).contains(keyword);
            }
            if (!hit) {
                return false;
            }
        }
        JSONArray orgs = filter.optJSONArray("orgs");
        if (orgs != null && orgs.length() > 0) {
            Set<String> units = new HashSet<String>();
            for (int i = 0; i < orgs.length(); i++) {
                units.add(orgs.getString(i));
                units.addAll(descendants(store, orgs.getString(i)));
            }
            if (!units.contains(user.optString("org"))) {
                return false;
            }
        }
        JSONArray groups = filter.optJSONArray("groups");
        if (groups != null && groups.length() > 0) {
            boolean inAny = false;
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = store.find("groups", "id", groups.get(i));
                inAny |= group != null && inGroup(group, user);
            }
            if (!inAny) {
                return false;
            }
        }
        JSONArray conditions = filter.optJSONArray("conditions");
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            if (!meets(store, user, conditions.getJSONObject(i))) {
                return false;
            }
        }
        return true;
    }

    /** {id, selected: [option ids]} (-101 = any) or {id, begin_time, end_time} against the member's value. */
    private static boolean meets(Store store, JSONObject user, JSONObject condition) throws Exception {
        JSONObject attr = store.find("attributes", "id", condition.opt("id"));
        if (attr == null) {
            return false;
        }
        String value = valueOf(user, attr.getString("name"));
        JSONArray selected = condition.optJSONArray("selected");
        if (selected != null) {
            if (selected.length() == 0 || contains(selected, "-101")) {
                return true;
            }
            JSONArray options = attr.optJSONArray("options");
            for (int i = 0; options != null && i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                if (contains(selected, option.getString("id"))
                        && java.util.Arrays.asList(value.split(",")).contains(option.getString("text"))) {
                    return true;
                }
            }
            return false;
        }
        String begin = condition.optString("begin_time");
        String end = condition.optString("end_time");
        return !value.isEmpty() && (begin.isEmpty() || value.compareTo(begin) >= 0)
                && (end.isEmpty() || value.compareTo(end) <= 0);
    }

    private static String valueOf(JSONObject user, String attributeName) throws Exception {
        JSONArray values = user.optJSONArray("attributes");
        for (int i = 0; values != null && i < values.length(); i++) {
            if (attributeName.equals(values.getJSONObject(i).optString("name"))) {
                return values.getJSONObject(i).optString("text");
            }
        }
        return "";
    }

    /** An attribute value the app sends ({id, selected | text | time}) as the store keeps it ({name, text}). */
    private static JSONObject attribute(Store store, JSONObject given) throws Exception {
        JSONObject attr = store.find("attributes", "id", given.opt("id"));
        if (attr == null) {
            return null;
        }
        String text;
        if (given.has("selected")) {
            List<String> texts = new ArrayList<String>();
            JSONArray selected = given.getJSONArray("selected");
            JSONArray options = attr.optJSONArray("options");
            for (int i = 0; i < selected.length(); i++) {
                String found = null;
                for (int j = 0; options != null && j < options.length(); j++) {
                    if (options.getJSONObject(j).getString("id").equals(selected.getString(i))) {
                        found = options.getJSONObject(j).getString("text");
                    }
                }
                if (found == null) {
                    return null;
                }
                texts.add(found);
            }
            text = String.join(",", texts);
        } else {
            text = given.has("time") ? given.optString("time").replace('.', '-') : given.optString("text");
        }
        return new JSONObject().put("name", attr.getString("name")).put("text", text);
    }

    /** Finished, unfinished and expired tasks of the member, as the task list computes their status. */
    private static JSONObject statistic(Store store, JSONObject user) throws Exception {
        int finish = 0;
        int unfinish = 0;
        int expired = 0;
        String uId = user.getString("u_id");
        JSONArray tasks = store.table("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            JSONArray recipients = task.optJSONArray("recipients");
            if (task.optBoolean("invalid") || recipients == null || !contains(recipients, uId)) {
                continue;
            }
            int status = TaskApi.status(store, TaskApi.itemRow(store, task, uId, -1));
            if (status == TaskApi.FINISHED) {
                finish++;
            } else if (status == TaskApi.EXPIRED) {
                expired++;
            } else {
                unfinish++;
            }
        }
        return new JSONObject().put("finish", finish).put("unfinish", unfinish).put("expired", expired);
    }

    private static boolean inGroup(JSONObject group, JSONObject user) throws Exception {
        return contains(group.getJSONArray("users"), user.getString("ue_id"));
    }

    private static void removeFromGroups(Store store, String ueId) throws Exception {
        JSONArray groups = store.table("groups");
        for (int i = 0; i < groups.length(); i++) {
            remove(groups.getJSONObject(i).getJSONArray("users"), ueId);
        }
    }

    static JSONObject userByUeId(Store store, String ueId) throws Exception {
        for (JSONObject user : users(store)) {
            if (user.getString("ue_id").equals(ueId)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject userByPhone(Store store, String phone) throws Exception {
        for (JSONObject user : users(store)) {
            if (phone.equals(user.optString("phone"))) {
                return user;
            }
        }
        return null;
    }

    private static List<String> children(Store store, String orgId) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < store.orgs.length(); i++) {
            if (orgId.equals(store.orgs.getJSONObject(i).optString("parent"))) {
                ids.add(store.orgs.getJSONObject(i).getString("id"));
            }
        }
        return ids;
    }

    private static Set<String> descendants(Store store, String orgId) throws Exception {
        Set<String> all = new HashSet<String>();
        for (String child : children(store, orgId)) {
            all.add(child);
            all.addAll(descendants(store, child));
        }
        return all;
    }

    /** One id or an array of ids, as text. */
    private static JSONArray ids(Object value) {
        JSONArray out = new JSONArray();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                out.put(String.valueOf(((JSONArray) value).opt(i)));
            }
        } else if (value != null && value != JSONObject.NULL && !String.valueOf(value).isEmpty()) {
            out.put(String.valueOf(value));
        }
        return out;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(String.valueOf(array.opt(i)))) {
                return true;
            }
        }
        return false;
    }

    /** Removes an element (a record, or a value compared as text) from a JSON array. */
    private static void remove(JSONArray array, Object element) {
        for (int i = array.length() - 1; i >= 0; i--) {
            Object item = array.opt(i);
            if (item == element || (element instanceof String && element.equals(String.valueOf(item)))) {
                array.remove(i);
            }
        }
    }
}
