/*
 * Shows a paged, pull-to-refresh list of member records fetched as JSON from the account search
 * endpoint, either for browsing (add, invite, view details) or for picking members when fragment
 * arguments turn on select mode. First loads, refreshes and filter changes go through
 * getListDatas, and next pages go through loadMoreDatas; both hand the reply to
 * dealWithHttpResponse, which stores the next-page URL and total count and fills mListDatas, the
 * list the adapter reads. In select mode, each pick is mirrored into the hosting
 * SuperCreateAddMemberPager's member list, and the counts are drawn by showSelectedCount. Pages
 * launched from here report back through onActivityResult by request code.
 */
package com.ralrano.model.admin.member;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserMemberListAdapter;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SuperUserAddDialog;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperUserMemberFragment extends Fragment implements View.OnClickListener{
	
	public static final String TAG = SuperUserMemberFragment.class.getSimpleName();
	private static final int SELECTED_REQUEST = 1;
	public static final int FILTER_CODE = 0;
	private static final int DELETE_MEMBER = 2;	// 查看 删除 成员
	private static final int INVITE_MEMBER = 3;	// 邀请企业成员
	private static final int INVITE_MEMBER_FROM_CONTACTS = 4;	// 邀请企业成员
	
	/**
	 * The same list instance is handed to the adapter, so it is cleared and appended in place and
	 * never reassigned; notifyDataSetChanged then redraws it.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private PullToRefreshListView mPullRefreshView;
	private TextView mEmptyTv;
	private TextView mMemberCountText;
	private SuperUserMemberListAdapter mListAdapter;
	private VolleyRequestHelper mRequestHelper;
	private LinearLayout mMoreView;
	private boolean mIsLoading;
	/**
	 * The "next" value from the last reply; empty or the text "null" means there are no more
	 * pages.
	 */
	private String mNextPageUrl;
	
	private LinearLayout mSearchBtn;
	private LinearLayout mFilterBtn;
	private LinearLayout mAddBtn;
	private LinearLayout mCheckBtn;
	private RelativeLayout mCheckBottomLayout;
	private Button mCheckCompleteBtn;
	private MPSWaitDialog mDialog;
	/**
	 * The server's "count" total; in select-all mode it stands in for the number of selected
	 * members and is returned on completion.
	 */
	private int mTotalMemberCount;
	/**
	 * Starts from the arguments and is flipped by the select-all button; while true, the selection
	 * is described by the total count rather than by individual ids.
	 */
	private boolean mIsSelectAllMode;
	private ImageView mCheckImg;
	private TextView mCheckText;
	private TextView mCheckCountTv;
	private SuperUserAddDialog mUsersAddView;
	
	private boolean mIsMemberSelect = false;
	private boolean isShowGroupSelectedSize = true;		// 是否展示当前群组选中的人的数目
 	/**
 	 * Set only when filter_group_id is above zero; requests then add exclude_group with that id.
 	 */
 	private boolean isGroupFilter = false;
	private int mFilterGroupId;

	/**
	 * Holds the exact URL of the last getListDatas request, including any filter or exclude_group,
	 * so reloads after the detail or invite pages keep the same view.
	 */
	private String mCurrentRequestUrl = null;	//请求服务器的路径

	private int mSelectedMemberCount = 0;
	private int mSelectedGroupCount = 0;
	
	/**
	 * mFilterParams is the URL-encoded filter JSON appended to s=; mFilterString keeps the raw
	 * text for the completion result.
	 */
	private String mFilterParams = null;
	private String mFilterString = null;
	
	public int getSelectedMemberCount() {
		return mSelectedMemberCount;
	}

  	/**
  	 * Redraws the count text with the stored member count, so it needs initViews to have run and
  	 * mCheckCountTv to exist.
  	 */
  	public void setSelectGroupCount(int mSelectedGroupCount) {
 		this.mSelectedGroupCount = mSelectedGroupCount;
		showSelectedCount(mSelectedMemberCount, mSelectedGroupCount);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stand: browse mode, no select-all, no group filter, and
        // group counts shown.
        Bundle bundle = getArguments();
		if(bundle!= null) {
			mIsMemberSelect = bundle.getBoolean("user_select_flag", false);
			mIsSelectAllMode = bundle.getBoolean("is_select_all_mode", false);
			// getInt yields 0 when the key is missing, which leaves isGroupFilter false.
			mFilterGroupId = bundle.getInt("filter_group_id");
			isShowGroupSelectedSize = bundle.getBoolean("edit_group_flag", true);
			if(mFilterGroupId > 0) {
				isGroupFilter = true;
			}
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.v4_super_user_member_fragment, null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    	initViews();
		
		// The first page holds 15 rows with an empty search term; this load shows the wait dialog.
		String httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=";
    	getListDatas(true, httpUrl);
    }

	@Override
	public void onPause() {
		super.onPause();
		// Pending requests are cancelled on pause.
		mRequestHelper.cancelRequest();
		// A cancelled "load more" never calls back, so its loading state is cleared here.
		mIsLoading = false;
		mMoreView.setVisibility(View.GONE);
	}

    private void initViews() {
    	// The helper is obtained with this fragment's TAG; cancelling the wait dialog cancels the
    	// pending request through it.
    	mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener(){
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
    	mSearchBtn = (LinearLayout)getView().findViewById(R.id.super_user_member_search_layout);
    	mFilterBtn = (LinearLayout)getView().findViewById(R.id.super_user_member_filter_layout);
    	mAddBtn = (LinearLayout)getView().findViewById(R.id.super_user_member_add_layout);
    	mMemberCountText = (TextView)getView().findViewById(R.id.super_user_member_count_tv);
    	mCheckBtn = (LinearLayout)getView().findViewById(R.id.super_user_member_select_layout);
    	mCheckImg = (ImageView)getView().findViewById(R.id.member_select_check_img);
    	mCheckText = (TextView)getView().findViewById(R.id.member_select_check_text);
    	mCheckBottomLayout = (RelativeLayout)getView().findViewById(R.id.member_select_result_layout);
    	mCheckCompleteBtn = (Button)getView().findViewById(R.id.member_select_complete_btn);
    	mCheckCountTv = (TextView)getView().findViewById(R.id.member_select_count_tv);	
    	
		// Select mode swaps the add button for the select-all button and shows the bottom bar,
		// starting at zero members and zero groups.
		if(mIsMemberSelect) {
			mAddBtn.setVisibility(View.GONE);
			mCheckBtn.setVisibility(View.VISIBLE);
			mCheckBottomLayout.setVisibility(View.VISIBLE);
			showSelectedCount(0, 0);
		} else {
			mAddBtn.setVisibility(View.VISIBLE);
			mCheckBtn.setVisibility(View.GONE);
			mCheckBottomLayout.setVisibility(View.GONE);
		}
		
    	mSearchBtn.setOnClickListener(this);
    	mFilterBtn.setOnClickListener(this);
    	mAddBtn.setOnClickListener(this);
    	mCheckBtn.setOnClickListener(this);
    	mCheckCompleteBtn.setOnClickListener(this);
    	
    	// The footer is added before setAdapter below, which older ListView versions require; it
    	// starts INVISIBLE and is shown only while a next page loads.
    	mMoreView = (LinearLayout)getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMoreView.setVisibility(View.INVISIBLE);
		mEmptyTv = (TextView)getView().findViewById(R.id.empty_tv);
		
    	mPullRefreshView = (PullToRefreshListView)getView().findViewById(R.id.super_user_member_refresh_list);
		mPullRefreshView.getRefreshableView().addFooterView(mMoreView);

        // The adapter's starting selection is chosen by priority: select-all mode first, then the
        // members the host SuperCreateAddMemberPager already holds, and otherwise none.
        if(mIsSelectAllMode) {
    		mListAdapter = new SuperUserMemberListAdapter(getActivity(), mListDatas, mIsMemberSelect, mIsSelectAllMode);
        } else if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
        	List<SuperMemberEntity> members = ((SuperCreateAddMemberPager)getActivity()).getMembers();
        	mListAdapter = new SuperUserMemberListAdapter(getActivity(), mListDatas, mIsMemberSelect, members);

        	int memberCount = 0;
        	int groupCount = 0;
        	// Type 0 entries count as people and type 1 as groups; for example, three people and
        	// two groups show 3 and 2.
        	for(SuperMemberEntity superMemberEntity : members) {
        		if(superMemberEntity.getMemberType() == 0) {
        			memberCount += 1;
        		}
        		if(superMemberEntity.getMemberType() == 1) {
        			groupCount += 1;
        		}
        	}
        	showSelectedCount(memberCount, groupCount);
        } else {
    		mListAdapter = new SuperUserMemberListAdapter(getActivity(), mListDatas, mIsMemberSelect, null);
        }
		mPullRefreshView.setAdapter(mListAdapter);
		mPullRefreshView.setEmptyView(mEmptyTv);
		mEmptyTv.setVisibility(View.GONE);
		
		mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull is ignored while a next-page load runs, but onRefreshComplete is still
				// called so the pull indicator stops.
				if(!mIsLoading) {
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
			                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE|
			                DateUtils.FORMAT_ABBREV_ALL);
			        mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					String httpUrl;
	 				// A refresh keeps the current filter; getListDatas may still rewrite the URL
	 				// when a group filter is set.
	 				if(mFilterParams == null) {
						httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=";
					} else {
						httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=" + mFilterParams;
					}

					// No wait dialog here, since the pull indicator already shows progress.
					getListDatas(false, httpUrl);
				} else {
					mPullRefreshView.onRefreshComplete();
				}
			}
		});
		mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Android's optString gives the text "null" when the server sends JSON null for
				// "next", so that case also ends paging.
				if(GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
					mMoreView.setVisibility(View.GONE);
				} else {
					// mIsLoading stops repeated last-item events from firing overlapping page
					// requests. It is cleared in loadMoreDatas' callbacks and in onPause.
					if(!mIsLoading) {
						mIsLoading = true;
						mMoreView.setVisibility(View.VISIBLE);
						loadMoreDatas();
					}
				}
			}
		});
		
		//点击"+"的子视图
		mUsersAddView = new SuperUserAddDialog(this.getActivity(), new SuperUserAddDialog.OnItemSelectedListener() {
			@Override
			public void addFromContact() {
				// The contact picker's result returns as INVITE_MEMBER_FROM_CONTACTS, which then
				// opens the add page with the chosen phone and name.
				if(SuperUserMemberFragment.this.getActivity() != null &&
						!SuperUserMemberFragment.this.getActivity().isFinishing()) {
					Intent intent = new Intent(getActivity(), SuperNewSMSInvitePager.class);
					startActivityForResult(intent, INVITE_MEMBER_FROM_CONTACTS);
					
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
			}

			@Override
			public void addOther() {
				// An OK result from the add page comes back as INVITE_MEMBER and reloads the list.
				if(SuperUserMemberFragment.this.getActivity() != null &&
						!SuperUserMemberFragment.this.getActivity().isFinishing()) {
					Intent intent = new Intent(getActivity(), SuperUserNewAddMemberPager.class);
					startActivityForResult(intent, INVITE_MEMBER);
					
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
			}
			
		});
		
		mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Footer rows such as the load-more view carry no data item, so they return null
				// and are ignored.
				JSONObject jsonObj = (JSONObject)parent.getItemAtPosition(position);
				if (jsonObj == null) {
					return;
				}
				if(mIsMemberSelect) {
					try {
						// In select-all mode, taps do not change individual selections.
						boolean allMode = mListAdapter.getSelectAllMode();
						if(!allMode) {
							String userId =  jsonObj.optString("id");
							// clickPosition toggles the row, and the state read afterwards decides
							// whether the host gets a type 0 entry added or the entry with that id
							// removed.
							mListAdapter.clickPosition(userId, jsonObj);
							boolean isSelected = mListAdapter.isSelectedAtPosition(userId);
							if(isSelected) {
								SuperMemberEntity entity = new SuperMemberEntity();
								entity.setMemberType(0);
								entity.setMemberId(userId);
								entity.setMemberJson(jsonObj.toString());
								if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
									((SuperCreateAddMemberPager)getActivity()).addMember(entity);
								}
							} else {
								if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
									((SuperCreateAddMemberPager)getActivity()).removeMember(0, userId);
								}
							}
							// The member count comes from the adapter's selection, while the group
							// count is kept as last set.
							int memberCount = mListAdapter.getSelectCount();
	 						showSelectedCount(memberCount, mSelectedGroupCount);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					//	获取用户的权限，若是普通用户则不能查看详情
					if(Preferences.getBoolean("check_member_permisson",false)){
						// Details open only when the stored check_member_permisson preference is
						// true; otherwise a no-permission toast is shown.
						Intent intent = new Intent(getActivity(), SuperNewUserMemberDetailPager.class);
						intent.putExtra("data", jsonObj.toString());
						// DELETE_MEMBER lets an OK result from the detail page reload the current
						// list.
						startActivityForResult(intent, DELETE_MEMBER);
						getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

					}else{
						//如果没有权限则给出提示
						Toast.makeText(getActivity(), ralrano.core.R.string.record_not_permisson,Toast.LENGTH_SHORT).show();

					}

				}
			}

		});
    }
    
    /**
     * Stores the member count for getSelectedMemberCount; with a group filter, or when
     * edit_group_flag was false, only the member count is shown, otherwise both counts are shown.
     */
    private void showSelectedCount(int memberCount, int groupCount) {
    	this.mSelectedMemberCount = memberCount;
    	if(isGroupFilter || !isShowGroupSelectedSize) {
	    	mCheckCountTv.setText(getString(ralrano.core.R.string.super_user_member_select_count, memberCount));
    	} else {
    		mCheckCountTv.setText(getString(ralrano.core.R.string.super_user_select_double_count, memberCount, groupCount));

    	}
    }
    
    private void getListDatas(boolean showDialog, String httpUrl) {

		// Dismissing first keeps a second call from stacking dialogs; the dialog is then shown
		// only when asked for.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (showDialog) {
			mDialog.show();
		}

    	Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Both outcomes close the dialog and end any pull-to-refresh in progress.
				mDialog.dismiss();
				mPullRefreshView.onRefreshComplete();
		    	dealWithHttpResponse(response, false);
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mPullRefreshView.onRefreshComplete();
				// The failure text is shown only when nothing is listed; rows already shown stay
				// on a failed refresh.
				if(mListDatas.size() == 0) {
					setFailedEmptyView(false);
				}
		    	if (error != null && error.networkResponse != null) {
		    		int statusCode = error.networkResponse.statusCode;
			    	// A 401 or 403 status is handled as an expired login.
			    	if (statusCode == 401 || statusCode == 403) {
			    		LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
		    		}
				}
			}
		};

		// A group filter replaces whatever URL was passed in; for example, group 7 with no filter
		// requests "...&role=1&exclude_group=7" with no s parameter.
		if(isGroupFilter) {
			if(mFilterParams == null) {
				httpUrl = AppConfig.getHost() + "user/account/search/?count=15&org=1&role=1&exclude_group=" + mFilterGroupId;
			} else {
				httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=" + mFilterParams + "&exclude_group=" + mFilterGroupId;
			}
		}
		// Recorded after the rewrite, so reloads reuse the exact request.
		mCurrentRequestUrl = httpUrl;

        // The timeout is 3*60*1000 = 180000 ms.
        mRequestHelper.getJSONObject4Get(httpUrl, 3*60*1000, true, success, error);
    }
    
    /**
     * Requests mNextPageUrl as the server gave it; the caller has already set mIsLoading and shown
     * the footer, and both callbacks undo these before handling the reply.
     */
    private void loadMoreDatas() {
    	Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
		    	dealWithHttpResponse(response, true);
			}
		};
		
		Response.ErrorListener error =  new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
		    	if (error != null && error.networkResponse != null) {
		    		int statusCode = error.networkResponse.statusCode;
			    	if (statusCode == 401 || statusCode == 403) {
			    		LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
		    		}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mNextPageUrl, 3*60*1000, true, success, error);
    }
    
    /**
     * Replies that arrive after the fragment is detached are dropped, since getString and the
     * views need an attached fragment.
     */
    private void dealWithHttpResponse(JSONObject response, boolean isMore) {
		if(isAdded()) {
			if(response != null) {
				// Each page overwrites the next URL and the total, so the values from the last
				// page received are the ones kept.
				mNextPageUrl = response.optString("next");
				mTotalMemberCount = response.optInt("count");
				// A fresh load replaces the rows, while a next-page load appends to them.
				if(!isMore) {
					mListDatas.clear();
				}

				//	全选状态
				if(mIsSelectAllMode) {
					// In select-all mode the selected count follows the server total each time a
					// page arrives.
					mCheckImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
					mCheckText.setText(getString(ralrano.core.R.string.super_user_select_revert));
					mCheckText.setTextColor(Color.parseColor("#e70834"));
 					showSelectedCount(mTotalMemberCount, mSelectedGroupCount);	
				}
				ArrayList<JSONObject> temp = GeneralTools.getResponseList(response, null);
				mListDatas.addAll(temp);
				
				// The empty message appears only when the list is still empty after adding this
				// page.
				if(mListDatas.size() == 0) {
					setFailedEmptyView(true);
				}
			} else {
				// A null reply is treated as a load failure.
				setFailedEmptyView(false);
			}

			// The count label is redrawn even for a null reply, showing the last known total.
			mMemberCountText.setText(getString(ralrano.core.R.string.user_search_member_cout, mTotalMemberCount));
			mListAdapter.notifyDataSetChanged();
		}
    }
    
    /**
     * The text is chosen in order: an active filter gives the filter message whatever isEmpty is;
     * otherwise a group filter gives its own message; otherwise isEmpty picks between the empty
     * and failed messages.
     */
    private void setFailedEmptyView(boolean isEmpty) {
		mEmptyTv.setVisibility(View.VISIBLE);
		if(mFilterParams == null) {
			if(isGroupFilter) {
				mEmptyTv.setText(ralrano.core.R.string.member_group_filter_failed);
			}else if(isEmpty) {
				mEmptyTv.setText(ralrano.core.R.string.member_load_empty);
			} else {
				mEmptyTv.setText(ralrano.core.R.string.member_load_failed);
			}
		} else {
			mEmptyTv.setText(ralrano.core.R.string.member_filter_failed);
		}
    }
    
    /**
     * A null argument clears the filter and reloads page one; otherwise the text is parsed as
     * JSON, written back out, and URL-encoded as UTF-8 into mFilterParams.
     */
    public void filterRefreshList(String filterParams) {
		mFilterString = filterParams;
        if(filterParams == null) {
			mFilterParams = null;
			String httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=";
			getListDatas(true, httpUrl);
        } else {
        	try {
        		JSONObject json = new JSONObject(filterParams);
        		mFilterParams = URLEncoder.encode(json.toString(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=" + mFilterParams;
			getListDatas(true, httpUrl);
        }
    }

    /**
	 * 处理搜索、详情和邀请页面返回的结果：更新选中成员或刷新列表
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SELECTED_REQUEST:
				if (data != null) {
					// The search page returns selected ids and their JSON records as parallel
					// lists, and they replace the adapter's selection.
					final ArrayList<String> hasSearch = data.getStringArrayListExtra("selected_ids");
					ArrayList<String> hasSearchJsonList = data.getStringArrayListExtra("selected_jsons");
					mListAdapter.getmSelectedItems().clear();
					mListAdapter.getmSelectedItems().addAll(hasSearch);
					mListAdapter.getmSelectedJsons().clear();
					
					ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
					for(String string : hasSearchJsonList) {
						try {
							jsonList.add(new JSONObject(string));
						} catch (JSONException e) {
							
						}
					}
					mListAdapter.getmSelectedJsons().addAll(jsonList);

					mListAdapter.notifyDataSetChanged();
					int selectCount = mListAdapter.getSelectCount();
 					showSelectedCount(selectCount, mSelectedGroupCount);
					
					// Every type 0 entry in the host is removed and then rebuilt in order from the
					// returned ids, pairing id i with JSON i; group entries (type 1) stay.
					ArrayList<SuperMemberEntity> temp = (ArrayList<SuperMemberEntity>) ((SuperCreateAddMemberPager)getActivity()).getMembers();
					ArrayList<SuperMemberEntity> removeTemp = new ArrayList<SuperMemberEntity>();
					for(SuperMemberEntity superMemberEntity : temp) {
						if(superMemberEntity.getMemberType() == 0) {
							removeTemp.add(superMemberEntity);
						}
					}
					temp.removeAll(removeTemp);
					for(int i = 0; i < hasSearch.size(); i++) {
						SuperMemberEntity entity = new SuperMemberEntity();
						entity.setMemberType(0);
						entity.setMemberId(hasSearch.get(i));
						entity.setMemberJson(mListAdapter.getmSelectedJsons().get(i).toString());
						if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
							((SuperCreateAddMemberPager)getActivity()).addMember(entity);
						}
					}

				}
				break;
			case DELETE_MEMBER:
				if(resultCode == Activity.RESULT_OK){   //删除成功后返回结果值
					// mCurrentRequestUrl reloads with the same filter and group exclusion as
					// before.
					getListDatas(false,mCurrentRequestUrl);
				}
				break;
			case INVITE_MEMBER:
				if(resultCode == Activity.RESULT_OK){   //邀请成功后返回结果值
					getListDatas(false,mCurrentRequestUrl);
				}
				break;
			case INVITE_MEMBER_FROM_CONTACTS:
				if(resultCode == Activity.RESULT_OK){
					// The picked contact is passed on to the add page under INVITE_MEMBER, so a
					// later OK there reloads the list.
					Intent intent = new Intent(getActivity(), SuperUserNewAddMemberPager.class);

					String phone =  data.getStringExtra("phone");
					String name = data.getStringExtra("name");
					intent.putExtra("phone", phone);
					intent.putExtra("name", name);

					startActivityForResult(intent,INVITE_MEMBER);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		// Taps that GKUtils.isFastDoubleClick reports are dropped.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if(v == mSearchBtn) {
			Intent intent = new Intent(getActivity(), SuperUserSearchPager.class);
			intent.setFlags(SELECTED_REQUEST);
			intent.putExtra("selecte_mode", mIsMemberSelect);
			// The current selection goes to the search page so it can show it and send back the
			// edited set under SELECTED_REQUEST.
			intent.putStringArrayListExtra("selected_ids", (ArrayList<String>) mListAdapter.getmSelectedItems());
			ArrayList<String> jsonList = new ArrayList<String>();
			for(int i = 0; i < mListAdapter.getmSelectedJsons().size(); i++) {
				jsonList.add(mListAdapter.getmSelectedJsons().get(i).toString());
			}
			intent.putStringArrayListExtra("selected_jsons", jsonList);
			if(isGroupFilter) {
				// With a group filter, the search page gets the same group id.
				intent.putExtra("filter_group_id", mFilterGroupId);
			}
			
			startActivityForResult(intent, SELECTED_REQUEST);
			getActivity().overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if(v == mFilterBtn) {
			if(getActivity() != null) {
				// The filter button asks whichever host activity is present to switch to its
				// fragment at index 1.
				if(getActivity() instanceof MPSSuperPager) {
					SuperTabUserFragment frg = ((MPSSuperPager)getActivity()).getUserFragment();
					if(frg != null) {
						frg.switchToFragment(1);
					}
				} else if(getActivity() instanceof SuperCreateAddMemberPager) {
					((SuperCreateAddMemberPager)getActivity()).switchToFragment(1);
				}
				
			}
		} else if(v == mAddBtn) {
			// 弹出窗口，选择从通讯录添加还是其他方式
			mUsersAddView.show();
		} else if(v == mCheckBtn) {
			// 判断人数是否为0
			if(mListDatas != null && mListDatas.size() != 0) {
				// Turning select-all off resets the count to zero and removes every type 0 member
				// from the host; turning it on shows the server total and leaves the host list as
				// it is.
				boolean mode = mListAdapter.getSelectAllMode();
				mListAdapter.setSelectAllMode(!mode);
				if(mode) {	//取消全选
					mIsSelectAllMode = false;
	 					mCheckImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
	  					mCheckText.setText(getString(ralrano.core.R.string.super_user_select_all));
	 					mCheckText.setTextColor(Color.parseColor("#313131"));
	 					showSelectedCount(0, mSelectedGroupCount);
					if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
						((SuperCreateAddMemberPager)getActivity()).removeAllMembers(0);
					}
				} else {	//全选
					mIsSelectAllMode = true;
	  					mCheckImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
	  					mCheckText.setText(getString(ralrano.core.R.string.super_user_select_revert));
	 					mCheckText.setTextColor(Color.parseColor("#e70834"));
					showSelectedCount(mTotalMemberCount, mSelectedGroupCount);	
				}
			} else {
				// With no rows loaded, select-all only shows a toast.
				GeneralTools.showToast(getActivity(), "无成员信息");
			}
			
		} else if(v == mCheckCompleteBtn) {
			// 返回结果
			List<SuperMemberEntity> members = null;
			// A result is set only when hosted by SuperCreateAddMemberPager; otherwise the
			// activity just finishes.
			if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
				members = ((SuperCreateAddMemberPager)getActivity()).getMembers();
			}
			
			if(members != null) {
				Intent intent = new Intent();
				// In select-all mode the flag, the total and any raw filter text are also
				// returned, describing the selection without listing each member.
				if(mIsSelectAllMode) {
					if(mFilterString != null) {
						intent.putExtra("select_all_mode_filter", mFilterString);
					}
					intent.putExtra("is_select_all_mode", mIsSelectAllMode);
					intent.putExtra("select_all_mode_count", mTotalMemberCount);
				}
				intent.putParcelableArrayListExtra("selected_members", (ArrayList<SuperMemberEntity>) members);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}
	}
}
