/*
 * Shows search results as question rows. Each row has a title, a discussion count, a follower
 * count, and a marker that appears when the item has new messages. Items are JSON objects read
 * with opt getters, so missing fields fall back to empty or zero.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 搜索结果adapter
 *
 */
public class ZhiliaoSearchListAdapter extends ArrayAdapter<JSONObject>{

	private Context mContext;
	
	private class ViewHolder{
		TextView replyNum;
		TextView title;
		TextView attNum;
		View newReplyIndicator;
	}
	
	public ZhiliaoSearchListAdapter(Context context,
			List<JSONObject> data) {
		super(context, 0, data);
		mContext = context;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null item skips binding and returns the row as inflated or recycled.
		JSONObject jsonObj = (JSONObject) getItem(position);
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.qa_list_item, null);
			viewHolder.replyNum = (TextView) convertView.findViewById(R.id.reply_num);
			viewHolder.title = (TextView) convertView.findViewById(R.id.itemCenterText);
			viewHolder.attNum = (TextView) convertView.findViewById(R.id.att_num);
			viewHolder.newReplyIndicator = convertView.findViewById(R.id.new_reply_indicator);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(jsonObj != null){
			try {
				// optString gives "" when the key is absent. A trimmed empty value or the text
				// "null" shows the fallback string, but a real title is set untrimmed.
				String title = jsonObj.optString("title").trim();
				if (TextUtils.isEmpty(title) || "null".equals(title)) {
					viewHolder.title.setText(ralrano.core.R.string.zhiliao_no_title);
				} else {
					viewHolder.title.setText(jsonObj.optString("title"));
				}
				// The "" + turns the int into text; passing a bare int to setText would treat it
				// as a resource id.
				viewHolder.replyNum.setText("" + jsonObj.optInt("discuss_count"));
				viewHolder.attNum.setText("" + jsonObj.optInt("concern_count"));
				int newMessageNum = jsonObj.optInt("new_messages_num");
				// Only a positive count shows the marker; GONE clears it on recycled rows.
				if(newMessageNum > 0){
					viewHolder.newReplyIndicator.setVisibility(View.VISIBLE);
				}else{
					viewHolder.newReplyIndicator.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

}
