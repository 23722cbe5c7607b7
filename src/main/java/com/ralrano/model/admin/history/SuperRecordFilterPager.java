/*
 * Lets the user pick history-record filters and hands them back to the screen that opened it.
 * setData turns the incoming extras (last_days, expired, only_mine, child_content_type) into
 * selected positions in four groups of TextViews. onClick moves those positions and toggles the
 * content-type flags as options are tapped. Tapping the cancel TextView maps the positions back to
 * the same extra values and returns them with RESULT_OK, but only if an option was tapped. Time,
 * send status and creator are single-choice groups drawn by setSingleFilter; content types are
 * multi-choice, with an "all" toggle that excludes the individual ones.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SuperRecordFilterPager extends BaseActivity implements View.OnClickListener {
    private TextView mback;
    private TextView mContentAll;


    private int mCheck = R.drawable.ic_v4_super_record_chosed;           // 选中的背景资源
    private int mUnCheck = R.drawable.ic_v4_super_record_unchosed;       // 未选中的背景资源
    private int mRedColor = Color.parseColor("#e70834");            // 红色字体颜色
    private int mGreyColor = Color.parseColor("#333333");           // 灰色字体颜色
    private int mTimeCheckPosition = 0;                                 // 时间范围选中的position
    private ArrayList<TextView> mTimeList = new ArrayList<>();          // 用于盛放时间范围的TextView对象集合
    private int mSendCheckPosition = 0;                                 // 发送状态选中的position
    private ArrayList<TextView> mSendList = new ArrayList<>();          // 用于盛放发送状态的TextView对象集合
    private int mCreaterCheckPosition = 0;                              // 创建者选中的position
    private ArrayList<TextView> mCreaterList = new ArrayList<>();       // 用于盛放创建者的TextView对象集合
    private ArrayList<TextView> mContentList = new ArrayList<>();       // 用于盛放内容类型的TextView对象集合
    /**
     * Index i matches mContentList.get(i) and the type strings in setData and onClick: 0 course, 1
     * newexam, 2 notice, 3 survey, 4 mobiletask, 5 lightapp.
     */
    boolean[] mContentCheck = {false, false, false, false, false, false};          // 用于记录内容类型选中情况的boolean数组，默认都是false
    boolean mIsContentAll = true;                                       // 用于记录是否选中所有内容类型

    /**
     * Set by taps on filter options, even one that reselects the current value; while false,
     * closing returns no result, so the caller keeps its old filter.
     */
    boolean mIsDataChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_history_filter_pager);

        // initViews must run first, because setData styles the views it puts into the lists and
        // mContentAll.
        initViews();
        setData();
    }

    private void initViews() {
        mback = (TextView) findViewById(R.id.filter_canle_tv);
        mback.setOnClickListener(this);


        // 时间选择初始化
        mTimeList.add((TextView) findViewById(R.id.filter_time_week_tv));
        // The order of adds fixes each button's position, and setData and onClick map positions to
        // extra values by this order.
        mTimeList.add((TextView) findViewById(R.id.filter_time_month_tv));
        mTimeList.add((TextView) findViewById(R.id.filter_time_3month_tv));
        mTimeList.add((TextView) findViewById(R.id.filter_time_all_tv));
        for (int i = 0; i < mTimeList.size(); i++) {
            mTimeList.get(i).setOnClickListener(this);
        }

        // 发送状态初始化
        mSendList.add((TextView) findViewById(R.id.filter_send_unpast_tv));
        mSendList.add((TextView) findViewById(R.id.filter_send_past_tv));
        mSendList.add((TextView) findViewById(R.id.filter_send_all_tv));
        for (int i = 0; i < mSendList.size(); i++) {
            mSendList.get(i).setOnClickListener(this);
        }

        // 创建者初始化
        mCreaterList.add((TextView) findViewById(R.id.filter_creat_my_tv));
        mCreaterList.add((TextView) findViewById(R.id.filter_creat_other_tv));
        mCreaterList.add((TextView) findViewById(R.id.filter_creat_all_tv));
        for (int i = 0; i < mSendList.size(); i++) {
            mCreaterList.get(i).setOnClickListener(this);
        }

        // 内容分类初始化
        mContentList.add((TextView) findViewById(R.id.filter_content_lesson_tv));
        mContentList.add((TextView) findViewById(R.id.filter_content_test_tv));
        mContentList.add((TextView) findViewById(R.id.filter_content_notice_tv));
        mContentList.add((TextView) findViewById(R.id.filter_content_survey_tv));
        mContentList.add((TextView) findViewById(R.id.filter_content_mobile_tv));
        mContentList.add((TextView) findViewById(R.id.filter_content_lightapp_tv));
        for (int i = 0; i < mContentList.size(); i++) {
            mContentList.get(i).setOnClickListener(this);
        }

        mContentAll = (TextView) findViewById(R.id.filter_content_all_tv);
        mContentAll.setOnClickListener(this);

    }

    private void setData() {
        Intent data = getIntent();

        // 设置时间范围的选中情况
        int mLastDays = data.getIntExtra("last_days", 7);
        if (mLastDays == 7) {
            mTimeCheckPosition = 0;
        } else if (mLastDays == 30) {
            mTimeCheckPosition = 1;
        } else if (mLastDays == 90) {
            mTimeCheckPosition = 2;
        } else if (mLastDays == 100) {
            mTimeCheckPosition = 3;
        }
        setSingleFilter(mTimeList, mTimeCheckPosition);


        // 设置发送状态的选中情况
        int mExpired = data.getIntExtra("expired", 0);
        if (mExpired == 0) {
            mSendCheckPosition = 0;
        } else if (mExpired == 1) {
            mSendCheckPosition = 1;
        } else if (mExpired == 2) {
            mSendCheckPosition = 2;
        }
        setSingleFilter(mSendList, mSendCheckPosition);

        // 设置创建者点选中情况
        int mMine = data.getIntExtra("only_mine", 1);
        if (mMine == 1) {
            mCreaterCheckPosition = 0;
        } else if (mMine == 0) {
            mCreaterCheckPosition = 1;
        } else if (mMine == 2) {
            mCreaterCheckPosition = 2;
        }
        setSingleFilter(mCreaterList, mCreaterCheckPosition);

        // 设置内容分类的选中情况
        String jsString = data.getStringExtra("child_content_type");
        // A missing or empty string leaves mIsContentAll true, and mContentAll is not restyled
        // here.
        if (!TextUtils.isEmpty(jsString)) {
            try {
                JSONArray mContentArray = new JSONArray(jsString);
                // Any non-empty array switches "all" off, even if none of its strings match below;
                // ["x"] leaves all six types unchecked and "all" off, while "[]" keeps "all" on.
                if (mContentArray.length() > 0) {
                    mIsContentAll = false;
                    mContentAll.setTextColor(mGreyColor);
                    mContentAll.setBackgroundResource(mUnCheck);
                }
                for (int i = 0; i < mContentArray.length(); i++) {
                    String type = mContentArray.getString(i);
                    if ("course".equals(type)) {
                        mContentCheck[0] = true;
                    } else if ("newexam".equals(type)) {
                        mContentCheck[1] = true;
                    } else if ("notice".equals(type)) {
                        mContentCheck[2] = true;
                    } else if ("survey".equals(type)) {
                        mContentCheck[3] = true;
                    } else if ("mobiletask".equals(type)) {
                        mContentCheck[4] = true;
                    } else if ("lightapp".equals(type)) {
                        mContentCheck[5] = true;
                    }
                }
                // Every content button is restyled, so each one matches its flag whichever types
                // were matched.
                for (int i = 0; i < mContentCheck.length; i++) {
                    if (mContentCheck[i]) {
                        mContentList.get(i).setTextColor(mRedColor);
                        mContentList.get(i).setBackgroundResource(mCheck);
                    } else {
                        mContentList.get(i).setTextColor(mGreyColor);
                        mContentList.get(i).setBackgroundResource(mUnCheck);
                    }
                }
            } catch (JSONException e) {
                // A parse error is only printed, and whatever was set before it stays as it is.
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that GKUtils.isFastDoubleClick reports are ignored entirely.
        if (!GKUtils.isFastDoubleClick()) {
            if (v == mback) {
                // Without a change, the screen closes without calling setResult.
                if (mIsDataChange) {
                    Intent intent = new Intent();
                    // Reverses setData's mapping; for example, position 2 sends last_days 90.
                    if (mTimeCheckPosition == 0) {
                        intent.putExtra("last_days", 7);
                    } else if (mTimeCheckPosition == 1) {
                        intent.putExtra("last_days", 30);
                    } else if (mTimeCheckPosition == 2) {
                        intent.putExtra("last_days", 90);
                    } else if (mTimeCheckPosition == 3) {
                        intent.putExtra("last_days", 100);
                    }
                    if (mSendCheckPosition == 0) {
                        intent.putExtra("expired", 0);
                    } else if (mSendCheckPosition == 1) {
                        intent.putExtra("expired", 1);
                    } else if (mSendCheckPosition == 2) {
                        intent.putExtra("expired", 2);
                    }
                    if (mCreaterCheckPosition == 0) {
                        intent.putExtra("only_mine", 1);
                    } else if (mCreaterCheckPosition == 1) {
                        intent.putExtra("only_mine", 0);
                    } else if (mCreaterCheckPosition == 2) {
                        intent.putExtra("only_mine", 2);
                    }
                    // While "all" is on, no child_content_type extra is added. Otherwise the
                    // checked types are written in index order, so checking 0 and 3 gives
                    // ["course","survey"]. With nothing checked it sends "[]", which setData reads
                    // back as "all".
                    if (!mIsContentAll) {
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < mContentCheck.length; i++) {
                            if (mContentCheck[i]) {
                                if (i == 0) {
                                    jsonArray.put("course");
                                } else if (i == 1) {
                                    jsonArray.put("newexam");
                                } else if (i == 2) {
                                    jsonArray.put("notice");
                                } else if (i == 3) {
                                    jsonArray.put("survey");
                                } else if (i == 4) {
                                    jsonArray.put("mobiletask");
                                } else if (i == 5) {
                                    jsonArray.put("lightapp");
                                }
                            }
                        }
                        intent.putExtra("child_content_type", jsonArray.toString());
                    }
                    setResult(RESULT_OK, intent);
                }
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            } else {
                // Tapping "all" while it is already on does nothing and does not mark a change;
                // switching it on clears every individual type.
                if (v == mContentAll) {
                    if (!mIsContentAll) {
                        mIsContentAll = true;
                        mIsDataChange = true;
                        mContentAll.setTextColor(mRedColor);
                        mContentAll.setBackgroundResource(mCheck);
                        for (int i = 0; i < mContentCheck.length; i++) {
                            mContentCheck[i] = false;
                            mContentList.get(i).setTextColor(mGreyColor);
                            mContentList.get(i).setBackgroundResource(mUnCheck);
                        }
                    }
                    return;
                }
                // Any other option tap counts as a change before the matching group is found; each
                // loop returns once the tapped view is found.
                mIsDataChange = true;
                for (int i = 0; i < mTimeList.size(); i++) {
                    if (v == mTimeList.get(i)) {
                        mTimeCheckPosition = i;
                        setSingleFilter(mTimeList, mTimeCheckPosition);
                        return;
                    }
                }
                for (int i = 0; i < mSendList.size(); i++) {
                    if (v == mSendList.get(i)) {
                        mSendCheckPosition = i;
                        setSingleFilter(mSendList, mSendCheckPosition);
                        return;
                    }
                }
                for (int i = 0; i < mCreaterList.size(); i++) {
                    if (v == mCreaterList.get(i)) {
                        mCreaterCheckPosition = i;
                        setSingleFilter(mCreaterList, mCreaterCheckPosition);
                        return;
                    }
                }
                for (int i = 0; i < mContentList.size(); i++) {
                    if (v == mContentList.get(i)) {
                        // Picking a single type switches "all" off; unchecking the last type does
                        // not switch it back on.
                        if (mIsContentAll) {
                            mIsContentAll = false;
                            mContentAll.setTextColor(mGreyColor);
                            mContentAll.setBackgroundResource(mUnCheck);
                        }
                        if (mContentCheck[i]) {
                            mContentCheck[i] = false;
                            mContentList.get(i).setTextColor(mGreyColor);
                            mContentList.get(i).setBackgroundResource(mUnCheck);
                        } else {
                            mContentCheck[i] = true;
                            mContentList.get(i).setTextColor(mRedColor);
                            mContentList.get(i).setBackgroundResource(mCheck);
                        }
                        return;
                    }
                }


            }
        }
    }

    /**
     * Highlights the TextView at pos and greys every other one; a pos outside the list greys them
     * all.
     */
    private void setSingleFilter(ArrayList<TextView> mList, int pos) {
        for (int i = 0; i < mList.size(); i++) {
            if (i == pos) {
                mList.get(i).setTextColor(mRedColor);
                mList.get(i).setBackgroundResource(mCheck);
            } else {
                mList.get(i).setTextColor(mGreyColor);
                mList.get(i).setBackgroundResource(mUnCheck);
            }
        }
    }

    /**
     * The back key leaves without calling setResult, so changes made here are not returned.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
