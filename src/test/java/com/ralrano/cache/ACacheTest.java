/*
 * Checks ACache's files under the app's cache dir. Values written through several ACache.get calls
 * are read back through another, a key never put gives null, and files overwritten with invalid
 * text also give null instead of an exception.
 */
package com.ralrano.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ACacheTest {

    @Test
    public void keepsValuesAcrossInstancesAndAnswersNullForMissingOrBrokenOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ACache.get(context).put("answers", new JSONObject().put("exam", 7));
        ACache.get(context).put("list", new JSONArray().put("a").put("b"));
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ratio", "40");
        ACache.get(context).put("pending", map);

        ACache cache = ACache.get(context);
        assertEquals(7, cache.getAsJSONObject("answers").getInt("exam"));
        assertEquals("b", cache.getAsJSONArray("list").getString(1));
        // The HashMap comes back as a stored object and compares equal by content, not by
        // identity.
        assertEquals(map, cache.getAsObject("pending"));
        assertNull(cache.getAsJSONObject("never-put"));

        // Every file in the ACache folder is overwritten with text that is neither valid JSON nor
        // a stored object, so every key turns unreadable at once.
        File dir = new File(context.getCacheDir(), "ACache");
        for (File f : dir.listFiles()) {
            FileOutputStream out = new FileOutputStream(f);
            out.write("{broken".getBytes("UTF-8"));
            out.close();
        }
        assertNull(cache.getAsJSONObject("answers"));
        assertNull(cache.getAsObject("pending"));
    }
}
