/*
 * Stand-in for the Vitamio player SDK's io.vov.vitamio.MediaPlayer: a thin wrapper around the
 * platform's android.media.MediaPlayer, so that the player's listener types, info codes and
 * setPlaybackSpeed keep Vitamio's shape. Whoever owns the platform player (the video view) wraps it
 * and passes the wrapper to these listeners.
 */
package io.vov.vitamio;

import android.media.PlaybackParams;
import android.os.Build;

public class MediaPlayer {

    /** Info code: playback paused to fill the buffer. */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    /** Info code: buffering finished, playback can go on. */
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    /** Info code: the download rate changed; extra is the rate in kb/s. */
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

    private final android.media.MediaPlayer mPlayer;

    public MediaPlayer(android.media.MediaPlayer player) {
        mPlayer = player;
    }

    /**
     * Sets the playback speed (1.0f is normal). Needs Android 6.0; on older systems the speed stays
     * normal. Unlike the platform call, it does not start a paused player.
     */
    public void setPlaybackSpeed(float speed) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        PlaybackParams params = mPlayer.getPlaybackParams();
        if (params == null) {
            params = new PlaybackParams();
        }
        if (params.getSpeed() == speed) {
            return;
        }
        boolean playing = mPlayer.isPlaying();
        mPlayer.setPlaybackParams(params.setSpeed(speed));
        if (!playing) {
            mPlayer.pause();
        }
    }

    /** Buffering progress of a network stream. */
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    /** Playback reached the end. */
    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    /** Information or warning during playback; what is one of the MEDIA_INFO_ codes. */
    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    /** The media is ready to play. */
    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }
}
