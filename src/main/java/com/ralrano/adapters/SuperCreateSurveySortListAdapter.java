/*
 * Binds survey chapter entries to list rows. Each row shows a one-based chapter label built from
 * its position and the entry's content. setEditale switches an edit flag that shows or hides the
 * delete and sort icons on every row, then redraws. Tapping delete removes that entry from the
 * shared backing list and refreshes, so later rows renumber on the next bind.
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

public class SuperCreateSurveySortListAdapter extends ArrayAdapter<SuperCreateEntity> {
	
	private Context mContext;
	
	/**
	 * This is the same list handed to the superclass, so removing from it here changes what
	 * getItem and getCount return.
	 */
	private List<SuperCreateEntity> mListDatas;
	
	/**
	 * Starts false, so both icons stay hidden until setEditale(true) is called.
	 */
	private boolean mEditable;
	
	public SuperCreateSurveySortListAdapter(Context context, List<SuperCreateEntity> objects) {
		super(context, 0, objects);
		this.mContext = context;
		this.mListDatas = objects;
	}
	
	@Override
	public View getView(final int position,View convertView, ViewGroup parent) {
		
		SuperCreateEntity entity = getItem(position);
		
		ViewHolder holder = null;
		// Child views are inflated and looked up only for a new row; a recycled row reuses the
		// holder stored as its tag.
		if (convertView == null) {
			convertView = View.inflate(mContext,R.layout.v4_create_survey_sort_list_item, null);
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
			// The label is one-based: position 0 is formatted with the argument 1.
			holder.itemIndex.setText(getContext().getString(ralrano.core.R.string.survey_chapter_text, position + 1));
			holder.itemTitle.setText(entity.getContent());
			// The listener is rebound on every bind, so a recycled row removes the position it
			// currently shows.
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rapid repeat taps are ignored, so a double tap does not remove two entries.
					if (!GKUtils.isFastDoubleClick()) {
						mListDatas.remove(position);
						notifyDataSetChanged();
					}
				}
			});
		}
		return convertView;
	}
	
	class ViewHolder {
		
		ImageView deleteIcon;
		ImageView sortIcon;
		TextView itemIndex;
		TextView itemTitle;
	}

	/**
	 * Stores the flag and redraws, so visible rows pick up the new icon visibility at once.
	 */
	public void setEditale(boolean isEditable) {
		this.mEditable = isEditable;
		notifyDataSetChanged();
	}
	
	public boolean getEditable() {
		return this.mEditable;
	}
	
	public interface OnListStatusCallback {
		void onEmptyCallback();
		void onFillCallback();
	}

}
