/*
 * Wraps one android.media.MediaPlayer at a time behind the Vitamio-style calls the player screen
 * uses. setVideoPath opens a new player through openVideo and prepares it asynchronously.
 * mCurrentState follows what the player has done and mTargetState what the caller asked for, so a
 * start() before preparation runs in the prepared callback. The SurfaceHolder callback attaches
 * and detaches the picture independently of the player, and size callbacks drive setVideoLayout.
 * Platform callbacks reach the screen's Vitamio-typed listeners unless isActivityDestroy is set.
 */
package com.ralrano.model.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import io.vov.vitamio.MediaPlayer;

/**
 * Video surface of the player screen, in the shape of Vitamio's widget VideoView but playing through
 * the platform's android.media.MediaPlayer. Listeners get the platform player wrapped in
 * io.vov.vitamio.MediaPlayer.
 */
public class VideoView extends SurfaceView {

    private static final String TAG = VideoView.class.getSimpleName();

    /** Video at its own size when it fits the window, otherwise scaled like VIDEO_LAYOUT_SCALE. */
    public static final int VIDEO_LAYOUT_ORIGIN = 0;
    /** Video scaled to fit the window, keeping the aspect ratio. */
    public static final int VIDEO_LAYOUT_SCALE = 1;
    /** Video stretched over the whole window. */
    public static final int VIDEO_LAYOUT_STRETCH = 2;
    /** Video scaled to cover the whole window, keeping the aspect ratio (edges are cut). */
    public static final int VIDEO_LAYOUT_ZOOM = 3;

    /**
     * Values of mCurrentState and mTargetState, following the platform player's own states.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Set by the player screen just before its final stopPlayback: from then on the view no longer
     * calls back into the screen or shows messages for it.
     */
    public boolean isActivityDestroy = false;

    private String mPath;
    private android.media.MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    /**
     * The state the platform player has actually reached, as last set here.
     */
    private int mCurrentState = STATE_IDLE;
    /**
     * The state the caller last asked for. It survives release(false), so a start() called while
     * preparing still takes effect in onPrepared.
     */
    private int mTargetState = STATE_IDLE;
    /**
     * Cached length in ms; -1 means not read yet or not prepared.
     */
    private long mDuration = -1;
    /**
     * Video size in pixels, 0 until onPrepared or a size change reports it; setVideoLayout waits
     * until both sides are non-zero.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Last percent from the buffering callback, read by the controller for its secondary progress.
     */
    private int mCurrentBufferPercentage;
    private int mVideoLayout = VIDEO_LAYOUT_SCALE;
    /**
     * 0, or anything up to 0.01, means the video's own width/height ratio is used.
     */
    private float mAspectRatio = 0;

    private MediaController mMediaController;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    public VideoView(Context context) {
        super(context);
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView();
    }

