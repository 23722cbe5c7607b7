/*
 * Fills a grid with the images attached to a test question. Each cell gets a fixed pixel size from
 * dimension resources. The image's category chooses a bundled icon for video, audio or document,
 * loads the URL for a picture, or hides the view for any other value.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.QuestionEntity;

import ralrano.core.component.RoundedImageView;

import java.util.List;

public class TestTopicAdapter extends ArrayAdapter<QuestionEntity.QuestionImage> {

	private LayoutInflater mInflater;

	private class GridHolder {
		RoundedImageView picImg;
	}

	/**
	 * Read once from resources in pixels; the int cast drops any fraction.
	 */
	private int width;
	private int height;

	public TestTopicAdapter(Context context,
			List<QuestionEntity.QuestionImage> list) {
		super(context, 0, list);

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		width = (int) context.getResources().getDimension(
				R.dimen.airplane_gridview_item_width);
		height = (int) context.getResources().getDimension(
				R.dimen.airplane_gridview_item_height);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		QuestionEntity.QuestionImage entity = getItem(position);
		GridHolder holder;

		if (convertView == null) {
			holder = new GridHolder();
			convertView = mInflater
					.inflate(R.layout.airplane_pics_item, null);
			holder.picImg = (RoundedImageView) convertView
					.findViewById(R.id.pic_item);
			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();
		}

		// Reapplied on each bind, so recycled cells keep the same size and FIT_XY stretching.
		holder.picImg.setLayoutParams(new AbsListView.LayoutParams(width,
				height));
		holder.picImg.setScaleType(ImageView.ScaleType.FIT_XY);

		loadImage(entity, holder.picImg);

		return convertView;
	}

	/**
	 * Mapping: 1 video icon, 2 audio icon, 4 document icon, 3 remote image, others GONE.
	 * Visibility is set in every branch because a recycled cell may have been hidden by an earlier
	 * item.
	 */
	private void loadImage(QuestionEntity.QuestionImage entity, ImageView imageView) {

		String imageUrl = entity.getImageUrl();
		int category = entity.getImageCategory();
		if (1 == category) { // 视频
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.exam_video);
		} else if (2 == category) { // 音频
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.exam_audio);
		} else if (4 == category) { // 文档
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.exam_pdf);
		} else if (3 == category) {// 图片
			imageView.setVisibility(View.VISIBLE);
			// Uses showHttpImage, where the option adapter uses showHttpImageNotAnim.
			MPSImageLoader.showHttpImage(imageUrl, imageView);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

}
