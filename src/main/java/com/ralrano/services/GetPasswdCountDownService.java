/*
 * Runs one shared 60-second countdown that ticks each second and reports its progress to a single
 * observer. Commands arrive as intents whose flags hold one of the int constants; onHandleIntent
 * starts, restarts or cancels the timer, and the timer's callbacks push the remaining time and the
 * end signal through the observable. The timer, the observable and isCountDowning are static, so
 * they outlive each short-lived service instance; register with addObserver before sending a start
 * command to see every tick.
 */
package com.ralrano.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.CountDownTimer;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class GetPasswdCountDownService extends IntentService {
    private static final String TAG = GetPasswdCountDownService.class.getSimpleName();

    public static final int RESET_COUNTERS = 0;
    public static final int CANCEL_COUNT   = 1;
    public static final int PAUSE_COUNT    = 2;
    public static final int RESUME_COUNT   = 3;
    public static final int COUNTDOWN_END  = 4;
    public static final int COUNTDOWN_START = 5;

    private static GetPasswdCountDownService.CountDownObservable mObservable = new GetPasswdCountDownService.CountDownObservable();
    public static boolean isCountDowning    = false;
    private static MyCountDownTimer myCountDownTimer = null;
    private int COUNTDOWN_TIME = 60*1000;

    /**
     * 注册一个观察者
     * @param l
     */
    public static void addObserver(Observer l) {
        // Removes every existing observer before adding, so only the most recently registered
        // observer receives updates.
        if (mObservable != null) {
            WeakReference<Observer> weekObserver = new WeakReference<Observer>(l);
            Observer temObserver = weekObserver.get();
            if(mObservable != null) {
                mObservable.deleteObservers();
                mObservable.addObserver(temObserver);
            }
        }
    }

    public static void deleteObserver(Observer l) {
        if (mObservable != null) {
            WeakReference<Observer> weekObserver = new WeakReference<Observer>(l);
            Observer temObserver = weekObserver.get();
            if(mObservable != null) {
                mObservable.deleteObserver(temObserver);
            }
        }
    }

    /**
     * java.util.Observable delivers only when its changed flag is set, so notifyObservers sets it
     * on every call; without that each tick would be dropped.
     */
    public static class CountDownObservable extends Observable {
        @Override
        protected void setChanged() {
            super.setChanged();
        }

        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    }

    /**
     * 倒数计时器
     */
    private static class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            isCountDowning = false;
            if (mObservable != null) {
                // The end is sent as the Integer 4 while ticks are sent as Strings of the
                // remaining milliseconds, so observers tell them apart by the argument's type.
                mObservable.notifyObservers(COUNTDOWN_END);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            isCountDowning = true;
            if (mObservable != null) {
                mObservable.notifyObservers(String.valueOf(millisUntilFinished));
            }
        }

    }

    public GetPasswdCountDownService() {
        super(TAG);
        init();
    }

    public GetPasswdCountDownService(String name) {
        super(name);
        init();
    }

    private void init() {
        if (myCountDownTimer == null) {
            // Created once per process with 60000 ms total and a 1000 ms interval; later service
            // instances reuse this same timer.
            myCountDownTimer = new MyCountDownTimer(COUNTDOWN_TIME, 1000);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The command is read from the intent's flags, not from an extra, so senders set one of
        // the constants with setFlags.
        int key = intent.getFlags();
        switch(key) {
            // 重新设置Counter
            case RESET_COUNTERS:
                if (myCountDownTimer != null) {
                    myCountDownTimer.cancel();
                    isCountDowning = false;
                }
                if (myCountDownTimer == null) {
                    myCountDownTimer = new MyCountDownTimer(COUNTDOWN_TIME, 1000);
                }
                myCountDownTimer.start();
                break;
            // 结束Counter当前的值
            case CANCEL_COUNT:
                if (myCountDownTimer != null) {
                    // isCountDowning stays as it was here, so after a cancel mid-count
                    // COUNTDOWN_START is ignored until RESET_COUNTERS clears the flag.
                    myCountDownTimer.cancel();
                }
                break;
            // Counter开始倒数
            case COUNTDOWN_START:
                if (myCountDownTimer != null && !isCountDowning) {
                    myCountDownTimer.start();
                }
                break;
        }
    }
}
