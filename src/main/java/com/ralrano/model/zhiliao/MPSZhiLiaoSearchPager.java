/*
 * Specialises the shared search screen for Q&A questions. It supplies the layout ids, the list
 * adapter, the search URL, the tip texts, and what a tap on a result does; the base class runs the
 * search and paging. After any search completes, a layout that lets the user ask a new question
 * appears.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.ZhiliaoSearchListAdapter;
import com.ralrano.oem.controller.AppConfig;

import org.json.JSONObject;

/**
 * 智聊问题搜索
 * <p>
 * Searches the Q&A questions with GET {v2}social/plane/?q=&order=-last_update_time&count=20
 * (+next) and lists them with ZhiliaoSearchListAdapter; a tap opens the question. Once a search
 * has finished the learner may ask the question instead, with the searched text as its title.
 */
public class MPSZhiLiaoSearchPager extends MPSBaseSearchPager {

    public static final String TAG = MPSZhiLiaoSearchPager.class.getSimpleName();

    /**
     * Made visible by onSearchDone; nothing in this class hides it again.
     */
    private View mAskLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_zhiliao_search_pager);
        // The ids are passed in the order input, cancel, list, empty view, ask button, as
        // initSearchViews expects.
        initSearchViews(R.id.zhiliao_search_input, R.id.zhiliao_search_cancel_btn, R.id.zhiliao_search_list,
                R.id.zhiliao_search_empty, R.id.zhiliao_search_ask_btn);
        mAskLayout = findViewById(R.id.zhiliao_search_ask_layout);
    }

    @Override
    protected BaseAdapter newAdapter() {
        // The adapter is given the inherited mListDatas list itself, so results the base class
        // puts into that list are what the adapter shows.
        return new ZhiliaoSearchListAdapter(this, mListDatas);
    }

    @Override
    protected String getSearchUrl(String query) {
        // Asks for 20 questions per page, most recently updated first.
        return AppConfig.getHostV2() + "social/plane/?q=" + query + "&order=-last_update_time&count=20";
    }

    @Override
    protected void openItem(JSONObject item) {
        Intent intent = new Intent(this, MPSZhiLiaoDetailPager.class);
        // optInt yields 0 when the item has no "id", so such an item opens the detail screen with
        // id 0.
        intent.putExtra(MPSZhiLiaoDetailPager.RECEIVE_ID, item.optInt("id"));
        startActivity(intent);
        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
    }

    @Override
    protected int getEmptyInputTipId() {
        return ralrano.core.R.string.zhiliao_search_tip;
    }

    @Override
    protected int getSearchFailedTipId() {
        return ralrano.core.R.string.zhiliao_http_error;
    }

    @Override
    protected void onSearchDone() {
        // Called after every completed search, whether or not it found anything.
        mAskLayout.setVisibility(View.VISIBLE);
    }
}
