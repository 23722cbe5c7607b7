/*
 * Binds each course JSON object to a row showing its name, its cover image, a progress label
 * derived from "section_info", and its "collect_num" count. Rows are recycled through a ViewHolder
 * stored in the view's tag.
 */
package com.ralrano.model.openclass;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * 课程列表
 */
public class SBCourseListAdapter extends ArrayAdapter<JSONObject>{

	private Context mContext;

	public SBCourseListAdapter(Context context,List<JSONObject> list) {
		// Resource id 0 is passed because getView inflates its own layout. The list is the
		// caller's own, so rows added or cleared there show up after notifyDataSetChanged.
		super(context, 0,list);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder;
		// New rows look up their child views once and keep them in the tag; recycled rows reuse
		// that holder.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.sb_course_list_item, null);
			viewHolder.title = (TextView)convertView.findViewById(R.id.tv_title);
			viewHolder.course = (TextView)convertView.findViewById(R.id.tv_course);	
			viewHolder.count = (TextView)convertView.findViewById(R.id.tv_count);		
			viewHolder.headPhoto = (ImageView) convertView.findViewById(R.id.img_icon);		
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) { 
			try {
				viewHolder.title.setText(jsonObj.optString("name"));	
				String bigCover = jsonObj.optString("big_cover");
				// Skips the image when the cover is empty or ends the text "null"; a reused row
				// then has its image cleared.
				if(!GeneralTools.isEmpty(bigCover)&&!"null".endsWith(bigCover)){
					MPSImageLoader.showHttpImageNotAnim(bigCover,viewHolder.headPhoto);
				}else{
					viewHolder.headPhoto.setImageDrawable(null);
				}
				// 设置section_info相关内容
				JSONObject section_info = jsonObj.optJSONObject("section_info");
				// Missing keys read as 0 through optInt. Both ratios 0 shows "ongoing"; both at
				// least 95 shows "finished". Otherwise the chapter label uses last_order plus one,
				// so all_ratio 40, last_ratio 96 and last_order 2 gives the finished-chapter text
				// with 3.
				int all_ratio = section_info.optInt("all_ratio");
				int last_ratio = section_info.optInt("last_ratio");
				int order = section_info.optInt("last_order");

				if(all_ratio==0&&last_ratio==0){
					viewHolder.course.setText(ralrano.core.R.string.sb_task_ongoing);
				}else if(all_ratio>=95&&last_ratio>=95){
					viewHolder.course.setText(ralrano.core.R.string.sb_task_finish);
				}else if(last_ratio>=95){
					viewHolder.course.setText(mContext.getString(ralrano.core.R.string.sb_task_finish_chapter,order+1));
				}else{
					viewHolder.course.setText(mContext.getString(ralrano.core.R.string.sb_task_ongoing_chapter,order+1));
				}
				
				viewHolder.count.setText(jsonObj.optString("collect_num"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
	private class ViewHolder	{			
		TextView course;
		TextView title;
		TextView count;
		ImageView headPhoto;
	}
}
