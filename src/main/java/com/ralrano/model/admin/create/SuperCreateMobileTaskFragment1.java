/*
 * Hosts an input screen that gathers a trimmed text body of up to 512 weighted units and one
 * optional attachment, and exposes them through getters. The host activity must be a
 * SuperCreateMobileTaskPager, because the title buttons cast to it to show a give-up dialog or
 * move to fragment index 1. Two text watchers on the same EditText split the work: the fragment
 * itself only enables the next button, while TitleTextWatcher trims over-long input and refreshes
 * the remaining-count label. setAttachment touches views, so it only works after onViewCreated has
 * run initViews.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSGestureImagePager;
import com.ralrano.model.mobiletask.SDCardFileChoosePager;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.ThumbnailTools.ThumbnailType;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.RoundedImageView;

public class SuperCreateMobileTaskFragment1 extends Fragment implements
    View.OnClickListener, TextWatcher {
  public final static String TAG = SuperCreateMobileTaskFragment1.class
      .getSimpleName();
  
  private TextView mTitleLeftBtn;
  private TextView mTitleRightBtn;
  private InputMethodManager mInputManager;

  private TextView mAddFileBtn;
  private RoundedImageView mThumbImg;
  private RelativeLayout mThumbLayout;
  private ImageView mThumbDeleteBtn;

  // 上传的附件的本地路径
  private String mAttachmentLocalPath;
  // 上传后的附件的URL
  private String mAttachmentUrl;
  private ThumbnailType mAttachmentType;

  private EditText mInputEdit;
  private TextView mTitleCountTip;
  private final int MAX_TITLE_COUNT = 512;

  /**
   * Weighs text so that chars 1 to 126 count half and all others count one, then floors the sum.
   * For example, "abc" is 1.5, floored to 1, and "ab中" is 0.5+0.5+1 = 2.
   */
  private long calculateLength(CharSequence c) {
    double len = 0;
    for (int i = 0; i < c.length(); i++) {
      int tmp = (int) c.charAt(i);
      if (tmp > 0 && tmp < 127) {
        len += 0.5;
      } else {
        len++;
      }
    }
    return (long) Math.floor(len);
  }

  /**
   * Shows MAX_TITLE_COUNT minus the weighted length, so 10 CJK chars display 502.
   */
  private void calculateLeftCount() {
    mTitleCountTip.setText(String.valueOf(MAX_TITLE_COUNT
        - calculateInputCount()));
  }

  private long calculateInputCount() {
    return calculateLength(mInputEdit.getText().toString());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fetched here so that onResume and the left-button handler can show and hide the keyboard
    // without looking it up again.
    mInputManager = (InputMethodManager) getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.v4_super_create_mobiletask_frg1, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews();
  }

  protected void initViews() {
    mThumbLayout = (RelativeLayout) getView().findViewById(R.id.thumb_layout);
    mThumbImg = (RoundedImageView) getView()
        .findViewById(R.id.attachment_thumb);
    mThumbDeleteBtn = (ImageView) getView().findViewById(
        R.id.delete_attachment_btn);
    mTitleLeftBtn = (TextView) getView().findViewById(R.id.titlebar_left_btn);
    mTitleRightBtn = (TextView) getView()
        .findViewById(R.id.titlebar_right_btn);
    mAddFileBtn = (TextView) getView().findViewById(R.id.create_add_file_btn);
    mTitleCountTip = (TextView) getView()
        .findViewById(R.id.create_title_tip);

    mInputEdit = (EditText) getView().findViewById(R.id.create_input_edit);
    // 添加文本输入监听
    mInputEdit.addTextChangedListener(this);
    mInputEdit.addTextChangedListener(TitleTextWatcher);
    // Puts the cursor at the end and fills the count label once, since neither watcher fires until
    // the text changes.
    mInputEdit.setSelection(mInputEdit.length());
    calculateLeftCount();

    mTitleLeftBtn.setOnClickListener(this);
    mTitleRightBtn.setOnClickListener(this);
    mAddFileBtn.setOnClickListener(this);
    mThumbImg.setOnClickListener(this);
    mThumbDeleteBtn.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // 弹出输入键盘
    mInputEdit.requestFocus();
    // SHOW_FORCED opens the keyboard on every resume, not only on first display.
    mInputManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
  }

  @Override
  public void onClick(View v) {
    // Drops rapid repeat taps, then ignores clicks once the host is gone or finishing, because
    // every branch below uses getActivity().
    if (GKUtils.isFastDoubleClick()) {
      return;
    }
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    if (v == mTitleLeftBtn) {
      // 收起输入键盘
      mInputManager.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
      ((SuperCreateMobileTaskPager) getActivity()).showGiveupCreateDialog();
    } else if (v == mTitleRightBtn) {
      ((SuperCreateMobileTaskPager) getActivity()).switchToFragment(1);
    } else if (v == mAddFileBtn) {
      Intent intent = new Intent(getActivity(), SDCardFileChoosePager.class);
      intent.putExtra("max_select", 1);
      intent.putExtra("auto_callback", true);
      // Started through the activity, so the result goes to the host's onActivityResult and not to
      // this fragment.
      getActivity().startActivityForResult(intent, 0);
    } else if (v == mThumbImg) {
      // Image and Video previews use the local path, not the uploaded URL, and any other type does
      // nothing on tap.
      if (mAttachmentType == ThumbnailType.Image) {
        Intent intent = new Intent(getActivity(), MPSGestureImagePager.class);
        intent.putExtra("image_path", mAttachmentLocalPath);
        intent.putExtra("image_type", 0);
        startActivity(intent);
      } else if (mAttachmentType == ThumbnailType.Video) {
        Intent intent = new Intent(getActivity(), ActivityVideoPlayer.class);
        Bundle bundle = new Bundle();
        bundle.putString("video_url", mAttachmentLocalPath);
        bundle.putString("play_type", "local");
        bundle.putBoolean("update_ratio_able", false);
        bundle.putBoolean("should_encrypt_video", false);
        intent.putExtras(bundle);
        startActivity(intent);
      }
    } else if (v == mThumbDeleteBtn) {
      MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
          getActivity());
      builder.setTitle(ralrano.core.R.string.dialog_general_title);
      builder.setMessage(getString(ralrano.core.R.string.super_mobile_delete_attachment));

      builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
          new MPSAlertInterface.PositiveClickListener() {

            @Override
            public void onPositiveClick(Dialog dialog) {
              dialog.dismiss();
              // Clears the URL and path but leaves mAttachmentType set, so getAttachmentType can
              // still return the old type after deletion.
              mAttachmentUrl = null;
              mAttachmentLocalPath = null;
              mAddFileBtn.setVisibility(View.VISIBLE);
              mThumbLayout.setVisibility(View.GONE);
            }
          });
      builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
      builder.create().show();
    }
  }

  /**
   * Replaces any previous attachment: it hides the add button and shows the thumbnail block.
   */
  public void setAttachment(String url, String localPath, ThumbnailType type) {
    mAttachmentUrl = url;
    mAttachmentLocalPath = localPath;
    mAttachmentType = type;
    mAddFileBtn.setVisibility(View.GONE);

    mThumbLayout.setVisibility(View.VISIBLE);

    if (type == ThumbnailType.Image) {
      MPSImageLoader.showHttpImage(url, mThumbImg);
    } else {
      // Non-image attachments load the thumbnail from the URL with a fixed query suffix appended
      // instead of the bare URL.
      MPSImageLoader.showHttpImage(url
          + "?vframe/jpg/offset/1/w/120/h/80", mThumbImg);
    }
  }

  public String getContent() {
    // The text is trimmed, matching the blank check that enables the next button.
    return mInputEdit.getText().toString().trim();
  }

  public String getAttachmentUrl() {
    return mAttachmentUrl;
  }

  public ThumbnailType getAttachmentType() {
    return mAttachmentType;
  }

  /**
   * Removes characters just before the cursor until the text fits, so overflow from a paste in the
   * middle of the text is cut at the paste point.
   */
  private TextWatcher TitleTextWatcher = new TextWatcher() {
    private int editStart;
    private int editEnd;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      editStart = mInputEdit.getSelectionStart();
      editEnd = mInputEdit.getSelectionEnd();

      // Detached during the deletions so that each s.delete does not call this method again, then
      // reattached afterwards.
      mInputEdit.removeTextChangedListener(TitleTextWatcher);

      while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {
        // Each pass deletes the range [editStart-1, editEnd) and shifts both ends back by one.
        // With a collapsed cursor this removes one char per loop until the weighted length is at
        // most 512.
        s.delete(editStart - 1, editEnd);
        editStart--;
        editEnd--;
      }
      // Puts the cursor back where the trimming stopped, so typing continues at the cut point.
      mInputEdit.setSelection(editStart);
      mInputEdit.addTextChangedListener(TitleTextWatcher);
      calculateLeftCount();
    }
  };

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Whitespace-only text counts as empty, so the next button stays disabled until there is
    // visible content.
    if (s != null && !TextUtils.isEmpty(s.toString().trim())) {
      mTitleRightBtn.setEnabled(true);
    } else {
      mTitleRightBtn.setEnabled(false);
    }
  }
}
