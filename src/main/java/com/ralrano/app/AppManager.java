/*
 * Process-wide singleton holding the activity stack. Pushes, removals and the snapshot taken to
 * close every screen happen under the instance lock, while finish() is called outside it. Each
 * finish is guarded by isFinishing, so this class never finishes an activity that is already
 * finishing.
 */
package com.ralrano.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stack of the open activities: BaseActivity and BasePDFActivity push themselves when created and
 * leave when destroyed, so logout or an expired token can close every screen at once.
 */
public class AppManager {

    private static AppManager instance;

    private final Stack<Activity> mActivityStack = new Stack<Activity>();

    private AppManager() {
    }

    /**
     * Created lazily on the first call; synchronized so two threads cannot make two instances.
     */
    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 添加Activity到堆栈
     */
    public synchronized void pushActivity(Activity activity) {
        // A null activity, or one already on the stack, is ignored, so each activity appears at
        // most once.
        if (activity != null && !mActivityStack.contains(activity)) {
            mActivityStack.push(activity);
        }
    }

    /**
     * Removes the activity from the stack and finishes it if it is still running. Called from
     * onDestroy, where it only removes.
     */
    public void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (this) {
            mActivityStack.remove(activity);
        }
        // finish() runs outside the lock because it leads back into finishActivity when onDestroy
        // follows.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivity() {
        List<Activity> activities;
        synchronized (this) {
            // finish() later leads to onDestroy -> finishActivity, which removes from the stack, so
            // work on a copy.
            activities = new ArrayList<Activity>(mActivityStack);
            mActivityStack.clear();
        }
        // Walks from the newest activity to the oldest, so the screen on top is finished first.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
