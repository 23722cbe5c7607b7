/*
 * Full-screen viewer for one image whose path and source kind arrive as intent extras. init reads
 * image_type: 1 loads image_path over HTTP through MPSImageLoader, and 0 decodes a local
 * thumbnail. Both are bounded to 640 by 960, and any other value leaves the view empty.
 */
package com.ralrano.model.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.ThumbnailTools;

import ralrano.core.component.gestureimage.GestureImageView;

public class MPSGestureImagePager extends BaseActivity {
	private ImageView mBack;
	private GestureImageView mGestureImage;
	private String mImagePath;
	private int mImageType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_image_pager);
		init();
	}
	
	protected void init () {
		// A missing image_type defaults to 0, so the path is then treated as a local file.
		mImagePath = getIntent().getStringExtra("image_path");
		mImageType = getIntent().getIntExtra("image_type", 0);
		mBack = (ImageView) findViewById(R.id.title_back_btn);
		mGestureImage = (GestureImageView) findViewById(R.id.gesture_image);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					finish();
				}
			}
		});
		
		if (1 == mImageType) {
			MPSImageLoader.showHttpImage(mImagePath, mGestureImage, 640, 960);
		} else if (0 == mImageType) {
			Bitmap bitmap = ThumbnailTools.getInstance().getImageThumbnail(mImagePath, 640, 960);
			// A null thumbnail leaves the view blank instead of clearing it.
			if(bitmap != null)
				mGestureImage.setImageBitmap(bitmap);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
