/*
 * Holds the part of a search screen shared by its subclasses. A subclass sets its content view and
 * then calls initSearchViews with its view ids, and supplies the adapter, the search URL and the
 * item opening through the abstract hooks. A search flows from the editor action through doSearch
 * to getSearchDatas, which replaces mListDatas with the first page. After that, each idle scroll
 * with the last row in view calls loadMoreDatas, which appends the page at mNextUrl. The scroll
 * check and both load callbacks share mNextUrl, mIsLoading and the footer's visibility, and the
 * adapter reads the same mListDatas that the callbacks fill.
 */
package com.ralrano.model.zhiliao;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索页的公共部分, shared by MPSHomeSearchPager and MPSZhiLiaoSearchPager: the keyboard's search key
 * searches the trimmed input, the results come in pages ("results", with the next page at
 * "next") and a tap opens a result. The cancel button closes the screen; the ask button opens
 * MPSSendQuestionPager with the searched text as the title of the new question.
 */
public abstract class MPSBaseSearchPager extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener {

    private EditText mSearchInput;
    private TextView mCancelBtn;
    private ListView mListView;
    private View mFooterView;
    private View mEmptyView;
    private TextView mAskBtn;

    /**
     * Built once by the subclass; it must read mListDatas, because the callbacks change that list
     * in place and then call notifyDataSetChanged.
     */
    private BaseAdapter mAdapter;
    /**
     * Never replaced, only cleared and appended to, so the adapter's reference stays valid.
     */
    protected List<JSONObject> mListDatas = new ArrayList<JSONObject>();

    /**
     * Set in initSearchViews, so it stays null until a subclass calls it.
     */
    protected VolleyRequestHelper mRequestHelper;
    protected MPSWaitDialog mDialog;

    /**
     * The text of the last search sent.
     */
    protected String mKeyword;
    /**
     * The "next" of the last page received, replaced by every page; it can be empty or the text
     * "null" when there are no more pages.
     */
    private String mNextUrl;
    /**
     * True from the scroll check that starts a next-page load until that load answers, so the load
     * is not started twice.
     */
    private boolean mIsLoading;
    /**
     * Written by onScroll and read only when scrolling stops.
     */
    private boolean mLastItemVisible;

    /** The list's adapter over mListDatas (mRequestHelper is set by then). */
    protected abstract BaseAdapter newAdapter();

    /** The first page of the search for the URL-encoded query. */
    protected abstract String getSearchUrl(String query);

    /** Opens a tapped result. */
    protected abstract void openItem(JSONObject item);

    /** Shown when the search box is empty. */
    protected abstract int getEmptyInputTipId();

    /** Shown when the search fails. */
    protected abstract int getSearchFailedTipId();

    /**
     * Called once the first page of a search is shown.
     */
    protected void onSearchDone() {
    }

