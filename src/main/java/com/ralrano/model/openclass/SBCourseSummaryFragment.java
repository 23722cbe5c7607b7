/*
 * Shows a course outline: its name, its description, and one inflated row per section. The course
 * id comes from the host activity's CourseDetailBundle data. A cached outline is drawn first when
 * present, and the server is asked in either case, with the response redrawing the views. The last
 * server response is kept in mObject and written to ACache on destroy, under "course_summar_" plus
 * the id. Pending requests are cancelled on pause.
 */
package com.ralrano.model.openclass;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.cache.ACache;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.utils.Trace;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBCourseSummaryFragment extends Fragment {
	public static final String TAG = SBCourseSummaryFragment.class.getSimpleName();

	private TextView mOutlineName,mOutlineDesc;	//大纲的名称，描述
	private LinearLayout mSectionLayout;//各节的容器布局
	private VolleyRequestHelper mRequestHelper;
	private String mCourseId;
	private SBCourseCatalogFragment.CourseDetailBundle mBundleAction;
	private JSONObject mObject;
	private String CACHE_KEY = "course_summar_";
	private ACache mCache = null;
	
	@Override
	public void onAttach(Activity activity) {
		try {
			// The host must implement CourseDetailBundle, or attaching fails with a
			// ClassCastException naming the activity. Without data, mCourseId stays null and the
			// key stays the bare prefix.
			mBundleAction = (SBCourseCatalogFragment.CourseDetailBundle) activity;
			if(mBundleAction != null && mBundleAction.getData() != null){
				mCourseId = mBundleAction.getData().optString("id");
				CACHE_KEY+=mCourseId;
			}
		}catch (ClassCastException e){
			throw new ClassCastException(activity.toString()+" must implement CourseDetailBundle");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_sb_course_detail_summary_frg, null);
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cache and views are set up before the cached outline is read and drawn.
		mCache = ACache.get(getActivity());
		initViews();
		JSONObject json = getCacheTaskDatas();
		
		// Both branches fetch from the server; a cached outline only fills the screen until the
		// response arrives.
		if(json == null){
			getOutlineInfos(mCourseId);
		} else {
			UIAttend(json);
			getOutlineInfos(mCourseId);
		}
	}
	
	private JSONObject getCacheTaskDatas() {
		return mCache.getAsJSONObject(CACHE_KEY);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling on pause stops responses from reaching views of a fragment that is no longer
		// in front.
		mRequestHelper.cancelRequest();
	}
	private void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mOutlineName = (TextView) getView().findViewById(R.id.outline_name);
		mOutlineDesc = (TextView) getView().findViewById(R.id.outline_desc);
		mSectionLayout = (LinearLayout) getView().findViewById(R.id.outline_layout);
	}
	/**
	 * 获取大纲信息
	 * @param id
	 */
	private void getOutlineInfos(String id) {

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response!=null) {
					// Only server responses are kept for caching; an outline drawn from cache
					// alone is not written back.
					mObject = response;
					Trace.i("mzw", "out line response == "+response);
					UIAttend(response);
				} 
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode==401 || statusCode==403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());					
					}
				} 

			}
		};

		//获取大纲数据
		String url = AppConfig.getHostV2() + "course/"+id+"/";
		// Builds "course/<id>/" on the v2 host and reuses the same request options as the list
		// screen.
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}

	protected void UIAttend(JSONObject response) {
		String name = response.optString("name");
		String desc = response.optString("description");
		JSONArray sections = response.optJSONArray("sections");
		mOutlineName.setText(name);
		mOutlineDesc.setText(desc);
		// Clearing first keeps the cached draw and the later server draw from stacking duplicate
		// section rows.
		mSectionLayout.removeAllViews();
		if (sections != null) {
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.optJSONObject(i);
				View chapterView = View.inflate(getActivity(),R.layout.v4_sb_course_outline_item,	null);
				TextView title = (TextView) chapterView.findViewById(R.id.outline_item_title);
				TextView description = (TextView) chapterView.findViewById(R.id.outline_item_description);
				// "order" is zero-based, so order 0 with title "Intro" shows "Chapter1   Intro"; a
				// missing title or description shows as empty text.
				title.setText("Chapter"+(section.optInt("order")+1)+"   "+section.optString("title", ""));
				description.setText("Introduction:  "+section.optString("description", ""));
				mSectionLayout.addView(chapterView);
			}
		}
	}

	@Override
	public void onDestroy() {
		cacheCurrentData();
		super.onDestroy();
	}
	private void cacheCurrentData() {
		// Nothing is written unless a server response arrived during this instance's lifetime.
		if (mObject != null) {
			mCache.put(CACHE_KEY, mObject);
		}
	}
}
