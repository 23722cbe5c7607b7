/*
 * Invites a contact by phone. The number is stripped of spaces, plus signs and dashes and posted
 * to an account quickstart endpoint. The server's code then decides whether an SMS composer opens
 * with a filled invite text or an alert explains the outcome. inviteStep1 shows the caller's
 * progress dialog, and both network callbacks dismiss it before handing on. dealInviteResponse
 * maps codes to outcomes, inviteStep2 launches the SMS app, and showAlertDialog shows a one-button
 * alert. AddContact separately writes a name and mobile number into the device contacts as a new
 * raw contact.
 */
package com.ralrano.utils;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InviteTools {

    /**
     * These are server result codes, compared against the code field of the response.
     */
    public static final int CODE_4001 = 4001;
    public static final int CODE_4002 = 4002;
    public static final int CODE_40205 = 40205;
    public static final int CODE_40206 = 40206;
    public static final int CODE_40211 = 40211;
    public static final int CODE_40215 = 40206;

    public static void inviteStep1(final String realName, String phone, final String domain, final Dialog mDialog, final Context context, final VolleyRequestHelper mRequestHelper) {
        // Three separate passes; for example, "+1 555-0100" becomes "15550100". The plus sign
        // needs escaping because replaceAll takes a regular expression.
        final String formatPhone = phone.replaceAll(" ", "").replaceAll("\\+", "").replaceAll("-", "");
        Map<String, Object> params = new HashMap<String, Object>();
        // The cleaned number is sent as both account and phone.
        params.put("account", formatPhone);
        params.put("phone", formatPhone);
        params.put("real_name", realName);
        // The dialog is shown before the request starts, and each callback dismisses it first.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                dealInviteResponse(response, context, realName, formatPhone, domain);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Every network or HTTP failure ends in the same generic failure alert, as a null
                // response does below.
                InviteTools.showAlertDialog(R.string.invite_contact_failed, context);
            }
        };
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/account/quickstart/", params, 180000, true, success, error);
    }

    public static void dealInviteResponse(JSONObject response, Context context, String realName, String formatPhone, String domain) {
        if (response != null) {
            System.out.println("post response:" + response.toString());
            // optInt yields 0 when the code is missing or not numeric, so such a response is
            // handled as a success.
            int code = response.optInt("code");
            if (code == 0) {
                // On codes 0 and 40211 a missing "detail" object is treated as an empty one.
                JSONObject jsonObj = response.optJSONObject("detail");
                if (jsonObj == null) {
                    jsonObj = new JSONObject();
                }
                // optString gives an empty string for a missing key, so a missing password shows
                // up as empty text in the message.
                String applink = jsonObj.optString("applink");
                String password = jsonObj.optString("password");
                if (!GeneralTools.isEmpty(applink)) {
                    // The template receives, in order, the name, link, phone, password and domain
                    // as its format arguments.
                    String Body = String.format(context.getString(R.string.invite_message_3),
                            realName, applink, formatPhone, password, domain);
                    inviteStep2(formatPhone, Body, context);
                } else {
                    // On code 0 a missing link falls back to a fixed link and the SMS still opens;
                    // code 40211 shows an alert instead.
                    applink = "http://link.example/r/406/";
                    String Body = String.format(context.getString(R.string.invite_message_3),
                            realName, applink, formatPhone, password, domain);
                    inviteStep2(formatPhone, Body, context);
                }
            } else if (code == CODE_40206) {
                showAlertDialog(R.string.invite_member_has_exist, context);
            } else if (code == CODE_40211) {
                JSONObject jsonObj = response.optJSONObject("detail");
                if (jsonObj == null) {
                    jsonObj = new JSONObject();
                }
                String password = jsonObj.optString("password");
                String applink = jsonObj.optString("applink");
                if (!GeneralTools.isEmpty(applink)) {
                    String Body = String.format(context.getString(R.string.invite_message_3),
                            realName, applink, formatPhone, password, domain);
                    inviteStep2(formatPhone, Body, context);
                } else {
                    showAlertDialog(R.string.invite_link_empty, context);
                }
            } else if (code == CODE_40205) {
                showAlertDialog(R.string.invite_account_invalid, context);
            } else if (code == CODE_4002) {
                showAlertDialog(R.string.invite_server_error, context);
            } else if (code == CODE_4001) {
                showAlertDialog(R.string.invite_params_invalid, context);
            }
        } else {
            showAlertDialog(R.string.invite_contact_failed, context);
        }
    }

    public static void inviteStep2(String formatPhone, String Body, Context context) {
        // The smsto: URI pre-fills the recipient, and sms_body carries the invite text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + formatPhone));
        intent.putExtra("sms_body", Body);
        context.startActivity(intent);
    }

    /**
     * Always uses the default title and confirm label with no click listener, so the alert only
     * informs the user.
     */
    public static void showAlertDialog(int stringId, Context mContext) {
        final MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(stringId);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
        final MPSAlert1BDialog dialog = builder.create();
        dialog.show();
    }

    public static void AddContact(Context context, String name, String number) {
        ContentValues values = new ContentValues();
        // Inserting empty values creates a bare raw contact. Its id, parsed from the returned URI,
        // links the two data rows below to it.
        Uri rawContactUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactUri);

        // The same values object is reused, so it is cleared before each row to keep fields from
        // carrying over.
        values.clear();
        values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        values.clear();
        values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

}
