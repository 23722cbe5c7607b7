/*
 * Pages through a set of images in a ViewPager and, outside preview, lets the user delete them and
 * hands the remaining list back to the caller. initUI takes image URLs either from a string list
 * (preview without answer check) or from a serialized QuestionEntity. It builds one ImageView per
 * URL into mImageViews, and ViewPagerAdapter shows those same views. mImageViews and mImageUrls
 * are kept index-aligned so that a deletion removes the same entry from both.
 */
package com.ralrano.model.media;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.QuestionEntity;

import java.util.ArrayList;
import java.util.List;

public class MPSImagesShowPager extends BaseActivity {
	/**
	 * Extra key under which the trimmed QuestionEntity is returned with result code 4.
	 */
	public static final String IMAGE_REFRESH_DATA = "image_refresh_data";
	private List<QuestionEntity.imageUrl> mImageUrls;
	private ImageView mBackBtn;
	private ImageButton mDeleteBtn;
	private ViewPager mViewPager;
	private ViewPagerAdapter mAdapter;
	private ArrayList<View> mImageViews =new ArrayList<View>();
	private QuestionEntity mQuestionEntity;
	boolean mIsPreview;
	boolean mIsCheckAnswer;
	private ArrayList<String> mImgeList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_shower);
		initUI();
	}
	
	private void initUI(){
		mViewPager = (ViewPager) findViewById(R.id.images_show);
		mDeleteBtn = (ImageButton) findViewById(R.id.delete_btn);
		mBackBtn = (ImageView) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!GKUtils.isFastDoubleClick()){
					finish();
				}
			}
		});
		mIsPreview = getIntent().getBooleanExtra("isPreview", false);
		mIsCheckAnswer = getIntent().getBooleanExtra("isCheckAnswer", false);
		// Only this branch reads imgList; every other combination, including preview with answer
		// check, needs question_entity.
		if (mIsPreview && !mIsCheckAnswer) {
			mImgeList = getIntent().getStringArrayListExtra("imgList");
			for (int i = 0; i < mImgeList.size(); i++) {
				mImageViews.add(getImageView(mImgeList.get(i)));
			}
		} else {
			mQuestionEntity = (QuestionEntity) getIntent().getSerializableExtra("question_entity");
			mImageUrls = mQuestionEntity.getImageUrls();

			for(int i=0; i < mImageUrls.size(); i++){
				mImageViews.add(getImageView(mImageUrls.get(i).getImageUrl()));
			}
		}
		
		// Preview hides deletion, so the click handler below runs only when mImageUrls has been
		// loaded.
		if (mIsPreview) {
			mDeleteBtn.setVisibility(View.GONE);
		}

		mDeleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(!GKUtils.isFastDoubleClick()){				
					int current = mViewPager.getCurrentItem();
					mImageViews.remove(current);
					mAdapter.notifyDataSetChanged();
					// Picks the page to show after removal, e.g. with three images at index 1 the
					// size becomes 2, 1 < 1 fails, and page 0 is selected.
					if (current < mImageViews.size() - 1) {
						mViewPager.setCurrentItem(current);
					} else {
						mViewPager.setCurrentItem(current - 1);
					}
					
					// Removes the URL at the same index as the view to keep both lists aligned.
					mImageUrls.remove(current);
					QuestionEntity entity = new QuestionEntity();
					entity.setImageUrls(mImageUrls);
					Intent mIntent = new Intent();
					mIntent.putExtra(IMAGE_REFRESH_DATA, entity);
					// The result is replaced on every deletion, so the caller receives the list as
					// it was after the last one.
					setResult(4, mIntent);
					// With no images left the pager has nothing to show, so the screen closes.
					if (mImageUrls.size() == 0) {
						finish();
					}
				}	
			}
		});

		mAdapter = new ViewPagerAdapter();
		mViewPager.setAdapter(mAdapter);
	}
	
	private View getImageView(String imageUrl){
		ImageView imageView = new ImageView(this);
		MPSImageLoader.showHttpImage(imageUrl, imageView);
		return imageView;
	}

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			
			return mImageViews.size();
		}

		@Override
		public int getItemPosition(Object object) {

			// Returning POSITION_NONE makes notifyDataSetChanged discard and rebuild every page,
			// which is what makes a removed view disappear.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the prebuilt view, which was created once in initUI and is reused when it is
			// paged back in.
			container.addView((View) mImageViews.get(position));
			return mImageViews.get(position);

		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {			
			// Only detaches the view; it stays in mImageViews for reuse.
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}
}
