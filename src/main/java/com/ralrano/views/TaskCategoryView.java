/*
 * A panel that shows task categories in a pull-to-refresh expandable list and reports the chosen
 * category's id and name to a listener. The caller hands in the list of category JSON objects. The
 * adapter reads that list directly, and a pull-to-refresh rebuilds it in place from the server
 * response. Tapping a group that has a "children" array expands it and collapses the group tapped
 * before it. A group without children, or any child, counts as a selection. After a selection the
 * list area is animated away, and the public show and hide methods let the host control it.
 */
package com.ralrano.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskCategoryView extends LinearLayout {
	
	private Activity mContext;
	private OnItemSelectedListener mSelectListener;
	
	/**
	 * Shared with the caller and mutated in place by getCategoryDatas. Each entry carries "id",
	 * "name" and an optional "children" array of entries of the same shape.
	 */
	private List<JSONObject> mListDatas;
	/**
	 * The group position tapped last, or -1 before any tap. A tap on a different group collapses
	 * the group at this position.
	 */
	private int mLastClickGroupPos = -1;
	private View mContentView;
	private LinearLayout mListLayout;
	private PullToRefreshExpandableListView mRefreshExpandListView;
    private ExpandableListView mCategoryList;
    private TaskCategoryListAdapter mListAdapter;
    private VolleyRequestHelper mRequestHelper;
    private String mRefreshUrl = null;
    
	public interface OnItemSelectedListener {
		public void onItemSelected(String id, String name);
	}
	
	public TaskCategoryView(Activity context, String refreshUrl, List<JSONObject> listItems,
			                VolleyRequestHelper requestHelper, OnItemSelectedListener listener) {
		super(context);
		mContext = context;
		mRefreshUrl = refreshUrl;
		mListDatas = listItems;
		mRequestHelper = requestHelper;
		mSelectListener = listener;

		initViews();
	}

	@SuppressLint("NewApi")
	private void initViews() {
		mContentView = LayoutInflater.from(mContext).inflate(R.layout.v4_task_category_view, null);
		mListLayout = (LinearLayout) mContentView.findViewById(R.id.list_layout);
		mRefreshExpandListView = (PullToRefreshExpandableListView) mContentView.findViewById(R.id.refreshCategoryList);
		mCategoryList = mRefreshExpandListView.getRefreshableView();

		mListAdapter = new TaskCategoryListAdapter();
		mCategoryList.setAdapter(mListAdapter);
		// Each pull stamps the loading header with the current date and time and then starts the
		// reload. Both of the reload's callbacks end the refresh indicator.
		mRefreshExpandListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						
						String label = DateUtils.formatDateTime(mContext,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						mRefreshExpandListView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						
						getCategoryDatas();
					}
				});

		mCategoryList
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@SuppressLint("NewApi")
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {

						// Any exception, such as an index outside mListDatas, is printed, and the
						// click is still reported as handled.
						try {
							boolean selfGroupExpanded = mCategoryList
									.isGroupExpanded(groupPosition);
							if (selfGroupExpanded) {
								mCategoryList.collapseGroup(groupPosition);
							} else {
								// 新点的组和原来点击的组不是同一个时，原来的组收起来
								if (mLastClickGroupPos != groupPosition) {
									// Example: group 2 is open and group 4 is tapped. The last
									// position is 2, so group 2 collapses, group 4 expands, and 4
									// is recorded below.
									boolean otherGroupExpanded = mCategoryList.isGroupExpanded(mLastClickGroupPos);
									if (otherGroupExpanded) {
										mCategoryList.collapseGroup(mLastClickGroupPos);
									}
								}
								
								// Above ICE_CREAM_SANDWICH the two-argument overload expands with
								// animation. Older versions expand without it and scroll the group
								// into view with setSelection.
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									mCategoryList.expandGroup(groupPosition, true);
								} else {
									mCategoryList.expandGroup(groupPosition);
									mCategoryList.setSelection(groupPosition);
								}
							}

							// This is recorded after a collapse too, so the next tap on another
							// group checks a group that is already closed.
							mLastClickGroupPos = groupPosition;
							
							// The selection check runs after the expand or collapse. A group whose
							// "children" is missing or empty is picked on every tap; for example,
							// after a refresh the first entry, with id "", is always picked this
							// way.
							JSONArray childArr =  mListDatas.get(groupPosition).optJSONArray("children");
							if (childArr == null || childArr.length() == 0) {
								// 没有子分类的组直接作为选中项
								if (mSelectListener != null) {
									String categoryId = mListDatas.get(groupPosition).optString("id");
									String categoryName = mListDatas.get(groupPosition).optString("name");
									mSelectListener.onItemSelected(categoryId, categoryName);
									// The list is on screen when a group is tapped, so this toggle
									// hides it. It runs only when a listener is set.
									getViewShowOrMiss();
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Returning true tells ExpandableListView the click is handled, so its own
						// expand and collapse do not run as well.
						return true;
					}
				});

		mCategoryList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						try {
							if (mSelectListener != null) {
								// There is no null check on the array here: a child click only
								// comes from a group whose array has entries, and any failure is
								// caught below.
								JSONObject jsonObj = mListDatas.get(groupPosition).optJSONArray("children").optJSONObject(childPosition);
								String categoryId = jsonObj.optString("id");
								String categoryName = jsonObj.optString("name");
								mSelectListener.onItemSelected(categoryId, categoryName);
								getViewShowOrMiss();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Returning false leaves the list's default child-click handling in place.
						return false;
					}
				});
		
		// The layout was inflated without a parent, so it becomes a child of this LinearLayout
		// here.
		addView(mContentView);
	}

	/**
	 * 联网获取分类数据
	 */
	private void getCategoryDatas() {

		// Example: the results [A, 全部, B] become the list [synthetic entry, A, B]. Entries named
		// 全部 or 其他 are dropped, and the synthetic first entry with id "" takes the lead position.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				// The indicator stops before the null check, so it ends even when the body is
				// null. A null response leaves the old list and adapter as they were.
				mRefreshExpandListView.onRefreshComplete();

				if (response != null) {
    				try {
    					JSONObject jsonObj = new JSONObject();
    					jsonObj.put("id", "");
    					jsonObj.put("name", mContext.getString(ralrano.core.R.string.task_all));
    					// Clearing happens before the results are checked, so a response without
    					// "results" leaves only the "all" entry.
    					mListDatas.clear();
    					mListDatas.add(jsonObj);

	                } catch (JSONException e) {
		                e.printStackTrace();
	                }

    				JSONArray jsonArr = response.optJSONArray("results");

    				if (jsonArr != null) {

    					for (int i = 0; i < jsonArr.length(); i++) {
    						JSONObject jsonObj = jsonArr.optJSONObject(i);
    						if (!"全部".equals(jsonObj.optString("name")) && !"其他".equals(jsonObj.optString("name"))) {
			                   mListDatas.add(jsonObj);
    						}
                        }
    				}
    				// This runs after the list is rebuilt, so the group positions index the new
    				// entries.
    				notifyDataSetChanged();
				}
			}

		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				mRefreshExpandListView.onRefreshComplete();
				// Timeouts and connection failures carry no networkResponse, so they end silently
				// once the indicator has stopped.
				if (error != null && error.networkResponse != null) {

					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 status shows the token-expired alert for this activity.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								mContext);
					}
				}
			}
		};

		// Sends the GET to the URL given to the constructor; the listeners above handle success
		// and failure.
		mRequestHelper.getJSONObject4Get(mRefreshUrl, 180000, true, success, error);
	}
	
	/**
	 * 切换展开和收起动画
	 */
	public void getViewShowOrMiss() {

		// When GONE, the list slides in and is made VISIBLE at once. Otherwise the slide-out
		// plays, and the listener below hides the list when it ends.
		if (mListLayout.getVisibility() == View.GONE) {
			Animation translateAnimation = AnimationUtils
					.loadAnimation(mContext, R.anim.get_top_in);
			// setFillAfter keeps the animation's last frame applied after it finishes.
			translateAnimation.setFillAfter(true);
			mListLayout.setAnimation(translateAnimation);
			mListLayout.setVisibility(View.VISIBLE);
		} else {
			// 收起动画完成之后再设置不可见
			Animation translateAnimation = AnimationUtils
					.loadAnimation(mContext, R.anim.get_top_out);
			mListLayout.setAnimation(translateAnimation);
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mListLayout.setVisibility(View.GONE);
				}
			});

			translateAnimation.setFillAfter(true);
			mListLayout.startAnimation(translateAnimation);
		}
	}
	

    public void setListviewGone() {
    	// Hides the list at once, with no animation, unlike the toggle.
    	mListLayout.setVisibility(View.GONE);
    }
	
	public void setListViewShow() {

		// The slide-in runs only when the list is not already VISIBLE, so repeated calls do not
		// replay it. INVISIBLE counts as hidden here.
		if (mListLayout.getVisibility() != View.VISIBLE) {
			Animation translateAnimation = AnimationUtils
					.loadAnimation(mContext, R.anim.get_top_in);
			translateAnimation.setFillAfter(true);
			mListLayout.setAnimation(translateAnimation);
			mListLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void notifyDataSetChanged() {
		// Callers that change the shared list must call this so the list redraws.
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads mListDatas afresh on every call without copying it, so changes show once
	 * notifyDataSetChanged runs.
	 */
	class TaskCategoryListAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			// A null list yields zero groups rather than an exception.
			return mListDatas != null ? mListDatas.size() : 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			JSONArray childArray = getChildArray(groupPosition);
			// A missing or non-array "children" value gives zero children.
			return childArray != null ? childArray.length() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mListDatas.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			JSONArray childArray = getChildArray(groupPosition);
			return childArray != null ? childArray.optJSONObject(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are just positions, and hasStableIds reports false, so the list does not rely on
			// them across data changes.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			JSONObject groupObj = (JSONObject) mListDatas.get(groupPosition);
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only once per
			// row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_task_category_parent_item, null);
				holder.leftIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
				holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
				holder.rightIndicator = (ImageView) convertView.findViewById(R.id.rightIndicator);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Position 0 gets the "all" icon; after a refresh it holds the synthetic entry.
			if (groupPosition == 0) {
				holder.leftIcon.setImageResource(R.drawable.ic_v4_category_all);
			} else {
				holder.leftIcon.setImageResource(R.drawable.task_category_custom_white);
			}
			
			holder.itemText.setText(groupObj.optString("name"));

			JSONArray childArr = groupObj.optJSONArray("children");
			// The arrow shows only for groups with children, but its image still follows
			// isExpanded while hidden.
			if (childArr != null && childArr.length() > 0) {
				holder.rightIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.rightIndicator.setVisibility(View.GONE);
			}

			if (isExpanded) {
				holder.rightIndicator.setImageResource(R.drawable.ic_v4_arrow_down_white);
			} else {
				holder.rightIndicator.setImageResource(R.drawable.ic_v4_arrow_right_white);
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			JSONObject jsonObj = null;
			JSONArray childArray = getChildArray(groupPosition);
			if (childArray != null) {
				jsonObj = childArray.optJSONObject(childPosition);
			}

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_task_category_child_item, null);
				holder.leftIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
				holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
				holder.rightIndicator = (ImageView) convertView.findViewById(R.id.rightIndicator);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// If the child can't be read, a recycled row keeps the icon and text it had before.
			if (jsonObj != null) {
				holder.leftIcon.setImageResource(R.drawable.task_category_custom_white);
				holder.itemText.setText(jsonObj.optString("name"));
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		class ViewHolder {
			ImageView leftIcon;
			TextView itemText;
			ImageView rightIndicator;
		}

		/**
		 * 获取组获取对应的Json数组
		 */
		private JSONArray getChildArray(int groupPosition) {
			// Returns null for a null entry or a missing "children" array. It also returns null
			// when mListDatas.get throws, such as for an out-of-range position, because the
			// exception is caught and printed.
			JSONArray childrenArray = null;

			try {
				JSONObject jsonObj = mListDatas.get(groupPosition);

				if (jsonObj != null) {
					childrenArray = jsonObj.optJSONArray("children");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return childrenArray;
		}
	}
}
