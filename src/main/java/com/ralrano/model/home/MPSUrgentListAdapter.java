/*
 * Binds a task list in which each JSONObject row shows a course header, a chapter line, or both.
 * It reads ordering rules and group-wide flags from a group object set through invilidateList.
 * Each course row carries one chapter, and the chapter's media type decides how a tap opens it: a
 * PDF or image document, a plan task, an HTML page, or a video played from a local copy or from
 * the network. Downloadable chapters keep their progress as an integer percent in a private
 * preferences file, keyed by course id plus URL. Every download callback writes that value and
 * calls notifyDataSetChanged, so getView redraws the matching buttons. The network openers share
 * one wait dialog, whose cancel aborts the pending request, and they treat HTTP 401 or 403 as an
 * expired token.
 */
package com.ralrano.model.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.download.DownloadManager;
import com.ralrano.download.DownloadService;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.model.task.OutlineInfoListener;
import com.ralrano.model.task.TaskItemClickListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import galnotec.core.pdf.PDFGkp;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.PinProgressView;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.List;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONObject;

/**
 * Rows come from the list passed to the constructor. getView reads the row before each one through
 * getItem, so list order drives both header grouping and the order-control check.
 */
public class MPSUrgentListAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	/**
	 * Set only by invilidateList. getView reads it for every row without a null check, so it must
	 * be set before the list first draws.
	 */
	private JSONObject mGroupJsonObj;
	private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

	/**
	 * This path is relative to the external storage root, so a download lands at that root plus
	 * this path plus the name built by getDownloadFileName.
	 */
	private static final String MEDIA_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/media/";
	/**
	 * Static, so every adapter instance shares one reference, and each constructor call replaces
	 * it with the manager fetched for its own context.
	 */
	private static DownloadManager mDownloadManager;
	/**
	 * Each value is a percent per download key. A missing key means not downloaded, 100 means
	 * finished, and any other value means in progress.
	 */
	private SharedPreferences mProgressPref;

	public MPSUrgentListAdapter(Context context, List<JSONObject> list, VolleyRequestHelper requestHelper) {
		super(context, 0, list);
		mContext = context;
		mRequestHelper = requestHelper;
        // Cancelling the wait dialog aborts whatever request mRequestHelper has in flight. That is
        // why every opener below shows this one dialog before it calls the helper.
        mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg,
                true, new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
		mDownloadManager =DownloadService.getDownloadManager(context);
		mProgressPref = mContext.getSharedPreferences("media_progress.pref", Context.MODE_PRIVATE);
	}

	/**
	 * Only the group object is replaced here; the row list itself is unchanged, and the redraw
	 * reapplies the group flags to all rows.
	 */
	public void invilidateList(JSONObject groupJsonObj) {
		mGroupJsonObj = groupJsonObj;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String taskGroupId = mGroupJsonObj.optString("id");
        // A plan_type of 10 sets this flag, which is passed on only to TaskItemClickListener for
        // non-course rows.
        final boolean isFireTask = mGroupJsonObj.optInt("plan_type") == 10;
		JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder = null;

		// Standard holder pattern: a fresh row is inflated once and its child views are cached in
		// the tag, so a recycled row skips the findViewById lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_task_list_child_item, null);
			viewHolder.courseLayout = (RelativeLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_layout);
			viewHolder.courseIcon = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_icon);
			viewHolder.courseInfo = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_info);
			viewHolder.courseTitle = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_title);
			viewHolder.courseGapLine = convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_gap_line);
			viewHolder.chapterLayout = (RelativeLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_layout);
			viewHolder.chapterRatio = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_ratio);
			viewHolder.chapterDownloadBtn = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_download_btn);
			viewHolder.chapterRecycleBtn = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_recycle_btn);
			viewHolder.chapterDownloadProgress = (PinProgressView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_download_progress);
			viewHolder.chapterTitle = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_title);
			viewHolder.chapterGapLine = convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_gap_line);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A null item returns the recycled view with whatever content it last showed.
		if (jsonObj != null) {
			int courseRatio;
			String courseTitle, courseType;
			try {
                // When true, rows after the first may only be opened once the previous row has
                // status 3 (see the chapter click handler).
                boolean courseOrder = mGroupJsonObj.optBoolean("order_control");
				final String courseId = jsonObj.optString("id");
				courseType = jsonObj.optString("type");
				courseRatio = jsonObj.optInt("ratio");
				// A row without a content object throws here, and the catch at the end skips the
				// rest of the binding for that row.
				final String courseSubId = jsonObj.optJSONObject("content").optString("id");
				courseTitle = jsonObj.optJSONObject("content").optString("name");
                final String courseThumb = jsonObj.optJSONObject("content").optString("big_cover");
				viewHolder.courseTitle.setText(courseTitle);
				// Only course rows get the info button and a chapter line. The other handled types
				// show the header alone and route title taps to TaskItemClickListener.
				if ("course".equals(courseType)) {
					if (100 == courseRatio) {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_course);
					}
					viewHolder.courseInfo.setVisibility(View.VISIBLE);
					viewHolder.courseInfo.setOnClickListener(new OutlineInfoListener(mContext, mDialog,
							mRequestHelper, courseThumb, courseSubId));
					// Clears a title listener that a recycled non-course row may have left behind.
					viewHolder.courseTitle.setOnClickListener(null);
					final JSONObject chapterObj = jsonObj.optJSONObject("content").optJSONObject("content");
					final String chapterUserTaskId = chapterObj.optString("usertask_id");
					final int chapterType = chapterObj.optInt("media_type");
					final int chapterRatio = chapterObj.optInt("ratio");
					final String chapterTitle = chapterObj.optString("title");
					final String chapterUrl = chapterObj.optString("url");
					final String description = chapterObj.optString("description");
					final boolean chapterShareable = chapterObj.optBoolean("share_able", false);
					final String chapterShareId = chapterObj.optString("id");
					final String mParentUserTaskId = jsonObj.optJSONObject("content").optString("id");
					// For example, a parent id of 7 and a chapter usertask id of 15 give "7;15",
					// which the video player receives as its user task id.
					final String mVideoHistoryPointId = mParentUserTaskId + ";" + chapterUserTaskId;
                    // The same string keys both the progress preference and the download manager
                    // entry, so one course and URL pair has exactly one download state.
                    final String fileKeyName = courseId + chapterUrl;
					viewHolder.chapterTitle.setText(chapterTitle);
					// Picks a progress icon by range. For example, 55 fails the under-40 test and
					// passes the under-60 test, so it gets the 40 to 60 icon. Zero or below shows
					// the empty icon and 100 or more shows the full one.
					if (chapterRatio <= 0) {
						viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_0);
					} else if (chapterRatio < 40) {
						viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_0_40);
					} else if (chapterRatio < 60) {
						viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_40_60);
					} else if (chapterRatio < 80) {
						viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_60_80);
					} else if (chapterRatio < 100) {
						viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_80_99);
					} else {
						viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_100);
					}

					// Media types 1, 100 and 6 always open from the network and hide all download
					// controls. Any other type is treated as downloadable media.
					if ((1 == chapterType) || (100 == chapterType)
							|| (6 == chapterType)) {
						viewHolder.chapterDownloadBtn.setVisibility(View.GONE);
						viewHolder.chapterRecycleBtn.setVisibility(View.GONE);
						viewHolder.chapterDownloadProgress.setVisibility(View.GONE);
					} else {
						// The default of -1 stands in for a missing key, which selects the
						// download button.
						int percent = mProgressPref.getInt(fileKeyName, -1);
						if (percent == -1) {
							viewHolder.chapterDownloadBtn.setVisibility(View.VISIBLE);
							viewHolder.chapterRecycleBtn.setVisibility(View.GONE);
							viewHolder.chapterDownloadProgress.setVisibility(View.GONE);
						} else if (percent == 100) {
							viewHolder.chapterRecycleBtn.setVisibility(View.VISIBLE);
							viewHolder.chapterDownloadBtn.setVisibility(View.GONE);
							viewHolder.chapterDownloadProgress.setVisibility(View.GONE);
						} else {
							viewHolder.chapterDownloadProgress.setVisibility(View.VISIBLE);
							viewHolder.chapterDownloadBtn.setVisibility(View.GONE);
							viewHolder.chapterRecycleBtn.setVisibility(View.GONE);
						}
						viewHolder.chapterDownloadProgress.setProgress(percent);
					}
					viewHolder.chapterDownloadBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Each click handler first drops repeated taps that arrive too
							// quickly.
							if (GKUtils.isFastDoubleClick()) return;
							// Downloading is allowed on Wi-Fi, or on any network when the
							// can_download preference is true.
							boolean canDownload = Preferences.getBoolean("can_download", false);
							if (!GeneralTools.isWifiNetwork(mContext) && !canDownload) {
								GeneralTools.showToast(mContext, mContext.getString(R.string.net_down_setting_error));
								return;
							}
							// Writing 0 before the download starts makes getView take the
							// in-progress branch (neither -1 nor 100) at once. The download button
							// is replaced straight away, so the same file cannot be queued twice.
							mProgressPref.edit().putInt(fileKeyName, 0).commit();
							notifyDataSetChanged();
							String fileName = getDownloadFileName(courseId, chapterUrl);
							startDownload(chapterUrl, fileKeyName, fileName);
						}
					});

					// Shown only at 100 percent. Confirming deletes the file and clears the key,
					// so the row goes back to the download button.
					viewHolder.chapterRecycleBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (GKUtils.isFastDoubleClick()) return;
							MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
							builder.setTitle(R.string.dialog_general_title);
							builder.setMessage(R.string.is_delete_downfile);
							builder.setOnPositiveClickListener(R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {

								@Override
								public void onPositiveClick(Dialog dialog) {
									dialog.dismiss();
									String fileName = getDownloadFileName(courseId, chapterUrl);
									cancelDownload(chapterUrl, fileKeyName, fileName);
								}
							});
							builder.setOnNegativeClickListener(R.string.dialog_btn_no, null);
							builder.create().show();
						}
					});

					// Tapping the running progress indicator offers the same removal, which stops
					// the download and drops the partial file.
					viewHolder.chapterDownloadProgress.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (GKUtils.isFastDoubleClick()) return;
							MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
							builder.setTitle(R.string.dialog_general_title);
							builder.setMessage(R.string.is_cancel_downfile);
							builder.setOnPositiveClickListener(R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {

								@Override
								public void onPositiveClick(Dialog dialog) {
									dialog.dismiss();
									String fileName = getDownloadFileName(courseId, chapterUrl);
									cancelDownload(chapterUrl, fileKeyName, fileName);
								}
							});
							builder.setOnNegativeClickListener(R.string.dialog_btn_no, null);
							builder.create().show();
						}
					});

					viewHolder.chapterLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (GKUtils.isFastDoubleClick()) return;
                            // Ordering check. Position 0 is always allowed, and later rows need
                            // the previous row to have status 3.
                            if (courseOrder && (position > 0)) {
                                // Reads the status of the item just before this row.
                                int status = getItem(position - 1).optInt("status");
                                // The title added to the warning belongs to the tapped row itself,
                                // read from the chapter for course rows and from the content name
                                // otherwise.
                                String message = mContext.getString(R.string.task_control_ture_worn);
                                String title;
                                if ("course".equals(jsonObj.optString("type"))) {
                                    title = jsonObj.optJSONObject("content").optJSONObject("content").optString("title");
                                } else {
                                    title = jsonObj.optJSONObject("content").optString("name");
                                }
                                if (!GeneralTools.isEmpty(title)) {
                                    message = message + ",\u300A" + title + "\u300B.";
                                }
                                // ordered tasks: an item opens only after the previous one is completed (status 3)
                                if ((3 != status)) {
                                    MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
                                    builder.setTitle(R.string.dialog_general_title);
                                    builder.setMessage(message);
                                    builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                                    builder.create().show();
                                    // Both a confirm dialog and a toast are shown, and the tap
                                    // then ends without opening anything.
                                    Toast.makeText(mContext, R.string.task_control_ture_worn, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

							// Dispatches on the same media types that controlled the download
							// buttons: 1 opens a document, 100 a plan task, 6 an HTML page, and
							// anything else a video.
							if (1 == chapterType) {
								openPDFDocument(chapterUserTaskId, chapterUrl, chapterRatio);
							} else if (100 == chapterType) {
								openPlanTask(chapterUserTaskId, chapterUrl, chapterRatio);
							} else if (6 == chapterType) {
								Intent intent = new Intent(mContext, SuperCreateHtmlSeePager.class);
								intent.putExtra("html_fromcourse", true);
								intent.putExtra("html_title", chapterTitle);
								intent.putExtra("html_url", chapterUrl);
								intent.putExtra("html_description", description);
								intent.putExtra("html_shareable", chapterShareable);
								intent.putExtra("html_share_report_id", chapterShareId);
								mContext.startActivity(intent);
							} else {
                                // The default here is 0 rather than -1; either way, a missing key
                                // fails the 100 test and the video streams.
                                int currentProgress = mProgressPref.getInt(fileKeyName, 0);
                                String fileName = getDownloadFileName(courseId, chapterUrl);
                                // Local playback needs both a finished progress value and the file
                                // still on disk. If the file was deleted outside this adapter, the
                                // network URL is used instead.
                                if ((100 == currentProgress) && isMeidaExisted(fileName)) {
                                    File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + fileName);
                                    String path = file.getAbsolutePath();
                                    openVideo(mVideoHistoryPointId, path, courseThumb, "local", chapterRatio);
                                } else {
                                    openVideo(mVideoHistoryPointId, chapterUrl, courseThumb, "network", chapterRatio);
                                }
							}
						}
					});

					// A course header appears only on the first row of a run of rows with the same
					// id. For example, ids A, A, B show headers on rows 0 and 2 and a chapter line
					// only on row 1.
					if (position == 0) {
						viewHolder.courseLayout.setVisibility(View.VISIBLE);
						viewHolder.chapterLayout.setVisibility(View.VISIBLE);
					} else {
						if (courseId.equals(getItem(position - 1).optString("id"))) {
							viewHolder.courseLayout.setVisibility(View.GONE);
							viewHolder.chapterLayout.setVisibility(View.VISIBLE);
						} else {
							viewHolder.courseLayout.setVisibility(View.VISIBLE);
							viewHolder.chapterLayout.setVisibility(View.VISIBLE);
						}
					}
				} else if ("exam".equals(courseType)) {
					if (100 == courseRatio) {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_exam);
					}
					viewHolder.courseInfo.setVisibility(View.GONE);
					viewHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext,
							taskGroupId, isFireTask, mGroupJsonObj, position, mRequestHelper));
					viewHolder.courseLayout.setVisibility(View.VISIBLE);
					viewHolder.chapterLayout.setVisibility(View.GONE);
				} else if ("survey".equals(courseType)) {
					if (100 == courseRatio) {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_survey);
					}
					viewHolder.courseInfo.setVisibility(View.GONE);
					viewHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext,
							taskGroupId, isFireTask, mGroupJsonObj, position, mRequestHelper));
					viewHolder.courseLayout.setVisibility(View.VISIBLE);
					viewHolder.chapterLayout.setVisibility(View.GONE);
				} else if ("notice".equals(courseType)) {
					if (100 == courseRatio) {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_notice);
					}
					viewHolder.courseInfo.setVisibility(View.GONE);
					viewHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext,
							taskGroupId, isFireTask, mGroupJsonObj, position, mRequestHelper));
					viewHolder.courseLayout.setVisibility(View.VISIBLE);
					viewHolder.chapterLayout.setVisibility(View.GONE);
				} else if ("applysystem".equals(courseType)) {
					if (100 == courseRatio) {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_applysystem);
					}
					viewHolder.courseInfo.setVisibility(View.GONE);
					viewHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext,
							taskGroupId, isFireTask, mGroupJsonObj, position, mRequestHelper));
					viewHolder.courseLayout.setVisibility(View.VISIBLE);
					viewHolder.chapterLayout.setVisibility(View.GONE);
				} else if ("livecourse".equals(courseType)) {
					if (100 == courseRatio) {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						viewHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_livecourse);
					}
					viewHolder.courseInfo.setVisibility(View.GONE);
					viewHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext,
							taskGroupId, isFireTask, mGroupJsonObj, position, mRequestHelper));
					viewHolder.courseLayout.setVisibility(View.VISIBLE);
					viewHolder.chapterLayout.setVisibility(View.GONE);
				}
				// Backgrounds are reset on every bind, so recycled rows never keep another row's
				// look.
				viewHolder.courseLayout.setBackgroundColor(Color.WHITE);
				viewHolder.chapterLayout.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_list_center);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

	/**
	 * Queues the download under fileKeyName. Its callbacks keep the progress preference in step,
	 * so getView can show the right control.
	 */
	private void startDownload(String url, String fileKeyName, String fileName) {
		final File target = new File(Environment.getExternalStorageDirectory(),
                MEDIA_SAVE_PATH + fileName);  // 保存文件的完整路径
        try {
        	mDownloadManager.addNewDownload(url, fileKeyName, target.getAbsolutePath(),
        			true, false, new RequestCallBack<File>() {
        		
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// 下载完成后将文件加密
					EncryptUtil.encryptVideo(target.getAbsolutePath());
					GeneralTools.setDecryptedStatus(mContext, target.getAbsolutePath(), false);
					// Storing 100 switches the row to the recycle button and lets a chapter tap
					// play the local file.
					mProgressPref.edit().putInt(fileKeyName, 100).commit();
					notifyDataSetChanged();
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					// A failed download goes through cancelDownload, so its entry, partial file
					// and progress key are all removed, and the row shows the download button
					// again.
					cancelDownload(url, fileKeyName, fileName);
				}
				
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Integer percent in long arithmetic, for example 512 * 100 / 2048 = 25. An
					// unknown total (0 or less) stores 0 until the download succeeds; it is
					// clamped to 100.
					int progress = total > 0 ? (int) ((current * 100) / total) : 0;
					if (progress > 100) {
						progress = 100;
					}
					// Each progress tick commits to storage and redraws the whole list.
					mProgressPref.edit().putInt(fileKeyName, progress).commit();
					notifyDataSetChanged();
				}
			});
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void cancelDownload(String url, final String fileKeyName, String fileName) {
		try {
			// The entry is found by the same key and URL that were given to addNewDownload.
			int index = mDownloadManager.getDownloadInfoIndex(fileKeyName, url);
			Log.v("sample", "cancel index:" + index);
			mDownloadManager.removeDownload(index);
			File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + fileName);
			// The result of delete is ignored, so a file that never appeared does not stop the key
			// from being cleared.
			file.delete();
			// Removing the key, rather than writing 0, makes getView read -1 and show the download
			// button.
			mProgressPref.edit().remove(fileKeyName).commit();
			notifyDataSetChanged();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the part after the last slash is used, so a bare file name, a path or a URL all resolve
	 * to the same media folder.
	 */
	public boolean isMeidaExisted(String mediaUrl) {
		String name = mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);
		File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + name);
		return file.exists();
	}

	/**
	 * For example, course id 42 with a URL ending in /b.mp4 gives vid_42_b.mp4, and a URL with no
	 * slash is used whole. An exception is printed and the method returns null.
	 */
	private String getDownloadFileName(final String courseId, final String mediaUrl) {
        String fileName = null;
        try {
            fileName = "vid_" + courseId + "_" + mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
	}

	/**
	 * Opens a paged document. A manifest cached for pdfId is used offline; otherwise the manifest
	 * is fetched, and on a null response or a non-auth error the image-based viewer is tried
	 * instead.
	 */
	private void openPDFDocument(final String pdfId, final String baseUrl, final int currentRatio) {
        if (GeneralTools.isAnyEmpty(baseUrl, pdfId)) {
            PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
            return;
        }
        // A manifest saved by an earlier successful fetch lets the document open without a network
        // check or a request.
        String savedManlist = PDFOpenHelper.getManlistContent(mContext, pdfId);
		if (GeneralTools.isEmpty(savedManlist)) {
			if (!GeneralTools.isNetworkConnected()) {
                PDFOpenHelper.showDialog(mContext, R.string.common_network_disable);
				return;
			}
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
                    mDialog.dismiss();
					if (response != null) {
                        // The raw response is saved before parsing, so the next open of this pdfId
                        // takes the cached branch below.
                        PDFOpenHelper.saveManlistContent(mContext, pdfId, response.toString());
                        PDFManlist manlist = GeneralTools.convertJsonToObject(
                                response.toString(), PDFManlist.class);
                        PDFParams params = new PDFParams(baseUrl, manlist, null, false, pdfId, true, false);
                        params.setCurrentRatio(currentRatio);
                        PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
					} else {
						openIMGDocument(pdfId, baseUrl, currentRatio);
					}
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					if ((error != null) && (error.networkResponse != null)) {
						int statusCode = error.networkResponse.statusCode;
						if ((statusCode == 401) || (statusCode == 403)) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
							return;
						}
					}
					openIMGDocument(pdfId, baseUrl, currentRatio);
				}
			};
			// The manifest address is the document URL with ".manlist" appended.
			mRequestHelper.getJSONObject4Get(baseUrl + ".manlist", 180000,
					false, success, error);
		} else {
            PDFManlist manlist = GeneralTools.convertJsonToObject(savedManlist, PDFManlist.class);
            PDFParams params = new PDFParams(baseUrl, manlist, null, false, pdfId, true, false);
            params.setCurrentRatio(currentRatio);
            PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
		}
	}
	
	/**
	 * Reached only from the openPDFDocument callbacks, where the wait dialog has already been
	 * dismissed. It fetches the URL with ".gkp" appended and opens the image pager.
	 */
	private void openIMGDocument(final String pdfId, final String baseUrl, final int currentRatio) {
		if (GeneralTools.isEmpty(baseUrl)) {
			Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_SHORT).show();
			return;
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				SharedPreferences pdfPref = PreferenceManager.getDefaultSharedPreferences(mContext);
				if (response != null) {
					// The raw JSON is cached in the default preferences under pdfId. A later null
					// response falls back to this copy, and with no copy it shows an invalid URL
					// toast.
					pdfPref.edit().putString(pdfId, response.toString()).commit();
					PDFGkp pdfGkp = new Gson().fromJson(response.toString(), PDFGkp.class);
					Intent intent = new Intent(mContext, MPSPDFImgPager.class);
		            intent.putExtra("pdf_id", pdfId);
		            intent.putExtra("pdf_gkp", pdfGkp);
		            intent.putExtra("pdf_update_ratio_flag", true);
		            intent.putExtra("pdf_current_ratio", currentRatio);
		            // The stored account name is passed to the pager as its watermark text, or an
		            // empty string when none is set.
		            intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
					mContext.startActivity(intent);
				} else {
                    String cache = pdfPref.getString(pdfId, "");
                    if (!TextUtils.isEmpty(cache)) {
                        PDFGkp pdfGkp = new Gson().fromJson(cache, PDFGkp.class);
                        Intent intent = new Intent(mContext, MPSPDFImgPager.class);
                        intent.putExtra("pdf_id", pdfId);
                        intent.putExtra("pdf_gkp", pdfGkp);
                        intent.putExtra("pdf_update_ratio_flag", true);
                        intent.putExtra("pdf_current_ratio", currentRatio);
                        intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
                        mContext.startActivity(intent);
                    } else {
                        GeneralTools.showToast(mContext, R.string.invalid_url);
                    }
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 401 or 403 raises the expired-token alert, and 404 shows the missing-parameters
				// dialog. Every other failure, including one with no HTTP response, shows the
				// invalid URL dialog.
				if ((error != null) && (error.networkResponse != null)) {
					int statusCode = error.networkResponse.statusCode;
					if ((statusCode == 401) || (statusCode == 403)) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
					if (statusCode == 404) {
                        PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
						return;
					}
				}
                PDFOpenHelper.showDialog(mContext, R.string.invalid_url);
			}
		};
		mRequestHelper.getJSONObject4Get(baseUrl + ".gkp", 180000,
				false, success, error);
	}
	
	/**
	 * Fetches a plan task configuration as a string and hands the raw text to the preview pager,
	 * together with the page count taken from its result array.
	 */
	private void openPlanTask(final String userTaskId, final String confUrl,
			final int currentRatio) {
		mDialog.show();
		Response.Listener<String> success = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mDialog.dismiss();
				if (response != null) {
					int totalCount = 0;
					try {
						// A response that is not JSON or has no result array throws here and
						// leaves the page count at 0, and the pager still opens.
						totalCount = new JSONObject(response).optJSONArray("result").length();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(mContext, MPSMobileTaskPreviewPager.class);
		            intent.putExtra("title_res_id", R.string.plantask_see_title);
		            intent.putExtra("net_conf", response);
		            intent.putExtra("update_ratio_able", true);
		            intent.putExtra("usertask_id", userTaskId);
		            intent.putExtra("current_ratio", currentRatio);
		            intent.putExtra("total_page", totalCount);
					mContext.startActivity(intent);
				} else {
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 401 or 403 raises the expired-token alert. With no HTTP response a toast is
				// shown, and other status codes only dismiss the dialog.
				if ((error != null) && (error.networkResponse != null)) {
					int statusCode = error.networkResponse.statusCode;
					if ((statusCode == 401) || (statusCode == 403)) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				} else {
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		mRequestHelper.getStringObject4Get(confUrl, 180000, false, success, error);
	}
	
	/**
	 * location is "local" for a file path or "network" for a URL. The player is always told it may
	 * update the ratio, starting from currentRatio.
	 */
	private void openVideo(String userTaskId, String videoUrl, String bigCover, String location, int currentRatio) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("video_url", videoUrl);
		bundle.putString("play_type", location);
		bundle.putString("user_task_id", userTaskId);
		bundle.putInt("current_ratio", currentRatio);
		bundle.putString("big_cover", bigCover);
		bundle.putBoolean("update_ratio_able", true);
		intent.putExtras(bundle);
		intent.setClass(mContext, ActivityVideoPlayer.class);
		mContext.startActivity(intent);
	}

	/**
	 * One holder is made per inflated row and kept in its tag, so getView can rebind recycled rows
	 * without looking up views again.
	 */
	final class ViewHolder {
		RelativeLayout courseLayout;
		ImageView courseIcon;
		ImageView courseInfo;
		TextView courseTitle;
		View courseGapLine;

		RelativeLayout chapterLayout;
		ImageView chapterRatio;
		ImageView chapterDownloadBtn;
		ImageView chapterRecycleBtn;
		PinProgressView chapterDownloadProgress;
		TextView chapterTitle;
		View chapterGapLine;
	}
}
