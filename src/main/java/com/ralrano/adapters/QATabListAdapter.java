/*
 * Shows each JSON object in a list as a single text row holding its trimmed name field. Rows are
 * inflated once and then reused through a ViewHolder kept in the view's tag.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;

import java.util.List;

import org.json.JSONObject;

public class QATabListAdapter extends ArrayAdapter<JSONObject>{
	
	private Context mContext;
	
	public QATabListAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final JSONObject jsonObj = getItem(position);

		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.qa_tab_list_item, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tab_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A null item leaves a reused row showing its previous name.
		if (jsonObj != null) {
			try {
				// optString gives an empty string for a missing name, so such a row shows blank
				// text rather than failing.
				String title = jsonObj.optString("name").trim();
				viewHolder.title.setText(title);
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
