/*
 * Streams audio from one URL through a single MediaPlayer and mirrors its position onto a SeekBar.
 * playNet resets the player, sets the source and listeners, and prepares asynchronously.
 * MyPreparedListener then seeks and starts, so play, replay and callIsDown all pass through it. A
 * Timer ticks every 900 ms on its own thread and posts to handleProgress, which converts the
 * position to SeekBar units and calls PlayChanged.onUpdatePlayTime. release must come last: it
 * cancels the timer and nulls the player, after which the null checks make the other calls return
 * early.
 */
package com.ralrano.model.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener
		, MediaPlayer.OnCompletionListener {
	public MediaPlayer mediaPlayer;              //音频播放器
	private String videoUrl;
	private SeekBar skbProgress ; // 音频播放进度条
	/**
	 * Position in milliseconds saved by callIsComing and used by callIsDown; zero means there is
	 * nothing to resume.
	 */
	private int playPosition ;      // 音频播放
	/**
	 * Cached track length in milliseconds; it stays zero until getDuration reads it while playing,
	 * and the progress divisions below are guarded on it being positive.
	 */
	private int duration;
	private PlayChanged mPlayChanged;
	private Timer mTimer = new Timer();
	
	/**
	 * Runs on the Timer thread, so it only posts a message; the SeekBar is touched in
	 * handleProgress.
	 */
	TimerTask mTimerTask = new TimerTask() {

		@Override
		public void run() {
			
			if (mediaPlayer == null || !isPlaying())
				return;
			handleProgress.sendMessageAtFrontOfQueue(handleProgress.obtainMessage(0));

		}
	};
	private boolean pause;

	/**
	 * Bound to the looper of the thread that constructs this player, so progress updates run there
	 * rather than on the Timer thread.
	 */
	Handler handleProgress = new Handler() {
		public void handleMessage(Message msg) {
			if (mediaPlayer == null)
				return;
			int position = mediaPlayer.getCurrentPosition();
			if(getDuration()>0){
				// Maps milliseconds to SeekBar units, e.g. max 100, position 30000 and duration
				// 120000 give 25.
				int pos = (int)( skbProgress.getMax()*((float)position /duration));
				Log.v("tbp", "skbProgress:"+pos);
				skbProgress.setProgress(pos);
				if(mPlayChanged != null) mPlayChanged.onUpdatePlayTime();
			}
		}
	};
	
	public AudioPlayer(Context context, String videoUrl, SeekBar seekbar) {
		super();
		
		skbProgress = seekbar;
		this.videoUrl = videoUrl;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); //设置多媒体流类型
		Log.v("tbp", "online url:"+videoUrl);
		// The progress task fires every 900 ms from the start and keeps running until
		// release(); it skips its work while nothing plays.
		mTimer.schedule(mTimerTask, 0, 900);

		

	}

	/**
	 * Remembers where playback was, then stops; a stopped player needs playNet's reset and prepare
	 * before it can play again.
	 */
	public void callIsComing() {
		if(isPlaying()){
			playPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.stop();
		}
	}

	public void callIsDown() {
		Log.v("tbp", "phone finished");
		// Resumes only when callIsComing saved a nonzero position, then clears it so a second call
		// does nothing.
		if (playPosition > 0) {
			playNet(playPosition);
			playPosition = 0;
		}

	}
	
	public void play(int millis){
		playNet(millis);
	}
	
	public void replay(){
		if(isPlaying())
			mediaPlayer.seekTo(0);
		else
			playNet(0);
	}
	/**
	 * Toggles: pauses when playing, and resumes only if this method paused it. It returns the new
	 * paused flag and does nothing when neither case applies.
	 */
	public boolean pause(){
		if(isPlaying()){
			mediaPlayer.pause();
			if(mPlayChanged!=null)
				mPlayChanged.onPlayPause();
			pause = true;
		}else{
			if(pause){
				mediaPlayer.start();
				pause = false;
			}
		}
		return pause;
	} 
	public void stop(){
		if(mediaPlayer!=null&&isPlaying()){
			mediaPlayer.stop();;
			if(mPlayChanged!=null)
				mPlayChanged.onPlayStop();
		}
		
	}

	/**
	 * 通过onPrepared播放
	 */
	private final class MyPreparedListener implements MediaPlayer.OnPreparedListener {
		/**
		 * Shadows the outer field so each prepare carries its own start offset.
		 */
		private int playPosition;

		public MyPreparedListener(int playPosition) {
			this.playPosition = playPosition;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.v("tbp", "on prepared");
			// Seeks before starting so playback begins at the offset; zero starts from the
			// beginning.
			if (playPosition > 0) {
				mediaPlayer.seekTo(playPosition);
			}
			try {
				mediaPlayer.start();
				if(mPlayChanged!=null)
					mPlayChanged.onPlayStart();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * playNet installs an anonymous completion listener instead, so this one only logs if it is
	 * registered elsewhere.
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		Log.e("mediaPlayer", "onCompletion");
		

	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int bufferingProgress) {
		skbProgress.setSecondaryProgress(bufferingProgress);
		if(getDuration() > 0 ){
			// Integer arithmetic multiplies before dividing so the result is not truncated to
			// zero; it uses the same scale as handleProgress.
			int currentProgress = skbProgress.getMax()
					* mediaPlayer.getCurrentPosition() / duration;
			Log.e(currentProgress + "% play", bufferingProgress + "% buffer");
		}
	
	}

	private void playNet(int playPosition){
		try {
			// a stopped or already prepared player must be reset before a new data source
			mediaPlayer.reset();
			mediaPlayer.setDataSource(videoUrl);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(new MyPreparedListener(playPosition));
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0) {
					if(mPlayChanged!=null)
						mPlayChanged.onPlayCompletion();
					
				}
			});
			mediaPlayer.prepareAsync();
	
		} catch (Exception e) {
			e.printStackTrace();
			if(mPlayChanged!=null)
				mPlayChanged.onError();
		}


	}

	/**
	 * Callback target for all player events; it may stay null, and every call site checks for
	 * that.
	 */
	public void setmPlayChanged(PlayChanged mPlayChanged) {
		this.mPlayChanged = mPlayChanged;
	}

	/**
	 * Cancelling the timer first stops further ticks; nulling the player makes later isPlaying and
	 * getDuration calls return false and the cached value.
	 */
	public void release(){
		mTimer.cancel();
		if(mediaPlayer != null){
			try {
				if(mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	public int getDuration(){
		// Reads the length once, and only while playing, since before preparation there is none;
		// later calls return the cached value.
		if(duration == 0){
			try {
				if(mediaPlayer!=null&isPlaying())
					duration = mediaPlayer.getDuration();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			return duration;
	}
	
	public boolean isPlaying(){
		boolean isPlay = false;
		if(mediaPlayer!=null){
			try {
				isPlay = mediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			
		}
		return isPlay;
	}
	
public interface PlayChanged{
		/** 开始播放 */
		public void onPlayStart();
		
		/** 结束播放 */
		public void onPlayCompletion();
		
		/** 播放暂停 */
		public void onPlayPause();
		
		/** 播放停止 */
		public void onPlayStop();
		
		/** 定时更新 */
		public void onUpdatePlayTime();
		
		
		public void onError();
	}
}
