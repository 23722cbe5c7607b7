/*
 * Checks that NetStateService re-sends chapter progress cached while the device was offline once
 * connectivity comes back. network() sets the shadow ConnectivityManager's active network and
 * broadcasts CONNECTIVITY_ACTION, so anything listening reads the new state. The test finds the
 * service intent that login started, runs the service under Robolectric, caches two ratios through
 * putPendingRatio while offline, and confirms nothing was sent. It then brings the network back
 * and waits for the "ratio_cache" preferences to empty and for the task list to be fetched again,
 * before checking the chapters' stored ratios.
 */
package com.ralrano.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrano.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** Progress a player could not report while offline is re-sent when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class NetStateServiceTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    /**
     * Builds a Wi-Fi NetworkInfo that is connected or disconnected, makes it the active network,
     * then broadcasts the change; the pause lets receivers act on it.
     */
    private void network(boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, up,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.pass(100);
    }

    @Test
    public void progressCachedOfflineIsResentWhenTheNetworkReturns() throws Exception {
        mApp.logIn("learner", "Learn2024!");
        // the service the main screen started
        Intent started;
        // Skips the other services login started until the one for NetStateService.
        do {
            started = shadowOf(mApplication).getNextStartedService();
        } while (!NetStateService.class.getName().equals(started.getComponent().getClassName()));
        // create and startCommand(0, 1) run onCreate and then onStartCommand with flags 0 and
        // start id 1, using the intent the app itself built.
        Robolectric.buildService(NetStateService.class, started).create().startCommand(0, 1);

        // the player of the seeded course could not report two chapters: it kept them for the service
        List<JSONObject> chapters = new ArrayList<JSONObject>();
        // Of task 501's rows for user "101", only those with a "section" are chapters; at least
        // two are needed for the get(1) below.
        for (JSONObject row : TaskApi.rows(mStore, mStore.find("tasks", "id", 501), "101")) {
            if (row.has("section")) {
                chapters.add(row);
            }
        }
        network(false);
        NetStateService.putPendingRatio(chapters.get(0).getString("id"), 60);
        NetStateService.putPendingRatio(chapters.get(1).getString("id"), 100);
        // A second offline broadcast, and the check below confirms that neither one sent any
        // progress.
        network(false);
        assertFalse(mStore.calls.stream().anyMatch(c -> c.startsWith("PUT v1 notification/user-task/")));

        // The prefix with its trailing space counts fetches of any status made before
        // reconnecting.
        long lists = mStore.calls.stream().filter(c -> c.startsWith("GET v2 notification/learner/usertask/ongoing-plan/ ")).count();
        network(true);
        // An empty "ratio_cache" file is taken to mean every cached ratio was sent.
        AppDriver.waitFor("the re-sent progress", () ->
                mApplication.getSharedPreferences("ratio_cache", 0).getAll().isEmpty());
        // the task list is asked again once all is sent
        AppDriver.waitFor("the refreshed task list", () -> mStore.calls.stream()
                .filter(c -> c.equals("GET v2 notification/learner/usertask/ongoing-plan/ 200")).count() > lists);
        // 60 and 100 are the ratios cached above, now read from the chapter rows.
        assertEquals(60, chapters.get(0).getInt("ratio"));
        assertEquals(100, chapters.get(1).getInt("ratio"));
        // The second chapter's PUT must also have been answered with 200.
        assertTrue(mStore.calls.contains("PUT v1 notification/user-task/" + chapters.get(1).getString("id") + "/ 200"));
    }
}
