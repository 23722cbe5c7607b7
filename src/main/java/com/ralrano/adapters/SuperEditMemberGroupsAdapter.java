/*
 * Lists member groups from JSON objects, each with its name, member count and a check image. The
 * selection is the list of group id strings passed to the constructor. The adapter keeps that
 * reference, so the caller changes the selection by editing its own list and then redrawing.
 * getView and isSelectedAtPosition both read the list by id.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @Title: SuperEditMemberGroupsAdapter.java
 * @Package com.ralrano.adapters
 */
public class SuperEditMemberGroupsAdapter extends ArrayAdapter<JSONObject> {
	
	private Context mContext;
	/**
	 * Replaced in the constructor by the caller's list without copying, so outside edits show on
	 * the next bind.
	 */
	private List<String> mSelectedItems = new ArrayList<String>();
	
	public SuperEditMemberGroupsAdapter(Context context ,List<JSONObject> datas, List<String> selectedItems) {
		super(context,0,datas);
		this.mContext = context;
		this.mSelectedItems = selectedItems;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		JSONObject jsonObj = getItem(position);
		
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_super_create_add_group_item, null);
			holder.groupCb = (ImageView) convertView.findViewById(R.id.ic_group_check);
			holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
			holder.groupCount = (TextView) convertView.findViewById(R.id.group_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (jsonObj != null) {
			String groupame = jsonObj.optString("name");
			holder.groupName.setText(groupame);
			
			// Matching is by the "id" string; a missing id gives an empty string.
			final String groupId = jsonObj.optString("id");
			
			if (mSelectedItems.contains(groupId)) {
				holder.groupCb.setImageResource(R.drawable.ic_v4_super_cb_selected);
			} else {
				holder.groupCb.setImageResource(R.drawable.ic_v4_super_cb_normal);
			}
			
			// optInt yields 0 when user_count is missing. An empty result from formatReturnValue
			// blanks the count; otherwise the members string resource is appended to it.
			String total = GeneralTools.formatReturnValue("" + jsonObj.optInt("user_count"));
			if (total.equals("")) {
				holder.groupCount.setText("");
			} else {
				holder.groupCount.setText(total + mContext.getString(ralrano.core.R.string.memebers_people));
			}
		}
		return convertView;
	}
	
	/**
	 * Answers by group id against the caller-owned selection list.
	 */
	public boolean isSelectedAtPosition(String groupId) {
		return mSelectedItems.contains(groupId);
	}
	
	private class ViewHolder {
		
		ImageView groupCb;
		TextView groupName;
		TextView groupCount;
	}
}
