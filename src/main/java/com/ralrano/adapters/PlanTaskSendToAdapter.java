/*
 * Shows the chosen recipients as rows, each with the item's name and a delete icon. The icon's
 * visibility follows one adapter-wide flag, and rows are recycled through a ViewHolder stored in
 * the view tag.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;

import ralrano.core.component.pulldialog.PullDialogGroupBean;

import java.util.List;

/**
 * 添加移动任务(发送给...)adapter
 * 
 * 
 */
public class PlanTaskSendToAdapter extends ArrayAdapter<PullDialogGroupBean> {

	private LayoutInflater mInflater;

	/**
	 * One flag shared by every row. Setting it does not redraw the list; rows already on screen
	 * change only on their next getView.
	 */
	private boolean mVisible;
	public PlanTaskSendToAdapter(Context context,
			List<PullDialogGroupBean> notes) {
		super(context, 0, notes);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setDeleteIconVisibility(boolean visible) {
		mVisible = visible;
	}

	public boolean getDeleteIconVisibility() {
		return mVisible;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each item must be non-null, because its name is read without a check.
		PullDialogGroupBean pullGroupBean = getItem(position);
		ViewHolder viewHolder = null;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.plantask_sendto_items, null);
			viewHolder.sendName = (TextView) convertView.findViewById(R.id.plan_sendname);
			viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.plan_delete_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.sendName.setText(pullGroupBean.getItemName());
		// Visibility is set in both branches, so a recycled row always matches the current flag.
		if(mVisible) {
			viewHolder.deleteIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.deleteIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {

		TextView sendName;
		ImageView deleteIcon;
	}
}
