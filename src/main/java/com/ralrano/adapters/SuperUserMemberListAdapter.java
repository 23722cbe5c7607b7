/*
 * Shows member rows with an optional check image and keeps a multi-selection of members. Two lists
 * stay in step: member ids used for lookup and counting, and the member JSON returned to callers.
 * One constructor seeds both lists from entities with member type 0. The other starts in or out of
 * select-all mode. In select-all mode every row shows the partial icon whatever the id list holds,
 * and leaving that mode through setSelectAllMode clears the selection.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperUserMemberListAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	private boolean mShowCheckImg;
	/**
	 * Each id appears at most once, because clickPosition adds an id only when it is absent.
	 */
	private List<String> mSelectedItems = new ArrayList<String>();
	private List<JSONObject> mSelectedJsons = new ArrayList<JSONObject>();
	private boolean mIsSelectAllMode;

	public SuperUserMemberListAdapter(Context context, List<JSONObject> objects, boolean showCheckImg,
			List<SuperMemberEntity> selectedJsons) {
		super(context, 0, objects);
		mContext = context;
		mShowCheckImg = showCheckImg;
		// An entity whose JSON fails to parse still has its id added. In that case the two lists
		// differ in length, and getSelectCount counts the id.
		if (selectedJsons != null) {
			for (int i = 0; i < selectedJsons.size(); i++) {
				SuperMemberEntity smmEntity = selectedJsons.get(i);
				if (smmEntity.getMemberType() == 0) {	// 成员
					mSelectedItems.add(smmEntity.getMemberId());
					try {
						mSelectedJsons.add(new JSONObject(smmEntity.getMemberJson()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public SuperUserMemberListAdapter(Context context, List<JSONObject> objects, boolean showCheckImg,
			boolean isSelectAllMode) {
		super(context, 0, objects);
		mContext = context;
		mShowCheckImg = showCheckImg;
		mIsSelectAllMode = isSelectAllMode;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View convertView = view;
		ViewHolder holder;
		JSONObject jsonObj = getItem(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_user_member_list_item, null);
			holder.checkImg = (ImageView) convertView.findViewById(R.id.member_check_img);
			holder.name = (TextView) convertView.findViewById(R.id.super_user_member_name_tv);
			holder.job = (TextView) convertView.findViewById(R.id.super_user_member_job_tv);
			holder.department = (TextView) convertView.findViewById(R.id.super_user_member_department_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			try {
				if (mShowCheckImg) {
					holder.checkImg.setVisibility(View.VISIBLE);
				} else {
					holder.checkImg.setVisibility(View.GONE);
				}
				// Select-all mode overrides per-member state, so the partial icon is shown even
				// for ids in mSelectedItems.
				if (mIsSelectAllMode) {	// 全选
					holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_mid_selected);
				} else {
					String userId = jsonObj.optString("id");
					if (mSelectedItems.contains(userId)) {
						holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
					} else {
						holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
					}
				}

				holder.name.setText(GeneralTools.getMemberName(jsonObj));
				holder.department.setText(GeneralTools.formatReturnValue(jsonObj.optString("organization")));
				String roleName = GeneralTools.formatReturnValue(jsonObj.optString("role_name"));
				// 学员时不显示“学员”
				if (roleName.equals("学员")) {
					holder.job.setVisibility(View.INVISIBLE);
				} else {
					holder.job.setVisibility(View.VISIBLE);
					holder.job.setText(roleName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Turning select-all off clears both lists. Turning it on keeps them, and they show again once
	 * the mode ends by another route.
	 */
	public void setSelectAllMode(boolean isAllMode) {
		mIsSelectAllMode = isAllMode;
		if (!mIsSelectAllMode) {
			mSelectedItems.clear();
			mSelectedJsons.clear();
		}
		notifyDataSetChanged();
	}

	public boolean getSelectAllMode() {
		return mIsSelectAllMode;
	}
	
	/**
	 * Toggles userId. On removal, the JSON is found by its "id" field, and only the first match is
	 * removed. If no JSON matches, deleteJSON stays null and remove(null) takes nothing from a
	 * list without null entries.
	 */
	public void clickPosition(String userId, JSONObject jsonObject) {
		try {
			if (mSelectedItems.contains(userId)) {
				mSelectedItems.remove(userId);
				JSONObject deleteJSON = null;
                for (JSONObject selectedJson : mSelectedJsons) {
                    if (selectedJson.optString("id").equals(userId)) {
                        deleteJSON = selectedJson;
                        break;
                    }
                }
                mSelectedJsons.remove(deleteJSON);
			} else {
				mSelectedItems.add(userId);
				mSelectedJsons.add(jsonObject);
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSelectedAtPosition(String userId) {
		return mSelectedItems.contains(userId);
	}
	
	/**
	 * Counts ids, not JSON objects, so it follows the id list even when the two lists differ in
	 * length.
	 */
	public int getSelectCount() {
		return mSelectedItems.size();
	}
	
	/**
	 * Returns the adapter's own list, not a copy. Changes made by the caller alter the displayed
	 * selection, but no refresh is triggered.
	 */
	public List<String> getmSelectedItems() {
		return mSelectedItems;
	}

	/**
	 * Replaces the list reference without refreshing. Later clickPosition calls modify the
	 * caller's list.
	 */
	public void setmSelectedItems(List<String> mSelectedItems) {
		this.mSelectedItems = mSelectedItems;
	}

	public List<JSONObject> getmSelectedJsons() {
		return mSelectedJsons;
	}

	public void setmSelectedJsons(List<JSONObject> mSelectedJsons) {
		this.mSelectedJsons = mSelectedJsons;
	}

	private class ViewHolder {
		private ImageView checkImg;

		private TextView name;
		private TextView job;
		private TextView department;
	}
}