    /**
     * Sets up the screen from its views: the search box, the cancel button, the result list, the
     * view shown when nothing is found and the ask button.
     */
    protected void initSearchViews(int inputId, int cancelId, int listId, int emptyId, int askId) {
        // Tagged with the TAG of the screen shown.
        mRequestHelper = AppConfig.getRequestHelper(getClass().getSimpleName());
        // Cancelling the dialog cancels the pending search through the helper.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mSearchInput = (EditText) findViewById(inputId);
        mCancelBtn = (TextView) findViewById(cancelId);
        mListView = (ListView) findViewById(listId);
        mEmptyView = findViewById(emptyId);
        mAskBtn = (TextView) findViewById(askId);

        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key, or Enter on a hardware keyboard, starts the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    doSearch();
                    // Returning true marks the action handled, so the keyboard does nothing more
                    // with it.
                    return true;
                }
                return false;
            }
        });

        // The footer stays hidden until a next page is being loaded.
        mFooterView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        // The footer is not selectable and carries no data object. It is added before setAdapter,
        // which older Android versions require.
        mListView.addFooterView(mFooterView, null, false);
        mAdapter = newAdapter();
        mListView.setAdapter(mAdapter);
        // This activity's scroll callbacks drive the paging.
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!GKUtils.isFastDoubleClick()) {
                    // For the footer row this item is not a JSONObject, so tapping it opens
                    // nothing.
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof JSONObject) {
                        openItem((JSONObject) item);
                    }
                }
            }
        });

        mCancelBtn.setOnClickListener(this);
        mAskBtn.setOnClickListener(this);
    }

    /**
     * Searches the trimmed input; empty input only shows the tip.
     */
    private void doSearch() {
        // For example, "  phone " becomes "phone", and input of only spaces shows the empty-input
        // tip.
        String text = mSearchInput.getText().toString().trim();
        if (GeneralTools.isEmpty(text)) {
            GeneralTools.showToast(this, getEmptyInputTipId());
            return;
        }
        hideKeyboard();
        // Set only after the empty check, so an empty attempt keeps the previous keyword.
        mKeyword = text;
        getSearchDatas(true);
    }

    /**
     * Loads the first page for mKeyword and replaces the list.
     */
    protected void getSearchDatas(boolean showDialog) {
        // Protected with a flag, so subclasses can reload the current keyword without the dialog.
        if (showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    mNextUrl = response.optString("next");
                    // Cleared only once a reply arrives, so the old results stay visible while the
                    // request is in flight.
                    mListDatas.clear();
                    addResults(response);
                    // Resetting the paging state here lets the new search page on from its own
                    // "next".
                    mIsLoading = false;
                    mFooterView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(mListDatas.isEmpty() ? View.VISIBLE : View.GONE);
                    // Runs before notifyDataSetChanged, so a subclass can act on the new data
                    // before the list redraws.
                    onSearchDone();
                    mAdapter.notifyDataSetChanged();
                    if (!mListDatas.isEmpty()) {
                        // Jumps back to the top, as the new results replace the old list.
                        mListView.setSelection(0);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 or 403 shows the token-expired alert instead of the search-failed tip;
                    // every other error shows the tip.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSBaseSearchPager.this);
                        return;
                    }
                }
                GeneralTools.showToast(MPSBaseSearchPager.this, getSearchFailedTipId());
            }
        };
        String query = mKeyword;
        try {
            // Spaces and non-ASCII text must survive in the q parameter.
            query = URLEncoder.encode(mKeyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // For example, the keyword "a b" reaches getSearchUrl as "a+b".
        mRequestHelper.getJSONObject4Get(getSearchUrl(query), 180000, true, success, error);
    }

    /**
     * Appends the page at the server's "next" link; only called from the idle-scroll check.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    mNextUrl = response.optString("next");
                    addResults(response);
                    mAdapter.notifyDataSetChanged();
                }
                // Reset even when the response is null, so the next idle scroll at the bottom can
                // try again.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                // Other errors end silently. mNextUrl is unchanged, so the next idle scroll at the
                // bottom retries the same page.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSBaseSearchPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
    }

    /**
     * Appends the objects of the page's "results".
     */
    private void addResults(JSONObject response) {
        // Entries that are not JSON objects are skipped, so the list can be shorter than the page.
        JSONArray jsonArr = response.optJSONArray("results");
        if (jsonArr != null) {
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.optJSONObject(i);
                if (jsonObj != null) {
                    mListDatas.add(jsonObj);
                }
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // The window token comes from the search box, which holds the keyboard's focus.
            manager.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Quick repeated taps on either button are ignored.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mCancelBtn) {
            // The keyboard is hidden before the screen closes.
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mAskBtn) {
            // The searched text becomes the title of the new question.
            Intent intent = new Intent(this, MPSSendQuestionPager.class);
            // Before the first search this extra is null.
            intent.putExtra("keywords", mKeyword);
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes with the same transition as the cancel button, but does not hide the keyboard
        // first.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging is only checked when scrolling stops with the last row in view, not during the
        // scroll.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible) {
            // "next" may be JSON null, which optString returns as the text "null".
            boolean hasMore = !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl);
            // For example, if "next" holds a URL and no load is running, the footer shows and that
            // page loads; if "next" is "null", the footer is hidden.
            if (hasMore && !mIsLoading) {
                mIsLoading = true;
                mFooterView.setVisibility(View.VISIBLE);
                loadMoreDatas();
            } else if (!hasMore) {
                mFooterView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // The footer counts as a row. For example, with firstVisibleItem 5, 6 visible rows and 11
        // in total, 5 + 6 ≥ 11 marks the end as visible; with 0 rows in total it is always false.
        mLastItemVisible = totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount;
    }
}
