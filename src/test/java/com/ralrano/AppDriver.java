/*
 * Runs the real app under Robolectric for end-to-end tests. The constructor clears static state
 * left by earlier tests. launch and start build activities through ActivityController and keep
 * their controllers, and logIn chains them through the splash and login screens. pass moves looper
 * time in 100 ms steps, while waitFor polls real time for replies from the network. texts and
 * screen read the view tree back as text for assertions. A new driver must be built before any
 * launch in a test, so its cleanup runs first.
 */
package com.ralrano;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Drives the app as a user does: start from the launcher, wait for the network, type, click, read the screen. */
public final class AppDriver {

    /**
     * Every screen started here is held; nothing in this class destroys them.
     */
    private final List<ActivityController<? extends Activity>> mControllers =
            new ArrayList<ActivityController<? extends Activity>>();

    public AppDriver() {
        // The crash SDKs MPSApplication starts end the process on an uncaught exception of any
        // thread; in a test JVM that would end every later test too, so it is only printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        // The screens of earlier tests are not destroyed: their entries in the static listener lists would
        // answer this test's changes with requests under a token the fresh server no longer knows, and the
        // 401 logs this test's user out.
        for (com.ralrano.listeners.MPSMonitorProxy listeners : new com.ralrano.listeners.MPSMonitorProxy[] {
                com.ralrano.model.task.MPSTaskFragment.listeners, com.ralrano.model.home.MPSHomeSearchPager.listeners,
                com.ralrano.model.history.MPSHistoryFragment.listeners, com.ralrano.model.zhiliao.MPSQAItemFragment.listeners,
                com.ralrano.model.admin.history.SuperHistoryTaskFragment.listeners,
                com.ralrano.model.openclass.SBSearchMainPager.listeners, com.ralrano.model.openclass.SBCategoryPager.listeners,
                com.ralrano.model.openclass.SBCourseFragment.listeners,
                com.ralrano.model.openclass.SBCourseCatalogFragment.listeners}) {
            listeners.removeAllListeners();
        }
        try {
            // Each test's clock starts at the same time, so a click of the last test would make the
            // first click of this one look like a double click.
            Field last = com.ralrano.utils.GKUtils.class.getDeclaredField("sLastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
            // A request of an earlier test still under way would reach this test's fresh server with the old
            // token, and the 401 would log this test's user out: those requests are cancelled and let end
            // first, and the app makes itself a new queue.
            Field field = com.ralrano.app.MPSApplication.class.getDeclaredField("volleyRequestQueue");
            field.setAccessible(true);
            RequestQueue queue = (RequestQueue) field.get(null);
            if (queue != null) {
                queue.cancelAll(request -> true);
                // stop ends the dispatcher threads. Each is then joined, waiting up to 15 s, so
                // none is still sending once the queue is dropped.
                queue.stop();
                Field dispatchers = RequestQueue.class.getDeclaredField("mDispatchers");
                dispatchers.setAccessible(true);
                for (Thread dispatcher : (Thread[]) dispatchers.get(queue)) {
                    dispatcher.join(15000);
                }
                field.set(null, null);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity the manifest names as the launcher. */
    public Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher in the manifest", launch);
        return start(launch);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must be explicit; an implicit
        // one fails here with a NullPointerException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup brings the activity to resumed, and visible attaches its window, so views can be
        // found and clicked.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
        mControllers.add(controller);
        return controller.get();
    }

    /**
     * Starts the app from its launcher and logs in on the login screen through its own views, as a
     * person does; returns the screen after log in (the main screen for a seeded user).
     */
    public Activity logIn(String user, String password) throws Exception {
        Activity splash = launch();
        // Runs 3.2 s of looper time so that work the splash screen posts with a delay has run
        // before its next screen is read.
        pass(3200);
        final Activity login = next(splash);
        type(login, "user_name_edit", user);
        type(login, "psd_edit", password);
        click(login, "login_btn");
        // The login screen finishing is taken as the sign that the reply was handled; if it never
        // finishes, waitFor fails after 15 s.
        waitFor("the log in reply", () -> login.isFinishing());
        Activity main = next(login);
        pass(500);
        return main;
    }

    /** Follows the screen that the given one started last (null when it started none). */
    public Activity next(Activity from) throws Exception {
        // Robolectric records started intents instead of starting them; this takes the next one
        // not yet taken and builds its screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Lets clocks run for the given time, in steps, delivering what the main thread is sent. */
    public static void pass(long millis) {
        // For example, 3200 ms runs 32 steps of 100 ms. A time that is not a multiple of 100
        // rounds up, so 250 runs 3 steps.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits (up to 15 s) for a condition that the network or the main thread makes true. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Uses real time, not looper time, because replies come from the network on other threads.
        // Between checks the main thread's queue is run and the loop sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more run after the condition holds delivers what the same reply posted afterwards.
        ShadowLooper.idleMainLooper();
    }

    public static View view(Activity activity, String idName) {
        // The id is looked up by name, so tests need no R class; an unknown name gives 0.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull("no view " + idName + " on " + activity.getClass().getSimpleName(), view);
        return view;
    }

    /**
     * Sets the text directly, with no key events or input method; the field's text watchers still
     * run.
     */
    public static void type(Activity activity, String idName, String text) {
        ((TextView) view(activity, idName)).setText(text);
    }

    /** Clicks as a person does: not within the app's double-click guard of the last click. */
    public static void click(Activity activity, String idName) {
        pass(600);
        // performClick runs the listener at once; the idle after it delivers what the click
        // posted.
        view(activity, idName).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible text views in and under v, one a line, in layout order. */
    public static String texts(View v) {
        // Visibility is checked on groups only. A TextView's text is taken whatever its own
        // visibility, and a hidden group drops all texts below it.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The visible texts of a screen with their id names, one line each. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        dump(activity.getWindow().getDecorView(), 1, out);
        return out.toString();
    }

    private static void dump(View v, int depth, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // The content description is the fallback text, so image buttons and other views without
        // text still show up.
        CharSequence text = v.getContentDescription() == null ? "" : v.getContentDescription();
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // An empty TextView prints its hint in parentheses, for example "(Password)" for a
            // blank field hinted Password.
            text = tv.getText().length() > 0 ? tv.getText()
                    : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
        }
        if (text.length() > 0) {
            // Only app resource ids, 0x7f000000 and up, get a name; framework and generated ids
            // print an empty one.
            String id = v.getId() == View.NO_ID || v.getId() < 0x7f000000 ? ""
                    : v.getResources().getResourceEntryName(v.getId());
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(v.getClass().getSimpleName()).append('#').append(id).append(" \"")
                    .append(text).append("\"\n");
        }
        // Children are walked whether or not this view printed a line. A hidden view stopped
        // above, taking its whole subtree with it.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1, out);
            }
        }
    }
}
