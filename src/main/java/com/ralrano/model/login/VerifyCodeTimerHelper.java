/*
 * Keeps one process-wide holder for two 60-second resend countdowns, one for the quick-experience
 * page and one for the password page. It also holds the values those pages want back when
 * reopened. The holder and its timers outlive any activity, so each timer looks up its page
 * through that page's static listeners proxy on every event rather than keeping a reference. Each
 * timer has a running flag that blocks a second start until onFinish or the stop method clears it.
 */
package com.ralrano.model.login;

import android.os.CountDownTimer;

public class VerifyCodeTimerHelper {

	/**
	 * Created lazily by getInstance; the private constructor keeps this the only instance.
	 */
	private static VerifyCodeTimerHelper instance = null;
	private String mQuickPhoneNum;
	private String mQuickMaskCode;
	private String mFindPasswordMaskCode;
	
	private QuickExperienceVerifyCodeTimer mQuickExperienceTimer;
	private boolean mIsQuickExperienceTimerStart;
	private FindPasswordVerifyCodeTimer mFindPasswordTimer;
	private boolean mIsFindPasswordTimerStart;

	/**
	 * Checks twice, outside and inside the class lock, so most calls skip locking and two racing
	 * first calls still create only one instance.
	 */
	public static VerifyCodeTimerHelper getInstance() {
		if (null == instance) {
			synchronized (VerifyCodeTimerHelper.class) {
				if (null == instance) {
					instance = new VerifyCodeTimerHelper();
				}
			}
		}
		return instance;
	}
	
	private VerifyCodeTimerHelper() {}

	public String getQuickPhoneNum() {
		return mQuickPhoneNum;
	}
	public void setQuickPhoneNum(String quickPhoneNum) {
		this.mQuickPhoneNum = quickPhoneNum;
	}

	public String getQuickMaskCode() {
		return mQuickMaskCode;
	}
	public void setQuickMaskCode(String quickMaskCode) {
		this.mQuickMaskCode = quickMaskCode;
	}

	/**
	 * Ignored while a countdown runs, so a repeated success cannot restart it. A duration of 60 *
	 * 1000 ms with 1 * 1000 ms steps gives one tick per second. The timer's constructor fires
	 * onTimerStart before start() begins ticking.
	 */
	public void startQuickExperienceTimer() {
		if (!mIsQuickExperienceTimerStart) {
			mQuickExperienceTimer = new QuickExperienceVerifyCodeTimer(60 * 1000, 1 * 1000);
			mQuickExperienceTimer.start();
			mIsQuickExperienceTimerStart = true;
		}
	}
	/**
	 * Cancels the timer and drops it. Unlike onFinish, this also nulls the reference, so the
	 * getter returns null afterwards.
	 */
	public void stopQuickExperienceTimer() {
		if (null != mQuickExperienceTimer) {
			mQuickExperienceTimer.cancel();
		}
		mQuickExperienceTimer = null;
		mIsQuickExperienceTimerStart = false;
	}
	/**
	 * Still returns a finished timer after onFinish, because only stop clears the reference.
	 */
	public QuickExperienceVerifyCodeTimer getQuickExperienceVerifyCodeTimer() {
		return mQuickExperienceTimer;
	}
	public boolean isQuickExperienceTimerStart() {
		return mIsQuickExperienceTimerStart;
	}
	
	public String getFindPasswordMaskCode() {
		return mFindPasswordMaskCode;
	}
	public void setFindPasswordMaskCode(String maskCode) {
		this.mFindPasswordMaskCode = maskCode;
	}

	/**
	 * Same rules as startQuickExperienceTimer, applied to the password page's timer.
	 */
	public void startFindPasswordTimer() {
		if (!mIsFindPasswordTimerStart) {
			mFindPasswordTimer = new FindPasswordVerifyCodeTimer(60 * 1000, 1 * 1000);
			mFindPasswordTimer.start();
			mIsFindPasswordTimerStart = true;
		}
	}
	public void stopFindPasswordTimer() {
		if (null != mFindPasswordTimer) {
			mFindPasswordTimer.cancel();
		}
		mFindPasswordTimer = null;
		mIsFindPasswordTimerStart = false;
	}
	public FindPasswordVerifyCodeTimer getFindPasswordVerifyCodeTimer() {
		return mFindPasswordTimer;
	}
	public boolean isFindPasswordTimerStart() {
		return mIsFindPasswordTimerStart;
	}
	
	//********************************************************
	//                          Timer定时器
	//********************************************************

	class QuickExperienceVerifyCodeTimer extends CountDownTimer {
		public long hours;
		public long minutes;
		public long seconds;
		
		/**
		 * Notifies the registered page during construction, just before start() is called. A null
		 * callback means no page is registered, and the event is skipped.
		 */
		public QuickExperienceVerifyCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			
			VerifyCodeTimerCallback callback = (VerifyCodeTimerCallback) QuickExperiencePager.listeners.getListener();
			if (null != callback) {
				callback.onTimerStart();
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Splits the remaining time into whole hours, minutes and seconds by integer division;
			// for example, 59980 ms gives hours 0, minutes 0 and seconds 59. Only seconds reaches
			// the page. It is also kept in the field so a page opened mid-countdown can show it.
			hours = millisUntilFinished / (1000l * 60 * 60);
			minutes = (millisUntilFinished - (hours * 60 * 60 * 1000)) / (1000l * 60);
			seconds = (millisUntilFinished - ((hours * 60 * 60 * 1000) + ((minutes * 60 * 1000)))) / 1000l;
			
			VerifyCodeTimerCallback callback = (VerifyCodeTimerCallback) QuickExperiencePager.listeners.getListener();
			if (null != callback) {
				callback.onTimerTick(seconds);
			}
		}
		@Override
		public void onFinish() {
			// Clears the running flag before notifying, so the page's onTimerFinish and any later
			// start see the countdown as over.
			mIsQuickExperienceTimerStart = false;
			VerifyCodeTimerCallback callback = (VerifyCodeTimerCallback) QuickExperiencePager.listeners.getListener();
			if (null != callback) {
				callback.onTimerFinish();
			}
		}
	}
	
	/**
	 * Works like the quick-experience timer, but reports to the page registered in
	 * FindPasswordPager.listeners and clears mIsFindPasswordTimerStart when it ends.
	 */
	class FindPasswordVerifyCodeTimer extends CountDownTimer {
		public long hours;
		public long minutes;
		public long seconds;
		
		public FindPasswordVerifyCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			
			VerifyCodeTimerCallback callback = (VerifyCodeTimerCallback) FindPasswordPager.listeners.getListener();
			if (null != callback) {
				callback.onTimerStart();
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
			hours = millisUntilFinished / (1000l * 60 * 60);
			minutes = (millisUntilFinished - (hours * 60 * 60 * 1000)) / (1000l * 60);
			seconds = (millisUntilFinished - ((hours * 60 * 60 * 1000) + ((minutes * 60 * 1000)))) / 1000l;
			
			VerifyCodeTimerCallback callback = (VerifyCodeTimerCallback) FindPasswordPager.listeners.getListener();
			if (null != callback) {
				callback.onTimerTick(seconds);
			}
		}
		@Override
		public void onFinish() {
			mIsFindPasswordTimerStart = false;
			VerifyCodeTimerCallback callback = (VerifyCodeTimerCallback) FindPasswordPager.listeners.getListener();
			if (null != callback) {
				callback.onTimerFinish();
			}
		}
	}
}
