/*
 * Shows JSON search results as list rows, either as members or as groups depending on mSearchType,
 * with an optional checkbox when selection mode is on. Each item is cast to JSONObject, so T must
 * be JSONObject in practice. Selection state is held in three lists: selected ids, the matching
 * JSON objects, and a toggle list for clicks made in this adapter. clickPosition updates all three
 * lists and then calls notifyDataSetChanged. That call counts how many currently shown rows are
 * selected, reports the count to the listener, and redraws.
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
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuperUserSearchListAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Same list handed to super, so update() changes the ArrayAdapter's backing list directly.
	 */
	private List<T> mAdapterData;
	private Context mContext;
	/**
	 * Decides which columns getView fills; set it before rows are drawn.
	 */
	private SearchType mSearchType = SearchType.MEMBER;

	/**
	 * 选中项的id集合
	 */
	private ArrayList<String> mSelectedItems = new ArrayList<String>();
	/**
	 * Kept alongside mSelectedItems; entries are matched to ids through their "id" field.
	 */
	private List<JSONObject> mSelectedJsons = new ArrayList<JSONObject>();

	/**
	 * Toggled on every click regardless of earlier selections. For example, clicking a preselected
	 * id "a" removes it from mSelectedItems but adds it here, giving a count of 1.
	 */
	private ArrayList<String> mSearchDispSelectedItems = new ArrayList<String>();

	private boolean isSelectedMode = false;

	/**
	 * Receives the number of rows in the current data whose id is selected.
	 */
	public interface UpdateSelecteStatus {
		void updateSelecteSize(int size);
	}

	public enum SearchType {
		MEMBER, GROUP
	}

	private UpdateSelecteStatus mUpdateSelecteStatus;

	static class ViewHolder {
		private TextView mNameTv;

		private TextView mJobTv;
		private TextView mDepartmentTv;
		private TextView mGroupCreatorTv;

		private ImageView checkImg;

	}

	/**
	 * A null list is rejected; selection starts empty.
	 */
	public SuperUserSearchListAdapter(Context context, List<T> data,
			boolean isSelectedMode) {
		super(context, 0, data);

		if (data == null)
			throw new IllegalArgumentException();

		this.mAdapterData = data;
		this.mContext = context;

		this.isSelectedMode = isSelectedMode;

	}

	/**
	 * Preselected ids and JSON objects are copied into this adapter's own lists, so later changes
	 * to the caller's lists are not seen here.
	 */
	public SuperUserSearchListAdapter(Context context, List<T> data,
			boolean isSelectedMode, ArrayList<String> mHaseSelectedIdList,
			ArrayList<JSONObject> mHasSelectedJsonList) {
		super(context, 0, data);

		if (data == null)
			throw new IllegalArgumentException();

		this.mAdapterData = data;
		this.mContext = context;

		this.isSelectedMode = isSelectedMode;
		// 如果已经存在选择成员
		if (mHaseSelectedIdList != null) {
			for (String id : mHaseSelectedIdList) {
				mSelectedItems.add(id);
			}
		}

		if (mHasSelectedJsonList != null) {
			mSelectedJsons.clear();
			mSelectedJsons.addAll(mHasSelectedJsonList);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// ClassCastException if an item is not a JSONObject.
		JSONObject jsonObj = (JSONObject) getItem(position);
		// Holder lookups run once per inflated row; recycled rows reuse the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.v4_super_user_search_list_item, null);
			viewHolder.mNameTv = (TextView) convertView
					.findViewById(R.id.super_user_member_name_tv);

			viewHolder.mJobTv = (TextView) convertView
					.findViewById(R.id.super_user_member_job_tv);

			viewHolder.mDepartmentTv = (TextView) convertView
					.findViewById(R.id.super_user_member_department_tv);

			viewHolder.mGroupCreatorTv = (TextView) convertView
					.findViewById(R.id.super_user_group_creator_tv);

			viewHolder.checkImg = (ImageView) convertView
					.findViewById(R.id.member_check_img);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (isSelectedMode) {
			viewHolder.checkImg.setVisibility(View.VISIBLE);

			// optString gives "" when "id" is absent, so such rows show as unselected unless ""
			// was selected.
			String userId = jsonObj.optString("id");
			if (mSelectedItems.contains(userId)) {
				viewHolder.checkImg
						.setImageResource(R.drawable.ic_v4_super_cb_selected);
			} else {
				viewHolder.checkImg
						.setImageResource(R.drawable.ic_v4_super_cb_normal);
			}

		} else {
			viewHolder.checkImg.setVisibility(View.GONE);
		}
		switch (mSearchType) {
		case MEMBER:

			// INVISIBLE keeps the creator column's space so member rows line up.
			viewHolder.mGroupCreatorTv.setVisibility(View.INVISIBLE);

			// 名称
			viewHolder.mNameTv.setText(GeneralTools.getMemberName(jsonObj));

			// 部门
			viewHolder.mDepartmentTv.setText(GeneralTools
					.formatReturnValue(jsonObj.optString("organization")));

			// 职位
			String roleName = GeneralTools.formatReturnValue(jsonObj
					.optString("role_name"));
			// One specific role name hides the job label; any other value is shown.
			if (roleName.equals("学员")) {
				viewHolder.mJobTv.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.mJobTv.setVisibility(View.VISIBLE);
				viewHolder.mJobTv.setText(roleName);
			}
			break;

		case GROUP:

			viewHolder.mGroupCreatorTv.setVisibility(View.VISIBLE);

			// 名称
			viewHolder.mNameTv.setText(GeneralTools
					.formatReturnValue(jsonObj.optString("name")));

			// 人数
			viewHolder.mDepartmentTv.setText(jsonObj.optInt("user_count")
					+ mContext
							.getString(ralrano.core.R.string.memebers_people));

			// 创建者
			final String creator = GeneralTools.formatReturnValue(jsonObj
					.optString("creator"));
			// An empty creator hides the label even though it was made visible above.
			if (creator.equals("")) {
				viewHolder.mGroupCreatorTv.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.mGroupCreatorTv
						.setVisibility(View.VISIBLE);
				viewHolder.mGroupCreatorTv.setText(mContext
								.getString(ralrano.core.R.string.super_user_creator)
								+ creator);
			}

			// 职位
			viewHolder.mJobTv.setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}

		return convertView;
	}

	public SearchType getmSearchType() {
		return mSearchType;
	}

	public void setmSearchType(SearchType mSearchType) {
		this.mSearchType = mSearchType;
	}

	/**
	 * isReset true replaces the rows, false appends them; either way selection counts are
	 * recomputed.
	 */
	public void update(List<T> data, boolean isReset) {
		if (mAdapterData != null) {
			if (isReset) {
				mAdapterData.clear();
			}
			mAdapterData.addAll(data);
			notifyDataSetChanged();
		}
	}

	/**
	 * 统计当前数据中已选中的数量并通知监听者
	 */
	@Override
	public void notifyDataSetChanged() {

		// Only rows in the current data are counted, e.g. selected {a,b} with rows a and c gives
		// 1.
		int count = 0;
		for (T t : mAdapterData) {
			JSONObject obj = (JSONObject) t;
			String id = obj.optString("id");

			if (mSelectedItems.contains(id)) {
				count++;
			}
		}

		if (mUpdateSelecteStatus != null) {
			mUpdateSelecteStatus.updateSelecteSize(count);
		}

		super.notifyDataSetChanged();
	}

	public void clickPosition(String userId, JSONObject jsonObject) {

		try {
			if (mSelectedItems.contains(userId)) {

				mSelectedItems.remove(userId);

				// If no stored JSON has this id, remove(null) on the ArrayList removes nothing.
				JSONObject remove = null;
				for (JSONObject json : mSelectedJsons) {
					if (json.optString("id").equals(userId)) {
						remove = json;
						break;
					}
				}

				mSelectedJsons.remove(remove);

			} else {
				mSelectedItems.add(userId);
				mSelectedJsons.add(jsonObject);
			}

			if (mSearchDispSelectedItems.contains(userId)) {
				mSearchDispSelectedItems.remove(userId);
			} else {

				mSearchDispSelectedItems.add(userId);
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
	 * Size of the toggle list, not of mSelectedItems.
	 */
	public int getSelectCount() {
		return mSearchDispSelectedItems.size();
	}

	/**
	 * Returns the live list, so caller edits change what is shown as selected.
	 */
	public ArrayList<String> getmSelectedItems() {
		return mSelectedItems;
	}

	/**
	 * Replaces only the id list; mSelectedJsons is left as it was.
	 */
	public void setmSelectedItems(ArrayList<String> mSelectedItems) {
		this.mSelectedItems = mSelectedItems;
	}

	public UpdateSelecteStatus getmUpdateSelecteStatus() {
		return mUpdateSelecteStatus;
	}

	public void setmUpdateSelecteStatus(
			UpdateSelecteStatus mUpdateSelecteStatus) {
		this.mUpdateSelecteStatus = mUpdateSelecteStatus;
	}

	public List<JSONObject> getmSelectedJsons() {
		return mSelectedJsons;
	}

	public void setmSelectedJsons(List<JSONObject> mSelectedJsons) {
		this.mSelectedJsons = mSelectedJsons;
	}

}
