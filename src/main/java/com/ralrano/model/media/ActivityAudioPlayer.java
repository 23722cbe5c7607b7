/*
 * Plays an audio lesson from a URL passed in the intent extras and reports how much of it was
 * heard as a percentage. onCreate reads the extras, builds the views and the AudioPlayer in
 * initViews, then hands the player a start position saved under a key built from user id, domain
 * and task id. The player reports back through the PlayChanged callback, which spins the cover
 * image and starts a 30-second timer that submits progress. The position is saved on onStop and
 * when switching to the video player. onDestroy cancels the timer, submits a final ratio,
 * unregisters the phone listener and releases the player.
 */
package com.ralrano.model.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.model.openclass.SBCourseCatalogFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SeekBarnew;

import ralrano.core.utils.Trace;

import io.vov.vitamio.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Single-screen audio player whose controller bars toggle on a single tap and whose volume keys
 * drive a custom vertical volume bar instead of the system one.
 */
public class ActivityAudioPlayer extends BaseActivity implements
		View.OnClickListener {

	// ======= views
	private ImageView goBack, fullScreenImv, shareImv, mCourseImg;
	private ImageButton mPlayPauseBtn;
	private Animation operatingAnim;
	private TextView mTimeTotal, mTimeCurrent, title;
	private Button mSwitchBtn;
	private SeekBar mSeekBar;
	private SeekBarnew _seekBarVolume = null;
	private LinearLayout volumeControlLay;
	private RelativeLayout titlelay, bottomLay;

	// ======= vars
	private int currentVolume = 0, currentRatio, updateRatio, submitRatio;
	private int mMaxVolume;
	private GestureDetector mGestureDetector;
	private Timer timer;
	private Bundle bundle = null;
	private boolean updateRatioAble, isSilent = false, isSaveHisoryPlay = true,
			isOnlyMp3;
	/**
	 * mSaveKey is built in onCreate from the raw userTaskId before it is split, so a task id such
	 * as "7;42" keys the saved position with "7;42" while server requests use "42".
	 */
	private String audioUrl = null, mSaveKey, userTaskId = null;
	private static final String TAG = ActivityAudioPlayer.class.getSimpleName();
	private AudioPlayer player;
	private AudioManager mAudioManager;
	private PhoneListener mPhoneListener;

	private VolleyRequestHelper mRequestHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_play);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		bundle = getIntent().getExtras();
		// updateRatioAble gates every progress submission, both from the timer and from onDestroy.
		updateRatioAble = bundle.getBoolean("update_ratio_able");
		audioUrl = bundle.getString("video_url");
		userTaskId = bundle.getString("user_task_id");
		currentRatio = bundle.getInt("current_ratio");
		isSaveHisoryPlay = bundle.getBoolean("save_history_play", true);
		isOnlyMp3 = bundle.getBoolean("only_mp3", false);
		String uid = Preferences.getString("u_id", "");
		String domain = AppConfig.getDomain();
		mSaveKey = uid + domain + userTaskId;
		try {
			// Keeps only the second segment of a semicolon-separated id. An id like "7;" splits to
			// a single element, so indexing [1] throws; the catch prints it and leaves userTaskId
			// unchanged.
			if (!GeneralTools.isEmpty(userTaskId) && userTaskId.contains(";")) {
				userTaskId = userTaskId.split(";")[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		initViews();
		int _playedtime = 0;
		// With history disabled the position stays 0. Otherwise the long form is read first, and
		// the int fallback covers keys stored as int, for which getLong throws ClassCastException.
		if (isSaveHisoryPlay) {
			try {
				// 兼容之前存了int类型
				_playedtime = (int) Preferences.getVideoPlayPreferences()
						.getLong(mSaveKey, 0);
			} catch (ClassCastException e) {
				_playedtime = Preferences.getVideoPlayPreferences().getInt(
						mSaveKey, 0);
			}
		}
		// initViews must run before this, because it creates the player that startPlay uses.
		startPlay(_playedtime);
	}

	private void initViews() {

		mTimeTotal = (TextView) findViewById(io.vov.vitamio.R.id.mediacontroller_time_total);
		mTimeCurrent = (TextView) findViewById(io.vov.vitamio.R.id.mediacontroller_time_current);
		mPlayPauseBtn = (ImageButton) findViewById(io.vov.vitamio.R.id.mediacontroller_play_pause);
		mCourseImg = (ImageView) findViewById(R.id.courseImg);

		mSwitchBtn = (Button) findViewById(io.vov.vitamio.R.id.mediaplayer_switch);
		mSwitchBtn.setText(getString(io.vov.vitamio.R.string.media));
		if (isOnlyMp3) {
			mSwitchBtn.setVisibility(View.INVISIBLE);
		} else {
			mSwitchBtn.setVisibility(View.VISIBLE);
		}
		mSeekBar = (SeekBar) findViewById(io.vov.vitamio.R.id.mediacontroller_seekbar);

		mSeekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		// 部分定制版本不支持拖动
		if (AppConfig.XMZ_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.SIMO_PACKAGE.equals(AppConfig.getPackage()) ) {			
			// Returning true consumes every touch, so on these two package builds the seek bar
			// never moves by dragging; SeekBarChangeEvent then only runs for changes made by the
			// player.
			mSeekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		goBack = (ImageView) findViewById(R.id.btnback);
		fullScreenImv = (ImageView) findViewById(R.id.video_fullscreen_btn);
		shareImv = (ImageView) findViewById(R.id.video_share_btn);
		title = (TextView) findViewById(R.id.videotitle);
		titlelay = (RelativeLayout) findViewById(R.id.title_audio);
		bottomLay = (RelativeLayout) findViewById(R.id.bottom_lay);
		fullScreenImv.setVisibility(View.INVISIBLE);
		shareImv.setVisibility(View.INVISIBLE);

		volumeControlLay = (LinearLayout) findViewById(R.id.linearLayVolume_audio);
		_seekBarVolume = (SeekBarnew) findViewById(R.id.seekBarVolume_audio);
		String account = Preferences.getString("account_name", "");
		title.setText(account);

		operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.auto_rotation_play);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);

		initVolumebar();
		volumeControlLay.setVisibility(View.INVISIBLE);

		goBack.setOnClickListener(this);
		fullScreenImv.setOnClickListener(this);

		mGestureDetector = new GestureDetector(this,
				new MyGestureListener());

		mPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {

					// pause() reports whether it paused. True shows the play icon and stops the
					// rotation. False is treated as a resume, which starts the rotation and,
					// through onPlayStart, the progress timer.
					boolean pause = player.pause();
					if (pause)
					// 暂停
					{
						mPlayPauseBtn
								.setImageResource(io.vov.vitamio.R.drawable.mediacontroller_play);
						mPlayChanged.onPlayPause();
					} else {
						mPlayChanged.onPlayStart();
						mPlayPauseBtn
								.setImageResource(io.vov.vitamio.R.drawable.mediacontroller_pause);
					}

				}

			}
		});

		mSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					// Saves the position under the same key onCreate reads, and only when it is
					// positive. The bundle then carries the possibly raised currentRatio to the
					// video activity, and this screen finishes.
					int playPosition = player.mediaPlayer.getCurrentPosition();
					if (playPosition > 0) {
						Preferences.getVideoPlayPreferences().edit()
								.putLong(mSaveKey, playPosition).commit();
					}
					// call video play activity
					Intent intent = new Intent(ActivityAudioPlayer.this,
							ActivityVideoPlayer.class);

					bundle.putInt("current_ratio", currentRatio);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}

			}
		});
		// A URL without the extension gets ".mp3" appended, e.g. ".../lesson" becomes
		// ".../lesson.mp3".
		if (audioUrl.endsWith(".mp3")) {
			player = new AudioPlayer(this, audioUrl, mSeekBar);
		} else {
			player = new AudioPlayer(this, audioUrl + ".mp3", mSeekBar);

		}
		player.setmPlayChanged(mPlayChanged);
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		mPhoneListener = new PhoneListener();
		// Registered here for call-state changes and unregistered with LISTEN_NONE in onDestroy.
		telephonyManager.listen(mPhoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);

	}

	private void startPlay(int msec) {
		// An empty or null URL leaves the player created but never started.
		if (!TextUtils.isEmpty(audioUrl)) {
			player.play(msec);
		}
	}

	/**
	 * 播放失败
	 */
	public void InitPlayerError() {
		// Disables seeking and shows the play icon, so the screen stays open but cannot be
		// scrubbed after a failed load.
		mSeekBar.setEnabled(false);
		mPlayPauseBtn
				.setImageResource(io.vov.vitamio.R.drawable.mediacontroller_play);
		Toast.makeText(getApplicationContext(),
				ralrano.core.R.string.audio_file_valid_address,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * 播放回调
	 */
	private AudioPlayer.PlayChanged mPlayChanged = new AudioPlayer.PlayChanged() {

		@Override
		public void onPlayStop() {
			// Stop only halts the rotation; it does not cancel the progress timer.
			if (operatingAnim != null) {
				mCourseImg.clearAnimation();
			}
		}

		@Override
		public void onPlayStart() {
			// submitRatioTimer creates its Timer only once, so repeated starts after pauses add no
			// extra tasks.
			if (player != null && player.mediaPlayer != null) {
				if (operatingAnim != null) {
					mCourseImg.startAnimation(operatingAnim);
				}
				submitRatioTimer();
			}
		}

		@Override
		public void onPlayPause() {
			if (player != null && player.mediaPlayer != null) {
				if (operatingAnim != null) {
					mCourseImg.clearAnimation();
				}
			}
		}

		@Override
		public void onUpdatePlayTime() {
			try {
				// Refreshes both labels from the media player on each tick; any exception, such as
				// a player in a bad state, is printed and the labels keep their old text.
				long newposition = player.mediaPlayer.getCurrentPosition();
				String time = StringUtils.generateTime(newposition);
				Log.v("qtl", "onProgressChanged:currentTime:" + time);
				mTimeTotal.setText(StringUtils
						.generateTime(player.mediaPlayer.getDuration()));
				mTimeCurrent.setText(time);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError() {
			InitPlayerError();
		}

		// Finishing here leads to onDestroy, which submits the final ratio, normally 100 once the
		// position is within the last 5 percent.
		@Override
		public void onPlayCompletion() {
			// 结束播放声音后，关闭这个界面
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// stop() runs first, then the position is read and saved as a long if positive, so a later
		// onCreate can resume from it.
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int playPosition = player.mediaPlayer
				.getCurrentPosition();
		if (playPosition > 0) {
			Preferences
					.getVideoPlayPreferences()
					.edit()
					.putLong(mSaveKey,
							playPosition).commit();
		}
		super.onStop();
	}

	/**
	 * 布局显示和隐藏
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Starts true to match the bars being shown at launch; each confirmed single tap flips it.
		 * The first tap therefore hides the title, volume and bottom layouts, and the next shows
		 * all three.
		 */
		private boolean isShow = true;

		/**
		 * Returning false leaves double taps unhandled, so only onSingleTapConfirmed changes
		 * visibility.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			isShow = !isShow;
			hideOrShowController(isShow);
			return true;
		}
	}

	/**
	 * 声音控制
	 */
	private void initVolumebar() {

		// The volume bar spans 0 to the STREAM_MUSIC maximum and starts at the current stream
		// volume.
		mAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		_seekBarVolume.setMax(mMaxVolume);
		_seekBarVolume.setProgress(currentVolume);

		_seekBarVolume
				.setOnSeekBarChangeListener(new SeekBarnew.OnVolumeSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(
							SeekBarnew paramVerticalSeekBar) {
					}

					@Override
					public void onStartTrackingTouch(
							SeekBarnew paramVerticalSeekBar) {
					}

					@Override
					public void onProgressChanged(
							SeekBarnew paramVerticalSeekBar, int paramInt,
							boolean paramBoolean) {
						Trace.i("onProgressChanged", "onProgressChanged to:"
								+ paramInt);
						// Flag 0 sets the volume without the system volume panel. currentVolume is
						// kept in step so the volume keys continue from the dragged value.
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
								paramInt, 0);
						Trace.i("ght-progress", String.valueOf(paramInt));
						currentVolume = paramInt;
					}
				});
	}

	/**
	 * hide or show control
	 */
	private void hideOrShowController(boolean isShow) {
		if (isShow) {
			titlelay.setVisibility(View.VISIBLE);
			volumeControlLay.setVisibility(View.VISIBLE);
			bottomLay.setVisibility(View.VISIBLE);
		} else {
			titlelay.setVisibility(View.INVISIBLE);
			volumeControlLay.setVisibility(View.INVISIBLE);
			bottomLay.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 提交进度到服务器刷新课程进度条
	 */
	private void submitRatio() {
		// Sends the ratio as a string in a PUT to host + "notification/user-task/<id>/" with a
		// 180000 ms timeout. A non-null response advances currentRatio and drops the task's
		// pending entry; an error stores the ratio as pending in NetStateService for a later send.
		Map<String, Object> params = new HashMap<>();
		params.put("ratio", String.valueOf(submitRatio));
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					currentRatio = submitRatio;
					// remove from the list, because the ratio is sent to
					// server
					NetStateService.removePendingRatio(userTaskId);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// 发送失败，就放到等待提交的集合里保存起来，等待提交
				NetStateService.putPendingRatio(userTaskId, submitRatio);
			}
		};
		mRequestHelper.getJSONObject4Put(AppConfig.getHost()
				+ "notification/user-task/" + userTaskId + "/", params,
				180000, true, success, error);
	}

	/**
	 * 定时提交进度
	 */
	private void submitRatioTimer() {
		try {
			// The Timer is a daemon and is created at most once per activity. If updateRatioAble
			// is false the timer exists with no task, so later calls do nothing. The task first
			// runs after 1 s, then every 30 s, on the timer thread rather than the UI thread.
			if (null == timer) {
				timer = new Timer(true);
				// 每隔30秒进行一次进度提交
				if (updateRatioAble) {
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							Log.v("tbp", "Timertask update ratio");
							int duration = player.getDuration();
							if (duration > 0) {
								// Integer percentage of position over duration: 60,000 ms of
								// 200,000 gives 30, and 95,000 of 100,000 gives 95, which is then
								// raised to 100.
								updateRatio = player.mediaPlayer
										.getCurrentPosition() * 100 / duration;
								if (updateRatio >= 95)
									updateRatio = 100;
								if (updateRatioAble) {
									// 是否有公开课
									if (AppConfig.isHasOpenClass()) {
										if (updateRatio >= currentRatio) {
											submitRatio = updateRatio;
										} else {
											submitRatio = currentRatio;
										}
										int courseId = bundle.getInt("courseId",
												0);
										int sectionId = bundle.getInt(
												"sectionId", 0);
										int sectionOrder = bundle.getInt(
												"sectionOrder", 0);
										boolean value = getIntent()
												.getBooleanExtra(
														"just_startbucks_course_detail",
														false);
										if (value) {
											LogicUtils util = LogicUtils
													.getInstance();
											Map<String, Object> param = new HashMap<>();
											param.put("course", courseId);
											param.put("section_id", sectionId);
											param.put("section_order",
													sectionOrder);
											param.put("ratio", submitRatio);
											util.submitCustomRatio(
													param,
													new OnSubmitCustomRatioCallback() {
														@Override
														public void onSubmitSuccess() {
															OnCourseDetailRefreshListener listener = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners
																	.getListener();
															if (null != listener)
																listener.onCourseDetailRefresh();
														}

														@Override
														public void onSubmitFailed() {

														}
													});
										} else {
											if (updateRatio >= currentRatio) {
												submitRatio = updateRatio;
												submitRatio();
											}
										}
									} else {
										// Without open classes, a ratio below the known one is
										// never sent, e.g. current 40 and computed 25 sends
										// nothing.
										if (updateRatio >= currentRatio) {
											submitRatio = updateRatio;
											submitRatio();
										}
									}

								}

							}

						}
					};
					timer.schedule(task, 1000, 30000);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go to the gesture detector first; only events it does not consume reach the
		// default handling.
		if (mGestureDetector.onTouchEvent(event))
			return true;
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		// The playing state is stored in the intent so onResume restarts playback only when it was
		// playing before the pause.
		boolean isPlay = player.isPlaying();
		getIntent().putExtra("play_state", isPlay);
		if (isPlay) {
			player.pause();
		}
		if (operatingAnim != null) {
			mCourseImg.clearAnimation(); // 暂停时停止旋转
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		boolean playState = getIntent().getBooleanExtra("play_state", false);
		// Restarts the media player directly rather than through pause(), and resumes the
		// rotation; the progress timer keeps running, since nothing here cancelled it.
		if (playState && player != null && player.mediaPlayer != null) {
			player.mediaPlayer.start();
			if (operatingAnim != null) {
				mCourseImg.startAnimation(operatingAnim);
			}
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled before the final computation, so no tick runs alongside it. The
		// ratio is then worked out and submitted by the same rules as the timer task. The player
		// is released last, because the ratio needs its position and duration.
		super.onDestroy();
		if (null != timer) {
			timer.cancel();
		}
		int duration = player.getDuration();
		if (duration > 0) {
			updateRatio = ((player.mediaPlayer.getCurrentPosition() * 100) / duration);
			if (updateRatio >= 95) {
				updateRatio = 100;
			}
			if (updateRatioAble) {
				// 是否有公开课
				if (AppConfig.isHasOpenClass()) {
					if (updateRatio >= currentRatio) {
						submitRatio = updateRatio;
					} else {
						submitRatio = currentRatio;
					}
					int courseId = bundle.getInt("courseId", 0);
					int sectionId = bundle.getInt("sectionId", 0);
					int sectionOrder = bundle.getInt("sectionOrder", 0);
					boolean value = getIntent().getBooleanExtra(
							"just_startbucks_course_detail", false);
					if (value) {
						LogicUtils util = LogicUtils.getInstance();
						Map<String, Object> param = new HashMap<>();
						param.put("course", courseId);
						param.put("section_id", sectionId);
						param.put("section_order", sectionOrder);
						param.put("ratio", submitRatio);
						util.submitCustomRatio(param,
								new OnSubmitCustomRatioCallback() {
									@Override
									public void onSubmitSuccess() {
										OnCourseDetailRefreshListener listener = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners
												.getListener();
										if (null != listener)
											listener.onCourseDetailRefresh();
									}

									@Override
									public void onSubmitFailed() {

									}
								});
					} else {
						if (updateRatio >= currentRatio) {
							submitRatio = updateRatio;
							submitRatio();
						}
					}
				} else {
					if (updateRatio >= currentRatio) {
						submitRatio = updateRatio;
						submitRatio();
					}
				}
			}
		}
		// Stops call-state callbacks so the listener no longer calls the released player.
		if (null != mPhoneListener) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			mPhoneListener = null;
		}
		if (null != player) {
			player.release();
		}
	}

	// ////////////////////////////////////////////////////////////// click
	// 点击事件
	// ////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		// Only the back arrow is handled; clicks on the hidden full-screen icon, which also uses
		// this listener, do nothing.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == goBack) {
				finish();
			}
		}
	}

	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
									  boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
			// Dragging pauses the media player and reports a pause, which stops the rotation. Any
			// exception is ignored so the drag still proceeds.
			try {
				if (player != null && player.mediaPlayer != null) {
					if (player.isPlaying())
						player.mediaPlayer.pause();
					if (mPlayChanged != null) {
						mPlayChanged.onPlayPause();
					}
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			try {
				if (player != null && player.mediaPlayer != null) {
					int duration = player.getDuration();
					if (duration > 0) {
						// 跳到指定时间点开始播放
						int progress = seekbar.getProgress();
						int maxProgress = seekbar.getMax();
						// 按进度比例计算跳转时间点
						int seekTo = (int) (duration * ((float) progress / (float) maxProgress));
						System.out.println("duration:" + duration + "progress:"
								+ progress + "maxProgress:" + maxProgress
								+ "seekTo:" + seekTo);
						player.mediaPlayer.seekTo(seekTo);
						player.mediaPlayer.start();
						if (mPlayChanged != null) {
							mPlayChanged.onPlayStart();
						}
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so the system volume panel does not appear. The level is
		// clamped to 0..mMaxVolume, so pressing up at the maximum changes nothing, and the custom
		// bar is shown and moved. All other keys go to the default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeControlLay.setVisibility(View.VISIBLE);
			if (currentVolume > 0) {
				currentVolume--;
			}

			updateVolume(currentVolume);
			_seekBarVolume.setProgress(currentVolume);

			_seekBarVolume.HandleAfterKeyEvent();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeControlLay.setVisibility(View.VISIBLE);
			if (currentVolume < mMaxVolume) {
				currentVolume++;
			}
			updateVolume(currentVolume);
			_seekBarVolume.setProgress(currentVolume);

			_seekBarVolume.HandleAfterKeyEvent();
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	/**
	 * 音量更新
	 * 
	 */
	private void updateVolume(int index) {
		// When isSilent is set the stream is forced to 0, yet currentVolume still records the
		// requested index.
		if (mAudioManager != null) {
			if (isSilent) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			} else {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index,
						0);
			}
			currentVolume = index;
		}
	}

	private final class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing asks the player to handle an incoming call and idle to handle the call
			// ending; the off-hook state is not handled.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:// 电话接入，暂停播放
				player.callIsComing();
				break;
			case TelephonyManager.CALL_STATE_IDLE:// 通话结束，重新播放
				player.callIsDown();
				break;
			}

		}
	}
}