    private void initVideoView() {
        // The surface callback lets the picture be attached whenever the surface appears, before
        // or after the player.
        getHolder().addCallback(mSHCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Plays the file path or URL. The player is opened at once; the picture is attached as soon as
     * the surface exists, so preparing does not wait for the layout.
     */
    public void setVideoPath(String path) {
        mPath = path;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (mPath == null) {
            return;
        }
        // Any earlier player is reset and released first; false keeps mTargetState, so a start
        // requested before this call still applies.
        release(false);
        try {
            // Per-video values are cleared so the new player's length and buffer level are read
            // fresh.
            mDuration = -1;
            mCurrentBufferPercentage = 0;
            mMediaPlayer = new android.media.MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setDataSource(mPath);
            // If the surface does not exist yet, surfaceCreated attaches it later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once; mPreparedListener runs when the player is ready, or
            // mErrorListener on failure.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
            // The controller is bound again and left disabled, since PREPARING is not a playback
            // state.
            attachMediaController();
        } catch (Exception e) {
            Log.e(TAG, "Unable to open content: " + mPath, e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Handled the same way as a player error: state ERROR, controls hidden and the error
            // toast unless isActivityDestroy is set.
            mErrorListener.onError(mMediaPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setMediaController(MediaController controller) {
        // The old controller is hidden before it is replaced so it does not stay on screen.
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            // Disabled until prepared so the bar and button cannot act on a player that cannot
            // start or seek yet.
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * Sizes the view for the video. layout is one of the VIDEO_LAYOUT_ constants (any other value
     * scales like VIDEO_LAYOUT_SCALE); aspectRatio is width/height, or 0 for the video's own ratio.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
        mVideoLayout = layout;
        mAspectRatio = aspectRatio;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null || mVideoWidth == 0 || mVideoHeight == 0) {
            // Applied again once the video size is known.
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int windowWidth = dm.widthPixels;
        int windowHeight = dm.heightPixels;
        // Both ratios are width/height, e.g. a 1080x1920 portrait window gives 0.5625 and a 16:9
        // video gives 1.778.
        float windowRatio = windowWidth / (float) windowHeight;
        float videoRatio = aspectRatio <= 0.01f ? mVideoWidth / (float) mVideoHeight : aspectRatio;
        // ORIGIN keeps the video's pixel height and takes the width from the ratio, e.g. 640x360
        // in a 1080x1920 window stays 640x360. A video as large as the window falls through to the
        // SCALE branch.
        if (layout == VIDEO_LAYOUT_ORIGIN && mVideoWidth < windowWidth && mVideoHeight < windowHeight) {
            lp.width = (int) (mVideoHeight * videoRatio);
            lp.height = mVideoHeight;
        } else if (layout == VIDEO_LAYOUT_ZOOM) {
            // ZOOM matches the side whose ratio is smaller and lets the other overflow, e.g. 16:9
            // in a 1080x1920 window becomes 3413x1920, cut at the sides.
            lp.width = windowRatio > videoRatio ? windowWidth : (int) (videoRatio * windowHeight);
            lp.height = windowRatio < videoRatio ? windowHeight : (int) (windowWidth / videoRatio);
        } else {
            // SCALE fits inside the window, e.g. 16:9 in 1080x1920 becomes 1080x607; STRETCH takes
            // both window sides and ignores the ratio.
            boolean full = layout == VIDEO_LAYOUT_STRETCH;
            lp.width = (full || windowRatio < videoRatio) ? windowWidth : (int) (videoRatio * windowHeight);
            lp.height = (full || windowRatio > videoRatio) ? windowHeight : (int) (windowWidth / videoRatio);
        }
        setLayoutParams(lp);
        // The surface buffer keeps the video's own size and is scaled to the view's layout size
        // when drawn.
        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void start() {
        // Before preparation only the target is recorded; onPrepared calls start again once the
        // player can play.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
        if (mMediaController != null) {
            mMediaController.updatePausePlay();
        }
    }

    public void pause() {
        // Acts only on a player that is actually playing. The target is recorded either way, so a
        // pause during preparation keeps the video from starting.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
        if (mMediaController != null) {
            mMediaController.updatePausePlay();
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /** Length in ms, or -1 while the video is not prepared. */
    public long getDuration() {
        if (isInPlaybackState()) {
            // A positive length is cached after the first read; 0 or -1 from the player is asked
            // for again on the next call.
            if (mDuration > 0) {
                return mDuration;
            }
            mDuration = mMediaPlayer.getDuration();
            return mDuration;
        }
        // Outside a playback state the cache is cleared, so a new video never reports the old
        // one's length.
        mDuration = -1;
        return mDuration;
    }

    /** Position in ms, 0 while the video is not prepared. */
    public long getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(long msec) {
        if (isInPlaybackState()) {
            // The platform player takes an int; calls made before preparation are dropped, not
            // remembered.
            mMediaPlayer.seekTo((int) msec);
        }
    }

    /** Stops and releases the player; setVideoPath is needed to play again. */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            try {
                // stop throws IllegalStateException in states where stopping is not allowed; it is
                // caught so release below still runs.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop in state " + mCurrentState, e);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    int getBufferPercentage() {
        // Returns 0 once the player is released, so the controller's buffer bar empties.
        return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a finger going down toggles the controls, and only once playback is possible. true
        // is returned for every event so the whole gesture stays with this view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mMediaController != null) {
            toggleMediaControlsVisiblity();
        }
        return true;
    }

    private void toggleMediaControlsVisiblity() {
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        } else {
            mMediaController.show();
        }
    }

    private MediaPlayer wrap(android.media.MediaPlayer mp) {
        // A new wrapper is built on every callback, so listeners get a different object each time
        // around the same platform player.
        return new MediaPlayer(mp);
    }

    private final android.media.MediaPlayer.OnPreparedListener mPreparedListener = new android.media.MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(android.media.MediaPlayer mp) {
            // The size is read before the listener runs and before the layout, so both see the
            // real video size.
            mCurrentState = STATE_PREPARED;
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(wrap(mp));
            }
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                setVideoLayout(mVideoLayout, mAspectRatio);
            }
            // A start() asked for while preparing happens now, and the controls are shown with it.
            if (mTargetState == STATE_PLAYING) {
                start();
                if (mMediaController != null) {
                    mMediaController.show();
                }
            }
            // Vitamio reports the end of its first buffering once the stream is ready; the screen
            // starts playback and hides its loading view on it, so the same is reported here.
            if (mOnInfoListener != null && mMediaPlayer == mp) {
                // The mMediaPlayer == mp test skips this when the calls above have already
                // replaced or released the player.
                mOnInfoListener.onInfo(wrap(mp), MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            }
        }
    };

    private final android.media.MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new android.media.MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
            // The size can change during playback, and the layout is applied again each time both
            // sides are known.
            mVideoWidth = width;
            mVideoHeight = height;
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                setVideoLayout(mVideoLayout, mAspectRatio);
            }
        }
    };

    private final android.media.MediaPlayer.OnCompletionListener mCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(android.media.MediaPlayer mp) {
            // The state is updated before the isActivityDestroy check, so it stays right even when
            // nothing is reported.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (isActivityDestroy) {
                return;
            }
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(wrap(mp));
            }
        }
    };

    private final android.media.MediaPlayer.OnErrorListener mErrorListener = new android.media.MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "Error: " + what + "," + extra);
            // Returning true below marks the error as handled, so the platform does not also call
            // the completion listener.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (!isActivityDestroy) {
                if (mMediaController != null) {
                    mMediaController.hide();
                }
                Toast.makeText(getContext().getApplicationContext(), io.vov.vitamio.R.string.video_player_worn,
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    private final android.media.MediaPlayer.OnInfoListener mInfoListener = new android.media.MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
            // Forwarded only while the screen is alive; returning true tells the platform the info
            // was handled.
            if (mOnInfoListener != null && !isActivityDestroy) {
                mOnInfoListener.onInfo(wrap(mp), what, extra);
            }
            return true;
        }
    };

    private final android.media.MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new android.media.MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
            // Stored even when isActivityDestroy is set, so getBufferPercentage stays current.
            mCurrentBufferPercentage = percent;
            if (mOnBufferingUpdateListener != null && !isActivityDestroy) {
                mOnBufferingUpdateListener.onBufferingUpdate(wrap(mp), percent);
            }
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A player opened before the surface existed gets its display here.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Only the holder is refreshed; the layout follows the video size, not the surface
            // size.
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so that a player opened while the surface is gone gets no dead holder; the
            // controls are hidden along with the picture.
            mSurfaceHolder = null;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if (mMediaPlayer != null) {
                // The player is kept (the screen pauses it in onPause); only the picture goes.
                mMediaPlayer.setDisplay(null);
            }
        }
    };
}
