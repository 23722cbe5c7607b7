/*
 * The backend stand-in's data: the company, its organisation tree and users from seed.json, and what the
 * app sends while it runs (tokens, reset codes, notices …), all in memory. One Store per test.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Store {

    public final JSONObject company;
    public final JSONArray orgs;
    public final JSONArray users;
    /** Suffixes the app appends to the account name to form the password key (one per call site). */
    final JSONArray keySuffixes;
    final Map<String, String> tokens = new HashMap<String, String>();
    /** Password-reset codes "sent" to an account, by account name. */
    final Map<String, String> resetCodes = new HashMap<String, String>();
    /** Certificates a user has earned and not yet been told about, by u_id. */
    public final Map<String, JSONArray> certificateNotices = new HashMap<String, JSONArray>();
    /** Devices reported after log in, by u_id. */
    public final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    /** "METHOD version path status" of every call answered, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    private int nextId = 1000;

    /** The whole seed as loaded; tables() below live in it. */
    private final JSONObject seed;

    private Store(JSONObject seed) throws JSONException {
        this.seed = seed;
        company = seed.getJSONObject("company");
        orgs = seed.getJSONArray("orgs");
        users = seed.getJSONArray("users");
        keySuffixes = seed.getJSONArray("password_key_suffixes");
    }

    static Store seeded() throws Exception {
        File file = new File(System.getProperty("user.dir"), "stubs/server/seed.json");
        return new Store(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    /** The reset code last sent to an account, as its owner reads it in the mail. */
    public String codeSentTo(String account) {
        for (Map.Entry<String, String> e : resetCodes.entrySet()) {
            if (e.getValue().equals(account)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A named list of records (news, tasks, …): from the seed file if it has one, else empty. */
    public synchronized JSONArray table(String name) throws JSONException {
        if (!seed.has(name)) {
            seed.put(name, new JSONArray());
        }
        return seed.getJSONArray(name);
    }

    /** The first record of a table whose field equals the value (compared as text), or null. */
    public JSONObject find(String table, String field, Object value) throws JSONException {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (String.valueOf(value).equals(row.optString(field))) {
                return row;
            }
        }
        return null;
    }

    public synchronized int newId() {
        return nextId++;
    }

    public JSONObject user(String accountName) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("account_name").equals(accountName) || accountName.equals(u.optString("email"))) {
                return u;
            }
        }
        return null;
    }

    public JSONObject userById(String uId) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("u_id").equals(uId)) {
                return u;
            }
        }
        return null;
    }

    JSONObject userForToken(String token) throws JSONException {
        String uId = tokens.get(token);
        return uId == null ? null : userById(uId);
    }

    /** Issues a new token for the user; the old ones stay valid until revoked. */
    String issueToken(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getString("u_id"));
        return token;
    }

    /** Ends every session of the user, as a password change or an admin does. */
    public void revokeTokens(String uId) {
        tokens.values().removeIf(uId::equals);
    }

    public String tokenOf(String accountName) throws JSONException {
        JSONObject user = user(accountName);
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(user.getString("u_id"))) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Decrypts a password the app sent: AES/ECB/PKCS5, Base64, keyed by the MD5 of the account name
     * plus the app's key suffix. Returns null when no known key opens it.
     */
    String decryptPassword(String accountName, String encrypted) throws Exception {
        for (int i = 0; i < keySuffixes.length(); i++) {
            try {
                byte[] key = MessageDigest.getInstance("MD5")
                        .digest((accountName + keySuffixes.getString(i)).getBytes(StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
            } catch (javax.crypto.BadPaddingException | IllegalArgumentException wrongKey) {
                // try the next suffix
            }
        }
        return null;
    }

    /** The user info the app stores after log in (LoginTools.saveUserInfoOnLoginSuccessed). */
    JSONObject userInfo(JSONObject user) throws JSONException {
        JSONObject info = new JSONObject();
        for (String key : new String[] {"u_id", "ue_id", "account_name", "real_name", "nick_name", "email", "phone",
                "icon", "gender", "province", "city", "role", "admin", "permissions", "learner_permissions",
                "use_groups", "need_change_password"}) {
            if (user.has(key)) {
                info.put(key, user.get(key));
            }
        }
        info.put("company_id", company.getString("id"));
        info.put("company_name", company.getString("name"));
        info.put("company_flag", company.optInt("company_flag"));
        info.put("res_domain", company.getString("res_domain"));
        info.put("org_name", orgName(user.optString("org")));
        info.put("last_access_time", user.optString("last_access_time"));
        return info;
    }

    public String orgName(String orgId) throws JSONException {
        for (int i = 0; i < orgs.length(); i++) {
            if (orgs.getJSONObject(i).getString("id").equals(orgId)) {
                return orgs.getJSONObject(i).getString("name");
            }
        }
        return "";
    }
}
