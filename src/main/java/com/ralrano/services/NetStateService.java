/*
 * Watches connectivity changes and, whenever a network becomes available, uploads work saved
 * locally while offline: cached exam and survey answers first, then pending task ratings. onCreate
 * opens the "ratio_cache" preferences, builds the request helper and registers the receiver that
 * drives all of this; onDestroy unregisters it. The static isConnected flag and ratioPref let
 * other code query the network state and queue or drop ratings without a service reference, but
 * ratioPref is set only once onCreate has run. Ratings go out one at a time through a chain of
 * callbacks, while each cached exam or survey gets its own request.
 */
package com.ralrano.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.exam.ExamOrSurveyCacheEntity;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetStateService extends Service {
    public static final String TAG = NetStateService.class.getSimpleName();

    private ConnectivityManager connectivityManager ;
    private NetworkInfo info;
    private BroadcastReceiver mNetReceiver;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Starts as true, so getState reports connected until a connectivity broadcast says otherwise.
     */
    private static boolean isConnected = true;
    /**
     * Maps a task id to its pending rating; static so putPendingRatio and removePendingRatio can
     * reach it.
     */
    private static SharedPreferences ratioPref = null;
    private ACache mCache = null;

    /**
     * 获取当前网络状态
     * @return
     */
    public static boolean getState() {
        return isConnected;
    }

    /**
     * 缓存待评分任务
     * @param id
     */
    public static void putPendingRatio(String id, int ratio) {
        // Before onCreate has run ratioPref is null; the resulting exception is caught and only
        // printed, so the rating is not stored.
        try {
            ratioPref.edit().putInt(id, ratio).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除缓存的评分
     * @param id
     */
    public static void removePendingRatio(String id) {
        try {
            ratioPref.edit().remove(id).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ratioPref = this.getSharedPreferences("ratio_cache", Context.MODE_PRIVATE);
        mNetReceiver = new NetStatusReceiver();
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        IntentFilter mFilter = new IntentFilter();

        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetReceiver, mFilter);
        mCache = ACache.get(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mNetReceiver);
    }

    private class NetStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) ;
                info = connectivityManager.getActiveNetworkInfo() ;
                // Any available active network counts as connected; with no active network, or an
                // unavailable one, the state becomes offline and nothing is uploaded.
                if (info != null && info.isAvailable()) {
                    isConnected = true;
                    try {
                        // 网络恢复后，检测本地是否有未提交考试、调查，如果有则提交同步到网络上
                        checkUnsubmitExam();
                        // 网络恢复后，检测本地是否有未提交评分，如果有则提交同步到网络上
                        Map<String, ?> map = ratioPref.getAll();
                        // The size check keeps submitCacheRatio from being called with an empty
                        // list, where list.get(0) would throw.
                        if (map != null && map.size() > 0) {
                            List<PendingRatioBean> list = new ArrayList<PendingRatioBean>();
                            for(Map.Entry<String, ?> entry:map.entrySet()){
                                String id=entry.getKey();
                                // A stored value that is not an Integer throws here, and the outer
                                // catch then skips the whole rating upload for this broadcast.
                                int ratio=(Integer) entry.getValue();
                                PendingRatioBean bean = new PendingRatioBean(id, ratio);
                                list.add(bean);
                            }
                            submitCacheRatio(0, list);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    isConnected = false;
                }
            }
        }
    }

    /**
     * PUTs the rating at index, and only its success callback sends the next one, so requests go
     * out strictly in order. With three pending ids the chain runs for indices 0, 1 and 2; at 2
     * the test 2 < 2 fails and the task screens are told to refresh instead. Needs a non-empty
     * list and an index inside it.
     */
    private void submitCacheRatio(final int index, final List<PendingRatioBean> list) {
        final String id = list.get(index).getId();
        int ratio = list.get(index).getRatio();
        String httpUrl = AppConfig.getHost() + "notification/user-task/" + id + "/";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", String.valueOf(ratio));
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    // The entry leaves ratio_cache only after the server answers, so an unsent
                    // rating is retried on the next connectivity change.
                    removePendingRatio(id);
                    if (index < list.size() - 1) {
                        submitCacheRatio(index + 1, list);
                    } else {
                        OnTaskRefreshListener listener = MPSTaskFragment.listeners.getListener();
                        if (listener != null) {
                            listener.onTaskRefresh();
                        }

                        OnTaskRefreshListener listener2 = MPSHomeSearchPager.listeners.getListener();
                        if (listener2 != null) {
                            listener2.onTaskRefresh();
                        }
                    }
                }
            }
        };

        // An error ends the chain silently; the current and all later ratings stay in ratio_cache
        // for the next time the network returns.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        mRequestHelper.getJSONObject4Put(httpUrl, params, 3 * 60 * 1000, true, success, error);
    }

    /**
     * 检测本地是否有未提交考试、调查存储，
     * 是则提交同步到网络上
     */
    private void checkUnsubmitExam() {
        try {
            ExamOrSurveyCacheEntity entity = (ExamOrSurveyCacheEntity) mCache.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
            if (entity != null) {
                List<String> cacheObjects = entity.getCacheObjects();
                if (cacheObjects != null) {
                    // 3 * 24 * 3600 * 1000 = 259200000 ms, which still fits in an int, so the
                    // product does not overflow before widening to long.
                    long threeDaysMillis = 3 * 24 * 3600 * 1000;
                    // The entity is changed inside this loop through deleteObjectFromResultId,
                    // so the loop walks a copy of its list.
                    for (String jsonStr : new ArrayList<String>(cacheObjects)) {
                        if (jsonStr != null) {
                            JSONObject jsonObj = new JSONObject(jsonStr);
                            JSONArray jsonDatas = jsonObj.optJSONArray("json_data");
                            if (jsonDatas != null && jsonDatas.length() != 0) {
                                // A missing save_time reads as 0, which makes the entry look far
                                // older than three days, so it is deleted rather than submitted.
                                long savedTime = jsonObj.optLong("save_time");
                                String resultId = jsonObj.optString("result_id");
                                if (System.currentTimeMillis() - savedTime > threeDaysMillis) {
                                    entity.deleteObjectFromResultId(resultId);
                                    mCache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
                                } else {
                                    submitCacheExam(entity, jsonObj);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交网络恢复后提交本地存储的考试
     * type为0时，提交考试；type为1时提交调查活动
     */
    private void submitCacheExam(final ExamOrSurveyCacheEntity entity, final JSONObject jsonObj) {
        try {
            // A missing type reads as 0, so such an entry is submitted as an exam.
            final int type = jsonObj.optInt("type");
            final String resultId = jsonObj.optString("result_id");
            JSONArray jsonArr = jsonObj.optJSONArray("json_data");
            String httpUrl = null;
            Map<String, Object> params = new HashMap<String, Object>();
            if (type == 0) {
                httpUrl = AppConfig.getHost() + "quiz/v2/learner/exam/answer/";
                params.put("exam_result", resultId);
                params.put("answers", jsonArr);
            } else if (type == 1) {
                httpUrl = AppConfig.getHost() + "survey/learner/survey/answers/";
                params.put("survey_result", resultId);
                params.put("answers", jsonArr);
            }
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        // An exam counts as accepted when code is 0; optInt also yields 0 when
                        // code is absent, so a response without it counts as accepted too.
                        if (type == 0) {
                            int code = response.optInt("code");
                            if (code == 0) {
                                entity.deleteObjectFromResultId(resultId);
                            }
                        } else if (type == 1) {
                            String detail = response.optString("detail");
                            if ("Success".equals(detail)) {
                                entity.deleteObjectFromResultId(resultId);
                            }
                        }
                        // The cache is rewritten on every non-null response, even when nothing was
                        // removed; all requests share this entity, so each write stores the
                        // removals made so far.
                        mCache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
                    }
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        // 401 and 403 are treated as an expired login; any other error leaves the
                        // entry cached for the next retry.
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(NetStateService.this);
                        }
                    }
                }
            };

            mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 180000, true, success, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One pending rating taken from ratio_cache: the task id that goes into the URL and its rating
     * value.
     */
    class PendingRatioBean {
        private String id;
        private int ratio;

        public PendingRatioBean(String id, int ratio) {
            this.id = id;
            this.ratio = ratio;
        }

        public String getId() {
            return id;
        }

        public int getRatio() {
            return ratio;
        }
    }
}
