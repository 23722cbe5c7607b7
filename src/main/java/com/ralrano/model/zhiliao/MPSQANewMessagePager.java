/*
 * Shows a paged list of new Q&A messages and keeps it in step with the server. onResume and
 * pull-to-refresh call getDatas, which fetches the first page from the v2 host and replaces
 * mListDatas. Scrolling to the last row calls loadMoreMineDatas, which fetches mNextUrl and
 * appends to the same list. mIsLoading is set before a load-more starts and cleared by its
 * callbacks, which stops duplicate page loads and makes a pull-to-refresh during one end at once.
 * The empty view shows a smile or a sad face depending on whether the last fetch returned no rows
 * or failed. Tapping a row opens the detail pager.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.QANewsListAdapter;
import com.ralrano.app.BaseActivity;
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

public class MPSQANewMessagePager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = MPSQANewMessagePager.class.getSimpleName();
    
    private PullToRefreshListView mRefreshList;
    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;
    private LinearLayout mFooterView;
    /**
     * The adapter holds this same list object, so every fetch mutates it in place and then calls
     * notifyDataSetChanged instead of building a new list.
     */
    private List<JSONObject> mListDatas;
    private QANewsListAdapter mListAdapter;
    private ListView mListView;
    private ImageView mTitleBackBtn;
    
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    
    /**
     * Set only by the last-item listener and cleared only by loadMoreMineDatas callbacks; getDatas
     * does not touch it.
     */
    private boolean mIsLoading;
    /**
     * URL of the next page from the last response; an empty value or the text "null" means there
     * is no further page.
     */
    private String mNextUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.qa_new_msg_pager);
        initDatas();
    }

    @Override
    public boolean isUseGestureView() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return to the foreground, so pages appended by load-more
        // are replaced by a fresh first page each time.
        getDatas();
    }

    private void initDatas() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        // Cancelling the wait dialog cancels the helper's pending request, so the
                        // success or error callbacks for that fetch are not expected to run.
                        mRequestHelper.cancelRequest();
                    }
                });

        mTitleBackBtn = (ImageView)this.findViewById(R.id.qa_new_back);
        mTitleBackBtn.setOnClickListener(this);
        
        mRefreshList = (PullToRefreshListView)findViewById(R.id.new_refresh_listview);
        // The footer is inflated without a parent and stays hidden until a load-more is running.
        mFooterView = (LinearLayout) getLayoutInflater().inflate(
                ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mEmptyRootView = getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
        mListDatas = new ArrayList<JSONObject>();
        mListAdapter = new QANewsListAdapter(this, mListDatas);
        
        mListView = mRefreshList.getRefreshableView();
        mListView.addFooterView(mFooterView);
        // The list shows this view when the adapter has no rows, and the two setMine...EmptyView
        // methods change its icon and text.
        mListView.setEmptyView(mEmptyRootView);
        mListView.setAdapter(mListAdapter);
        
        mRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A page load is already running, so the refresh spinner is stopped at once and no
                // first-page fetch starts.
                if (mIsLoading) {
                    mRefreshList.onRefreshComplete();
                } else {
                    String label = DateUtils.formatDateTime(
                            MPSQANewMessagePager.this, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    mRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    getDatas();
                }
            }
        });
        
        mRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // optString turns a JSON null into the text "null", so both checks mean the server
                // reported no further page.
                if(GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else {
                    if(!mIsLoading) {
                        // The flag is set before the request so the repeated last-item events
                        // while scrolling do not start a second load of the same page.
                        mIsLoading = true;
                        mFooterView.setVisibility(View.VISIBLE);
                        loadMoreMineDatas();
                    }
                }
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The footer row carries no data item, so tapping it yields null and the check
				// below skips it.
				JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
				if(jsonObj != null) {
					Intent intent = new Intent(MPSQANewMessagePager.this,
							MPSZhiLiaoDetailPager.class);
					// The row's "plane" value is passed as the detail id; optInt gives 0 if the
					// key is missing.
					intent.putExtra("dataid", jsonObj.optInt("plane"));
					startActivity(intent);
					overridePendingTransition(R.anim.v4_anim_right_in_3s,
							R.anim.v4_anim_zoomout_95p_3s);
				}
			}
		});
    }

    private void getDatas() {
        mDialog.show();
        String host = AppConfig.getHostV2();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The list is cleared before parsing, so a refresh replaces the rows instead of
                // adding to them.
                mDialog.dismiss();
                mRefreshList.onRefreshComplete();
                mListDatas.clear();
                
                if(response != null) {
                	
                	// A count of 0 keeps the list empty and shows the no-new-messages view. Any
                	// other count copies every element of "results" into the list in server order.
                	int count = response.optInt("count");
                    mNextUrl = response.optString("next");
                    
                    if(count == 0) {
                    	setMineSuccessEmptyView();	//无消息
                    } else {
                    	JSONArray jsonArr = response.optJSONArray("results");
                    	 for (int i = 0; i < jsonArr.length(); i++) {
                             JSONObject jsonObj = jsonArr.optJSONObject(i);
                             mListDatas.add(jsonObj);
                         }
                    }
                   
                    
                } else {
                    // A null response leaves the list empty and shows the network-error view.
                    setMineFailedEmptyView();
                }
                
                mListAdapter.notifyDataSetChanged();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the old rows are dropped too, so the network-error empty view becomes
                // visible.
                mListDatas.clear();
                mDialog.dismiss();
                mRefreshList.onRefreshComplete();
                setMineFailedEmptyView();
                mListAdapter.notifyDataSetChanged();
                // Errors without an HTTP response, such as timeouts, end here after the failure
                // view is shown. A 401 or 403 status also shows the token-expired alert.
                if(error == null || error.networkResponse == null) return;
                int responseCode = error.networkResponse.statusCode;
                if(responseCode == 401 || responseCode == 403) {
                	LogicUtils.getInstance().showAlertAfterTokenExpired(MPSQANewMessagePager.this);
                }
            }
        };
        // The second argument is 3 * 60 * 1000 = 180000.
        mRequestHelper.getJSONObject4Get(host + "social/plane/news/", 3 * 60 * 1000,
                true, success, error);
    }
    
    private void loadMoreMineDatas()
    {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Cleared first, so the next last-item event can start another page load whether
                // or not this response holds data.
                mIsLoading = false;
                if(response != null) {
                    // Advances the cursor. On the last page the value becomes empty or "null", and
                    // the last-item listener then only hides the footer.
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.optJSONObject(i);
                        mListDatas.add(jsonObj);
                    }
                    
                    mListAdapter.notifyDataSetChanged();
                }
               
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // mNextUrl is left unchanged on error, so scrolling to the end again retries the
                // same page.
                mIsLoading = false;
                if(error == null || error.networkResponse == null) return;
                int responseCode = error.networkResponse.statusCode;
                if(responseCode == 401 || responseCode == 403) {
                    LogicUtils.getInstance().showAlertAfterTokenExpired(MPSQANewMessagePager.this);
                }
            }
        };
        mRequestHelper.getJSONObject4Get(
                     mNextUrl, 3 * 60 * 1000,
                     true, success, error);
    }
    
    /**
     * Shown when the first page reports a count of 0.
     */
    private void setMineSuccessEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
        mEmptyViewDes.setText(ralrano.core.R.string.qa_no_new_msg);
    }

    /**
     * Shown when the first-page fetch fails or returns a null body.
     */
    private void setMineFailedEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }
    
    @Override
    public void onBackPressed() {
        finishActivity();
    }
    
    /**
     * Shared by the back key and the title back button so both close with the same exit animation.
     */
    public void finishActivity() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View v) {
        if(v == mTitleBackBtn) {
            finishActivity();
        }
    }
}
