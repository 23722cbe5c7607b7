/*
 * Static helpers over three private SharedPreferences files. Every call looks its file up by name
 * through MPSApplication.instance(), so the application object must exist before any call. The
 * getters read the main file and return defValue when a key is missing. Each putter opens a new
 * editor on the main file, writes one key and applies it. The video-play and plan files are
 * returned whole, so callers read and write them directly.
 */
package com.ralrano.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrano.app.MPSApplication;

/**
 * Static access to the app's own preference file (user info, permissions, settings), plus the
 * separate files for video play positions and submitted plan tasks.
 */
public class Preferences {

    // 用户信息及设置
    private static final String PREF_NAME = "mps_preferences";
    // 视频/音频播放位置
    private static final String VIDEO_PLAY_PREF_NAME = "video_play.pref";
    // 已提交的计划任务
    private static final String PLAN_PREF_NAME = "plan_task.pref";

    /**
     * Only static access; no instances.
     */
    private Preferences() {
    }

    private static SharedPreferences getPreferences() {
        return getPreferences(PREF_NAME);
    }

    private static SharedPreferences getPreferences(String name) {
        // MODE_PRIVATE keeps the file readable only by this app; Android caches each named file,
        // so repeated lookups are cheap.
        return MPSApplication.instance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Editor of the main file, for removing several keys in one commit.
     */
    public static SharedPreferences.Editor getEditor() {
        // Every call returns a new editor; its changes take effect only after commit or apply on
        // that same editor.
        return getPreferences().edit();
    }

    /**
     * Play positions, keyed by user, domain, task and media url.
     */
    public static SharedPreferences getVideoPlayPreferences() {
        return getPreferences(VIDEO_PLAY_PREF_NAME);
    }

    /**
     * Flags of plan tasks already submitted, keyed by account name and task id.
     */
    public static SharedPreferences getPlanPreferences() {
        return getPreferences(PLAN_PREF_NAME);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background without reporting
        // errors; a null value removes the key.
        getEditor().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).apply();
    }

    /**
     * Reading a key that was stored with a different type throws ClassCastException instead of
     * returning defValue.
     */
    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getEditor().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        getEditor().putLong(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return getPreferences().getFloat(key, defValue);
    }

    public static void putFloat(String key, float value) {
        getEditor().putFloat(key, value).apply();
    }
}
