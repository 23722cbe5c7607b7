/*
 * Shows a screen-wide pop-up list of categories and reports the tapped row's id and name to an
 * OnItemSelectedListener. The rows come from the "children" array of element 0 of the category
 * list, or of element 1 when the list has two or more entries. Pulling down to refresh fetches
 * categories over HTTP through the shared VolleyRequestHelper. It then rebuilds the same list in
 * place as an "all" entry followed by the results, and sends it back through setCategoryData to
 * the adapter. The constructor must run initPopWindow before initViews, because initViews finds
 * its views inside the content view that initPopWindow installs.
 */
package com.ralrano.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.utils.Trace;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ShunFengCategoryView extends PopupWindow {
	/**
	 * Kept as an Activity because initPopWindow needs its WindowManager to read the display width.
	 */
	private Activity mContext;
	private ListView mCategoryList;
	private PullToRefreshListView mListView;
	private TaskCategoryListAdapter mListAdapter;
	private OnItemSelectedListener mSelectListener;
	/**
	 * Category objects whose element 0 or 1 supplies the visible "children". A refresh clears and
	 * refills this list object in place, so the list last passed in is changed too.
	 */
	private List<JSONObject> mListDatas;
	private VolleyRequestHelper mRequestHelper;

	/**
	 * listItems must hold at least one element, since initViews calls get(0) or get(1) on it; an
	 * empty list throws.
	 */
	public ShunFengCategoryView(Activity context,
			List<JSONObject> listItems, VolleyRequestHelper requestHelper,
			OnItemSelectedListener listener) {
		super(context);
		mContext = context;
		mListDatas = listItems;
		mRequestHelper = requestHelper;
		this.mSelectListener = listener;
		initPopWindow();
		initViews();
	}

	public void setCategoryData(List<JSONObject> listItems) {
		this.mListDatas = listItems;
		JSONArray array;
		// Two or more entries select element 1. After a refresh the list is [all, r0, r1, ...], so
		// the children of r0 are shown. If "children" is missing, setmData receives null and keeps
		// the old rows.
		if (mListDatas.size() < 2) {
			array = mListDatas.get(0).optJSONArray("children");
		} else {
			array = mListDatas.get(1).optJSONArray("children");
		}
		mListAdapter.setmData(array);
		mListAdapter.notifyDataSetChanged();
	}

	private void initPopWindow() {
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.v4_shunfeng_category_view, null);
		setContentView(contentView);
		// The width is the default display's width in pixels, so the pop-up spans the screen; the
		// height wraps the rows.
		int w = mContext.getWindowManager().getDefaultDisplay().getWidth();
		setWidth(w);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		setAnimationStyle(R.style.TaskCategoryAnimator);
	}

	@SuppressLint("NewApi")
	private void initViews() {
		mListView = (PullToRefreshListView) getContentView().findViewById(
				R.id.refreshCategoryList);
		// The adapter and the click listener go on the inner ListView, not on the pull-to-refresh
		// wrapper.
		mCategoryList = mListView.getRefreshableView();

		JSONArray array;
		if (mListDatas.size() < 2) {
			array = mListDatas.get(0).optJSONArray("children");
		} else {
			array = mListDatas.get(1).optJSONArray("children");
		}
		// A missing "children" array is replaced by an empty one, because the adapter constructor
		// calls length() on it and then adds the "全部" row.
		if (array != null) {
			mListAdapter = new TaskCategoryListAdapter(array);
		} else {
			JSONArray array1 = new JSONArray();
			mListAdapter = new TaskCategoryListAdapter(array1);
		}

		mCategoryList.setAdapter(mListAdapter);

		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Do work to refresh the list here.
						String label = DateUtils.formatDateTime(mContext,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						mListView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// Both the success and the error callbacks call onRefreshComplete, so the
						// pull header always closes.
						getCategoryDatas();
					}
				});

		mCategoryList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mSelectListener != null) {
							Trace.i("mzw", "position === "+ position);
							// An item with an empty id is taken to be the "全部" row. Positions map
							// to the adapter item at position - 1, which assumes one header row
							// above the data in the refreshable list.
							JSONObject jsonObj = (JSONObject) mListAdapter.getItem(position-1);
							// An empty id reports "" with the localized task_all text instead of
							// the row's own name. For example, tapping position 1 reads adapter
							// item 0.
							if ("".equals(jsonObj.optString("id"))) {
								mSelectListener.onItemSelected("", mContext.getString(ralrano.core.R.string.task_all));
							}else{
								// jsonObj is null when the index is out of range.
								String categoryId = jsonObj.optString("id");
								String categoryName = jsonObj.optString("name");
								mSelectListener.onItemSelected(categoryId,	categoryName);
							}
						}
					}
				});

	}

	/**
	 * Sends a GET to the host's category path with content_type=plan and count=1000, and passes 3
	 * * 60 * 1000 and true to the helper as they stand.
	 */
	private void getCategoryDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// This runs first, so the refresh ends even when the response is null or parsing
				// fails.
				mListView.onRefreshComplete();
				if (response != null) {
					try {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("id", "");
						jsonObj.put("name", mContext.getString(ralrano.core.R.string.task_all));
						// The list is cleared only after both puts succeed. If a put throws, the
						// old entries stay and the results are appended after them.
						mListDatas.clear();
						mListDatas.add(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONArray jsonArr = response.optJSONArray("results");
					// When "results" is absent, the list has already been reset to just the "all"
					// entry, but the adapter is not updated.
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							// optJSONObject adds null for any element that is not an object.
							mListDatas.add(jsonArr.optJSONObject(i));
						}
						// Hands the rebuilt list to the adapter and redraws the rows.
						setCategoryData(mListDatas);
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mListView.onRefreshComplete();
				// Errors without an HTTP response only end the refresh. A 401 or 403 status shows
				// the token-expired alert.
				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost()
				+ "course/category/?content_type=plan&count=1000", 3 * 60 * 1000, true, success, error);
	}

	public void notifyDataSetChanged(List<JSONObject> mCategoryDatas) {
		setCategoryData(mCategoryDatas);
	}

	/**
	 * categoryId is "" for the "all" row.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(String categoryId, String categoryName);
	}

	class TaskCategoryListAdapter extends BaseAdapter {
		private JSONArray mData;

		/**
		 * data must not be null. An empty array gets one "全部" row with an empty id appended in
		 * place, which the click handler treats as "all".
		 */
		TaskCategoryListAdapter(JSONArray data) {
			this.mData = data;
			
			// 数据为空时补一个"全部"项
			if (this.mData.length() == 0) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("id", "");
					jsonObject.put("name", "全部");
					this.mData.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			Trace.i("mzw", "the data lenght =="+this.mData.length());
		}

		/**
		 * null is ignored and the current rows stay. The caller must call notifyDataSetChanged
		 * afterwards.
		 */
		public void setmData(JSONArray mData) {
			if (mData != null) {
				this.mData = mData;
				// 数据为空时补一个"全部"项
				if(this.mData.length() == 0){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("id", "");
						jsonObject.put("name", "全部");
						mData.put(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public int getCount() {
			return mData.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an index out of range or for an element that is not an object.
			return mData.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse the holder stored in their tag. A position whose element is not an
		 * object keeps the icon and text of the recycled row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject jsonObj = mData.optJSONObject(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.v4_task_category_child_item, null);
				holder.leftIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
				holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
				holder.rightIndicator = (ImageView) convertView.findViewById(R.id.rightIndicator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (jsonObj != null) {
				holder.leftIcon.setImageResource(R.drawable.task_category_custom_white);
				holder.itemText.setText(jsonObj.optString("name"));
			}

			return convertView;
		}

		class ViewHolder {
			ImageView leftIcon, rightIndicator;
			TextView itemText;
		}
	}
}
