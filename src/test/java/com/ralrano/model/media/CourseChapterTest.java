/*
 * Drives the app through Robolectric against a backend started fresh for each test. setUp
 * publishes a four-chapter course as a task for user 101: chapter 0 opens as a segmented PDF,
 * chapter 1 as image pages, chapter 2 as a video and chapter 3 as an HTML page. Each test logs in,
 * opens the task list, clicks a chapter row and follows the activity it starts. Progress is
 * checked in the server's usertasks table through ratio, and list rows are found by their title
 * text or by their order. Two shadows supply a PDF engine that counts pages and a player that
 * keeps its playback speed, and goOffline swaps the JVM proxy selector, which tearDown restores.
 */
package com.ralrano.model.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.AppDriver;
import com.ralrano.services.NetStateService;

import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendServer;
import standin.StudyApi;
import standin.Store;
import standin.TaskApi;

/** A course task's chapters open by type and report progress; downloads and progress while offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp", shadows = {CourseChapterTest.PdfEngine.class, CourseChapterTest.Player.class})
public class CourseChapterTest {

    // Row titles in chapter order, as the list shows them: section order 0 titled "Camera" appears
    // as "1. Camera". row(n) matches a row's text against CHAPTERS[n], so these must track setUp's
    // sections.
    private static final String[] CHAPTERS = {"1. Camera", "2. Store tour", "3. Design and display", "4. Care tips"};

    // Backend state of the server started in setUp. Tests read its tables and its calls log, and
    // ratio locks on it while reading.
    private Store mStore;
    private final AppDriver mApp = new AppDriver();
    private JSONObject mTask;
    private ExpandableListView mList;
    // Controller of the last screen built by follow; leave only acts on the activity it holds.
    private ActivityController<? extends Activity> mScreen;
    // The proxy selector in place when the test object is built. It is kept so that tearDown and
    // the reconnect step can undo the selector goOffline installs.
    private final ProxySelector mNetwork = ProxySelector.getDefault();

    @Before
    public void setUp() throws Exception {
        mStore = BackendServer.start();
        // The device: storage mounted with room, Wi-Fi, a player that reads each file's length.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers storage stats for the external directory, so free-space checks made before a
        // download find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // Every MediaPlayer data source is resolved through mediaInfo, which takes the duration
        // from the server's materials table.
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // An admin publishes a course with one chapter of each kind to the learner.
        JSONObject course = new JSONObject().put("name", "Phone care").put("description", "Keep it working.")
                .put("big_cover", "").put("sections", new JSONArray()
                        .put(section(0, "Camera", 1, "course/301/camera"))
                        .put(section(1, "Store tour", 1, "course/601/store-tour.pptx"))
                        .put(section(2, "Design and display", 2, "course/301/design.mp4"))
                        .put(section(3, "Care tips", 6, "course/601/care-tips.html")));
        TaskApi.addContent(mStore, "course", course);
        // The id that addTask puts on the task is what ratio matches usertasks rows against.
        // Recipient 101 is the user whose rows the tests read.
        mTask = TaskApi.addTask(mStore, new JSONObject().put("title", "Phone care")
                .put("recipients", new JSONArray().put("101"))
                .put("content", new JSONArray().put(new JSONObject().put("type", "course").put("id", course.get("id")))));
    }

    @After
    public void tearDown() {
        // Undoes goOffline's selector so later tests in the same JVM can connect again.
        ProxySelector.setDefault(mNetwork);
    }

    private static JSONObject section(int order, String title, int type, String path) throws Exception {
        // Section ids are 611 plus the order. Every URL is under StudyApi.MEDIA, which is how
        // child tells chapter entries from other list children.
        return new JSONObject().put("id", 611 + order).put("order", order).put("title", title)
                .put("description", "").put("media_type", type).put("url", StudyApi.MEDIA + path);
    }

    @Test
    public void pdfChapterShowsItsPagesSegmentBySegment() throws Exception {
        Activity pdf = openChapter(0);
        // The toast shows page/total. The chapter starts at "1/5", and two taps later it shows
        // "3/5".
        assertTrue(pdf instanceof MPSPDFPager);
        assertEquals("1/5", ShadowToast.getTextOfLatestToast());
        turnPage(pdf);
        turnPage(pdf);
        assertEquals("3/5", ShadowToast.getTextOfLatestToast());
        // past the first segment's last page the next segment is fetched and opens at its first page
        turnPage(pdf);
        AppDriver.waitFor("the next segment in place of this one", pdf::isFinishing);
        Activity next = follow(pdf);
        assertEquals("4/5", ShadowToast.getTextOfLatestToast());
        // The second segment is fetched from the chapter path with "_1.pdf" appended.
        assertTrue(mStore.calls.contains("GET media course/301/camera_1.pdf 200"));
        // PDF screens are not destroyed; see leave.
        leave(next, false);
        // Reaching page 4 of 5 records 4 × 100 / 5 = 80.
        AppDriver.waitFor("the progress", () -> ratio(0) == 80);
    }

    @Test
    public void imagePagesChapterShowsPagesAndCountsTheFurthestRead() throws Exception {
        Activity pages = openChapter(1);
        assertTrue(pages instanceof MPSPDFImgPager);
        // The app first asks for a .manlist file beside the deck. The 404 sends it down the path
        // tested here, where pages come as separate PNG files.
        assertTrue(mStore.calls.contains("GET media course/601/store-tour.pptx.manlist 404"));
        assertEquals("1 of 3", text(pages, "pdf_page_number"));
        ViewPager pager = (ViewPager) AppDriver.view(pages, "view_pager");
        // Jumping to page 3 and back to 2 leaves the counter at "2 of 3" but the furthest page
        // read at 3. That furthest page is why progress ends at 100 (3 of 3).
        pager.setCurrentItem(2);
        pager.setCurrentItem(1);
        assertEquals("2 of 3", text(pages, "pdf_page_number"));
        // Page images are cached under PDFTools.SAVE_DIR, named by the file stem and page number,
        // and must equal the served bytes.
        AppDriver.waitFor("the page images", () -> new File(galnotec.core.pdf.PDFTools.SAVE_DIR, "store-tour_3.png").exists());
        assertArrayEquals(StudyApi.file(mStore, "course/601/store-tour_3.png"),
                Files.readAllBytes(new File(galnotec.core.pdf.PDFTools.SAVE_DIR, "store-tour_3.png").toPath()));
        leave(pages, true);
        AppDriver.waitFor("the progress", () -> ratio(1) == 100);
    }

    @Test
    public void videoChapterReportsWhileItPlaysAndAtTheEndOpensTheNextInOrder() throws Exception {
        // chapters open in order; the first two were done before
        mTask.put("order_control", true);
        // With order_control on, a chapter opens only after the earlier ones are done. Marking
        // chapters 0 and 1 at 100 makes chapter 2 the next allowed chapter.
        for (JSONObject row : TaskApi.rows(mStore, mTask, "101")) {
            if (row.optInt("section", -1) == 0 || row.optInt("section", -1) == 1) {
                TaskApi.setRatio(mStore, row, 100);
            }
        }
        openCourse();
        AppDriver.pass(600);
        // Chapter 3 is refused: the dialog names the first unfinished chapter, and no activity is
        // started.
        row(3).findViewById(R.id.child_chapter_layout).performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("\u300aDesign and display\u300b"));
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(shadowOf((Activity) mList.getContext()).peekNextStartedActivity());

        Activity video = openChapter(2);
        VideoView view = (VideoView) AppDriver.view(video, "surface_view");
        AppDriver.waitFor("the video to play", view::isPlaying);
        // After 4 s of the 20 s video the reported ratio must be above 0 and at most 40.
        AppDriver.pass(4000);
        AppDriver.waitFor("a progress report", () -> ratio(2) > 0);
        assertTrue(ratio(2) <= 40);
        // A touch brings up the media controller, so its total time can be read. That time is
        // 00:20, from the material's duration.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppDriver.pass(100);
        assertEquals("00:20", text(video, "mediacontroller_time_total"));
        // Another 17 s passes the 20 s end, and the player finishes its own screen.
        AppDriver.pass(17000);
        assertTrue(video.isFinishing());
        leave(video, true);
        AppDriver.waitFor("the final progress", () -> ratio(2) == 100);
        // back on the list the chapter shows as done, and the next one opens
        AppDriver.waitFor("the list", () -> ratioIcon(2) == R.drawable.ic_v4_ratio_100);
        assertTrue(openChapter(3) instanceof com.ralrano.model.admin.create.SuperCreateHtmlSeePager);
    }

    @Test
    public void htmlChapterCountsAsReadWhenOpened() throws Exception {
        Activity page = openChapter(3);
        assertTrue(page instanceof com.ralrano.model.admin.create.SuperCreateHtmlSeePager);
        // Opening the HTML chapter alone reports 100, with no scrolling or paging.
        AppDriver.waitFor("the progress", () -> ratio(3) == 100);
        assertEquals("Care tips", text(page, "html_title_tv"));
    }

    @Test
    public void videoDownloadedOverWifiPlaysOfflineUntilDeleted() throws Exception {
        // First on mobile data: the download button refuses with the network-setting message and
        // stays visible.
        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        openCourse();
        AppDriver.pass(600);
        row(2).findViewById(R.id.child_chapter_download_btn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(ralrano.core.R.string.net_down_setting_error),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.child_chapter_download_btn).getVisibility());

        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppDriver.pass(600);
        row(2).findViewById(R.id.child_chapter_download_btn).performClick();
        // The download is complete when the row shows the recycle button in place of the download
        // button.
        AppDriver.waitFor("the download", () -> row(2).findViewById(R.id.child_chapter_recycle_btn).getVisibility() == View.VISIBLE);
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication()
                .getPackageName() + "/files/media/vid_" + child(2).getInt("id") + "_design.mp4");
        byte[] served = StudyApi.file(mStore, "course/301/design.mp4");
        // kept scrambled on the device
        assertEquals(served.length, file.length());
        assertFalse(java.util.Arrays.equals(served, Files.readAllBytes(file.toPath())));

        goOffline();
        // Offline, the player gets the local path in the video_url extra. While it plays, the file
        // holds the plain bytes, and leaving scrambles it again.
        Activity video = openChapter(2);
        VideoView view = (VideoView) AppDriver.view(video, "surface_view");
        AppDriver.waitFor("the video to play", view::isPlaying);
        assertEquals(file.getAbsolutePath(), video.getIntent().getStringExtra("video_url"));
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        leave(video, true);
        assertFalse(java.util.Arrays.equals(served, Files.readAllBytes(file.toPath())));
        // played to its end, the player closes itself; the file is then scrambled as before, once
        final Activity again = openChapter(2);
        AppDriver.pass(21000);
        AppDriver.waitFor("the end", again::isFinishing);
        // This check runs after both the self-finish and leave, so the file must be scrambled
        // exactly once across the two.
        leave(again, true);
        assertFalse(java.util.Arrays.equals(served, Files.readAllBytes(file.toPath())));

        AppDriver.pass(600);
        // The recycle button asks for confirmation. The dialog's single button deletes the file
        // and brings back the download button.
        row(2).findViewById(R.id.child_chapter_recycle_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.child_chapter_download_btn).getVisibility());
    }

    @Test
    public void progressMadeOfflineIsSentWhenTheNetworkIsBack() throws Exception {
        // Builds the connectivity service from the intent the app itself started. Its ratio_cache
        // preferences hold progress made offline.
        NetStateService service = Robolectric.buildService(NetStateService.class, startedService(NetStateService.class))
                .create().get();
        Activity pdf = openChapter(0);
        leave(pdf, false);
        // Online, leaving the 5-page PDF at page 1 stores 20.
        AppDriver.waitFor("the progress", () -> ratio(0) == 20);

        goOffline();
        // opened from the encrypted copy kept on the device
        pdf = openChapter(0);
        turnPage(pdf);
        leave(pdf, false);
        // Offline progress is cached under the chapter's usertask_id: 40 for page 2, while the
        // server still holds 20.
        final String id = child(0).getJSONObject("content").getJSONObject("content").getString("usertask_id");
        AppDriver.waitFor("the progress kept", () -> service.getSharedPreferences("ratio_cache", Context.MODE_PRIVATE)
                .getInt(id, 0) == 40);
        assertEquals(20, ratio(0));

        ProxySelector.setDefault(mNetwork);
        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Restoring the proxy and Wi-Fi changes nothing by itself. The connectivity broadcast
        // makes the service send the cached ratio and drop the entry.
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.waitFor("the progress sent", () -> !service.getSharedPreferences("ratio_cache", Context.MODE_PRIVATE)
                .contains(id));
        assertEquals(40, ratio(0));
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** The main screen's task tab with the course opened. */
    private void openCourse() throws Exception {
        Activity main = mApp.logIn("learner", "Learn2024!");
        AppDriver.click(main, "tab_task_view");
        mList = ((PullToRefreshExpandableListView) AppDriver.view(main, "refreshExpandList")).getRefreshableView();
        AppDriver.waitFor("the task list", () -> mList.getExpandableListAdapter() != null
                && mList.getExpandableListAdapter().getGroupCount() > 0);
        // Clicks the group titled like the task to expand it. performItemClick counts header rows,
        // so they are added to the flat position.
        for (int i = 0; i < mList.getExpandableListAdapter().getGroupCount(); i++) {
            if (((JSONObject) mList.getExpandableListAdapter().getGroup(i)).optString("title").equals("Phone care")) {
                int flat = mList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                mList.performItemClick(null, flat + mList.getHeaderViewsCount(), 0);
            }
        }
        AppDriver.pass(300);
    }

    /** Clicks a chapter row (opening the task list first) and follows the screen it starts. */
    private Activity openChapter(int chapter) throws Exception {
        // mList is set only by openCourse, so the first call logs in and later calls reuse that
        // login and list.
        if (mList == null) {
            openCourse();
        }
        final Activity main = (Activity) mList.getContext();
        AppDriver.pass(600);
        row(chapter).findViewById(R.id.child_chapter_layout).performClick();
        // Waits until the row click has started an activity on the main screen, then builds that
        // activity.
        AppDriver.waitFor("the chapter screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return follow(main);
    }

    /** The row of the list that shows the chapter. */
    private View row(int chapter) {
        AppDriver.pass(100);
        // Only rows that are laid out are children, so a chapter that is not on screen ends in the
        // AssertionError.
        for (int i = 0; i < mList.getChildCount(); i++) {
            TextView title = (TextView) mList.getChildAt(i).findViewById(R.id.child_chapter_title);
            if (title != null && title.getText().toString().equals(CHAPTERS[chapter])) {
                return mList.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + CHAPTERS[chapter]);
    }

    private int ratioIcon(int chapter) {
        ImageView icon = (ImageView) row(chapter).findViewById(R.id.child_chapter_ratio);
        // The resource id the ratio icon was created from, compared against the app's ratio
        // drawables.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The chapter's entry in the task list ({id: the course item, content: {content: the chapter}}). */
    private JSONObject child(int chapter) {
        // Scans every group's children for an entry whose nested content has the chapter's order
        // and a media URL. Children without that nesting are skipped.
        for (int g = 0; g < mList.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < mList.getExpandableListAdapter().getChildrenCount(g); c++) {
                JSONObject child = (JSONObject) mList.getExpandableListAdapter().getChild(g, c);
                JSONObject course = child.optJSONObject("content");
                JSONObject json = course == null ? null : course.optJSONObject("content");
                if (json != null && json.optInt("order") == chapter && json.optString("url").startsWith(StudyApi.MEDIA)) {
                    return child;
                }
            }
        }
        throw new AssertionError("no chapter " + chapter);
    }

    /** The learner's progress on a chapter as the server stored it. */
    private int ratio(int chapter) throws Exception {
        // Reads the table under the store's lock, so the read does not interleave with writes made
        // under the same lock.
        synchronized (mStore) {
            JSONArray rows = mStore.table("usertasks");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (r.optString("task").equals(mTask.optString("id")) && r.optInt("section", -1) == chapter) {
                    return r.getInt("ratio");
                }
            }
        }
        // Returns -1 while the learner has no row for the chapter, so waits on a ratio keep
        // polling.
        return -1;
    }

    /** Follows the screen the given one started, as the system does; kept to be left later. */
    @SuppressWarnings("unchecked")
    private Activity follow(Activity from) throws Exception {
        // Takes and removes the next started intent, then builds the activity class it names
        // through setup and makes it visible.
        Intent intent = shadowOf(from).getNextStartedActivity();
        mScreen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent()
                .getClassName()), intent).setup().visible();
        return mScreen.get();
    }

    /**
     * Leaves a screen as the system does after back or finish(). The PDF screens are not destroyed:
     * closing their file needs java.io opened to Robolectric, which this JVM does not do.
     */
    private void leave(Activity screen, boolean destroy) {
        // A screen that is not the last one followed is left untouched.
        if (mScreen.get() != screen) {
            return;
        }
        mScreen.pause().stop();
        if (destroy) {
            mScreen.destroy();
        }
        AppDriver.pass(100);
    }

    /** Taps the right half of the PDF page: the next page. */
    private static void turnPage(Activity pdf) {
        // The page view is the first child of the first child of the content view.
        View page = ((ViewGroup) ((ViewGroup) pdf.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // An x at three quarters of the width falls in the right half.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, page.getWidth() * 0.75f, 50, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, page.getWidth() * 0.75f, 50, 0));
        // past the double-tap time, so the next tap is a tap of its own
        AppDriver.pass(400);
    }

    private static String text(Activity activity, String id) {
        return ((TextView) AppDriver.view(activity, id)).getText().toString();
    }

    /** The network is gone: no active network, and nothing connects. */
    private void goOffline() {
        // The app's connectivity checks see no active network. The selector below sends every URI
        // to an HTTP proxy at a local address.
        connectivity().setActiveNetworkInfo(null);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static org.robolectric.shadows.ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** The intent the app started a service with (the host creates it from that). */
    private static Intent startedService(Class<?> type) {
        Intent intent;
        // Drains the started-service queue up to the wanted class; services started before it are
        // dropped. If none is found, a plain explicit intent is returned.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // Reads the path the player was given from DataSource's private field.
        String file = ReflectionHelpers.getField(source, "dataSource");
        try {
            JSONArray all = mStore.table("materials");
            for (int i = 0; i < all.length(); i++) {
                String path = all.getJSONObject(i).getString("path");
                String name = path.substring(path.lastIndexOf('/') + 1);
                // Matches by file name, with or without ".mp3" appended, and takes the duration
                // from the matching materials row. Returns null when no row matches.
                if (file.endsWith(name) || file.endsWith(name + ".mp3")) {
                    return new ShadowMediaPlayer.MediaInfo(all.getJSONObject(i).optInt("duration"), 0);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** The device's PDF engine (Robolectric has none): page count from the file, pages drawn blank. */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfEngine {
        private int mPages;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            // Reads the whole descriptor into memory, so the file size must fit an int.
            byte[] data = new byte[(int) input.getStatSize()];
            new DataInputStream(new FileInputStream(input.getFileDescriptor())).readFully(data);
            // Counts "/Type /Page" entries not followed by "s", so the /Pages tree nodes are not
            // counted. ISO-8859-1 maps each byte to one char.
            Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(new String(data, "ISO-8859-1"));
            while (page.find()) {
                mPages++;
            }
        }

        @Implementation
        protected int getNumPages() {
            return mPages;
        }

        @Implementation
        protected int getPageWidth(int index) {
            // Every page is 300 × 400; renderPage draws nothing, so bitmaps stay blank.
            return 300;
        }

        @Implementation
        protected int getPageHeight(int index) {
            return 400;
        }

        @Implementation
        protected void retainPage(int index) {
        }

        @Implementation
        protected void releasePage(int index) {
        }

        @Implementation
        protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
                boolean forPrinting) {
        }

        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }

    /** The device's player keeps its playback speed (Robolectric's has no playback parameters). */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * Starts at speed 1 so the first getPlaybackParams has a value; setPlaybackParams replaces
         * the whole object.
         */
        private PlaybackParams mParams = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return mParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            mParams = params;
        }
    }
}
