/*
 * Lists other users' task entries as rows that cannot be clicked, each showing a display name and
 * an avatar. The avatar is loaded from the entry's icon URL, or replaced by a text placeholder
 * when there is no icon. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONParser;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;
import java.util.Locale;

/**
 * 他人移动任务adapter
 * 
 * 
 */
public class OtherMobileTaskRecordAdapter extends
		ArrayAdapter<JSONParser.OtherTask> {

	private LayoutInflater mInflater;
	public OtherMobileTaskRecordAdapter(Context context,
			List<JSONParser.OtherTask> users) {
		// getView inflates this same layout itself through the system inflater.
		super(context, R.layout.v4_item_course_unstarted, users);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returning false for every position disables all rows, so the list does not treat them as
	 * clickable or selectable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONParser.OtherTask otherTask = getItem(position);
		ViewHolder viewHolder = null;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.v4_item_course_unstarted, null);
			viewHolder.username = (TextView) convertView.findViewById(R.id.richtask_username);
			viewHolder.userIcon = (RoundedImageView) convertView.findViewById(R.id.richtask_usericon);
			viewHolder.userIcon2 = (TextView) convertView.findViewById(R.id.richtask_usericon_default);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// A null entry leaves the recycled row showing what it showed before.
		if(otherTask != null) {
			String accountName = otherTask.account_name;	
			String realName = otherTask.real_name;	
			String userName = "";
			// A real name that is empty or the literal "null" falls back to the account name.
			if(GeneralTools.isEmpty(realName) || "null".equals(realName)) {
				userName = accountName;
			} else {
				userName = realName;
			}
			String userIcon = otherTask.icon;
			viewHolder.username.setText(userName);
			// Exactly one of the two avatar views is made visible on each call, so a recycled row
			// never shows both the loaded icon and the placeholder.
			if(GeneralTools.isEmpty(userIcon) || "null".equals(userIcon)) {
				viewHolder.userIcon2.setVisibility(View.VISIBLE);
				viewHolder.userIcon.setVisibility(View.GONE);
				// The placeholder shows the first letter of the name in upper case; an empty name
				// leaves it blank.
				viewHolder.userIcon2.setText((userName == null || userName.isEmpty()) ? "" : ((userName.charAt(0) + "").toUpperCase(Locale.getDefault())));
			} else {
				viewHolder.userIcon2.setVisibility(View.GONE);
				viewHolder.userIcon.setVisibility(View.VISIBLE);
				// Loads the avatar from its URL, asking for 45 by 45.
				MPSImageLoader.showHttpImage(userIcon, viewHolder.userIcon, 45, 45);
			}
		}
		return convertView;
	}

	private class ViewHolder {

		TextView username;
		TextView userIcon2;
		RoundedImageView userIcon;
	}
}
