/*
 * Shows a question-and-answer list split into up to four tabs, each an MPSQAItemFragment that
 * loads from a URL built from the tab's id. onCreate inflates the layout once, wires the views in
 * initData and fetches the subject list in getTabDatas. The response handlers fill mTabsJosnList
 * (every subject plus a trailing 'other' entry) and mUsedJosnList (the visible tabs, led by a
 * 'latest' entry), then call setTabData to build the pages. Picking a subject in the expandable
 * grid calls switchTabData, which retargets tabs 1 to 3 in place. For non-admin users it also
 * stores that choice in preferences, so setTabData can restore it on the next start.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.QATabFragmentAdapter;
import com.ralrano.adapters.QATabListAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPSQAFindFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = MPSQAFindFragment.class.getSimpleName();
    private LinearLayout mSearchLayout;
    private ImageView mImageArrow;
    private LinearLayout mRootLayout,mTabContain, mGridViewContain, ll_last_tab;
    private GridView mGridView;
    private boolean mIsAdmin;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    private List<Fragment> mTabs = new ArrayList<Fragment>();
    private List<TextView> mTabTvs = new ArrayList<TextView>();
    /**
     * Every subject returned by the server, in response order, followed by the 'other' entry with
     * id -2; the grid adapter and switchTabData index into this list.
     */
    private List<JSONObject> mTabsJosnList = new ArrayList<JSONObject>();
    /**
     * Entries behind the visible tabs, at most four, with the 'latest' entry (id -1) at index 0;
     * tab label i and ViewPager page i show entry i.
     */
    private List<JSONObject> mUsedJosnList = new ArrayList<JSONObject>();
    private ViewPager mViewPager;
    private QATabListAdapter mTabAdapter;
    /**
     * True while the grid panel is open and the tab row is hidden.
     */
    private boolean mIsArrow = false;
    /**
     * Tab list saved by an earlier switchTabData; stays null when nothing was saved or the saved
     * text fails to parse.
     */
    private JSONArray mTempArray;
    private TextView mOtherTV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (null != args) {
            mIsAdmin = args.getBoolean("is_admin", false);
        }
        // The view tree is inflated here rather than in onCreateView, so the views and the pending
        // request outlive view recreation; onCreateView detaches it from any earlier parent before
        // returning it, because a view can have only one parent.
        mRootLayout = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.qa_find_fragment, null);
        initData();
        getTabDatas();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (null != parent) {
            parent.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    protected void initData() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the pending request through mRequestHelper.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener(){
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        // An empty string means nothing was saved. A parse failure leaves mTempArray null, so
        // setTabData keeps the server defaults.
        String tabDatas = Preferences.getString("qa_tab_data", "");
        try {
            if (!TextUtils.isEmpty(tabDatas)) {
                mTempArray = new JSONArray(tabDatas);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Label index i matches ViewPager page i, which switchTabs and the label clicks in onClick
        // rely on.
        mTabTvs.add((TextView) mRootLayout.findViewById(R.id.qa_find_tab1_tv));
        mTabTvs.add((TextView) mRootLayout.findViewById(R.id.qa_find_tab2_tv));
        mTabTvs.add((TextView) mRootLayout.findViewById(R.id.qa_find_tab3_tv));
        mTabTvs.add((TextView) mRootLayout.findViewById(R.id.qa_find_tab4_tv));
        for (int i = 0; i < mTabTvs.size(); i++) {
            mTabTvs.get(i).setOnClickListener(this);
        }
        mSearchLayout = (LinearLayout) mRootLayout.findViewById(R.id.qa_mine_search);
        mSearchLayout.setOnClickListener(this);
        ll_last_tab = (LinearLayout) mRootLayout.findViewById(R.id.tab_last_ll);
        ll_last_tab.setOnClickListener(this);
        mImageArrow = (ImageView) mRootLayout.findViewById(R.id.qa_find_arrow_img);
        mImageArrow.setOnClickListener(this);
        mGridViewContain = (LinearLayout) mRootLayout.findViewById(R.id.gridView_contain);
        mTabContain = (LinearLayout) mRootLayout.findViewById(R.id.qa_find_tab_ll);
        mOtherTV = (TextView) mRootLayout.findViewById(R.id.qa_mine_chose_tv);
        mGridView = (GridView) mRootLayout.findViewById(R.id.gridView);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes mTabsJosnList directly, since the grid adapter is
                // built over that same list.
                switchTabData(position, false);
            }
        });
        mViewPager = (ViewPager) mRootLayout.findViewById(R.id.qa_find_viewpager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the underline in step when the user swipes between pages.
                switchTabs(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        if (mIsAdmin) {
            mSearchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the tabs as 'latest' followed by the subject at position and the next two. An index
     * past the end wraps by subtracting the list size once. With five entries and position 4, tab3
     * is 5 and becomes 0, and tab4 is 6 and becomes 1, giving latest, e4, e0, e1. It also closes
     * the grid panel.
     */
    private void switchTabData(int position, boolean isLast) {
        mTabContain.setVisibility(View.VISIBLE);
        mOtherTV.setVisibility(View.GONE);
        mGridViewContain.setVisibility(View.GONE);
        mImageArrow.setImageResource(R.drawable.ic_v4_arrow_down_white);
        mIsArrow = false;
        try {
            mUsedJosnList.clear();
            JSONObject last_js = new JSONObject();
            last_js.put("id", "-1");
            last_js.put("name", getString(ralrano.core.R.string.qa_tab_last));
            mUsedJosnList.add(last_js);
            mUsedJosnList.add(mTabsJosnList.get(position));
            int tab3 = position + 1;
            int tab4 = position + 2;
            if (tab3 < mTabsJosnList.size()) {
                mUsedJosnList.add(mTabsJosnList.get(tab3));
            } else {
                mUsedJosnList.add(mTabsJosnList.get(tab3 - mTabsJosnList.size()));
            }
            if (tab4 < mTabsJosnList.size()) {
                mUsedJosnList.add(mTabsJosnList.get(tab4));
            } else {
                mUsedJosnList.add(mTabsJosnList.get(tab4 - mTabsJosnList.size()));
            }
            // Starts at 1 because tab 0 stays 'latest'. The existing pages in mTabs are told to
            // reload instead of being replaced, so this relies on setTabData having already built
            // four pages.
            for (int j = 1; j < mUsedJosnList.size(); j++) {
                mTabTvs.get(j).setText(mUsedJosnList.get(j).optString("name"));
                int id = mUsedJosnList.get(j).optInt("id");
                // Id -1 asks for the latest posts, -2 for the 'other' posts, and any other id
                // filters by subject; all are ordered newest update first. setTabData builds URLs
                // by the same rule.
                String qa_url = AppConfig.getHostV2() + "social/plane/";
                if (id == -1) {
                    qa_url += "?latest=1&order=-last_update_time";
                } else if(id == -2) {
                    qa_url += "?other=1&order=-last_update_time";
                } else {
                    qa_url +="?subject_id=" + id + "&order=-last_update_time";
                }
                ((MPSQAItemFragment) mTabs.get(j)).refreshData(qa_url);
            }
            // The last-tab click passes isLast: it shows page 0 and clears the saved layout, so
            // the next start uses the server defaults. A grid pick shows the chosen subject on
            // page 1 and saves the list for setTabData to restore.
            if (isLast) {
                mViewPager.setCurrentItem(0);
                if (!mIsAdmin) {
                    Preferences.putString("qa_tab_data", "");
                }
            } else {
                mViewPager.setCurrentItem(1);
                if (!mIsAdmin) {
                    Preferences.putString("qa_tab_data", mUsedJosnList.toString());
                }
            }
        } catch (Exception e) {
        }
    }

    private void getTabDatas() {
        mDialog.show();
        try {
            // The 'latest' entry is added before the request is sent, so it is index 0 of
            // mUsedJosnList whichever handler runs.
            JSONObject last_js = new JSONObject();
            last_js.put("id", "-1");
            last_js.put("name", getString(ralrano.core.R.string.qa_tab_last));
            mUsedJosnList.add(last_js);
        } catch (Exception e) {
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                try {
                    if (null != response) {
                        JSONArray jsonArray = response.optJSONArray("results");
                        if ((null != jsonArray)&&(jsonArray.length() > 0)) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                mTabsJosnList.add(jsonArray.getJSONObject(i));
                            }
                        }

                        // 'other' is appended after the subjects, so it is the last grid item and
                        // counts toward the size checks below.
                        JSONObject last_js = new JSONObject();
                        last_js.put("id", "-2");
                        last_js.put("name", getString(ralrano.core.R.string.qa_tab_other));
                        mTabsJosnList.add(last_js);
                        // More than three entries cannot all fit beside 'latest' in four tabs, so
                        // the first three become tabs and the full list goes to the grid behind
                        // the arrow. With three or fewer, all are shown and the arrow is hidden.
                        // For example, two subjects plus 'other' gives the tabs latest, s1, s2,
                        // other.
                        if (mTabsJosnList.size() > 3) {
                            if (mTabsJosnList.size() > 20) {
                                LinearLayout.LayoutParams imagebtn_params = (LinearLayout.LayoutParams) mGridViewContain.getLayoutParams();
                                // Above twenty entries, the grid container is fixed at 250dp so
                                // the panel does not grow with the list.
                                imagebtn_params.height = GeneralTools.dip2px(getActivity(), 250.0F);
                                mGridViewContain.setLayoutParams(imagebtn_params);
                            }
                            /**
                             * 初始化的时候直接默认显示4个tab
                             */
                            mUsedJosnList.add(mTabsJosnList.get(0));
                            mUsedJosnList.add(mTabsJosnList.get(1));
                            mUsedJosnList.add(mTabsJosnList.get(2));
                            mTabAdapter = new QATabListAdapter(getActivity(), mTabsJosnList);
                            mGridView.setAdapter(mTabAdapter);
                            mImageArrow.setVisibility(View.VISIBLE);
                            // This return still runs the finally block, so setTabData is called on
                            // every path through this handler.
                            return;
                        } else {
                            for (int i = 0; i < mTabsJosnList.size(); i++) {
                                mUsedJosnList.add(mTabsJosnList.get(i));
                            }
                            mImageArrow.setVisibility(View.GONE);
                        }
                    } else {
                        // A null response leaves mTabsJosnList empty and shows only the 'latest'
                        // and 'other' tabs.
                        mImageArrow.setVisibility(View.GONE);
                        JSONObject last_js = new JSONObject();
                        last_js.put("id", "-2");
                        last_js.put("name", getString(ralrano.core.R.string.qa_tab_other));
                        mUsedJosnList.add(last_js);
                    }
                } catch (Exception e) {
                    try {
                        // A parse failure falls back the same way, by appending 'other' to
                        // whatever mUsedJosnList already holds.
                        mImageArrow.setVisibility(View.GONE);
                        JSONObject last_js = new JSONObject();
                        last_js.put("id", "-2");
                        last_js.put("name", getString(ralrano.core.R.string.qa_tab_other));
                        mUsedJosnList.add(last_js);
                    } catch (Exception e1) {
                    }
                } finally {
                    setTabData();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // On 401 or 403 the token-expired alert is shown and the handler returns
                    // before setTabData, so no pages are built.
                    if (401 == statusCode || 403 == statusCode) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                try {
                    mImageArrow.setVisibility(View.GONE);
                    JSONObject last_js = new JSONObject();
                    last_js.put("id", "-2");
                    last_js.put("name", getString(ralrano.core.R.string.qa_tab_other));
                    mUsedJosnList.add(last_js);
                    // Any other failure still builds pages: 'latest' plus 'other'.
                    setTabData();
                } catch (Exception e1) {
                }
            }
        };
        String httpUrl = AppConfig.getHostV2() + "social/plane/subject/";
        mRequestHelper.getJSONObject4Get(httpUrl, 3 * 60 * 1000, true, success, error);
    }

    private void setTabData() {
        try {
            if (!mIsAdmin) {
                if (null != mTempArray) {
                    if (mTempArray.length() > 0) {
                        // The saved layout is restored only if every saved subject id still
                        // appears in the server list. For example, saved latest, 5, 7, 9 against
                        // server ids 5, 7, 9, 12, -2 matches. If 7 were missing, the defaults
                        // would stay.
                        boolean isAllReal = true;

                        // Starts at 1 because index 0 is the saved 'latest' entry, which the
                        // server list never contains.
                        for (int i = 1; i < mTempArray.length(); i++) {
                            int id = mTempArray.getJSONObject(i).optInt("id");
                            boolean isReal = false;
                            for (int j = 0; j < mTabsJosnList.size(); j++) {
                                int id2 = mTabsJosnList.get(j).optInt("id");
                                if (id == id2) {
                                    isReal = true;
                                    break;
                                }
                            }
                            if (!isReal) {
                                isAllReal = false;
                                break;
                            }
                        }
                        if (isAllReal) {
                            // The whole saved list, including its own 'latest' entry, replaces the
                            // defaults.
                            mUsedJosnList.clear();
                            for (int i = 0; i < mTempArray.length(); i++) {
                                mUsedJosnList.add(mTempArray.getJSONObject(i));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        // Builds one page per used entry, up to four, each given its URL plus the is_find_data and
        // is_admin_data flags. Unused labels become INVISIBLE rather than GONE, so the remaining
        // labels keep their positions.
        for (int i = 0; i < 4; i++) {
            if ( i < mUsedJosnList.size()) {
                mTabTvs.get(i).setVisibility(View.VISIBLE);
                mTabTvs.get(i).setText(mUsedJosnList.get(i).optString("name"));
                int id = mUsedJosnList.get(i).optInt("id");
                MPSQAItemFragment frg = new MPSQAItemFragment();
                Bundle bundle = new Bundle();
                String qa_url = AppConfig.getHostV2() + "social/plane/";
                if (id == -1) {
                    qa_url += "?latest=1&order=-last_update_time";
                } else if(id == -2) {
                    qa_url += "?other=1&order=-last_update_time";
                } else {
                    qa_url +="?subject_id=" + id + "&order=-last_update_time";
                }
                bundle.putString("qa_url", qa_url);
                bundle.putBoolean("is_find_data", true);
                bundle.putBoolean("is_admin_data", mIsAdmin);
                frg.setArguments(bundle);
                mTabs.add(frg);
            } else {
                mTabTvs.get(i).setVisibility(View.INVISIBLE);
            }
        }
        // The offscreen limit equals the page count, so every page stays attached while not shown.
        mViewPager.setOffscreenPageLimit(mTabs.size());
        QATabFragmentAdapter mAdapter= new QATabFragmentAdapter(getChildFragmentManager(), mTabs);
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * Underlines the label at position and clears the background of the others. A position of 4 or
     * more leaves no label underlined.
     */
    private void switchTabs(int position) {
        for (int i = 0; i < mTabTvs.size(); i++) {
            if (i == position) {
                mTabTvs.get(i).setBackgroundResource(R.drawable.ic_v4_text_red_line);
            } else {
                mTabTvs.get(i).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The arrow toggles between the tab row and the grid panel, which shows its 'other' label;
        // mIsArrow records which one is open.
        if (v == mImageArrow) {
            if (!mIsArrow) {
                mTabContain.setVisibility(View.GONE);
                mOtherTV.setVisibility(View.VISIBLE);
                mGridViewContain.setVisibility(View.VISIBLE);
                mImageArrow.setImageResource(R.drawable.ic_v4_arrow_up_white);
                mIsArrow = true;
            } else {
                mTabContain.setVisibility(View.VISIBLE);
                mOtherTV.setVisibility(View.GONE);
                mGridViewContain.setVisibility(View.GONE);
                mImageArrow.setImageResource(R.drawable.ic_v4_arrow_down_white);
                mIsArrow = false;
            }
            return;
        }
        if (v == mSearchLayout) {
            Intent intent = new Intent(getActivity(), MPSZhiLiaoSearchPager.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            return;
        }
        if (v == ll_last_tab) {
            // switchTabData needs four existing pages to refresh and at least two entries to pick
            // from. Otherwise the click only jumps to page 0. Otherwise the tabs reset to 'latest'
            // plus entries 0, 1 and 2 (wrapped), and the saved layout is cleared.
            if (mTabs.size() < 4 || mTabsJosnList.size() < 2) {
                mViewPager.setCurrentItem(0);
                return;
            }
            switchTabData(0, true);
            return;
        }
        // Label clicks set the underline directly as well as the page, so the highlight also
        // updates when that page is already selected.
        for (int i = 0; i < mTabTvs.size(); i++) {
            if (v == mTabTvs.get(i)) {
                switchTabs(i);
                mViewPager.setCurrentItem(i);
                break;
            }
        }
    }
}
