/*
 * Shows video thumbnails in a single-choice list where tapping a thumbnail toggles its check
 * image. Selection is kept as one Boolean per item, sized to the item list at construction.
 * mLastPosition lets a new tap clear the previous choice. Each toggle redraws and reports the
 * position and its new state to the optional listener. Thumbnails come from ThumbnailTools, either
 * returned at once or delivered later through a callback.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.create.SuperCreateAddVideoPager;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.ThumbnailTools;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: SuperCreateVideoAdapter.java
 * @Package com.ralrano.adapters
 * 添加视频适配器
 */
public class SuperCreateVideoAdapter extends ArrayAdapter<SuperCreateAddVideoPager.VideoInfo> {
	
	private Context mContext;
	private OnSelectedListener mSelectedListener;
	/**
	 * One flag per item, all false at construction and indexed by position, so it must stay as
	 * long as the item list.
	 */
	private List<Boolean> mSelectedStatu = new ArrayList<Boolean>();
	/**
	 * -1 means no thumbnail has been tapped yet.
	 */
	private int mLastPosition = -1;
	
	public SuperCreateVideoAdapter(Context context, List<SuperCreateAddVideoPager.VideoInfo> objects,OnSelectedListener listener) {
		super(context, 0, objects);
		this.mContext = context;
		this.mSelectedListener = listener;
		for (int i = 0; i < objects.size(); i++) {
			mSelectedStatu.add(false);
		}
	}
	
	@Override
	public View getView(final int position,View convertView, ViewGroup parent) {

		SuperCreateAddVideoPager.VideoInfo bean = getItem(position);
		
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_super_create_add_video_item, null);
			viewHolder.videoThumb = (ImageView) convertView.findViewById(R.id.ic_video_thumb);
			viewHolder.videoCb = (ImageView) convertView.findViewById(R.id.ic_video_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (mSelectedStatu.get(position)) {
			viewHolder.videoCb.setImageResource(R.drawable.ic_v4_super_cb_selected);
		} else {
			viewHolder.videoCb.setImageResource(R.drawable.ic_v4_super_cb_normal);
		}
		
		viewHolder.videoThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					// The earlier choice is cleared only when a different row is tapped. Tapping
					// the same row flips it, so tapping row 2 twice selects and then deselects it.
					if (mLastPosition != -1 && (mLastPosition != position)) {
						mSelectedStatu.set(mLastPosition, false);
					}
					mSelectedStatu.set(position, !mSelectedStatu.get(position));
					mLastPosition = position;
					notifyDataSetChanged();
					
					if (mSelectedListener != null) {
						// Reports the state after the toggle, so false means the tapped row was
						// just deselected.
						mSelectedListener.onSelected(position, mSelectedStatu.get(position));
					}
				}
			}
		});
		
		final ViewHolder holder = viewHolder;
		// A non-null return is shown at once below; otherwise the callback sets the bitmap when
		// loading finishes, and a null bitmap there is ignored.
		Bitmap videobitmap = ThumbnailTools.getInstance().loadImageThumbnail(ThumbnailTools.ThumbnailType.Video, bean.getVideoPath(), 120, 120, new ThumbnailTools.LoadThumbnailCallBack() {
			@Override
			public void onLoad(Bitmap bitmap, String url) {
				if (bitmap != null) {
					holder.videoThumb.setImageBitmap(bitmap);
				}
			}
		});
		
		if (videobitmap != null) {
			viewHolder.videoThumb.setImageBitmap(videobitmap);
		}
		return convertView;
	}
	
	static class ViewHolder {
		private ImageView videoThumb;
		private ImageView videoCb;
	}

	public interface OnSelectedListener {
		void onSelected(int position, boolean selected);
	}
}
