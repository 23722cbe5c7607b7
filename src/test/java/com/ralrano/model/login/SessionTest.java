/*
 * Covers the session from start to expiry. The splash screen routes by the stored token, and log
 * in stores the session or shows what is wrong. Password recovery uses the code the backend
 * records as sent, a forced change must pass before the main screen, and a revoked token clears
 * the session. afterSplash and logIn wrap launching and logging in, waiting on the call log or on
 * toasts. Preferences keep state across launches within one test, which is how a later launch sees
 * an earlier log in.
 */
package com.ralrano.model.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

import com.ralrano.AppDriver;
import com.ralrano.model.flow.MPSFlowPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;

import standin.BackendServer;
import standin.Store;

/** Start and routing, log in, password recovery, forced change, session expiry. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    /** Launches, lets the token check (if any) come back, then lets the splash end. */
    private Activity afterSplash() throws Exception {
        Activity splash = mApp.launch();
        assertTrue(splash instanceof MPSFlowPager);
        // Only a stored token leads to a check request; without one, waiting for it would time
        // out.
        if (Preferences.getString("token", null) != null) {
            AppDriver.waitFor("the token check", () -> callsTo("user/login/token/") > 0);
            // The logged call only shows that the request went out, so a short real sleep lets its
            // reply be handled before the splash timer is run out.
            Thread.sleep(300);
        }
        AppDriver.pass(3200);
        return mApp.next(splash);
    }

    private int callsTo(String path) {
        int n = 0;
        for (String call : mStore.calls) {
            // Spaces on both sides make the path match as a whole field of an entry such as "GET
            // v1 user/login/token/ 200". A longer path that merely starts with it is not counted.
            if (call.contains(" " + path + " ")) {
                n++;
            }
        }
        return n;
    }

    private Activity logIn(Activity login, String user, String password) throws Exception {
        // Clears old toasts, so the wait below sees only a toast raised by this attempt.
        ShadowToast.reset();
        AppDriver.type(login, "user_name_edit", user);
        AppDriver.type(login, "psd_edit", password);
        AppDriver.click(login, "login_btn");
        // An attempt ends when the screen finishes (success) or when a toast appears (failure).
        // The helper returns the next screen on success and null otherwise.
        AppDriver.waitFor("the log in reply", () -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login.isFinishing() ? mApp.next(login) : null;
    }

    @Test
    public void startRoutesByTheStoredSession() throws Exception {
        assertTrue(afterSplash() instanceof BaseLoginPager);

        // A token the backend does not know must still end at the log in screen.
        Preferences.putString("token", "no-such-token");
        assertTrue(afterSplash() instanceof BaseLoginPager);

        // The third launch logs in for real; the fourth then reaches the main screen from the
        // saved token alone.
        Activity main = logIn(afterSplash(), "learner", "Learn2024!");
        assertTrue(main instanceof MPSMainPager);
        assertTrue(afterSplash() instanceof MPSMainPager);
    }

    @Test
    public void logInStoresTheSessionOrSaysWhatIsWrong() throws Exception {
        Activity login = afterSplash();
        assertNull(logIn(login, "learner", ""));
        assertFalse(login.isFinishing());
        assertNull(logIn(login, "learner", "wrong"));
        assertEquals("Incorrect user name or password.", ShadowToast.getTextOfLatestToast());

        Activity main = logIn(login, "learner", "Learn2024!");
        assertTrue(main instanceof MPSMainPager);
        // The saved token must be the one the Store issued for this user, and the user id is saved
        // as the string "201".
        assertEquals(mStore.tokenOf("learner"), Preferences.getString("token", null));
        assertEquals("201", Preferences.getString("ue_id", null));
        // Log in also reports the device, and exactly one such call is expected.
        AppDriver.waitFor("the device report", () -> callsTo("notification/client/") == 1);

        // the back key asks before leaving the app
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MPSAlert2BDialog);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheMailedCode() throws Exception {
        Activity login = afterSplash();
        AppDriver.type(login, "user_name_edit", "learner");
        AppDriver.click(login, "find_password_btn");
        // The user name must be typed first, as the code is sent for it. codeSentTo stays null
        // until the backend has sent one.
        AppDriver.waitFor("the code request", () -> mStore.codeSentTo("learner") != null);
        AppDriver.waitFor("the recovery screen", () -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Activity recover = mApp.next(login);
        assertTrue(recover instanceof FindPasswordPager);

        ShadowToast.reset();
        // A code other than the one sent must raise a toast and leave the stored password
        // unchanged.
        AppDriver.type(recover, "password_mask_code_edit", "000000");
        AppDriver.click(recover, "password_confirm_btn");
        AppDriver.waitFor("the wrong code reply", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Learn2024!", mStore.user("learner").getString("password"));

        // The sent code changes the stored password. Only that it differs is checked, not its new
        // value.
        AppDriver.type(recover, "password_mask_code_edit", mStore.codeSentTo("learner"));
        AppDriver.click(recover, "password_confirm_btn");
        AppDriver.waitFor("the new password", () -> !"Learn2024!".equals(mStore.user("learner").getString("password")));
        AppDriver.waitFor("the success dialog", () -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void aNewPasswordMustBeStrongBeforeTheMainScreen() throws Exception {
        // The flag is set on the backend user before log in, so log in leads to
        // ChangePasswordPager instead of the main screen.
        mStore.user("learner").put("need_change_password", true);
        Activity change = logIn(afterSplash(), "learner", "Learn2024!");
        assertTrue(change instanceof ChangePasswordPager);

        AppDriver.type(change, "old_pwd", "Learn2024!");
        // A too-short new password, even when typed the same twice, must leave the stored password
        // unchanged.
        AppDriver.type(change, "new_pwd", "short");
        AppDriver.type(change, "renew_pwd", "short");
        AppDriver.click(change, "submit_new_pwd");
        assertEquals("Learn2024!", mStore.user("learner").getString("password"));

        AppDriver.type(change, "new_pwd", "Stronger#2025");
        AppDriver.type(change, "renew_pwd", "Stronger#2025");
        AppDriver.click(change, "submit_new_pwd");
        AppDriver.waitFor("the password change", () -> "Stronger#2025".equals(mStore.user("learner").getString("password")));
        AppDriver.waitFor("the success dialog", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's single button leads on to the main screen. The local flag must then read
        // false, and its default of true makes a missing key fail.
        dialog.findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
        assertTrue(mApp.next(change) instanceof MPSMainPager);
        assertFalse(Preferences.getBoolean("need_change_password", true));
    }

    @Test
    public void aRejectedTokenLaterShowsTheExpiryDialogAndLeadsToLogIn() throws Exception {
        mStore.user("learner").put("need_change_password", true);
        Activity change = logIn(afterSplash(), "learner", "Learn2024!");
        // Tokens of "101" are revoked after log in, so the change request that follows is
        // rejected.
        mStore.revokeTokens("101");
        AppDriver.type(change, "old_pwd", "Learn2024!");
        AppDriver.type(change, "new_pwd", "Stronger#2025");
        AppDriver.type(change, "renew_pwd", "Stronger#2025");
        AppDriver.click(change, "submit_new_pwd");
        AppDriver.waitFor("the expiry dialog", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert2BDialog);
        // The token is already cleared when the dialog shows, before its button is pressed.
        assertNull(Preferences.getString("token", null));
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
        assertTrue(mApp.next(change) instanceof BaseLoginPager);
    }
}
