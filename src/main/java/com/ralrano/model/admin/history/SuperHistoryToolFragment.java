/*
 * Shows the server's paged list of tool history entries, lets the user edit or delete an entry,
 * and reloads the list afterwards. The first page is fetched on creation and on pull-to-refresh,
 * and replaces the list. Reaching the last row follows the server's "next" URL and appends that
 * page, with mIsLoading keeping only one such request in flight. Tapping a row stores it in
 * mClickToolJsonObj and opens a chooser activity. Its result then opens the editor or a delete
 * confirmation, and a finished edit or delete reloads the first page.
 */
package com.ralrano.model.admin.history;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.create.SuperCreateHtmlPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fragment : 管理员历史记录模块下属的小工具页面
 */
public class SuperHistoryToolFragment extends Fragment {
	// TAG
	public static final String TAG = SuperHistoryToolFragment.class.getSimpleName();
	// action flag code
	public static final int ACTION_CODE = 0;
	// 编辑小工具返回刷新列表
	public static final int EDIT_CALLBACK = 1;
	// layout view
	private RelativeLayout mRootLayout;
	private PullToRefreshListView mPullRefreshView;
	private View mEmptyRootView;
	private LinearLayout mFooterView;
	private ListView mListView;
	// 网络请求关联对象
	private VolleyRequestHelper mRequestHelper;
	// 小工具列表数据集
	private List<JSONObject> mToolListDatas;
	// 小工具列表适配器
	private ToolListAdapter mAdapter;
	// 下一页数据地址
	private String mNextUrl;
	// 是否正在加载更多数据
	private boolean mIsLoading;
	// 当前点击的tool json
	private JSONObject mClickToolJsonObj;

