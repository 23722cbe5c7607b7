/*
 * Shows one member's details, starting from a member JSON passed as the intent's "data" extra and
 * then refreshing them from the server. onCreate runs initData to parse the extra and build the
 * request helper and a cancellable wait dialog, then initViews and bindView to draw the intent
 * data, then getNetData to fetch the full user record and the score and rank. Network responses
 * are only drawn into views and never replace mJsonObject, so every request id comes from the
 * intent JSON. The "more" dialog offers group editing, which starts an edit screen for a result
 * and refetches on RESULT_OK, and deletion, which asks for confirmation and then posts a delete
 * request.
 */
package com.ralrano.model.admin.member;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.graph.GraphTaskCompletedChart;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SuperUserMemberDetailDialog;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperNewUserMemberDetailPager extends BaseActivity implements View.OnClickListener {
    public static final String TAG = SuperNewUserMemberDetailPager.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult for the group editor and matched again in
     * onActivityResult.
     */
    private static final int EDIT_MEMBER_GROUPS = 1;
    /**
     * Share of screen width used for both the width and the height of the header, so on a
     * 1080px-wide screen the header is 324px square.
     */
    private final float HEAD_SCREEN_RATO = 0.3f;
    private ImageView mBackImv, moreImv;
    private RelativeLayout mHeadLay;
    private TextView mNameTv, mAdminTv, mGroupTv, mNameFirATv, mPhoneTv, mGEIScoreTv, mGEIRankingTv;
    private TextView mCompleteSizeTv, mExpiredSizeTv, mUnmCompleteSizeTv;
    private TextView mCompleteRatoTv, mExpiredRateTv, mUnmCompleteRatoTv;
    private RoundedImageView mHeadImageView;
    private GraphTaskCompletedChart mGraphTaskCompletedChart;
    private LinearLayout mRatioLay, mGEILay, mPhoneLay, mOrgLay;
    private SuperUserMemberDetailDialog moreView;
    private MPSWaitDialog mDialog;
    /**
     * Member record taken from the intent; if parsing throws JSONException it stays this empty
     * object, so optInt("id") and optInt("user") return 0.
     */
    private JSONObject mJsonObject = new JSONObject();
    private VolleyRequestHelper mRequestHelper;
    private List<String> mGroupsList = new ArrayList<String>();
    /**
     * Group ids of the member as strings, rebuilt by each updateUi call and handed to the group
     * editor as "data2".
     */
    private List<String> mGroupsIDList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: bindView needs both the parsed JSON and the found views, and
        // getNetData needs the dialog and request helper made in initData.
        setContentView(R.layout.v4_super_activity_member_detail);
        initData();
        initViews();
        bindView();
        getNetData();
    }

    private void initData() {
        Intent data = getIntent();
        if (data != null) {
            String jsonString = data.getStringExtra("data");
            try {
                mJsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The helper is keyed by this screen's TAG; cancelling the wait dialog calls cancelRequest
        // on it to abort the pending request.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

    }

    private void initViews() {
        mBackImv = (ImageView) findViewById(R.id.title_back);
        moreImv = (ImageView) findViewById(R.id.title_right);
        mGraphTaskCompletedChart = (GraphTaskCompletedChart) findViewById(R.id.chart_view);
        mHeadImageView = (RoundedImageView) findViewById(R.id.head_imv);
        mHeadLay = (RelativeLayout) findViewById(R.id.head_lay);
        mRatioLay = (LinearLayout) findViewById(R.id.ratio_lay);
        mGEILay = (LinearLayout) findViewById(R.id.gei_lay);
        mPhoneLay = (LinearLayout) findViewById(R.id.phone_lay);
        mOrgLay = (LinearLayout) findViewById(R.id.org_lay);

        mNameTv = (TextView) findViewById(R.id.name_tv);
        mNameFirATv = (TextView) findViewById(R.id.head_first_name_tv);
        mAdminTv = (TextView) findViewById(R.id.admin_tv);
        mPhoneTv = (TextView) findViewById(R.id.phone_tv);
        mGroupTv = (TextView) findViewById(R.id.group_tv);
        mGEIScoreTv = (TextView) findViewById(R.id.gei_score_tv);
        mGEIRankingTv = (TextView) findViewById(R.id.gei_ranking_tv);
        mUnmCompleteSizeTv = (TextView) findViewById(R.id.un_finished_size_tv);
        mCompleteSizeTv = (TextView) findViewById(R.id.finished_size_tv);
        mExpiredSizeTv = (TextView) findViewById(R.id.expried_size_tv);
        mUnmCompleteRatoTv = (TextView) findViewById(R.id.un_finished_percent_tv);
        mCompleteRatoTv = (TextView) findViewById(R.id.finished_percent_tv);
        mExpiredRateTv = (TextView) findViewById(R.id.expried_percent_tv);

        moreView = new SuperUserMemberDetailDialog(this, new SuperUserMemberDetailDialog.OnItemSelectedListener() {
            @Override
            public void edit() {
                // Editing is allowed only when the stored "check_group_permisson" flag is true; it
                // defaults to false, in which case only a permission toast appears.
                if (Preferences.getBoolean("check_group_permisson", false)) {
                    Intent to = new Intent(SuperNewUserMemberDetailPager.this, SuperActivityEditMemberGroup.class);
                    // The cast holds because the field is always initialized as an ArrayList.
                    to.putStringArrayListExtra("data2", (ArrayList<String>) mGroupsIDList);
                    to.putExtra("data", mJsonObject.optInt("id"));
                    startActivityForResult(to, EDIT_MEMBER_GROUPS);
                    overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                } else {
                    Toast.makeText(SuperNewUserMemberDetailPager.this, ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void delete() {
                // Deletion needs a second confirmation; only the positive button dismisses the
                // dialog and posts the delete, and the negative button has no listener.
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(SuperNewUserMemberDetailPager.this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(getString(ralrano.core.R.string.delete_this_member));
                builder.setOnPositiveClickListener(ralrano.core.R.string.confirm, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        postDeleteMember(SuperNewUserMemberDetailPager.this);
                    }
                });
                builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                builder.create().show();


            }
        });
    }

    private void bindView() {
        // The first render uses the intent data so the screen is filled before the network reply
        // arrives.
        updateUi(mJsonObject);
        mBackImv.setOnClickListener(this);
        moreImv.setOnClickListener(this);
        mRatioLay.setOnClickListener(this);
        mHeadLay.setOnClickListener(this);
        mGEILay.setOnClickListener(this);
        // This runs after updateUi, so the admin label is hidden after the first render; only a
        // later updateUi from the network reply can show it again.
        mAdminTv.setVisibility(View.GONE);
    }

    private void getNetData() {
        if (GeneralTools.isNetworkConnected()) {
            // Dismissing before show keeps a single visible wait dialog if a request is already in
            // progress, for example after returning from the group editor.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    mDialog.dismiss();
                    if (response != null) {
                        // The reply is rendered but not stored, so later edit and delete calls
                        // still use the ids from the intent JSON.
                        updateUi(response);

                    } else {
                        Toast.makeText(SuperNewUserMemberDetailPager.this, ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        // HTTP 401 or 403 is treated as an expired token and opens the shared
                        // alert; any other error, or one with no network response, only closes the
                        // dialog.
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(SuperNewUserMemberDetailPager.this);
                        }
                    }
                }
            };

            // Fetches "user/<id>/" on the V3 host with a 180000 ms (3 minute) timeout; for id 42
            // the path ends in "user/42/".
            mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "user/" + mJsonObject.optInt("id") + "/", 180000, true, success, error);

        } else {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        }
        // Called whether or not the network is connected, and it shows no wait dialog of its own.
        getUserScoreInfo();
    }

    /* 获取用户积分 */
    public void getUserScoreInfo() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // optDouble returns NaN for a missing key, so the text then reads "NaN"; a
                        // score of 87 shows as "87.0".
                        mGEIScoreTv.setText(response.optDouble("score") + "");
                        // Missing "rank" or "total_count" fall back to 0 in the formatted rank
                        // string.
                        mGEIRankingTv.setText(getString(ralrano.core.R.string.rank_number, response.optInt("rank"), response.optInt("total_count")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperNewUserMemberDetailPager.this);
                    }
                }
            }
        };

        // Unlike the detail request, this one uses the member's "user" field, not "id", as the
        // user_id query value.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "statistic/points/?user_id=" + mJsonObject.optInt("user"), 180000, true, success, error);
    }

    private void updateUi(JSONObject jsonObject) {
        if (jsonObject != null) {
            String name = jsonObject.optString("real_name");
            mNameTv.setText(name);
            boolean isAdmin;
            String roleID = Preferences.getString("role_id", "");
            String mRoleID = jsonObject.optString("role_id");
            // The admin label shows when the member's role_id matches the role_id saved in
            // preferences.
            if (roleID.equals(mRoleID)) {
                isAdmin = true;
            } else {
                isAdmin = false;
            }
            if (isAdmin) {
                mAdminTv.setVisibility(View.VISIBLE);
            } else {
                mAdminTv.setVisibility(View.GONE);
            }

            // The literal text "null" is also treated as no phone, because optString turns a JSON
            // null into "null"; in both cases the phone row is hidden.
            String phone = jsonObject.optString("phone", "").trim();
            if (!phone.equals("null") && !phone.equals("")) {
                mPhoneLay.setVisibility(View.VISIBLE);
                mPhoneTv.setText(phone);
            } else {
                mPhoneLay.setVisibility(View.GONE);
            }
            // Cleared first so repeated renders, such as after a group edit, do not duplicate ids.
            mGroupsIDList.clear();
            try {
                JSONArray groupJson = jsonObject.optJSONArray("group_info");
                StringBuilder builder = new StringBuilder();
                // The loop runs backwards, so the names are joined in reverse array order with ";"
                // between them; names A, B, C give "C;B;A". Every group id is collected, even when
                // its name is empty.
                for (int i = groupJson.length() - 1; i >= 0; i--) {
                    String groupName = groupJson.optJSONObject(i).optString("name");
                    int id = groupJson.optJSONObject(i).optInt("id");
                    mGroupsIDList.add(id + "");
                    if (groupName != null && !groupName.equals("")) {
                        builder.append(groupName);
                        mGroupsList.add(groupName);
                        if (i != 0) {
                            builder.append(";");
                        }
                    }
                }
                if (!GeneralTools.isEmpty(builder.toString())) {
                    mOrgLay.setVisibility(View.VISIBLE);
                    mGroupTv.setText(builder);
                } else {
                    mOrgLay.setVisibility(View.GONE);
                }
                builder.setLength(0);
            } catch (Exception e) {
                mOrgLay.setVisibility(View.GONE);
            }

            // Width and height both use the same ratio so the header stays square.
            mHeadLay.getLayoutParams().width = (int) (GeneralTools.getScreenWidth(this) * HEAD_SCREEN_RATO);
            mHeadLay.getLayoutParams().height = (int) (GeneralTools.getScreenWidth(this) * HEAD_SCREEN_RATO);

            String url = jsonObject.optString("icon");
            String titleName = "";
            // The first character, upper-cased, is the letter avatar, so "alice" gives "A"; an
            // empty name leaves it blank.
            if (name != null && !name.equals("") && name.length() >= 1) {
                titleName = name.substring(0, 1).toUpperCase();
            }
            mNameFirATv.setText(titleName);
            GeneralTools.setUserHeader(url, mHeadImageView, mNameFirATv);
            JSONObject extraObject = jsonObject.optJSONObject("extra_info");
            if (extraObject != null) {
                JSONObject finishedStatusObj = extraObject.optJSONObject("statistic");
                if (finishedStatusObj != null) {
                    int expired = finishedStatusObj.optInt("expired");
                    int finish = finishedStatusObj.optInt("finish");
                    int unfinish = finishedStatusObj.optInt("unfinish");
                    mUnmCompleteSizeTv.setText(unfinish + "");
                    mCompleteSizeTv.setText(finish + "");
                    mExpiredSizeTv.setText(expired + "");
                    // Each share is count × 100 / total, rounded half-up to one decimal. With 1
                    // unfinished, 1 finished and 1 expired, each shows 33.3%, so the three can add
                    // up to 99.9. When the total is 0, the percentages and the chart keep their
                    // previous content.
                    int total = unfinish + finish + expired;
                    if (total != 0) {
                        BigDecimal b = new BigDecimal(unfinish * 100f / total);
                        float unFinishedRato = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                        BigDecimal b1 = new BigDecimal(finish * 100f / total);
                        float finishedRato = b1.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                        BigDecimal b2 = new BigDecimal(expired * 100f / total);
                        float expiredRato = b2.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                        mUnmCompleteRatoTv.setText(unFinishedRato + "%");
                        mCompleteRatoTv.setText(finishedRato + "%");
                        mExpiredRateTv.setText(expiredRato + "%");
                        // The chart scale is set to the total before the three values are passed,
                        // so each segment is drawn against that total.
                        mGraphTaskCompletedChart.setMax(total);
                        mGraphTaskCompletedChart.setUserLivenessValue(unfinish, finish, expired);
                    }

                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Each time the screen resumes, the header flips once around the X axis and fades in over
        // 800 ms.
        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(
                ObjectAnimator.ofFloat(mHeadLay, "rotationX", 0.0F, 360.0f),
                ObjectAnimator.ofFloat(mHeadLay, "alpha", 0.0F, 1.0f)

        );
        set2.setDuration(800).start();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the group editor triggers a refetch; other results are
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case EDIT_MEMBER_GROUPS:
                    getNetData();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void postDeleteMember(final Context context) {
        if (GeneralTools.isNetworkConnected()) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        int code = response.optInt("code");
                        // The screen closes with RESULT_OK and the "deleted" toast is shown only
                        // when code is 0; other codes show the failure toast.
                        if (code == 0) {
                            // setResult comes before finish so the caller receives RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                            Toast.makeText(context, getString(ralrano.core.R.string.delete_ok), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, getString(ralrano.core.R.string.delete_member_failed), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                    }
                    mDialog.dismiss();
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(SuperNewUserMemberDetailPager.this);
                            // Returning here skips the generic failure toast, because the token
                            // alert is shown instead.
                            return;
                        }
                    }
                    Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                }
            };

            Map<String, Object> params = new HashMap<String, Object>();
            // The member id is sent as a string under "userex" in the JSON body to the bulk-delete
            // endpoint, with the same 3 minute timeout.
            String id = mJsonObject.optString("id");
            params.put("userex", id);
            mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/bulkdeleteusers/", params, 180000, true, success, error);
        } else {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps arriving too fast after the previous one are ignored, so quick repeated taps cannot
        // open dialogs or finish the screen twice.
        if (!GKUtils.isFastDoubleClick()) {//不是快速点击事件
            if (v == mBackImv) {
                // Leaving by the title back button returns RESULT_OK so the caller can refresh;
                // the system back key does not set a result.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            } else if (v == mHeadLay) {
                // Tapping the header replays the same 800 ms flip-and-fade used in onResume.
                AnimatorSet set2 = new AnimatorSet();
                set2.playTogether(
                        ObjectAnimator.ofFloat(v, "rotationX", 0.0F, 360.0f),
                        ObjectAnimator.ofFloat(v, "alpha", 0.0F, 1.0f)
                );
                set2.setDuration(800).start();
            } else if (v == mGEILay || v == mRatioLay) {

            } else if (v == moreImv) {
                moreView.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The exit uses the same transition pair as the title back button.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

}
