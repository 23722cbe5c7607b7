/*
 * Shows task records as list rows, each with a title, a formatted start time, a completion
 * percentage and the creator. Rows are recycled through a ViewHolder stored in the view tag.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 移动任务manageradapter
 * 
 * 
 */
public class MobileTaskRecordAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;

	public MobileTaskRecordAdapter(Context context,
			List<JSONObject> notes) {
		super(context, 0, notes);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder = null;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated only when there is no recycled row. The holder caches the four text views
			// for reuse.
			convertView = View.inflate(mContext, R.layout.v4_mobile_task_list_item, null);
			viewHolder.mobileTaskTitle = (TextView) convertView
					.findViewById(R.id.mobiletask_title);
			viewHolder.mobileTaskTime = (TextView) convertView
					.findViewById(R.id.mobiletask_time);
			viewHolder.mobileTaskRate = (TextView) convertView
					.findViewById(R.id.mobiletask_rate);
			viewHolder.mobileTaskCreater = (TextView) convertView
					.findViewById(R.id.mobiletask_creater);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A null record leaves the widgets untouched, so a recycled row keeps its previous text.
		if(jsonObj != null) {
			String title = jsonObj.optString("name");// 移动任务标题
			String createDate = jsonObj.optString("start_time");// 创建时间
			viewHolder.mobileTaskTitle.setText(title);
			viewHolder.mobileTaskTime.setText(GKUtils.getFormatDate(mContext,
					createDate));
			
			String rateCount = jsonObj.optString("finish_rate");// 完成率
			// finish_rate is a fraction: "0.756" gives 75.6, and the int cast truncates it to 75
			// before the suffix is added. A missing key gives "" from optString, and
			// Float.parseFloat then throws NumberFormatException.
			float rateFloat = Float.parseFloat(rateCount);
			viewHolder.mobileTaskRate.setText(((int)(rateFloat*100))
					+ mContext.getString(ralrano.core.R.string.finished_percent));
			String crater = jsonObj.optString("creater");// 创建者
			// The creator label string is prefixed to the raw creator value.
			viewHolder.mobileTaskCreater.setText(mContext.getString(ralrano.core.R.string.memebers_creator)
					+ crater);
		}
		return convertView;
	}

	private class ViewHolder {

		TextView mobileTaskTitle;
		TextView mobileTaskTime;
		TextView mobileTaskRate;
		TextView mobileTaskCreater;
	}
}
