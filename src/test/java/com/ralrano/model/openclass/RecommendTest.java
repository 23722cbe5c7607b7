/*
 * Exercises the recommended-course screens against the backend: the newest and most-clicked lists,
 * a course detail with its chapter and progress, collecting and bulk removal, and category and
 * text search. setUp marks external storage as mounted with free space, then publishes two courses
 * with set creation times and click counts so the list orders are known. Each test enters through
 * recommended, which logs in, keeps the home screen in mMain and waits for both lists. Checks read
 * the screens through titles, text and icon, and read the learner's per-course server records
 * through record, collected and ratio.
 */
package com.ralrano.model.openclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.AppDriver;
import com.ralrano.model.lenovo.LenovoRecommendPager;
import com.ralrano.model.media.MPSPDFImgPager;

import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;
import standin.Store;
import standin.StudyApi;
import standin.TaskApi;

/** Recommended (open-class) courses: newest and most clicked, detail and chapters, search, collection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class RecommendTest {

    /**
     * A fresh store for each test, holding the courses, click counts and learner records.
     */
    private Store mStore;
    private final AppDriver mApp = new AppDriver();
    /**
     * Course records returned by open. Tests pass them to record to look up the learner's data for
     * each course.
     */
    private JSONObject mTour;
    private JSONObject mBasics;
    /**
     * The home screen, set by recommended. The first test returns to it to open History.
     */
    private Activity mMain;

    @Before
    public void setUp() throws Exception {
        mStore = BackendServer.start();
        // With storage reported as mounted and its StatFs blocks registered, code that checks
        // storage finds it present and not full.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // besides the seeded "Meet the new phone" (2024-05-06, no clicks), two more open courses
        mBasics = open("Retail basics", "Greeting and serving customers.", 23, "2024-06-01 09:00:00", 1);
        // The latest creation time puts this course first in the newest list.
        mTour = open("Store tour", "Walk through a model store.", 22, "2024-07-01 09:00:00", 0);
    }

    /** An admin publishes a course with one page-images chapter and opens it in the Recommended list. */
    private JSONObject open(String name, String description, int category, String created, int clicks) throws Exception {
        // Creates the course with one chapter of media_type 1 that points to a slide file. The
        // store's newId gives the chapter its id.
        JSONObject course = TaskApi.addContent(mStore, "course", new JSONObject().put("name", name)
                .put("description", description).put("big_cover", "").put("category", category)
                .put("sections", new JSONArray().put(new JSONObject().put("id", mStore.newId()).put("order", 0)
                        .put("title", name).put("description", "The pages.").put("media_type", 1)
                        .put("url", StudyApi.MEDIA + "course/601/store-tour.pptx"))));
        // This row holds the creation time and click count that order the two lists.
        mStore.table("sb_courses").put(new JSONObject().put("id", course.get("id")).put("create_time", created)
                .put("click_num", clicks));
        return course;
    }

    @Test
    public void newestAndMostClickedOpenACourseWhoseChapterReportsProgress() throws Exception {
        Activity reco = recommended();
        ListView newest = list(reco, true);
        ListView clicked = list(reco, false);
        // Newest first: Store tour, then Retail basics, then the course from the store's own data.
        assertEquals("[Store tour, Retail basics, Meet the new phone]", titles(newest).toString());
        // Tapping tv_recommend moves the pager to page 1, the most-clicked list, which the clicked
        // course leads.
        AppDriver.click(reco, "tv_recommend");
        assertEquals(1, ((ViewPager) AppDriver.view(reco, "vp_history")).getCurrentItem());
        assertEquals("Retail basics", titles(clicked).get(0));

        // opening a course counts a click; the detail shows its chapters and its outline
        newest.performItemClick(null, 1, 0);
        // Position 1 opens Store tour, the first title, so position 0 is a non-course row. Opening
        // the course raises its click_num from 0 to 1.
        Activity detail = mApp.next(reco);
        ListView catalog = (ListView) AppDriver.view(detail, "course_catalog_listview");
        AppDriver.waitFor("the chapters", () -> catalog.getChildCount() == 1);
        assertEquals(1, mStore.find("sb_courses", "id", mTour.get("id")).getInt("click_num"));
        // The chapter title is prefixed with its order plus one, so order 0 shows as "1.".
        assertEquals("1. Store tour", text(catalog.getChildAt(0), R.id.child_chapter_title));
        AppDriver.waitFor("the outline", () -> text(detail.getWindow().getDecorView(), R.id.outline_name).equals("Store tour"));

        // the chapter opens its pages; read to the end, the progress is stored and the catalog shows it done
        catalog.getChildAt(0).findViewById(R.id.child_chapter_layout).performClick();
        // The chapter's screen is built by hand from the started intent. Moving to page index 2
        // and then running pause, stop and destroy must report the chapter as fully read.
        AppDriver.waitFor("the pages screen", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ActivityController<MPSPDFImgPager> pages = Robolectric.buildActivity(MPSPDFImgPager.class, intent).setup().visible();
        ((ViewPager) AppDriver.view(pages.get(), "view_pager")).setCurrentItem(2);
        pages.pause().stop().destroy();
        // The progress reaches the server first. The wait after it checks that the catalog row was
        // redrawn with the full-progress icon.
        AppDriver.waitFor("the progress", () -> ratio(mTour) == 100);
        AppDriver.waitFor("the catalog refreshed", () -> ratioIcon(catalog) == R.drawable.ic_v4_sb_ratio_100);

        // the study history (second tab of History on the home) lists it as finished
        AppDriver.click(mMain, "lenovo_history");
        // History's second fragment holds the study list. Its row at child 1 is the course,
        // because child 0 is not a course row.
        Activity history = mApp.next(mMain);
        AppDriver.click(history, "tv_recommend");
        Fragment tab = ((FragmentActivity) history).getSupportFragmentManager().getFragments().get(1);
        ListView studied = ((PullToRefreshListView) tab.getView().findViewById(R.id.refresh_listview)).getRefreshableView();
        AppDriver.waitFor("the study history", () -> titles(studied).size() == 1);
        assertEquals("Store tour", titles(studied).get(0));
        assertEquals("Finished", text(studied.getChildAt(1), R.id.tv_course));
    }

    @Test
    public void aCourseCollectedThenRemovedInBulk() throws Exception {
        Activity reco = recommended();
        ListView newest = list(reco, true);
        newest.performItemClick(null, 1, 0);
        Activity detail = mApp.next(reco);
        ListView catalog = (ListView) AppDriver.view(detail, "course_catalog_listview");
        AppDriver.waitFor("the chapters", () -> catalog.getChildCount() == 1);
        // The first tap collects Store tour, which the toast and the active icon confirm.
        AppDriver.click(detail, "titlebar_right_btn");
        AppDriver.waitFor("the collect reply", () -> "Added to your collection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_v4_sb_favorite_active, icon((ImageView) AppDriver.view(detail, "titlebar_right_btn")));
        detail.finish();
        // Position 2 is the second title, Retail basics.
        newest.performItemClick(null, 2, 0);
        Activity second = mApp.next(reco);
        AppDriver.waitFor("the second detail", () -> ((ListView) AppDriver.view(second, "course_catalog_listview")).getChildCount() == 1);
        // Recording the toast count means only a new toast ends the wait, and not the earlier
        // "Added" one.
        final int toasts = ShadowToast.shownToastCount();
        AppDriver.click(second, "titlebar_right_btn");
        // the screen has the reply (its toast), not only the server
        AppDriver.waitFor("the second collect", () -> ShadowToast.shownToastCount() > toasts && collected(mBasics));
        // a second tap takes it back out, a third collects it again
        AppDriver.click(second, "titlebar_right_btn");
        AppDriver.waitFor("the uncollect", () -> "Removed from your collection".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(collected(mBasics));
        AppDriver.click(second, "titlebar_right_btn");
        AppDriver.waitFor("the collect again", () -> collected(mBasics));
        // Store tour stays collected while Retail basics is toggled out and back in.
        assertTrue(collected(mTour));

        AppDriver.click(reco, "tv_love");
        Activity box = mApp.next(reco);
        ListView rows = ((PullToRefreshListView) AppDriver.view(box, "refresh_listview")).getRefreshableView();
        // The collection lists both courses, Retail basics first.
        AppDriver.waitFor("the collection", () -> titles(rows).size() == 2);
        assertEquals("[Retail basics, Store tour]", titles(rows).toString());
        // In edit mode, each checked row raises the number in Remove(n). Selecting all gives 2,
        // and tapping Remove deletes both.
        AppDriver.click(box, "tv_edit");
        rows.performItemClick(null, 1, 0);
        assertEquals("Remove(1)", ((TextView) AppDriver.view(box, "tv_check")).getText().toString());
        AppDriver.click(box, "tv_all");
        assertEquals("Remove(2)", ((TextView) AppDriver.view(box, "tv_check")).getText().toString());
        AppDriver.click(box, "tv_check");
        // An empty collection shows the empty view and hides the edit button.
        AppDriver.waitFor("the emptied collection", () -> AppDriver.view(box, "ll_empty").getVisibility() == View.VISIBLE);
        assertEquals(0, titles(rows).size());
        assertFalse(collected(mTour));
        assertFalse(collected(mBasics));
        assertEquals(View.GONE, AppDriver.view(box, "tv_edit").getVisibility());
    }

    @Test
    public void searchByCategoryAndTextAndTheNoMatchState() throws Exception {
        Activity reco = recommended();
        AppDriver.click(reco, "tv_search");
        Activity search = mApp.next(reco);
        ExpandableListView groups = (ExpandableListView) AppDriver.view(search, "lv_fenlei");
        // Only the two top categories are laid out before anything is expanded.
        AppDriver.waitFor("the categories", () -> groups.getChildCount() == 2);
        assertEquals("Product training", text(groups.getChildAt(0), R.id.itemText));
        // a category with sub-categories opens into "All" and them; a sub-category lists its courses
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        // After expanding the first group, its "All" entry is child 1 and its sub-categories
        // follow, so Phones is child 2.
        AppDriver.pass(100);
        assertEquals("Phones", text(groups.getChildAt(2), R.id.itemText));
        groups.performItemClick(groups.getChildAt(2), 2, 0);
        Activity phones = mApp.next(search);
        ListView found = (ListView) AppDriver.view(phones, "lv_search");
        AppDriver.waitFor("the category's courses", () -> titles(found).size() == 2);
        // The title carries the count of category 22's courses, so two courses give "Phones(2)".
        assertEquals("Phones(2)", ((TextView) AppDriver.view(phones, "tv_title")).getText().toString());
        assertEquals("[Store tour, Meet the new phone]", titles(found).toString());

        AppDriver.click(search, "sb_search_input");
        // A text search for "basics" matches only Retail basics, and the title reports 1.
        AppDriver.type(search, "sb_search_input", "basics");
        AppDriver.click(search, "img_search");
        TextView title = (TextView) AppDriver.view(search, "tv_search_title");
        ListView results = (ListView) AppDriver.view(search, "lv_search");
        AppDriver.waitFor("the results", () -> title.getText().toString().equals("1 courses found"));
        assertEquals("[Retail basics]", titles(results).toString());

        // A term that matches nothing leaves the list empty and the title at 0.
        AppDriver.type(search, "sb_search_input", "tablet");
        AppDriver.click(search, "img_search");
        AppDriver.waitFor("no results", () -> title.getText().toString().equals("0 courses found"));
        assertEquals(0, titles(results).size());
    }

    @Test
    public void theSearchTitleKeepsTheTotalWhenMoreResultsLoad() throws Exception {
        // Twenty-three more courses match "store tour", which with Store tour makes the 24 in the
        // title.
        for (int i = 1; i <= 23; i++) {
            open("Store tour part " + i, "", 22, "2024-08-01 09:00:00", 0);
        }
        Activity reco = recommended();
        AppDriver.click(reco, "tv_search");
        Activity search = mApp.next(reco);
        AppDriver.click(search, "sb_search_input");
        AppDriver.type(search, "sb_search_input", "store tour");
        AppDriver.click(search, "img_search");
        TextView title = (TextView) AppDriver.view(search, "tv_search_title");
        ListView results = (ListView) AppDriver.view(search, "lv_search");
        AppDriver.waitFor("the first page", () -> title.getText().length() > 0);
        assertEquals("24 courses found", title.getText().toString());
        // the end of the list in view loads the next page, of the same total
        results.setSelection(results.getAdapter().getCount() - 1);
        // More than 21 rows means a further page arrived. The title must still show the full total
        // of 24, not the number of rows loaded.
        AppDriver.waitFor("the second page", () -> results.getAdapter().getCount() > 21);
        assertEquals("24 courses found", title.getText().toString());
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** The learner on the Lenovo home opens Recommended; returns it once both lists have loaded. */
    private Activity recommended() throws Exception {
        // Kept in mMain so a test can return to the home screen for History.
        mMain = mApp.logIn("learner", "Learn2024!");
        AppDriver.click(mMain, "lenovo_recommended");
        final Activity reco = mApp.next(mMain);
        assertTrue(reco instanceof LenovoRecommendPager);
        // Both lists are non-empty only after their server replies, so callers can read them at
        // once.
        AppDriver.waitFor("both lists", () -> titles(list(reco, true)).size() > 0 && titles(list(reco, false)).size() > 0);
        return reco;
    }

    /** The list of the "newest" or the "most clicked" page. */
    private static ListView list(Activity reco, boolean newest) {
        // The two pages are told apart by their mIsNews argument. Fragments with no view yet are
        // skipped.
        for (Fragment f : ((FragmentActivity) reco).getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getBoolean("mIsNews") == newest && f.getView() != null) {
                return ((PullToRefreshListView) f.getView().findViewById(R.id.refresh_listview)).getRefreshableView();
            }
        }
        throw new AssertionError("no list");
    }

    /** The course titles the list shows, top down. */
    private static List<String> titles(ListView list) {
        // The pause lets a pending layout finish before the children are read.
        AppDriver.pass(100);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.tv_title);
            // Rows without tv_title, such as headers, and rows that are not visible are left out.
            if (title != null && list.getChildAt(i).getVisibility() == View.VISIBLE) {
                out.add(((TextView) title).getText().toString());
            }
        }
        return out;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(ImageView view) {
        // Gives the resource id that the shown drawable was created from, so it can be compared
        // with R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int ratioIcon(ListView catalog) {
        // Reads the icon of the catalog's first row, once pending layout has finished.
        AppDriver.pass(100);
        return icon((ImageView) catalog.getChildAt(0).findViewById(R.id.child_chapter_ratio));
    }

    /** The learner's record of a course as the server keeps it. */
    private JSONObject record(JSONObject course) throws Exception {
        // Holding the store's lock keeps code that locks the same store from changing the table
        // during the scan.
        synchronized (mStore) {
            JSONArray all = mStore.table("sb_records");
            for (int i = 0; i < all.length(); i++) {
                // Comparing the ids as strings matches them whether they are stored as numbers or
                // as text.
                if (all.getJSONObject(i).optString("course").equals(course.optString("id"))) {
                    return all.getJSONObject(i);
                }
            }
        }
        // null means the learner has no record for this course yet.
        return null;
    }

    private boolean collected(JSONObject course) throws Exception {
        JSONObject record = record(course);
        // A record without is_collect counts as not collected, because optInt returns 0.
        return record != null && record.optInt("is_collect") == 1;
    }

    private int ratio(JSONObject course) throws Exception {
        JSONObject record = record(course);
        // -1 marks a missing record. The key "0" matches the order of the course's single chapter.
        return record == null ? -1 : record.getJSONObject("ratios").optInt("0");
    }
}
