/*
 * Lets the user pick one MP4 file from external storage and upload it, then hands the uploaded
 * file's URL back to the caller. On create, if storage is mounted, GetGroupDataThread scans the
 * storage tree off the main thread through getSdCardVideos into mVideos. It then builds the grid
 * adapter, whose selection callback sets mVideoSelectPos and enables the preview and confirm
 * buttons. Confirm first fetches an upload token over HTTP through mRequestHelper, then passes the
 * file to QiNiuUploadHelper. Its callbacks drive mProgressDialog and, on completion, finish the
 * activity with the URL in the refUrl extra; back and the title's left button instead return
 * RESULT_OK with an empty refUrl.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCreateVideoAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKSDCardUtils;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuperCreateAddVideoPager extends BaseActivity implements View.OnClickListener {
	private static final String TAG = SuperCreateAddVideoPager.class.getSimpleName();

	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private Button mConfirmBtn;
	
	private GridView mVideoGrid;
	private SuperCreateVideoAdapter mVideoAdapter;
	/**
	 * Filled in place by getSdCardVideos on the background thread, then used as the adapter's
	 * data.
	 */
	private List<VideoInfo> mVideos = new ArrayList<VideoInfo>();
	private MPSWaitDialog mDialog;
	/**
	 * Adapter index of the chosen video; it stays -1 until the first selection, and preview and
	 * upload do nothing while it is -1.
	 */
	private int mVideoSelectPos = -1;
	private MPSProgressDialog mProgressDialog;
	private MPSWaitDialog mUploadDialog;
	private VolleyRequestHelper mRequestHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_add_video);
		initViews();
	}
	
	protected void initViews() {
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.plantask_album_loading, true, null);
		mProgressDialog = new MPSProgressDialog(this, false, null);
		// Cancelling the wait dialog cancels the token request. The listener reads mRequestHelper
		// only when it fires, so assigning that field a few lines below is early enough.
		mUploadDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		
		// 标记当前请求队列 
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		mTitleLeftBtn = (TextView)findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView)findViewById(R.id.titlebar_right_btn);
		mConfirmBtn = (Button)findViewById(R.id.add_video_confirm_btn);
		mVideoGrid = (GridView)findViewById(R.id.add_video_grid);
		
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
		
		// Without mounted storage there is nothing to scan, so the user is told and the activity
		// closes when they confirm; otherwise the scan starts.
		if (!GKSDCardUtils.isSDCardAvailable()) {
			MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
			builder.setTitle(ralrano.core.R.string.dialog_general_title);
			builder.setMessage(ralrano.core.R.string.sdcard_unmount);
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dlg) {
					dlg.dismiss();
					SuperCreateAddVideoPager.this.finish();
				}
			});
			builder.create().show();
		} else {
			new GetGroupDataThread().execute();
		}
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_OK with an empty refUrl rather than cancelling, so the caller always
		// finds the extra present; the title's left button does the same.
		Intent intent = new Intent();
		intent.putExtra("refUrl", "");
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
	
	@Override
	public void onClick(View v) {
		// 防重复点击
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		
		if (v == mTitleLeftBtn) {
			Intent intent = new Intent();
			intent.putExtra("refUrl", "");
			setResult(Activity.RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		} else if (v == mTitleRightBtn) {
			// Opens the selected file in the player as a local, unencrypted video.
			if (mVideoSelectPos != -1) {
				Intent intent = new Intent(SuperCreateAddVideoPager.this, ActivityVideoPlayer.class);
				String videoUrl = mVideoAdapter.getItem(mVideoSelectPos).getVideoPath();
				intent.putExtra("video_url", videoUrl);
				intent.putExtra("play_type", "local");
				intent.putExtra("task_is_fire", false);
				intent.putExtra("update_ratio_able", false);
				intent.putExtra("should_encrypt_video", false);
				startActivity(intent);
			}
		} else if (v == mConfirmBtn) {
			if (mVideoSelectPos != -1) {
				uploadVideo();
			}
		}
	}
	
	/**
	 * 上传选中的视频文件
	 */
	private void uploadVideo() {
		mUploadDialog.show();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The selected position is read when the token arrives, not when confirm was
				// pressed.
				mUploadDialog.dismiss();
				String videoPath = mVideoAdapter.getItem(mVideoSelectPos).getVideoPath();
				// Every listed path has a dot and a suffix equal to .mp4 ignoring case, so the
				// suffix keeps the file's own case, e.g. ".MP4".
				String suffix = videoPath.substring(videoPath.lastIndexOf("."));
				// Hashing the token, the path and the current time gives a new remote name each
				// time the same file is uploaded.
				String fileName = EncryptUtil.getMD5String(AppConfig.getToken() + videoPath + System.currentTimeMillis());
				final String videoName = fileName + suffix;
				if (response != null) {
					// The upload token is read from detail.token in the response.
					String token = response.optJSONObject("detail").optString("token");
					QiNiuUploadHelper uploadHp = QiNiuUploadHelper.getInstance();
					uploadHp.upload(videoPath, videoName, token, new QiNiuUploadHelper.UploadCallback() {
						@Override
						public void onStart() {
							mProgressDialog.show();
							// Progress runs on a 0 to 100 scale; a callback with 42 sets the bar
							// to 42 and the tip to "42%".
							mProgressDialog.setMax(100);
							mProgressDialog.setProgress(0);
							mProgressDialog.setProgressTip("0%");
						}
						@Override
						public void onProgress(int percent) {
							mProgressDialog.setProgress(percent);
							mProgressDialog.setProgressTip(percent+"%");
						}
						@Override
						public void onError() {
							// On failure the progress dialog is dismissed and the toast is shown.
							mProgressDialog.dismiss();
							GeneralTools.showToast(SuperCreateAddVideoPager.this, ralrano.core.R.string.upload_video_failed);
						}
						@Override
						public void onCancelled() {
							mProgressDialog.dismiss();
						}
						@Override
						public void onCompletion(String retUrl) {
							// Returns the remote URL in refUrl and closes with the same exit
							// animation as the back path.
							mProgressDialog.dismiss();
							GeneralTools.showToast(SuperCreateAddVideoPager.this, ralrano.core.R.string.upload_success);
							Intent intent = new Intent();
							intent.putExtra("refUrl", retUrl);
							setResult(Activity.RESULT_OK, intent);
							finish();
							overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
						}
					});
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mUploadDialog.dismiss();
				GeneralTools.showToast(SuperCreateAddVideoPager.this, ralrano.core.R.string.obtain_update_token_failed);
			}
		};
		
		// The file upload starts only from the success listener above, once the token request to
		// util/uptoken/ on the configured host has answered.
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", 180000, true, listener, errorListener);
	}
	
	/**
	 * Scans storage off the main thread and shows mDialog while the scan runs.
	 */
	class GetGroupDataThread extends AsyncTask<Void, Void, List<VideoInfo>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.show();
		}
		@Override
		protected List<VideoInfo> doInBackground(Void... params) {
			getSdCardVideos(mVideos, Environment.getExternalStorageDirectory());
			return mVideos;
		}
		@Override
		protected void onPostExecute(List<VideoInfo> result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			if (result != null) {
				// Selecting an item enables both buttons and records its position. Deselecting
				// only disables the buttons, so the old position stays stored but cannot be
				// reached through them.
				mVideoAdapter = new SuperCreateVideoAdapter(SuperCreateAddVideoPager.this, mVideos, new SuperCreateVideoAdapter.OnSelectedListener() {
					@Override
					public void onSelected(int position, boolean hasSelected) {
						if (hasSelected) {
							mConfirmBtn.setEnabled(true);
							mTitleRightBtn.setEnabled(true);
							mVideoSelectPos = position;
						}
						else {
							mConfirmBtn.setEnabled(false);
							mTitleRightBtn.setEnabled(false);
						}
					}
				});
				mVideoGrid.setAdapter(mVideoAdapter);
			}
		}
	}

	/**
	 * Walks the tree recursively and collects matches into ret. listFiles is only used for its
	 * callback, and its returned array is ignored. The extension is taken from the last dot, so
	 * "movie.mp4" and "movie.final.mp4" both match; directories are always descended into.
	 */
	private void getSdCardVideos(final List<VideoInfo> ret, File path) {
		// The filter both collects and recurses: a file with an .mp4 suffix is added to ret, a
		// directory is scanned by a nested call, and anything else is skipped.
		path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				String name = pathname.getName();
				int end = name.lastIndexOf('.');
				if (end != -1 && !pathname.isDirectory()) {
					name = name.substring(end);
					if (name.equalsIgnoreCase(".mp4")) {
						VideoInfo info = new VideoInfo();
						info.setVideoPath(pathname.getAbsolutePath());
						ret.add(info);
						return true;
					}
				} else {
					if (pathname.isDirectory()) {
						getSdCardVideos(ret, pathname);
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Holds one scanned video; the scan sets only videoPath.
	 */
	public class VideoInfo {
		private String videoThumbPath;
		private String videoPath;
		
		public String getVideoPath() {
			return videoPath;
		}
		public void setVideoPath(String videoPath) {
			this.videoPath = videoPath;
		}
		public String getVideoThumbPath() {
			return videoThumbPath;
		}
		public void setVideoThumbPath(String videoThumbPath) {
			this.videoThumbPath = videoThumbPath;
		}
	}
	
}