	/**
	 * The root layout is inflated once here and reused for every view creation, so the list,
	 * adapter and listeners survive the fragment's view being torn down and rebuilt.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.v4_super_history_tool_fragment, null);
		initDatas();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Because the same root view is returned each time, it may still be attached to the old
		// container, and Android throws if a view that already has a parent is added again.
		ViewGroup parent = (ViewGroup) mRootLayout.getParent();
		if(parent != null)
			parent.removeView(mRootLayout);
		return mRootLayout;
	}
	
	/**
	 * 初始化数据
	 */
	private void initDatas()
	{
		// 网络请求实例化
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// 空数据视图
		mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_tools_empty_view, null);
		// 列表底部加载更多视图
		mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		// The footer stays hidden until a load-more request actually starts.
		mFooterView.setVisibility(View.GONE);
		// listView实例化
		mPullRefreshView = (PullToRefreshListView) mRootLayout.findViewById(R.id.pull_refresh_listview);
		mListView = mPullRefreshView.getRefreshableView();
		// 添加空数据视图
		mListView.setEmptyView(mEmptyRootView);
		// 下拉刷新监听
		mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only load-more sets mIsLoading, so a pull during a load-more just ends the
				// refresh animation instead of replacing the list under the pending append.
				if(!mIsLoading)
				{
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					getNetworkDatas();
				} else {
					mPullRefreshView.onRefreshComplete();
				}
			}
		});
		// 子项的点击事件监听
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// A click on the footer yields null here; the null checks in onActivityResult
					// keep that case from doing anything.
					mClickToolJsonObj = (JSONObject) parent.getItemAtPosition(position);
					Intent superWebPager = new Intent(getActivity(), ToolActionSelectWindow.class);
					startActivityForResult(superWebPager, ACTION_CODE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// 滑到listView的底部事件监听
		mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				// 有下一页地址时加载更多，否则隐藏底部视图
				if(!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl))
				{
					if(!mIsLoading)
					{
						// The flag is set before the request so repeated last-item callbacks while
						// scrolling do not start duplicate requests; both listeners of
						// loadMorDatas clear it.
						mIsLoading = true;
						mFooterView.setVisibility(View.VISIBLE);
						loadMorDatas();
					}
				} else {
					mFooterView.setVisibility(View.GONE);
				}
			}
		});
		
		// 列表数据集实例化
		mToolListDatas = new ArrayList<JSONObject>();
		mAdapter = new ToolListAdapter(getActivity(), mToolListDatas);
		mListView.setAdapter(mAdapter);
		// 添加滑到底部加载视图
		mListView.addFooterView(mFooterView);
		
		// 获取列表数据
		getNetworkDatas();
	}
	
	/**
	 * 网络获取小工具分页数据
	 */
	private void getNetworkDatas()
	{
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The refresh animation is stopped before the detachment check so it ends even
				// when the result is discarded.
				mPullRefreshView.onRefreshComplete();
				if(getActivity() == null || getActivity().isFinishing() || !isAdded())
					return;
				// A first-page response replaces the whole list; a null response or count 0 leaves
				// it empty, which shows the empty view.
				mToolListDatas.clear();
				if(response != null)
				{
					mNextUrl = response.optString("next");
					// For example, count 25 with 10 results and a non-empty next URL shows 10 rows
					// and loads the rest as the user scrolls.
					int count = response.optInt("count");
					if(count != 0)
					{
						JSONArray jsonArr = response.optJSONArray("results");
						for(int i=0; i<jsonArr.length(); i++)
						{
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mToolListDatas.add(jsonObj);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mPullRefreshView.onRefreshComplete();
				// Only 401 and 403 get special handling (the expired-login alert); any other
				// failure just stops the spinner and keeps the current rows.
				if(error != null && error.networkResponse != null)
				{
					// 无权限：401或者用户信息不完整403
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		
		// Only the first page is built from the host; later pages use the absolute URL the server
		// returned in "next".
		String httpUrl = AppConfig.getHost() + "toolkit/tool/history/";
		// Timeout is 180000 ms, three minutes.
		mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, listener, errorListener);
	}
	
	/**
	 * 加载更多数据
	 */
	private void loadMorDatas()
	{
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The flag and footer are reset before the detachment check so a late response can
				// never leave loading stuck on.
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				if(getActivity() == null || getActivity().isFinishing() || !isAdded())
					return;
				if(response != null)
				{
					// When the server sends no next page, the next last-item callback hides the
					// footer and stops paging.
					mNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					for(int i=0; i<jsonArr.length(); i++)
					{
						JSONObject jsonObj = jsonArr.optJSONObject(i);
						mToolListDatas.add(jsonObj);
					}
					// New rows are appended after the existing ones rather than replacing them.
					mAdapter.notifyDataSetChanged();
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				if(error != null && error.networkResponse != null)
				{
					// 无权限：401或者用户信息不完整403
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		
		mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, listener, errorListener);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// ACTION_CODE returns from the chooser opened on a row click, EDIT_CALLBACK from the
		// editor.
		switch (requestCode) {
		case ACTION_CODE:
			if(resultCode == Activity.RESULT_OK && data != null)
			{
				// A missing extra gives -1, which matches neither branch, so nothing happens.
				int index = data.getIntExtra("index", -1);
				if(index == 0)
				{
					if(mClickToolJsonObj != null)
					{
						Intent htmlSuperEvent = new Intent(getActivity(), SuperCreateHtmlPager.class);
						// The editor receives the clicked entry as a JSON string together with an
						// edit flag.
						htmlSuperEvent.putExtra("html_tool_edit", true);
						htmlSuperEvent.putExtra("html_tool_json", mClickToolJsonObj.toString());
						startActivityForResult(htmlSuperEvent, EDIT_CALLBACK);
					}
				} else if(index == 1) {
					// 删除小工具
					if(mClickToolJsonObj != null)
					{
						// 询问是否删除该小工具
						MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
				        builder.setTitle(ralrano.core.R.string.super_record_tool_delete_title);
				        builder.setMessage(ralrano.core.R.string.super_record_tool_delete_msg);
				        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
				            @Override
				            public void onPositiveClick(Dialog dialog) {
				                dialog.dismiss();
				                // The id is read when the user confirms; optInt gives 0 if the
				                // entry has no "id".
				                sendDeleteToolRequest(mClickToolJsonObj.optInt("id"));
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
				}
			}
			break;
		case EDIT_CALLBACK:
			// 重新获取小工具历史列表数据
			getNetworkDatas();
			break;
		}
	}
	
	/**
	 * 发送删除小工具的请求
	 */
	private void sendDeleteToolRequest(int toolRealId)
	{
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Any successful response body counts as deleted; the list is reloaded from the
				// first page.
				getNetworkDatas();
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(error != null && error.networkResponse != null)
				{
					// 无权限：401或者用户信息不完整403
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		
		// For example, id 42 gives the host followed by "toolkit/tool/management/42/".
		String httpUrl = AppConfig.getHost() + "toolkit/tool/management/" + toolRealId + "/";
		// Uses the same three-minute timeout as the list requests.
		mRequestHelper.getString4Delete(httpUrl, 180000, true, listener, errorListener);
	}
	
	/**
	 * Cached per row view via setTag so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		TextView title;
		TextView description;
		TextView author;
		TextView date;
		RoundedImageView icon;
	}
	
	/**
	 * 小工具列表适配器
	 */
	public class ToolListAdapter extends ArrayAdapter<JSONObject>
	{
		private Context mContext;
		
		public ToolListAdapter(Context context, List<JSONObject> datas) {
			// The resource id 0 is never used for inflation because getView below inflates its own
			// row layout.
			super(context, 0, datas);
			mContext = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final JSONObject jsonObj = getItem(position);
			ViewHolder viewHolder;
			// A null convertView means no recycled row is available, so a new one is inflated and
			// its holder attached.
			if(convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.v4_super_history_tool_item, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.tool_title_tv);
				viewHolder.description = (TextView) convertView.findViewById(R.id.tool_description_tv);
				viewHolder.author = (TextView) convertView.findViewById(R.id.tool_author_tv);
				viewHolder.date = (TextView) convertView.findViewById(R.id.tool_date_tv);
				viewHolder.icon = (RoundedImageView) convertView.findViewById(R.id.tool_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			if(jsonObj != null)
			{
				try {
					// Name, description and icon come from the nested "content" object of the
					// first element of the entry's "content" array, while author and date are
					// top-level fields. If that structure is missing the exception is caught, and
					// a recycled row keeps the previous entry's texts.
					JSONObject latestContentJson = jsonObj.optJSONArray("content").optJSONObject(0);
					JSONObject contentObj = latestContentJson.optJSONObject("content");
					// 小工具名称
					viewHolder.title.setText(contentObj.optString("name"));
					// 描述
					viewHolder.description.setText(contentObj.optString("description"));
					// icon url
					String iconUrl = contentObj.optString("icon");
					// Both an empty icon URL and the literal "null" fall back to the default tool
					// icon, so a recycled row never keeps the previous image.
					if(!TextUtils.isEmpty(iconUrl) && !"null".equals(iconUrl))
					{
						// 网络请求image
						MPSImageLoader.showHttpImageNotAnim(iconUrl, viewHolder.icon, R.drawable.ic_v4_goldfish_tool);
					} else {
						viewHolder.icon.setImageResource(R.drawable.ic_v4_goldfish_tool);
					}
					// 作者：显示创建者姓名
					String creater = jsonObj.optString("creater_name");
					// 最后更新时间
					String lastUpdateTime = jsonObj.optString("last_update_time");
					viewHolder.author.setText(creater);
					// The raw last_update_time string is handed to GKUtils.getFormatDate for
					// display.
					viewHolder.date.setText(GKUtils.getFormatDate(mContext, lastUpdateTime));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
	}
}
