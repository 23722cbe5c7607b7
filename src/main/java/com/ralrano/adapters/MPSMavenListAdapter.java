/*
 * Shows a checkable list of people by name and keeps a set of selected ids that outlives row
 * reuse. getView draws each row's check icon from that set. clickPosition toggles an id and
 * redraws, and isSelectedAtPosition reports whether an id is selected.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MPSMavenListAdapter extends ArrayAdapter<JSONObject> {
	/**
	 * Selected ids as strings; the toggle in clickPosition adds an id only when it is absent, so
	 * no id appears twice.
	 */
	private List<String> mSelectedItems = new ArrayList<String>();

	private Context mContext;

	public MPSMavenListAdapter(Context context, List<JSONObject> data) {
		super(context, 0, data);
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_send_question_maven_item, null);
			viewHolder.check = (ImageView) convertView.findViewById(R.id.maven_check);
			viewHolder.name = (TextView) convertView.findViewById(R.id.maven_name);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(jsonObj != null){
			String name = jsonObj.optString("name");
			// Empty names and the literal "null" that optString yields for JSON null are skipped.
			// A recycled view then shows an empty name.
			if(!GeneralTools.isEmpty(name) && !"null".equals(name)){
				viewHolder.name.setText(name);
			}else{
				viewHolder.name.setText("");
			}
			String userId = jsonObj.optString("id");
			// The check state comes from the id set, not from the view, so a reused row always
			// shows the selection of its current item.
			if(mSelectedItems.contains(userId)){
				viewHolder.check.setImageResource(R.drawable.ic_v4_super_cb_selected);
			}else{
				viewHolder.check.setImageResource(R.drawable.ic_v4_super_cb_normal);
			}
		}
		return convertView;
	}

	/**
	 * Takes an id, not a position: it adds the id if absent and removes it if present, then
	 * redraws every row.
	 */
	public void clickPosition(String mavenId){
		try{
			if(mSelectedItems.contains(mavenId)){
				mSelectedItems.remove(mavenId);
			}else{
				mSelectedItems.add(mavenId);
			}
			notifyDataSetChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Also looks up by id; this is a check against the selection set, with no index involved.
	 */
	public boolean isSelectedAtPosition(String userId){
		return mSelectedItems.contains(userId);
	}
	
	final class ViewHolder{
		ImageView check;
		TextView name;
	}
}
