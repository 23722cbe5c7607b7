/*
 * Overlay controls for this package's VideoView. VideoView.setMediaController hands the player
 * over through setMediaPlayer, and taps on the video call show or hide. A Handler bound to the
 * constructing thread's Looper drives both the timed fade-out and the once-a-second progress
 * refresh. mShowing, mDragging and mDuration are the state shared by that handler, the seek bar
 * listener and the pause button. While the user drags, refreshes stop and the time label follows
 * the finger instead.
 */
package com.ralrano.model.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;

import io.vov.vitamio.utils.StringUtils;

/**
 * Play/pause button, seek bar and times for a VideoView, in the shape of Vitamio's widget
 * MediaController. It is placed inside the player screen's own layout; showing and hiding are
 * reported to the listeners so the screen can show or hide its other controls with it. It also holds
 * the button that switches the lesson from video to audio.
 */
public class MediaController extends FrameLayout {

    /**
     * In ms; each call to show restarts this countdown.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Message codes for mHandler: FADE_OUT hides the controls, and SHOW_PROGRESS refreshes the bar
     * and posts itself again while the controls show.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /** Type passed to OnAVSwitchListener: switch to the audio player. */
    private static final int SWITCH_TO_AUDIO = 1;

    /** Switches to audio; hidden until the screen knows an audio version exists. */
    public Button mAvSwitchBtn;

    private VideoView mPlayer;
    private ImageButton mPauseButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;
    /**
     * Mirrors the view's visibility and changes only in show and hide, which guard the listener
     * calls so each fires once per change.
     */
    private boolean mShowing;
    /**
     * True between touching and releasing the seek bar. setProgress leaves the bar alone then, so
     * the thumb is not pulled back under the finger.
     */
    private boolean mDragging;
    /**
     * Last duration read by setProgress. The seek listener uses it to turn the 0..1000 bar value
     * back into ms, and it does not seek while the value is 0 or -1.
     */
    private long mDuration;

    private OnShownListener mShownListener;
    private OnHiddenListener mHiddenListener;
    private OnAVSwitchListener mAvSwitchListener;

