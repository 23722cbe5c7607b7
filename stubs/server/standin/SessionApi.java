/*
 * Backend stand-in: the session endpoints (log in, token check, device report, password recovery and
 * change, certificate notices).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

import standin.BackendServer.Reply;

final class SessionApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SessionApi() {
    }

    static void register() {
        // POST {v1}user/login/ {username, password (ECB), domain, …} → the user info with a new token
        BackendServer.openRoute("POST", "v1", "user/login/", r -> {
            JSONObject body = r.body();
            if (!r.store.company.getString("domain").equals(body.optString("domain"))) {
                return Reply.error(400, "Unknown company domain.");
            }
            JSONObject user = r.store.user(body.optString("username"));
            String password = user == null ? null
                    : r.store.decryptPassword(user.getString("account_name"), body.optString("password"));
            if (password == null || !password.equals(user.getString("password"))) {
                return Reply.error(400, "Incorrect user name or password.");
            }
            JSONObject info = r.store.userInfo(user);
            info.put("token", r.store.issueToken(user));
            user.put("last_access_time", TaskApi.now());
            return Reply.ok(info);
        });

        // GET {v1}user/login/token/ → {code: 0, detail: user info} for a valid token (401 otherwise)
        BackendServer.route("GET", "v1", "user/login/token/", r -> Reply.code(0, r.store.userInfo(r.user)));

        // POST {v1}notification/client/ {notification_type, device_token, …} → {code, detail: {id}}
        BackendServer.route("POST", "v1", "notification/client/", r -> {
            JSONObject device = r.body().put("id", r.store.newId());
            r.store.devices.put(r.user.getString("u_id"), device);
            return Reply.code(0, new JSONObject().put("id", device.getInt("id")));
        });

        // POST {v3}user/resetpasswd/ {account, domain} → where the code was sent; {code} → a new password
        BackendServer.openRoute("POST", "v3", "user/resetpasswd/", r -> {
            JSONObject body = r.body();
            return body.has("code") ? resetWithCode(r.store, body.optString("code")) : sendCode(r.store, body);
        });
        // the Lenovo and Homeinns builds post the code here instead
        BackendServer.openRoute("POST", "custom", "user/homeinns/resetpassword/",
                r -> resetWithCode(r.store, r.body().optString("code")));

        // POST {v1}user/new-password/ {old, new} (ECB with the account name) → {code}
        BackendServer.route("POST", "v1", "user/new-password/", r -> {
            JSONObject body = r.body();
            String name = r.user.getString("account_name");
            String old = r.store.decryptPassword(name, body.optString("old"));
            String fresh = r.store.decryptPassword(name, body.optString("new"));
            if (old == null || fresh == null || !old.equals(r.user.getString("password"))) {
                return Reply.code(40301, "The old password is wrong.");
            }
            r.user.put("password", fresh);
            r.user.put("need_change_password", false);
            return Reply.code(0, "Success");
        });

        // GET / DELETE {v1}certificate/notify/: certificates earned and not yet announced
        BackendServer.route("GET", "v1", "certificate/notify/", r -> {
            JSONArray notices = r.store.certificateNotices.get(r.user.getString("u_id"));
            return Reply.ok(new JSONObject().put("results", notices == null ? new JSONArray() : notices));
        });
        BackendServer.route("DELETE", "v1", "certificate/notify/", r -> {
            r.store.certificateNotices.remove(r.user.getString("u_id"));
            return Reply.code(0, "ok");
        });
    }

    private static Reply sendCode(Store store, JSONObject body) throws Exception {
        JSONObject user = store.company.getString("domain").equals(body.optString("domain"))
                ? store.user(body.optString("account")) : null;
        if (user == null) {
            return Reply.code(40203, "No such account.");
        }
        String email = user.optString("email");
        String phone = user.optString("phone");
        if (email.isEmpty() && phone.isEmpty()) {
            return Reply.code(40307, "Ask your administrator to reset the password.");
        }
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        store.resetCodes.put(code, user.getString("account_name"));
        JSONObject detail = new JSONObject();
        if (!email.isEmpty()) {
            detail.put("method", 2).put("address", email.replaceAll("(?<=.).(?=[^@]*@)", "*"));
        } else {
            detail.put("method", 1).put("address", phone.replaceAll("\\d(?=\\d{4})", "*"));
        }
        return Reply.code(0, detail);
    }

    private static Reply resetWithCode(Store store, String code) throws Exception {
        String account = store.resetCodes.remove(code);
        if (account == null) {
            return Reply.code(40308, "Invalid code.");
        }
        JSONObject user = store.user(account);
        // the new password goes to the user's mail or phone; the store keeps it for whoever reads it there
        String fresh = "Pw" + (10000000 + RANDOM.nextInt(90000000));
        user.put("password", fresh);
        user.put("need_change_password", true);
        store.revokeTokens(user.getString("u_id"));
        return Reply.code(0, "ok");
    }
}
