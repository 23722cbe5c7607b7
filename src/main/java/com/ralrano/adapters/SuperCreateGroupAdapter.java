/*
 * Lists groups from JSON with a check image per row, tracking selection as a list of group id
 * strings. The constructor seeds the selection from the members whose memberType is 1.
 * clickPosition toggles an id and refreshes the list, and isSelectedAtPosition checks whether an
 * id is selected. getView picks the checked or unchecked image by looking up the row's id field.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuperCreateGroupAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;
	/**
	 * Holds group ids, not list positions, so the selection survives reordering of the data.
	 */
	private List<String> mSelectedItems = new ArrayList<>();
	public SuperCreateGroupAdapter(Context context, List<JSONObject> objects, List<SuperMemberEntity> selected) {
		super(context, 0, objects);
		mContext = context;
		// A null selection leaves the set empty, and members of any other type are skipped.
		if(selected != null) {
			for(int i=0;i<selected.size();i++) {
				SuperMemberEntity se = selected.get(i);
				if (1 == se.getMemberType()) {
					mSelectedItems.add(se.getMemberId());
				}
			}
		}
	}

	private class ViewHolder {
		ImageView groupCb;
		TextView groupName;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final JSONObject jsonObj = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_super_create_add_group_item, null);
			holder.groupCb = (ImageView) convertView.findViewById(R.id.ic_group_check);
			holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		if (jsonObj != null) {
			String groupame = jsonObj.optString("name");
			holder.groupName.setText(groupame);
		}
		String groupId = jsonObj.optString("id");
		// contains compares strings, so an id absent from the JSON ("") matches only if "" was
		// added.
		if (mSelectedItems.contains(groupId)) {
			holder.groupCb.setImageResource(R.drawable.ic_v4_super_cb_selected);
		} else {
			holder.groupCb.setImageResource(R.drawable.ic_v4_super_cb_normal);
		}
		return convertView;
	}

	/**
	 * If groupId is already in the list it is removed, otherwise it is added, and the refresh
	 * redraws the check images.
	 */
	public void clickPosition(String groupId) {
		try {
			if(mSelectedItems.contains(groupId)) {
				mSelectedItems.remove(groupId);
			} else {
				mSelectedItems.add(groupId);
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Despite taking an id rather than a position, it reports membership in the current selection.
	 */
	public boolean isSelectedAtPosition(String groupId) {
		return mSelectedItems.contains(groupId);
	}

}
