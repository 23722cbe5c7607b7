/*
 * Shows a course category tree loaded from the server, plus a search mode whose results load page
 * by page as the user scrolls. onCreate builds the views and requests the categories. Tapping the
 * input field swaps the category layout for the search layout, the search icon runs a first-page
 * query, and reaching the bottom of the list follows the "next" URL of the last response. A group
 * without children, or any child row, opens SBCategoryPager; a search hit opens
 * SBCourseDetailPager with that row's JSON. mNextUrl and mLoadingMore link the first-page and
 * load-more requests, and cancelling the shared wait dialog aborts whichever request is running.
 */
package com.ralrano.model.openclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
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

public class SBSearchMainPager extends BaseActivity implements View.OnClickListener, OnTaskRefreshListener {

    public static final String TAG = SBSearchMainPager.class.getSimpleName();
    /**
     * Class-wide proxy for OnTaskRefreshListener. initViews adds this screen and onDestroy calls
     * removeAllListeners, so while the screen is alive a refresh fired through the proxy reaches
     * onTaskRefresh and repeats the current search.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);

    private RelativeLayout mRootView;
    private Button mRefesh;
    private View mEmptyRootView;
    private EditText mSearchEditText;
    private RelativeLayout mSearch_layout;
    private RelativeLayout mCategory_layout;
    private TextView mSearch_title;
    private ImageView mSearchQuit;
    private ImageView mSearchIcon;
    private ImageView mBackImg;
    private ExpandableListView mCategoryList;
    /**
     * Category groups as returned in "results"; each may hold a "children" array. Group positions
     * in the expandable list index straight into this list.
     */
    private List<JSONObject> mList = new ArrayList<JSONObject>();
    private SBCategoryListAdapter mCategoryAdapter;
    private ListView mSearchList;
    /**
     * Rows shown by mSearchAdapter. A first-page search replaces them, a load-more appends to
     * them, and leaving or restarting search empties them; each change is followed by
     * notifyDataSetChanged.
     */
    private List<JSONObject> mSearchListDatas;
    private SBCourseListAdapter mSearchAdapter;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    /**
     * URL of the next result page from the last search response. It is empty when no search has
     * run or after a reset, and it becomes the text "null" when the server sends JSON null,
     * because optString turns null into that string; onScroll treats both as the end of the
     * results.
     */
    private String mNextUrl = "";
    /**
     * Footer under the search list, made visible only while another page is being requested.
     */
    private LinearLayout mFooterView;
    /**
     * Total hit count from the last response's "count", shown in the result title; it can exceed
     * the number of rows loaded so far.
     */
    private int searchCount = 0;
    /**
     * Set while a load-more request is in flight, so repeated onScroll calls at the bottom send
     * only one request. It is cleared on success, on error and when the dialog is cancelled.
     */
    private boolean mLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sb_search_main);
        // initViews must run first, because getCategoryListDatas uses the dialog, request helper
        // and adapter it creates.
        initViews();
        getCategoryListDatas();
    }

    private void initViews() {
        // Registers this screen with the static proxy so onTaskRefresh can be triggered from
        // elsewhere; onDestroy undoes this.
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // One wait dialog serves every request. Cancelling it cancels this helper's requests and
        // resets mLoadingMore; without the reset, a cancelled load-more would leave the flag set
        // and paging would never resume.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            public void onCancel() {
                mRequestHelper.cancelRequest();
                mLoadingMore = false;
            }
        });
        mEmptyRootView = findViewById(R.id.ll_empty);
        mRootView = (RelativeLayout) findViewById(R.id.search_main_root_view);
        mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
        mRefesh = (Button) findViewById(R.id.btn_refresh);
        mRefesh.setOnClickListener(this);
        mSearch_layout = (RelativeLayout) findViewById(R.id.rl_search_layout);
        mCategory_layout = (RelativeLayout) findViewById(R.id.rl_fenlei_layout);

        mSearchEditText = (EditText) findViewById(R.id.sb_search_input);
        mSearchEditText.setOnClickListener(this);

        mSearch_title = (TextView) findViewById(R.id.tv_search_title);
        mBackImg = (ImageView) findViewById(R.id.img_back_img);
        mSearchIcon = (ImageView) findViewById(R.id.img_search);
        mSearchQuit = (ImageView) findViewById(R.id.img_quit_search);

        mBackImg.setOnClickListener(this);
        mSearchIcon.setOnClickListener(this);
        mSearchQuit.setOnClickListener(this);
        mCategoryList = (ExpandableListView) findViewById(R.id.lv_fenlei);
        // A null indicator removes the default expand arrow, because getGroupView draws its own.
        mCategoryList.setGroupIndicator(null);
        mCategoryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                try {
                    // The handler returns true below and so consumes the click: the list's
                    // built-in toggle never runs, and expanding or collapsing happens only here.
                    boolean selfGroupExpanded = mCategoryList.isGroupExpanded(groupPosition);
                    if (selfGroupExpanded) {
                        mCategoryList.collapseGroup(groupPosition);
                    } else {
                        JSONArray childArr = mList.get(groupPosition).optJSONArray("children");
                        // A group with no children has nothing to expand, so the click opens the
                        // category screen for the group itself, passing its id and name.
                        if (childArr == null || childArr.length() == 0) {
                            Intent intent = new Intent(SBSearchMainPager.this, SBCategoryPager.class);
                            intent.putExtra("id", mList.get(groupPosition).optString("id"));
                            intent.putExtra("name", mList.get(groupPosition).optString("name"));
                            startActivity(intent);
                        } else {
                            mCategoryList.expandGroup(groupPosition);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

        });
        mCategoryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    Intent intent = new Intent(SBSearchMainPager.this, SBCategoryPager.class);
                    // The first child is the "all" entry standing for the group itself
                    if (childPosition == 0) {
                        intent.putExtra("id", mList.get(groupPosition).optString("id"));
                        intent.putExtra("name", mList.get(groupPosition).optString("name"));
                    } else {
                        // Child positions are offset by one because getChildArray puts the "all"
                        // entry first. For example, childPosition 2 reads index 1 of the group's
                        // own "children".
                        JSONArray arr = mList.get(groupPosition).optJSONArray("children");
                        JSONObject jsonObj = arr.optJSONObject(childPosition - 1);
                        intent.putExtra("id", jsonObj.optString("id"));
                        intent.putExtra("name", jsonObj.optString("name"));
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });
        mCategoryAdapter = new SBCategoryListAdapter();
        mCategoryList.setAdapter(mCategoryAdapter);

        mSearchList = (ListView) findViewById(R.id.lv_search);
        // Inflated without a parent; addFooterView attaches it to the list below.
        mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sb_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mSearchList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer. With 20 rows plus the footer the total is
                // 21, so when the first visible item is 15 and 6 items are visible, 15 + 6 equals
                // 21 and the next-page check runs.
                if ((visibleItemCount + firstVisibleItem == totalItemCount)) {
                    if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                        mFooterView.setVisibility(View.GONE);

                    } else {
                        mFooterView.setVisibility(View.VISIBLE);
                        // Runs on every onScroll callback at the bottom; loadMoreSearchDatas
                        // ignores calls while a request is still pending.
                        loadMoreSearchDatas();
                    }
                }
            }
        });
        mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // The footer was added with no data, so clicking it returns null here and the
                // early return skips it.
                JSONObject jsonObject = (JSONObject) arg0.getItemAtPosition(pos);
                if (jsonObject == null) {
                    return;
                }
                Intent intent = new Intent(SBSearchMainPager.this, SBCourseDetailPager.class);
                intent.putExtra("data", jsonObject.toString());
                startActivity(intent);
                // This entry animation pairs with the exit animation used when going back.
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });

        // The footer is added before setAdapter, the order older Android versions require for
        // ListView footers.
        mSearchList.addFooterView(mFooterView);
        mSearchListDatas = new ArrayList<JSONObject>();
        mSearchAdapter = new SBCourseListAdapter(this, mSearchListDatas);
        mSearchList.setAdapter(mSearchAdapter);

    }

    /**
     * Fetches the category tree and rebuilds mList. Success hides the empty view, an error shows
     * it, and the refresh button calls this method again.
     */
    private void getCategoryListDatas() {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mEmptyRootView.setVisibility(View.GONE);
                mDialog.dismiss();
                // Clearing before refilling keeps a refresh from appending duplicate groups.
                mList.clear();
                if (response != null) {
                    JSONArray array = response.optJSONArray("results");
                    for (int i = 0; i < array.length(); i++) {
                        mList.add(array.optJSONObject(i));
                    }
                    mCategoryAdapter.notifyDataSetChanged();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mEmptyRootView.setVisibility(View.VISIBLE);
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 or 403 status is treated as an expired token and shows the expiry
                    // alert; other failures only leave the empty view showing.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBSearchMainPager.this);
                        return;
                    }
                }
            }
        };
        String url = AppConfig.getCustomHost() + "course/starbucks/class/category/";
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * Runs a first-page search for text with 20 rows per page and replaces the current results
     * with the response.
     */
    private void getSearchListDatas(String text) {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mSearch_title.setVisibility(View.VISIBLE);
                if (response != null) {
                    // Stored so the next scroll to the bottom follows the server's next-page link
                    // for this query.
                    mNextUrl = response.optString("next");
                    mFooterView.setVisibility(View.GONE);
                    // Replaces rather than appends, because each new query starts again from page
                    // 1.
                    mSearchListDatas.clear();
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr.length() > 0) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            mSearchListDatas.add(jsonObj);
                        }
                    }
                    searchCount = response.optInt("count");
                    // The title shows the server's total count formatted into the result string,
                    // not the number of rows loaded.
                    mSearch_title.setText(getString(R.string.tab_open_course_search_result, searchCount));
                    mSearchAdapter.notifyDataSetChanged();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mFooterView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBSearchMainPager.this);
                        return;
                    }
                }
            }
        };
        try {
            // Encoding stops spaces, ampersands and non-ASCII text from breaking the q parameter.
            // Java always supports UTF-8, so the catch only satisfies the checked exception.
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = AppConfig.getCustomHost() + "course/starbucks/class/?page=1&count=20&q=" + text;
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * Requests the page at mNextUrl and appends its rows. Unlike the first search it shows no wait
     * dialog; the footer serves as the progress indicator.
     */
    private void loadMoreSearchDatas() {
        // Guards against duplicate requests from successive onScroll calls.
        if (mLoadingMore) {
            return;
        }
        mLoadingMore = true;
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mLoadingMore = false;
                if (response != null) {
                    mNextUrl = response.optString("next");
                    // The new mNextUrl decides whether the next scroll to the bottom loads again;
                    // after the last page it is empty or "null".
                    mFooterView.setVisibility(View.GONE);
                    JSONArray jsonArr = response.optJSONArray("results");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.optJSONObject(i);
                        mSearchListDatas.add(jsonObj);
                    }
                    searchCount = response.optInt("count");
                    mSearch_title.setText(getString(R.string.tab_open_course_search_result, searchCount));
                    mSearchAdapter.notifyDataSetChanged();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing the flag lets the next scroll to the bottom retry the same mNextUrl.
                mLoadingMore = false;
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBSearchMainPager.this);
                        return;
                    }
                }
            }
        };

        mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);

    }

    @Override
    public void onClick(View v) {
        // The back image finishes the screen with an exit animation that mirrors the one used on
        // entry.
        if (v == mBackImg) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mSearchEditText) {
            // The first tap on the input switches to search mode. A tap while already in search
            // mode clears the previous results, the title and mNextUrl, so a new query starts
            // fresh and scrolling cannot load more pages of the old query.
            if (mSearch_layout.getVisibility() == View.VISIBLE) {
                mSearch_title.setText("");
                mNextUrl = "";
                mSearchListDatas.clear();
                mSearchAdapter.notifyDataSetChanged();
            } else {
                mSearch_layout.setVisibility(View.VISIBLE);
                mCategory_layout.setVisibility(View.GONE);
                mBackImg.setVisibility(View.GONE);
            }

        } else if (v == mSearchQuit) {
            // Leaving search restores the category view and back button, empties the query, hides
            // the keyboard and drops all result state.
            mSearch_layout.setVisibility(View.GONE);
            mCategory_layout.setVisibility(View.VISIBLE);
            mSearchEditText.setText("");
            mBackImg.setVisibility(View.VISIBLE);
            mSearch_title.setVisibility(View.GONE);
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
            mNextUrl = "";
            mSearchListDatas.clear();
            mSearchAdapter.notifyDataSetChanged();
        } else if (v == mSearchIcon) {
            String searchString = mSearchEditText.getText().toString().trim();
            // Empty or whitespace-only input is rejected with a toast instead of being sent as a
            // query.
            if (!TextUtils.isEmpty(searchString)) {
                getSearchListDatas(searchString);
            } else {
                Toast.makeText(this, R.string.tab_open_course_search_toast, Toast.LENGTH_LONG).show();
            }

        } else if (v == mRefesh) {
            // Refresh retries the category request, for example after a failure has shown the
            // empty view.
            getCategoryListDatas();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Gives the system back key the same exit animation as the back image.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the registrations made in initViews so the static proxy no longer refers to this
        // destroyed screen.
        listeners.removeAllListeners();
        // Pending requests are cancelled when the screen is destroyed, so callbacks don't touch
        // views of a finished screen.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }

    @Override
    public void onTaskRefresh() {
        // Unlike the search icon, this path makes no empty check, so a refresh with empty input
        // sends a query with an empty q.
        String searchString = mSearchEditText.getText().toString().trim();
        getSearchListDatas(searchString);
    }

    /**
     * Adapter over mList. Each group's child rows are an "all" entry followed by the group's own
     * children, and getChildArray rebuilds that list on every call.
     */
    class SBCategoryListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The count includes the leading "all" entry, so a group with 3 children reports 4.
            JSONArray array = getChildArray(groupPosition);
            return array != null ? array.length() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            JSONArray array = getChildArray(groupPosition);
            return array != null ? array.optJSONObject(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds is false, because rows are rebuilt from
            // mList on every refresh.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            JSONObject groupObj = mList.get(groupPosition);

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SBSearchMainPager.this).inflate(R.layout.v4_sb_category_parent_item, null);
                holder.rightIcon = (ImageView) convertView.findViewById(R.id.img_arrow);
                holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.itemText.setText(groupObj.optString("name"));
            JSONArray childArr = groupObj.optJSONArray("children");
            // The arrow appears only for groups that can expand; groups without children open
            // directly when clicked.
            if (childArr == null || childArr.length() <= 0) {
                holder.rightIcon.setVisibility(View.GONE);
            } else {
                holder.rightIcon.setVisibility(View.VISIBLE);
            }
            // Arrow direction follows the expanded state and is set again on every bind, because
            // views are recycled.
            if (isExpanded) {
                holder.rightIcon.setImageResource(R.drawable.ic_v4_arrow_up_white);
            } else {
                holder.rightIcon.setImageResource(R.drawable.ic_v4_arrow_down_white);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            JSONObject jsonObj = null;

            JSONArray array = getChildArray(groupPosition);
            if (array != null) {
                jsonObj = array.optJSONObject(childPosition);
            }

            ViewHolder holder = null;
            // Child rows use the same holder type but fill only itemText.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SBSearchMainPager.this).inflate(R.layout.v4_sb_category_children_item, null);
                holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Child objects come from getChildArray, so index 0 is the "all" entry, which holds
            // only a name.
            if (jsonObj != null) {
                holder.itemText.setText(jsonObj.optString("name"));
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        // Children of a group, preceded by an "all" entry for the group itself
        private JSONArray getChildArray(int groupPosition) {
            // A new array is built on every call, so counting, child lookup and binding each
            // rebuild it. When a group has no "children", the loop throws on the null array and
            // the catch returns an array holding only the "all" entry.
            JSONArray childrenArray = new JSONArray();
            try {
                JSONObject jsonObj = mList.get(groupPosition);

                if (jsonObj != null) {
                    JSONObject all = new JSONObject();
                    // The "all" entry carries only a name; onChildClick never reads it and uses
                    // the group's id and name for position 0 instead.
                    all.put("name", SBSearchMainPager.this.getString(ralrano.core.R.string.title_bar_all));
                    childrenArray.put(all);
                    JSONArray childrenArrayList = jsonObj.optJSONArray("children");
                    for (int i = 0; i < childrenArrayList.length(); i++) {
                        childrenArray.put(childrenArrayList.get(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return childrenArray;

        }

        /**
         * Stores the row's views in its tag so recycled rows skip findViewById; rightIcon is set
         * only for group rows.
         */
        class ViewHolder {
            TextView itemText;
            ImageView rightIcon;
        }
    }
}
