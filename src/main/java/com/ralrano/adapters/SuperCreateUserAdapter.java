/*
 * Shows a list of users from JSON objects, each with a display name, an avatar or initial-letter
 * placeholder, and a check image. The selection is a list of user id strings. The constructor
 * seeds it from the given members whose member type is 0, and clickPosition then toggles entries.
 * getView reads the list on every bind, so the redraw after each toggle updates the check marks.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * @Title: SuperCreateUserAdapter.java
 * @Package com.ralrano.adapters
 */
public class SuperCreateUserAdapter extends ArrayAdapter<JSONObject> {
	
	private Context mContext;
	
	/**
	 * Selected user ids; contains and remove compare by String equality against the JSON "id"
	 * values.
	 */
	private List<String> mSelectedItems = new ArrayList<String>();
	
	public SuperCreateUserAdapter(Context context ,List<JSONObject> datas, List<SuperMemberEntity> selectedItems) {
		super(context,0,datas);
		this.mContext = context;
		// A null list leaves the selection empty, and members with any type other than 0 are
		// skipped.
		if (selectedItems != null) {
			for (int i = 0 ; i < selectedItems.size(); i++) {
				SuperMemberEntity entity = selectedItems.get(i);
				if (entity.getMemberType() == 0) {
					mSelectedItems.add(entity.getMemberId());
				}
			}
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		JSONObject jsonObj = getItem(position);
		
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_super_create_add_user_item, null);
			holder.userHead = (RoundedImageView) convertView.findViewById(R.id.user_head);
			holder.userDeaultHead = (TextView) convertView.findViewById(R.id.user_head_default);
			holder.userCb = (ImageView) convertView.findViewById(R.id.ic_user_check);
			holder.username = (TextView) convertView.findViewById(R.id.user_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			
			String realname = jsonObj.optString("real_name");
			String accountname = jsonObj.optString("account_name");
			
			// Falls back to account_name when real_name is empty or the literal text "null".
			final String showname = (GeneralTools.isEmpty(realname) || "null".equals(realname)) ? accountname : realname;
			
			holder.username.setText(showname);
			
			String userIcon = jsonObj.optString("icon");
			
			// The literal text "null" also counts as no icon, so the placeholder letter is shown
			// instead.
			if (!GeneralTools.isEmpty(userIcon) && !"null".equals(userIcon)) {
				holder.userHead.setVisibility(View.VISIBLE);
				holder.userDeaultHead.setVisibility(View.GONE);
				MPSImageLoader.showHttpImage(userIcon, holder.userHead, 90, 90);
			} else {
				holder.userHead.setVisibility(View.GONE);
				holder.userDeaultHead.setVisibility(View.VISIBLE);
				// Shows the first letter of the upper-cased display name, so "alice" shows "A";
				// substring(0, 1) needs a non-empty name.
				holder.userDeaultHead.setText(showname.toUpperCase(Locale.getDefault()).substring(0, 1) + "");
			}
			
			final String userId = jsonObj.optString("id");
			if (mSelectedItems.contains(userId)) {
				holder.userCb.setImageResource(R.drawable.ic_v4_super_cb_selected);
			} else {
				holder.userCb.setImageResource(R.drawable.ic_v4_super_cb_normal);
			}
		}
		return convertView;
	}
	
	/**
	 * Toggles the id in or out of the selection, then redraws. With a String argument, remove
	 * takes the Object overload, so it removes by value, not by index.
	 */
	public void clickPosition(String userId) {
		try {
			if (mSelectedItems.contains(userId)) {
				mSelectedItems.remove(userId);
			} else {
				mSelectedItems.add(userId);
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the id against the current selection.
	 */
	public boolean isSelectedAtPosition(String userId) {
		return mSelectedItems.contains(userId);
	}
	
	private class ViewHolder {
		
		RoundedImageView userHead;
		TextView userDeaultHead;
		ImageView userCb;
		TextView username;
	}
}
