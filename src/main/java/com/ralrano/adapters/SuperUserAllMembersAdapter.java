/*
 * Binds member JSON objects to rows of a SwipeMenuListView, grouped under letter headers. Each
 * header letter is the upper-cased first letter of the pinyin of the member's real name. A header
 * shows only when that letter differs from the previous row's, so the grouping looks right only
 * when the list is ordered by that letter. The current user's role_id and u_id, read from
 * Preferences, decide two things: a member whose user equals u_id gets no swipe menu, and a member
 * sharing the same role_id is shown as admin. The delete, re-invite and set-admin menu items all
 * forward to one listener, along with the row position.
 */
package com.ralrano.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.SwipeListeners;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;

import ralrano.core.component.RoundedImageView;
import ralrano.core.swipemenulistview.SwipeMenuLayout;
import ralrano.core.swipemenulistview.SwipeMenuListView;
import ralrano.core.utils.PinYin;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperUserAllMembersAdapter<T> extends BaseAdapter {
	private List<T> adapterData;
	private Context mContext;
	private SwipeListeners.OnSwipeMenuClickListener mOnSwipeMenuClickListener;

	public SuperUserAllMembersAdapter(Context context, List<T> data) {
		super();
		this.mContext = context;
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
		// The parent must be a SwipeMenuListView, because its interpolators are needed to build
		// each SwipeMenuLayout.
		SwipeMenuListView listView = (SwipeMenuListView) parent;
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.v4_item_user_all_members, null);
			holder = new ViewHolder();
			View menuMembersView = mInflater.inflate(R.layout.v4_item_swipe_menu_members, null);
			ViewGroup container = (ViewGroup) convertView
					.findViewById(R.id.container);
			ViewGroup mainMenu = (ViewGroup) convertView
					.findViewById(R.id.menu_friends_container);
			((ViewGroup) convertView).removeView(mainMenu);
			holder.swipeMenuLayout = new SwipeMenuLayout(mContext, mainMenu,
					menuMembersView, listView.getCloseInterpolator(),
					listView.getOpenInterpolator());
			holder.swipeMenuLayout.setTag(SwipeMenuLayout.TAG);

			
			holder.tilteLay = (LinearLayout) convertView.findViewById(R.id.type_title_lay);
			holder.titleTv = (TextView) convertView.findViewById(R.id.type_title_tv);
			holder.titleLineView=  convertView.findViewById(R.id.line_title_tv);

			holder.menuMainLay = (RelativeLayout) holder.swipeMenuLayout.findViewById(R.id.menu_main);
			holder.headImv = (RoundedImageView)holder.swipeMenuLayout.findViewById(R.id.head_bt);
			holder.headSexName = (TextView) holder.swipeMenuLayout.findViewById(R.id.head_sex_name_tv);
			holder.deleteLay = (LinearLayout) holder.swipeMenuLayout.findViewById(R.id.delete_lay);
			holder.nameTv = (TextView) holder.swipeMenuLayout.findViewById(R.id.name_tv);
			holder.adminTv = (TextView) holder.swipeMenuLayout.findViewById(R.id.admin_tv);
			holder.phoneTv = (TextView) holder.swipeMenuLayout.findViewById(R.id.phone_tv);
			holder.groupTv = (TextView) holder.swipeMenuLayout.findViewById(R.id.group_tv);
			holder.inviteAgainTv = (TextView) holder.swipeMenuLayout.findViewById(R.id.invite_again_tv);
			holder.setAdminTv = (TextView) holder.swipeMenuLayout.findViewById(R.id.set_admin_tv);
			holder.lineView=holder.swipeMenuLayout.findViewById(R.id.line_tv);

			holder.headImv.getLayoutParams().width = (int) (GeneralTools.getScreenWidth((Activity) mContext) * 0.2f);
			holder.headImv.getLayoutParams().height = holder.headImv.getLayoutParams().width;
			// The avatar padding copies the title's left padding so the two line up.
			int padding = holder.titleTv.getPaddingLeft();
			holder.headImv.setPadding(padding, padding, padding, padding);
			container.addView(holder.swipeMenuLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every item must be a JSONObject, or this cast throws.
		JSONObject mPersonalMembersInfo = (JSONObject) adapterData.get(position);

		holder.headSexName.setVisibility(View.GONE);
		holder.tilteLay.setVisibility(View.VISIBLE);
		
		String userRoleId = Preferences.getString("role_id", "");
		String userName = Preferences.getString("u_id", "");
		String roleId = mPersonalMembersInfo.optString("role_id");
		
		// The current user's own row hides menuMainLay, so that row offers no actions on itself.
		if (userName.equals(mPersonalMembersInfo.optString("user"))) {
			holder.menuMainLay.setVisibility(View.GONE);
		} else {
			holder.menuMainLay.setVisibility(View.VISIBLE);
		}
		boolean isAdmin = false;	
		// A member counts as admin when their role_id matches the stored role_id of the current
		// user. When role_id is missing, optString gives "", which matches an empty stored value.
		if (userRoleId.equals(roleId)) {
			isAdmin = true;
		}
		if (isAdmin) {
			holder.setAdminTv.setText(ralrano.core.R.string.cancel_admin);
			holder.adminTv.setVisibility(View.VISIBLE);
		} else {
			holder.setAdminTv.setText(ralrano.core.R.string.set_admin);
			holder.adminTv.setVisibility(View.GONE);
		}
		// The admin flag is stored on the button so the click handler can tell whether the tap
		// means set or cancel.
		holder.setAdminTv.setTag(isAdmin);

		String name = GeneralTools.formatReturnValue(mPersonalMembersInfo.optString("real_name"));
		holder.nameTv.setText(name);
		String headIcon = mPersonalMembersInfo.optString("icon");
		String titleName = "";
		String headSexName = "";
		// Both letters stay empty for an empty name. Otherwise a pinyin starting "li" gives the
		// header "L", and the avatar fallback gets the name's first character.
		if (name != null && !name.equals("") && name.length() >= 1) {
			titleName = PinYin.getPinYin(name).substring(0, 1).toUpperCase();
			headSexName = name.substring(0, 1).toUpperCase();
		}
		
		holder.headSexName.setText(headSexName);
		holder.titleTv.setText(titleName);
		GeneralTools.setUserHeader(headIcon, holder.headImv,
				holder.headSexName);
		
		
		// Row 0 always shows a header and no dividers. Later rows compare their letter with the
		// previous item's pinyin initial.
		int lastPostion = position - 1;
		if (position == 0) {
			holder.tilteLay.setVisibility(View.VISIBLE);
			holder.titleLineView.setVisibility(View.GONE);			
			holder.lineView.setVisibility(View.GONE);
		}else {
			JSONObject lastPostionObj = (JSONObject) adapterData.get(lastPostion);
			String lastPostionName = PinYin.getPinYin(lastPostionObj.optString("real_name"));
			// If the previous member's name is empty, it never matches and a header is shown.
			if (lastPostionName.length() > 0 && lastPostionName.toUpperCase().subSequence(0,1).equals(titleName)) {
				holder.tilteLay.setVisibility(View.GONE);
				holder.lineView.setVisibility(View.VISIBLE);
			}else {
				holder.tilteLay.setVisibility(View.VISIBLE);
				holder.lineView.setVisibility(View.GONE);
			}
		}	
		
		//未激活的用户显示重新邀请按钮
		Boolean activityStatus = mPersonalMembersInfo.optBoolean("activate_status");
		// optBoolean gives false when activate_status is missing, so such members show the
		// re-invite item instead of set-admin.
		if (activityStatus) {
			holder.setAdminTv.setVisibility(View.VISIBLE);
			holder.inviteAgainTv.setVisibility(View.GONE);
		}else {
			holder.setAdminTv.setVisibility(View.GONE);
			holder.inviteAgainTv.setVisibility(View.VISIBLE);
		}
		
		String userName4 = mPersonalMembersInfo.optString("phone", "").trim();
		// The literal text "null" is shown as blank.
		if (userName4.equals("null")) {
			userName4 = "";
		}
		holder.phoneTv.setText(userName4);

		try {			
			// A missing group_info gives null here, and the resulting exception is caught below,
			// which leaves the group text blank.
			JSONArray groupInfoAry = mPersonalMembersInfo.optJSONArray("group_info");
			StringBuilder sb = new StringBuilder();
			String prex = mContext.getString(ralrano.core.R.string.member_group);
			sb.append(prex);
			// Groups are listed from last to first. For example, group_info [A, B] becomes the
			// prefix followed by "B;A". Entries with an empty name are skipped.
			for ( int s = groupInfoAry.length()-1; s >=0 ; s--) {
				JSONObject groupObj = groupInfoAry.optJSONObject(s);
				String groupName = groupObj.optString("name");

				if (groupName != null && !groupName.equals("")) {
					sb.append(groupName);
					if (s != 0) {
						sb.append(";");
					}
				}
			}
			// If nothing was appended after the prefix, the field is cleared rather than showing a
			// bare label.
			if (sb.toString().equals(prex)) {
				holder.groupTv.setText("");
			}else {
				holder.groupTv.setText(sb);
			}
			sb.setLength(0);
			
		} catch (Exception e) {
			holder.groupTv.setText("");
		}
		// Listeners are rebound on every call so each one carries the row's current position.
		setListenners(holder, position);
		return convertView;
	}
	
	static class ViewHolder {
		RoundedImageView headImv;
		TextView headSexName;
		TextView nameTv;
		TextView adminTv;
		TextView phoneTv;
		SwipeMenuLayout swipeMenuLayout;
		TextView setAdminTv;
		TextView inviteAgainTv;
		TextView groupTv;
		LinearLayout deleteLay;
		RelativeLayout menuMainLay;
		LinearLayout tilteLay;
		TextView titleTv;
		View titleLineView,lineView;
	}

	
	/**
	 * All three menu actions share mOnSwipeMenuClickListener. The listener tells them apart by the
	 * view it receives, and for set-admin it can also read the Boolean tag on that view.
	 */
	private void setListenners(final ViewHolder viewHolder,final int position){
		//删除用户
		viewHolder.deleteLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!GKUtils.isFastDoubleClick() && mOnSwipeMenuClickListener != null ) {
					//删除用户
					mOnSwipeMenuClickListener.onClick(v, position);
				}
			}
		});
		viewHolder.inviteAgainTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick() && mOnSwipeMenuClickListener != null ) {
					//重新邀请用户
					mOnSwipeMenuClickListener.onClick(v, position);
				}
			}
		});
		viewHolder.setAdminTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick() && mOnSwipeMenuClickListener != null ) {
					//设置管理员
					mOnSwipeMenuClickListener.onClick(v, position);
				}

			}
		});
	}

	public SwipeListeners.OnSwipeMenuClickListener getmOnSwipeMenuClickListener() {
		return mOnSwipeMenuClickListener;
	}

	public void setmOnSwipeMenuClickListener(
			SwipeListeners.OnSwipeMenuClickListener mOnSwipeMenuClickListener) {
		this.mOnSwipeMenuClickListener = mOnSwipeMenuClickListener;
	}
	
	
}
