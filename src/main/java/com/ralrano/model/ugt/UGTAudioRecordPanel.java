/*
 * ProgressBar that advances its own fill with a one-second CountDownTimer during recording or
 * playback. recording() and playing() each start a timer only when none is running; otherwise they
 * just toast. The bar climbs from 10 toward 90 in equal steps over the timer length; at the end it
 * jumps to 90, and 200 ms later finish() returns it to 0 on the green background. unStart() and
 * finish() cancel any timer, and only a recording run counts seconds into mDuration.
 */
package com.ralrano.model.ugt;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galnotec.phone.lenovo.los.R;

/**
 * 不使用此进度条控件，音频录制工能的视图中将不会有时间刻度
 * 
 *
 */
public class UGTAudioRecordPanel extends ProgressBar {
	
	private Context mContext;
	
	private CountDownTimer mCountDownTimer;
	
	private final int MIN_PROGRESS = 10;
	private final int MAX_PROGRESS = 90;

	private int mDuration; // 当前录音的时长（秒）
	
	/**
	 * Length in seconds of every recording timer.
	 */
	private int mMaxMS = 180;
	
	public UGTAudioRecordPanel(Context context) {
		this(context, null);
	}

	public UGTAudioRecordPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public UGTAudioRecordPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setBackgroundResource(R.drawable.ugt_audio_panel_red);
	}
	
	/**
	 * Cancels any timer and returns to the red idle look with empty progress; nulling the field
	 * lets recording() or playing() start again.
	 */
	public void unStart() {
		
		if (null != mCountDownTimer) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		
		setBackgroundResource(R.drawable.ugt_audio_panel_red);
		setProgress(0);
	}
	
	public void finish() {
		
		if (null != mCountDownTimer) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		
		setBackgroundResource(R.drawable.ugt_audio_panel_green_light);
		setProgress(0);
	}

	public void recording() {
		
		if (null != mCountDownTimer) {
			Toast.makeText(mContext, "正在录音中", Toast.LENGTH_SHORT).show();
		} else {
			setBackgroundResource(R.drawable.ugt_audio_panel_yellow_dark);
			setProgressDrawable(mContext.getResources().getDrawable(R.drawable.ugt_audio_panel_recording_bg));
			setProgress(10);
			
			// Recording always runs for mMaxMS seconds and restarts the mDuration count from 0.
			startCountDownTimer(mMaxMS, true);
		}
	}
	
	public void playing(int totalSeconds) {

		if (null != mCountDownTimer) {
			Toast.makeText(mContext, "录音正在播放", Toast.LENGTH_SHORT).show();
		} else {
			setBackgroundResource(R.drawable.ugt_audio_panel_green_light);
			setProgressDrawable(mContext.getResources().getDrawable(R.drawable.ugt_audio_panel_playing_bg));
			setProgress(10);
			
			// Playback length comes from the caller and leaves mDuration untouched, so getDuration
			// still reports the last recording.
			startCountDownTimer(totalSeconds, false);
		}
	}
	
	public int getDuration() {
		return mDuration;
	}
	
	private void startCountDownTimer(final int timestamp, final boolean isInitDuration) {
		
		if (isInitDuration) {
			mDuration = 0;
		}
		
		// Step added per tick: (90 - 10) / seconds, e.g. 80 / 180 ≈ 0.44 for a full recording, or
		// 8 for a 10-second playback.
		final float factor = (MAX_PROGRESS - MIN_PROGRESS) * 1.0f / (timestamp * 1.0f);
		mCountDownTimer = new CountDownTimer(timestamp * 1000, 1000) {
			
			float progress = MIN_PROGRESS;
			
			@Override
			public void onTick(long millisUntilFinished) {
				
				progress += factor;
				// Capped so float rounding can never push the bar past 90 before onFinish.
				if (progress >= MAX_PROGRESS) {
					progress = MAX_PROGRESS;
				}
				Log.v("tbp", "factor:" + factor + ", progress:" + progress);
				setProgress((int)progress);
				
				if (isInitDuration) {
					mDuration++;
				}
			}
			
			@Override
			public void onFinish() {
				
				if (isInitDuration) {
					mDuration++;
				}
				
				setProgress(MAX_PROGRESS);
				// The 200 ms delay leaves the full bar visible before finish() resets it.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 200);
				// Cleared right away, so a new recording or playback can start before the delayed
				// finish() runs.
				mCountDownTimer = null;
			}
		};
		mCountDownTimer.start();
	}
	
}
