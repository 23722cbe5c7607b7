/*
 * Shows a paged, pull-to-refresh list of history records for one model and feature pair taken from
 * the fragment arguments, loading JSON pages through Volley. onCreate resolves the first-page URL
 * with help from the host activity's HistoryStatusIf, and onViewCreated wires the views and loads
 * that page. Pulling down reloads the first page and replaces the rows, while reaching the last
 * row follows the response's "next" URL and appends. Tapping a row either fetches a configuration
 * for preview when the host reports expiry, or opens an editable detail screen whose return
 * triggers a reload.
 */
package com.ralrano.model.admin.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 超级管理员历史列表tab
 */
public class SuperHistoryTabFragment extends Fragment {

	public static final String TAG = SuperHistoryTabFragment.class.getSimpleName();
	/**
	 * Both stay -1 when the fragment has no arguments, and are passed on to HistoryUtils and the
	 * adapter.
	 */
	private int mModel = -1;
	private int mFeature = -1;
	private String mHttpUrl;
	private VolleyRequestHelper mRequestHelper;
    private HistoryStatusIf mStatusIf;
	private LinearLayout mLoadingDialog;
	private MPSWaitDialog mDialog;	
	private PullToRefreshListView mPullToRefreshList;
	private LinearLayout mFooterView;
	private TextView mEmptyView;
	/**
	 * Holds the "next" value of the latest response; empty or the literal text "null" means no
	 * further page. optString turns a JSON null into that text.
	 */
	private String mNextPageUrl;
	/**
	 * Set true only by the last-item listener before loadMoreData and cleared in both of its
	 * callbacks, so one bottom scroll starts at most one page request; pull-to-refresh also skips
	 * while it is true.
	 */
	private boolean mIsLoading;
	private SuperHistoryTabAdapter mAdapter;
	/**
	 * Handed to the adapter when it is first built; later pages are added to this same list before
	 * notifyDataSetChanged.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();

	@Override
	public void onAttach(Activity activity) {
		try {
			// Assigned only when the host activity implements HistoryStatusIf, and before
			// super.onAttach so onCreate can already pass it to HistoryUtils.
			if (activity != null && activity instanceof HistoryStatusIf) {
				mStatusIf = (HistoryStatusIf)activity;
			}
		} catch (Exception e) {
			mStatusIf = null;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// arguments
		Bundle arguments = getArguments();
		if (arguments != null) {
			mModel = arguments.getInt("model", -1);
			mFeature = arguments.getInt("feature", -1);
			// mHttpUrl is only set here, so without arguments every first-page request gets a null
			// URL.
			mHttpUrl = HistoryUtils.getInstance().getHttpUrl(mModel, mFeature, mStatusIf);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_history_tab_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initViews();
		// true shows the inline loading panel for the first load; refreshes pass false because the
		// pull header shows its own progress.
		getNetworkData(true);
	}
	
	protected void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		mLoadingDialog = (LinearLayout) getView().findViewById(R.id.super_history_tab_loading_dialog);
		
		// Cancelling the wait dialog cancels requests through the helper created with this
		// fragment's TAG.
		mDialog = new MPSWaitDialog(getActivity(),
                ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        
		mPullToRefreshList = (PullToRefreshListView) getView().findViewById(R.id.super_history_tab_refreshlist);
		mEmptyView = (TextView) getView().findViewById(R.id.super_history_tab_empty);
		HistoryUtils.getInstance().setEmptyViewText(mEmptyView, mModel, mFeature);
		mFooterView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
		mPullToRefreshList.setEmptyView(mEmptyView);
		mPullToRefreshList.getRefreshableView().addFooterView(mFooterView);
		// Both start hidden so the empty text does not show before the first response and the
		// footer appears only during a load-more.
		mEmptyView.setVisibility(View.GONE);
		mFooterView.setVisibility(View.GONE);
		
		// 上拉下拉刷新
		mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!mIsLoading) {
					// Stamps the pull header with the current date and time before the reload
					// starts.
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mPullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					getNetworkData(false);
				}
			}
		});
		
		// 滚动到底部加载更多
		mPullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// On the last page the footer is hidden instead of requesting again.
				if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
					mFooterView.setVisibility(View.GONE);
				} else {
					if (!mIsLoading) {
						mIsLoading = true;
						mFooterView.setVisibility(View.VISIBLE);
						loadMoreData();
					}
				}
			}
		});
		
		mPullToRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
				if (jsonObj != null) {
					// When the host reports expiry the row is previewed from its extra.conf_url
					// configuration instead of being opened for editing.
					if (mStatusIf.isExpired()) {
						JSONObject jsonObjExtra = jsonObj.optJSONObject("extra");
						final String confUrl = jsonObjExtra.optString("conf_url");
						if (!GeneralTools.isEmpty(confUrl) && !"null".equals(confUrl)) {
							mDialog.show();
							Response.Listener<String> successListener = new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									mDialog.dismiss();
									if (response != null) {
										Intent intent = new Intent(getActivity(), MPSMobileTaskPreviewPager.class);
										intent.putExtra("title_res_id", ralrano.core.R.string.plantask_see_title);
										intent.putExtra("net_conf", response);
										startActivity(intent);
									} else {
										GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid);
									}
								}
							};
							Response.ErrorListener errorListener = new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									mDialog.dismiss();
									if (error != null && error.networkResponse != null) {
										int statusCode = error.networkResponse.statusCode;
										// 401 or 403 shows the token-expired alert and skips the
										// invalid-configuration toast; any other failure falls
										// through to that toast.
										if (statusCode == 401 || statusCode == 403) {
											LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
											return;
										}
									}
									GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid);
								}
							};
							// 180000 ms is a three-minute timeout, the same value used by the list
							// requests.
							mRequestHelper.getStringObject4Get(confUrl, 180000, false, successListener, errorListener);
						} else {
							GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid);
						}
					} else {
						Intent intent = new Intent(getActivity(), SuperRecordMobileTaskDetailPager.class);
						intent.putExtra("edit_json_detail", jsonObj.toString());
						intent.putExtra("plantask_editable", true);
						// Request code 0 is the one onActivityResult answers with a reload.
						startActivityForResult(intent, 0);
					}
				}
			}
		});
	}
	
	private void getNetworkData(boolean isShow) {
		if (isShow) {
			mLoadingDialog.setVisibility(View.VISIBLE);
		}
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mLoadingDialog.setVisibility(View.GONE);
				mPullToRefreshList.onRefreshComplete();
				// The loading panel and pull header are reset first, but the data is applied only
				// while the fragment is still attached to a running activity.
				if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
					if (response != null) {
						mNextPageUrl = response.optString("next");
						// The total count is reported back to the host through HistoryUtils for
						// this model and feature.
						HistoryUtils.getInstance().setModelCountCallback(response.optInt("count"), mModel, mFeature, mStatusIf);
					}
					// Called even with a null response, which clears the rows and shows an empty
					// list.
					handleNetworkResponse(response, false);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mLoadingDialog.setVisibility(View.GONE);
				mPullToRefreshList.onRefreshComplete();
				// Errors other than 401 or 403 are ignored, leaving the current rows on screen.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mHttpUrl, 180000, true, successListener, errorListener);
	}
	
	private void loadMoreData() {
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mIsLoading = false;
				mPullToRefreshList.onRefreshComplete();
				if (response != null) {
					// On the last page this becomes empty or "null", which stops further load-more
					// calls.
					mNextPageUrl = response.optString("next");
				}
				handleNetworkResponse(response, true);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				mPullToRefreshList.onRefreshComplete();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mNextPageUrl, 180000, true, successListener, errorListener);	
	}
	
	/**
	 * Replaces the rows on a refresh and appends on a load-more. Example: a first page of 20
	 * results gives 20 rows, a load-more with 20 more gives 40, and a later refresh clears back to
	 * that page's 20.
	 */
	private void handleNetworkResponse(JSONObject response, boolean isLoadMore) {
		if (!isLoadMore) {
			mListDatas.clear();
		}
		if (response != null) {
			JSONArray jsonArr = response.optJSONArray("results");
			if (jsonArr != null && jsonArr.length() > 0) {
				for (int i=0; i<jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.optJSONObject(i);
					mListDatas.add(jsonObj);
				}
			}
		}
		// The adapter is built lazily on the first response; after that only a change notification
		// is needed because it was given mListDatas.
		if (mAdapter == null) {
			mAdapter = new SuperHistoryTabAdapter(getActivity(), mListDatas, mModel, mFeature);
			mPullToRefreshList.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the detail screen, including a cancel, reloads the first page without
		// the loading panel.
		switch (requestCode) {
		case 0: {
			getNetworkData(false);
			break;
		}

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
