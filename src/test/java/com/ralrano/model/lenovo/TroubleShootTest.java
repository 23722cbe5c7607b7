/*
 * Logs in, opens the trouble-shoot list from the home screen and taps each guide row in turn. Each
 * row must start the HTML viewer loading the guide whose id sits at the same index, with the share
 * button hidden.
 */
package com.ralrano.model.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.ralrano.AppDriver;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.task.TaskListDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.BackendServer;

/** Each trouble-shoot guide opens in the page viewer. */
@RunWith(RobolectricTestRunner.class)
public class TroubleShootTest {

    @Test
    public void eachGuideOpensInTheViewer() throws Exception {
        BackendServer.start();
        AppDriver app = new AppDriver();
        Activity main = app.logIn("learner", "Learn2024!");
        AppDriver.click(main, "lenovo_trouble");
        Activity guides = app.next(main);
        assertTrue(guides instanceof LenovoTroubleShootPager);

        // rows and guide are parallel arrays: rows[i] must open guide[i], so a change to one needs
        // the same change at the same index in the other.
        String[] rows = {"lenovo_audio", "lenovo_calls", "lenovo_data", "lenovo_display", "lenovo_battrey", "lenovo_soft", "lenovo_mods"};
        String[] guide = {"MQ10313729", "MQ10412033", "MQ10977281", "MQ10330113", "MQ10385409", "MQ10999809", "MQ11866113"};
        for (int i = 0; i < rows.length; i++) {
            AppDriver.click(guides, rows[i]);
            Activity viewer = app.next(guides);
            assertTrue(viewer instanceof SuperCreateHtmlSeePager);
            WebView page = TaskListDriver.findType(viewer.getWindow().getDecorView(), WebView.class);
            // Only the address up to "?token=" is checked; the token value itself is not.
            assertTrue(Shadows.shadowOf(page).getLastLoadedUrl()
                    .startsWith("https://mobilesupport.lenovo.com/us/en/Guide/" + guide[i] + "?token="));
            assertEquals(android.view.View.GONE, AppDriver.view(viewer, "html_share_btn").getVisibility());
            // Each viewer is closed before the next row is tapped, so the next viewer is looked up
            // from the guide list again.
            viewer.finish();
        }
    }
}
