/*
 * Shows group JSON objects as a checkable list. The selection is kept as a list of group id
 * strings, seeded from the given SuperMemberEntity entries whose member type is 1. clickPosition
 * toggles one id. setSelectAllMode switches every row to the mid-selected image, whatever the list
 * holds, and turning that mode off empties the list. Each of these calls notifyDataSetChanged so
 * the visible rows rebind.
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

import org.json.JSONObject;

public class SuperUserGroupListAdapter extends ArrayAdapter<JSONObject>{
	
	private Context mContext;
	//item是否显示选择按钮
	private boolean mShowCheckImg;
	//是否是全选模式
	private boolean mIsSelectAllMode;
	/**
	 * Holds the ids matched against each row's optString("id"); it is never null unless the setter
	 * is given null.
	 */
	private List<String> mSelectedItems = new ArrayList<String>();
	
	public SuperUserGroupListAdapter(Context context,
			List<JSONObject> items,boolean showCheckImg,List<SuperMemberEntity> selectedItem) {
		super(context, 0, items);
		mContext = context;
		mShowCheckImg = showCheckImg;
		// A null selectedItem starts the list empty.
		if (selectedItem != null) {
			for (int i = 0; i < selectedItem.size(); i++) {
				SuperMemberEntity memberEntity = selectedItem.get(i);
				// type 1:用户组
				if (1 == memberEntity.getMemberType()) {
					mSelectedItems.add(memberEntity.getMemberId());
				}
			}
		}
	}

	static class ViewHolder{
		private ImageView checkImg;
		private TextView groupName;
		private TextView creator;
		private TextView lableTv;
		private TextView memberCount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		JSONObject jsonObj = getItem(position);
		if (convertView == null) {			
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_user_group_list_item, null);
			holder.checkImg = (ImageView) convertView.findViewById(R.id.group_check_img);
			holder.groupName = (TextView) convertView.findViewById(R.id.super_user_group_name_tv);
			holder.creator = (TextView) convertView.findViewById(R.id.super_user_group_creator_tv);
			holder.lableTv = (TextView) convertView.findViewById(R.id.super_user_group_creator);
			holder.memberCount = (TextView) convertView.findViewById(R.id.super_user_group_count_tv);
			
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}		
		if( jsonObj!=null ){
			try {
				// The check image only appears when the constructor was told to show it, but its
				// drawable is updated either way.
				if (mShowCheckImg) {
					holder.checkImg.setVisibility(View.VISIBLE);
				} else {
					holder.checkImg.setVisibility(View.GONE);
				}
				// In select-all mode, the per-id selection is ignored when drawing rows.
				if (mIsSelectAllMode) {
					holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_mid_selected);
				} else {
					String groupId = jsonObj.optString("id");
					if (mSelectedItems.contains(groupId)) {
						holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
					} else {
						holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
					}
				}
				holder.groupName.setText(jsonObj.optString("name"));
				String creatorName = GeneralTools.formatReturnValue(jsonObj.optString("creator"));
				if (creatorName.equals("")) {
					holder.lableTv.setVisibility(View.INVISIBLE);
				} else {
					holder.lableTv.setVisibility(View.VISIBLE);
				}
				holder.creator.setText(creatorName);
				// user_count is read with optInt, so a missing or non-numeric value becomes "0"
				// before formatting.
				String totalCount = GeneralTools.formatReturnValue(""+jsonObj.optInt("user_count"));
				if (totalCount.equals("")) {
					holder.memberCount.setText("");
				}else {
					holder.memberCount.setText(totalCount + mContext.getString(ralrano.core.R.string.memebers_people));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
	
	public void setSelectAllMode(boolean flag) {
		mIsSelectAllMode = flag;
		// Turning the mode off clears every selection. Turning it on keeps the list unchanged.
		if (!flag){
			mSelectedItems.clear();
		}
		notifyDataSetChanged();
	}
	
	public boolean getSelectAllMode(){
		return mIsSelectAllMode;
	}
	
	public void clickPosition(String groupId) {
		try {
			// Toggling adds an id only when it is absent, so repeated clicks never stack copies of
			// the same id.
			if(mSelectedItems.contains(groupId)){
				mSelectedItems.remove(groupId);
			}else{
				mSelectedItems.add(groupId);
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isSelectedAtPosition(String groupId) {
		return mSelectedItems.contains(groupId);
	}
	
	public int getSelectCount(){
		return mSelectedItems.size();
	}
	
	/**
	 * Returns the adapter's own list, so a caller that changes it changes what the rows show on
	 * the next rebind.
	 */
	public List<String> getmSelectedItems() {
		return mSelectedItems;
	}
	public void setmSelectedItems(List<String> mSelectedItems) {
		// Replaces the list without calling notifyDataSetChanged, so rows on screen keep their old
		// check images until they rebind.
		this.mSelectedItems = mSelectedItems;
	}
	
}