    public MediaController(Context context) {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.mediacontroller, this, true);
        initControllerView(root);
        // Starts hidden, matching the initial false of mShowing.
        setVisibility(View.GONE);
    }

    private void initControllerView(View v) {
        mPauseButton = (ImageButton) v.findViewById(io.vov.vitamio.R.id.mediacontroller_play_pause);
        mPauseButton.setOnClickListener(mPauseListener);

        mProgress = (SeekBar) v.findViewById(io.vov.vitamio.R.id.mediacontroller_seekbar);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // The bar works in thousandths of the duration, not ms, so any length fits; e.g. 30 s of a
        // 120 s video is 250.
        mProgress.setMax(1000);

        mEndTime = (TextView) v.findViewById(io.vov.vitamio.R.id.mediacontroller_time_total);
        mCurrentTime = (TextView) v.findViewById(io.vov.vitamio.R.id.mediacontroller_time_current);

        mAvSwitchBtn = (Button) v.findViewById(io.vov.vitamio.R.id.mediaplayer_switch);
        mAvSwitchBtn.setText(R.string.audio);
        mAvSwitchBtn.setVisibility(View.GONE);
        mAvSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 is the only value sent; without a listener the tap does nothing.
                if (mAvSwitchListener != null) {
                    mAvSwitchListener.OnAVSwitch(v, SWITCH_TO_AUDIO);
                }
            }
        });
    }

    /** Called by VideoView.setMediaController. */
    void setMediaPlayer(VideoView player) {
        mPlayer = player;
        updatePausePlay();
    }

    /** Shows the controls for three seconds. */
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    private void show(int timeout) {
        if (!mShowing) {
            if (mPauseButton != null) {
                mPauseButton.requestFocus();
            }
            setVisibility(View.VISIBLE);
            mShowing = true;
            if (mShownListener != null) {
                mShownListener.onShown();
            }
        }
        updatePausePlay();
        // Starts the refresh chain at once; the handler keeps posting it again while the controls
        // show.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // A timeout of 0 keeps the controls up until hide is called. Otherwise any pending
        // fade-out is replaced, so another show extends the time instead of adding a second
        // fade-out.
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeout);
        }
    }

    boolean isShowing() {
        return mShowing;
    }

    public void hide() {
        if (mShowing) {
            // Both pending messages are dropped so neither a refresh nor a late fade-out runs
            // while the controls are hidden.
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.removeMessages(FADE_OUT);
            setVisibility(View.GONE);
            mShowing = false;
            if (mHiddenListener != null) {
                mHiddenListener.onHidden();
            }
        }
    }

    public void setOnShownListener(OnShownListener l) {
        mShownListener = l;
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        mHiddenListener = l;
    }

    public void setOnExtralAvSwitchListener(OnAVSwitchListener l) {
        mAvSwitchListener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The inner buttons are disabled along with the view; VideoView enables the controller
        // only once the player is prepared.
        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
        }
        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /** Shows the pause icon while playing and the play icon otherwise. */
    void updatePausePlay() {
        // Before setMediaPlayer there is no player to ask, so the icon is left as it is.
        if (mPauseButton == null || mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPauseButton.setImageResource(io.vov.vitamio.R.drawable.mediacontroller_pause);
        } else {
            mPauseButton.setImageResource(io.vov.vitamio.R.drawable.mediacontroller_play);
        }
    }

    /**
     * Only reached from mPauseListener, which has already checked mPlayer for null.
     */
    private void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    /** Moves the seek bar and the times to the player's position; returns the position. */
    private long setProgress() {
        // With no player the 0 makes the handler's next refresh a full second away.
        if (mPlayer == null || mDragging) {
            return 0;
        }
        long position = mPlayer.getCurrentPosition();
        long duration = mPlayer.getDuration();
        if (duration > 0) {
            // The 1000L factor keeps the product a long, and an unknown duration (-1 from
            // VideoView) leaves the bar where it was.
            mProgress.setProgress((int) (1000L * position / duration));
        }
        // The buffer percentage is scaled to the bar's 0..1000 range, e.g. 45% becomes 450.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mDuration = duration;
        if (mEndTime != null) {
            // VideoView reports -1 before preparing; clamping shows zero instead of a negative
            // time.
            mEndTime.setText(StringUtils.generateTime(Math.max(duration, 0)));
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(StringUtils.generateTime(position));
        }
        return position;
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    long pos = setProgress();
                    // The chain stops while dragging or hidden; show and onStopTrackingTouch start
                    // it again.
                    if (!mDragging && mShowing) {
                        // Next update on the next whole second of play time.
                        msg = obtainMessage(SHOW_PROGRESS);
                        // For example, at 12345 ms the delay is 655 ms, so the shown seconds
                        // change just as play time reaches 13000 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        updatePausePlay();
                    }
                    break;
            }
        }
    };

    private final View.OnClickListener mPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            doPauseResume();
            show(DEFAULT_TIMEOUT);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // show(3600000) keeps the controls up for an hour, in practice until the finger lifts
            // and onStopTrackingTouch sets the normal timeout again. Pending refreshes are dropped
            // for the length of the drag.
            mDragging = true;
            show(3600000);
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only drags by the user update the label, and only with a known duration; e.g. bar
            // value 500 of a 120000 ms video shows 60000 ms.
            if (!fromUser || mDuration <= 0) {
                return;
            }
            long newposition = (mDuration * progress) / 1000;
            if (mCurrentTime != null) {
                mCurrentTime.setText(StringUtils.generateTime(newposition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (mPlayer != null && mDuration > 0) {
                // Uses the same thousandths-to-ms mapping as onProgressChanged; the seek happens
                // once, on release, not during the drag.
                mPlayer.seekTo((mDuration * bar.getProgress()) / 1000);
            }
            mDragging = false;
            show(DEFAULT_TIMEOUT);
            mHandler.removeMessages(SHOW_PROGRESS);
            // Refreshes resume one second after release, and removing first leaves a single
            // pending refresh.
            mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        }
    };

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    /** The switch button was pressed; type tells what to switch to (1: audio). */
    public interface OnAVSwitchListener {
        void OnAVSwitch(View v, int type);
    }
}
