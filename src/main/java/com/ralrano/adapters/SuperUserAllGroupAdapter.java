/*
 * Binds a list of group JSON objects to rows of a SwipeMenuListView. Each row's main content and a
 * menu view, inflated from the layout id given to the constructor, are wrapped in a
 * SwipeMenuLayout. Row views are built once and cached in a ViewHolder kept in the view tag, while
 * the data is rebound on every getView call. Taps on the menu's delete and edit items go to the
 * listener set through the setter, along with the row position. The delete tap also closes the
 * menu first.
 */
package com.ralrano.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.SwipeListeners;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import ralrano.core.swipemenulistview.SwipeMenuLayout;
import ralrano.core.swipemenulistview.SwipeMenuListView;

import java.util.List;

import org.json.JSONObject;

public class SuperUserAllGroupAdapter<T> extends BaseAdapter {
	private List<T> adapterData;
	private Context mContext;
	/**
	 * Layout resource for the swipe menu; it is inflated fresh for each new row view.
	 */
	private int R_ID;
	private SwipeListeners.OnSwipeMenuClickListener mOnSwipeMenuClickListener;
	
	public SuperUserAllGroupAdapter(Context context, List<T> data, int R_ID) {
		super();
		this.mContext = context;
		this.R_ID = R_ID;
		this.adapterData = data;
	}
	@Override
	public int getCount() {
		return adapterData.size();
	}

	@Override
	public Object getItem(int position) {
		return adapterData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The parent must be a SwipeMenuListView, because its open and close interpolators are
		// passed to each SwipeMenuLayout.
		SwipeMenuListView listView = (SwipeMenuListView) parent; 
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);		
		final ViewHolder holder;
		if (convertView==null) {
			convertView = (ViewGroup) View.inflate(mContext,
					R.layout.v4_item_user_all_group, null);
			holder = new ViewHolder();
			holder.headImv = (ImageView) convertView.findViewById(R.id.head_imv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.group_name_tv);
			holder.creatorTv = (TextView) convertView.findViewById(R.id.creator_tv);
			holder.lastPushTv = (TextView) convertView.findViewById(R.id.last_push_time_tv);
			holder.totalTv = (TextView) convertView.findViewById(R.id.total_tv);
			holder.splitTv = (TextView) convertView.findViewById(io.vov.vitamio.R.id.split);
			
			// The last-push line is always hidden, even though its text is still filled in further
			// down.
			holder.lastPushTv.setVisibility(View.INVISIBLE);
			View menuMembersView = mInflater.inflate(R_ID, null);
			ViewGroup container = (ViewGroup) convertView.findViewById(R.id.container);
			// The main content is detached from the inflated row so it can be handed to the
			// SwipeMenuLayout together with the menu view. The combined layout is then added into
			// the container.
			ViewGroup mainMenu = (ViewGroup) convertView.findViewById(R.id.menu_friends_container);
			((ViewGroup) convertView).removeView(mainMenu);
			holder.swipeMenuLayout = new SwipeMenuLayout(mContext, mainMenu, menuMembersView, listView.getCloseInterpolator(), listView.getOpenInterpolator());
			holder.swipeMenuLayout.setTag(SwipeMenuLayout.TAG);
			
			// The avatar is made square at 20% of screen width. For example, 1080 px gives 216 px
			// on each side. The context must be an Activity for this cast.
			holder.headImv.getLayoutParams().width = (int) (GeneralTools.getScreenWidth((Activity)mContext) * 0.2f);
			holder.headImv.getLayoutParams().height = holder.headImv.getLayoutParams().width;
			int padding = GeneralTools.dip2px(mContext, 8);
			holder.headImv.setPadding(padding, padding, padding, padding);
			
			container.addView(holder.swipeMenuLayout);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every item must be a JSONObject, whatever T is declared as, or this cast throws.
		JSONObject mPersonalGroupInfo = (JSONObject) adapterData.get(position);
		//为用户加载数据	
		holder.nameTv.setText(mPersonalGroupInfo.optString("name"));
		// When the formatted count is empty, the field is cleared. Otherwise the count is followed
		// by the people suffix string.
		String totalCount = GeneralTools.formatReturnValue(mPersonalGroupInfo.optString("user_count"));
		if (totalCount.equals("")) {
			holder.totalTv.setText("");
		}else {
			holder.totalTv.setText(totalCount+mContext.getString(ralrano.core.R.string.memebers_people));
		}
		
		String lastPushTime = GeneralTools.formatReturnValue(mPersonalGroupInfo.optString("create_time"));
		if (lastPushTime.equals("")) {
			holder.lastPushTv.setText("");
		}else {
			// A non-empty create_time must be at least 10 characters long, because only its first
			// ten are shown after the label.
			holder.lastPushTv.setText(mContext.getString(ralrano.core.R.string.memebers_last_pushtime)+lastPushTime.substring(0,10));
		}
		
		// A missing creator_info leaves the name empty, which hides the split view and clears the
		// creator text.
		JSONObject creatorInfo = mPersonalGroupInfo.optJSONObject("creator_info");
		String creatorName = "";
		if (creatorInfo != null) {
			creatorName = GeneralTools.formatReturnValue(creatorInfo.optString("real_name"));
		}		
		if (creatorName.equals("")) {
			holder.splitTv.setVisibility(View.INVISIBLE);
			holder.creatorTv.setText("");
		}else {
			holder.splitTv.setVisibility(View.VISIBLE);
			holder.creatorTv.setText(mContext.getString(ralrano.core.R.string.memebers_creator)+creatorName);
		}
		
		//删除超级用户组
		LinearLayout deletelay = (LinearLayout) holder.swipeMenuLayout.getMenuView().findViewById(R.id.delete_lay);
		// Listeners are set again on every bind so they capture the current position. A recycled
		// row would otherwise report the position it was first built for.
		deletelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored during a fast double click or when no listener is set.
				if (!GKUtils.isFastDoubleClick() && mOnSwipeMenuClickListener != null ) {
					holder.swipeMenuLayout.smoothCloseMenu();
					mOnSwipeMenuClickListener.onClick(v, position);					
				}
			}
		});
		//编辑超级用户组
		TextView openTv = (TextView)holder.swipeMenuLayout.getMenuView().findViewById(R.id.cat_tv);
		openTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick() && mOnSwipeMenuClickListener != null) {
					mOnSwipeMenuClickListener.onClick(v, position);
				}
			}
		});
		return convertView;
	}
	
	static  class ViewHolder{
		ImageView headImv;
		TextView nameTv;
		TextView creatorTv;
		TextView lastPushTv;
		SwipeMenuLayout swipeMenuLayout;
		TextView totalTv,splitTv;
	}
	
	public SwipeListeners.OnSwipeMenuClickListener getmOnSwipeMenuClickListener() {
		return mOnSwipeMenuClickListener;
	}
	public void setmOnSwipeMenuClickListener(SwipeListeners.OnSwipeMenuClickListener mOnSwipeMenuClickListener) {
		this.mOnSwipeMenuClickListener = mOnSwipeMenuClickListener;
	}

}
