/*
 * Static helpers for the login lifecycle. A confirmation dialog, once accepted, broadcasts a
 * request to add a home-screen shortcut for the app. The other two methods write a logged-in
 * user's profile, token and permission flags into the Preferences store and later remove them.
 * saveUserInfoOnLoginSuccessed reads each field from the server JSON, stores missing or "null"
 * text as an empty string, writes one key per field, and computes flags such as has_quickstart and
 * admin_permisson from several fields. clearUserInfoOnLogoutSuccessed removes most of those keys
 * in one editor commit, so both methods share key names and must be edited together.
 */
package com.ralrano.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginTools {
    // 创建快捷图标参数
    private static final String CREATE_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Shows a two-button alert and creates nothing until the positive button is pressed; the
     * listener captures the caller's context for that later call, so the context must still be
     * usable when the user answers.
     */
    public static void doShortcutAlert(final Context context) {

        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(R.string.shortcut);
        builder.setOnPositiveClickListener(R.string.confirm_exitdialog,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        // The prompt is closed first, so the shortcut broadcast is sent only after
                        // the dialog is gone.
                        dialog.dismiss();
                        doShortcut(context);
                    }

                });
        // A null listener means no app code runs when the user cancels.
        builder.setOnNegativeClickListener(R.string.cancle_exitdialog, null);
        builder.create().show();

    }

    /**
     * Builds the install-shortcut broadcast from four extras: the icon as a resource reference
     * resolved against this context's package, the display name from the app_name string, the
     * no-duplicate flag, and the intent the shortcut will fire.
     */
    private static void doShortcut(Context context) {
        Intent shortIntent = new Intent(CREATE_SHORTCUT_ACTION);
        // 快捷图标的ICON
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
                .fromContext(context, io.vov.vitamio.R.drawable.ic_launcher);
        // The icon travels as a resource reference, not a bitmap, so the launcher loads the
        // drawable from this package itself.
        shortIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                icon);
        // 快捷图标的名称
        shortIntent.putExtra("android.intent.extra.shortcut.NAME",
                context.getString(com.galnotec.phone.lenovo.los.R.string.app_name));
        // Asks the launcher not to add a second copy when the same shortcut already exists, so
        // confirming the dialog twice does not add two icons.
        shortIntent.putExtra("duplicate", false);
        // The shortcut starts the app through the same launch intent the system uses for this
        // package, looked up by this context's own package name.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        shortIntent.putExtra("android.intent.extra.shortcut.INTENT", intent);
        context.sendBroadcast(shortIntent);
    }

    /**
     * @param userInfoObj      登录后返回的数据
     * @param username         传过去的用户名
     * @param password         传过去的密码
     * @param domain           登录所用的域
     * @param isJudgeGraphCode 为 true 时不更新 token、资源域名、最后访问时间和分组设置
     */
    public static void saveUserInfoOnLoginSuccessed(JSONObject userInfoObj,
                                                    String username, String password, String domain,
                                                    boolean isJudgeGraphCode) {
        // 登录数据中包含 token，不写入日志
        GeneralTools.dazhi("登录后数据----->" + (userInfoObj != null));
        // A null login result writes nothing, so every earlier key is left untouched. Otherwise
        // keys are written one at a time in the order below, and the whole body shares one catch.
        // An exception part-way keeps the keys already written, skips the rest, and gives the
        // caller no signal.
        if (userInfoObj != null) {
            try {
                // 保存sp
                Preferences.putString("username",
                        username); // 保存用户名和密码
                Preferences.putString("password",
                        password);

                Preferences.putString("domain", domain);

                Preferences.putString(
                        "company_id",
                        userInfoObj.optString("company_id"));
                String comName = userInfoObj
                        .optString("company_name");
                // Both an empty value and the literal text "null" are stored as an empty string,
                // so readers of these keys never see "null"; for example {"company_name": null} is
                // saved as "". The same rule repeats for every text field below.
                if (GeneralTools.isEmpty(comName) || "null".equals(comName)) {
                    comName = "";
                }
                Preferences.putString("company_name", comName);

                if (!isJudgeGraphCode) {
                    String token = userInfoObj
                            .optString("token");
                    // A missing or "null" token is written as an empty string, which overwrites
                    // any token kept from an earlier login rather than preserving it.
                    if (GeneralTools.isEmpty(token) || "null".equals(token)) {
                        token = "";
                    }

                    Preferences.putString("token", token);
                }

                if (!isJudgeGraphCode) {
                    String albumDomain = userInfoObj
                            .optString("res_domain");
                    // Unlike the other fields, a missing or "null" res_domain falls back to a
                    // fixed host instead of an empty string, so after a full login this key is
                    // never empty.
                    if (GeneralTools.isEmpty(albumDomain)
                            || "null".equals(albumDomain)) {
                        albumDomain = "media-bucket.example";
                    }
                    Preferences.putString("res_domain",
                            albumDomain);
                }

                String uId = userInfoObj.optString("u_id");
                if (GeneralTools.isEmpty(uId) || "null".equals(uId)) {
                    uId = "";
                }

                Preferences.putString("u_id", uId);
                String ueId = userInfoObj
                        .optString("ue_id");
                if (GeneralTools.isEmpty(ueId) || "null".equals(ueId)) {
                    ueId = "";
                }
                Preferences.putString("ue_id", ueId);

                String accountName = userInfoObj
                        .optString("account_name");
                if (GeneralTools.isEmpty(accountName)
                        || "null".equals(accountName)) {
                    accountName = "";
                }
                Preferences.putString("account_name",
                        accountName);

                String orgName = userInfoObj
                        .optString("org_name");
                if (GeneralTools.isEmpty(orgName) || "null".equals(orgName)) {
                    orgName = "";
                }
                // The JSON field org_name is stored under the key user_org_name, which is also the
                // name the logout method removes.
                Preferences.putString("user_org_name", orgName);


                if (!isJudgeGraphCode) {
                    String lastAccessTime = userInfoObj
                            .optString("last_access_time");
                    if (GeneralTools.isEmpty(lastAccessTime)
                            || "null".equals(lastAccessTime)) {
                        lastAccessTime = "";
                    }
                    Preferences.putString("last_access_time",
                            lastAccessTime);
                }

                String nickName = userInfoObj
                        .optString("nick_name");
                if (GeneralTools.isEmpty(nickName) || "null".equals(nickName)) {
                    nickName = "";
                }
                Preferences.putString("nick_name", nickName);
                String realName = userInfoObj
                        .optString("real_name");
                if (GeneralTools.isEmpty(realName) || "null".equals(realName)) {
                    realName = "";
                }
                Preferences.putString("real_name", realName);
                String icon = userInfoObj
                        .optString("icon");
                if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
                    icon = "";
                }
                Preferences.putString("icon", icon);
                String phone = userInfoObj
                        .optString("phone");

                if (GeneralTools.isEmpty(phone) || "null".equals(phone)) {
                    phone = "";
                }
                Preferences.putString("phone", phone);
                String email = userInfoObj
                        .optString("email");
                if (GeneralTools.isEmpty(email) || "null".equals(email)) {
                    email = "";
                }
                Preferences.putString("email", email);
                String province = userInfoObj
                        .optString("province");
                if (GeneralTools.isEmpty(province) || "null".equals(province)) {
                    province = "";
                }
                Preferences.putString("province", province);

                // learner_permissions
                JSONArray learner_permissions = userInfoObj
                        .optJSONArray("learner_permissions");
                // can_plan reflects whether learner_permissions contains "mobiletask". The loop
                // writes false for each non-matching entry, and on the first match it writes true
                // and stops. So ["a","mobiletask"] ends true and ["a","b"] ends false. A missing
                // array writes false, while an empty array runs no iteration and writes nothing.
                if (learner_permissions != null) {
                    for (int k = 0; k < learner_permissions.length(); k++) {
                        String permissionString = learner_permissions
                                .optString(k);
                        if ("mobiletask".equals(permissionString)) {
                            Preferences.putBoolean("can_plan", true);
                            break;
                        } else {
                            Preferences.putBoolean("can_plan", false);
                        }
                    }
                } else {
                    Preferences.putBoolean("can_plan", false);
                }
                String city = userInfoObj
                        .optString("city");
                if (GeneralTools.isEmpty(city) || "null".equals(city)) {
                    city = "";
                }
                Preferences.putString("city", city);
                String gender = userInfoObj
                        .optString("gender");
                if (GeneralTools.isEmpty(gender) || "null".equals(gender)) {
                    gender = "";
                }
                Preferences.putString("gender", gender);
                String mRole = userInfoObj
                        .optString("role");
                if (GeneralTools.isEmpty(mRole) || "null".equals(mRole)) {
                    mRole = "";
                }
                Preferences.putString("role", mRole);

                if (!isJudgeGraphCode) {
                    // use_groups defaults to false when absent and is stored under the key
                    // ask_selectorg_permisson.
                    boolean useGroups = userInfoObj.optBoolean(
                            "use_groups", false);
                    Preferences.putBoolean("ask_selectorg_permisson",
                            useGroups);
                }
                // optInt falls back to 0 when company_flag is missing or cannot be read as a
                // number, and 0 keeps has_quickstart false.
                int companyFlag = userInfoObj.optInt(
                        "company_flag", 0);
                boolean isAdmin = userInfoObj.optBoolean(
                        "admin", false);
                Preferences.putBoolean("admin", isAdmin);

                Preferences.putInt("company_flag",
                        companyFlag);
                boolean hasQs = false;
                // has_quickstart needs both conditions: admin true with company_flag 1 gives true,
                // while admin true with company_flag 0 or 2 gives false.
                if (isAdmin && companyFlag == 1) {
                    hasQs = true;
                }
                Preferences.putBoolean("has_quickstart", hasQs);

                JSONArray jsonArray = userInfoObj
                        .optJSONArray("permissions");
                // When the permissions array is absent, none of the permission keys below are
                // written, and values from an earlier login stay until logout removes them.
                if (jsonArray != null) {
                    HashMap<Integer, String> prArray = new HashMap<Integer, String>();
                    boolean hasAdminPermission = false;
                    // Entries are copied into a map keyed by position, and each name check below
                    // scans all values with containsValue, so order and repeated names do not
                    // change the result.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        prArray.put(i, jsonArray.getString(i));
                    }
                    // Each listed name writes its own flag, true or false, so every flag is
                    // refreshed on any login whose response carries the array; a match on any of
                    // these names also sets hasAdminPermission.
                    if (prArray.containsValue("plan")) {
                        Preferences.putBoolean("creat_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("creat_permisson", false);
                    }
                    if (prArray.containsValue("course")) {
                        Preferences.putBoolean("creat_course_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("creat_course_permisson", false);
                    }
                    if (prArray.containsValue("notice")) {
                        Preferences.putBoolean("creat_notice_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("creat_notice_permisson", false);
                    }
                    if (prArray.containsValue("survey")) {
                        Preferences.putBoolean("creat_survey_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("creat_survey_permisson", false);
                    }

                    if (prArray.containsValue("exam")) {
                        Preferences.putBoolean("creat_exam_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("creat_exam_permisson", false);
                    }
                    if (prArray.containsValue("mobiletask")) {
                        Preferences.putBoolean("creat_mobiletask_permisson",
                                true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("creat_mobiletask_permisson",
                                false);
                    }

                    if (prArray.containsValue("lightapp")) {
                        Preferences.putBoolean("creat_lightapp_permisson",
                                true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("creat_lightapp_permisson",
                                false);
                    }

                    if (prArray.containsValue("report")) {
                        Preferences.putBoolean("check_repord_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("check_repord_permisson", false);
                    }

                    if (prArray.containsValue("plane")) {
                        Preferences.putBoolean("check_question_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("check_question_permisson", false);
                    }

                    if (prArray.containsValue("material")) {
                        Preferences.putBoolean("check_material_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences
                                .putBoolean("check_material_permisson", false);
                    }

                    if (prArray.containsValue("user")) {
                        Preferences.putBoolean("check_member_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("check_member_permisson", false);
                    }

                    if (prArray.containsValue("group")) {
                        Preferences.putBoolean("check_group_permisson", true);
                        hasAdminPermission = true;
                    } else {
                        Preferences.putBoolean("check_group_permisson", false);
                    }

                    // dashboard sets only its own flag and is not counted toward admin_permisson:
                    // ["dashboard"] alone gives check_dashboard_permisson true and admin_permisson
                    // false.
                    if (prArray.containsValue("dashboard")) {
                        Preferences
                                .putBoolean("check_dashboard_permisson", true);
                    } else {
                        Preferences
                                .putBoolean("check_dashboard_permisson", false);
                    }

                    Preferences.putBoolean("admin_permisson",
                            hasAdminPermission);
                }

            } catch (Exception e) {

            }

        }
    }

    /**
     * Removes the login keys through one editor chain and applies them together with a single
     * commit, then sets is_first_login to true as a separate write. Keys missing from this chain
     * survive logout, such as username, res_domain, last_access_time, can_plan and
     * ask_selectorg_permisson, so a new key written at login must be added here to be cleared. Any
     * exception is swallowed without a signal to the caller.
     */
    public static void clearUserInfoOnLogoutSuccessed() {
        try {// 清除sp中的一串信息

            Preferences
                    .getEditor()
                    .remove("password")
                    .remove("domain")
                    .remove("company_id")
                    .remove("company_name")
                    .remove("token")
                    .remove("u_id")
                    .remove("user_org_name").remove("ue_id")
                    .remove("account_name")
                    .remove("nick_name")
                    .remove("real_name")
                    .remove("icon")
                    .remove("phone")
                    .remove("email")
                    .remove("province")
                    .remove("city")
                    .remove("gender").remove("role")
                    .remove("admin")
                    .remove("user_is_india")
                    .remove("company_flag")
                    .remove("has_quickstart")
                    .remove("admin_permisson")
                    .remove("creat_permisson")
                    .remove("creat_course_permisson")
                    .remove("creat_notice_permisson")
                    .remove("creat_survey_permisson")
                    .remove("creat_exam_permisson")
                    .remove("creat_mobiletask_permisson")
                    .remove("check_repord_permisson")
                    .remove("check_question_permisson")
                    .remove("check_material_permisson")
                    .remove("check_member_permisson")
                    .remove("check_group_permisson")
                    .remove("check_dashboard_permisson")
                    .remove("need_change_password")
                    .commit();
            // Runs only after the commit call returns; if anything earlier in the try throws,
            // is_first_login is not written.
            Preferences
                    .putBoolean("is_first_login", true);

        } catch (Exception e) {

        }

    }

}
