/*
 * Drives the editing screen of a mobile task. Media picked in a chooser are appended to a grid
 * list whose last entry is a fixed add cell. The chosen entry is shown large with an editable text
 * and, for pictures, a voice note, and the preview screen gets the media in grid order. mGridItems
 * is the single record of the work and its order; mCurrentBean points into it and is what the text
 * watcher, recorder and player act on, so every switch of the shown media goes through showMedia,
 * which first stops recording and playback. The work is serialized to JSON in shared preferences
 * at several points and read back once in onCreate, before the first media is shown.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.MobileTaskDragAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.RecMicToMp3;
import com.ralrano.utils.ThumbnailTools;

import ralrano.core.component.draggridview.DragGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动作业编辑页: the learner puts together the work for a mobile task (pictures and mp4 videos
 * chosen through SDCardFileChoosePager, a text for each, a voice note for each picture), orders
 * them by dragging and goes on to MPSMobileTaskPreviewPager, which uploads and submits. With
 * "super_create" an admin builds the same kind of page as a course chapter; the preview then
 * returns the page's conf URL, handed back as "refUrl".
 * <p>
 * The unsent work is kept per account and task in MediaSave.pref, which the preview clears once
 * the work is submitted.
 */
public class MobileTaskEditPager extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static final String TAG = MobileTaskEditPager.class.getSimpleName();

    /**
     * Request codes that onActivityResult uses to tell the chooser's answer from the preview's.
     */
    private static final int REQUEST_CHOOSE_MEDIA = 1;
    private static final int REQUEST_PREVIEW = 2;
    /** 最多可添加的图片/视频数 */
    private static final int MAX_MEDIA_COUNT = 9;
    /** 单条录音最长秒数 */
    private static final int MAX_RECORD_SECONDS = 60;
    /**
     * Shared-preferences file holding one JSON draft per key from getDraftKey.
     */
    private static final String DRAFT_PREF = "MediaSave.pref";

    /**
     * Comes from the "super_create" extra; it changes the title, the draft key, the back result
     * and how the preview result is handled.
     */
    private boolean mIsSuperCreate;
    private String mTitle;
    private String mDescription;
    private String mTaskId;
    /**
     * These task ids are only passed on to the preview untouched.
     */
    private String mUsertask;
    private String mUsertaskId;
    private String mRatioTaskId;

    private ImageView mBackBtn;
    private ImageView mPreviewBtn;
    private TextView mTitleText;
    private TextView mDescriptionText;
    private ImageView mMediaImage;
    private ImageView mPlayIcon;
    private TextView mEmptyTip;
    private EditText mTextInput;
    private LinearLayout mAudioLayout;
    private ImageView mRecordBtn;
    private TextView mAudioState;
    private ImageView mAudioPlayBtn;
    private ImageView mAudioDeleteBtn;
    private ImageView mDeleteModeBtn;
    private DragGridView mDragGridView;

    /**
     * One map per media (an SDCardChildBean under IMAGE_KEY) plus the add cell (a drawable id)
     * last; the adapter reorders and removes in this list, so it also holds the order of the work.
     */
    private List<HashMap<String, Object>> mGridItems = new ArrayList<HashMap<String, Object>>();
    private MobileTaskDragAdapter mDragAdapter;
    /** The media shown above the grid; null when there is none. */
    private SDCardChildBean mCurrentBean;
    /**
     * Toggled by taps on the description, which switch it between three lines and unlimited lines.
     */
    private boolean mDescriptionExpanded;

    private RecMicToMp3 mRecorder;
    /** Set between the recorder's started and stopped messages. */
    private boolean mIsRecording;
    /** The media the running recording belongs to. */
    private SDCardChildBean mRecordBean;
    /**
     * Elapsed seconds of the running recording, reset on MSG_REC_STARTED and raised by
     * mRecordTimer.
     */
    private int mRecordSeconds;
    /**
     * Non-null only while a voice note is loaded for playing or paused; stopAudio releases it and
     * sets it back to null.
     */
    private MediaPlayer mPlayer;

    /**
     * Posts mRecordTimer once a second; it is a plain Handler, so the timer runs on the thread
     * that created the activity.
     */
    private final Handler mTimeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plantask_edit_worker);

        Intent intent = getIntent();
        // All extras are read before initViews, which needs the mode, title and description.
        mIsSuperCreate = intent.getBooleanExtra("super_create", false);
        mTitle = intent.getStringExtra("title");
        mDescription = intent.getStringExtra("description");
        mTaskId = intent.getStringExtra("taskId");
        mUsertask = intent.getStringExtra("usertask");
        mUsertaskId = intent.getStringExtra("usertaskId");
        mRatioTaskId = intent.getStringExtra("ratio_task_id");

        initViews();
        // restoreDraft needs mDragAdapter, so it must come after initViews.
        restoreDraft();
        // The first restored media is shown, or the empty tip when the draft was empty or missing.
        showMedia(getMediaList().isEmpty() ? null : getMediaList().get(0));
    }

    /**
     * Binds the views, sets the header from the mode and builds the grid with only the add cell;
     * restored and chosen media are later inserted in front of it.
     */
    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.plan_edit_back);
        mPreviewBtn = (ImageView) findViewById(R.id.plan_edit_preview);
        mTitleText = (TextView) findViewById(R.id.plan_edit_title);
        mDescriptionText = (TextView) findViewById(R.id.plan_edit_description);
        mMediaImage = (ImageView) findViewById(R.id.plan_edit_media_image);
        mPlayIcon = (ImageView) findViewById(R.id.plan_edit_play_icon);
        mEmptyTip = (TextView) findViewById(R.id.plan_edit_empty_tip);
        mTextInput = (EditText) findViewById(R.id.plan_edit_text_input);
        mAudioLayout = (LinearLayout) findViewById(R.id.plan_edit_audio_layout);
        mRecordBtn = (ImageView) findViewById(R.id.plan_edit_record_btn);
        mAudioState = (TextView) findViewById(R.id.plan_edit_audio_state);
        mAudioPlayBtn = (ImageView) findViewById(R.id.plan_edit_audio_play);
        mAudioDeleteBtn = (ImageView) findViewById(R.id.plan_edit_audio_delete);
        mDeleteModeBtn = (ImageView) findViewById(R.id.plan_edit_delete_mode);
        mDragGridView = (DragGridView) findViewById(R.id.plan_edit_grid);

        if (mIsSuperCreate) {
            mTitleText.setText(ralrano.core.R.string.super_create_mobiletask);
        } else {
            mTitleText.setText(mTitle);
        }
        if (GeneralTools.isEmpty(mDescription)) {
            mDescriptionText.setVisibility(View.GONE);
        } else {
            mDescriptionText.setText(mDescription);
        }
        mPreviewBtn.setImageResource(GeneralTools.isZh(this)
                ? R.drawable.ic_v4_mobiletask_edit_preview_cn : R.drawable.ic_v4_mobiletask_edit_preview_en);

        mBackBtn.setOnClickListener(this);
        mPreviewBtn.setOnClickListener(this);
        mDescriptionText.setOnClickListener(this);
        mMediaImage.setOnClickListener(this);
        mRecordBtn.setOnClickListener(this);
        mAudioPlayBtn.setOnClickListener(this);
        mAudioDeleteBtn.setOnClickListener(this);
        mDeleteModeBtn.setOnClickListener(this);

        mTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mCurrentBean != null) {
                    // Each keystroke is written straight into the shown bean, so texts need no
                    // separate saving step before a draft save or the preview.
                    mCurrentBean.setDescription(s.toString());
                }
            }
        });

        // The add cell stays last: it is neither dragged nor taken over by a dragged item.
        HashMap<String, Object> addItem = new HashMap<String, Object>();
        addItem.put(MobileTaskDragAdapter.IMAGE_KEY, R.drawable.ic_v4_mobiletask_add_btn);
        mGridItems.add(addItem);
        mDragGridView.setDisableItems(DragGridView.DisableItems.Last);
        mDragAdapter = new MobileTaskDragAdapter(this, mGridItems, mDragGridView);
        // The highlight follows the shown media through drags and deletions.
        mDragAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mDragAdapter.setCurrentSelectedPosition(
                        mCurrentBean == null ? -1 : getMediaList().indexOf(mCurrentBean));
            }
        });
        mDragGridView.setAdapter(mDragAdapter);
        mDragGridView.setOnItemClickListener(this);
    }

    /**
     * The media in their current grid order (the add cell left out).
     */
    private List<SDCardChildBean> getMediaList() {
        // The bound size() - 1 relies on the add cell always being the last map; with no media the
        // loop does not run and the list is empty.
        List<SDCardChildBean> list = new ArrayList<SDCardChildBean>();
        for (int i = 0; i < mGridItems.size() - 1; i++) {
            list.add((SDCardChildBean) mGridItems.get(i).get(MobileTaskDragAdapter.IMAGE_KEY));
        }
        return list;
    }

    /**
     * Adds media before the add cell, as far as the maximum allows.
     */
    private void addMedia(List<SDCardChildBean> beans) {
        for (SDCardChildBean bean : beans) {
            // The count is checked before every insert: with 7 media and 4 chosen, two are added
            // and the other two are dropped.
            if (getMediaList().size() >= MAX_MEDIA_COUNT) {
                break;
            }
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put(MobileTaskDragAdapter.IMAGE_KEY, bean);
            // Inserting at size() - 1 puts each new map just before the add cell, keeping the
            // chosen order.
            mGridItems.add(mGridItems.size() - 1, item);
        }
    }

    /**
     * Shows a media above the grid with its text and voice note, or the empty tip for null.
     */
    private void showMedia(SDCardChildBean bean) {
        // Stopping first keeps a voice note from being recorded or played while another media is
        // shown.
        stopRecord();
        stopAudio();
        mCurrentBean = bean;
        // Refreshes the grid so the observer moves the highlight to the new mCurrentBean.
        mDragAdapter.notifyDataSetChanged();

        if (bean == null) {
            mMediaImage.setImageDrawable(null);
            mMediaImage.setVisibility(View.GONE);
            mPlayIcon.setVisibility(View.GONE);
            mEmptyTip.setVisibility(View.VISIBLE);
            mTextInput.setText("");
            mTextInput.setEnabled(false);
            mAudioLayout.setVisibility(View.GONE);
            return;
        }

        mEmptyTip.setVisibility(View.GONE);
        mMediaImage.setVisibility(View.VISIBLE);
        mTextInput.setEnabled(true);
        // setText runs the watcher, which writes the same text back into this bean.
        mTextInput.setText(bean.getDescription() == null ? "" : bean.getDescription());
        mTextInput.setSelection(mTextInput.getText().length());

        final String path = bean.getRealPath();
        ThumbnailTools.ThumbnailType type;
        // Type 0 is handled as a picture and anything else as a video, which gets the play icon
        // and no voice-note row.
        if (bean.getType() == 0) {
            type = ThumbnailTools.ThumbnailType.Image;
            mPlayIcon.setVisibility(View.GONE);
            // Only pictures carry a voice note; a video's own sound is its audio.
            mAudioLayout.setVisibility(View.VISIBLE);
            refreshAudioViews();
        } else {
            type = ThumbnailTools.ThumbnailType.Video;
            mPlayIcon.setVisibility(View.VISIBLE);
            mAudioLayout.setVisibility(View.GONE);
        }
        // The placeholder covers the time until a thumbnail arrives; the code takes a bitmap both
        // as a return value and through the callback.
        mMediaImage.setImageResource(R.drawable.display_image_onloading_large);
        Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(type, path, 640, 480,
                new ThumbnailTools.LoadThumbnailCallBack() {
                    @Override
                    public void onLoad(Bitmap bitmap, String loadedPath) {
                        // Another media may have been chosen meanwhile.
                        if (mCurrentBean != null && path.equals(mCurrentBean.getRealPath())) {
                            if (bitmap != null) {
                                mMediaImage.setImageBitmap(bitmap);
                            } else {
                                mMediaImage.setImageResource(R.drawable.display_image_onerror);
                            }
                        }
                    }
                });
        if (bitmap != null) {
            mMediaImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Voice-note row of the current picture: recording, or a note to play and delete, or none.
     */
    private void refreshAudioViews() {
        // The recording state wins over a saved note; the time is split into minutes and seconds,
        // so 75 seconds shows as 1 and 15.
        if (mIsRecording) {
            mRecordBtn.setImageResource(R.drawable.ic_v4_mobiletask_mic_checked);
            mAudioState.setText(getString(ralrano.core.R.string.record_recording) + " "
                    + GeneralTools.intTo2String(mRecordSeconds / 60) + ":" + GeneralTools.intTo2String(mRecordSeconds % 60));
            mAudioPlayBtn.setVisibility(View.GONE);
            mAudioDeleteBtn.setVisibility(View.GONE);
        } else if (mCurrentBean != null && !GeneralTools.isEmpty(mCurrentBean.getAudioPath())) {
            mRecordBtn.setImageResource(R.drawable.ic_v4_mobiletask_mic_normal);
            mAudioState.setText(ralrano.core.R.string.record_stop_record);
            mAudioPlayBtn.setVisibility(View.VISIBLE);
            // The play button shows pause only while the player is actually playing; a paused or
            // released player shows play.
            mAudioPlayBtn.setImageResource(mPlayer != null && mPlayer.isPlaying()
                    ? R.drawable.ic_v4_mobiletask_audio_pause_active : R.drawable.ic_v4_mobiletask_audio_play_active);
            mAudioDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            mRecordBtn.setImageResource(R.drawable.ic_v4_mobiletask_mic_normal);
            mAudioState.setText(ralrano.core.R.string.record_start_record);
            mAudioPlayBtn.setVisibility(View.GONE);
            mAudioDeleteBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        // The last position is always the add cell, whatever the delete mode.
        if (position == mGridItems.size() - 1) {
            // 添加图片/视频
            int remain = MAX_MEDIA_COUNT - getMediaList().size();
            if (remain <= 0) {
                GeneralTools.showToast(this, String.format(
                        getString(ralrano.core.R.string.plantask_select_pic_max), MAX_MEDIA_COUNT));
            } else {
                stopRecord();
                stopAudio();
                Intent intent = new Intent(this, SDCardFileChoosePager.class);
                intent.putExtra("max_select", remain);
                startActivityForResult(intent, REQUEST_CHOOSE_MEDIA);
            }
        } else if (mDragAdapter.getShowDelelteIcon()) {
            // 删除模式下点击即删除
            SDCardChildBean removed = (SDCardChildBean) mGridItems.get(position).get(MobileTaskDragAdapter.IMAGE_KEY);
            // A recording running for the media being removed is stopped first.
            if (removed == mRecordBean) {
                stopRecord();
            }
            mDragAdapter.removeItem(position);
            if (removed == mCurrentBean) {
                List<SDCardChildBean> list = getMediaList();
                // The media that slid into the removed place is shown, or the one before it when
                // the last was removed: removing position 3 of 4 leaves 3 media and shows index
                // min(3, 2) = 2.
                showMedia(list.isEmpty() ? null : list.get(Math.min(position, list.size() - 1)));
            }
            if (getMediaList().isEmpty()) {
                // Delete mode ends by itself once nothing is left to delete.
                setDeleteMode(false);
            }
        } else {
            showMedia((SDCardChildBean) mGridItems.get(position).get(MobileTaskDragAdapter.IMAGE_KEY));
        }
    }

    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mBackBtn) {
            onBackPressed();
        } else if (v == mPreviewBtn) {
            goToPreview();
        } else if (v == mDescriptionText) {
            mDescriptionExpanded = !mDescriptionExpanded;
            mDescriptionText.setMaxLines(mDescriptionExpanded ? Integer.MAX_VALUE : 3);
        } else if (v == mMediaImage) {
            if (mCurrentBean != null && mCurrentBean.getType() == 1) {
                playVideo(mCurrentBean.getRealPath());
            }
        } else if (v == mRecordBtn) {
            if (mIsRecording) {
                stopRecord();
            } else {
                startRecord();
            }
        } else if (v == mAudioPlayBtn) {
            // Three cases: pause a playing note, resume a paused one, or load the note afresh when
            // no player exists.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
                refreshAudioViews();
            } else if (mPlayer != null) {
                mPlayer.start();
                refreshAudioViews();
            } else if (mCurrentBean != null) {
                playAudio(mCurrentBean.getAudioPath());
            }
        } else if (v == mAudioDeleteBtn) {
            if (mCurrentBean != null && !GeneralTools.isEmpty(mCurrentBean.getAudioPath())) {
                stopAudio();
                // The recorded file is deleted from storage at once; the cleared path reaches the
                // draft at the next save.
                new File(mCurrentBean.getAudioPath()).delete();
                mCurrentBean.setAudioPath(null);
                refreshAudioViews();
            }
        } else if (v == mDeleteModeBtn) {
            setDeleteMode(!mDragAdapter.getShowDelelteIcon());
        }
    }

    private void setDeleteMode(boolean deleteMode) {
        mDragAdapter.setShowDeleteIcon(deleteMode);
        mDragAdapter.notifyDataSetChanged();
        mDeleteModeBtn.setImageResource(deleteMode
                ? R.drawable.ic_v4_mobiletask_delete_finish_btn : R.drawable.ic_v4_mobiletask_delete_btn);
    }

    /**
     * Hands the work in grid order to the preview, which builds the page and uploads it.
     */
    private void goToPreview() {
        // Recording and playback stop before the preview takes over.
        stopRecord();
        stopAudio();
        ArrayList<SDCardChildBean> media = new ArrayList<SDCardChildBean>(getMediaList());
        if (media.isEmpty()) {
            GeneralTools.showToast(this, ralrano.core.R.string.mobile_task_photo_null);
            return;
        }
        // Saving here lets the work be restored if the preview is left without submitting.
        saveDraft();
        Intent intent = new Intent(this, MPSMobileTaskPreviewPager.class);
        intent.putExtra("title_res_id", ralrano.core.R.string.plantask_preview_title);
        intent.putExtra("title", mTitle);
        intent.putExtra("taskId", mTaskId);
        intent.putExtra("usertask", mUsertask);
        intent.putExtra("usertaskId", mUsertaskId);
        intent.putExtra("ratio_task_id", mRatioTaskId);
        intent.putExtra("super_create", mIsSuperCreate);
        // A copy of the grid order is sent, so the preview sees the media in the order the user
        // arranged them.
        intent.putParcelableArrayListExtra("selected_media", media);
        startActivityForResult(intent, REQUEST_PREVIEW);
        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHOOSE_MEDIA && resultCode == RESULT_OK && data != null) {
            ArrayList<SDCardChildBean> selected = data.getParcelableArrayListExtra("selected_media");
            if (selected != null && !selected.isEmpty()) {
                // The count before adding is the index of the first new media: with 3 media and 2
                // chosen, index 3 is shown; if none fitted, the shown media stays.
                int firstNew = getMediaList().size();
                addMedia(selected);
                List<SDCardChildBean> list = getMediaList();
                showMedia(firstNew < list.size() ? list.get(firstNew) : mCurrentBean);
                saveDraft();
            }
        } else if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
            if (mIsSuperCreate) {
                // The preview answers with the uploaded page's conf URL.
                String refUrl = data == null ? null : data.getStringExtra("refUrl");
                // An empty or missing refUrl leaves this screen open with its draft kept.
                if (!GeneralTools.isEmpty(refUrl)) {
                    clearDraft();
                    Intent intent = new Intent();
                    intent.putExtra("refUrl", refUrl);
                    setResult(RESULT_OK, intent);
                    finishPager();
                }
            } else {
                // 作业已提交; the preview has cleared the saved work.
                setResult(RESULT_OK, new Intent());
                finishPager();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String getNewRecordPath() {
        // The millisecond time in the name gives each recording its own file, so a new note never
        // overwrites an older one while recording.
        return Constants.GIKOO_PRIVATE_DIR + "record/" + System.currentTimeMillis() + ".mp3";
    }

    /**
     * Records a voice note for the current picture; a new file per recording.
     */
    private void startRecord() {
        // Only a shown picture can get a voice note; with none shown or a video shown this does
        // nothing.
        if (mCurrentBean == null || mCurrentBean.getType() != 0) {
            return;
        }
        stopAudio();
        stopRecord();
        // The bean is remembered so that removing it from the grid can stop this recording.
        mRecordBean = mCurrentBean;
        String path = getNewRecordPath();
        mRecorder = new RecMicToMp3(path, 8000);
        // The handler is bound to this bean and path, so the finished note goes to the media that
        // was shown at the start, even if another media is shown meanwhile.
        mRecorder.setHandle(new RecordHandler(mCurrentBean, path));
        mRecorder.start();
    }

    /**
     * Stops a running recording; the recorder then reports MSG_REC_STOPPED and the note is kept.
     */
    private void stopRecord() {
        // Only asks the recorder to stop; mIsRecording and the note are updated later, when the
        // handler gets the stopped message.
        if (mRecorder != null) {
            mRecorder.stop();
        }
    }

    /**
     * Messages of one recording: started, stopped (the file is complete) or a failure. The note
     * goes to the media that was shown when the recording started.
     */
    private class RecordHandler extends Handler {
        /**
         * Fixed per recording; the shared fields mIsRecording, mRecordSeconds and mRecordBean are
         * what refreshAudioViews and mRecordTimer read.
         */
        private final SDCardChildBean mBean;
        private final String mPath;

        RecordHandler(SDCardChildBean bean, String path) {
            mBean = bean;
            mPath = path;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RecMicToMp3.MSG_REC_STARTED:
                    mIsRecording = true;
                    mRecordSeconds = 0;
                    // The first tick comes one second after the start message.
                    mTimeHandler.postDelayed(mRecordTimer, 1000);
                    break;
                case RecMicToMp3.MSG_REC_STOPPED:
                    mIsRecording = false;
                    mTimeHandler.removeCallbacks(mRecordTimer);
                    // A new note replaces the old one.
                    String oldAudio = mBean.getAudioPath();
                    // The old file is deleted only when it is a different path, so the note just
                    // recorded is never removed.
                    if (!GeneralTools.isEmpty(oldAudio) && !oldAudio.equals(mPath)) {
                        new File(oldAudio).delete();
                    }
                    mBean.setAudioPath(mPath);
                    mRecordBean = null;
                    // A finished note is saved at once, without waiting for a pause or the back
                    // key.
                    saveDraft();
                    break;
                default:
                    mIsRecording = false;
                    mRecordBean = null;
                    mTimeHandler.removeCallbacks(mRecordTimer);
                    GeneralTools.showToast(MobileTaskEditPager.this, ralrano.core.R.string.plantask_audiorecord_error);
                    break;
            }
            // Every message, failures included, refreshes the row so the record button leaves its
            // recording look.
            refreshAudioViews();
        }
    }

    /**
     * Counts the recording time each second and stops at the maximum.
     */
    private final Runnable mRecordTimer = new Runnable() {
        @Override
        public void run() {
            // A tick after the recording stopped ends the chain without posting again.
            if (!mIsRecording) {
                return;
            }
            mRecordSeconds++;
            // At 60 the recorder is asked to stop; before that the next tick is posted, so the
            // shown time goes from 1 up to 59.
            if (mRecordSeconds >= MAX_RECORD_SECONDS) {
                stopRecord();
            } else {
                mTimeHandler.postDelayed(this, 1000);
                refreshAudioViews();
            }
        }
    };

    private void playAudio(String path) {
        // Any earlier player is released before a new one is made.
        stopAudio();
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            // On completion the player is released, so the next tap on play loads the file afresh
            // from its start.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                    refreshAudioViews();
                }
            });
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A file that cannot be loaded or played leaves no player behind, and the row falls
            // back to play.
            stopAudio();
            GeneralTools.showToast(this, ralrano.core.R.string.audio_file_valid_address);
        }
        refreshAudioViews();
    }

    private void stopAudio() {
        if (mPlayer != null) {
            try {
                // stop can throw IllegalStateException on a player that never got prepared;
                // release still runs after it is caught.
                mPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void playVideo(String path) {
        Intent intent = new Intent(this, ActivityVideoPlayer.class);
        Bundle bundle = new Bundle();
        bundle.putString("video_url", path);
        bundle.putString("play_type", "local");
        bundle.putBoolean("update_ratio_able", false);
        bundle.putBoolean("should_encrypt_video", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private String getDraftKey() {
        // The key holds the account name plus the task id, so each account keeps one draft per
        // task and one shared draft for all super-create pages.
        return Preferences.getString("account_name", "") + "_" + (mIsSuperCreate ? "super_create" : mTaskId);
    }

    /**
     * Keeps the unsent work (order, texts, voice notes) for the next visit.
     */
    private void saveDraft() {
        JSONArray array = new JSONArray();
        try {
            // Only the media are written, in grid order; the add cell is left out by getMediaList.
            for (SDCardChildBean bean : getMediaList()) {
                JSONObject json = new JSONObject();
                json.put("type", bean.getType());
                json.put("folder", bean.getFolder());
                json.put("real_path", bean.getRealPath());
                json.put("thumb_path", bean.getThumbPath());
                json.put("audio_path", bean.getAudioPath());
                json.put("description", bean.getDescription());
                array.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences pref = getSharedPreferences(DRAFT_PREF, 0);
        if (array.length() == 0) {
            // With no media the key is removed instead of storing an empty array.
            pref.edit().remove(getDraftKey()).commit();
        } else {
            pref.edit().putString(getDraftKey(), array.toString()).commit();
        }
    }

    /**
     * Brings back the saved work; files deleted since then are left out.
     */
    private void restoreDraft() {
        String draft = getSharedPreferences(DRAFT_PREF, 0).getString(getDraftKey(), null);
        if (GeneralTools.isEmpty(draft)) {
            return;
        }
        List<SDCardChildBean> beans = new ArrayList<SDCardChildBean>();
        try {
            JSONArray array = new JSONArray(draft);
            for (int i = 0; i < array.length(); i++) {
                // Entries are read with opt getters, so missing fields become null or 0 instead of
                // throwing.
                JSONObject json = array.optJSONObject(i);
                String realPath = json.optString("real_path", null);
                if (GeneralTools.isEmpty(realPath) || !new File(realPath).exists()) {
                    continue;
                }
                SDCardChildBean bean = new SDCardChildBean();
                bean.setType(json.optInt("type"));
                bean.setFolder(json.optString("folder", null));
                bean.setRealPath(realPath);
                bean.setThumbPath(json.optString("thumb_path", null));
                String audioPath = json.optString("audio_path", null);
                // A voice note whose file is gone is dropped, while the media itself is kept.
                if (!GeneralTools.isEmpty(audioPath) && new File(audioPath).exists()) {
                    bean.setAudioPath(audioPath);
                }
                bean.setDescription(json.optString("description", null));
                beans.add(bean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // addMedia keeps the limit of nine here as well, so extra saved entries are dropped.
        addMedia(beans);
        mDragAdapter.notifyDataSetChanged();
    }

    private void clearDraft() {
        // Removes only the key of this account and mode, not other drafts.
        getSharedPreferences(DRAFT_PREF, 0).edit().remove(getDraftKey()).commit();
    }

    private void finishPager() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    /**
     * The work stays saved. In super-create mode the caller gets RESULT_OK with an empty
     * "refUrl", meaning nothing was added, as from the other chapter pagers.
     */
    @Override
    public void onBackPressed() {
        stopRecord();
        stopAudio();
        // The draft is saved before finishing, so the work is there on the next visit.
        saveDraft();
        if (mIsSuperCreate) {
            Intent intent = new Intent();
            intent.putExtra("refUrl", "");
            setResult(RESULT_OK, intent);
        }
        finishPager();
    }

    @Override
    protected void onPause() {
        stopRecord();
        stopAudio();
        // When the activity is finishing, onBackPressed has already saved the draft, or the work
        // was submitted and the draft cleared; saving again would put the cleared work back.
        if (!isFinishing()) {
            saveDraft();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending tick so the timer does not run after the activity is destroyed.
        mTimeHandler.removeCallbacks(mRecordTimer);
        stopAudio();
        super.onDestroy();
    }
}
