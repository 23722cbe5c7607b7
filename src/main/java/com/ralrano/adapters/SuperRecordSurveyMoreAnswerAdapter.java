/*
 * Binds each answer JSON object to a recycled row that shows "real_name" and the answer text. An
 * empty answer or the literal "null" shows an underlined string resource instead. Otherwise the
 * paint flags are reset, and "..." is appended when the "medias" array is non-empty.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperRecordSurveyMoreAnswerAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;

	public SuperRecordSurveyMoreAnswerAdapter(Context context,
			List<JSONObject> objects) {
		super(context, 0, objects);

		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.v4_super_history_survey_more_answer_item, null);
			holder.itemName = (TextView) convertView
					.findViewById(R.id.record_option_name_tv);
			holder.itemAnswer = (TextView) convertView
					.findViewById(R.id.record_option_answer_tv);

			// The holder is stored as the tag so recycled rows skip the view lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			try {
				String name = jsonObj.optString("real_name");
				String answer = jsonObj.optString("answer");

				holder.itemName.setText(name);
				holder.itemAnswer.getPaint().setAntiAlias(true);
				if (TextUtils.isEmpty(answer) || "null".equals(answer)) {
					holder.itemAnswer.setText(mContext
							.getString(ralrano.core.R.string.zhiliao_answer_detail));
					// setFlags replaces the whole paint flag set with the underline flag.
					holder.itemAnswer.getPaint().setFlags(
							Paint.UNDERLINE_TEXT_FLAG);
				} else {
					JSONArray jsonArray = jsonObj.optJSONArray("medias");
					boolean isHasMedia = false;
					if (null != jsonArray && jsonArray.length() > 0) {
						isHasMedia = true;
					}
					// A recycled row may still carry the underline from an empty-answer item, so
					// the flags are cleared before real text is shown.
					holder.itemAnswer.getPaint().setFlags(0);
					if (isHasMedia) {
						holder.itemAnswer.setText(answer + "...");
					} else {
						holder.itemAnswer.setText(answer);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

	private class ViewHolder {
		private TextView itemName;
		private TextView itemAnswer;
	}

}
