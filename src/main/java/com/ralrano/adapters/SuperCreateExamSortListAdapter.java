/*
 * Shows ordered entries with an index label and the entry's content, plus delete and sort icons
 * that appear only in edit mode. Tapping delete removes the entry from the list shared with the
 * superclass and refreshes the view. setEditale switches the mode and triggers a rebind of all
 * rows.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SuperCreateEntity;
import com.ralrano.utils.GKUtils;

import java.util.List;

public class SuperCreateExamSortListAdapter extends ArrayAdapter<SuperCreateEntity> {

	/**
	 * Starts as false, so icons stay hidden until setEditale(true) is called.
	 */
	private boolean mEditable;

	private List<SuperCreateEntity> mListDatas;
	private Context mContext;

	public SuperCreateExamSortListAdapter(Context context, List<SuperCreateEntity> objects) {
		super(context, 0, objects);
		mContext = context;
		// This is the same list given to super, so removing from it changes what getItem and
		// getCount report.
		mListDatas = objects;
	}


	static class ViewHolder {
		ImageView sortIcon;
		ImageView deleteIcon;
		TextView itemIndex;
		TextView itemTitle;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SuperCreateEntity entity = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.v4_create_survey_sort_list_item, null);
			holder = new ViewHolder();
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.item_delete_icon);
			holder.sortIcon = (ImageView) convertView.findViewById(R.id.item_sort_icon);
			holder.itemIndex = (TextView) convertView.findViewById(R.id.item_index);
			holder.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (mEditable) {
			holder.deleteIcon.setVisibility(View.VISIBLE);
			holder.sortIcon.setVisibility(View.VISIBLE);
		} else {
			holder.deleteIcon.setVisibility(View.GONE);
			holder.sortIcon.setVisibility(View.GONE);
		}


		if (entity != null) {
			// The label is 1-based: position 0 is formatted with 1.
			holder.itemIndex.setText(getContext().getString(ralrano.core.R.string.survey_chapter_text, (position + 1)));
			holder.itemTitle.setText(entity.getContent());
			// The listener is set again on each bind, so a recycled row removes the item at the
			// position it currently shows, not the one it showed before.
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The fast-double-click check stops a quick second tap from removing the next
					// item, which would shift into the same position.
					if (!GKUtils.isFastDoubleClick()) {
						mListDatas.remove(position);
						notifyDataSetChanged();
					}
				}
			});
		}
		return convertView;
	}


	public void setEditale(boolean editale) {
		this.mEditable = editale;
		// The refresh redraws every row so that icon visibility follows the new mode.
		notifyDataSetChanged();
	}


	public boolean getEditable() {
		return mEditable;
	}


	public interface OnListStatusCallback {
		void onEmptyCallback();
		void onFillCallback();
	}
}
