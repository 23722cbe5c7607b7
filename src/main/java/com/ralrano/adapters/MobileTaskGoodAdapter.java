/*
 * Builds one row per JSON record. A row shows the author's name (unless isMine), a formatted
 * creation time, a cover image, a star rating taken from "scored", and a comment line. Rows are
 * recycled through a ViewHolder kept in the view tag, so every widget is set on every call to
 * overwrite the previous row's values.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * 移动任务学习情况(好、挑)adapter
 * 
 * 
 */
public class MobileTaskGoodAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * When true, the username view is hidden and user_info is never read.
	 */
	private boolean isMine;
	
	public MobileTaskGoodAdapter(Context context,
			List<JSONObject> notes, boolean isMine) {
		super(context, 0, notes);
		mContext = context;
		this.isMine = isMine;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder = null;
		// A null convertView means a new row: it is inflated once and its child views are cached
		// in the tag. Later calls reuse that holder.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.mobiletask_good_items, null);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.plantask_username);
			viewHolder.createtime = (TextView) convertView
					.findViewById(R.id.plantask_createtime);
			viewHolder.credit = (TextView) convertView
					.findViewById(R.id.plantask_credit);
			viewHolder.mediaIcon = (RoundedImageView) convertView
					.findViewById(R.id.plantask_mediaicon);
			viewHolder.ratingbar = (RatingBar) convertView
					.findViewById(R.id.plantask_ratingbar);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//是否只显示创建时间
		if(isMine) {
			viewHolder.username.setVisibility(View.GONE);
		} else {
			viewHolder.username.setVisibility(View.VISIBLE);
			// With isMine false, each record must carry a user_info object, because optJSONObject
			// yields null when it is absent.
			String realName = jsonObj.optJSONObject("user_info").optString(
					"real_name");// 真实姓名
			String accountName = jsonObj.optJSONObject("user_info")
					.optString("account_name");// 账号名称
			String userName = "";
			// 根据是否有真实名称显示相应名字
			if (GeneralTools.isEmpty(realName)) {
				userName = accountName;
			} else {
				userName = realName;
			}
			viewHolder.username.setText(userName);
		}
		
		String createTime = jsonObj.optString("create_time");
		viewHolder.createtime.setText(GKUtils.getFormatDate(mContext,
				createTime));
		String big_cover = jsonObj.optString("big_cover");
		if (!GeneralTools.isEmpty(big_cover)) {
			// The cover is loaded only when a URL exists; otherwise the placeholder is set so a
			// recycled row with no cover does not keep the previous row's image.
			MPSImageLoader.showHttpImage(big_cover,
					viewHolder.mediaIcon, 0, 0);
		} else {
			viewHolder.mediaIcon.setImageResource(R.drawable.plantask_thumb_small);
		}

		// optInt yields 0 when "scored" is missing, so such a record shows no stars.
		int scored = jsonObj.optInt("scored");
		viewHolder.ratingbar.setRating(scored);
		String comment = jsonObj.optString("comment");
		// optString turns a JSON null into the text "null", so that literal is treated the same as
		// having no comment.
		if (GeneralTools.isEmpty(comment)||"null".equals(comment)) {
			viewHolder.credit
					.setText(ralrano.core.R.string.learn_record_marking_task);
		} else {
			// The resource prefix is joined directly in front of the comment text.
			String tgc = mContext.getResources().getString(ralrano.core.R.string.plantask_comment_content_suffix);// 评论前缀
			SpannableStringBuilder textMsg = new SpannableStringBuilder(tgc + comment);
			// In a Chinese locale the red span covers characters 0 to 2, otherwise characters 0 to
			// 7, because the end index is exclusive. setSpan throws if the combined text is
			// shorter than the end index.
			if (GeneralTools.isZh(mContext)) {
				textMsg.setSpan(new ForegroundColorSpan(Color.parseColor("#d0021b")),
						0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			} else {
				textMsg.setSpan(new ForegroundColorSpan(Color.parseColor("#d0021b")),
						0, 8, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}

			viewHolder.credit.setText(textMsg);
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {

		TextView username;
		TextView createtime;
		TextView credit;
		RoundedImageView mediaIcon;
		RatingBar ratingbar;
	}
}
