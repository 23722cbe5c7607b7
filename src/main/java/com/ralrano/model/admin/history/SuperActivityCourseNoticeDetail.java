/*
 * Shows the sections of a course detail passed in as JSON in a list, sorted by their "order"
 * value, and lets the user send the same sections again. onCreate binds the views first, then init
 * parses the intent extra, fills jsonObjects and attaches the adapter. The sections text is kept
 * in reSendSections for the resend button, which opens the course creation screen and closes this
 * one.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCourseDetailListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateCoursePager;
import com.ralrano.utils.GKUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 详情信息，按 order 排序显示 sections
 */
public class SuperActivityCourseNoticeDetail extends BaseActivity implements View.OnClickListener {
    private ListView mListView;
    private ImageView backImv;// 返回键
    private String jsonString;// json字符串，包含 sections
    private TextView send_again;// 重发
    /**
     * Sections text handed to the resend screen; stays empty if the extra is missing or parsing
     * fails before it is set.
     */
    private String reSendSections = "";
    /**
     * Section objects in display order; the adapter is built over this same list.
     */
    private ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_activity_course_notice_detail);
        // Views must be bound before init, which sets the adapter on mListView.
        initViews();
        init();
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list_view);
        backImv = (ImageView) findViewById(R.id.titlebar_left_btn);
        send_again = (TextView) findViewById(R.id.titlebar_again_send);
        send_again.setOnClickListener(this);
        backImv.setOnClickListener(this);
    }

    /**
     * 初始化
     */
    private void init() {
        if (getIntent() != null) {
            jsonString = getIntent().getStringExtra("course_detail_json");
            if (jsonString != null) {
                try {
                    JSONObject sectionJsonObject = new JSONObject(jsonString);
                    JSONArray staffs = sectionJsonObject.getJSONArray("sections");
                    // Serialized here, before the sort below, so a resend keeps the order the
                    // sections arrived in.
                    reSendSections = staffs.toString();
                    int length = staffs.length();
                    for (int i = 0; i < length; i++) {
                        this.jsonObjects.add(staffs.getJSONObject(i));
                    }
                    Comparator<Object> comp = new SortComparator();
                    Collections.sort(jsonObjects, comp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Set even when nothing was parsed, so the list then shows no rows.
        SuperCourseDetailListAdapter adpter = new SuperCourseDetailListAdapter(this, jsonObjects);
        mListView.setAdapter(adpter);
    }

    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == backImv) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == send_again) {
            Intent intent = new Intent(this, SuperCreateCoursePager.class);
            intent.putExtra("reContent", reSendSections);
            intent.putExtra("isReSend", true);
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            // This screen is closed after starting the next one, so going back from there skips
            // this detail.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Uses the same exit animation as the title bar back button.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    /**
     * Orders sections ascending by "order"; a section without it counts as 0. Example: orders 3,
     * 1, 2 sort to 1, 2, 3.
     */
    class SortComparator implements Comparator<Object> {
        public int compare(Object o1, Object o2) {
            JSONObject s1 = (JSONObject) o1;
            JSONObject s2 = (JSONObject) o2;
            return s1.optInt("order") - s2.optInt("order");
        }
    }
}
