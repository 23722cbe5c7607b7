/*
 * Builds the Find tab: a search entry, a news section and a Q&A section, each filled with the two
 * newest items fetched over Volley whenever the fragment resumes. onViewCreated binds the views
 * into fields through initViews. onResume then fires three independent requests whose success
 * callbacks fill the section containers and toggle the news and Q&A dots. After either dot
 * changes, notifyFindTabDotChanged reports the combined state to the hosting MPSMainPager, which
 * onAttach captures as the tab listener. Every tap, on a section header or a list row, passes
 * through GKUtils.isFastDoubleClick before another activity is opened.
 */
package com.ralrano.model.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.zhiliao.MPSQAPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabFindFragment extends Fragment implements View.OnClickListener {
    /**
     * Passed to AppConfig.getRequestHelper in initViews to obtain this fragment's request helper.
     */
    public static final String TAG = TabFindFragment.class.getSimpleName();

    private LinearLayout mSearchBtn;
    private RelativeLayout mNewsLinkBtn;
    private LinearLayout mNewsContainer;
    private RelativeLayout mWendaLinkBtn;
    private LinearLayout mWendaContainer;
    /**
     * Shown when the newest news item is later than the stored join time, and read back by
     * notifyFindTabDotChanged.
     */
    private ImageView mNewsDot;

    /**
     * Text beside mWendaDot that carries the new-reply count; it is shown and hidden together with
     * the dot.
     */
    private TextView mWendaDotLabel;
    private ImageView mWendaDot;

    private VolleyRequestHelper mRequestHelper;
    /**
     * Stays null unless the host is an MPSMainPager, in which case dot changes are never reported.
     */
    private TabActionListener mTabActionListener;

    @Override
    public void onAttach(Activity activity) {
        try {
            if (activity instanceof MPSMainPager) {
                mTabActionListener = (MPSMainPager) activity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so the container argument is unused and the root's layout
        // attributes are not resolved against it.
        return LayoutInflater.from(getActivity()).inflate(R.layout.tab_find_content_pager, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run before anything reads the view fields; it relies on getView(), which
        // is only set once onCreateView has returned.
        initViews();
        // For this package build the Q&A screen is opened straight away on top of the tab.
        if (AppConfig.ITVALUE_PACKAGE.equals(AppConfig.getPackage())) {
            Intent intent = new Intent(getActivity(), MPSQAPager.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes all three sections on every resume, so returning from a detail screen picks up
        // new replies and items; the requests finish in any order.
        getWendaNewReplyCount();
        getWendaTwoDetailItems();
        getNewsTwoDetailItems();
    }

    private void initViews() {
        // Created here, so every request method depends on initViews having run first.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mSearchBtn = (LinearLayout) getView().findViewById(R.id.tab_find_search_btn);
        mNewsLinkBtn = (RelativeLayout) getView().findViewById(R.id.tab_find_news_btn);
        mNewsContainer = (LinearLayout) getView().findViewById(R.id.tab_find_news_content);
        mNewsDot = (ImageView) getView().findViewById(R.id.tab_find_news_dot);
        mWendaLinkBtn = (RelativeLayout) getView().findViewById(R.id.tab_find_wenda_btn);
        mWendaContainer = (LinearLayout) getView().findViewById(R.id.tab_find_wenda_content);
        mWendaDotLabel = (TextView) getView().findViewById(R.id.tab_find_wenda_dot_text);
        mWendaDot = (ImageView) getView().findViewById(R.id.tab_find_wenda_dot);
        mSearchBtn.setOnClickListener(this);
        mNewsLinkBtn.setOnClickListener(this);
        mWendaLinkBtn.setOnClickListener(this);

        // Package-specific builds replace the default section titles; each check compares the
        // current package with one constant.
        if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())){
            ((TextView) getView().findViewById(R.id.tab_find_wenda_label)).setText("智库");
        }

        if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())){
            ((TextView) getView().findViewById(R.id.tab_find_news_label)).setText("公告");
        }

        if(AppConfig.LEVOKE_PACKAGE.equals(AppConfig.getPackage())){
            ((TextView) getView().findViewById(R.id.tab_find_news_label)).setText("资讯");
        }

        if(AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())){
            ((TextView) getView().findViewById(R.id.tab_find_wenda_label)).setText("答疑解惑");
            ((TextView) getView().findViewById(R.id.tab_find_news_label)).setText("品牌动态");
        }
    }

    @Override
    public void onClick(View v) {
        // Drops a tap that follows another too closely, so a double tap cannot open two copies of
        // the target screen.
        if (!GKUtils.isFastDoubleClick()) {
            if (v == mNewsLinkBtn) {
                Intent intent = new Intent(getActivity(), MPSNewsPager.class);
                getActivity().startActivity(intent);
                // The same slide-in and zoom-out transition is used by every navigation in this
                // fragment.
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else if (v == mWendaLinkBtn) {
                Intent intent = new Intent(getActivity(), MPSQAPager.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else if (v == mSearchBtn) {
                Intent intent = new Intent(getActivity(), MPSHomeSearchPager.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        }
    }

    /**
     * 智库回复数量增加提示
     */
    public void getWendaNewReplyCount() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The callback arrives after the request completes; if the fragment was
                    // detached meanwhile, getString and the view fields must not be touched.
                    if (response == null || !isAdded()) {
                        return;
                    }
                    // A missing detail object makes jsonObj null and the next line throws; the
                    // catch swallows it and the dots keep their previous state.
                    JSONObject jsonObj = response.optJSONObject("detail");
                    // optInt yields 0 when total is absent, which takes the branch that hides the
                    // dot.
                    int count = jsonObj.optInt("total");
                    if (count > 0) {
                        mWendaDotLabel.setVisibility(View.VISIBLE);
                        mWendaDot.setVisibility(View.VISIBLE);
                        // Picks plural or singular text: a total of 3 uses the complex string
                        // formatted with 3, a total of 1 the singular string.
                        if (count > 1) {
                            mWendaDotLabel.setText(getString(R.string.tab_wenda_dot_complex_text, count));
                        } else {
                            mWendaDotLabel.setText(getString(R.string.tab_wenda_dot_singular_text, count));
                        }
                    } else {
                        mWendaDotLabel.setVisibility(View.GONE);
                        mWendaDot.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placed outside the try so the tab dot is recomputed even when parsing failed.
                notifyFindTabDotChanged();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only HTTP errors carrying a response are handled; 401 and 403 are treated as an
                // expired token and raise the re-login alert, and any other failure leaves the
                // section unchanged.
                if (error != null && error.networkResponse != null) {
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401 || errorCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        // Fetches the new-reply count; detail.total in the response drives the Q&A dot.
        String url = AppConfig.getHostV2() + "social/plane/relation/new-message/";
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    private void getWendaTwoDetailItems() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isAdded() && response != null) {
                    try {
                        // Cleared before the empty check, so an empty result list leaves the
                        // section with no rows.
                        mWendaContainer.removeAllViews();
                        JSONArray results = response.optJSONArray("results");
                        if (results == null || results.length() == 0) {
                            return;
                        }
                        for (int i = 0; i < results.length(); i++) {
                            final JSONObject jsonObj = results.optJSONObject(i);
                            // Inflated without a parent so the row can be added to mWendaContainer
                            // below.
                            View view = getActivity().getLayoutInflater().inflate(R.layout.qa_list_item, null);

                            TextView titleText = (TextView) view.findViewById(R.id.itemCenterText);
                            TextView replyCountText = (TextView) view.findViewById(R.id.reply_num);
                            TextView attNum = (TextView) view.findViewById(R.id.att_num);

                            // optString returns the text null for a JSON null, so that literal is
                            // treated like an empty title and replaced by the placeholder string.
                            String title = jsonObj.optString("title").trim();
                            if (!GeneralTools.isEmpty(title) && !"null".equals(title)) {
                                titleText.setText(title);
                            } else {
                                titleText.setText(ralrano.core.R.string.zhiliao_no_title);
                            }

                            // Missing counts show as 0 because optInt defaults to 0.
                            replyCountText.setText(jsonObj.optInt("discuss_count") + "");
                            attNum.setText(jsonObj.optInt("concern_count") + "");

                            // jsonObj is final so each row's listener keeps its own item; the id
                            // defaults to 0 when absent.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!GKUtils.isFastDoubleClick()) {
                                        Intent intent = new Intent(getActivity(), MPSQAPager.class);
                                        // These extras ask MPSQAPager to open this item's detail
                                        // directly, on its find tab rather than its mine tab.
                                        intent.putExtra("open_detail", true);
                                        intent.putExtra("open_detail_id", jsonObj.optInt("id", 0));
                                        intent.putExtra("open_mine_tab", false);
                                        intent.putExtra("open_find_tab", true);
                                        getActivity().startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                                    }
                                }
                            });
                            mWendaContainer.addView(view);

                            // Made visible only once a row exists, so with no results the section
                            // keeps whatever visibility it had.
                            mWendaContainer.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401 || errorCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // count=2 with order=-last_update_time requests the two most recently updated Q&A items.
        String httpUrl = AppConfig.getHostV2() + "social/plane/?count=2&order=-last_update_time";
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, successListener, errorListener);
    }

    public void getNewsTwoDetailItems() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (isAdded() && response != null) {
                    JSONArray results = response.optJSONArray("results");
                    if (results == null || results.length() == 0) {
                        return;
                    }
                    try {
                        boolean isShowResetDot = false;
                        // Only the first item, the newest by create_time, decides the news dot.
                        JSONObject jsonObj = results.optJSONObject(0);
                        String lastUpdateTime = jsonObj.optString("last_update_time");
                        // Pattern kk is the 1-24 hour field; parse throws ParseException when the
                        // text does not match, and the catch swallows it before any row is built.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
                        Date date;
                        date = simpleDateFormat.parse(lastUpdateTime);
                        long time = date.getTime();

                        // Compared in epoch milliseconds: with no stored join time the default 0
                        // makes any parsed date show the dot; a stored 1000 and an item at 2000
                        // show it, an item at 1000 does not.
                        long joinTime = Preferences.getLong("new_join_time", 0L);
                        if (time > joinTime) {
                            isShowResetDot = true;
                        }
                        if (isShowResetDot) {
                            mNewsDot.setVisibility(View.VISIBLE);
                        } else {
                            mNewsDot.setVisibility(View.GONE);
                        }

                        // Cleared only after a non-empty result was confirmed above, so an empty
                        // response keeps the previous rows.
                        mNewsContainer.removeAllViews();
                        for (int i = 0; i < results.length(); i++) {
                            final JSONObject result = results.optJSONObject(i);
                            View view = getActivity().getLayoutInflater().inflate(R.layout.v4_tab_find_news_item, null);

                            ImageView thumbImage = (ImageView) view.findViewById(R.id.news_image);
                            TextView newsTitle = (TextView) view.findViewById(R.id.news_title);
                            TextView newsLabel = (TextView) view.findViewById(R.id.news_label);
                            TextView broswerCount = (TextView) view.findViewById(R.id.news_broswer_count);

                            ImageView praiseIcon = (ImageView) view.findViewById(R.id.news_praise_icon);
                            TextView praiseCount = (TextView) view.findViewById(R.id.news_praise_count);

                            ImageView commentIcon = (ImageView) view.findViewById(R.id.news_comment_icon);
                            TextView commentCount = (TextView) view.findViewById(R.id.news_comment_count);

                            ImageView shareIcon = (ImageView) view.findViewById(R.id.news_share_icon);
                            TextView shareCount = (TextView) view.findViewById(R.id.news_share_count);

                            // is_comment switches the praise and comment widgets together; when
                            // absent it is false and all four are hidden.
                            boolean isIsComment = result.optBoolean("is_comment", false);
                            if (isIsComment) {
                                commentIcon.setVisibility(View.VISIBLE);
                                praiseIcon.setVisibility(View.VISIBLE);
                                commentCount.setVisibility(View.VISIBLE);
                                praiseCount.setVisibility(View.VISIBLE);
                            } else {
                                commentIcon.setVisibility(View.GONE);
                                praiseIcon.setVisibility(View.GONE);
                                commentCount.setVisibility(View.GONE);
                                praiseCount.setVisibility(View.GONE);
                            }

                            // Only a value of exactly 1 shows sharing; an absent field gives 0
                            // from optInt and hides the share icon and count.
                            int shareableFlag = result.optInt("share_able");
                            boolean shareable;
                            if (shareableFlag == 1) {
                                shareable = true;
                            } else {
                                shareable = false;
                            }
                            if (shareable) {
                                shareIcon.setVisibility(View.VISIBLE);
                                shareCount.setVisibility(View.VISIBLE);
                            } else {
                                shareIcon.setVisibility(View.GONE);
                                shareCount.setVisibility(View.GONE);
                            }

                            // Decides between loading big_cover from the network without animation
                            // and showing the large on-loading drawable as the thumbnail.
                            String icon = result.optString("big_cover");
                            if (!GeneralTools.isEmpty(icon) && !"null".endsWith(icon)) {
                                MPSImageLoader.showHttpImageNotAnim(icon, thumbImage);
                            } else {
                                thumbImage.setImageResource(R.drawable.display_image_onloading_large);
                            }

                            newsTitle.setText(result.optString("name"));
                            newsLabel.setText(result.optString("category_name"));
                            // Counts are shown as the raw strings from the response, not parsed as
                            // numbers.
                            broswerCount.setText(result.optString("click_times"));
                            praiseCount.setText(result.optString("praise_num"));
                            commentCount.setText(result.optString("comment_num"));
                            shareCount.setText(result.optString("share_num"));

                            // result is final so each row opens its own news id and passes its
                            // comment count, both defaulting to 0.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!GKUtils.isFastDoubleClick()) {
                                        Intent intent = new Intent(getActivity(), MPSNewsPager.class);
                                        intent.putExtra("open_detail", true);
                                        intent.putExtra("open_news_id", result.optInt("id", 0));
                                        intent.putExtra("open_news_comment_count", result.optInt("comment_num", 0));
                                        getActivity().startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                                    }
                                }
                            });

                            mNewsContainer.addView(view);

                            mNewsContainer.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Inside the isAdded branch but after the catch, so a parse failure still
                    // reports whatever dot state was last set.
                    notifyFindTabDotChanged();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401 || errorCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        // Uses getHost rather than getHostV2; count=2 with order=-create_time fetches the two
        // newest news items.
        String url = AppConfig.getHost() + "news/mobile/?count=2&order=-create_time";
        mRequestHelper.getJSONObject4Get(url, 180000, true, successListener, errorListener);
    }

    /**
     * The Find tab is marked when either section's dot is visible and cleared only when both are
     * hidden; both dot fields must already be bound, so this may only run after initViews.
     */
    private void notifyFindTabDotChanged() {
        if (mTabActionListener != null) {
            if (mNewsDot.getVisibility() == View.VISIBLE || mWendaDot.getVisibility() == View.VISIBLE) {
                mTabActionListener.onTabFindStatusChanged(true);
            } else {
                mTabActionListener.onTabFindStatusChanged(false);
            }
        }
    }
}
