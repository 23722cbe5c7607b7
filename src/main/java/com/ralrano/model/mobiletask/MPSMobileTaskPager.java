/*
 * Shows the user's mobile-task records in a pull-to-refresh list, fetched page by page from the
 * server's notification/task endpoint. getMobileTaskDatas loads the first page and replaces all
 * rows; it runs on create, on a pull and after the create screen returns OK. loadMoreDatas follows
 * the stored next-page URL when scrolling stops at the list end, and appends the rows it gets. The
 * scroll listener and both response handlers share mNextUrl, mIsLoading and mLastItemVisible to
 * decide whether another page may be requested.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.MobileTaskRecordAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateMobileTaskPager;
import com.ralrano.model.admin.history.SuperRecordMobileTaskPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSMobileTaskPager extends BaseActivity implements View.OnClickListener{

	private ImageView mTitleLeftBtn, mTitleRightBtn;

	public static final String TAG = MPSMobileTaskPager.class.getSimpleName();

	/**
	 * The adapter is built over this same list, so rows are changed in place with clear and add
	 * and the adapter is then notified; the field is never reassigned.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();

	private PullToRefreshListView mPullToRefreshList;
	private ListView mListView;
	private View mMoreView;
	private View mEmptyRootView;
	private TextView mEmptyViewDes;

	/**
	 * Next-page URL taken from the last response's "next" field; an empty value or the text "null"
	 * means there is no further page.
	 */
	private String mNextUrl;
	/**
	 * Set by the scroll listener and cleared by either loadMoreDatas handler, so repeated
	 * scrolling cannot start a second page request while one is pending.
	 */
	private boolean mIsLoading;
	/**
	 * Written on every onScroll and read only when scrolling becomes idle.
	 */
	private boolean mLastItemVisible;
	private MobileTaskRecordAdapter mAdapter;

	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_mobile_task_pager);
		initViews();
		getMobileTaskDatas(true);
	}

	protected void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
		new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		mTitleLeftBtn = (ImageView)findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (ImageView)findViewById(R.id.titlebar_right_btn);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);

		mPullToRefreshList = (PullToRefreshListView) findViewById(R.id.refresh_listview);
		mListView = mPullToRefreshList.getRefreshableView();

		// The empty view's text is switched between the no-records message and the network-error
		// message by setSuccessEmptyView and setFailedEmptyView.
		mEmptyRootView = getLayoutInflater().inflate(R.layout.v4_record_empty_view, null);
		mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
		mMoreView = getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMoreView.setVisibility(View.GONE);
		mListView.setEmptyView(mEmptyRootView);
		// The footer is not selectable and stays hidden except while a further page is loading.
		mListView.addFooterView(mMoreView, null, false);
		mAdapter = new MobileTaskRecordAdapter(this, mListDatas);
		mListView.setAdapter(mAdapter);
		mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(MPSMobileTaskPager.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				mPullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull reloads the first page without the wait dialog.
				getMobileTaskDatas(false);
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if(mLastItemVisible) {
						boolean canLoad = false;
						// optString gives the text "null" for a JSON null "next", so that string
						// is treated like an empty URL.
						if (!TextUtils.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
							canLoad = true;
						}
						if (canLoad && !mIsLoading) {
							mIsLoading = true;
							mMoreView.setVisibility(View.VISIBLE);
							loadMoreDatas();
						} else if (!mIsLoading) {
							// When there is nothing to load and no load is running, the footer is
							// hidden; a pending load keeps its flag and footer until it completes.
							mIsLoading = false;
							mMoreView.setVisibility(View.GONE);
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The counts include the footer. Example: first visible 10, 5 visible, 15 in total
				// gives 15 >= 15, so the end is reached; with 0 items the flag stays false.
				mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
				// The null check skips any position that has no row object behind it.
				if(jsonObj != null) {
					String detailId = jsonObj.optString("id");
					int detailStatus = jsonObj.optInt("status");
					Intent intent = new Intent(MPSMobileTaskPager.this, SuperRecordMobileTaskPager.class);
					intent.putExtra("detail_id", detailId);
					intent.putExtra("detail_status", detailStatus);
					startActivity(intent);
					overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
			}
		});
	}

	private void setSuccessEmptyView() {
		mEmptyViewDes.setText((Html.fromHtml(getString(ralrano.core.R.string.mobiletask_empty))));
	}

	private void setFailedEmptyView() {
		mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
	}

	/**
	 * showDialog is true for the initial load and the reload after creation, and false for a pull
	 * refresh.
	 */
	private void getMobileTaskDatas(boolean showDialog) {
		if(showDialog) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Called on every successful response, so a running pull animation is always
				// ended.
				mPullToRefreshList.onRefreshComplete();
				if(response != null) {
					// The old rows are cleared before the new page is added, so a refresh never
					// leaves duplicates. The adapter is notified whether or not the new result is
					// empty.
					mListDatas.clear();
					// Resetting the cursor here makes load-more continue from this fresh first
					// page and not from an older one.
					mNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					if(jsonArr == null || jsonArr.length() == 0) {
						setSuccessEmptyView();
						mAdapter.notifyDataSetChanged();
					} else {
						for(int i=0; i<jsonArr.length(); i++) {
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mListDatas.add(jsonObj);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
				mDialog.dismiss();
			}

		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mPullToRefreshList.onRefreshComplete();
				// Only errors that carry no HTTP response switch the empty view to the
				// network-error text; 401 and 403 show the token-expired alert, and any other HTTP
				// status leaves the list as it was.
				if(error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMobileTaskPager.this);
					}
				} else {
					setFailedEmptyView();
				}
			}

		};

		StringBuilder builder = new StringBuilder();
		// The URL is the v3 host followed by
		// notification/task/?child_content_type=mobiletask&content_type=plan&order=-start_time, so
		// records arrive sorted by descending start time.
		builder.append(AppConfig.getHostV3())
		.append("notification/task/")
		.append("?child_content_type=mobiletask&content_type=plan")
		.append("&order=-start_time");
		mRequestHelper.getJSONObject4Get(builder.toString(), 180000, true, success, error);
	}

	/**
	 * Only the scroll listener calls this, after it has set mIsLoading and shown the footer.
	 */
	private void loadMoreDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(response != null) {
					// Each page replaces the cursor; once a page returns no next URL, the scroll
					// listener stops requesting.
					mNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					if(jsonArr != null) {
						for(int i=0; i<jsonArr.length(); i++) {
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mListDatas.add(jsonObj);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
				// Cleared after any response, including a null one, so a later scroll to the end
				// can request again.
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
			}

		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// mNextUrl is unchanged on failure, so a later scroll retries the same page.
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
				if(error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMobileTaskPager.this);
					}
				}
			}

		};

		mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	public void onClick(View v) {
		// Clicks that GKUtils.isFastDoubleClick rejects are ignored for both title buttons.
		if(!GKUtils.isFastDoubleClick()) {
			if(v == mTitleLeftBtn) {
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			} else if(v == mTitleRightBtn) {
				Intent intent = new Intent(MPSMobileTaskPager.this, SuperCreateMobileTaskPager.class);
				intent.putExtra("is_student", true);
				// Request code 111 is matched in onActivityResult to reload the list.
				startActivityForResult(intent, 111);
				overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request 111 reloads the list with the dialog; any other result
		// leaves the list as it is.
		if(resultCode == RESULT_OK && requestCode == 111) {
			getMobileTaskDatas(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
