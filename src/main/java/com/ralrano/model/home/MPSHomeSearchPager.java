/*
 * Runs the global search screen on top of MPSBaseSearchPager. The base class owns the input, list,
 * empty view and request flow, and this class supplies the layout ids, the search URL, the adapter
 * and the tip strings through its overrides. Taps come back through openItem, which picks a screen
 * from the hit's "type" field. Notices need one more request before their screen can open.
 * onCreate registers this instance on the static listeners proxy and onDestroy empties it, so
 * onTaskRefresh can repeat the last search while the screen is alive.
 */
package com.ralrano.model.home;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.HomeSearchListAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.model.zhiliao.MPSBaseSearchPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 全局搜索
 * <p>
 * Searches everything the learner can see with GET {v1}search/?q=&count=20 (+next): Q&A
 * questions ("plane"), notices, news and courses, listed by HomeSearchListAdapter. A tap opens
 * the question, the news article or the notice; course rows open their chapters themselves.
 * When nothing is found the learner is offered to ask the question in the Q&A community.
 * <p>
 * Screens that change a task's progress fire OnTaskRefreshListener through the static
 * {@link #listeners}; the open search then runs again, so the chapter ratios stay current.
 */
public class MPSHomeSearchPager extends MPSBaseSearchPager implements OnTaskRefreshListener {

    public static final String TAG = MPSHomeSearchPager.class.getSimpleName();

    /**
     * Shared by every instance of the screen; cleared when one is destroyed.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);

    /**
     * Number of hits asked for in each request; it goes into the URL as the count parameter.
     */
    private static final int PAGE_COUNT = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_home_search_pager);
        // Registered before the search views exist, so a task refresh that fires from now on
        // reaches onTaskRefresh. onDestroy removes every listener from the shared proxy again.
        listeners.addListener(this);
        initSearchViews(R.id.home_search_input, R.id.home_search_cancel_btn, R.id.home_search_list,
                R.id.home_search_empty_layout, R.id.home_search_ask_btn);
    }

    @Override
    protected BaseAdapter newAdapter() {
        // The adapter gets this screen as context together with the base class's mListDatas and
        // mRequestHelper.
        return new HomeSearchListAdapter(this, mListDatas, mRequestHelper);
    }

    @Override
    protected String getSearchUrl(String query) {
        // Worked example: for the query "java" the URL is AppConfig.getHost() +
        // "search/?q=java&count=20".
        return AppConfig.getHost() + "search/?q=" + query + "&count=" + PAGE_COUNT;
    }

    @Override
    protected int getEmptyInputTipId() {
        return ralrano.core.R.string.home_search_hint2;
    }

    @Override
    protected int getSearchFailedTipId() {
        return ralrano.core.R.string.home_search_failed;
    }

    /**
     * Opens a hit by its type. Course rows are not opened as a whole: their chapter lines and
     * outline icon handle their own taps in HomeSearchListAdapter.
     */
    @Override
    protected void openItem(JSONObject item) {
        // A hit whose type is none of the three handled below, course rows included, falls through
        // every branch and nothing opens.
        String type = item.optString("type");
        if ("plane".equals(type)) {
            Intent intent = new Intent(this, MPSZhiLiaoDetailPager.class);
            // optInt gives 0 when the hit has no id, so the detail screen then receives 0.
            intent.putExtra(MPSZhiLiaoDetailPager.RECEIVE_ID, item.optInt("id"));
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if ("news".equals(type)) {
            Intent intent = new Intent(this, MPSNewsDetailPager.class);
            intent.putExtra("news_id", item.optInt("id"));
            // The hit's comment_num goes along as news_comment_count, or 0 when it is absent.
            intent.putExtra("news_comment_count", item.optInt("comment_num"));
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if ("notice".equals(type)) {
            // Notices are fetched from the server first, so they open asynchronously; see
            // openNotice.
            openNotice(item);
        }
    }

    /**
     * Fetches the notice under its task, as the task list does, and opens it editable.
     */
    private void openNotice(final JSONObject item) {
        // The id and task are kept as strings because both go into the URL and into string extras.
        final String noticeId = item.optString("id");
        final String noticeTask = item.optString("task");
        // The wait dialog stays up until either the success listener or the error listener
        // dismisses it.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // A null reply only closes the dialog: there is no toast and nothing opens.
                if (response == null) {
                    return;
                }
                // Parsed only to check that the reply is a notice; the raw JSON is passed on.
                NoticeEntityNew entity = new Gson().fromJson(response.toString(), NoticeEntityNew.class);
                // If the parse gives null, the no-data tip shows and the notice screen does not
                // open.
                if (entity == null) {
                    GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.learn_record_nodata_tip);
                    return;
                }
                Intent intent = new Intent(MPSHomeSearchPager.this, ActionNoticePager.class);
                Bundle bundle = new Bundle();
                // The notice always opens editable. The result, the ratio id and the ratio come
                // from the search hit, not from this reply.
                bundle.putBoolean("notice_editable", true);
                bundle.putString("notice_entity", response.toString());
                bundle.putString("notice_result", item.optString("notice_result"));
                bundle.putString("notice_id", noticeId);
                bundle.putString("notice_task", noticeTask);
                bundle.putString("notice_submit_ratio_id", item.optString("usertask_id"));
                // The task id goes in twice, once as notice_task and once as task_id.
                bundle.putString("task_id", noticeTask);
                bundle.putInt("ratio", item.optInt("ratio"));
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // 401 and 403 show the expired-token alert instead of a toast. 404 shows the
                    // notice-deleted tip.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHomeSearchPager.this);
                        return;
                    } else if (statusCode == 404) {
                        GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.act_notice_has_deleted);
                        return;
                    }
                }
                // Any other status, or an error with no network response, ends in the generic
                // get-data-failed toast.
                GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.common_get_data_failed);
            }
        };
        String url = AppConfig.getHost() + "survey/notice/" + noticeId + "/?task=" + noticeTask;
        // The request uses a timeout of 180000 ms, which is three minutes.
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared proxy, as the other screens with static listeners do.
        listeners.removeAllListeners();
        super.onDestroy();
    }

    @Override
    public void onTaskRefresh() {
        // A task's progress changed: the last search runs again, quietly.
        if (!GeneralTools.isEmpty(mKeyword)) {
            // Nothing runs again while the keyword is empty, so a refresh that comes before the
            // first search does nothing.
            getSearchDatas(false);
        }
    }
}
