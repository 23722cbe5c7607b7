/*
 * Runs the right-hand editing panel of the media editor. The layout is inflated once in onCreate
 * and handed back on every onCreateView, detached first from any earlier parent. Once the view
 * exists, initComponents looks up each control and routes its clicks and radio changes back to
 * this fragment, which passes each event, together with itself, to the UGTEventStrategy singleton.
 * The media info in the arguments decides whether the empty layout or the editing panels show;
 * setBitmap switches to the image editor. exportImage fixes the text box in place, hides the crop
 * overlay and renders the image-and-text panel into a new bitmap.
 */
package com.ralrano.model.ugt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.galnotec.phone.lenovo.los.R;

import ralrano.core.cropper.CropImageView;

public class UGTRightFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Inflated once in onCreate with no parent and returned by every onCreateView, so the same
     * widgets and their state live on when the fragment's view is rebuilt.
     */
    private RelativeLayout mRootLayout;
    private LinearLayout mEmptyLayout;
    /**
     * Holds the tool bar for each editing mode; initComponents shows child 0 first. The protected
     * fields can be reached by other classes in this package.
     */
    protected ViewFlipper mViewFlipper;
    private RelativeLayout mEditImageLayout;
    protected CropImageView mEditImage;
    private RelativeLayout mAudioPanelLayout;
    private EditText mEditText;
    private GestureDetector mGestureDetector;
    /**
     * Shared by the gesture detector and setEditTextLocation; its getMargins gives the text box's
     * left and top margins, where -1 in either means no position yet.
     */
    private UGTEditGestureListener mGestureListener;
    private UGTAudioRecordPanel mAudioPanel;

    /**
     * Set only when the host activity implements the bridge interface, and null otherwise.
     */
    private UGTActionBridgeInterface mBridgeIf;
    /**
     * Read from the "ugt_media_info" argument; when it is null, onViewCreated shows the empty
     * layout instead of the editing panels.
     */
    private UGTMediaInfo mMediaInfo;

    // 空布局控件
    protected ImageView mEmptyCameraBtn;
    protected ImageView mEmptyTextBtn;
    protected ImageView mEmptyAudioBtn;

    // 照片初始化布局控件
    protected ImageView mInitCameraBtn;
    protected ImageView mInitTextBtn;
    protected ImageView mInitAudioBtn;

    // 照片换焦布局控件
    protected ImageView mFocusRecycleBtn;
    protected ImageView mFocusCropBtn;
    protected ImageView mFocusCompleteBtn;

    // 照片裁剪布局控件
    protected ImageView mCropCancelBtn;
    protected ImageView mCropCompleteBtn;

    // 照片文字布局控件
    protected ImageView mTextCancelBtn;
    protected RadioGroup mTextSizeGroup;

    // 音频布局控件
    protected ImageView mAudioRecycleBtn;
    protected ImageView mAudioActionBtn;

    // 视频布局控件
    protected ImageView mVideoRecycleBtn;
    protected ImageView mVideoPlayBtn;

    @Override
    public void onAttach(Activity activity) {
        if (null != activity) {
            if (activity instanceof UGTActionBridgeInterface) {
                mBridgeIf = (UGTActionBridgeInterface) activity;
            }
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating with a null root builds the view before any container exists. The root's XML
        // layout params are then not resolved against a parent here.
        mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.ugt_right_fragment, null);
        Bundle bundle = getArguments();
        if (null != bundle) {
            mMediaInfo = (UGTMediaInfo) bundle.getSerializable("ugt_media_info");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 父类"断裂"
        ViewGroup p = (ViewGroup) mRootLayout.getParent();
        // The cached root may still be attached to the previous container when the view is
        // recreated. A View can have only one parent, so adding it again without this removal
        // would throw IllegalStateException.
        if (null != p) {
            p.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initComponents reads controls through getView(), which returns the view only after
        // onCreateView has returned, so it cannot run in onCreate.
        initComponents();

        // Without media only the empty layout shows. With media the flipper, audio panel and image
        // panel all show together.
        if (null == mMediaInfo) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mViewFlipper.setVisibility(View.GONE);
            mAudioPanelLayout.setVisibility(View.GONE);
            mEditImageLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mViewFlipper.setVisibility(View.VISIBLE);
            mAudioPanelLayout.setVisibility(View.VISIBLE);
            mEditImageLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获得布局控件宽高
     */
    public int[] getViewWidthAndHeight() {
        // Returns {width, height} of the root; both are 0 until the root has been laid out.
        int[] rslt = new int[2];
        rslt[0] = mRootLayout.getWidth();
        rslt[1] = mRootLayout.getHeight();
        return rslt;
    }

    /**
     * Must run after onViewCreated, because the fields it touches are assigned there. Unlike the
     * media case in onViewCreated, it hides the audio panel and keeps the image panel visible.
     */
    public void setBitmap(Bitmap bmp) {
        mEmptyLayout.setVisibility(View.GONE);
        mViewFlipper.setVisibility(View.VISIBLE);
        mAudioPanelLayout.setVisibility(View.GONE);
        mEditImageLayout.setVisibility(View.VISIBLE);

        mEditImage.setImageBitmap(bmp);
    }

    /**
     * 初始化布局控件
     */
    @SuppressWarnings("deprecation")
    private void initComponents() {
        // ViewFlipper
        mViewFlipper = (ViewFlipper) getView().findViewById(R.id.ugt_edit_tools_flipper);
        mViewFlipper.setDisplayedChild(0);

        // 音频录制面板
        mAudioPanelLayout = (RelativeLayout) getView().findViewById(R.id.ugt_edit_audio_layout);
        mAudioPanel = (UGTAudioRecordPanel) getView().findViewById(R.id.ugt_audio_record_panel);

        // 图片/文字编辑面板
        mEditImageLayout = (RelativeLayout) getView().findViewById(R.id.ugt_edit_image_layout);
        mEditImage = (CropImageView) getView().findViewById(R.id.ugt_edit_image);
        // Equal width and height values lock the crop frame to a square.
        mEditImage.setAspectRatio(10, 10);
        mEditImage.setGuidelines(1);
        mEditImage.setCropViewVisibility(View.VISIBLE);
        // The border and guideline colours use the corner colour with an added alpha byte, so they
        // draw translucent.
        mEditImage.setCropCornerPaintColor(Color.parseColor("#ffc600"));
        mEditImage.setCropBorderPaintColor(Color.parseColor("#aaffc600"));
        mEditImage.setCropGuidelinePaintColor(Color.parseColor("#aaffc600"));
        // Taps on the image reach onClick, which hides an empty text box or locks a non-empty one.
        mEditImage.setOnClickListener(this);

        // 图片编辑面板手势事件
        mEditText = (EditText) getView().findViewById(R.id.ugt_edit_text_input);
        mGestureListener = new UGTEditGestureListener(getActivity(), mEditText, mEditImage);
        mGestureDetector = new GestureDetector(getActivity(), mGestureListener);
        // Returning the detector's result means the EditText's own touch handling still runs for
        // any event the detector does not consume.
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each time the text box gains focus, it is moved to the margins the gesture
                // listener last recorded.
                if (null != mGestureListener && null != mEditText && hasFocus) {
                    setEditTextLocation();
                }
            }
        });

        // Empty Flipper
        mEmptyLayout = (LinearLayout) getView().findViewById(R.id.ugt_edit_empty_layout);
        mEmptyCameraBtn = (ImageView) getView().findViewById(R.id.ugt_emptylayer_camera_btn);
        mEmptyTextBtn = (ImageView) getView().findViewById(R.id.ugt_emptylayer_text_btn);
        mEmptyAudioBtn = (ImageView) getView().findViewById(R.id.ugt_emptylayer_audio_btn);
        mEmptyCameraBtn.setOnClickListener(this);
        mEmptyTextBtn.setOnClickListener(this);
        mEmptyAudioBtn.setOnClickListener(this);

        // Init Flipper
        mInitCameraBtn = (ImageView) getView().findViewById(R.id.ugt_initlayer_camera_btn);
        mInitTextBtn = (ImageView) getView().findViewById(R.id.ugt_initlayer_text_btn);
        mInitAudioBtn = (ImageView) getView().findViewById(R.id.ugt_initlayer_audio_btn);
        mInitCameraBtn.setOnClickListener(this);
        mInitTextBtn.setOnClickListener(this);
        mInitAudioBtn.setOnClickListener(this);

        // Focus Flipper
        mFocusRecycleBtn = (ImageView) getView().findViewById(R.id.ugt_focuslayer_recycle_btn);
        mFocusCropBtn = (ImageView) getView().findViewById(R.id.ugt_focuslayer_crop_btn);
        mFocusCompleteBtn = (ImageView) getView().findViewById(R.id.ugt_focuslayer_complete_btn);
        mFocusRecycleBtn.setOnClickListener(this);
        mFocusCropBtn.setOnClickListener(this);
        mFocusCompleteBtn.setOnClickListener(this);

        // Crop Flipper
        mCropCancelBtn = (ImageView) getView().findViewById(R.id.ugt_croplayer_cancel_btn);
        mCropCompleteBtn = (ImageView) getView().findViewById(R.id.ugt_croplayer_complete_btn);
        mCropCancelBtn.setOnClickListener(this);
        mCropCompleteBtn.setOnClickListener(this);

        // Text Flipper
        mTextCancelBtn = (ImageView) getView().findViewById(R.id.ugt_textlayer_cancel_btn);
        mTextSizeGroup = (RadioGroup) getView().findViewById(R.id.ugt_textlayer_size_group);
        mTextCancelBtn.setOnClickListener(this);
        mTextSizeGroup.setOnCheckedChangeListener(this);
        // 默认小
        RadioButton smallRdb = (RadioButton) mTextSizeGroup.getChildAt(0);
        // The listener is registered before this call, so checking the first child fires
        // onCheckedChanged during setup and the strategy gets the small-size event at once.
        smallRdb.setChecked(true);

        // Audio Flipper
        mAudioRecycleBtn = (ImageView) getView().findViewById(R.id.ugt_audiolayer_recycle_btn);
        mAudioActionBtn = (ImageView) getView().findViewById(R.id.ugt_audiolayer_actions_btn);
        mAudioRecycleBtn.setOnClickListener(this);
        mAudioActionBtn.setOnClickListener(this);

        // Video Flipper
        mVideoRecycleBtn = (ImageView) getView().findViewById(R.id.ugt_videolayer_recycle_btn);
        mVideoPlayBtn = (ImageView) getView().findViewById(R.id.ugt_videolayer_play_btn);
        mVideoRecycleBtn.setOnClickListener(this);
        mVideoPlayBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A tap on the image while the text box shows either removes an empty box (length 0) or
        // makes a filled one unfocusable, so the text stays but can no longer be edited by touch.
        if (v == mEditImage) {
            if (mEditText.getVisibility() == View.VISIBLE) {
                if (mEditText.length() == 0) {
                    mEditText.setVisibility(View.GONE);
                } else {
                    mEditText.setFocusable(false);
                    mEditText.setFocusableInTouchMode(false);
                }
            }
        } else if (v == mEmptyCameraBtn) {
            // Each button sends the matching strategy callback with this fragment, letting the
            // strategy act on the protected views.
            UGTEventStrategy.getInstance().onEmptyCameraClick(UGTRightFragment.this);
        } else if (v == mEmptyTextBtn) {
            UGTEventStrategy.getInstance().onEmptyTextClick(UGTRightFragment.this);
        } else if (v == mEmptyAudioBtn) {
            UGTEventStrategy.getInstance().onEmptyAudioClick(UGTRightFragment.this);
        } else if (v == mInitCameraBtn) {
            UGTEventStrategy.getInstance().onInitCameraClick(UGTRightFragment.this);
        } else if (v == mInitTextBtn) {
            UGTEventStrategy.getInstance().onInitTextClick(UGTRightFragment.this);
        } else if (v == mInitAudioBtn) {
            UGTEventStrategy.getInstance().onInitAudioClick(UGTRightFragment.this);
        } else if (v == mFocusRecycleBtn) {
            UGTEventStrategy.getInstance().onFocusRecycleClick(UGTRightFragment.this);
        } else if (v == mFocusCropBtn) {
            UGTEventStrategy.getInstance().onFocusCropClick(UGTRightFragment.this);
        } else if (v == mFocusCompleteBtn) {
            UGTEventStrategy.getInstance().onFocusCompleteClick(UGTRightFragment.this);
        } else if (v == mCropCancelBtn) {
            UGTEventStrategy.getInstance().onCropCancelClick(UGTRightFragment.this);
        } else if (v == mCropCompleteBtn) {
            UGTEventStrategy.getInstance().onCropCompleteClick(UGTRightFragment.this);
        } else if (v == mTextCancelBtn) {
            UGTEventStrategy.getInstance().onTextCancelClick(UGTRightFragment.this);
        } else if (v == mAudioRecycleBtn) {
            UGTEventStrategy.getInstance().onAudioRecycleClick(UGTRightFragment.this);
        } else if (v == mAudioActionBtn) {
            // The action button always reports AudioStatus.UNSTART, whatever the recording state
            // is at that moment.
            UGTEventStrategy.getInstance().onAudioActionClick(UGTRightFragment.this, AudioStatus.UNSTART);
        } else if (v == mVideoRecycleBtn) {
            UGTEventStrategy.getInstance().onVideoRecycleClick(UGTRightFragment.this);
        } else if (v == mVideoPlayBtn) {
            UGTEventStrategy.getInstance().onVideoPlayClick(UGTRightFragment.this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Compares the checked id with the three size buttons; any other id, including -1 when the
        // selection is cleared, does nothing.
        if (checkedId == R.id.ugt_textlayer_small_btn) {
            UGTEventStrategy.getInstance().onTextSmallSizeChecked(UGTRightFragment.this);
        } else if (checkedId == R.id.ugt_textlayer_middle_btn) {
            UGTEventStrategy.getInstance().onTextMiddleSizeChecked(UGTRightFragment.this);
        } else if (checkedId == R.id.ugt_textlayer_large_btn) {
            UGTEventStrategy.getInstance().onTextLargeSizeChecked(UGTRightFragment.this);
        }
    }

    /**
     * 设置文本控件位置
     */
    private void setEditTextLocation() {
        // -1 means unknown. If the listener is null or either margin stays -1, the layout params
        // are left as they are.
        int leftMargin = -1;
        int topMargin = -1;
        if (null != mGestureListener) {
            // getMargins is called twice; index 0 is taken as the left margin and index 1 as the
            // top.
            leftMargin = mGestureListener.getMargins()[0];
            topMargin = mGestureListener.getMargins()[1];
        }
        if (leftMargin != -1 && topMargin != -1) {
            // Copying the current params keeps the width and height. Right and bottom margins are
            // set to 0, and the box is placed only by left and top offsets.
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    new ViewGroup.MarginLayoutParams(mEditText.getLayoutParams());
            marginLayoutParams.setMargins(leftMargin, topMargin, 0, 0);
            // Building RelativeLayout.LayoutParams from margin params carries over size and
            // margins but no relative rules, so any alignment rules the box had are dropped.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(marginLayoutParams);
            mEditText.setLayoutParams(params);
        }
    }

    /**
     * 导出图片
     */
    public Bitmap exportImage() {
        // Stays null if any step below throws, so callers get null when the export fails.
        Bitmap bmp = null;
        try {
            // The text box is fixed at its gesture position and made unfocusable, and the crop
            // frame is hidden, so the snapshot holds only the picture and text. These settings are
            // left that way after the method returns.
            setEditTextLocation();

            mEditText.setFocusable(false);
            mEditText.setFocusableInTouchMode(false);

            mEditImage.setCropViewVisibility(View.GONE);

            // Export renders the edit panel; if it has not been laid out yet (offscreen), measure
            // with UNSPECIFIED gives the content's natural size and layout places it at the
            // origin. The drawing cache is then copied so the returned bitmap does not share the
            // cache that the view may discard.
            mEditImageLayout.setDrawingCacheEnabled(true);
            if (mEditImageLayout.getWidth() == 0 || mEditImageLayout.getHeight() == 0) {
                mEditImageLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                mEditImageLayout.layout(0, 0, mEditImageLayout.getMeasuredWidth(),
                        mEditImageLayout.getMeasuredHeight());
            }
            mEditImageLayout.buildDrawingCache(true);
            // getDrawingCache can return null, for example for a view with no size. createBitmap
            // then throws, the catch logs it, and the method returns null.
            bmp = Bitmap.createBitmap(mEditImageLayout.getDrawingCache());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * 音频播放器状态
     */
    protected enum AudioStatus {
        /**
         * States for the audio panel's action button. Of these, the fragment itself passes only
         * UNSTART, from onClick.
         */
        UNSTART, RECORDING, PAUSE, PLAY
    }
}
