/*
 * Binds comment rows with the view-holder pattern. A new row inflates the layout and stores its
 * four views in the tag, and a recycled row reuses them. Every field is read with opt methods and
 * every view is set on each bind. A missing field therefore shows empty text instead of throwing,
 * and a reused row keeps nothing from its previous comment. The list is held by reference, not
 * copied.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * 活动通告评论列表adapter
 * <p>
 * One row per comment object of the notice comment list: the commenter's icon and name (from
 * "user_info"), the date of "create_time" and the "comment" text. The list is shared with the
 * pager, which changes it and then calls notifyDataSetChanged.
 */
public class ActionNoticeCommentAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<JSONObject> mDatas;

	public ActionNoticeCommentAdapter(Context context, List<JSONObject> datas) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDatas = datas;
	}

	@Override
	public int getCount() {
		// A null list shows no rows, so the list view asks for no items.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated with the parent for its layout params but not attached, as an adapter row
			// requires.
			convertView = mInflater.inflate(R.layout.act_notice_comment_items, parent, false);
			viewHolder.userIcon = (RoundedImageView) convertView.findViewById(R.id.user_icon);
			viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The list may hold null for an entry that was not an object in the response.
		JSONObject jsonObj = getItem(position);
		if (jsonObj == null) {
			jsonObj = new JSONObject();
		}

		// 评论人：有真实姓名显示真实姓名，否则显示账号
		String userName = "";
		String iconUrl = null;
		JSONObject userInfo = jsonObj.optJSONObject("user_info");
		if (userInfo != null) {
			// optString gives "" for a missing key and the text "null" for a JSON null, so both
			// cases are checked.
			String realName = userInfo.optString("real_name");
			if (GeneralTools.isEmpty(realName) || "null".equals(realName)) {
				userName = userInfo.optString("account_name");
			} else {
				userName = realName;
			}
			// The icon is read only when user_info is an object. Otherwise iconUrl stays null and
			// the placeholder is shown.
			iconUrl = userInfo.optString("icon");
		}
		viewHolder.userName.setText(userName);

		// The placeholder is set for an empty address too, so a recycled row never keeps the
		// previous commenter's picture.
		if (GeneralTools.isEmpty(iconUrl) || "null".equals(iconUrl)) {
			iconUrl = null;
		}
		MPSImageLoader.showHttpImageNotAnim(iconUrl, viewHolder.userIcon,
				R.drawable.user_default_icon);

		viewHolder.time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("create_time")));

		String comment = jsonObj.optString("comment");
		// A JSON null comment shows as empty text rather than the word null.
		viewHolder.content.setText("null".equals(comment) ? "" : comment);

		return convertView;
	}

	static class ViewHolder {
		RoundedImageView userIcon;
		TextView userName;
		TextView time;
		TextView content;
	}
}
