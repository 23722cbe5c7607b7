/*
 * Runs the first step of composing a notice, where picked images are embedded in the text. Each
 * inserted image is stored in the EditText as its own local path, drawn over by an ImageSpan, and
 * is also recorded in mImageSelectedList. Tapping the right title button prunes that list against
 * the current text. Any images still lacking a remote URL are then uploaded one after another,
 * using a token fetched from the server, and the pager is switched to fragment 1. getNoticeContent
 * later turns each local path in the text into an img tag that points at the stored remote URL.
 */
package com.ralrano.model.admin.create;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.LocalImageSelectEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the three buttons and as the text watcher of the input field.
 */
public class SuperCreateNoticeFragment1 extends Fragment implements View.OnClickListener, TextWatcher {
	public static final String TAG = SuperCreateNoticeFragment1.class
			.getSimpleName();

	private TextView mTitleLeftBtn, mTitleRightBtn, mAddFileBtn;
	private EditText mInputEdit;
	private InputMethodManager mInputManager;
	private MPSWaitDialog mDialog;
	private MPSProgressDialog mProgressDialog;

	/**
	 * Holds every inserted image in insertion order, with a null remote URL until upload succeeds;
	 * ImageBean.selectedIndex values point into this list as it stood after the last pruning.
	 */
	private List<LocalImageSelectEntity> mImageSelectedList = new ArrayList<LocalImageSelectEntity>();
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Counts retries for the image currently uploading; it is reset only when an upload completes
	 * and another image follows.
	 */
	private int mReUploadCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_notice_frg1, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	protected void initViews() {
		// The helper is keyed by TAG, so cancelling the wait dialog calls cancelRequest and drops
		// the pending token request.
		this.mRequestHelper = AppConfig.getRequestHelper(TAG);
		mProgressDialog = new MPSProgressDialog(getActivity(), false, null);
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		mTitleLeftBtn = (TextView) getView()
				.findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) getView().findViewById(
				R.id.titlebar_right_btn);
		mAddFileBtn = (TextView) getView().findViewById(
				R.id.create_add_file_btn);
		mInputEdit = (EditText) getView().findViewById(R.id.create_input_edit);
		mInputEdit.setLongClickable(false);

		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mAddFileBtn.setOnClickListener(this);
		mInputEdit.addTextChangedListener(this);

