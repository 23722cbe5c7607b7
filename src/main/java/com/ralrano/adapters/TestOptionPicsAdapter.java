/*
 * Fills a grid with the attachments of one test option. Each cell is sized from dimension
 * resources, and the item's category picks a bundled icon for video, audio or document. Images are
 * loaded from their URL, and any other category hides the cell's image.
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
import com.ralrano.utils.OptionEntity;

import ralrano.core.component.RoundedImageView;

import java.util.List;

public class TestOptionPicsAdapter extends ArrayAdapter<OptionEntity.ImageUrl> {

	private LayoutInflater mInflater;

	private class GridHolder {
		RoundedImageView picImg;
	}

	/**
	 * Pixel sizes read once in the constructor; the cast drops the fraction.
	 */
	private int width;
	private int height;

	public TestOptionPicsAdapter(Context context,
			List<OptionEntity.ImageUrl> list) {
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

		OptionEntity.ImageUrl entity = getItem(position);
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
		// Set on every bind, so recycled cells also get the fixed size and stretch-to-fill
		// scaling.
		holder.picImg.setLayoutParams(new AbsListView.LayoutParams(width,
				height));
		holder.picImg.setScaleType(ImageView.ScaleType.FIT_XY);

		loadImage(entity, holder.picImg);

		return convertView;
	}

	/**
	 * Categories 1, 2 and 4 map to bundled icons, 3 loads the URL, and anything else hides the
	 * view. Every branch sets visibility, so a cell hidden earlier shows again when it is reused.
	 */
	private void loadImage(final OptionEntity.ImageUrl entity,
			ImageView imageView) {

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
			// Uses the loader's NotAnim variant here.
			MPSImageLoader.showHttpImageNotAnim(imageUrl, imageView);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

}
