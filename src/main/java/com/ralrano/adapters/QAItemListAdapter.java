/*
 * Renders Q&A list rows from JSON records: a title, a discussion count, a follow count and a
 * new-reply marker. The fields come from the nested plane_info object, unless the constructor flag
 * says the record itself holds them. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.oem.controller.AppConfig;

import java.util.List;

import org.json.JSONObject;

public class QAItemListAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	/**
	 * When true, the record itself holds title and counts, and plane_info is ignored.
	 */
	private boolean isFindData;
	
	public QAItemListAdapter(Context context, List<JSONObject> notes,
			boolean f) {
		super(context, 0, notes);
		mContext = context;
		isFindData = f;
	}

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder = null;
		if(convertView == null) {
			viewHolder = new ViewHolder();			
			convertView = View.inflate(mContext, R.layout.qa_list_item, null);
			viewHolder.replyNum = (TextView)convertView.findViewById(R.id.reply_num);
			viewHolder.title = (TextView)convertView.findViewById(R.id.itemCenterText);
			viewHolder.attNum = (TextView)convertView.findViewById(R.id.att_num);
			viewHolder.newReplyIndicator = convertView.findViewById(R.id.new_reply_indicator);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// 特定OEM包下标题使用深色
		if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)){
			viewHolder.title.setTextColor(Color.parseColor("#333333"));
		}
		
		if(jsonObj != null) {
			try {
				// Without isFindData, a record lacking plane_info gives null here. The
				// NullPointerException that follows is caught below, leaving the recycled row's
				// old values.
				JSONObject plane_info = jsonObj.optJSONObject("plane_info");
				if(isFindData){
					plane_info = jsonObj;
				}
				// The title is trimmed only for the emptiness test. A blank title or the literal
				// "null" shows the no-title string, otherwise the untrimmed text is shown.
				String title = plane_info.optString("title").trim();
				if(!TextUtils.isEmpty(title) && !"null".equals(title)) {
					viewHolder.title.setText(plane_info.optString("title"));
				}else {
					viewHolder.title.setText(ralrano.core.R.string.zhiliao_no_title);
				}
				// optInt yields 0 for a missing count, so such rows show "0".
				viewHolder.replyNum.setText(plane_info.optInt("discuss_count") + "");
				viewHolder.attNum.setText(plane_info.optInt("concern_count") + "");
				
				// new_messages_num is always read from the outer record. Only a positive count
				// shows the marker, and 0 or a missing value hides it.
				int newMessageNum  = jsonObj.optInt("new_messages_num");
				if(newMessageNum>0){
					viewHolder.newReplyIndicator.setVisibility(View.VISIBLE);
				}else {
					viewHolder.newReplyIndicator.setVisibility(View.GONE);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
	private class ViewHolder {

		TextView replyNum;
		TextView attNum;
		TextView title;
		View newReplyIndicator;
	}
}
