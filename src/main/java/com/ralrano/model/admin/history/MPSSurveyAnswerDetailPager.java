/*
 * Activity that shows one survey answer: its text plus optional video, audio recording and image
 * attachments, parsed from a JSON string passed as the "data" intent extra. onCreate binds the
 * views before parsing, because init writes into them. init fills the media fields and hides each
 * tile that has nothing to show; onClick then opens the video player, the image preview or the
 * audio player from those fields. Both ways back close the screen with the same transition.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSImagesShowPager;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSSurveyAnswerDetailPager extends BaseActivity implements View.OnClickListener{

	private RelativeLayout mMediaLayout;
	private RelativeLayout mImageLayout;
	private RelativeLayout mRecordLayout;
	private FrameLayout mVideoLayout;
	private RoundedImageView mImgPhoto;
	private RoundedImageView mVideoPhoto;
	private ImageView mBackImv;
	private TextView mContent;
	private TextView mImgeNum;
	private TextView mRecordTime;
	/**
	 * Set by init from the last category 1 entry whose URL ends in .mp4; it stays null if there is
	 * none.
	 */
	private String mVideoUrl;
	/**
	 * Set by init from the last category 2 entry whose URL ends in .mp3; it stays null if there is
	 * none.
	 */
	private String mRecordUrl;
	/**
	 * Image URLs in JSON order; the first becomes the tile thumbnail and the whole list goes to
	 * the preview screen.
	 */
	private ArrayList<String> mImgeList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.v4_activity_survey_answer_detail);
		initViews();
		init();
		
	}
	
	private void initViews(){
		mMediaLayout = (RelativeLayout) this.findViewById(R.id.add_pic_ll);
		mImageLayout = (RelativeLayout) this.findViewById(R.id.img_rl);
		mRecordLayout = (RelativeLayout) this.findViewById(R.id.record_rl);
		mVideoLayout = (FrameLayout) this.findViewById(R.id.video_fl);
		
		mBackImv = (ImageView) this.findViewById(R.id.titlebar_left_btn);
		mContent = (TextView) this.findViewById(R.id.tv_content);
		mImgeNum = (TextView) this.findViewById(R.id.uploaded_img_num);
		mRecordTime = (TextView) this.findViewById(R.id.record_duration);
		mImgPhoto = (RoundedImageView) this.findViewById(R.id.image_show);
		mVideoPhoto = (RoundedImageView) this.findViewById(R.id.video_short);
		mImgPhoto.setOnClickListener(this);
		mVideoPhoto.setOnClickListener(this);
		mRecordLayout.setOnClickListener(this);
		mBackImv.setOnClickListener(this);
	}
	
	private void init(){
		// Missing or empty data skips parsing and leaves every media field empty, so all tiles are
		// hidden below.
		String data = this.getIntent().getStringExtra("data");
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				mContent.setText(json.optString("answer"));
				JSONArray jsonArray = json.optJSONArray("medias");
				if(jsonArray!=null){
					// getJSONObject throws on an element that is not an object, and the catch then
					// ends the loop. Fields already set from earlier entries are kept and still
					// shown.
					for(int i = 0;i<jsonArray.length();i++){
						JSONObject item = jsonArray.getJSONObject(i);
						
						// Categories 1, 2 and 3 feed the video, recording and image fields;
						// entries with any other category are ignored.
						if(item.optInt("category")==1){
							String urlString = item.optString("url");
							if(!TextUtils.isEmpty(urlString)){
								if(urlString.endsWith(".mp4")){
									mVideoUrl = urlString;
								}
							}
						}else if (item.optInt("category")==2) {
							String urlString = item.optString("url");
							if(!TextUtils.isEmpty(urlString)){
								if(urlString.endsWith(".mp3")){
									mRecordUrl = urlString;
								}
							}
							// The duration text is set for every category 2 entry, so the last one
							// wins. It is cleared when the URL is empty or the duration is 0, and
							// optInt also returns 0 when the key is missing; a duration of 15
							// shows as 15 ''.
							int recordTime = item.optInt("duration");
							if(TextUtils.isEmpty(urlString) || recordTime == 0){
								mRecordTime.setText("");
							}else {
								mRecordTime.setText(recordTime + " ''");
							}
						}else if(item.optInt("category")==3){
							String urlString = item.optString("url");
							if(!TextUtils.isEmpty(urlString)){
								mImgeList.add(urlString);
							}
						}
					}
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Records whether any tile stays visible. Empty tiles become INVISIBLE so the others keep
		// their positions, and the whole container is set to GONE only when no tile is left.
		boolean ishasMedia = false;
		if(!TextUtils.isEmpty(mVideoUrl)){
			ishasMedia = true;
				String mVideoUrl_p = mVideoUrl+ "?vframe/jpg/offset/1/w/75/h/75"; //缩略图url
				MPSImageLoader.showHttpImage(mVideoUrl_p, mVideoPhoto);
		}else {
			mVideoLayout.setVisibility(View.INVISIBLE);
		}
		if(TextUtils.isEmpty(mRecordUrl)){
			mRecordLayout.setVisibility(View.INVISIBLE);
		}else {
			ishasMedia = true;
		}
		if(mImgeList.size()>0){
			ishasMedia = true;
			// Shows the image count, for example 3 for three images, and loads the first image as
			// the thumbnail.
			mImgeNum.setText(mImgeList.size()+"");
			MPSImageLoader.showHttpImage(mImgeList.get(0), mImgPhoto);
			
		}else {
			mImageLayout.setVisibility(View.INVISIBLE);
		}
		
		if(!ishasMedia){
			mMediaLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Returns early when GKUtils.isFastDoubleClick() reports true, so that tap opens nothing.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if(v == mBackImv){
			this.finish();
			this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}else if (v == mVideoPhoto) {
			
			if(!TextUtils.isEmpty(mVideoUrl)){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("video_url", mVideoUrl); // 视频地址
				bundle.putString("play_type", "network");
				bundle.putBoolean("update_ratio_able", false);
				intent.putExtras(bundle);
				intent.setClass(this, ActivityVideoPlayer.class);
				startActivity(intent);
			}
			
		}else if (v == mImgPhoto) {
			if(mImgeList.size()>0){
				//进入图片预览界面
				Intent intent = new Intent(this, MPSImagesShowPager.class);
				// Passes the full list and opens the preview screen in preview mode.
				intent.putStringArrayListExtra("imgList", mImgeList);
				intent.putExtra("isPreview", true);
				startActivity(intent);
			}
			
		}else if (v == mRecordLayout) {
			// Plays the recording in the audio player; the only_mp3 flag matches the .mp3 filter
			// that init applies.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("video_url", mRecordUrl);
			bundle.putBoolean("update_ratio_able", false);
			bundle.putBoolean("save_history_play", false);
			bundle.putBoolean("only_mp3", true); // audio only play mp3 file
			intent.putExtras(bundle);
			intent.setClass(this, ActivityAudioPlayer.class);
			startActivity(intent);
		
		}
	}
	
	/**
	 * Uses the same exit transition as the title bar back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
