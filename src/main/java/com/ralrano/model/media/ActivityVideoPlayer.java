/*
 * Plays a local file or a network address in a VideoView driven by a custom MediaController, and
 * reports how much of the video was watched back to the server. onCreate reads the launch extras
 * into fields, builds the views, and then resolves the address: local files are decrypted if
 * needed, and network addresses are either probed on background threads or looked up through a
 * transcode-status request, with every route ending in callToPlay, which may first offer to resume
 * from a saved position. Background probes and the progress timer only post messages to myHandler,
 * so all view changes run on the main thread. A watched percentage is computed from position over
 * duration, on a timer and again in onPause, and is sent either to a course-section service or to
 * the user-task endpoint. On completion or destroy, resetVideoStatus stops playback, encrypts a
 * decrypted local file again and cancels the timer.
 */
package com.ralrano.model.media;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.openclass.SBCourseCatalogFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SeekBarnew;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.share.ShareModel;
import ralrano.core.utils.EncryptUtil;
import ralrano.core.utils.Trace;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity hosts the player and is also its info, buffering, click and controller-visibility
 * listener, so those callbacks all land in the methods below.
 */
@SuppressLint("HandlerLeak")
public class ActivityVideoPlayer extends BaseActivity implements MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, View.OnClickListener,
        MediaController.OnHiddenListener, MediaController.OnShownListener {

    /**
     * Used both as the log tag and as the key handed to AppConfig.getRequestHelper.
     */
    private final String TAG = ActivityVideoPlayer.class.getSimpleName();
    /**
     * Device model string read once; checkUrl compares it against one model to choose a different
     * address suffix.
     */
    private final String DEVICE_MODEL = new Build().MODEL;
    /**
     * Message codes for myHandler: HIDE_CONTROLER is posted with a delay after volume keys, and
     * UPDATE_RATIO is posted by the timer task.
     */
    private final int HIDE_CONTROLER = 1;
    private final int UPDATE_RATIO = 2;
    /**
     * GKPM3U8_* codes are sent by the address probe, MP3_* codes by the audio-variant probe; both
     * probes run on their own threads.
     */
    public final int GKPM3U8_ENABLE = 3;
    public final int GKPM3U8_DISABLE = 4;
    public final int MP3_ENABLE = 5;
    public final int MP3_DISABLE = 6;
    /**
     * Delay in milliseconds before a posted HIDE_CONTROLER message hides the controller.
     */
    final private int TIME = 4000;
    private VolleyRequestHelper mRequestHelper;
    private AlertDialog dialognew;
    private VideoView mVideoView;
    private ImageView goBack;
    private ImageView fullScreenImv;   //全屏   窗口模式切换
    private TextView realName;
    private TextView title;//视频标题
    private MediaController mMediaController;
    /**
     * Resume position in milliseconds read from the video preferences under mSaveKey; it is set to
     * -1 when the user chooses to restart.
     */
    private long mSeekToTime;
    /**
     * Percentage already recorded for this task, taken from the launch extras; submissions never
     * send a value below it.
     */
    private int currentRatio = 0;
    /**
     * Latest computed percentage, from the timer tick or from onPause.
     */
    private int updateRatio = 0;
    /**
     * Value actually sent; it is a field, so the response callbacks read whatever it holds when
     * the reply arrives.
     */
    private int submitRatio = 0;
    private String videoUrl;
    private String playType;
    private String taskId;
    private ImageView shareBtn;
    /**
     * Preference key for the resume position: user id, domain, user task id and address joined
     * together, built before userTaskId is trimmed.
     */
    private String mSaveKey;
    private String userTaskId;
    /**
     * When true, the progress timer is scheduled after preparation and onPause submits a ratio.
     */
    private boolean updateRatioAble = false;
    private boolean mIsFireTask;
    /**
     * Defaults to true; a local file is decrypted before playing and encrypted again in
     * resetVideoStatus.
     */
    private boolean shouldEncryptVideo;
    private PopupWindow pw;
    /**
     * True while the resume dialog is waiting for a choice; onInfo reads it at buffering end.
     */
    private boolean playWiat;
    private LinearLayout playerCoverLay;
    private RelativeLayout titlelay;
    private LinearLayout bufferLayout;
    private TextView downloadRateView;
    private TextView loadRateView;
    private LinearLayout mControlLayout;
    private SeekBarnew _seekBarVolume = null;
    private int mMaxVolume;
    private LinearLayout volumeControlLay;
    private AudioManager mAudioManager;
    /**
     * Mirrors the music stream volume; volume keys and the seek bar both update it.
     */
    private int currentVolume = 0;
    private boolean isFullScreen = true;
    /**
     * Gates showing the volume panel on a key press; only volume up clears it, so volume down
     * keeps showing the panel until an up press.
     */
    private boolean isSoundShow = true;
    /**
     * When true, updateVolume writes 0 to the stream instead of the requested level.
     */
    private boolean isSilent = false;
    private boolean shareable = false;
    private ShareModel shareModel = null;
    private Bundle bundle = null;
    /**
     * Set by the completion listener so onPause reports 100 instead of measuring the position.
     */
    private boolean isPlayEnd = false;
    private String noticeId;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private Timer timer;
    /**
     * Static and public, so the result of the last mp3 probe outlives this instance; the probe
     * thread writes it before posting its message.
     */
    public static boolean mIsHasMP3 = false;
    /**
     * Built during field initialisation on the main thread, so handleMessage runs on the main
     * looper; this is what lets the timer and probe threads change views safely.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HIDE_CONTROLER:
                    mMediaController.hide();
                    break;
                case UPDATE_RATIO:
                    updateRato();
                    break;
                // Both probe outcomes play videoUrl unchanged, so the probe only delays the start
                // until the address has been tried.
                case GKPM3U8_ENABLE:
                    callToPlay(videoUrl);
                    break;
                case GKPM3U8_DISABLE:
                    callToPlay(videoUrl);
                    break;
                // An mp3 variant exists: show the audio/video switch button, except in the EDUQX
                // package where it stays hidden.
                case MP3_ENABLE:
                    if (mMediaController.mAvSwitchBtn != null) {
                        if (AppConfig.EDUQX_PACKAGE.equals(AppConfig.getPackage())) {
                            mMediaController.mAvSwitchBtn.setVisibility(View.GONE);
                        } else {
                            mMediaController.mAvSwitchBtn.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case MP3_DISABLE:
                    if (mMediaController.mAvSwitchBtn != null) {
                        mMediaController.mAvSwitchBtn.setVisibility(View.GONE);
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queried before the layout is set; the returned value is not used.
        Vitamio.isInitialized(this);
        setContentView(R.layout.activity_video_play);
        // Order matters: initUI reads shareable set by initData, and initMediaUri needs videoUrl
        // plus the views built by initUI.
        initData();
        initUI();
        initMediaUri();
    }

    private void initData() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // A daemon timer, so its thread does not keep the process alive; resetVideoStatus cancels
        // it.
        timer = new Timer(true);
        bundle = this.getIntent().getExtras();

        if (bundle != null) {
            videoUrl = bundle.getString("video_url");
            GeneralTools.dazhi("视频地址----" + videoUrl);
            playType = bundle.getString("play_type");
            taskId = bundle.getString("task_id");
            mIsFireTask = bundle.getBoolean("task_is_fire");
            userTaskId = bundle.getString("user_task_id");
            currentRatio = bundle.getInt("current_ratio");
            updateRatioAble = bundle.getBoolean("update_ratio_able", false);
            // Defaults to true when the extra is absent.
            shouldEncryptVideo = bundle.getBoolean("should_encrypt_video", true);
            shareable = bundle.getBoolean("share_able");
            noticeId = bundle.getString("notice_id");
            shareModel = (ShareModel) bundle.getSerializable("share_entity");
            String uid = Preferences.getString("u_id", "");
            String domain = AppConfig.getDomain();
            // For these two packages the ".gkpm3u8" extension is swapped for ".m3u8" before the
            // key is built, e.g. "a.gkpm3u8" becomes "a.m3u8", so the resume position is stored
            // under the rewritten address.
            if (AppConfig.getPackage().equals(AppConfig.LZ_PACKAGE)
                    || AppConfig.getPackage().equals(AppConfig.ZJ_PACKAGE)) {
                videoUrl = videoUrl.replace(".gkpm3u8", ".m3u8");
            }

            // Built from the untrimmed userTaskId, so an id with a semicolon keeps its full form
            // inside the key.
            mSaveKey = uid + domain + userTaskId + videoUrl;

            try {
                // Only the second segment is kept: "12;34" becomes "34". An id such as "12;"
                // splits into one part, the index throws, the catch prints it and the id stays
                // unchanged.
                if (!GeneralTools.isEmpty(userTaskId) && userTaskId.contains(";")) {
                    userTaskId = userTaskId.split(";")[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initMediaUri() {
        // An empty or blank address shows a toast and closes the activity without trying to play.
        if ("".equals(videoUrl.toString().trim())) {
            Toast.makeText(getApplicationContext(), io.vov.vitamio.R.string.video_player_worn, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            checkUrl();
        }
    }

    private void checkUrl() {
        // The mp3 probe runs for every play type, in parallel with the steps below; its answer
        // only toggles the switch button.
        isUrlAvailableMp3(videoUrl + ".mp3", myHandler);
        // Local files are decrypted once and the status is recorded, so reopening the same file
        // does not decrypt it again.
        if ("local".equals(playType)) {
            Log.v("sample", "play local video");
            if (shouldEncryptVideo && !TextUtils.isEmpty(videoUrl)) {
                boolean hasDecrypt = GeneralTools.hasDecrypted(this, videoUrl);
                if (!hasDecrypt) {
                    EncryptUtil.decryptVideo(videoUrl);
                    GeneralTools.setDecryptedStatus(this, videoUrl, true);
                }
            }
            callToPlay(videoUrl);
        } else if ("network".equals(playType)) {
            // With no network a one-button dialog is shown and confirming it closes the activity;
            // nothing is played.
            if (!GeneralTools.isNetworkConnected()) {
                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.common_network_disable);
                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.create().show();
            } else if ("Lenovo K900".equals(DEVICE_MODEL)) {
                if (videoUrl != null && videoUrl.toLowerCase().endsWith(".mp4")) {
                    callToPlay(videoUrl + ".gkpmp4");
                } else {
                    callToPlay(videoUrl);
                }
            } else if (AppConfig.EDUQX_PACKAGE.equals(AppConfig.getPackage())) {
                checkVideoTranscodeStatus(videoUrl);
            } else if (videoUrl.equals("http://cdn.example/sample.mp4")) {
                callToPlay(videoUrl);
            } else {
                // Every other network address is probed first; playback starts from myHandler when
                // the probe answers.
                isUrlAvailable(videoUrl, myHandler);
            }
        }
    }

    /**
     * Looks up a transcoded copy of the address. A usable answer plays res_domain followed
     * directly by the key of the second entry in detail.items, so a domain D and key K play "DK";
     * a missing detail, fewer than two items, an empty key or domain, or any request error falls
     * back to probing the original address.
     */
    private void checkVideoTranscodeStatus(final String videoUrl) {
        Log.v("tbp", "check video url:" + videoUrl);
        // Only shows a toast and finishes; the method carries on and still issues the request
        // below.
        if (GeneralTools.isEmpty(videoUrl)) {
            Toast.makeText(getApplicationContext(), io.vov.vitamio.R.string.video_player_worn, Toast.LENGTH_SHORT).show();
            finish();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("tbp", "check video res:" + response);
                if (response != null && response.optJSONObject("detail") != null) {
                    JSONObject detailObj = response.optJSONObject("detail");
                    JSONArray items = detailObj.optJSONArray("items");
                    // The first entry of items is not used; at least two entries are required
                    // before the second is read.
                    if (items != null && items.length() >= 2) {
                        String videoKey = items.optJSONObject(1).optString("key");
                        String videoDomain = detailObj.optString("res_domain");
                        if (GeneralTools.isEmpty(videoKey) || GeneralTools.isEmpty(videoDomain)) {
                            isUrlAvailable(videoUrl, myHandler);
                        } else {
                            callToPlay(videoDomain + videoKey);
                        }
                    } else {
                        isUrlAvailable(videoUrl, myHandler);
                    }
                } else {
                    isUrlAvailable(videoUrl, myHandler);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    // The error body is only logged; the fallback below runs whether or not it is
                    // present.
                    Log.v("tbp", "errorMsg:" + new String(error.networkResponse.data));
                }
                isUrlAvailable(videoUrl, myHandler);
            }
        };
        String encodeUrl = null;
        try {
            // Encoded so the address can travel as a single query parameter.
            encodeUrl = URLEncoder.encode(videoUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = AppConfig.getHost() + "material/transcode-status/?url=" + encodeUrl;
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    private void callToPlay(String path) {
        // The availability probe may answer after the player has been left.
        if (isFinishing()) {
            return;
        }
        GeneralTools.dazhi("视频地址-----" + path);
        // SharedPreferences.getLong throws ClassCastException when the entry was stored as an int,
        // so the int form is read instead.
        try {
            mSeekToTime = Preferences.getVideoPlayPreferences().getLong(mSaveKey, 0);
        } catch (ClassCastException e) {
            mSeekToTime = Preferences.getVideoPlayPreferences().getInt(mSaveKey, 0);
        }
        // Only a saved position of at least one second prompts the resume dialog; e.g. 800 ms
        // plays from the start without asking.
        if (mSeekToTime >= 1000) {
            showPlayPositionAlert(path);
        } else {
            initMedia(path, false);
        }
    }

    /**
     * Sets the address, controller and listeners on the view; the buffer overlay stays visible
     * until onInfo reports buffering end. isSeek decides whether onPrepared jumps to mSeekToTime.
     */
    private void initMedia(String path, final boolean isSeek) {

        bufferLayout.setVisibility(View.VISIBLE);
        mVideoView.setVideoPath(path);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnBufferingUpdateListener(this);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback speed is reset to normal each time the media is prepared.
                mediaPlayer.setPlaybackSpeed(1.0f);
                mVideoView.getDuration();
                // The seek waits for preparation, since the start calls in the resume dialog run
                // right after initMedia returns.
                if (isSeek) {
                    mVideoView.seekTo(mSeekToTime);
                }
                // The progress timer is scheduled only after preparation, so its ticks read a
                // prepared player's duration.
                initTask();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    // Set before finishing so the onPause that follows reports 100.
                    isPlayEnd = true;
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Stops playback and re-encrypts a local file now; onDestroy calls this again, and
                // the hasDecrypted check keeps the file from being encrypted twice.
                resetVideoStatus();
                finish();
            }
        });
    }

    /**
     * First tick after 1 second, then every 10 seconds. The task runs on the timer thread and only
     * posts UPDATE_RATIO, so updateRato itself runs on the main thread.
     */
    private void initTask() {
        if (updateRatioAble) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Log.v("tbp", "Timertask update ratio");
                    Message message = new Message();
                    message.what = UPDATE_RATIO;
                    myHandler.sendMessage(message);
                }
            };

            timer.schedule(task, 1000, 10000);
        }
    }

    /**
     * Finds the views, fills the name fields, sets up volume, hides the title bar and volume panel
     * until the controller is shown, and places the MediaController inside mControlLayout, which
     * also starts hidden.
     */
    private void initUI() {
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        goBack = (ImageView) findViewById(R.id.btnback);
        fullScreenImv = (ImageView) findViewById(R.id.video_fullscreen_btn);
        title = (TextView) findViewById(R.id.videotitle);
        mVideoView = (VideoView) findViewById(R.id.surface_view);
        playerCoverLay = (LinearLayout) findViewById(R.id.VideoCover);
        volumeControlLay = (LinearLayout) findViewById(R.id.linearLayVolume);
        titlelay = (RelativeLayout) findViewById(R.id.title);
        _seekBarVolume = (SeekBarnew) findViewById(R.id.seekBarVolume);
        //获取真实姓名
        realName = (TextView) findViewById(R.id.real_name);
        String account = Preferences.getString("account_name", "");
        String realNameTxt = Preferences.getString("real_name", "");
        // Falls back to the account name when no real name is stored.
        if (TextUtils.isEmpty(realNameTxt)) {
            realName.setText(account);
        } else {
            realName.setText(realNameTxt);
        }

        title.setText(account);
        initVolumebar();
        volumeControlLay.setVisibility(View.GONE);
        titlelay.setVisibility(View.GONE);
        goBack.setOnClickListener(this);
        fullScreenImv.setOnClickListener(this);
        bufferLayout = (LinearLayout) findViewById(R.id.buffer_control_layout);
        downloadRateView = (TextView) findViewById(R.id.download_rate);
        loadRateView = (TextView) findViewById(R.id.load_rate);
        mControlLayout = (LinearLayout) findViewById(R.id.ll_control);
        mMediaController = new MediaController(this);
        mMediaController.setOnHiddenListener(this);
        mMediaController.setOnShownListener(this);
        mControlLayout.addView(mMediaController);
        mControlLayout.setVisibility(View.GONE);
        // Switching to audio saves the current position under mSaveKey, stops the video, and
        // starts ActivityAudioPlayer with the launch extras plus the current ratio, a cover
        // address built from videoUrl with a query suffix, the address and the trimmed userTaskId;
        // this activity then finishes.
        mMediaController.setOnExtralAvSwitchListener(new MediaController.OnAVSwitchListener() {

            @Override
            public void OnAVSwitch(View v, int type) {
                int _mPositionWhenPaused = (int) mVideoView.getCurrentPosition();
                // Only a positive position is saved, so a zero position does not overwrite an
                // earlier resume point.
                if (_mPositionWhenPaused > 0) {
                    Preferences.getVideoPlayPreferences().edit().putLong(mSaveKey, _mPositionWhenPaused).commit();
                }
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mVideoView.stopPlayback();
                }
                Intent intent = new Intent(ActivityVideoPlayer.this, ActivityAudioPlayer.class);
                // The launch extras Bundle is edited in place and reused as the new intent's
                // extras.
                bundle.putInt("current_ratio", currentRatio);
                bundle.putString("big_cover", videoUrl + "?vframe/jpg/offset/1/w/480/h/320");
                bundle.putString("video_url", videoUrl);
                bundle.putString("user_task_id", userTaskId);
                intent.putExtras(bundle);
                startActivity(intent);

                finish();

            }
        });
        shareBtn = (ImageView) findViewById(R.id.video_share_btn);
        shareBtn.setOnClickListener(this);
        // Called only after shareBtn is assigned, so the button is set from shareable here.
        showOrHiddenShareBtn(shareable);
    }

    /**
     * Measures the watched share, submits it when allowed, then pauses. Videos over 10 seconds are
     * measured against duration minus 10 seconds: position 45000 of 100000 gives 45000*100/90000 =
     * 50.
     */
    @Override
    protected void onPause() {
        if (isPlayEnd) {
            updateRatio = 100;
            submitRatio = 100;
            mVideoView.getDuration();
        } else {
            // The position is saved before pausing so the next launch can offer to resume from it.
            long _mPositionWhenPaused = (int) mVideoView.getCurrentPosition();
            if (_mPositionWhenPaused > 0) {
                Preferences.getVideoPlayPreferences().edit().putLong(mSaveKey, _mPositionWhenPaused).commit();
            }
            if (mVideoView.getDuration() > 10000) {
                updateRatio = (int) ((int) mVideoView.getCurrentPosition() * 100 / (mVideoView.getDuration() - 10000));
            } else {
                updateRatio = (int) ((int) mVideoView.getCurrentPosition() * 100 / mVideoView.getDuration());
            }
        }
        // Anything from 95 up counts as finished; this also caps values above 100 that the
        // shortened duration produces, e.g. position 95000 of 100000 gives 105, stored as 100.
        if (updateRatio >= 95) {
            updateRatio = 100;
        }
        // In the course-detail case the larger of the new and recorded ratios is sent to the
        // section service and the catalog is refreshed on success; otherwise the task endpoint is
        // used only when the new ratio is not lower. Neither branch sends a value below
        // currentRatio.
        if (updateRatioAble) {
            if (AppConfig.isHasOpenClass()) {
                if (updateRatio >= currentRatio) {
                    submitRatio = updateRatio;
                } else {
                    submitRatio = currentRatio;
                }
                // Missing course extras are sent as 0.
                int courseId = bundle.getInt("courseId", 0);
                int sectionId = bundle.getInt("sectionId", 0);
                int sectionOrder = bundle.getInt("sectionOrder", 0);
                boolean value = getIntent().getBooleanExtra("just_startbucks_course_detail", false);
                if (value) {
                    LogicUtils util = LogicUtils.getInstance();
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("course", courseId);
                    param.put("section_id", sectionId);
                    param.put("section_order", sectionOrder);
                    param.put("ratio", submitRatio);
                    util.submitCustomRatio(param, new OnSubmitCustomRatioCallback() {
                        @Override
                        public void onSubmitSuccess() {
                            OnCourseDetailRefreshListener listener = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners.getListener();
                            if (listener != null) {
                                listener.onCourseDetailRefresh();
                            }
                        }

                        @Override
                        public void onSubmitFailed() {

                        }
                    });
                } else if (updateRatio >= currentRatio) {
                    submitRatio = updateRatio;
                    submitRatio();
                }
            } else {
                if (updateRatio == 100) {
                }
                if (updateRatio >= currentRatio) {
                    submitRatio = updateRatio;
                    submitRatio();
                }
            }
        }

        // A showing popup is dismissed so it does not stay up over the paused screen.
        if (pw != null && pw.isShowing()) {
            pw.dismiss();
        }
        // Pausing comes after the position and duration reads above.
        mVideoView.pause();
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetVideoStatus();
    }

    /**
     * Safe to call more than once: completion and onDestroy both call it.
     */
    private void resetVideoStatus() {
        if (mVideoView != null) {
            mVideoView.isActivityDestroy = true;
            mVideoView.stopPlayback();
        }
        // Encrypts the local file again only if it is currently marked decrypted, then clears the
        // mark.
        if (shouldEncryptVideo && "local".equals(playType) && GeneralTools.hasDecrypted(this, videoUrl)) {
            EncryptUtil.encryptVideo(videoUrl);
            GeneralTools.setDecryptedStatus(this, videoUrl, false);
        }
        // A cancelled java.util.Timer cannot schedule new tasks, so this also ends any further
        // progress ticks for this instance.
        if (timer != null) {
            timer.cancel();
        }
        // Drops any pending delayed hide so it does not reach a finished activity.
        myHandler.removeMessages(HIDE_CONTROLER);
    }

    @Override
    public void onStart() {
        // Shows the cover layout each time the activity becomes visible.
        playerCoverLay.setVisibility(View.VISIBLE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Dismisses the stored dialog, if one was set, before the activity stops.
        if (dialognew != null) {
            dialognew.dismiss();
        }
        super.onStop();
    }


    /**
     * 初始化 音量 设置
     */
    private void initVolumebar() {
        // The seek bar spans 0 to the music stream's maximum and starts at the current level;
        // dragging writes the stream volume directly.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        _seekBarVolume.setMax(mMaxVolume);
        _seekBarVolume.setProgress(currentVolume);
        _seekBarVolume.setOnSeekBarChangeListener(new SeekBarnew.OnVolumeSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBarnew seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBarnew seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBarnew seekBar, int progress,
                                          boolean fromUser) {
                try {
                    // Flags of 0 change the volume without showing the system volume UI.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    Trace.i("ght-progress", String.valueOf(progress));
                    currentVolume = progress;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removing before sending keeps at most one delayed hide pending, so repeated key presses push
     * the hide back each time.
     */
    private void cancelDelayHide() {
        myHandler.removeMessages(HIDE_CONTROLER);
    }

    private void hideControllerDelay() {
        // After TIME ms, handleMessage calls mMediaController.hide().
        myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
    }


    /**
     * Volume keys are consumed here instead of reaching the system: each press moves the level by
     * one within 0 and mMaxVolume, e.g. at the maximum of 15 an up press stays at 15. The menu key
     * is consumed with a log line; all other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (isSoundShow) {
                cancelDelayHide();
                volumeControlLay.setVisibility(View.VISIBLE);
                hideControllerDelay();
            }

            if (currentVolume > 0) {
                currentVolume--;
            }
            // The stream, the field and the seek bar are all updated so they show the same level.
            updateVolume(currentVolume);
            _seekBarVolume.setProgress(currentVolume);
            _seekBarVolume.HandleAfterKeyEvent();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (isSoundShow) {
                cancelDelayHide();
                volumeControlLay.setVisibility(View.VISIBLE);
                isSoundShow = false;
                hideControllerDelay();
            }
            if (currentVolume < mMaxVolume) {
                currentVolume++;
            }
            updateVolume(currentVolume);
            _seekBarVolume.setProgress(currentVolume);
            _seekBarVolume.HandleAfterKeyEvent();

        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            Trace.i("mzw", "the menu button is pressed!!!");
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * 更新音量
     */
    private void updateVolume(int index) {
        try {
            if (mAudioManager != null) {
                if (isSilent) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } else {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
                }
                currentVolume = index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The button is visible only when sharing is enabled for this video and the caller asks for
     * it.
     */
    public void showOrHiddenShareBtn(boolean isShown) {
        if (shareBtn != null) {// 初始化调用，要先判断
            if (shareable) {
                if (isShown) {
                    shareBtn.setVisibility(View.VISIBLE);
                } else {
                    shareBtn.setVisibility(View.GONE);
                }
            } else {
                shareBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Shows the buffering percentage reported by the player.
        loadRateView.setText(percent + "%  ");
    }

    /**
     * Buffering start shows the overlay and pauses; buffering end resumes and hides it. Returning
     * true marks every info event as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                bufferLayout.setVisibility(View.VISIBLE);
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // Playback resumes unless the resume dialog is pending, but a position of 3 ms or
                // less resumes even then.
                if (!playWiat || (mVideoView.getCurrentPosition() <= 3)) {
                    mVideoView.start();
                }
                bufferLayout.setVisibility(View.GONE);
                break;
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                // extra is shown as the download rate followed by "kb/s".
                downloadRateView.setText("" + getString(io.vov.vitamio.R.string.net_speed) + extra + "kb/s");
                break;
        }
        return true;
    }

    /**
     * 提示 续播
     */
    public void showPlayPositionAlert(final String path) {
        // Set before the dialog shows; both buttons clear it before calling initMedia.
        playWiat = true;
        // The saved position is formatted for the message, e.g. 65000 ms shows as "01:05".
        String formatTime = formatTime(mSeekToTime);
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.continue_watch_title);
        builder.setMessage(String.format(getString(ralrano.core.R.string.continue_watch_message), formatTime));
        builder.setOnPositiveClickListener(ralrano.core.R.string.continue_watch, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                playWiat = false;
                dialog.dismiss();
                // Resume prepares with seeking enabled, so onPrepared jumps to mSeekToTime.
                initMedia(path, true);
                mVideoView.start();

            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.continue_watch_restart, new MPSAlertInterface.NegativeClickListener() {
            @Override
            public void onNegativeClick(Dialog dialog) {
                playWiat = false;
                dialog.dismiss();
                // Restart prepares without seeking, and mSeekToTime is then set to -1.
                initMedia(path, false);
                mVideoView.start();
                mSeekToTime = -1;
            }
        });

        builder.create().show();
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, showing hours only when non-zero:
     * 3725000 ms is 3725 s, giving "01:02:05", and 65000 ms gives "01:05". The shared builder is
     * cleared first, so each call returns only its own text.
     */
    private String formatTime(long timeMs) {
        long totalSeconds = timeMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%02d:%02d:%02d", hours, minutes,
                seconds).toString() : mFormatter.format("%02d:%02d", minutes,
                seconds).toString();
    }

    /**
     * 提交视频观看进度
     */
    private void submitRatio() {
        // The ratio is sent as a string in a PUT to the user-task endpoint for userTaskId.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", String.valueOf(submitRatio));

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A non-null reply refreshes the home search pager and, when taskId is set, the
                // task fragment; the listeners are read from static registries when the reply
                // arrives.
                if (response != null) {
                    OnTaskRefreshListener listener2 = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
                    if (listener2 != null) {
                        listener2.onTaskRefresh();
                    }
                    if (!GeneralTools.isEmpty(taskId)) {
                        OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
                        if (listener != null) {
                            // Fire tasks get a config change carrying the ratio and user task id;
                            // other tasks are refreshed by taskId.
                            if (mIsFireTask) {
                                listener.onSingleTaskConfigChanged(false, true, submitRatio, userTaskId);
                            } else {
                                listener.onSingleTaskChanged(taskId);
                            }
                        }
                    }
                    // Clears the pending ratio kept for this user task.
                    NetStateService.removePendingRatio(userTaskId);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request leaves the ratio pending with NetStateService under the user
                // task id.
                NetStateService.putPendingRatio(userTaskId, submitRatio);
            }
        };

        String httpUrl = AppConfig.getHost() + "notification/user-task/" + userTaskId + "/";
        mRequestHelper.getJSONObject4Put(httpUrl, params, 180000, true, success, error);
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving too quickly after the previous one are ignored.
        if (!GKUtils.isFastDoubleClick()) {
            if (v == goBack) {
                finish();
            } else if (v == shareBtn) {
                Intent intent = new Intent(this, VideoSharePager.class);
                // The share page receives the current position in whole seconds together with the
                // launch extras; this player then finishes.
                bundle.putLong("share_video_curpos", (mVideoView.getCurrentPosition() / 1000));
                bundle.putString("share_video_url", videoUrl);
                bundle.putString("share_notice_id", noticeId);
                bundle.putSerializable("share_entity", shareModel);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else if (v == fullScreenImv) {
                // Alternates setVideoLayout between 1 and 0 and swaps the icon; since isFullScreen
                // starts true, the first press uses 1.
                if (isFullScreen) {
                    mVideoView.setVideoLayout(R.id.surface_view, 1);
                    fullScreenImv.setImageResource(R.drawable.ic_v4_video_player_fullscreen);
                } else {
                    mVideoView.setVideoLayout(R.id.surface_view, 0);
                    fullScreenImv.setImageResource(R.drawable.ic_v4_video_player_fullscreen_scale);
                }
                isFullScreen = !isFullScreen;
            }
        }
    }

    // 调用定时器更新时间比例。
    protected void updateRato() {
        // Durations under 10 seconds are used as is; longer ones lose 10 seconds, e.g. 60000 ms
        // becomes 50000, and position 25000 gives 50. Any exception, such as division while the
        // duration is still zero, is caught so a tick cannot crash the activity.
        try {
            int duration = 0;
            if ((int) mVideoView.getDuration() < 10000) {
                duration = (int) mVideoView.getDuration();
            } else {
                duration = (int) mVideoView.getDuration() - 10000;
            }

            long position = mVideoView.getCurrentPosition();
            updateRatio = (int) (100 * position / duration);
            if (updateRatio >= 95) {
                updateRatio = 100;
            }
            // Same submission rules as onPause, applied on every tick, so each 10-second tick can
            // send a request.
            if (updateRatioAble) {
                if (AppConfig.isHasOpenClass()) {
                    if (updateRatio >= currentRatio) {
                        submitRatio = updateRatio;
                    } else {
                        submitRatio = currentRatio;
                    }
                    int courseId = bundle.getInt("courseId", 0);
                    int sectionId = bundle.getInt("sectionId", 0);
                    int sectionOrder = bundle.getInt("sectionOrder", 0);
                    boolean value = getIntent().getBooleanExtra("just_startbucks_course_detail", false);
                    if (value) {
                        LogicUtils util = LogicUtils.getInstance();
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("course", courseId);
                        param.put("section_id", sectionId);
                        param.put("section_order", sectionOrder);
                        param.put("ratio", submitRatio);
                        util.submitCustomRatio(param, new OnSubmitCustomRatioCallback() {
                            @Override
                            public void onSubmitSuccess() {
                                OnCourseDetailRefreshListener listener = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners.getListener();
                                if (listener != null) {
                                    listener.onCourseDetailRefresh();
                                }
                            }

                            @Override
                            public void onSubmitFailed() {

                            }
                        });
                    } else if (updateRatio >= currentRatio) {
                        submitRatio = updateRatio;
                        submitRatio();
                    }
                } else {
                    if (updateRatio >= currentRatio) {
                        submitRatio = updateRatio;
                        submitRatio();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHidden() {
        hideController();
    }

    private void hideController() {
        titlelay.setVisibility(View.GONE);
        volumeControlLay.setVisibility(View.GONE);
        mControlLayout.setVisibility(View.GONE);
    }

    @Override
    public void onShown() {
        showController();
    }

    private void showController() {
        titlelay.setVisibility(View.VISIBLE);
        volumeControlLay.setVisibility(View.VISIBLE);
        mControlLayout.setVisibility(View.VISIBLE);
    }

    // 测一下地址可不可用
    private void isUrlAvailable(final String url, final Handler handler) {
        // Runs on a new thread because network calls are not allowed on the main thread.
        // getResponseCode performs the request; a 200 posts GKPM3U8_ENABLE, while any other code
        // or any exception posts GKPM3U8_DISABLE, and both lead to callToPlay in myHandler.
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        if (handler != null) {
                            handler.sendEmptyMessage(GKPM3U8_DISABLE);
                        }
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(GKPM3U8_ENABLE);
                        }
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(GKPM3U8_DISABLE);
                    }
                }
            };
        }.start();
    }

    /**
     * Probes the address with ".mp3" appended; a 200 sets mIsHasMP3 and posts MP3_ENABLE, while
     * any other code or exception clears it and posts MP3_DISABLE, so the switch button follows
     * the result.
     */
    private void isUrlAvailableMp3(final String url, final Handler handler) {
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        mIsHasMP3 = false;
                        if (handler != null) {
                            handler.sendEmptyMessage(MP3_DISABLE);
                        }
                    } else {
                        mIsHasMP3 = true;
                        if (handler != null) {
                            handler.sendEmptyMessage(MP3_ENABLE);
                        }
                    }
                } catch (Exception e) {
                    mIsHasMP3 = false;
                    if (handler != null) {
                        handler.sendEmptyMessage(MP3_DISABLE);
                    }
                }
            }
            ;
        }.start();
    }
}
