/*
 * Shows a paged list of class history fetched as JSON from the custom host. It supports
 * pull-to-refresh and loads the next page when the last row becomes visible. Each response fills
 * mList with parsed results for the adapter and mJsonObjects with the raw result objects. A tapped
 * row passes its raw JSON to the course detail screen. mNextUrl holds the next-page link, and an
 * empty value or the literal text null means there are no more pages. Two text views open the
 * search and collection screens.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.openclass.SBCollectListAdapter;
import com.ralrano.model.openclass.SBCollectionPager;
import com.ralrano.model.openclass.SBCourseDetailPager;
import com.ralrano.model.openclass.SBSearchMainPager;
import com.ralrano.modules.SBCollectEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendHistoryFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = RecommendHistoryFragment.class
			.getSimpleName();
	private PullToRefreshListView pullToRefreshListView;
	private View mEmptyRootView;
	private ImageView mEmptyViewIcon;
	private TextView mEmptyViewDes;
	private RelativeLayout mRootLayout;
	private SBCollectEntity sbCollectEntity;
	private VolleyRequestHelper mRequestHelper;
	private TextView mTv_love, mTv_search;

	private ListView mCourseList;
	private List<SBCollectEntity.CollectResults> mList;
	private SBCollectListAdapter mAdapter;
	private String mNextUrl;
	private LinearLayout mFooterView;
	/**
	 * Raw objects from each response's results array, appended alongside mList. Row clicks index
	 * into this list, not the adapter's.
	 */
	private List<JSONObject> mJsonObjects = new ArrayList<JSONObject>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root is inflated once and reused across view recreations. This is why onCreateView
		// must detach it first: a view can have only one parent.
		mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.lenovo_recommend_fragment, null);
		initDatas();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup vg = (ViewGroup) mRootLayout.getParent();
		if (vg != null) {
			vg.removeView(mRootLayout);
		}
		return mRootLayout;
	}

	private void initDatas() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mFooterView = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.sb_list_footer, null);
		mFooterView.setVisibility(View.GONE);
		mTv_search = (TextView) mRootLayout.findViewById(R.id.tv_search);
		mTv_love = (TextView) mRootLayout.findViewById(R.id.tv_love);
		mTv_search.setOnClickListener(this);
		mTv_love.setOnClickListener(this);
		mEmptyRootView = getActivity().getLayoutInflater().inflate(
				R.layout.v4_empty_view, null);
		mEmptyViewIcon = (ImageView) mEmptyRootView
				.findViewById(R.id.emptyViewIcon);
		mEmptyViewDes = (TextView) mEmptyRootView
				.findViewById(R.id.emptyViewDes);
		pullToRefreshListView = (PullToRefreshListView) mRootLayout
				.findViewById(R.id.refresh_listview);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				pullToRefreshListView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
				getListDatas(false);
			}
		});
		pullToRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Loads more only when a next link exists, so the footer spinner shows
						// only while another page can arrive.
						if (!GeneralTools.isEmpty(mNextUrl)
								&& !"null".equals(mNextUrl)) {
							mFooterView.setVisibility(View.VISIBLE);
							loadMoreDatas();
						} else {
							mFooterView.setVisibility(View.GONE);
						}
					}
				});
		mCourseList = pullToRefreshListView.getRefreshableView();
		mCourseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Row positions are shifted by one before indexing. With 3 items, pos 1 maps to
				// index 0, and the footer at pos 4 gives 3 >= 3 and is ignored.
				if (pos - 1 >= mJsonObjects.size()) {
					return;
				}
				Intent intent = new Intent(getActivity(),
						SBCourseDetailPager.class);
				intent.putExtra("data",mJsonObjects.get(pos - 1).toString());
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.v4_anim_right_in_3s,
						R.anim.v4_anim_zoomout_95p_3s);
			}
		});
		mList = new ArrayList<SBCollectEntity.CollectResults>();
		// The footer is added before setAdapter, which older ListView versions require.
		mCourseList.addFooterView(mFooterView);
		mCourseList.setEmptyView(mEmptyRootView);
		mAdapter = new SBCollectListAdapter(getActivity(), mList);
		mCourseList.setAdapter(mAdapter);
		getListDatas(false);
	}

	/**
	 * Loads the first page and replaces all current rows. It is used both on creation and on
	 * pull-to-refresh.
	 */
	private void getListDatas(boolean isShow) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The refresh indicator is stopped first, on success and on error alike, so it
				// never stays spinning.
				pullToRefreshListView.onRefreshComplete();
				if (response != null) {
					GeneralTools.dazhi("已完成接口---" + response.toString());
					mNextUrl = response.optString("next");
					// Both lists are cleared together so they stay the same length and a refresh
					// replaces rows rather than appending.
					mList.clear();
					mJsonObjects.clear();
					sbCollectEntity = GeneralTools.convertJsonToObject(response
							.toString(), SBCollectEntity.class);
					// The parsed entity's next value replaces the one read just above, so this is
					// the link loadMoreDatas uses.
					mNextUrl = sbCollectEntity.getNext();
					if (GeneralTools.isEmpty(mNextUrl)
							|| "null".equals(mNextUrl)) {
						mFooterView.setVisibility(View.GONE);
					}
					mList.addAll(sbCollectEntity.getResults());
					// An empty first page swaps in the sad icon and message. The ListView shows
					// the empty view while the adapter has no rows.
					if (sbCollectEntity.getResults().size() == 0) {
						setFailedEmptyView();
					}
					mAdapter.notifyDataSetChanged(false);
					JSONArray jsonArr = response.optJSONArray("results");
					if(jsonArr.length()>0){
						for(int i=0;i<jsonArr.length();i++){
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mJsonObjects.add(jsonObj);
						}
					}
				} else {
					setFailedEmptyView();
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setFailedEmptyView();
				pullToRefreshListView.onRefreshComplete();
				// An HTTP 401 or 403 shows the expired-token alert. Other failures only show the
				// empty-state message.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								getActivity());
					}
				}
			}
		};

		String url = AppConfig.getCustomHost()
				+ "course/starbucks/class/history/";
		mRequestHelper.getJSONObject4Get(url, 180000,
				true, success, error);
	}

	/**
	 * Only changes the icon and text of the empty view. Whether it shows depends on the adapter
	 * having no rows.
	 */
	private void setFailedEmptyView() {
		mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
		mEmptyViewDes
				.setText("You have no Recommended record here yet. Go to the Home-Recommended list and complete some.");
	}

	/**
	 * Fetches mNextUrl and appends its results to both lists, without clearing them.
	 */
	private void loadMoreDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					sbCollectEntity = GeneralTools.convertJsonToObject(response
							.toString(), SBCollectEntity.class);
					mNextUrl = sbCollectEntity.getNext();
					// The footer is hidden after each page. It reappears the next time the last
					// row is seen and another link exists.
					mFooterView.setVisibility(View.GONE);
					mList.addAll(sbCollectEntity.getResults());
					mAdapter.notifyDataSetChanged();
					JSONArray jsonArr = response.optJSONArray("results");
					if(jsonArr.length()>0){
						for(int i=0;i<jsonArr.length();i++){
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mJsonObjects.add(jsonObj);
						}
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
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								getActivity());
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mNextUrl,
				180000, true, success, error);
	}

	/**
	 * Both targets open with the same slide-in and zoom-out transition used for course details.
	 */
	@Override
	public void onClick(View v) {
		if (v == mTv_search) {
			Intent intent = new Intent(getActivity(), SBSearchMainPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
					R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mTv_love) {
			Intent intent = new Intent(getActivity(),
					SBCollectionPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
					R.anim.v4_anim_zoomout_95p_3s);
		}
	}
}
