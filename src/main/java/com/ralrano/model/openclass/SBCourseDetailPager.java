/*
 * Shows a course detail screen built from the course JSON passed in the intent's "data" extra. It
 * shows the course cover and pages between a catalog fragment and a summary fragment under two tab
 * labels. The parsed object reaches the catalog fragment through getData, and that fragment
 * reports back through setCollection whether the course is collected. The title bar's right button
 * flips that state on the server and, on success, asks three other screens to refresh.
 */
package com.ralrano.model.openclass;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.PlanTaskManagerPagerAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SBCourseDetailPager extends BaseActivity implements View.OnClickListener, SBCourseCatalogFragment.CourseDetailBundle {

	public static final String TAG = SBCourseDetailPager.class.getSimpleName();
	
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	private ImageView mTitleLeftBtn;
	private ImageView mTitleRightBtn;
	private ImageView mGrapLine;
	private TextView mCourseCatalog;
	private TextView mCourseSummary;
	private ViewPager mCoursePagers;
	private ImageView mCourseThumb;
	
	/**
	 * Mirrors the selected page so tab taps can skip reselecting it; onPageSelected keeps it in
	 * step.
	 */
	private int mCurrentPagerIndex = 0;
	private JSONObject mJsonObj = null;
	/**
	 * Stays false until the catalog fragment's response calls setCollection, so a tap before then
	 * sends a collect request.
	 */
	private boolean mIsCollect;
	
	/**
	 * Reused in turn for each screen notified after a successful collection change.
	 */
	OnTaskRefreshListener listener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_sb_course_detail_pager);
		
		String data = getIntent().getStringExtra("data");
		
		// A parse failure only prints the trace and leaves mJsonObj null. getData then returns
		// null, the catalog fragment gets no course id, and addOrCancelCollection posts course 0.
		if(!GeneralTools.isEmpty(data)){
			try {
				mJsonObj = new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		initViews();
	}
	
	protected void initViews() {
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg,true,new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (ImageView) findViewById(R.id.titlebar_right_btn);
		mCourseThumb = (ImageView) findViewById(R.id.course_detail_thumb);
		mGrapLine = (ImageView) findViewById(R.id.course_detail_grap_line);
		mCourseCatalog = (TextView) findViewById(R.id.course_detail_catalog);
		mCourseSummary = (TextView) findViewById(R.id.course_detail_summary);
		mCoursePagers = (ViewPager) findViewById(R.id.course_detail_viewpager);
		
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mCourseCatalog.setOnClickListener(this);
		mCourseSummary.setOnClickListener(this);
		
		// The order fixes the page indices used below: 0 is the catalog, 1 the summary.
		List<Fragment> views = new ArrayList<Fragment>();
		views.add(new SBCourseCatalogFragment());
		views.add(new SBCourseSummaryFragment());
		FragmentPagerAdapter adapter = new PlanTaskManagerPagerAdapter(getSupportFragmentManager(), views);
		mCoursePagers.setAdapter(adapter);
		// This is set before the change listener is attached, so onPageSelected does not fire for
		// the start page. mCurrentPagerIndex already starts at 0, which keeps the two in step.
		mCoursePagers.setCurrentItem(mCurrentPagerIndex);
		
		mCoursePagers.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The selected tab label takes the first color and the other label the second, and
				// the underline image moves to that side.
				if(position == 0){
					mCurrentPagerIndex = 0;
					mCourseCatalog.setTextColor(Color.parseColor("#e70834"));
					mCourseSummary.setTextColor(Color.parseColor("#313131"));
					mGrapLine.setImageResource(R.drawable.ic_v4_sb_gray_line_left);
				}else if(position == 1){
					mCurrentPagerIndex = 1;	
					mCourseCatalog.setTextColor(Color.parseColor("#313131"));
					mCourseSummary.setTextColor(Color.parseColor("#e70834"));
					mGrapLine.setImageResource(R.drawable.ic_v4_sb_gray_line_right);
				}
					
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		if(mJsonObj != null){
			String thumbUrl = mJsonObj.optString("big_cover");
			MPSImageLoader.showHttpImage(thumbUrl, mCourseThumb, true);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mTitleLeftBtn){
			this.finish();
			this.overridePendingTransition(
					R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}else if(v == mTitleRightBtn){
			// Requests the opposite of the current state; the icon changes only after the server
			// confirms.
			addOrCancelCollection(!mIsCollect);
		}else if(v == mCourseCatalog){
			if(mCurrentPagerIndex != 0)
				mCoursePagers.setCurrentItem(0);
		}else if(v == mCourseSummary){
			if(mCurrentPagerIndex != 1)
				mCoursePagers.setCurrentItem(1);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Uses the same exit animation as the title bar's back button.
		this.finish();
		this.overridePendingTransition(
				R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	public JSONObject getData() {
		return mJsonObj;
	}

	@Override
	public void setCollection(boolean isCollect) {
		if(isCollect){
			mIsCollect = true;
			mTitleRightBtn.setImageResource(R.drawable.ic_v4_sb_favorite_active);
		}else{
			mIsCollect = false;
			mTitleRightBtn.setImageResource(R.drawable.ic_v4_sb_favorite_normal);
		}
	}
	
	private void addOrCancelCollection(final boolean isCollect) {
		
		mDialog.show();
		
		// With no course data the request still goes out, carrying course 0.
		int courseId = 0;
		if(mJsonObj != null)
			courseId = mJsonObj.optInt("id");
		
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("course", courseId);
		// The server receives 1 to collect and 0 to uncollect.
		params.put("is_collect", isCollect ? 1 : 0);
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				
				// optInt returns 0 when "code" is absent, so a body without it also counts as
				// success. Any other code only closes the dialog, leaving the icon and mIsCollect
				// unchanged.
				if(response != null && response.optInt("code") == 0){
					
					// The icon and flag are taken from the requested value, not from the response
					// body.
					setCollection(isCollect);
					
					if(isCollect){
						Toast.makeText(SBCourseDetailPager.this, R.string.tab_open_course_detail_collect_ok, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(SBCourseDetailPager.this, R.string.tab_open_course_detail_collect_cancel, Toast.LENGTH_LONG).show();
					}
					
					// The catalog screen, search screen and category screen are each told to
					// refresh only when their proxy yields a listener.
					listener = (OnTaskRefreshListener) SBCourseFragment.listeners.getListener();
					if(listener != null)listener.onTaskRefresh();
					
					listener = (OnTaskRefreshListener) SBSearchMainPager.listeners.getListener();
					if(listener != null)listener.onTaskRefresh();
					
					listener = (OnTaskRefreshListener) SBCategoryPager.listeners.getListener();
					if(listener != null)listener.onTaskRefresh();
					
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					// As in the catalog fetch, only 401 and 403 raise the token-expired alert;
					// other errors just close the dialog.
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(SBCourseDetailPager.this);
					}
				}
			}
		};

		String url = AppConfig.getCustomHost() + "course/starbucks/class/record/";
		// The course and is_collect values are sent as a JSON body to the record endpoint on the
		// configured host.
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
		
	}

}
