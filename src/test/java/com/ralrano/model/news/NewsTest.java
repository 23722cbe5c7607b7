/*
 * Drives the news screens against the backend from BackendServer.start and checks both what the
 * screens show and what the store recorded. Each test starts the server through startServer, which
 * also adds two news categories once. openNews reaches the news list from the main screen, and
 * openArticle opens an article directly by id. The helpers tapRow, list, text and inDialog find
 * views by resource name and simulate taps. The steps must run in order, because mApp.next returns
 * the screen that the previous screen started.
 */
package com.ralrano.model.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.main.MPSNewsPager;
import com.ralrano.views.ActNoticeWriteDialog;
import com.ralrano.views.SharedDialog;

import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;
import standin.Store;

/** News by category with headlines, an article liked, commented and shared; the comment rules. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * The backend's tables and call log. Each startServer call replaces it, and the assertions
     * read it to see what the app sent.
     */
    private Store mStore;
    /**
     * Logs the learner in and hands over each newly started screen. Every helper and step of one
     * test shares it.
     */
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        // The returned store is the one the app talks to, so rows added to it below are visible to
        // the app.
        mStore = BackendServer.start();
        // the news categories, as an administrator sets them up
        if (mStore.find("categories", "id", 41) == null) {
            // The check on id 41 adds the two rows only when that category is absent, so the
            // categories are never duplicated. Both rows have an empty parent.
            mStore.table("categories")
                    .put(new JSONObject().put("id", 41).put("name", "Products").put("content_type", "news").put("parent", ""))
                    .put(new JSONObject().put("id", 42).put("name", "Company").put("content_type", "news").put("parent", ""));
        }
    }

    /** From the main screen's "more" icon to the news list, once it is shown. */
    private Activity openNews() throws Exception {
        // next reads the activity that the main screen started, so the click on news_more must
        // come after login.
        Activity main = mApp.logIn("learner", "Learn2024!");
        AppDriver.click(main, "news_more");
        Activity news = mApp.next(main);
        assertTrue(news instanceof MPSNewsPager);
        // Waiting for a known headline ensures the server's list has arrived before the caller
        // reads the screen.
        AppDriver.waitFor("the news list", () -> AppDriver.screen(news).contains("Yoga tablets"));
        return news;
    }

    /** Taps the row of a list that shows the text. */
    static void tapRow(ListView list, String text) {
        // The pause lets pending layout finish, so the list's child views exist before they are
        // searched.
        AppDriver.pass(600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppDriver.texts(row).contains(text)) {
                // Children cover only the visible rows, so the adapter position is the first
                // visible position plus the child index. For example, first visible 3 and child 2
                // give position 5.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                AppDriver.pass(100);
                return;
            }
        }
        // Only rows that are laid out are searched. A row scrolled out of view fails here instead
        // of being scrolled to.
        throw new AssertionError("no row " + text);
    }

    private static ListView list(Activity activity, String id) {
        // The pull-to-refresh widget wraps the actual ListView, which getRefreshableView returns.
        return ((PullToRefreshListView) AppDriver.view(activity, id)).getRefreshableView();
    }

    private static String text(Activity activity, String id) {
        return ((TextView) AppDriver.view(activity, id)).getText().toString();
    }

    private static View inDialog(Dialog dialog, String id) {
        // The dialog's views are resolved by name through getIdentifier in the app's own package.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id",
                dialog.getContext().getPackageName()));
    }

    @Test
    public void newsByCategoryAndAnArticleLikedCommentedAndShared() throws Exception {
        Activity news = openNews();
        // the headline leads the list in its header and is not listed again
        assertEquals("ThinkPad X1 Carbon: the new generation", text(news, "header_title"));
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences. Exactly one is required.
        assertEquals(1, AppDriver.texts(list(news, "news_all_listview")).split("ThinkPad X1 Carbon", -1).length - 1);

        // Choosing a category from the dropdown loads that category's list. That list must then
        // exclude news of the other category, and the button must show the category's name.
        AppDriver.click(news, "news_title_dropdown_btn");
        tapRow(((PullToRefreshExpandableListView) AppDriver.view(news, "refreshCategoryList")).getRefreshableView(),
                "Products");
        // The wait targets an item known to belong to the category, so the list has been replaced
        // before it is read.
        AppDriver.waitFor("the category list", () -> AppDriver.texts(list(news, "news_category_listview")).contains("Legion"));
        String products = AppDriver.texts(list(news, "news_category_listview"));
        assertTrue(products.contains("ThinkPad X1 Carbon") && !products.contains("Quarterly results"));
        assertEquals("Products", text(news, "news_title_dropdown_btn"));

        // Tapping the row opens the article screen, which next then returns.
        tapRow(list(news, "news_category_listview"), "Yoga tablets");
        Activity article = mApp.next(news);
        AppDriver.waitFor("the article", () -> text(article, "news_title").startsWith("Yoga tablets"));
        // The same record object is read again after each later action, so these checks expect the
        // server to update it in place.
        JSONObject record = mStore.find("news", "id", 403);
        assertEquals(36, record.getInt("click_times"));

        // The like button toggles. The first tap raises the count from 1 to 2, and the second tap
        // takes it back to 1, on screen and in praise_num alike.
        AppDriver.click(article, "news_praise_btn");
        AppDriver.waitFor("the like", () -> "2".equals(text(article, "news_praise_count")));
        assertEquals(2, record.getInt("praise_num"));
        AppDriver.click(article, "news_praise_btn");
        AppDriver.waitFor("the like withdrawn", () -> "1".equals(text(article, "news_praise_count")));
        assertEquals(1, record.getInt("praise_num"));

        // The bottom bar opens the write dialog. Posting from it must raise both the article's
        // comment counter and comment_num to 1.
        AppDriver.click(article, "news_edit_bottom_layout");
        Dialog write = ShadowDialog.getLatestDialog();
        assertTrue(write instanceof ActNoticeWriteDialog);
        ((TextView) inDialog(write, "dialog_input_edit")).setText("Very useful, thanks");
        AppDriver.pass(600);
        inDialog(write, "dialog_done_btn").performClick();
        AppDriver.waitFor("the comment", () -> "1".equals(text(article, "news_comment_count")));
        assertEquals(1, record.getInt("comment_num"));

        // The comment screen must list the new text together with the author's display name, under
        // a singular count title.
        AppDriver.click(article, "news_comment_btn");
        Activity comments = mApp.next(article);
        AppDriver.waitFor("the comments", () -> AppDriver.texts(list(comments, "news_comment_list")).contains("Very useful, thanks"));
        assertTrue(AppDriver.texts(list(comments, "news_comment_list")).contains("Lee Learner"));
        assertEquals("1 comment", text(comments, "news_comment_title"));

        // Share opens a dialog titled with the article's full title.
        AppDriver.click(article, "news_share_btn");
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof SharedDialog && share.isShowing());
        assertEquals("Yoga tablets: battery care tips", ((TextView) inDialog(share, "shareTitle")).getText().toString());
    }

    /** An article opened by its id, as a push notification opens it. */
    private Activity openArticle(int id) throws Exception {
        // Starting MPSNewsDetailPager with the news_id extra skips the list. The wait ends as soon
        // as any title has loaded.
        Activity article = mApp.start(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                MPSNewsDetailPager.class).putExtra("news_id", id));
        AppDriver.waitFor("the article", () -> !text(article, "news_title").isEmpty());
        return article;
    }

    @Test
    public void closedArticlesTakeNoCommentsAndAnEmptyCommentIsNotSent() throws Exception {
        // The login comes first, and its main screen is not used further.
        mApp.logIn("learner", "Learn2024!");
        // Article 404 does not allow comments: the like, comment and write controls are gone,
        // while share stays visible.
        Activity closed = openArticle(404);
        for (String id : new String[] {"news_praise_btn", "news_comment_btn", "news_edit_bottom_layout"}) {
            assertEquals(id, View.GONE, AppDriver.view(closed, id).getVisibility());
        }
        assertEquals(View.VISIBLE, AppDriver.view(closed, "news_share_btn").getVisibility());

        // Article 402 takes comments, but its share button is hidden.
        Activity article = openArticle(402);
        assertEquals(View.GONE, AppDriver.view(article, "news_share_btn").getVisibility());
        AppDriver.click(article, "news_edit_bottom_layout");
        Dialog write = ShadowDialog.getLatestDialog();
        TextView input = (TextView) inDialog(write, "dialog_input_edit");
        // Done is enabled only while the text has non-space characters, so blank, then text, then
        // empty input turn it off, on and off.
        input.setText("   ");
        assertFalse(inDialog(write, "dialog_done_btn").isEnabled());
        input.setText("Good to know");
        assertTrue(inDialog(write, "dialog_done_btn").isEnabled());
        input.setText("");
        assertFalse(inDialog(write, "dialog_done_btn").isEnabled());
        // Nothing was posted, so the comments table still holds only its one row.
        assertFalse(mStore.calls.toString().contains("POST v1 news/comment/"));
        assertEquals(1, mStore.table("news_comments").length()); // the seeded one only
    }

    @Test
    public void aLongCategoryIsPagedByNext() throws Exception {
        // Twelve notes are added to category 42, each with its own day, so the newest-first order
        // is fixed. The waits below expect ten rows on the first page and fifteen in all.
        for (int i = 1; i <= 12; i++) {
            mStore.table("news").put(new JSONObject().put("id", 420 + i).put("name", "Company note " + i)
                    .put("category", 42).put("category_name", "Company").put("content", "<p>Note.</p>")
                    .put("is_headliner", false).put("create_time", String.format("2024-04-%02dT09:00:00.000", i))
                    .put("release_time", String.format("2024-04-%02dT09:00:00.000", i)).put("is_comment", true)
                    .put("share_able", 1));
        }
        Activity news = openNews();
        AppDriver.click(news, "news_title_dropdown_btn");
        tapRow(((PullToRefreshExpandableListView) AppDriver.view(news, "refreshCategoryList")).getRefreshableView(),
                "Company");
        ListView list = list(news, "news_category_listview");
        // the first page: ten of the fifteen, newest first
        AppDriver.waitFor("the first page", () -> list.getAdapter().getCount() >= 10);
        // The outer adapter's count includes header and footer views, so the wrapped adapter gives
        // the number of news rows.
        assertEquals(10, ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        // Selecting the last position scrolls to the end of the list, which loads the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppDriver.waitFor("the next page", () -> ((android.widget.HeaderViewListAdapter) list.getAdapter())
                .getWrappedAdapter().getCount() == 15);
        // The call log shows that the further page came from the mobile news endpoint with status
        // 200.
        assertTrue(mStore.calls.toString().contains("GET v1 news/mobile/ 200"));
        // Scrolling to the end again must not break the list. The oldest note must be shown, and
        // the newline after "1" keeps notes 10 to 12 from matching.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppDriver.pass(500);
        assertTrue(AppDriver.texts(list).contains("Company note 1\n"));
    }
}
