/*
 * Shows one level of an organization tree as rows with a three-state check image (0 empty, 1
 * partial, 2 selected) and an arrow for drilling into children, and changes selection when a
 * checkbox is tapped. Selection state is not kept here: every status is read from and written to
 * the fragment by organization id. Row taps go to the listener, which may call clickPosition. That
 * method sets the tapped id, pushes the same status to the ids the fragment lists as its children,
 * then recomputes each ancestor up the chain. The id "-100" is a special row that acts as "all"
 * and is skipped in every all-selected check.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.member.SuperUserMemerFilterFragment2;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class SuperUserMemberFilterListAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	/**
	 * The rows currently displayed; isAllSelected and isAllNotSelected scan this list as the
	 * siblings of a clicked id.
	 */
	private List<JSONObject> mListDatas;
	private SuperUserMemerFilterFragment2 mRootFragment;
	private OnOrgaLayoutClickListener mClickListener;

	public SuperUserMemberFilterListAdapter(Context context, List<JSONObject> objects,
			SuperUserMemerFilterFragment2 fragment, OnOrgaLayoutClickListener onClickListener) {
		super(context, 0, objects);
		mContext = context;
		mListDatas = objects;
		mRootFragment = fragment;
		mClickListener = onClickListener;
	}

	/**
	 * Rows are recycled through ViewHolder, so every visual property and both click listeners are
	 * set again on each call; otherwise a reused row would keep another organization's state.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		View convertView = view;
		ViewHolder holder;
		final JSONObject jsonObj = getItem(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_user_filter_list_item, null);
			holder.nextLevelBtn = (RelativeLayout) convertView.findViewById(R.id.orga_next_layout);
			holder.arrowImg = (ImageView) convertView.findViewById(R.id.orga_arrow_img);
			holder.checkImg = (ImageView) convertView.findViewById(R.id.orga_check_img);
			holder.orgaName = (TextView) convertView.findViewById(R.id.orga_name_tv);
			holder.orgaDes = (TextView) convertView.findViewById(R.id.orga_des_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			try {
				final String id = jsonObj.optString("id");
				final String name = jsonObj.optString("name");
				final int virtual = jsonObj.optInt("virtual");
				final int children = jsonObj.optInt("children");
				// Only the "-100" row shows the description line.
				if ("-100".equals(id)) {
					holder.orgaDes.setVisibility(View.VISIBLE);
				} else {
					holder.orgaDes.setVisibility(View.GONE);
				}
				
				// Status comes from the fragment, not from the JSON, so a refresh after
				// clickPosition picks up changes made to rows that are not visible.
				int status = mRootFragment.getLevelIdStatus(id);
				if (status == 0) {
					holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
				} else if (status == 1) {
					holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_mid_selected);
				} else if (status == 2) {
					holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
				}

				// A non-zero "virtual" flag hides the checkbox, so such rows cannot be ticked
				// directly.
				if (virtual == 0) {
					holder.checkImg.setVisibility(View.VISIBLE);
				} else {
					holder.checkImg.setVisibility(View.GONE);
				}

				// The arrow is hidden when there are no children, and also in single-choice mode
				// once the row is fully selected. The click handler below repeats the same test so
				// a hidden arrow cannot still open the next level.
				if (children == 0) {
					holder.arrowImg.setVisibility(View.GONE);
				} else if (mRootFragment.isSingleChoiceMode() && status == 2) {
					holder.arrowImg.setVisibility(View.GONE);
				} else {
					holder.arrowImg.setVisibility(View.VISIBLE);
				}
				holder.orgaName.setText(name);
				holder.checkImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Ignores a second tap that arrives too quickly, so one tap cannot toggle
						// the state twice.
						if (GKUtils.isFastDoubleClick()) {
							return;
						}
						
						if (mClickListener != null) {
							mClickListener.onOrgaCheckboxClick(jsonObj);
						}
					}
				});
				holder.nextLevelBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (GKUtils.isFastDoubleClick()) {
							return;
						}
						
						// children and status were captured when the row was bound. They stay
						// current because clickPosition ends with notifyDataSetChanged, which
						// rebinds the row.
						if (children == 0
								|| (mRootFragment.isSingleChoiceMode() && status == 2)) {
							return;
						}

						if (mClickListener != null) {
							mClickListener.onOrgaTextClick(jsonObj);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Applies a checkbox tap for orgaId to the fragment's status map. An empty id or a missing
	 * fragment returns from inside the try, so the refresh at the end is skipped as well.
	 */
	public void clickPosition(String orgaId) {
		try {
			if (GeneralTools.isEmpty(orgaId) || mRootFragment == null) {
				return;
			}
			
			// 单选模式
			if (mRootFragment.isSingleChoiceMode()) {
				// Single choice: writes 0 into the returned map for every id except orgaId. Only
				// existing keys are overwritten and none are added while the entries are iterated.
				Map<String, Integer> idsStatus = mRootFragment.getAllLevelIdStatus();
				if (idsStatus != null) {
					Set<Entry<String, Integer>> entrySet = idsStatus.entrySet();
					for (Entry<String, Integer> entry : entrySet) {
						String id = entry.getKey();
						if (!orgaId.equals(id)) {
							idsStatus.put(id, 0);
						}
					}
				}
			}
			
			int status = mRootFragment.getLevelIdStatus(orgaId);
			// Tapping "all" when it is empty selects everything. When it is partial or selected,
			// everything is cleared, so a partial state never becomes full.
			if ("-100".equals(orgaId)) {
				if (status == 0) {
					mRootFragment.changeAllLevelIdStatus(2);
				} else if (status == 1 || status == 2) { // 2，点击了全部，如果选中，在本来就是选中的情况下，也要取消所有的选中
					mRootFragment.changeAllLevelIdStatus(0);
				}
			} else {
				// Select branch. Example: sibling rows A and B, both non-virtual, with B already
				// 2. Tapping A sets A to 2, isAllSelected is true, so the parent becomes 2. Had B
				// been 0, the parent would become 1.
				if (status == 0) {
					mRootFragment.changeLevelIdStatus(orgaId, 2);

					// 下级全部选中
					List<String> nextIds = mRootFragment.getChildIdsByParentId(orgaId);
					if (nextIds != null && nextIds.size() > 0) {
						for (String nextId : nextIds) {
							mRootFragment.changeLevelIdStatus(nextId, 2);
						}
					}

					// The direct parent is judged from the displayed rows. Higher ancestors are
					// judged from the fragment's child-id lists, because their siblings are not on
					// screen.
					String parentId = mRootFragment.getParentIdByChildId(orgaId);

					// 上级
					if (isAllSelected()) {
						mRootFragment.changeLevelIdStatus(parentId, 2);
					} else {
						mRootFragment.changeLevelIdStatus(parentId, 1);
					}

					// 上上级以上所有
					while (parentId != null) {
						parentId = mRootFragment.getParentIdByChildId(parentId);
						List<String> subIds = mRootFragment.getChildIdsByParentId(parentId);
						if (isAllSubIdsSelected(subIds)) {
							mRootFragment.changeLevelIdStatus(parentId, 2);
						} else {
							mRootFragment.changeLevelIdStatus(parentId, 1);
						}
					}
				} else if (status == 1 || status == 2) {
					mRootFragment.changeLevelIdStatus(orgaId, 0);
					// 下级
					List<String> nextIds = mRootFragment.getChildIdsByParentId(orgaId);
					if (nextIds != null && nextIds.size() > 0) {
						for (String nextId : nextIds) {
							mRootFragment.changeLevelIdStatus(nextId, 0);
						}
					}

					String parentId = mRootFragment.getParentIdByChildId(orgaId);

					// 上级
					if (isAllNotSelected()) {
						mRootFragment.changeLevelIdStatus(parentId, 0);
					} else {
						mRootFragment.changeLevelIdStatus(parentId, 1);
					}

					// 上上级以上所有
					while (parentId != null) {
						parentId = mRootFragment.getParentIdByChildId(parentId);
						List<String> subIds = mRootFragment.getChildIdsByParentId(parentId);
						if (isAllSubIdsNotSelected(subIds)) {
							mRootFragment.changeLevelIdStatus(parentId, 0);
						} else {
							mRootFragment.changeLevelIdStatus(parentId, 1);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs after the status updates, and also after a caught exception, so the fragment's
		// derived state and the list are refreshed even when propagation stopped partway.
		mRootFragment.changeDefineLevelIdStatus();
		notifyDataSetChanged();
	}

	/**
	 * Looks up each id's virtual flag through the fragment. It skips "-100" and virtual ids, and a
	 * null or empty list counts as all selected. Example: [x virtual 1 status 0, y virtual 0
	 * status 2] gives true.
	 */
	public boolean isAllSubIdsSelected(List<String> ids) {
		boolean rslt = true;
		if (ids == null || ids.size() == 0) {
			return true;
		}

		for (String id : ids) {
			int virtual = mRootFragment.getLevelIdVirtualStatus(id);
			if ("-100".equals(id)) {
				continue;
			}
			
			if (virtual == 0) {
				int status = mRootFragment.getLevelIdStatus(id);
				if (status != 2) {
					rslt = false;
					break;
				}
			}
		}

		return rslt;
	}

	/**
	 * Same scan as isAllSubIdsSelected, but each counted id must be 0. A null or empty list also
	 * returns true.
	 */
	public boolean isAllSubIdsNotSelected(List<String> ids) {
		boolean rslt = true;
		if (ids == null || ids.size() == 0) {
			return true;
		}

		for (String id : ids) {
			int virtual = mRootFragment.getLevelIdVirtualStatus(id);
			if ("-100".equals(id)) {
				continue;
			}
			if (virtual == 0) {
				int status = mRootFragment.getLevelIdStatus(id);
				if (status !=0) {
					rslt = false;
					break;
				}
			}
		}

		return rslt;
	}

	/**
	 * Unlike the sub-id checks, this reads the virtual flag from each row's JSON and checks only
	 * the displayed rows.
	 */
	public boolean isAllSelected() {
		boolean rslt = true;
		try {
			for (int i = 0; i < mListDatas.size(); i++) {
				JSONObject json = mListDatas.get(i);
				String id = json.optString("id");
				int virtual = json.optInt("virtual");
				if ("-100".equals(id)) {
					continue;
				}
				if (virtual == 0) {
					int status = mRootFragment.getLevelIdStatus(id);
					if (status != 2) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rslt;
	}

	/**
	 * Returns false at the first non-virtual, non-"-100" row whose status is not 0.
	 */
	public boolean isAllNotSelected() {
		boolean rslt = true;
		for (int i = 0; i < mListDatas.size(); i++) {
			JSONObject json = mListDatas.get(i);
			String id = json.optString("id");
			int virtual = json.optInt("virtual");
			if ("-100".equals(id)) {
				continue;
			}
			if (virtual == 0) {
				int status = mRootFragment.getLevelIdStatus(id);
				if (status !=0) {
					return false;
				}
			}
		}

		return rslt;
	}

	private class ViewHolder {
		private RelativeLayout nextLevelBtn; // 跳转到下一级的按钮
		private ImageView checkImg;
		private TextView orgaName;
		private TextView orgaDes;
		private ImageView arrowImg;
	}

	/**
	 * onOrgaCheckboxClick fires from the check image. onOrgaTextClick fires from the row area only
	 * when it can open a child level.
	 */
	public interface OnOrgaLayoutClickListener {
		public void onOrgaCheckboxClick(JSONObject jsonObject);

		public void onOrgaTextClick(JSONObject jsonObject);
	}
}
