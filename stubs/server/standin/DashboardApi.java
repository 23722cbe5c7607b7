/*
 * Backend stand-in: the endpoints of the admin dashboard and the light-app history.
 *
 * Dashboard figures are counted from TaskApi's "tasks" and "usertasks" (tasks marked invalid are left out):
 *   progress   one count per recipient and task, by the status of the recipient's root row (TaskApi.status):
 *              finished (3), underway (1), initial (0), expired (4);
 *   engagement one count per member who received a task: engaged (finished at least one), active (progress on
 *              at least one, none finished), inactive (no progress on any).
 * "dashboard_shares": one shared snapshot of the figures {key, user (u_id), create_time, progress, engagement};
 *   the public page <site>/wechat/share/user-share.html?name=&key= shows the snapshot of its key.
 * The light-app history lists CreateApi's "tools" the caller created.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.BackendServer.Reply;

final class DashboardApi {

    private DashboardApi() {
    }

    static void register() {
        // GET {v3}statistic/dashboard/[?share=1] → {detail: {progress, engagement}}; share=1 also stores a snapshot
        // and gives its key and the company name
        BackendServer.route("GET", "v3", "statistic/dashboard/", r -> {
            if (!r.user.optBoolean("admin") || !CreateApi.may(r.user, "report")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONObject detail = figures(r.store);
            if ("1".equals(r.query.get("share"))) {
                String key = UUID.randomUUID().toString().replace("-", "");
                r.store.table("dashboard_shares").put(new JSONObject(detail.toString()).put("key", key)
                        .put("user", r.user.getString("u_id")).put("create_time", TaskApi.now()));
                detail.put("key", key).put("company_name", r.store.company.getString("name"));
            }
            return Reply.ok(new JSONObject().put("detail", detail));
        });

        // GET {v1}toolkit/tool/history/?page= → the light apps the caller published as tools, last changed first
        BackendServer.route("GET", "v1", "toolkit/tool/history/", r -> {
            String uId = r.user.getString("u_id");
            List<JSONObject> mine = new ArrayList<JSONObject>();
            JSONArray tools = r.store.table("tools");
            for (int i = 0; i < tools.length(); i++) {
                if (uId.equals(tools.getJSONObject(i).optString("creator"))) {
                    mine.add(tools.getJSONObject(i));
                }
            }
            Collections.sort(mine, (a, b) -> b.optString("last_update_time").compareTo(a.optString("last_update_time")));
            JSONArray rows = new JSONArray();
            for (JSONObject tool : mine) {
                rows.put(historyRow(r.store, tool));
            }
            return Reply.ok(r.page(rows));
        });

        // DELETE {v1}toolkit/tool/management/{id}/ → the light app is no longer a tool
        BackendServer.route("DELETE", "v1", "toolkit/tool/management/(\\d+)/", r -> {
            if (!CreateApi.may(r.user, "lightapp")) {
                return Reply.error(403, "You do not have permission to perform this action.");
            }
            JSONArray tools = r.store.table("tools");
            for (int i = 0; i < tools.length(); i++) {
                if (r.group(1).equals(tools.getJSONObject(i).optString("id"))) {
                    tools.remove(i);
                    return new Reply(204, "", "application/json; charset=UTF-8");
                }
            }
            return Reply.error(404, "Not found.");
        });
    }

    /** The progress and engagement counts of every valid task's recipients. */
    private static JSONObject figures(Store store) throws JSONException {
        int[] progress = new int[5];
        // per member: 0 no progress, 1 progress, 2 a task finished
        Map<String, Integer> members = new LinkedHashMap<String, Integer>();
        JSONArray tasks = store.table("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            JSONArray recipients = task.optJSONArray("recipients");
            if (task.optBoolean("invalid") || recipients == null) {
                continue;
            }
            for (int j = 0; j < recipients.length(); j++) {
                String uId = recipients.getString(j);
                // a member who has not fetched the task has no rows (none are made here): not started, or expired
                JSONObject root = MobileTaskApi.fetched(store, task, uId, -1);
                LocalDateTime expires = TaskApi.time(task.optString("expired_time"));
                int status = root != null ? TaskApi.status(store, root)
                        : expires != null && expires.isBefore(LocalDateTime.now()) ? TaskApi.EXPIRED : TaskApi.NOT_STARTED;
                progress[status]++;
                boolean moved = false;
                for (JSONObject row : root == null ? new ArrayList<JSONObject>() : TaskApi.rows(store, task, uId)) {
                    moved |= row.getInt("ratio") > 0;
                }
                int level = status == TaskApi.FINISHED ? 2 : moved ? 1 : 0;
                Integer before = members.get(uId);
                members.put(uId, before == null ? level : Math.max(before, level));
            }
        }
        int[] engagement = new int[3];
        for (int level : members.values()) {
            engagement[level]++;
        }
        return new JSONObject()
                .put("progress", new JSONObject().put("finished", progress[TaskApi.FINISHED])
                        .put("underway", progress[TaskApi.STARTED]).put("initial", progress[TaskApi.NOT_STARTED])
                        .put("expired", progress[TaskApi.EXPIRED]))
                .put("engagement", new JSONObject().put("inactive", engagement[0]).put("active", engagement[1])
                        .put("engaged", engagement[2]));
    }

    /** A tool as the history list reads it: its light app under content[0].content, who made it and when. */
    private static JSONObject historyRow(Store store, JSONObject tool) throws JSONException {
        JSONObject creator = store.userById(tool.optString("creator"));
        JSONObject app = new JSONObject().put("id", tool.get("id")).put("name", tool.optString("name"))
                .put("url", tool.optString("url")).put("description", tool.optString("description"))
                .put("icon", tool.optString("icon")).put("share_able", tool.optBoolean("share_able"))
                .put("material", tool.opt("material"));
        return new JSONObject().put("id", tool.get("id")).put("category", tool.opt("category"))
                .put("creater", tool.optString("creator"))
                .put("creater_name", creator == null ? "" : creator.optString("real_name"))
                .put("create_time", tool.optString("create_time"))
                .put("last_update_time", tool.optString("last_update_time"))
                .put("content", new JSONArray().put(new JSONObject().put("type", "lightapp").put("content", app)));
    }
}
