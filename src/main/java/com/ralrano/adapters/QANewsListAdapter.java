/*
 * Renders each question-and-answer notification JSON object as one line of styled text, built in
 * Chinese or English depending on GeneralTools.isZh. The counts new_answer_num and new_praise_num
 * and the field type choose the wording, and the title from plane_info is shortened, quoted and
 * coloured through an HTML font tag. Each row view is inflated once and then reused through a
 * ViewHolder kept in its tag.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;

import java.util.List;

import org.json.JSONObject;

public class QANewsListAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;

	public QANewsListAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		mContext = context;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final JSONObject jsonObj = getItem(position);

		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating only when convertView is null lets the list reuse rows; the holder stored
			// in the tag spares a findViewById on every bind.
			convertView = View.inflate(mContext, R.layout.qa_new_mess_list_item, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tab_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (jsonObj != null) {
			try {
				// optInt returns 0 for a missing key, so an absent count falls into the
				// no-new-answers wording.
				int type = jsonObj.optInt("type");
				int new_answer_num = jsonObj.optInt("new_answer_num");
				int new_praise_num = jsonObj.optInt("new_praise_num");

				String mess1 = "";
				String mess2 = "";
				String mess3 = "";
				String mess4 = "";
				if (GeneralTools.isZh(mContext)) {
					// A zero answer count takes priority over type, so a type 1 item with no new
					// answers still gets the same prefix as an unknown type.
					if (new_answer_num == 0) {
						mess1 = "你在问题";
					} else if (type == 1) {
						mess1 = "你的提问";
					} else if (type == 2) {
						mess1 = "你关注的问题";
					} else {
						mess1 = "你在问题";
					}
					// If plane_info is absent, optJSONObject returns null, and the exception this
					// causes is caught below, so the row keeps whatever text it showed before.
					String title = jsonObj.optJSONObject("plane_info").optString("title").trim();
					// A title of 25 characters keeps its first 20 and gains "...", giving 23
					// characters before the quotes are added.
					if (title.length() > 20) {
						title = title.substring(0, 20) + "...";
					}
					title = "\"" + title + "\"";
					mess2 = "<font color=\"#0099cc\">" + title + "</font>";
					if (new_answer_num > 0) {
						mess3 = "有了" + new_answer_num + "条新的回答。";
						if (new_praise_num > 0) {
							mess3 = mess3 + "你在该问题的回答被" + new_praise_num + "人赞过。";
						}
					} else {
						mess3 = "中的回答被" + new_praise_num + "人赞过。";
					}
					// Html.fromHtml turns the font tag into a coloured span, so only the quoted
					// title appears in colour.
					viewHolder.title.setText(Html.fromHtml(mess1 + mess2 + mess3));
				} else {
					if (new_answer_num == 0) {
						mess1 = " to your answer of the question - ";
					} else if (type == 1) {
						mess1 = " to your question - ";
					} else if (type == 2) {
						mess1 = " to your favorate question - ";
					} else {
						mess1 = " to the question - ";
					}
					// The English branch shortens and quotes the title the same way as the Chinese
					// branch.
					String title = jsonObj.optJSONObject("plane_info").optString("title").trim();
					if (title.length() > 20) {
						title = title.substring(0, 20) + "...";
					}
					title = "\"" + title + "\"";
					mess2 = "<font color=\"#0099cc\">" + title + "</font>.";
					// For example, with type 1, 2 answers and 1 like, the text reads: There are 2
					// new answers to your question - "title". and there is 1 like to your answer
					// of that question.
					if (new_answer_num > 0) {
						if (new_answer_num > 1) {
							mess3 = "There are " + new_answer_num + " new answers";
						} else {
							mess3 = "There is " + new_answer_num + " new answer";
						}
						if (new_praise_num > 0) {
							if (new_praise_num > 1) {
								mess4 = " and there are " + new_praise_num + " likes to your answer of that question.";
							} else {
								mess4 = " and there is " + new_praise_num + " like to your answer of that question.";
							}
						}
					} else {
						if (new_praise_num > 1) {
							mess3 = "There are " + new_praise_num + " likes to your answer of the question - ";
						} else {
							mess3 = "There is " + new_praise_num + " like to your answer of the question - ";
						}
					}
					// The English order puts the count sentence (mess3) before the prefix and
					// title, while the Chinese order starts with the prefix.
					viewHolder.title.setText(Html.fromHtml(mess3 + mess1 + mess2 + mess4));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	private class ViewHolder {
		TextView title;
	}

}
