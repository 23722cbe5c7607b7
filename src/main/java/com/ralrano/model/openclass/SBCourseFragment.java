/*
 * Shows a pull-to-refresh list of course entries fetched from the server, sorted by creation time
 * or by click count depending on the "mIsNews" argument. On start, a cached list from ACache is
 * shown at once and refreshed quietly in the background; with no cache, the first load runs behind
 * a wait dialog. A pull gesture, or an onTaskRefresh call broadcast through the static listeners
 * proxy, reloads page one and replaces the list. Reaching the last row follows the "next" URL of
 * the previous response and appends that page. The in-memory list is written back to the cache
 * when the fragment is destroyed.
 */
package com.ralrano.model.openclass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBCourseFragment extends Fragment implements OnTaskRefreshListener {
	public static final String TAG = SBCourseFragment.class.getSimpleName();
	/**
	 * Evaluated when the instance is constructed, so the "ue_id" preference is read then; onCreate
	 * later appends the sort flag. For example, "ue_id" of "42" with mIsNews true gives
	 * "gk_college_cache_42_true".
	 */
	private String CACHE_KEY = "gk_college_cache_"+Preferences.getString("ue_id", "");
	/**
	 * Static, so it is shared by every instance of this fragment; each instance registers itself
	 * in initComponents and the proxy forwards onTaskRefresh calls to it.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);
	private PullToRefreshListView mRefreshList;
	private LinearLayout mFooterView;	
	private ListView mListView;
	private VolleyRequestHelper mRequestHelper;
	private SBCourseListAdapter mAdapter;
	private List<JSONObject> mListDatas;
	private MPSWaitDialog mDialog;
	private View mEmptyRootView;
	private ImageView mEmptyViewIcon;
	private TextView mEmptyViewDes;
	private LinearLayout mEmptyView;
	/**
	 * Holds the "next" value of the last page response; empty or the text "null" means there are
	 * no more pages, because optString turns a JSON null into "null".
	 */
	private String mNextUrl;
	private ACache mCache;
	/**
	 * True requests "-create_time" ordering, false requests "-click_num" ordering; the flag is
	 * also part of the cache key, so the two lists are cached separately.
	 */
	private boolean mIsNews = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			mIsNews = bundle.getBoolean("mIsNews");
			// Only applied when arguments exist; without them the key has no suffix and mIsNews
			// stays false.
			CACHE_KEY = CACHE_KEY+"_"+mIsNews;
		}
		mCache = ACache.get(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_sb_course_fragment, null);
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run first: it creates mListDatas and mAdapter used just below, and it calls
		// getView(), which is only available after onCreateView.
		initComponents();	

		JSONArray jsonArr = getCacheTaskDatas();
		if (jsonArr == null) {
			getListDatas(true);
		} else {
			// Cached rows are shown immediately, and the quiet request that follows replaces them
			// when it succeeds.
			for(int i = 0;i < jsonArr.length();i++) {
				mListDatas.add(jsonArr.optJSONObject(i));
			}
			mAdapter.notifyDataSetChanged();
			getListDatas(false);
		}
	}

	private void initComponents() {
		listeners.addListener(this);
		mListDatas = new ArrayList<JSONObject>();

		mRequestHelper = AppConfig.getRequestHelper(TAG);		
		// Cancelling the dialog cancels this helper's pending requests, so a slow first load can
		// be abandoned.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg,
				true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		// Becomes the list's empty view; setFailedEmptyView later swaps its icon and text to the
		// network-error state.
		mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
		mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
		mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
		mFooterView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.sb_list_footer, null);
		mEmptyView = (LinearLayout) getView().findViewById(R.id.ll_empty);
		// Stays hidden until a further page is actually being loaded.
		mFooterView.setVisibility(View.GONE);

		mRefreshList = (PullToRefreshListView) getView().findViewById(R.id.refresh_listview);
		mRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Records the date and time of this pull as the "last updated" label before
				// reloading page one.
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				mRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getListDatas(false);
			}
		});

		mRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Pages further only while a real next URL exists; otherwise the footer is hidden
				// so no loading row lingers.
				if(!GeneralTools.isEmpty(mNextUrl)&&!"null".equals(mNextUrl)){				
					mFooterView.setVisibility(View.VISIBLE);
					loadMoreDatas();
				} else {
					mFooterView.setVisibility(View.GONE);	
				}				
			}
		});


		mListView = mRefreshList.getRefreshableView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long arg3) {
				// getItemAtPosition goes through the wrapping adapter, so header and footer
				// offsets are accounted for; the footer row yields null, which the check below
				// ignores.
				JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(pos);
				if (jsonObject == null) {
					return;
				}

				Intent intent = new Intent(getActivity(), SBCourseDetailPager.class);
				// The detail screen receives the whole item serialized as a JSON string under
				// "data".
				intent.putExtra("data", jsonObject.toString());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,R.anim.v4_anim_zoomout_95p_3s);
			};
		});		
		// Added before setAdapter, which older Android releases require for footers.
		mListView.addFooterView(mFooterView);
		mListView.setEmptyView(mEmptyRootView);
		mAdapter = new SBCourseListAdapter(getActivity(),mListDatas);
		mListView.setAdapter(mAdapter);
	}

	private void setFailedEmptyView() {
		mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
		mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
	}

	/**
	 * Always requests page one with eight items. On success, it clears and refills mListDatas and
	 * resets mNextUrl, so a list grown by paging shrinks back to its first page.
	 */
	private void getListDatas(boolean isShow){
		if (isShow) {			
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				GeneralTools.dazhi("列表---"+response.toString());
				mDialog.dismiss();
				mRefreshList.onRefreshComplete();
				if (response!=null) {
					mNextUrl = response.optString("next");
					mFooterView.setVisibility(View.GONE); 
					// Cleared before refilling, so a refresh never duplicates rows already shown.
					mListDatas.clear();
					JSONArray jsonArr = response.optJSONArray("results");

					// An empty result shows the ll_empty layout; notifying the adapter makes the
					// cleared list take effect on screen.
					if(jsonArr.length()==0){						
						mEmptyView.setVisibility(View.VISIBLE);
						mAdapter.notifyDataSetChanged();
					} else {						
						mEmptyView.setVisibility(View.GONE);
						for(int i = 0;i < jsonArr.length();i++) {
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mListDatas.add(jsonObj);
						}
						mAdapter.notifyDataSetChanged();
					}

				} else {
					setFailedEmptyView();
				}
			}
		};

		// Both the dialog and the pull indicator are stopped here as on success. A 401 or 403
		// status triggers the expired-token alert.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mRefreshList.onRefreshComplete();					
				setFailedEmptyView();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode==401 || statusCode==403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());					
					}
				}

			}
		};

		//获取列表数据
		String url = AppConfig.getCustomHost()+"course/starbucks/class/?page=1&count=8&order=-create_time";
		// Swaps the ordering to click count for the non-news list; page and count stay the same.
		if(!mIsNews){
			url = AppConfig.getCustomHost()+"course/starbucks/class/?page=1&count=8&order=-click_num";
		}
		Log.v("tbp", "sb url:"+url);
		mRequestHelper.getJSONObject4Get(url,180000, true, success, error);
	}

	/**
	 * Appends the page at mNextUrl to the current rows without a dialog. On failure it only hides
	 * the footer and leaves mNextUrl unchanged, so the next time the end is reached the same page
	 * is requested again.
	 */
	private void loadMoreDatas() {			
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {				
				if (response!=null) {
					mNextUrl = response.optString("next");
					mFooterView.setVisibility(View.GONE);							

					JSONArray jsonArr = response.optJSONArray("results");
					for(int i = 0;i < jsonArr.length();i++) {
						JSONObject jsonObj = jsonArr.optJSONObject(i);
						mListDatas.add(jsonObj);
					}
					mAdapter.notifyDataSetChanged();
				} 
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mFooterView.setVisibility(View.GONE);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode==401 || statusCode==403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());					
					}
				}

			}
		};

		//获取列表数据
		mRequestHelper.getJSONObject4Get(mNextUrl,180000, true, success, error);
	}

	@Override
	public void onDestroy() {
		// The cache is written here, so whatever list is on screen at destruction, including
		// appended pages, is what the next start shows first.
		listeners.removeAllListeners();
		cacheTaskDatas();
		super.onDestroy();
	}

	@Override
	public void onTaskRefresh() {
		getListDatas(false);
	}

	/**
	 * An empty list writes nothing, so the previous cache entry is kept rather than overwritten
	 * with an empty array.
	 */
	private void cacheTaskDatas() {
		if (mListDatas != null && mListDatas.size() > 0) {
			JSONArray jsonArr = new JSONArray();
			for (JSONObject jsonObj : mListDatas) {
				jsonArr.put(jsonObj);
			}
			mCache.put(CACHE_KEY, jsonArr);
		}
	}

	private JSONArray getCacheTaskDatas() {	
		return mCache.getAsJSONArray(CACHE_KEY);
	}
}
