/*
 * Drives the home search screen through AppDriver against the backend that BackendServer starts
 * before each test, and checks requests in the Store's call log. The search helper types a query
 * and fires the keyboard's search action. It then waits for a new search/ request and reads "type:
 * title" lines from the result list's adapter. The open helper taps a visible row and returns the
 * Intent it started. The one test chains these steps: a blank query, hits of several types (news,
 * course, question, notice) each opened in turn, and finally a query with no hits that offers to
 * ask a question.
 */
package com.ralrano.model.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.model.zhiliao.MPSSendQuestionPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.Store;

/** The home search finds, by the typed text, what the learner can see, and opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    /** Types the text and presses the keyboard's search key; returns the titles of the results listed. */
    private String search(Activity search, String text) throws Exception {
        // Remembers the log length, so the wait below matches only a request made by this search
        // and not an earlier one.
        int calls = mStore.calls.size();
        // Clears toasts, so a caller reading the latest toast sees only one raised by this query.
        ShadowToast.reset();
        TextView input = (TextView) AppDriver.view(search, "home_search_input");
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query that is blank after trimming sends no request, so there is nothing to wait for.
        // Callers get null here, never the empty string.
        if (text.trim().isEmpty()) {
            return null;
        }
        // Only the first call logged after the remembered length is checked for search/. If
        // another request lands first, the wait keeps polling.
        AppDriver.waitFor("the results", () -> mStore.calls.size() > calls && mStore.calls.get(calls).contains("search/"));
        // A logged request does not mean its reply has reached the list, so a short real sleep and
        // an AppDriver.pass run before the list is read.
        Thread.sleep(200);
        AppDriver.pass(300);
        StringBuilder titles = new StringBuilder();
        ListView list = list(search);
        // Walks adapter items rather than child views, so rows scrolled off screen are included,
        // and items that are not JSONObjects are skipped. A hit with type "course" and no name but
        // a title gives "course: " plus the title and a newline. No hits give "".
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof org.json.JSONObject) {
                org.json.JSONObject hit = (org.json.JSONObject) item;
                titles.append(hit.optString("type")).append(": ").append(hit.optString("name", hit.optString("title"))).append('\n');
            }
        }
        return titles.toString();
    }

    private static ListView list(Activity search) {
        return (ListView) AppDriver.view(search, "home_search_list");
    }

    /** Taps the result showing the text; returns the screen it starts. */
    private Intent open(Activity search, String text) {
        ListView list = list(search);
        // Only laid-out rows are scanned, so the text must be on screen. Child index i maps to
        // adapter position getFirstVisiblePosition() + i for the click.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                AppDriver.pass(600);
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                AppDriver.pass(100);
                // getNextStartedActivity removes the intent it returns, so each call sees only
                // what started since the last read. It yields null if the tap has not started
                // anything yet.
                return Shadows.shadowOf(search).getNextStartedActivity();
            }
        }
        throw new AssertionError("no result " + text);
    }

    @Test
    public void searchFindsWhatTheLearnerSeesAndOpensIt() throws Exception {
        Activity main = mApp.logIn("learner", "Learn2024!");
        AppDriver.click(main, "lenovo_search");
        Activity search = mApp.next(main);
        assertTrue(search instanceof MPSHomeSearchPager);

        // For whitespace only, the expected result is a toast, and no search/ request anywhere in
        // the whole log.
        search(search, "   ");
        assertEquals("Please enter a keyword to search", ShadowToast.getTextOfLatestToast());
        assertFalse(mStore.calls.toString().contains("search/"));

        // news, the learner's course and a question, each by its own words
        String found = search(search, "new");
        assertTrue(found.contains("news: ThinkPad X1 Carbon: the new generation"));
        assertTrue(found.contains("course: Meet the new phone"));
        assertFalse(found.contains("Quarterly results"));
        // Opening a hit must leave the result list as it was, which is why another hit is still
        // looked for afterwards.
        Intent article = open(search, "A new service centre");
        assertTrue(AppDriver.texts(list(search)).contains("Meet the new phone"));
        assertEquals(MPSNewsDetailPager.class.getName(), article.getComponent().getClassName());
        assertEquals(402, article.getIntExtra("news_id", 0));

        // The lower-case query must match the upper-case title, and questions come back under the
        // type "plane".
        assertTrue(search(search, "bios").contains("plane: How do I reset the BIOS password"));
        Intent question = open(search, "BIOS");
        assertEquals(MPSZhiLiaoDetailPager.class.getName(), question.getComponent().getClassName());
        assertEquals(701, question.getIntExtra(MPSZhiLiaoDetailPager.RECEIVE_ID, 0));

        assertTrue(search(search, "opening hours").contains("notice: Launch day opening hours"));
        // The one-element array lets the lambda assign to it. open may return null here, and the
        // wait re-reads the next started activity until one appears.
        Intent[] notice = {open(search, "Launch day")};
        // the notice is fetched under its task first
        AppDriver.waitFor("the notice", () -> notice[0] != null
                || (notice[0] = Shadows.shadowOf(search).getNextStartedActivity()) != null);
        assertEquals(ActionNoticePager.class.getName(), notice[0].getComponent().getClassName());
        // The notice id travels as a string, while news_id and RECEIVE_ID above are ints.
        assertEquals("321", notice[0].getStringExtra("notice_id"));
        assertTrue(mStore.calls.contains("GET v1 survey/notice/321/ 200"));

        // a question asked of a group the learner is not in is not found: he is offered to ask it
        assertEquals("", search(search, "service desk rota"));
        assertEquals(View.VISIBLE, AppDriver.view(search, "home_search_empty_layout").getVisibility());
        AppDriver.click(search, "home_search_ask_btn");
        Intent ask = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(MPSSendQuestionPager.class.getName(), ask.getComponent().getClassName());
        assertEquals("service desk rota", ask.getStringExtra("keywords"));
    }
}
