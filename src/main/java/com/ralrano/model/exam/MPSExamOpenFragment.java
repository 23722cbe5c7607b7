/*
 * Shows one open-ended question and lets the user answer it with up to 600 characters of text,
 * photos, one video and one voice recording, or shows an earlier answer read-only. onCreate reads
 * the question JSON and a mode number from the arguments, builds a QuestionEntity, inflates the
 * layout once and wires it; onCreateView returns that same view. Photos, videos and recordings all
 * follow one path: a capture or pick screen returns through onActivityResult, getUploadToken
 * fetches a token, uploadExamResouce sends the file, and uploadImage, uploadVideo or uploadMP3
 * store the returned URL on the entity and refresh the views. The entity is the shared state that
 * getQuestionHasDo and getAnswerObject read to report and submit the answer. In mode 0, captures,
 * uploads and recordings pause the host's countdown through the listener, and their end paths
 * resume it.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.TestTopicAdapter;
import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSImagesShowPager;
import com.ralrano.model.media.MPSVideoCapturePager;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.GKImageUtils;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.QuestionEntity;
import com.ralrano.utils.RecMicToMp3;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.imgresizer.opers.ResizeMode;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPSExamOpenFragment extends Fragment implements View.OnClickListener {


	public static final String TAG = MPSExamOpenFragment.class.getSimpleName();

	/**
	 * Request code for the image viewer. Its result replaces the whole image list with the list
	 * the viewer hands back.
	 */
	public static final int IMAGE_FRESH = 4;

    private TextView mCountDownTv;
	/**
	 * The request codes below pick the branch in onActivityResult, so each value must differ from
	 * the others and from IMAGE_FRESH.
	 */
	public static final int TYPE_IMAGE = 6;// 拍照
	public static final int TYPE_VIDEO = 7;// 录视频
	public static final int CHOSE_VIDEO = 8;// 选视频
	public static final int PHOTOZOOM = 9; // 缩放
	private static final int PHOTORESOULT = 10;// 结果

	/**
	 * Bundle key for the media URL given to the video player and the audio player.
	 */
	public static final String VIDEO_STRING_URL = "video_url";

	private GridView mTitleGridView;
	/**
	 * The host activity, captured in onCreate and used as the Context for dialogs, toasts, intents
	 * and inflation.
	 */
	private Activity mContent;
	private TextView mTitle;
	private EditText mEditText;
	private ImageButton mImageUpload;
	private TextView mImgNum;
	private RoundedImageView mImageShow;
	private ImageButton mVideoUpload;
	private ImageView mVideoShow;
	private ImageView mVideoPlay;// 视频播放按钮

	private ImageView mVideoDeleteBtn;
	private ImageButton mRecordUpload;
	private TextView mRecordTime;
	private ImageView mRecordDeleteBtn;

	private RelativeLayout mAnswerLayout;
	private TextView mAnswerTv;
	private TextView mRightAnswerTv;
	private ImageView mAnswerIcon;

	// 服务器传回的data
	private JSONObject mJsonObject;
	// json转化后的对象
	private QuestionEntity mQuestionEntity;

	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;// web请求等待框
	private MPSProgressDialog mProgressDialog;// 资源上传进度框
	/**
	 * Working list of answer images. The entity is given this same list, so changes to it are also
	 * what the entity reports.
	 */
	private List<QuestionEntity.imageUrl> mImageList;
	/**
	 * Relative name of the camera output file under external storage, set just before the camera
	 * starts and read back in the TYPE_IMAGE result.
	 */
	private String mImageName;

	private View mImageChoseView;
	private Button mFromCamera;
	private Button mFromGallery;
	/**
	 * Absolute path of the crop output file, set in startPhotoZoom and read back in the
	 * PHOTORESOULT result.
	 */
	private String IMAGE_FILE_LOCATION;
	private final String IMAGE_UNSPECIFIED = "image/*";

	private RelativeLayout mRootLayout;
	// 上传、显示组件所在布局控件
	private RelativeLayout mUploadLayout;


	// 录音组件
	private RecMicToMp3 mRecMicToMp3;
	private ImageView mRecordingIcon;
	private AnimationDrawable mRecordAnimator;// 录音动效
	private String recordFilePath;
	/**
	 * Seconds counted for the current recording. It is reset on the recorder's start message and
	 * saved as the record duration in uploadMP3.
	 */
	private int recordCountTime = 0;// 录音时间

	// 录音开始计时
	private boolean mTiming;
	private int mMaxDuration = 120;// 允许录音的最大时间 单位：秒
	/**
	 * Ticks since recording started. It drives the on-screen countdown and the automatic stop at
	 * mMaxDuration.
	 */
	private int mSecond;
	private Handler mTimeHandler = new Handler();
	private boolean mIsCancelRecord = false;
	private boolean mIsPlayRecord = false;

	private JSONObject surveyAnswerObject;// 问卷答案

	/**
	 * True while the record button is held down. onClick shows a toast and ignores every other
	 * control while it is set.
	 */
	private boolean mIsLongClickRecord;

	/**
	 * Tells the shared chooser dialog whether its camera and gallery buttons act for an image
	 * (true) or a video (false).
	 */
	private boolean mIsChoseImge = false;// 是不是选的图片

	private ExamOrSurveyActionListener mListener;

	private MediaPlayer mPlayer;

	/**
	 * Mode from the arguments. 0 pauses and resumes the host countdown, 1 reports answer changes
	 * to the host, 2 shows a graded earlier answer, and 3 shows saved survey answers. Modes 2 and
	 * 3 hide the upload controls.
	 */
	private int mType;// 问题类型 2 答案类型

	private boolean mIsShowAnswer;// 是否显示正确答案
	private MPSCustom1BDialog mCustomDialog;

	public MPSExamOpenFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		try {
			if (null != activity && activity instanceof ExamOrSurveyActionListener) {
				mListener = (ExamOrSurveyActionListener) activity;
			}
		} catch (Exception e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ExamOrSurveyActionListener");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContent = MPSExamOpenFragment.this.getActivity();

		Bundle args = getArguments();
		if (null != args) {
			String jsonString = args.getString("question");
			mType = args.getInt("type");
			mIsShowAnswer = args.getBoolean("isShowAnswer");
			try {
				mJsonObject = new JSONObject(jsonString);
				// 方便保存问题数据
				mQuestionEntity = GeneralTools
						.getJsontoQuestionEntity(mJsonObject);
				// Survey mode merges a saved answer into the entity when one is given. Otherwise
				// it marks the question as not done.
				if (mType == 3) {
					String answerString = args.getString("survey_answer");
					if (!TextUtils.isEmpty(answerString)) {
						surveyAnswerObject = new JSONObject(answerString);
						putSurveyAnswerToQuestion();
					} else {
						mQuestionEntity.setIfHasDo(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The root is inflated with no parent here and attached later by the fragment manager
		// through onCreateView.
		mRootLayout = (RelativeLayout) LayoutInflater.from(mContent)
				.inflate(R.layout.v4_exam_open_fragment, null);
		init();
		setAnswerData();
	}

	/**
	 * Looks up this question's entry in the survey answer's "answers" array by question_id. It
	 * copies the text and sorts each material by category: 1 is the video URL, 2 is the recording
	 * URL with its duration, and 3 is added to the image list. For example, materials [{category
	 * 3}, {category 3}, {category 2, duration 7}] give two images and a 7-second recording. Any
	 * exception is logged, and the fields merged so far stay set.
	 */
	private void putSurveyAnswerToQuestion() {
		try {
			this.mQuestionEntity.setIfHasDo(true);
			JSONArray answerJsonList = this.surveyAnswerObject
					.optJSONArray("answers");
			for (int j = 0; j < answerJsonList.length(); j++) {
				JSONObject answerJson = answerJsonList.optJSONObject(j);
				String jsonId = answerJson.optString("question_id");
				if (mQuestionEntity.get_QuesitonID().equals(jsonId)) {
					mQuestionEntity.setOpenAnswer(answerJson
							.optString("answers"));
					JSONArray materisls = answerJson
							.optJSONArray("materials");
					if (null != materisls && materisls.length() > 0) {
						for (int k = 0; k < materisls.length(); k++) {
							int category = materisls.optJSONObject(k)
									.optInt("category");
							String url = materisls.optJSONObject(k)
									.optString("url");
							int recordTime = materisls.optJSONObject(k)
									.optInt("duration");
							switch (category) {
							case 1:
								mQuestionEntity.setVideoUrl(url);
								break;

							case 2:
								mQuestionEntity.setRecordUrl(url);
								mQuestionEntity.setRecordTime(recordTime);
								break;

							case 3:
								// The image list is created lazily, so a question with no images
								// keeps a null list.
								if (mQuestionEntity.getImageUrls() == null) {
									mQuestionEntity
											.setImageUrls(new ArrayList<QuestionEntity.imageUrl>());
								}
								mQuestionEntity.getImageUrls().add(
										mQuestionEntity.new imageUrl(url));
								break;

							default:
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		// Closes the image/video chooser so it does not stay over a paused screen.
		if (null != mCustomDialog && mCustomDialog.isShowing()) {
			mCustomDialog.dismiss();
		}

		super.onPause();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The same root is returned each time, so it must first be detached from any earlier
		// container. Android refuses to add a view that still has a parent.
		final ViewGroup parent = (ViewGroup) this.mRootLayout.getParent();
		if (null != parent) {
			parent.removeView(mRootLayout);
		}

		return mRootLayout;
	}

	/**
	 * Finds every view in the inflated root and sets up dialogs, the chooser content, the
	 * question's own image grid, the title, and the recorder. Must run after mQuestionEntity is
	 * set, because it reads images, title and score from it.
	 */
	private void init() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the pending web request through the same helper that
		// sent it.
		mDialog = new MPSWaitDialog(mContent, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {

					@Override
					public void onCancel() {
						// 取消web请求
						mRequestHelper.cancelRequest();
					}
				});
		mProgressDialog = new MPSProgressDialog(mContent, false, null);

		mImageList = new ArrayList<QuestionEntity.imageUrl>();

		mRecordingIcon = (ImageView) mRootLayout
				.findViewById(R.id.up_to_send_img);
		mRecordAnimator = (AnimationDrawable) mRecordingIcon.getBackground();
		mCountDownTv = (TextView) mRootLayout
				.findViewById(R.id.record_countdown_tv);
		mTitle = (TextView) mRootLayout.findViewById(R.id.topic_content_open);
		mTitleGridView = (GridView) mRootLayout
				.findViewById(R.id.topic_imgs_open);
		mEditText = (EditText) mRootLayout.findViewById(R.id.answer_content);
		mEditText.setLongClickable(false);
		mImageUpload = (ImageButton) mRootLayout
				.findViewById(R.id.image_upload);
		mImgNum = (TextView) mRootLayout.findViewById(R.id.uploaded_img_num);
		mImageShow = (RoundedImageView) mRootLayout
				.findViewById(R.id.image_show);
		mVideoUpload = (ImageButton) mRootLayout
				.findViewById(R.id.video_upload);
		mVideoShow = (ImageView) mRootLayout.findViewById(R.id.video_short);
		mVideoPlay = (ImageView) mRootLayout.findViewById(R.id.play_video_btn);
		mVideoDeleteBtn = (ImageView) mRootLayout
				.findViewById(R.id.delete_video_btn);
		mRecordUpload = (ImageButton) mRootLayout
				.findViewById(R.id.record_upload);
		mRecordTime = (TextView) mRootLayout.findViewById(R.id.record_duration);
		mRecordDeleteBtn = (ImageView) mRootLayout
				.findViewById(R.id.delete_record_btn);

		mImageChoseView = LayoutInflater.from(mContent).inflate(
				R.layout.head_dialog, null);
		mFromGallery = (Button) mImageChoseView.findViewById(R.id.from_gallery);
		mFromCamera = (Button) mImageChoseView.findViewById(R.id.from_camare);
		mFromGallery.setOnClickListener(this);
		mFromCamera.setOnClickListener(this);

		List<QuestionEntity.QuestionImage> questionImages = mQuestionEntity
				.getQuestionImages();
		// Tapping an image in the question's grid opens that media by its category, id and URL.
		if (null != questionImages && questionImages.size() > 0) {
			TestTopicAdapter adapter = new TestTopicAdapter(mContent,
					questionImages);
			mTitleGridView.setAdapter(adapter);
			mTitleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					QuestionEntity.QuestionImage entity = (QuestionEntity.QuestionImage) parent
							.getItemAtPosition(position);
					ExamOrSurveyOpenMedia mOpenTools = ExamOrSurveyOpenMedia
							.getInstance(mDialog, mRequestHelper);
					mOpenTools.openMedia(mContent, entity.getImageCategory(),
							entity.getImageID(), entity.getImageUrl());
				}
			});
		}

		// Modes 1 and 3 show the title without a score. The other modes add the question's score
		// through the answer_single format string.
		if (mType == 1 || mType == 3) {
			mTitle.setText(mContent
					.getString(ralrano.core.R.string.answer_subjective_other2)
					+ " "
					+ mQuestionEntity.get_Title());
		} else {
			mTitle.setText(mContent
					.getString(ralrano.core.R.string.answer_subjective_other)
					+ " "
					+ mQuestionEntity.get_Title()
					+ String.format(
							mContent.getString(ralrano.core.R.string.answer_single),
							mQuestionEntity.get_Score()));
		}

		mUploadLayout = (RelativeLayout) mRootLayout.findViewById(R.id.upload_layout);
		mAnswerLayout = (RelativeLayout) mRootLayout.findViewById(R.id.exam_answer_layout);
		mAnswerTv = (TextView) mRootLayout.findViewById(R.id.exam_answer_tv);
		mRightAnswerTv = (TextView) mRootLayout.findViewById(R.id.exam_right_answer_tv);
		mAnswerIcon = (ImageView) mRootLayout.findViewById(R.id.exam_answer_img);

        // The recording is always written to this one file in external storage, and playRecord
        // reads back the same path.
        recordFilePath = Environment.getExternalStorageDirectory() + "/gikoo_exam_record.mp3";
		mRecMicToMp3 = new RecMicToMp3(recordFilePath, 8000);

		initRecord();
	}

	/**
	 * 播放录音文件
	 * */
	private void playRecord() {
		// The flag stops a second tap from restarting playback while a clip is playing. It is set
		// only after start succeeds and is cleared by the completion listener.
		if (!mIsPlayRecord) {
			if (null == mPlayer) {
				mPlayer = new MediaPlayer();
			}
			try {
				// The player is reused between taps, so it must be reset to the idle state before
				// a new data source can be set.
				mPlayer.reset();
                mPlayer.setDataSource(Environment.getExternalStorageDirectory() + "/gikoo_exam_record.mp3");
				mPlayer.prepare();
				mPlayer.start();
				mIsPlayRecord = true;
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mIsPlayRecord = false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wires click handlers and the press-and-hold recorder, limits the answer text, and for modes
	 * 2 and 3 fills the views from the earlier answer. Must run after init, since it uses the
	 * views found there.
	 */
	private void setAnswerData() {
		mImageShow.setOnClickListener(this);
		mImageUpload.setOnClickListener(this);
		mVideoDeleteBtn.setOnClickListener(this);
		mVideoShow.setOnClickListener(this);
		mVideoUpload.setOnClickListener(this);
		mRecordTime.setOnClickListener(this);
		mRecordTime.setVisibility(View.GONE);

		mRecordDeleteBtn.setVisibility(View.GONE);
		mRecordDeleteBtn.setOnClickListener(this);

		mRecordUpload.setImageResource(R.drawable.ic_v4_do_voice_en);
		// A long press starts recording, the animation and the hold flag. In mode 0 it also pauses
		// the countdown, so time spent recording is not counted.
		mRecordUpload.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				mRecordingIcon.setVisibility(View.VISIBLE);

				mListener.isLongClickRecord(true);
				mIsLongClickRecord = true;

				mRecMicToMp3.start();
				if ((null != mListener) && (mType == 0)) {
					mListener.pauseCountDown();
				}
				startAudioRecordAnim();
				mIsCancelRecord = false;
				return true;
			}
		});
		mRecordUpload.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Multi-finger touches are consumed here so they neither start nor stop a
				// recording.
				if (event.getPointerCount() != 1) {
					return true;
				}

				switch (event.getAction()) {
				// On press the record duration is cleared and the parent is told not to intercept,
				// so a scrolling container cannot take the gesture while the button is held.
				case MotionEvent.ACTION_DOWN:
					mQuestionEntity.setRecordTime(0);
					mRecordUpload.getParent().requestDisallowInterceptTouchEvent(
							true);
					if (!GeneralTools.isZh(mContent)) {
						mRecordUpload
								.setImageResource(R.drawable.ic_v4_do_voice_en_pre);
					} else {
						mRecordUpload
								.setImageResource(R.drawable.ic_v4_do_voice_cn_pre);
					}
					break;
				// Lifting the finger stops the recorder and resets the button image. The
				// recorder's stop message then starts the upload through initRecord's handler.
				case MotionEvent.ACTION_UP:
					mRecordUpload.getParent().requestDisallowInterceptTouchEvent(
							false);
					mRecordingIcon.setVisibility(View.GONE);
					mIsCancelRecord = false;
					mIsLongClickRecord = false;

					mRecMicToMp3.stop();

					mListener.isLongClickRecord(false);

					stopAudioRecordAnim();

					if (!GeneralTools.isZh(mContent)) {
						mRecordUpload
								.setImageResource(R.drawable.ic_v4_do_voice_en);
					} else {
						mRecordUpload
								.setImageResource(R.drawable.ic_v4_do_voice_cn);
					}
					break;
				default:
					break;
				}
				// 不消费事件，以便长按录音仍能触发
				return false;
			}
		});

		// ======答题区效果======
		TextWatcher tw = new TextWatcher() {
			// The text as it was before the change, saved by beforeTextChanged and checked against
			// the limit in afterTextChanged.
			private CharSequence temp;// 监听前的文本
			private int editStart;// 光标开始位置
			private int editEnd;// 光标结束位置
			// Maximum number of answer characters. Longer input is cut back to this length.
			private final int charMaxNum = 600;

			@Override
			public void afterTextChanged(Editable s) {
				/** 得到光标开始和结束位置 ,超过最大数后记录刚超出的数字索引进行控制 */
				if (s.length() > charMaxNum) {
					s.delete(charMaxNum, s.length());
				}

				try {
					editStart = mEditText.getSelectionStart();
					editEnd = mEditText.getSelectionEnd();
					if (temp.length() > charMaxNum) {
						Toast toast = Toast.makeText(
								mContent,
								mContent.getString(ralrano.core.R.string.answer_subjective_tips_limit),
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						s.delete(editStart - 1, editEnd);
						int tempSelection = editEnd;
						mEditText.setText(s);
						mEditText.setSelection(tempSelection);
					}

					// The trimmed text is the stored answer. Text made only of spaces therefore
					// counts as an empty answer.
					mQuestionEntity.setSubAnswer(s.toString().trim());

				} catch (Exception e) {
					e.printStackTrace();
				}
				notifyAnswerStatusChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		};
		mEditText.addTextChangedListener(tw);

		try {
			// Graded review: shows the user's earlier text and score, and the correct answer only
			// when isShowAnswer was passed. A score of 0 or less shows the error icon, a red color
			// and a score of 0.
			if (mType == 2) {
				mAnswerLayout.setVisibility(View.VISIBLE);
				mUploadLayout.setVisibility(View.GONE);
				mEditText.setText(mJsonObject.optString("my_answer"));
				mEditText.setEnabled(false);
				int myScore = mJsonObject.optInt("my_score");
				if (myScore > 0) {
					mAnswerIcon.setImageResource(R.drawable.ic_v4_exam_answer_right);
					mAnswerTv.setTextColor(Color.parseColor("#1ca7c6"));
					mAnswerTv.setText(getString(ralrano.core.R.string.task_exam_socre_new,
							myScore));
				} else {
					mAnswerIcon.setImageResource(R.drawable.ic_v4_exam_answer_error);
					mAnswerTv.setTextColor(Color.parseColor("#E70834"));
					mAnswerTv.setText(getString(ralrano.core.R.string.task_exam_socre_new, 0));
				}

				if (mIsShowAnswer) {
					mRightAnswerTv.setVisibility(View.VISIBLE);
				} else {
					mRightAnswerTv.setVisibility(View.INVISIBLE);
				}

				mRightAnswerTv
						.setText(getString(ralrano.core.R.string.exam_the__open_right_answer)
								+ mJsonObject.optString("answer"));

				JSONArray mArray = mJsonObject
						.optJSONArray("my_answer_material");
				mImageList.clear();
				// Earlier materials use the same category codes as the survey answers: 1 is video,
				// 2 is a recording with its duration, and 3 is an image.
				for (int i = 0; i < mArray.length(); i++) {
					int category = mArray.getJSONObject(i).optInt("category");
					String urlString = mArray.getJSONObject(i).optString("url");

					if (category == 1) {
						mQuestionEntity.setVideoUrl(urlString);
						// The query suffix is appended to the video URL, and the result is loaded
						// as an image into the video view.
						MPSImageLoader.showHttpImage(urlString
								+ "?vframe/jpg/offset/1/w/75/h/75",mVideoShow);
						mVideoShow.setVisibility(View.VISIBLE);
						mVideoPlay.setVisibility(View.VISIBLE);
					} else if (category == 2) {
						int duration = mArray.getJSONObject(i).optInt(
								"duration");
						mRecordTime.setVisibility(View.VISIBLE);
						mRecordTime.setText(duration + " \"");
						mQuestionEntity.setRecordUrl(urlString);
						mQuestionEntity.setRecordTime(duration);

					} else if (category == 3) {
						QuestionEntity.imageUrl img = new QuestionEntity().new imageUrl();
						img.setImageUrl(urlString);
						mImageList.add(img);
					}
				}

				// The first image is shown as the preview, with the total count beside it.
				if (mImageList.size() > 0) {
					mQuestionEntity.setImageUrls(mImageList);
					MPSImageLoader.showHttpImage(
							mImageList.get(0).getImageUrl(), mImageShow);
					mImgNum.setVisibility(View.VISIBLE);
					mImgNum.setText("" + mImageList.size());
					mImageShow.setVisibility(View.VISIBLE);
				}

			} else if (mType == 3) {
				// Survey review shows the answers merged in onCreate, with text editing turned off
				// and no upload controls.
				mUploadLayout.setVisibility(View.GONE);
				mEditText.setText(mQuestionEntity.getOpenAnswer());
				mEditText.setEnabled(false);

				if (!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
					MPSImageLoader.showHttpImage(
							mQuestionEntity.getVideoUrl()
									+ "?vframe/jpg/offset/1/w/75/h/75",mVideoShow);
					mVideoShow.setVisibility(View.VISIBLE);
					mVideoPlay.setVisibility(View.VISIBLE);
				}

				if (!TextUtils.isEmpty(mQuestionEntity.getRecordUrl())) {
					mRecordTime.setVisibility(View.VISIBLE);
					mRecordTime.setText(mQuestionEntity.getRecordTime() + " \"");
				}

				if (null != mQuestionEntity.getImageUrls()
						&& mQuestionEntity.getImageUrls().size() > 0) {
					mImageList.addAll(mQuestionEntity.getImageUrls());
					MPSImageLoader.showHttpImage(
							mImageList.get(0).getImageUrl(), mImageShow);
					mImgNum.setVisibility(View.VISIBLE);
					mImgNum.setText("" + mImageList.size());
					mImageShow.setVisibility(View.VISIBLE);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts the question as answered when there is text, a video URL, a recording URL, or any
	 * image list. An empty list still counts, which is why the image viewer's result sets the list
	 * to null when it empties.
	 */
	public boolean getQuestionHasDo() {
		if (mQuestionEntity == null) {
			return false;
		}
		if (!TextUtils.isEmpty(mQuestionEntity.getSubAnswer())
				|| !TextUtils.isEmpty(mQuestionEntity.getVideoUrl())
				|| !TextUtils.isEmpty(mQuestionEntity.getRecordUrl())
				|| mQuestionEntity.getImageUrls() != null) {
			return true;
		}

		return false;
	}

	/**
	 * Only mode 1 tells the host about changes, so the host can refresh its view of which
	 * questions are done.
	 */
	private void notifyAnswerStatusChanged() {
		if ((mType == 1) && (null != mListener)) {
			mListener.questionAnswerChanged();
		}
	}

	/**
	 * 把用户数据转换为特定的提交格式
	 * 
	 * @param jsonObject
	 * @return
	 */
	public JSONObject getAnswerObject(JSONObject jsonObject) {
		JSONObject object = new JSONObject();
		try {
			if (null == mQuestionEntity) {
				mQuestionEntity = GeneralTools.getJsontoQuestionEntity(jsonObject);
			}
			object.put("question", mQuestionEntity.get_QuesitonID());
			if (TextUtils.isEmpty(mQuestionEntity.getSubAnswer())) {
				object.put("answers", "");
			} else {
				object.put("answers", mQuestionEntity.getSubAnswer());
			}

			JSONArray materJsonArray = new JSONArray();
			// 视频
			if (!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
				JSONObject videoObject = new JSONObject();
				videoObject.put("type", 2);
				videoObject.put("category", 1);
				videoObject.put("url", mQuestionEntity.getVideoUrl());
				materJsonArray.put(videoObject);
			}

			// 音频
			if (!TextUtils.isEmpty(mQuestionEntity.getRecordUrl())) {
				JSONObject recordObject = new JSONObject();
				recordObject.put("type", 6);
				recordObject.put("category", 2);
				recordObject.put("url", mQuestionEntity.getRecordUrl());
				recordObject.put("duration", mQuestionEntity.getRecordTime());
				materJsonArray.put(recordObject);
			}

			// 图片
			if (null != mQuestionEntity.getImageUrls()) {
				List<QuestionEntity.imageUrl> urls = mQuestionEntity.getImageUrls();
				for (int j = 0; j < urls.size(); j++) {
					JSONObject imageObject = new JSONObject();
					imageObject.put("type", 7);
					imageObject.put("category", 3);
					imageObject.put("url", urls.get(j).getImageUrl());
					materJsonArray.put(imageObject);
				}
			}
			object.put("materials", materJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * 压缩图片
	 * 
	 * @param path
	 * @return
	 */
	private String reduceImage(String path) {
		String mRealPath = "";
		final File file = new File(path);
		if (!file.exists()) {
			GeneralTools.showToast(getActivity(),
					ralrano.core.R.string.mps_qa_pic_not_exist);
		} else {
			// 获得屏幕的高宽
			int reqWidth = GeneralTools.getScreenWidth(getActivity());
			int reqHeight = GeneralTools.getScreenHeight(getActivity());

			// 获得图片的高宽
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the size is decoded here, so the full bitmap is never loaded just to compare it
			// with the screen.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int imgWidth = options.outWidth;
			int imgHeight = options.outHeight;
			double widthScale = (double) imgWidth / (double) reqWidth;
			double heightScale = (double) imgHeight / (double) reqHeight;

			Bitmap scaledBm;
			// The side that overflows the screen more decides the fit. For example, a 3000x2000
			// photo on a 1080x1920 screen gives widthScale 2.78 and heightScale 1.04, so it fits
			// to width.
			if (widthScale > heightScale) {
				// 宽度比例大，以宽度为准
				scaledBm = ImageResizer.resize(file, reqWidth, reqHeight,
						ResizeMode.FIT_TO_WIDTH);
			} else {
				scaledBm = ImageResizer.resize(file, reqWidth, reqHeight,
						ResizeMode.FIT_TO_HEIGHT);
			}

			// The scaled bitmap is rotated by the angle read from the original file, so the saved
			// copy stands the right way up.
			int angle = GKImageUtils.getImageRoateDegree(path);
			if (null != scaledBm) {
				if (0 != angle) {
					scaledBm = GKImageUtils.rotateImage(angle, scaledBm);
				}

				// The copy keeps the original file name in the private images folder. The method
				// returns "" when the file is missing or the resize gives no bitmap, and callers
				// treat "" as failure.
				mRealPath = GKImageUtils.saveBitmap(scaledBm,
						Constants.GIKOO_PRIVATE_DIR + "images/", file.getName());
			}
		}

		return mRealPath;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result carries no data, so it returns before any branch reads the intent.
		if (resultCode == Activity.RESULT_CANCELED) {
			// A camera, gallery or crop screen left without a result had paused the clock (the
			// image viewer had not; a running clock is kept as it is).
			if ((null != mListener) && (mType == 0)) {
				mListener.resumeCountDown();
			}
			return;
		}
		switch (requestCode) {
		case IMAGE_FRESH:
			// The image viewer returns its edited list. The preview then shows the last image, and
			// an emptied list hides the preview and clears the entity's list to null, so the
			// question no longer counts as done.
			QuestionEntity entity = new QuestionEntity();
			entity = (QuestionEntity) data.getSerializableExtra("image_refresh_data");
			mImageList.clear();
			mImageList.addAll(entity.getImageUrls());
			mQuestionEntity.setImageUrls(mImageList);
			mImgNum.setText("" + mImageList.size());
			if (mImageList.size() == 0) {
				mImgNum.setVisibility(View.INVISIBLE);
				mImageShow.setVisibility(View.INVISIBLE);
				mQuestionEntity.setImageUrls(null);
			} else {
				MPSImageLoader.showHttpImage(mImageList
						.get(mImageList.size() - 1).getImageUrl(), mImageShow);
			}
			notifyAnswerStatusChanged();
			if ((null != mListener && mType == 0)) {
				mListener.resumeCountDown();
			}
			break;
		case TYPE_IMAGE:// 从本地拍取一张图片
			// The camera wrote to mImageName under external storage. That file is resized before
			// upload, and an empty result resumes the countdown and skips the upload.
			String path = reduceImage(Environment.getExternalStorageDirectory() + mImageName);
			if (TextUtils.isEmpty(path)) {
				if ((null != mListener) && (mType == 0)) {
					mListener.resumeCountDown();
				}
				break;
			}
			mProgressDialog.show();
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(0);
			mProgressDialog.setProgressTip("0%");
			getUploadToken(path, 0);
			break;
		case TYPE_VIDEO:// 拍摄一段视频
			// The capture screen returns the file path in "video-path". An empty path uploads
			// nothing, but the countdown is still resumed.
			String urlString = data.getStringExtra("video-path");
			if (!TextUtils.isEmpty(urlString)) {
				mProgressDialog.show();
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(0);
				mProgressDialog.setProgressTip("0%");
				getUploadToken(urlString, 1);
			}
			if ((null != mListener)
					&& (mType == 0)) {
				mListener.resumeCountDown();
			}
			notifyAnswerStatusChanged();
			break;
		case CHOSE_VIDEO:
			// The local picker returns the chosen item as a parcelable under "video". The
			// countdown is paused here, because opening the picker does not pause it.
			SDCardChildBean bean = data.getParcelableExtra("video");
			if (null != bean) {
				mProgressDialog.show();
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(0);
				mProgressDialog.setProgressTip("0%");
				if ((null != mListener)
						&& (mType == 0)) {
					mListener.pauseCountDown();
				}
				getUploadToken(bean.getRealPath(), 1);
			}
			break;
		case PHOTOZOOM:
			// A picked gallery image is not uploaded directly. It goes to the crop screen first,
			// and the cropped file comes back as PHOTORESOULT.
			Uri uri = GeneralTools.getImageContentUri(mContent, data.getData());
			startPhotoZoom(uri);
			break;
		case PHOTORESOULT:
			// The crop screen writes to IMAGE_FILE_LOCATION. If that file is missing, nothing is
			// uploaded.
			File file = new File(IMAGE_FILE_LOCATION);
			if (file.exists()) {
				mProgressDialog.show();
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(0);
				getUploadToken(IMAGE_FILE_LOCATION, 0);
			} else {
				GeneralTools.dazhi("image---null");
			}

			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * 裁剪照片
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/gikoo_temp.jpg";
		// 照片的名称
		File temp = new File(IMAGE_FILE_LOCATION);
		Uri mPhotoUri = Uri.fromFile(temp);

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);

		intent.putExtra("output", mPhotoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * 把图片缩放到256宽并按拍摄角度旋转后保存
	 * 
	 * @param mRealPath
	 * @return 保存后的路径
	 */
	private String dealImage(String mRealPath) {
		try {
			File file = new File(mRealPath);
			if (!file.exists()) {
				GeneralTools.showToast(getActivity(),
						ralrano.core.R.string.mps_qa_pic_not_exist);
			} else {
				Bitmap scaledBm = ImageResizer.resize(file, 256, 256,
						ResizeMode.FIT_TO_WIDTH);

				int angle = GKImageUtils.getImageRoateDegree(mRealPath);
				if (null != scaledBm) {
					if (0 != angle) {
						scaledBm = GKImageUtils.rotateImage(angle, scaledBm);
					}

					mRealPath = GKImageUtils.saveBitmap(scaledBm,
							Constants.GIKOO_PRIVATE_DIR + "images/",
							file.getName());
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mRealPath;
	}

	/**
	 * 获取资源上传凭证
	 * 
	 * @param localPath
	 *            要上传的资源本地路径
	 * @param type
	 *            资源所属类型
	 */
	private void getUploadToken(final String localPath, final int type) {
		if ((null != mListener) && (mType == 0)) {
			mListener.pauseCountDown();
		}

		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null
						&& response.optJSONObject("detail") != null) {
					String token = response.optJSONObject("detail").optString(
							"token");
					uploadExamResouce(token, localPath, type);
				} else {
					if ((null != mListener)
							&& (mType == 0)) {
						mListener.resumeCountDown();
					}

					mProgressDialog.dismiss();
					GeneralTools.showToast(getActivity(),
							ralrano.core.R.string.super_get_upload_failed);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if ((null != mListener)
						&& (mType == 0)) {
					mListener.resumeCountDown();
				}

				mDialog.dismiss();
				mProgressDialog.dismiss();
				GeneralTools.showToast(getActivity(),
						ralrano.core.R.string.super_get_upload_failed);
			}
		};
		// The request goes to the host's util/uptoken/ path, and the token is read from
		// detail.token in the reply.
		mRequestHelper.<JSONObject> getJSONObject4Get(AppConfig.getHost()
				+ "util/uptoken/", 3 * 60 * 1000, true, success, error);
	}

	/**
	 * 上传资源文件
	 * 
	 * @param token
	 * @param localPath
	 * @param type
	 */
	private void uploadExamResouce(String token, final String localPath,
			final int type) {
		// The upload key is the MD5 of the app token, the path and the time, plus the file's
		// extension, taken from the last dot. For example, ".../gikoo_exam_record.mp3" keeps ".mp3".
		String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + localPath + System.currentTimeMillis())
				+ localPath.substring(localPath.lastIndexOf("."));
		// The upload helper is a shared instance. Its callbacks update this fragment's progress
		// dialog and answer views.
		QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
		uploadHelper.upload(localPath, keyName, //
				token, new QiNiuUploadHelper.UploadCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int percent) {
				// The percent is passed straight through. 1.0f * percent * 100 / 100 equals
				// percent, so 42 shows as "42%".
				mProgressDialog.setProgress(percent);
				int totalProgressPercent = Math
						.round(1.0f * percent * 100 / 100);
				mProgressDialog.setProgressTip(totalProgressPercent + "%");
			}

			@Override
			public void onError() {
				mProgressDialog.dismiss();
				if ((null != mListener)
						&& (mType == 0)) {
					mListener.resumeCountDown();
				}

				Toast.makeText(mContent, ralrano.core.R.string.upload_video_failed,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled() {
				mProgressDialog.dismiss();
				if ((null != mListener)
						&& (mType == 0)) {
					mListener.resumeCountDown();
				}

				Toast.makeText(mContent, ralrano.core.R.string.upload_video_failed,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCompletion(String refUrl) {
				mProgressDialog.dismiss();
				if ((null != mListener)
						&& (mType == 0)) {
					mListener.resumeCountDown();
				}

				// The URL returned by the upload replaces or joins the answer, depending on the
				// type passed in from getUploadToken.
				if (type == 0) {
					uploadImage(refUrl);
				} else if (type == 1) {
					uploadVideo(refUrl);
				} else if (type == 2) {
					// 上传音频文件
					uploadMP3(refUrl);
				}
			}
		});
	}

	/**
	 * 上传图片显示
	 * 
	 * @param refUrl
	 */
	private void uploadImage(String refUrl) {

		GeneralTools.dazhi("图片返回地址--->" + refUrl);
		final QuestionEntity.imageUrl img = new QuestionEntity().new imageUrl();
		img.setImageUrl(refUrl);

		mImageList.add(img);
		mQuestionEntity.setImageUrls(mImageList);
		MPSImageLoader.showHttpImage(refUrl, mImageShow);
		mImgNum.setVisibility(View.VISIBLE);
		mImgNum.setText("" + mImageList.size());
		mImageShow.setVisibility(View.VISIBLE);
		notifyAnswerStatusChanged();
	}

	/**
	 * 上传视频显示
	 * 
	 * @param refUrl
	 */
	private void uploadVideo(String refUrl) {
		mQuestionEntity.setVideoUrl(refUrl);
		MPSImageLoader.showHttpImage(refUrl + "?vframe/jpg/offset/1/w/75/h/75",
				mVideoShow);
		mVideoShow.setVisibility(View.VISIBLE);
		mVideoDeleteBtn.setVisibility(View.VISIBLE);
		mVideoPlay.setVisibility(View.VISIBLE);
		notifyAnswerStatusChanged();
	}

	/**
	 * 上传录音
	 * 
	 * @param refUrl
	 */
	private void uploadMP3(String refUrl) {
		mRecordTime.setVisibility(View.VISIBLE);
		mRecordDeleteBtn.setVisibility(View.VISIBLE);
		// A recording stopped before the first one-second tick still shows and saves a length of 1
		// second instead of 0.
		if (recordCountTime == 0) {
			recordCountTime = 1;
		}
		if ((null != mListener) && (mType == 0)) {
			mListener.resumeCountDown();
		}
		mRecordTime.setText(recordCountTime + " \"");

		mQuestionEntity.setRecordUrl(refUrl);
		mQuestionEntity.setRecordTime(recordCountTime);
		notifyAnswerStatusChanged();
	}

	/**
	 * 初始化录音
	 * */
	private void initRecord() {

		// The recorder reports through this handler: what 0 means recording started, 1 means it
		// stopped, and any other value means it failed. Start resets both counters and schedules
		// the first tick one second later. Stop uploads the file as type 2 unless the recording
		// was cancelled. Stop and failure both end the timer and hide the countdown.
		mRecMicToMp3.setHandle(new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					Toast.makeText(mContent, ralrano.core.R.string.record_start_record,
							Toast.LENGTH_SHORT).show();
					recordCountTime = 0;
					mTiming = true;
					mSecond = 0;
					mTimeHandler.postDelayed(mTimeTask, 1000);
				}
					break;
				case 1: {
					if (mIsCancelRecord) {
						Toast.makeText(mContent, ralrano.core.R.string.record_cancel_record,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContent, ralrano.core.R.string.record_stop_record,
								Toast.LENGTH_SHORT).show();
						mProgressDialog.show();
						mProgressDialog.setMax(100);

						getUploadToken(recordFilePath, 2);
					}

					mTiming = false;
					mCountDownTv.setVisibility(View.GONE);
					mCountDownTv.setText(null);

				}
					break;
				default: {
					Toast.makeText(mContent, ralrano.core.R.string.record_failed,
							Toast.LENGTH_SHORT).show();

					mTiming = false;
					mCountDownTv.setVisibility(View.GONE);
					mCountDownTv.setText(null);
				}
					break;
				}
			}

		});
	}

	/**
	 * 录音开始计时
	 */
	private Runnable mTimeTask = new Runnable() {

		@Override
		public void run() {
			if (mTiming) {
				mTimeHandler.postDelayed(this, 1000);
				// From 10 seconds before the limit, the recording icon is replaced by the seconds
				// left. With the 120-second limit, tick 110 shows 10 and tick 115 shows 5.
				mSecond++;
				recordCountTime++;

				// 达到最大时间后停止录音
				if (mSecond >= (mMaxDuration - 10)) {
					mRecordingIcon.setVisibility(View.GONE);

					mCountDownTv.setVisibility(View.VISIBLE);
					mCountDownTv.setText(""
							+ ((mMaxDuration - mSecond)));
				}

				// At the limit the recorder is stopped from here, even if the finger is still
				// down.
				if (mSecond == mMaxDuration) {
					mRecMicToMp3.stop();

					stopAudioRecordAnim();
					// 录音结束
					mCountDownTv.setVisibility(View.GONE);
					mCountDownTv.setText(null);
				}
			}
		}
	};

	/**
	 * 提示框
	 */
	protected void showChoseDialog() {
		// The chooser dialog is built once, around the shared chooser view. Later calls close it
		// when shown and show it when hidden.
		if (this.mCustomDialog == null) {
			MPSCustom1BDialog.Builder mBuilder = new MPSCustom1BDialog.Builder(mContent);
			mBuilder.setCustomView(mImageChoseView);
			mBuilder.setOnPositiveClickListener(ralrano.core.R.string.edit_user_photo_cancel,
					new MPSAlertInterface.PositiveClickListener() {

						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
						}
					});

			mCustomDialog = mBuilder.create();
			mCustomDialog.show();
		} else {
			if (mCustomDialog.isShowing()) {
				mCustomDialog.dismiss();
			} else {
				mCustomDialog.show();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Ignores rapid repeat taps and taps while the fragment is detached or its activity is
		// finishing, since the branches start activities and dialogs.
		if (GKUtils.isFastDoubleClick() || getActivity() == null
				|| getActivity().isFinishing() || !isAdded()) {
			return;
		}
		if (mIsLongClickRecord) {
			Toast.makeText(getActivity(), ralrano.core.R.string.exam_is_recording,
					Toast.LENGTH_SHORT).show();
		} else {
			// ===图片显示===
			if (v == mImageShow) {
				Intent intent = new Intent();
				intent.putExtra("question_entity", this.mQuestionEntity);
				intent.setClass(mContent, MPSImagesShowPager.class);
				// In review modes the image viewer opens as a preview.
				if(mType == 2 || mType == 3){
					intent.putExtra("isPreview", true);
					intent.putExtra("isCheckAnswer", true);
				}
				startActivityForResult(intent, IMAGE_FRESH);
			}
			// ===图片上传===
			else if (v == mImageUpload) {
				// Refuses once 8 images are held. Seven images still open the chooser, so the next
				// upload makes 8.
				if (mImageList.size() > 7) {
					Toast.makeText(
							mContent,
							mContent.getString(ralrano.core.R.string.super_course_pictures_max),
							Toast.LENGTH_SHORT).show();
				} else {
					// The same chooser serves images and videos. This flag and the camera button's
					// label tell its buttons which one to do.
					mIsChoseImge = true;
					mFromCamera
							.setText(ralrano.core.R.string.edit_user_photo_camera);
					showChoseDialog();
				}

			}
			// ===视频上传===
			else if (v == mVideoUpload) {
				mIsChoseImge = false;
				mFromCamera.setText(ralrano.core.R.string.image_video);
				showChoseDialog();
			}
			// ===视频显示===
			else if (v == mVideoShow) {
				if (!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString(VIDEO_STRING_URL,
							mQuestionEntity.getVideoUrl());
					bundle.putString("play_type", "network");
					bundle.putBoolean("update_ratio_able", false);
					intent.putExtras(bundle);
					intent.setClass(mContent, ActivityVideoPlayer.class);
					startActivity(intent);
				}
			}
			// ===视频删除===
			else if (v == mVideoDeleteBtn) {
				mVideoShow.setVisibility(View.INVISIBLE);
				mVideoPlay.setVisibility(View.INVISIBLE);
				mVideoDeleteBtn.setVisibility(View.INVISIBLE);
				mQuestionEntity.setVideoUrl("");

				notifyAnswerStatusChanged();
			}
			// ===音频播放===
			else if (v == mRecordTime) {
				// In review modes the recording is remote, so the audio player is given its URL.
				// Otherwise the local recording file is played.
				if (mType == 2 || mType == 3) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString(VIDEO_STRING_URL,
							mQuestionEntity.getRecordUrl());
					bundle.putBoolean("update_ratio_able", false);
					bundle.putBoolean("save_history_play", false);
					bundle.putBoolean("only_mp3", true);
					intent.putExtras(bundle);
					intent.setClass(getActivity(), ActivityAudioPlayer.class);
					startActivity(intent);
				} else {
					playRecord();
				}
			}
			// ===音频删除===
			else if (v == mRecordDeleteBtn) {
				// Stops any local playback before the recording is removed from the answer.
				if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.stop();
				}
				mRecordTime.setVisibility(View.GONE);
				mRecordDeleteBtn.setVisibility(View.GONE);
				mQuestionEntity.setRecordUrl("");
				notifyAnswerStatusChanged();
			}
			// ===拍摄上传===
			else if (v == mFromCamera) {
				if (mIsChoseImge) {

					// The photo file is named from the current time and kept in mImageName, so the
					// TYPE_IMAGE result can find it.
					mImageName = "/"
							+ getStringToday() + ".jpg";
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), mImageName)));
					startActivityForResult(intent, TYPE_IMAGE);
					if ((null != mListener)
							&& (mType == 0)) {
						mListener.pauseCountDown();
					}
				} else {
					// 拍摄视频
					if ((null != mListener)
							&& (mType == 0)) {
						mListener.pauseCountDown();
					}
					final Intent intent = new Intent(mContent,
							MPSVideoCapturePager.class);
					startActivityForResult(intent, TYPE_VIDEO);
				}

			}
			// ===从本地选择===
			else if (v == mFromGallery) {
				if (mIsChoseImge) {
					// Gallery images open the system picker and pause the countdown. Gallery
					// videos open the local resource picker, and their pause happens when its
					// result arrives.
					Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
					innerIntent
							.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
					startActivityForResult(innerIntent, PHOTOZOOM);
					if ((null != mListener)
							&& (mType == 0)) {
						mListener.pauseCountDown();
					}
				} else {
					final Intent intent = new Intent(mContent,
							MPSSelectLocalResourcePager.class);
					intent.putExtra("isVideo", true);
					startActivityForResult(intent, CHOSE_VIDEO);

				}
			}
		}

	}

	/**
	 * 开始录音动效
	 * */
	private void startAudioRecordAnim() {
		if (null != mRecordAnimator) {
			mRecordAnimator.start();
		}
	}

	/**
	 * 停止录音动效
	 * */
	private void stopAudioRecordAnim() {
		// Resets the animation to its first frame before stopping, so the icon does not freeze
		// mid-animation.
		if (null != mRecordAnimator && mRecordAnimator.isRunning()) {
			mRecordAnimator.selectDrawable(0);
			mRecordAnimator.stop();
		}
	}

	/**
	 * Formats the current time to the second, as used for photo file names.
	 */
	public String getStringToday() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd-hh-mm-ss");
		String date = sDateFormat.format(new Date());
		return date;
	}

}
