/*
 * Drives the whole app by hand from launch. BackendServer starts first so the app's requests get
 * answers, and AppDriver then launches the manifest's launcher and follows each next screen from
 * the one that started it. The clock is moved by hand between screens.
 */
package com.ralrano;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * Starts the app (not a test of its own): the backend stand-in, then the manifest's launcher under
 * Robolectric; lets the splash run and prints the screen it reaches. With -Duser=… -Dpassword=… it
 * logs in on that screen through its own views and prints the screen after it.
 *
 *     mvn -q test -Dtest=StartApp [-Duser=learner -Dpassword=Learn2024!]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        AppDriver app = new AppDriver();
        Activity splash = app.launch();
        System.out.println("APP: " + AppDriver.screen(splash));
        AppDriver.pass(3500);
        Activity screen = app.next(splash);
        System.out.println("APP: " + AppDriver.screen(screen));

        final String user = System.getProperty("user");
        final String password = System.getProperty("password");
        // Both properties are needed; with either one missing the run stops at the first screen
        // after the splash.
        if (user != null && password != null) {
            AppDriver.type(screen, "user_name_edit", user);
            AppDriver.type(screen, "psd_edit", password);
            AppDriver.click(screen, "login_btn");
            final Activity login = screen;
            // The login screen finishing shows that it has started its successor, which next then
            // follows.
            AppDriver.waitFor("the screen after log in", () -> login.isFinishing());
            Activity main = app.next(login);
            AppDriver.pass(1000);
            System.out.println("APP: " + AppDriver.screen(main));
        }
    }
}
