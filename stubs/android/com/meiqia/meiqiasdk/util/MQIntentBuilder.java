/*
 * Stand-in for the MeiQia customer-service SDK's com.meiqia.meiqiasdk.util.MQIntentBuilder: builds
 * the Intent that opens the chat screen for the current customer. The SDK's chat activity is not
 * part of the stand-in, so the Intent names the screen by an action
 * (com.meiqia.meiqiasdk.CHAT) and carries the customer id and customer info as extras; it opens
 * only where an activity is declared for that action.
 */
package com.meiqia.meiqiasdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class MQIntentBuilder {

    /** Action of the chat screen. */
    private static final String ACTION_CHAT = "com.meiqia.meiqiasdk.CHAT";
    /** Extra: the app's own id for this customer (String). */
    private static final String EXTRA_CUSTOMIZED_ID = "customizedId";
    /** Extra: customer details shown to the agent (HashMap of String to String). */
    private static final String EXTRA_CLIENT_INFO = "clientInfo";

    private final Context mContext;
    private String mCustomizedId;
    private HashMap<String, String> mClientInfo;

    public MQIntentBuilder(Context context) {
        mContext = context;
    }

    /** The app's own id for the customer, so the agent sees the same customer across devices. */
    public MQIntentBuilder setCustomizedId(String customizedId) {
        mCustomizedId = customizedId;
        return this;
    }

    /** Customer details (name, avatar, tel, custom fields) shown to the agent. */
    public MQIntentBuilder setClientInfo(HashMap<String, String> clientInfo) {
        mClientInfo = clientInfo;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(ACTION_CHAT);
        intent.setPackage(mContext.getPackageName());
        if (mCustomizedId != null) {
            intent.putExtra(EXTRA_CUSTOMIZED_ID, mCustomizedId);
        }
        if (mClientInfo != null) {
            intent.putExtra(EXTRA_CLIENT_INFO, mClientInfo);
        }
        // Started from a non-activity context (for example the application), the screen needs its
        // own task.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