		// A plain tap makes the field unfocusable on ACTION_DOWN, and only a drag restores focus;
		// returning false still lets the EditText handle every event itself.
		mInputEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mInputEdit.setFocusable(false);
					mInputEdit.setFocusableInTouchMode(false);
					break;
				case MotionEvent.ACTION_MOVE:
					mInputEdit.setFocusable(true);
					mInputEdit.setFocusableInTouchMode(true);
					mInputEdit.requestFocus();
					break;
				case MotionEvent.ACTION_UP:
					break;
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mInputEdit.requestFocus();
		// Focuses the editor and forces the soft keyboard each time the fragment resumes.
		mInputManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (v == mTitleLeftBtn) {
			mInputManager.hideSoftInputFromWindow(mInputEdit.getWindowToken(),
					0);
			((SuperCreateNoticePager) getActivity()).showGiveupCreateDialog();
		} else if (v == mTitleRightBtn) {
			// Pruning happens here, so images whose paths were deleted from the text are never
			// uploaded; if nothing is pending, the pager moves on directly.
			List<ImageBean> list = caculateSelectedList();
			if (list != null && list.size() > 0) {
				mInputManager.hideSoftInputFromWindow(
						mInputEdit.getWindowToken(), 0);
				getUploadNoticeImagesToken(list);
			} else {
				((SuperCreateNoticePager) getActivity()).switchToFragment(1);
			}
		} else if (v == mAddFileBtn) {
			List<ImageBean> list = caculateSelectedList();
			// The limit counts only images not yet uploaded, because caculateSelectedList returns
			// just those; calling it here also prunes deleted images and their thumbnail files.
			if (list != null && list.size() >= 8) {
				MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
						getActivity());
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(getString(ralrano.core.R.string.super_course_pictures_max));
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
				builder.create().show();
			} else {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// Started through the activity with request code 0, so the picked image comes back
				// to the activity's onActivityResult rather than this fragment's.
				getActivity().startActivityForResult(intent, 0);
			}
		}
	}

	public String getNoticeContent() {
		// Example: with text "hi\n/x/a.jpg\n" and remote URL R for /x/a.jpg, the result is
		// "hi\n<img src=\"R\" width=\"100%\"/>\n".
		String content = mInputEdit.getText().toString();
		if (mImageSelectedList != null && mImageSelectedList.size() > 0) {
			for (int i = 0; i < mImageSelectedList.size(); i++) {
				// The local path is matched literally; the replace below is literal too, and
				// after the first pass no match remains, so the loop body runs at most once per
				// image.
				Pattern pattern = Pattern.compile(Pattern.quote(mImageSelectedList.get(i)
						.getLocalImageUrl()));
				Matcher matcher = pattern.matcher(content);
				while (matcher.find()) {
					content = content.replace(
							mImageSelectedList.get(i).getLocalImageUrl(),
							"<img src=\""
									+ mImageSelectedList.get(i)
											.getRemoteImageUrl()
									+ "\" width=\"100%\"/>");
				}
			}
		}
		return content;
	}

	/**
	 * An isThumbnail value of 1 marks a temporary file, which ThumbnailTools deletes once the
	 * image is uploaded or removed from the text.
	 */
	public void addNewSelectedImage(String realPath, int isThumbnail) {
		LocalImageSelectEntity entity = new LocalImageSelectEntity();
		entity.setLocalImageUrl(realPath);
		entity.setRemoteImageUrl(null);
		entity.setIsThumbnail(isThumbnail);
		mImageSelectedList.add(entity);
	}

	public void insertIntoEditText(Bitmap bitmap, String realPath) {
		// The path itself becomes the inserted text and the span only draws the bitmap over it,
		// which lets caculateSelectedList and getNoticeContent find the image by plain string
		// search.
		SpannableString ss = new SpannableString(realPath);
		ImageSpan span = new ImageSpan(getActivity(), bitmap);
		ss.setSpan(span, 0, realPath.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Editable et = mInputEdit.getText();
		int start = mInputEdit.getSelectionStart();
		CharSequence lineGap = "\n";
		// Non-empty text gets the path wrapped in newlines at the cursor: "ab" with the cursor at
		// 2 and path "/p.jpg" becomes "ab\n/p.jpg\n". Empty text gets only a trailing newline, and
		// the cursor then moves to the end.
		if (et.length() > 0) {
			et.insert(start, lineGap);
			et.insert(start + lineGap.length(), ss);
			et.insert(start + lineGap.length() + ss.length(), lineGap);
			mInputEdit.setText(et);
			mInputEdit.setSelection(mInputEdit.length());
		} else {
			et.insert(start, ss);
			et.insert(start + ss.length(), lineGap);
			mInputEdit.setText(et);
			mInputEdit.setSelection(mInputEdit.length());
		}
	}

	/**
	 * 在点击发布之前或删除图片时，比较EditText中的图片是否被删除，并计算出真正要上传的图片。
	 */
	private List<ImageBean> caculateSelectedList() {
		// An image counts as removed as soon as its exact path is no longer a substring of the
		// text, so deleting even one character of the path drops it. Example: with list [A
		// uploaded, B, C] and B's path erased, the list becomes [A, C] and the result is
		// [ImageBean(1, C)]. Any exception is printed, and whatever was collected so far is
		// returned.
		String content = mInputEdit.getText().toString();
		List<ImageBean> rslt = new ArrayList<ImageBean>();
		try {
			if (mImageSelectedList != null) {
				List<Integer> indexs = new ArrayList<Integer>();
				for (int i = 0; i < mImageSelectedList.size(); i++) {
					Pattern pattern = Pattern.compile(Pattern.quote(mImageSelectedList
							.get(i).getLocalImageUrl()));
					Matcher matcher = pattern.matcher(content);
					if (!matcher.find()) {
						indexs.add(i);
						String path = mImageSelectedList.get(i)
								.getLocalImageUrl();
						if (mImageSelectedList.get(i).getIsThumbnail() == 1) {
							ThumbnailTools.getInstance().deleteFile(path);
						}
					}
				}

				// remove from the end so earlier indexes stay valid
				for (int i = indexs.size() - 1; i >= 0; i--) {
					mImageSelectedList.remove(indexs.get(i).intValue());
				}

				for (int i = 0; i < mImageSelectedList.size(); i++) {
					LocalImageSelectEntity entity = mImageSelectedList.get(i);
					if (GeneralTools.isEmpty(entity.getRemoteImageUrl())) {
						ImageBean bean = new ImageBean(i,
								entity.getLocalImageUrl());
						rslt.add(bean);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rslt;
	}

	private void getUploadNoticeImagesToken(final List<ImageBean> images) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// The token is read from detail.token; the progress bar allots 100 units per
				// image, so three images give a maximum of 300.
				if (response != null && response.optJSONObject("detail") != null) {
					String token = response.optJSONObject("detail").optString(
							"token");
					mProgressDialog.show();
					mProgressDialog.setMax(images.size() * 100);
					mProgressDialog.setProgress(0);
					mProgressDialog.setProgressTip("0% [1/" + images.size()
							+ "]");
					uploadNoticeImages(token, images, 0);
				} else {
					GeneralTools.showToast(getActivity(),
							getString(ralrano.core.R.string.super_get_upload_failed));
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				GeneralTools.showToast(getActivity(),
						getString(ralrano.core.R.string.super_get_upload_failed));
			}
		};
		// The timeout is 3 × 60 × 1000 = 180000 ms.
		mRequestHelper.getJSONObject4Get(AppConfig.getHost()
				+ "util/uptoken/", 3 * 60 * 1000, true, success, error);
	}

	private void uploadNoticeImages(final String token,
			final List<ImageBean> images, final int index) {
		// Uploads run strictly one at a time: each onCompletion starts the next index, and the
		// chain ends after the last image or after repeated failure.
		final int selectedIndex = images.get(index).getSelectedIndex();
		final String localPath = images.get(index).getLocalPath();
		// The key depends on the position in this upload batch and the current time, so batches
		// from the same account get distinct keys; the file's extension is kept.
		String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + index
				+ System.currentTimeMillis())
				+ localPath.substring(localPath.lastIndexOf("."));
		QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
		uploadHelper.upload(localPath, keyName, token,
				new QiNiuUploadHelper.UploadCallback() {

					@Override
					public void onStart() {
					}

					@Override
					public void onProgress(int percent) {
						// 加上之前已经上传完成的百分比
						int i = percent + index * 100;
						mProgressDialog.setProgress(i);
						// 计算总的百分比
						int totalProgressPercent = Math.round(100F * i * 1F
								/ (100 * images.size()));
						mProgressDialog.setProgressTip(totalProgressPercent
								+ "% [" + (index + 1) + "/" + images.size()
								+ "]");
					}

					@Override
					public void onError() {
						// The same index is retried up to two more times before the batch stops.
						// Images that already finished keep their remote URLs, so the next tap
						// uploads only the remaining ones.
						if (mReUploadCount < 2) {
							mReUploadCount++;
							uploadNoticeImages(token, images, index);
						} else {
							GeneralTools.showToast(getActivity(),
									getString(ralrano.core.R.string.super_pic_upload_error));
							mProgressDialog.dismiss();
						}
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void onCompletion(String refUrl) {
						// selectedIndex refers to mImageSelectedList as pruned when this batch
						// began.
						LocalImageSelectEntity entity = mImageSelectedList
								.get(selectedIndex);
						entity.setRemoteImageUrl(refUrl);
						if (entity.getIsThumbnail() == 1) {
							ThumbnailTools.getInstance().deleteFile(
									entity.getLocalImageUrl());
						}
						if (index < images.size() - 1) {
							final int nextIdx = index + 1;
							mReUploadCount = 0;
							uploadNoticeImages(token, images, nextIdx);
						} else {
							mProgressDialog.dismiss();
							// The activity may have detached during the upload, so the switch is
							// skipped when getActivity() is null.
							if (getActivity() != null) {
								((SuperCreateNoticePager) getActivity())
										.switchToFragment(1);
							}
						}
					}

				});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// The publish button is enabled only when the text has non-whitespace content, and an
		// inserted image path counts as such content.
		if (s != null && s.toString().trim().length() > 0) {
			this.mTitleRightBtn.setEnabled(true);
		} else {
			this.mTitleRightBtn.setEnabled(false);
		}
	}

	/**
	 * Pairs one pending upload's position in mImageSelectedList with its local file path.
	 */
	class ImageBean {
		private int selectedIndex;
		private String localPath;

		public ImageBean(int index, String path) {
			this.selectedIndex = index;
			this.localPath = path;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public String getLocalPath() {
			return localPath;
		}
	}
}
