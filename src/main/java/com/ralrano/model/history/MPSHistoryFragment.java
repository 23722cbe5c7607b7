/*
 * Shows the user's learning-history plans in a pull-to-refresh expandable list, with a category
 * drop-down, a favorites filter and a completed filter (records whose "status" is 3). When the
 * view is created, cached records from ACache are shown at once and the first page is then fetched
 * from the server; scrolling to the bottom follows the response's "next" URL to append pages, and
 * onDestroy writes the shown list back to the cache if it is non-empty. mHistoryDatas is the
 * single list the adapter shows, and each mode clears and refills it in place, while mDoneDatas
 * keeps the status-3 records so the completed filter needs no request. Group clicks open a detail
 * screen or expand the row, depending on the first content item's type, and on one package build a
 * long press deletes a record on the server.
 */
package com.ralrano.model.history;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnFavoriteCountChangeListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every listener it needs itself, so clicks, scrolling, group clicks, pull-to-refresh,
 * long presses and the two count callbacks all arrive on this instance and share its fields.
 */
public class MPSHistoryFragment extends Fragment implements View.OnClickListener,
OnCountChangeListener, AbsListView.OnScrollListener, ExpandableListView.OnGroupClickListener, OnFavoriteCountChangeListener, PullToRefreshBase.OnRefreshListener<ExpandableListView>,AdapterView.OnItemLongClickListener{
	public static final String TAG = MPSHistoryFragment.class.getSimpleName();
	
	/**
	 * Static, so one proxy is shared by every instance; it is built with the two count-listener
	 * interfaces this class implements, and initViews adds this fragment to it only on the first
	 * view creation.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class, OnFavoriteCountChangeListener.class);
	
	private RelativeLayout mRootLayout;
	private TextView mTitleDropDownBtn;//标题的筛选
	private ImageView mTitleRightBtn;//标题右边ImageView
	private ImageView mDoneBtn;
	private LinearLayout mContain_layout;
	private TaskCategoryView mCategoryView;
	/**
	 * Starts with the synthetic "all" entry (empty id) built in initViews; getCategoryDatas
	 * appends server categories to the same list, which TaskCategoryView holds, and then notifies
	 * the view.
	 */
	private List<JSONObject> mCategoryDatas;
	
	private PullToRefreshExpandableListView mRefreshExpandListView;
	private ExpandableListView mExpandableList;
	private MPSHistoryExpandableListAdapter mListAdapter;
	
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private View mEmptyRootView;
	private ImageView mEmptyViewIcon;
	private TextView mEmptyViewDes;
	
	private View mMoreView;
	/**
	 * The "next" field of the last page response; an empty value or the text "null" means there
	 * are no more pages, as onScrollStateChanged checks.
	 */
	private String mNextUrl;
	/**
	 * Set before loadMoreDatas and cleared in both of its callbacks, so only one next-page request
	 * runs at a time.
	 */
	private boolean mIsLoading;
	/**
	 * Recomputed on every onScroll call and read when scrolling stops.
	 */
	private boolean mLastItemVisible;
	
	private ACache mCache = null;
	/**
	 * The key is built when the fragment is created, from the "ue_id" preference of the user who
	 * is then logged in; the write in onDestroy after a log-out still goes to that user's entry.
	 */
	private final String CACHE_KEY = "gk_record_cache_" + Preferences.getString("ue_id", "");//用户任务缓存key
	
	private boolean mIsShow = false;//控制分类列表的显示与隐藏；
	/**
	 * Becomes true at the end of the first onViewCreated; it stops initViews from adding this
	 * fragment to the proxy a second time and lets getCategoryViewShow run only once the views
	 * exist.
	 */
	private boolean mHasStart;
	
	/**
	 * An empty id means all categories; it is sent as the cat_id query value.
	 */
	private String mCurrentCategoryId = "";
	/**
	 * The adapter is given this exact list object, so it must be changed in place (clear, add,
	 * remove) and never reassigned, followed by notifyDataSetChanged.
	 */
	private List<JSONObject> mHistoryDatas = new ArrayList<JSONObject>();
	/**
	 * Status-3 records collected from cached and fetched pages; the completed filter copies it
	 * into mHistoryDatas.
	 */
	private List<JSONObject> mDoneDatas = new ArrayList<JSONObject>();
	/**
	 * At most one of these two flags is true: each filter button clears the other, and picking a
	 * category clears both.
	 */
	private boolean isMyFavorite = false;
	private boolean isMyDone = false;
	
	private CacheDBManager mDbManager;
	/**
	 * Task ids read from the favorites table just before each delete dialog, used to drop the
	 * favorite together with the record.
	 */
	private List<String> mFavorites;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Inflated once with no parent, so the same root and its state outlive view destruction
        // and onCreateView hands it back each time.
        mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.v4_history_frame, null);
        
        mCache = ACache.get(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The retained root may still be attached to the container of an earlier view; a view can
	    // have only one parent, so it is detached before being returned.
	    ViewGroup group = (ViewGroup) mRootLayout.getParent();
        if (group != null) {
            group.removeView(mRootLayout);
        }
		return mRootLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
		// initViews looks views up through getView, which only returns the root once onCreateView
		// has finished, so it runs here rather than in onCreate.
		initViews();
		
		// A cache miss fetches with the wait dialog; a hit shows the cached rows at once and then
		// refreshes quietly with no dialog.
		JSONArray jsonArr = getCacheTaskDatas();
		if (jsonArr == null) {
		    getHistoryDatas(mCurrentCategoryId, true);
		} else {
		    mHistoryDatas.clear();
		    mDoneDatas.clear();
		    for(int i=0;i<jsonArr.length();i++){
		    	mHistoryDatas.add(jsonArr.optJSONObject(i));
		    	// Status-3 records are also kept in mDoneDatas so the completed filter can show
		    	// them without a request.
		    	if (jsonArr.optJSONObject(i).optInt("status") == 3) {
		    		mDoneDatas.add(jsonArr.optJSONObject(i));
		    	}
			}
		    invalidateListView();
		    
		    getHistoryDatas(mCurrentCategoryId, false);
		}
		
		mHasStart = true;
	}
	
	/**
	 * Runs on every view creation against the retained root, so the previous category view and
	 * footer are removed before new ones are added; otherwise they would pile up.
	 */
	private void initViews() {
		if (!mHasStart) {
			listeners.addListener(this);
		}
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the pending requests of the helper obtained for this
		// TAG.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
		
		mTitleRightBtn = (ImageView) getView().findViewById(R.id.title_right_btn);
		mDoneBtn = (ImageView) getView().findViewById(R.id.title_done_btn);
		mTitleDropDownBtn = (TextView) getView().findViewById(R.id.task_title_dropdown_btn);
		mContain_layout = (LinearLayout) getView().findViewById(R.id.contain_layout);
		mTitleRightBtn.setOnClickListener(this);
		mDoneBtn.setOnClickListener(this);
		mTitleDropDownBtn.setOnClickListener(this);
		mFavorites = new ArrayList<String>();
		
		mTitleDropDownBtn.setText("All categories");
		mCategoryDatas = new ArrayList<JSONObject>();
		// The synthetic first entry: empty id plus the localized "all" name; choosing it resets
		// the filter because its id becomes mCurrentCategoryId.
		JSONObject jsonObj = new JSONObject();
    	try {
			jsonObj.put("id", "");
			jsonObj.put("name", getString(ralrano.core.R.string.task_all));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	mCategoryDatas.add(jsonObj);
		if (mCategoryView != null) {
			mContain_layout.removeView(mCategoryView);
		}
		// On a selection, restores full list opacity and the down arrow, leaves favorites and
		// completed modes, collapses expanded groups and reloads the chosen category with the wait
		// dialog.
		mCategoryView = new TaskCategoryView(getActivity(), AppConfig.getHost() + "course/category/?content_type=plan&count=1000", mCategoryDatas, mRequestHelper, new TaskCategoryView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String categoryId, String categoryName) {
            	mTitleDropDownBtn.setText(categoryName);
            	
            	ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f).setDuration(200).start();
            	Drawable drawable= getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
        		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        		mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
        		mIsShow = false;
        		
        		mTitleRightBtn.setImageResource(R.drawable.ic_done_normal);
        		mDoneBtn.setImageResource(R.drawable.ic_collect_normal);
        		isMyFavorite = false;
        		isMyDone = false;
        		
        		// Uses mHistoryDatas.size() as the number of groups, matching the adapter that
        		// shows that list.
        		for (int i=0; i<mHistoryDatas.size(); i++) {
					if (mExpandableList.isGroupExpanded(i)) {
						mExpandableList.collapseGroup(i);
					}
				}
            	
                mCurrentCategoryId = categoryId;
                getHistoryDatas(categoryId, true);
            }
        });
		// The request is asynchronous, so the view can be added afterwards; categories appear when
		// the response arrives.
		getCategoryDatas();
		mContain_layout.addView(mCategoryView);
		
        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
        
        mRefreshExpandListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.refreshExpandList);
        mExpandableList = mRefreshExpandListView.getRefreshableView();
        // The list shows this view whenever the adapter is empty; setSuccessEmptyView and
        // setFailedEmptyView change its icon and text to match why.
        mExpandableList.setEmptyView(mEmptyRootView);
        mRefreshExpandListView.setOnRefreshListener(this);
        mExpandableList.setOnScrollListener(this);
        mExpandableList.setOnGroupClickListener(this);
        // Only on this package build are mDbManager set and long-press deletion enabled;
        // mDbManager is read only in onItemLongClick, so it stays null elsewhere without harm.
        if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)){
        	mDbManager = AppConfig.getDBManager();
        	mExpandableList.setOnItemLongClickListener(this);
        }
        if (mMoreView != null) {
        	mExpandableList.removeFooterView(mMoreView);
        }
        // The "loading more" footer stays hidden until a next-page load starts; it is added as not
        // selectable.
        mMoreView = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        mExpandableList.addFooterView(mMoreView, null, false);
	}
	
	/**
	 * Loads the first page for a category and, on success, replaces both lists; a dialog still
	 * showing from an earlier call is dismissed first so it is never shown twice.
	 */
	private void getHistoryDatas(final String categoryId, boolean showDialog){
		if (mDialog != null) {
            mDialog.dismiss();
        }
		
		if (mDialog != null && showDialog) {
            mDialog.show();
        }
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
	                if (mDialog != null) {
	                    mDialog.dismiss();
	                }
	                
	                // Ends the pull indicator before the isAdded check, so a refresh finishing
	                // after detach still stops spinning.
	                mRefreshExpandListView.onRefreshComplete();
	                
	                // Once detached the fragment has no activity for resources and dialogs, so the
	                // result is dropped.
	                if (!MPSHistoryFragment.this.isAdded()) {
	                    return;
	                }
	                
                	// A null result from the converter is treated like a failed load and shows the
                	// network-error text.
                	JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
	                if (jsonObj != null) {
	                	mNextUrl = jsonObj.optString("next");
	                	
	                	mHistoryDatas.clear();
	                	mDoneDatas.clear();
	                	
	                	// A count of 0 leaves both lists empty (they were just cleared), so the
	                	// list shows the empty view with the "no history" text.
	                	if (jsonObj.optInt("count") == 0) {
	                		setSuccessEmptyView();
	                	} else {
	                		JSONArray jsonArr = jsonObj.optJSONArray("results");
	                		
	                		if (jsonArr != null) {
	                			for (int i = 0; i < jsonArr.length(); i++) {
			                		mHistoryDatas.add(jsonArr.optJSONObject(i));
			                		if (jsonArr.optJSONObject(i).optInt("status") == 3) {
			                    		mDoneDatas.add(jsonArr.optJSONObject(i));
			                		}
				                }
	                		}
	                	}
	                } else {
	                	setFailedEmptyView(false);
	                }

	                // Runs for every branch so the cleared or refilled list is drawn.
	                invalidateListView();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        };
        
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	if (mDialog != null) {
                    mDialog.dismiss();
                }
            	mRefreshExpandListView.onRefreshComplete();
            	
            	if (!MPSHistoryFragment.this.isAdded()) {
                    return;
                }
            	
            	// A 401 or 403 shows the token-expired alert and leaves the list untouched.
            	if (error != null && error.networkResponse != null) {
            		int statusCode = error.networkResponse.statusCode;
            		if (statusCode == 401 || statusCode == 403) {
            			LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHistoryFragment.this.getActivity());
            			return;
            		}
            	}
            	
            	// Other failures keep the rows already shown; the network-error text is visible
            	// only if the list is empty.
            	setFailedEmptyView(false);
            	invalidateListView();
            }
        };
        
        // The special package build queries its own host and path with is_delete=1; both paths
        // pass the category as cat_id, empty for all.
        if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)){
        	mRequestHelper.getJSONObject4Get(AppConfig.getCustomHost() + "notification/homeinns/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&is_delete=1&" + "cat_id="
					+ categoryId, 180000, true, success, error);
		        }else{
		        	mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&" + "cat_id="
		        			+ categoryId, 180000, true, success, error);
		        }
	}
	
	/**
	 * The adapter is created once, on the first call, around the mHistoryDatas reference; later
	 * calls only notify it.
	 */
	private void invalidateListView() {
        if (mListAdapter == null) {
            mListAdapter = new MPSHistoryExpandableListAdapter(getActivity(), mHistoryDatas, mRequestHelper);
            mExpandableList.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        }   
    }
	
	/**
	 * Appends the page at mNextUrl. In completed mode only status-3 rows are added, to both lists,
	 * so the shown list stays completed-only; otherwise every row is shown and status-3 rows are
	 * also copied to mDoneDatas. For a page of 8 rows with 2 at status 3, completed mode adds 2 to
	 * each list, normal mode adds 8 and 2.
	 */
	private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
                if (jsonObj != null) {
                	mNextUrl = jsonObj.optString("next");
                    JSONArray jsonArr = jsonObj.optJSONArray("results");
                    if (jsonArr != null) {
                    	for (int i = 0; i < jsonArr.length(); i++) {
                    		if (isMyDone) {
                    			if (jsonArr.optJSONObject(i).optInt("status") == 3) {
                    				mDoneDatas.add(jsonArr.optJSONObject(i));
	                    			mHistoryDatas.add(jsonArr.optJSONObject(i));
	                    		}
                        	} else {
                        		mHistoryDatas.add(jsonArr.optJSONObject(i));
                        		if (jsonArr.optJSONObject(i).optInt("status") == 3) {
                        			mDoneDatas.add(jsonArr.optJSONObject(i));
                        		}
                        	}
    					}
                    	mListAdapter.notifyDataSetChanged();
                    }
                }
                
                // Cleared whether or not the page parsed, so scrolling can start the next load.
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
            }
        };
        
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // mNextUrl is left unchanged on failure, so the next stop at the bottom requests
                // the same page again.
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
                
                if (error != null && error.networkResponse != null) {
                	int statusCode = error.networkResponse.statusCode;
                	if (statusCode == 401 || statusCode == 403) {
                		LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHistoryFragment.this.getActivity());
                		return;
                	}
                }
            }
        };
        
        mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
	}
	
	/**
	 * Fetches the category tree and appends each top-level entry to mCategoryDatas. An entry with
	 * a "children" array gets a synthetic first child that copies its id, type, parent and
	 * content_type and carries the "all" name, so choosing it selects the whole parent. Example:
	 * parent id 5 with children [a, b] becomes children [{id 5, all}, a, b].
	 */
	private void getCategoryDatas(){
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					JSONArray jsonArr = response.optJSONArray("results");
					JSONObject jsonObj;
					if (jsonArr != null) {
					    for (int i = 0; i < jsonArr.length(); i++) {
					    	jsonObj = jsonArr.optJSONObject(i);
					    	
					    	if (jsonObj != null) {
					    		JSONArray childrenArray = jsonObj.optJSONArray("children");
					    		if (childrenArray != null) {
					    			JSONObject allJsonObject = new JSONObject();
					    	    	try {
										// Read with optInt, so a missing field becomes 0 in the
										// synthetic child.
										allJsonObject.put("id", jsonObj.optInt("id"));
										allJsonObject.put("type", jsonObj.optInt("type"));
										allJsonObject.put("parent", jsonObj.optInt("parent"));
										allJsonObject.put("content_type", jsonObj.optInt("content_type"));
										allJsonObject.put("name", getString(ralrano.core.R.string.task_all));
										
										JSONArray newChildrenArray = new JSONArray();
										newChildrenArray.put(allJsonObject);
										for (int j = 0; j < childrenArray.length(); j++) {
											newChildrenArray.put(childrenArray.get(j));
										}
										jsonObj.put("children", newChildrenArray);
									} catch (JSONException e) {
										e.printStackTrace();
									}
					    		}
					    	}
					    				    	
					    	mCategoryDatas.add(jsonObj);
					    }
					    
					    // The list is shared with TaskCategoryView, so notifying it is enough to
					    // show the new entries.
					    mCategoryView.notifyDataSetChanged();
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only token expiry is handled; any other failure leaves just the "all" entry in
				// the drop-down.
				if (error != null && error.networkResponse != null) {
            		int statusCode = error.networkResponse.statusCode;
            		if (statusCode == 401 || statusCode == 403) {
            			LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHistoryFragment.this.getActivity());
            			return;
            		}
            	}
			}
		};

		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "course/category/?content_type=plan&count=1000", 180000, true, success, error);
	}
	
	/**
	 * Text for a load that succeeded but returned no records.
	 */
	private void setSuccessEmptyView() {
	    mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
	    mEmptyViewDes.setText(ralrano.core.R.string.history_task_empty);
	}
	
	/**
	 * true selects the empty-favorites text, false the network-error text.
	 */
	private void setFailedEmptyView(boolean isFavorite) {
	    mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
	    if (isFavorite){
			mEmptyViewDes.setText(ralrano.core.R.string.history_favorite_empty);
		}else{
			mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
		}	    
	}
	
	/**
	 * Required by OnCountChangeListener; count changes need no work here.
	 */
	@Override
	public void onCountChanged(int count) {
		
	}
	
	/**
	 * Loads the next page only when scrolling stops with the last item visible, outside favorites
	 * mode, when a usable next URL exists and no load is running; if no page is left the footer is
	 * hidden.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            if (mLastItemVisible && !isMyFavorite) {
            	boolean hasMore = (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl) ? true : false);
                if (hasMore && !mIsLoading) {
                	mIsLoading = true;
                	mMoreView.setVisibility(View.VISIBLE);
                	
                	loadMoreDatas();
                } else if (!mIsLoading) {
                	mIsLoading = false;
                	mMoreView.setVisibility(View.GONE);
                }
            }
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            break;
        }
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: 20 items with the first visible at 15 and 5 on screen gives 15 + 5 >= 20, so
		// the end is visible; an empty list never counts.
		mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
	}
	
	/**
	 * Group expanded by the previous click, collapsed when another group is opened so that at most
	 * one stays open; starts at 0.
	 */
	private int mLastClickGroupPos;
	/**
	 * Always returns true, so the list's own expand or collapse never runs and this method
	 * decides. Any exception, such as a record with no "content" array making the chained opt
	 * calls hit null, is printed and the click is ignored.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		try {
			boolean invalid = mHistoryDatas.get(groupPosition).optBoolean("invalid");
			if(invalid){ //如果任务已失效，点击后会弹窗提示
				MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(ralrano.core.R.string.task_has_invalid);
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
				builder.create().show();
			}else{
				// The task type comes from the first item of the record's "content" array.
				String taskType = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("type");//获取任务类型
				JSONObject json = mHistoryDatas.get(groupPosition);
				String depends = json.optString("depends");
				// optString turns a JSON null into the text "null"; it is replaced by an empty
				// array before Gson parsing, and this changes the stored record in mHistoryDatas
				// too.
				if(depends.equals("null")){
					json.put("depends", new JSONArray());
				}
				LearnRecordEntity.Results results = new Gson().fromJson(json.toString(),
						LearnRecordEntity.Results.class);
				// Mobile tasks open the detail screen read-only (mCanEdit false) with the parsed
				// record.
				if("mobiletask".equals(taskType)){//判断是什么类型
					Intent intent = new Intent(getActivity(),MPSMobileTaskDetailPager.class);
					intent.putExtra("mCanEdit", false);
					intent.putExtra("results", results);
					startActivity(intent);
				}else if("lightapp".equals(taskType)){

                    // Light apps read name, url, description, icon, share flag and id from the
                    // first content item's inner "content" object.
                    String name = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("name");
                    String url = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("url");
                    String htmlDescription = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("description");
                    String htmlIcon = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("icon");
                    boolean shareable = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optBoolean("share_able");
                    String shareReportId = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("id");
					boolean isIndia = Preferences.getBoolean("user_is_india", false);
					float score = Preferences.getFloat("gei_score_count", 0.0f);

					// Game URLs (drawgame=1) open only if the "user_is_india" preference is true
					// and the stored score is at least 500. The account name is put after every
					// "username=" or, if absent, appended: "a?drawgame=1" becomes
					// "a?drawgame=1&username=acct".
					if(url.contains("drawgame=1")){
						if(isIndia && score >= 500.0f){
							if(url.contains("username=")){
								url = url.replace("username=", "username="+Preferences.getString("account_name", ""));
							}else{
								url = url + "&username=" + Preferences.getString("account_name", "");
							}
							Intent intent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
							intent.putExtra("html_title", name);
							intent.putExtra("html_url", url);
                            intent.putExtra("html_description",htmlDescription);
                            intent.putExtra("html_icon", htmlIcon);
                            intent.putExtra("html_shareable", shareable);
                            intent.putExtra("html_share_report_id", shareReportId);
							if(url.contains("drawgame=1")){
								intent.putExtra("is_lenovo_game",true);
							}
							startActivity(intent);
						}else{
							// Users who do not qualify get an alert and no screen opens.
							AlertHelper.show1BAlert(getActivity(), ralrano.core.R.string.lev_home_game_failed);
						}
					}else{
						Intent intent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
						intent.putExtra("html_title", name);
						intent.putExtra("html_url", url);
                        intent.putExtra("html_description",htmlDescription);
                        intent.putExtra("html_icon", htmlIcon);
                        intent.putExtra("html_shareable", shareable);
                        intent.putExtra("html_share_report_id", shareReportId);
						startActivity(intent);
					}
				}else{
					// Any other type toggles the group in place, accordion style.
					boolean selfGroupExpanded = mExpandableList.isGroupExpanded(groupPosition);
					//当前项已展开，则收起
					if (selfGroupExpanded) {
						mExpandableList.collapseGroup(groupPosition);
					//当前项未展开
					} else {
						//如果两次点击的不是同一项，且第二次点击的是展开时，把上一次的项目缩进。上次项目本来就是缩进的则不需要这一步。
						if (mLastClickGroupPos != groupPosition) {
						    boolean otherGroupExpanded = mExpandableList.isGroupExpanded(mLastClickGroupPos);
						    if (otherGroupExpanded) {
						        mExpandableList.collapseGroup(mLastClickGroupPos);	
					        }  
						}
					  //展开当前点击的项
						if (Build.VERSION.SDK_INT > 14) {
							mExpandableList.expandGroup(groupPosition, true);
						} else {
							mExpandableList.expandGroup(groupPosition);
							mExpandableList.setSelection(groupPosition);
						}
					}
					mLastClickGroupPos = groupPosition;
				}
				
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * A quick second tap is ignored. The drop-down button toggles the category list; the other two
	 * buttons switch between the full list, favorites and completed records.
	 */
	@Override
	public void onClick(View v) {
		if(GKUtils.isFastDoubleClick()){
			return;
		}
		// mIsShow tracks the drop-down: opening fades the list to almost transparent and turns the
		// arrow up, closing does the reverse, then the category view toggles its own list.
		if (v == mTitleDropDownBtn) {
			if (mIsShow == false) {
				ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1f, 0.03f).setDuration(400).start();
				Drawable drawable= getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
        		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        		mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
        		mIsShow = true;
			}else{
				ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f).setDuration(200).start();
				Drawable drawable= getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
        		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        		mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
        		mIsShow = false;
			}
			
			mCategoryView.getViewShowOrMiss();
		} else if (v == mTitleRightBtn) {
            if (!isMyFavorite){
            	mHistoryDatas.clear();
            	List<JSONObject> list = AppConfig.getDBManager().getAllJsonObjFromFavorite();
            	mHistoryDatas.addAll(list);
				if(list==null||list.size()==0){
				    setFailedEmptyView(true);
				}				
            	if (mListAdapter != null){
            		mListAdapter.notifyDataSetChanged();
            	}
            	mTitleDropDownBtn.setText("All categories");
            } else {
            	mTitleDropDownBtn.setText("All categories");
            	mCurrentCategoryId = "";
            	JSONArray jsonArr = getCacheTaskDatas();
        		if (jsonArr == null) {
        		    getHistoryDatas(mCurrentCategoryId, true);
        		} else {
        			mHistoryDatas.clear();
        		    for(int i=0;i<jsonArr.length();i++){
        		    	mHistoryDatas.add(jsonArr.optJSONObject(i));
        			}
        		    invalidateListView();
        		    getHistoryDatas(mCurrentCategoryId, false);
        		}
            }
            
            // Flipped after the branch, so the branch above tests the mode being left.
            isMyFavorite = isMyFavorite ? false : true;
            mTitleRightBtn.setImageResource(isMyFavorite ? R.drawable.ic_done_selected : R.drawable.ic_done_normal);
            
            isMyDone = false;
            mDoneBtn.setImageResource(R.drawable.ic_collect_normal);
        } else if (v == mDoneBtn) {
            if (GKUtils.isFastDoubleClick()) {
                return;
            }
            if (!isMyDone){
            	mHistoryDatas.clear();
            	mHistoryDatas.addAll(mDoneDatas);
				if(mDoneDatas==null||mDoneDatas.size()==0){
					mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
					mEmptyViewDes.setText("You have no Recommended record here yet. Go to the Home-Recommended list and complete some.");
				}				
            	if (mListAdapter != null){
            		mListAdapter.notifyDataSetChanged();
            	}
            	mTitleDropDownBtn.setText("All categories");
            } else {
            	mTitleDropDownBtn.setText("All categories");
            	mCurrentCategoryId = "";
            	JSONArray jsonArr = getCacheTaskDatas();
        		if (jsonArr == null) {
        		    getHistoryDatas(mCurrentCategoryId, true);
        		} else {
        			mHistoryDatas.clear();
        		    for(int i=0;i<jsonArr.length();i++){
        		    	mHistoryDatas.add(jsonArr.optJSONObject(i));
        			}
        		    invalidateListView();
        		    getHistoryDatas(mCurrentCategoryId, false);
        		}
            }
            
            // Flipped after the branch for the same reason as isMyFavorite above.
            isMyDone = isMyDone ? false : true;
            mDoneBtn.setImageResource(isMyDone ? R.drawable.ic_collect_selected : R.drawable.ic_collect_normal);
            
            isMyFavorite = false;
            mTitleRightBtn.setImageResource(R.drawable.ic_done_normal);
        }
    }
	
	/**
	 * The cache receives whatever mHistoryDatas holds at this moment, which in favorites or
	 * completed mode is that filtered list.
	 */
	@Override
	public void onDestroy() {
		if (mDialog != null) {
            mDialog.dismiss();
        }
		
		listeners.removeAllListeners();
		
		cacheTaskDatas();
		
		super.onDestroy();
	}
	
	/**
	 * An empty list is not written, so the previous cache entry stays.
	 */
	private void cacheTaskDatas () {
		if (mHistoryDatas != null && mHistoryDatas.size() > 0) {
    	    JSONArray jsonArr = new JSONArray();
    	    for (JSONObject jsonObj : mHistoryDatas) {
    	    	jsonArr.put(jsonObj);
    		}
    	    
    	    mCache.put(CACHE_KEY, jsonArr);
    	}
	}
	
	/**
	 * null on a cache miss, which callers treat as "fetch with the wait dialog".
	 */
	private JSONArray getCacheTaskDatas() {
		return mCache.getAsJSONArray(CACHE_KEY);
	}

	/**
	 * Stamps the pull header with the current date and time and collapses every group; only the
	 * normal mode refetches, the filtered modes just stop the indicator.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		for (int i=0; i<mHistoryDatas.size(); i++) {
			mExpandableList.collapseGroup(i);
		}
		
		if (!isMyFavorite && !isMyDone) {
			getHistoryDatas(mCurrentCategoryId, false);
		}else{
			mRefreshExpandListView.onRefreshComplete();
		}
	}

	/**
	 * Keeps favorites mode in step with the favorites table by reloading it; the count is not
	 * used.
	 */
	@Override
	public void onFavoriteCountChanged(int count) {
		if (isMyFavorite) {
			mHistoryDatas.clear();
			List<JSONObject> list = AppConfig.getDBManager().getAllJsonObjFromFavorite();
	    	mHistoryDatas.addAll(list);
	    	if (mListAdapter != null){
	    		mListAdapter.notifyDataSetChanged();
	    	}
		}
	}
	
	/**
	 * Lets the host close the drop-down; it does nothing when the drop-down is already closed.
	 */
	public void getCategoryViewMiss() {
		if (mIsShow == true) {
			ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f).setDuration(200).start();
			Drawable drawable= getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
    		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    		mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
    		mIsShow = false;
    		
    		mCategoryView.setListviewGone();
		}
	}
	
	/**
	 * Lets the host open the drop-down, but only once the views exist (mHasStart) and when it is
	 * closed.
	 */
	public void getCategoryViewShow() {
		if (mIsShow == false && mHasStart == true) {
			ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1f, 0.03f).setDuration(400).start();
			Drawable drawable= getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
    		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    		mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
    		mIsShow = true;
    		
    		mCategoryView.setListViewShow();
		}
	}
	
	
	
	/**
	 * Reads the group and child positions from the row view's tags. Outside favorites mode, for
	 * rows whose child tag is not -1, it asks for confirmation and then deletes the group's
	 * record; it always returns true so the event stops here.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> view, View arg1, final int position, long arg3) {
		int childPos = (Integer) arg1.getTag(R.id.tag_child);
		int groupPos = (Integer) arg1.getTag(R.id.tag_group);
		if(!isMyFavorite&&childPos!=-1){
			final int groupPosition = groupPos;
			final JSONObject jsonObject = mHistoryDatas.get(groupPosition);
			mFavorites.clear();
			// Reloaded each time so the check in the confirm handler uses the current favorites.
			mFavorites.addAll(mDbManager.getAllTaskFromFavorite());
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
			builder.setTitle(ralrano.core.R.string.dialog_general_title);
			builder.setMessage("您确定要删除该条记录吗？");
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {		
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
    				// Favorites are matched by the record's "task" value; the favorite goes before
    				// the server delete is sent.
    				if(mFavorites.contains(jsonObject.optString("task"))){
    	        		mDbManager.removeFavorite(jsonObject.optString("task"));
    	        	}
    				deleteOneRecord(jsonObject.optInt("id"), groupPosition);			
				}
			});
			builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
    			@Override
    			public void onNegativeClick(Dialog dialog) {
    			    dialog.dismiss();
    			}
    		});
    		builder.create().show();	
		}
		return true;	
	}
	/**
	 * Posts the record id as usertask_id. The row index is captured when the dialog opens, and on
	 * response code 0 the row at that index is removed from mHistoryDatas and redrawn; any other
	 * code, null or error shows the failure toast.
	 */
	private void deleteOneRecord(int taskID,final int position){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("usertask_id", taskID);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {	
			@Override
			public void onResponse(JSONObject response) {
				if(response!=null){
					int code = response.optInt("code");
					if(code==0){
						mHistoryDatas.remove(position);
						mListAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), ralrano.core.R.string.video_delete_success, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(), ralrano.core.R.string.video_delete_fail, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity(), ralrano.core.R.string.video_delete_fail, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {			
			@Override
			public void onErrorResponse(VolleyError error) {
				 // The failure toast is shown before the token-expired check, so on 401 or 403
				 // both appear.
				 Toast.makeText(getActivity(), ralrano.core.R.string.video_delete_fail, Toast.LENGTH_SHORT).show();
				 if(error!=null&&error.networkResponse!=null){
					 int statusCode = error.networkResponse.statusCode;
					 if(statusCode==401||statusCode==403){
						 LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHistoryFragment.this.getActivity());
					 }
				 }
			}
		};
		
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getCustomHost() + "notification/delete/",params,180000, true, success, error);
	}
}
