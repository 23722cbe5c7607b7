/*
 * Covers the admin's scan log in for the web material library. A test puts a waiting code row into
 * the store's qr_logins table, feeds that code back as a scan result, and checks both the screen
 * the app opens and the row's new state. scan() counts scan-login calls to know the request went
 * out, then moves the clock until the admin screen starts its answer screen.
 */
package com.ralrano.model.admin.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;

import com.google.zxing.client.android.Intents;
import com.ralrano.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;
import standin.Store;

/** The admin logs the web material library in by scanning the code its page shows. */
@RunWith(RobolectricTestRunner.class)
public class MaterialScanTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    /** Logs the admin in and opens the material tab of the admin workspace from Mine. */
    private Activity materials() throws Exception {
        Activity main = mApp.logIn("admin", "Admin2024!");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "admin_switch");
        Activity admin = mApp.next(main);
        // The tab is picked by its position in super_tabs, so a change in tab order breaks this
        // helper.
        AppDriver.pass(600);
        ((RadioGroup) AppDriver.view(admin, "super_tabs")).getChildAt(4).performClick();
        AppDriver.pass(100);
        return admin;
    }

    /** A code the web page shows, created the given time ago. */
    private JSONObject webPageCode(String uid, long age) throws Exception {
        // created is in milliseconds, so age sets how old the code looks: 10000 makes it ten
        // seconds old.
        JSONObject code = new JSONObject().put("uid", uid).put("status", "waiting")
                .put("created", System.currentTimeMillis() - age);
        // The same object is returned, so a test can read status and user changes the server makes
        // to the stored row.
        mStore.table("qr_logins").put(code);
        return code;
    }

    private int scanCalls() {
        int n = 0;
        for (String call : mStore.calls) {
            // Any logged call whose text holds scan-login between spaces counts once.
            n += call.contains(" scan-login ") ? 1 : 0;
        }
        return n;
    }

    /** Taps "scan", and the scanner returns the contents as zxing's capture screen does; returns the next screen. */
    private Activity scan(Activity admin, String contents) throws Exception {
        // Taking the count first lets the wait below tell a new scan-login call apart from earlier
        // scans in the same test.
        int before = scanCalls();
        AppDriver.click(admin, "scan_lay");
        Intent request = shadowOf(admin).getNextStartedActivity();
        assertEquals(SuperCreatQRPager.class.getName(), request.getComponent().getClassName());
        Intent result = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, contents)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        // The result goes to the admin screen as if the scanner had finished, with the scanned
        // text as its RESULT extra.
        shadowOf(admin).receiveResult(request, Activity.RESULT_OK, result);
        AppDriver.waitFor("the scan log in", () -> scanCalls() > before);
        // the app asks for the browser's state two seconds after the scan log in: let the clock run
        AppDriver.waitFor("the answer", () -> {
            // Each poll moves the clock 100 ms, so the delay passes after about twenty polls.
            AppDriver.pass(100);
            return shadowOf(admin).peekNextStartedActivity() != null;
        });
        return mApp.next(admin);
    }

    @Test
    public void aScannedCodeLogsTheWebPageInAsTheAdmin() throws Exception {
        JSONObject code = webPageCode("web-7f3a2c", 10000);
        Activity ok = scan(materials(), "web-7f3a2c");
        assertTrue(ok instanceof SuperActivityScanOK);
        assertEquals("logged_in", code.getString("status"));
        assertEquals("102", code.getString("user"));
    }

    @Test
    public void anUnknownOrExpiredCodeShowsTheFailure() throws Exception {
        Activity admin = materials();
        // The same admin screen serves both scans; the first code has no qr_logins row at all.
        assertTrue(scan(admin, "no-such-code") instanceof SuperActivityScanFailed);

        // Six minutes old: the code is refused, and its row is still waiting afterwards, so a
        // refused scan leaves the row unchanged.
        JSONObject old = webPageCode("web-old", 6 * 60 * 1000L);
        assertTrue(scan(admin, "web-old") instanceof SuperActivityScanFailed);
        assertEquals("waiting", old.getString("status"));
    }
}
