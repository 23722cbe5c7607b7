/*
 * Lists PDF entries, each with a check image, and keeps at most one of them selected.
 * mSelectedStatu holds one flag per entry and mLastPosition remembers the last tapped row. Each
 * tap clears the previously tapped row, flips the tapped one, redraws the list and reports the
 * tapped row's new state to OnSelectedListener.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.create.SuperCreateAddPDFPager;
import com.ralrano.utils.GKUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * super 可拖版创建 -- 选择pdf
 *
 */
public class SuperCreatePDFAdapter extends ArrayAdapter<SuperCreateAddPDFPager.PDFInfo> {
	private Context mContext;

	/**
	 * Filled with false at construction, one flag per item then in the list; getView and the click
	 * handler index it by row position.
	 */
	private List<Boolean> mSelectedStatu = new ArrayList<Boolean>();
	/**
	 * -1 until the first tap, so that tap has no earlier row to clear.
	 */
	private int mLastPosition = -1;
	private OnSelectedListener mSelectedListener;
	
	public SuperCreatePDFAdapter(Context context,
			List<SuperCreateAddPDFPager.PDFInfo> mVideos, OnSelectedListener onSelectedListener) {
		super(context, 0, mVideos);
		mContext = context;
		mSelectedListener = onSelectedListener;
		for (int i = 0 ; i < mVideos.size(); i++) {
			mSelectedStatu.add(false);
		}
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final SuperCreateAddPDFPager.PDFInfo info = getItem(position);

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_super_create_add_pdf_item, null);
			viewHolder.rootView = (RelativeLayout)convertView.findViewById(R.id.root_layout);
			viewHolder.pdfCb = (ImageView)convertView.findViewById(R.id.ic_pdf_check);
			viewHolder.pdfTitle = (TextView)convertView.findViewById(R.id.tv_pdf_title);
			viewHolder.pdfSize = (TextView)convertView.findViewById(R.id.tv_pdf_size);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (mSelectedStatu.get(position)) {
			viewHolder.pdfCb.setImageResource(R.drawable.ic_v4_super_cb_selected);
		} else {
			viewHolder.pdfCb.setImageResource(R.drawable.ic_v4_super_cb_normal);
		}
		
		viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					// For example, tapping row 2 and then row 5 clears row 2 and sets row 5;
					// tapping row 5 again flips it back to false and leaves nothing selected,
					// while mLastPosition stays 5.
					if (mLastPosition != -1 && mLastPosition != position) {
						mSelectedStatu.set(mLastPosition, false);
					}
					mSelectedStatu.set(position, !mSelectedStatu.get(position));
					mLastPosition = position;
					notifyDataSetChanged();
					if (mSelectedListener != null) {
						// The listener receives the state after the toggle, so false means the
						// tapped row was just deselected.
						mSelectedListener.onSelected(position, mSelectedStatu.get(position));
					}
				}
			}
		});
		if (info != null) {
			viewHolder.pdfTitle.setText(info.getPdfName());
			viewHolder.pdfSize.setText(info.getPdfSize());
		}
		
		return convertView;	
	}

	
	static class ViewHolder {
		private RelativeLayout rootView;
		private ImageView pdfCb;
		private TextView pdfTitle;
		private TextView pdfSize;
	}
	
	public interface OnSelectedListener {
		public void onSelected(int position, boolean isSelected);
	}
	
}
