/*
 * Stand-in for the JPush Android SDK's cn.jpush.android.api.JPushInterface: the push service entry
 * point. Calls are accepted and do nothing outward (no push connection is made, so no push
 * broadcast is ever sent). The action and extra names are the SDK's public broadcast names, so a
 * receiver matching them behaves the same.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    /** Broadcast action: the device got its registration id. */
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    /** Broadcast action: a custom (non-notification) message arrived. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /** Broadcast action: a notification was shown. */
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    /** Broadcast action: the user opened a notification. */
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    /** Broadcast action: a rich-push page reported back. */
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    /** Extra key: the JSON text of the message's additional fields. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private JPushInterface() {
    }

    /** Starts the push service; the stand-in connects to nothing. */
    public static void init(Context context) {
    }

    /** Turns SDK logging on or off; the stand-in logs nothing either way. */
    public static void setDebugMode(boolean debugEnabled) {
    }

    /** Usage statistics: the activity came to the front. Nothing is reported. */
    public static void onResume(Context context) {
    }

    /** Usage statistics: the activity left the front. Nothing is reported. */
    public static void onPause(Context context) {
    }

    /** Stops receiving pushes; the stand-in receives none anyway. */
    public static void stopPush(Context context) {
    }

    /** Resumes receiving pushes after stopPush; the stand-in receives none anyway. */
    public static void resumePush(Context context) {
    }
}
