/*
 * Binds a list of task groups to a two-level expandable list, where each group is a JSON object
 * whose "content" array holds its items, and draws group and item rows from reused view holders.
 * Course items offer a per-chapter download flow. Download state sits in a private preferences
 * file keyed by course id plus media URL; download callbacks write it, and every rebind started by
 * notifyDataSetChanged reads it back. Tapping a chapter chooses by media type among a PDF opener
 * with an image-document fallback, a plan-task preview, an HTML page and the video player. The
 * network openers share one wait dialog and one request helper, and cancelling the dialog aborts
 * the pending request.
 */
package com.ralrano.model.task;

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
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.download.DownloadManager;
import com.ralrano.download.DownloadService;
import com.ralrano.graph.GraphProgressView;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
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
import ralrano.core.component.RoundedImageView;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.List;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONArray;
import org.json.JSONObject;

public class MPSTaskExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * The list is held by reference, so changes the caller makes to it show after invalidateList
	 * or notifyDataSetChanged.
	 */
	public MPSTaskExpandableListAdapter(Context context, List<JSONObject> list, VolleyRequestHelper requestHelper) {
		mContext = context;
		mListDatas = list;
		mRequestHelper = requestHelper;
		// Cancelling this dialog calls cancelRequest on the same helper the PDF, image and
		// plan-task openers use, so the user can abort whichever request is in flight.
		mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		// This assigns a static field, so every adapter instance shares the manager fetched by the
		// most recent constructor call.
		mDownloadManager = DownloadService.getDownloadManager(context);
		// Each chapter's download state lives in this file: a missing key means not downloaded, 0
		// to 99 means in progress, and 100 means finished.
		mProgressPref = mContext.getSharedPreferences("media_progress.pref", Context.MODE_PRIVATE);
	}

	/**
	 * Marks one group whose animator spinner shows on the next bind, because getGroupView compares
	 * this value with each group position; the no-argument form below resets it to -1, which
	 * matches no position, so every spinner hides.
	 */
	public void invalidateList(int position) {
		mFirePos = position;
		notifyDataSetChanged();
	}

	public void invalidateList() {
		mFirePos = -1;
		notifyDataSetChanged();
	}

	/**
	 * Returns the group's "content" array, or null when the group object is null, has no such
	 * array, or the lookup throws (for example on an out-of-range position), so callers treat all
	 * of these as zero children.
	 */
	private JSONArray getChildArray(int groupPosition) {
		JSONArray childrenArray = null;
		try {
			JSONObject jsonObj = mListDatas.get(groupPosition);
			if (jsonObj != null) {
				childrenArray = jsonObj.optJSONArray("content");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return childrenArray;
	}

	@Override
	public int getGroupCount() {
		// A null list counts as empty instead of failing.
		return (mListDatas != null? mListDatas.size():0);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		JSONArray childArray = getChildArray(groupPosition);
		return (childArray != null ? childArray.length() : 0);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mListDatas.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		JSONArray childArray = getChildArray(groupPosition);
		// optJSONObject returns null for an out-of-range index or a non-object entry, so a caller
		// can receive a null child.
		return (childArray != null? childArray.optJSONObject(childPosition):null);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions; hasStableIds returning false tells the list not to rely on them
		// across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		JSONObject groupObj = mListDatas.get(groupPosition);
		ViewHolderParent parentHolder;
		// Views are inflated and looked up only for a new row. A recycled row carries its holder
		// as its tag, so every branch below must reset each property an earlier bind may have
		// changed.
		if (convertView == null) {
			parentHolder = new ViewHolderParent();
			convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_task_list_parent_item, null);
			parentHolder.groupBottomLayout = (RelativeLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_bottom_layout);
			parentHolder.groupNormalLayout = (RelativeLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_normaltask_layout);
			parentHolder.groupProgress = (GraphProgressView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_arc_progress);
			parentHolder.groupTopImg = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_top_img);
			parentHolder.groupCategory = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_task_category);
			parentHolder.groupTitle = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_task_title);
			parentHolder.groupExpiredTime = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_expired_time);
			parentHolder.groupPublishTime = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_publish_time);
			parentHolder.groupPlantaskLayout = (RelativeLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_plantask_layout);
			parentHolder.groupPlantaskIcon = (RoundedImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_plantask_icon);
			parentHolder.groupPlantaskTitle = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_plantask_title);
			parentHolder.groupPlantaskAnimator = (ProgressBar) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_plantask_fire_animator);
			convertView.setTag(parentHolder);
		}else{
			parentHolder = (ViewHolderParent) convertView.getTag();
		}
		// The title gets this fixed color only when the package matches the configured value;
		// other builds keep the layout's color.
		if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
			parentHolder.groupTitle.setTextColor(Color.parseColor("#333333"));
		}
		// An expanded group uses the center background so it joins the child rows below, while a
		// collapsed group uses the bottom piece that ends the card.
		if (isExpanded) {
			parentHolder.groupBottomLayout.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_list_center);
		} else {
			parentHolder.groupBottomLayout.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_list_bottom);
		}
		if (groupObj != null) {
			try {
				// 分类
				String category = groupObj.optString("category");
				parentHolder.groupCategory.setText(category);
				// 过期时间和发布时间
				String expiredTime = groupObj.optString("expired_time");
				String formatTime = GeneralTools.getExpiredLeftTime(mContext, expiredTime);
				// A null formatted result clears the text so a recycled row does not keep another
				// group's time.
				if (formatTime != null) {
					parentHolder.groupExpiredTime.setText(formatTime);
				} else {
					parentHolder.groupExpiredTime.setText("");
				}
				String publishedTime = groupObj.optString("release_time");
				String formatPublishedTime = GeneralTools.getPublishedTime(mContext, publishedTime);
				if (formatPublishedTime != null) {
					parentHolder.groupPublishTime.setText(formatPublishedTime);
				} else {
					parentHolder.groupPublishTime.setText("");
				}
				// 紧急程度颜色
				int urgency = groupObj.optInt("urgency");
				// Urgency 3 gets its own expiry text color; any other value, including a missing
				// one that optInt reads as 0, gets the default color.
				if (urgency == 3) {
					parentHolder.groupExpiredTime.setTextColor(Color.parseColor("#e70834"));
				} else {
					parentHolder.groupExpiredTime.setTextColor(Color.parseColor("#147fa5"));
				}
				// 置顶图标
				int planTop = groupObj.optInt("plan_settop");
				// The pin icon must be hidden explicitly when plan_settop is not 1, or a recycled
				// row could keep another group's icon.
				if (planTop == 1) {
					parentHolder.groupTopImg.setVisibility(View.VISIBLE);
					parentHolder.groupTopImg.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.task_top_icon_en);
				} else {
					parentHolder.groupTopImg.setVisibility(View.GONE);
				}
				// 判断是否为新任务，目前为 计划任务 or 轻应用
				String taskType = null;
				// Only the first item's "type" decides the layout. "mobiletask" or "lightapp"
				// switches to the plan-task layout, and anything else, including an empty group,
				// keeps the normal layout with the ratio arc.
				JSONArray contentArr = groupObj.optJSONArray("content");
				if (contentArr != null && contentArr.length() > 0) {
					taskType = contentArr.optJSONObject(0).optString("type");
				}
				if ("mobiletask".equals(taskType) || "lightapp".equals(taskType)) {
					parentHolder.groupNormalLayout.setVisibility(View.GONE);
					parentHolder.groupPlantaskLayout.setVisibility(View.VISIBLE);
					if ("mobiletask".equals(taskType)) {
						// The border color is set on every path because the same icon view is
						// recycled between mobile-task groups, light-app groups with a loaded
						// image and light-app groups with the default drawable.
						parentHolder.groupPlantaskIcon.setBorderColor(0);
						parentHolder.groupPlantaskIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_plantask_icon);
					} else if ("lightapp".equals(taskType)) {
						String lightAppIcon = null;
						try {
							// A light app's icon URL sits in the first item's nested "content"
							// object; if that object is missing the call throws, the catch leaves
							// the icon null, and the default drawable is used.
							JSONObject lightAppObj = contentArr.optJSONObject(0).optJSONObject("content");
							JSONObject appObj = lightAppObj;
							lightAppIcon = appObj.optString("icon");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// optString turns a JSON null into the text "null", so that literal counts
						// as empty here and in the title checks.
						if (GeneralTools.isEmpty(lightAppIcon) || "null".equals(lightAppIcon)) {
							parentHolder.groupPlantaskIcon.setBorderColor(0);
							parentHolder.groupPlantaskIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_lightapp_icon);
						} else {
							parentHolder.groupPlantaskIcon.setBorderColor(Color.parseColor("#147fa5"));
							MPSImageLoader.showHttpImageNotAnim(lightAppIcon, parentHolder.groupPlantaskIcon);
						}
					}
					// 标题
					String title = groupObj.optString("title");
					if (!GeneralTools.isEmpty(title) && !"null".equals(title)) {
						parentHolder.groupPlantaskTitle.setText(title);
					} else {
						parentHolder.groupPlantaskTitle.setText("");
					}
				}else{
					parentHolder.groupNormalLayout.setVisibility(View.VISIBLE);
					parentHolder.groupPlantaskLayout.setVisibility(View.GONE);
					// 进度
					int ratio = groupObj.optInt("ratio");
					// A missing "ratio" reads as 0 through optInt, so the arc shows no progress
					// rather than failing.
					parentHolder.groupProgress.setRatioValue(ratio);
					// 标题
					String title = groupObj.optString("title");
					if (!GeneralTools.isEmpty(title) && !"null".equals(title)) {
						parentHolder.groupTitle.setText(title);
					} else {
						parentHolder.groupTitle.setText("");
					}
				}
				// This runs for both layouts, so the spinner follows mFirePos whichever layout the
				// group uses.
				if (mFirePos == groupPosition) {
					parentHolder.groupPlantaskAnimator.setVisibility(View.VISIBLE);
				} else {
					parentHolder.groupPlantaskAnimator.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Group-level values are captured as finals so the click listeners below keep this bind's
		// group after the row is recycled; plan_type 10 sets the fire-task flag passed to every
		// opener and to TaskItemClickListener.
		final String taskGroupId = mListDatas.get(groupPosition).optString("id");
		boolean isTempFireTask;
		if (mListDatas.get(groupPosition).optInt("plan_type") == 10) {
			isTempFireTask = true;
		} else {
			isTempFireTask = false;
		}
		final boolean isFireTask = isTempFireTask;
		JSONObject groupJsonObj = mListDatas.get(groupPosition);
		JSONObject jsonObj = null;
		final JSONArray childArray = getChildArray(groupPosition);
		if (childArray != null) {
			jsonObj = childArray.optJSONObject(childPosition);
		}
		ViewHolderChild childHolder;
		if (convertView == null) {
			childHolder = new ViewHolderChild();
			convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_task_list_child_item, null);
			childHolder.courseLayout = (LinearLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_layout);
			childHolder.courseIcon = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_icon);
			childHolder.courseInfo = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_info);
			childHolder.courseTitle = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_title);
			childHolder.courseGapLine = convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_gap_line);
			childHolder.chapterLayout = (LinearLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_layout);
			childHolder.chapterRatio = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_ratio);
			childHolder.chapterDownloadBtn = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_download_btn);
			childHolder.chapterRecycleBtn = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_recycle_btn);
			childHolder.chapterDownloadProgress = (PinProgressView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_download_progress);
			childHolder.chapterTitle = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_title);
			childHolder.chapterGapLine = convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_gap_line);
			convertView.setTag(childHolder);
		} else {
			childHolder = (ViewHolderChild) convertView.getTag();
		}
		if (jsonObj != null) {
			try {
				// order_control is read from the group, not the item, so it gates every chapter in
				// the group.
				final boolean courseOrder = groupJsonObj.optBoolean("order_control");
				final String courseId = jsonObj.optString("id");
				String courseType = jsonObj.optString("type");
				final int courseRatio = jsonObj.optInt("ratio");
				JSONObject contentObj = jsonObj.optJSONObject("content");
				// A missing nested content object gives empty strings, so the row still binds,
				// with a blank title and no cover.
				String courseSubId = contentObj == null ? "" : contentObj.optString("id");
				String courseTitle = contentObj == null ? "" : contentObj.optString("name");
				final String courseThumb = contentObj == null ? "" : contentObj.optString("big_cover");
				// 课程标题设置
				childHolder.courseTitle.setText(courseTitle);
				if ("course".equals(courseType)) {
					if (courseRatio == 100) {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_course);
					}
					childHolder.courseInfo.setVisibility(View.VISIBLE);
					// Course rows get the outline info button. The title listener is cleared
					// because a recycled row may still hold a TaskItemClickListener from an exam
					// or survey row.
					childHolder.courseInfo.setOnClickListener(new OutlineInfoListener(mContext, mDialog, mRequestHelper, courseThumb, courseSubId));
					childHolder.courseTitle.setOnClickListener(null);
					// 课节
					JSONObject chapterObj = contentObj == null ? null : contentObj.optJSONObject("content");
					// Each chapter field falls back to an empty or neutral value when the course
					// has no nested chapter object. chapterType -1 then matches none of 1, 100 and
					// 6, so the row takes the downloadable video path.
					final String chapterUserTaskId = chapterObj == null ? "" : chapterObj.optString("usertask_id");
					final int chapterType = chapterObj == null ? -1 : chapterObj.optInt("media_type");
					final int chapterRatio = chapterObj == null ? 0 : chapterObj.optInt("ratio");
					final int chapterOrder = chapterObj == null ? 0 : chapterObj.optInt("order");
					final String chapterTitle = chapterObj == null ? "" : chapterObj.optString("title");
					final String url = chapterObj == null ? "" : chapterObj.optString("url");
					final String htmlDescription = chapterObj == null ? "" : chapterObj.optString("description");
					final String htmlIcon = chapterObj == null ? "" : chapterObj.optString("icon");
					boolean shareable = chapterObj == null ? false : chapterObj.optBoolean("share_able", false);
					final boolean chapterShareable = shareable;
					String shareId = chapterObj == null ? "" : chapterObj.optString("id");
					final String chapterShareId = shareId;

					// 点击课程中的课节，跳转播放器时使用的ID
					final String mParentUserTaskId = courseSubId;
					// The player gets courseSubId and the chapter's usertask id joined by a
					// semicolon; for example "7" and "15" give "7;15".
					final String mVideoHistoryPointId = mParentUserTaskId + ";" + chapterUserTaskId;

					// Plain concatenation gives the key shared by the progress preferences and the
					// download manager; course "42" with URL "m/clip.mp4" gives "42m/clip.mp4".
					final String fileKeyName = courseId + url;
					// 标题、进度、状态
					childHolder.chapterTitle.setText((chapterOrder + 1) + ". " + chapterTitle);
					// The buckets are 0 or below, 1 to 39, 40 to 59, 60 to 79, 80 to 99, and 100
					// or more; for example 55 fails the test below 40 and passes the test below
					// 60, so it gets the 40 to 60 icon.
					if (chapterRatio <= 0) {
						childHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_0);
					} else if (chapterRatio < 40) {
						childHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_0_40);
					} else if (chapterRatio < 60) {
						childHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_40_60);
					} else if (chapterRatio < 80) {
						childHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_60_80);
					} else if (chapterRatio < 100) {
						childHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_80_99);
					} else {
						childHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_100);
					}
					// 下载控件
					if (1 == chapterType || 100 == chapterType || 6 == chapterType) {
						childHolder.chapterDownloadBtn.setVisibility(View.GONE);
						childHolder.chapterRecycleBtn.setVisibility(View.GONE);
						childHolder.chapterDownloadProgress.setVisibility(View.GONE);
					} else {
						// The default -1 stands for a missing key, that is, nothing downloaded.
						// Each state makes exactly one of the three controls visible so a recycled
						// row never shows two.
						int percent = mProgressPref.getInt(fileKeyName, -1);
						if (percent == -1) {
							childHolder.chapterDownloadBtn.setVisibility(View.VISIBLE);
							childHolder.chapterRecycleBtn.setVisibility(View.GONE);
							childHolder.chapterDownloadProgress.setVisibility(View.GONE);
						} else if (percent == 100) {
							childHolder.chapterRecycleBtn.setVisibility(View.VISIBLE);
							childHolder.chapterDownloadBtn.setVisibility(View.GONE);
							childHolder.chapterDownloadProgress.setVisibility(View.GONE);
						} else {
							childHolder.chapterDownloadProgress.setVisibility(View.VISIBLE);
							childHolder.chapterDownloadBtn.setVisibility(View.GONE);
							childHolder.chapterRecycleBtn.setVisibility(View.GONE);
						}
						// Progress is set in every downloadable state, though the view is visible
						// only while the value is between 0 and 99.
						childHolder.chapterDownloadProgress.setProgress(percent);
					}
					childHolder.chapterDownloadBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The fast-double-click guard keeps a quick second tap from starting a
							// second download for the same key.
							if (!GKUtils.isFastDoubleClick()) {
								if (!GeneralTools.isNetworkConnected()) {
									GeneralTools.showToast(mContext, mContext.getString(R.string.common_network_disable));
								} else {
									// A download needs either Wi-Fi or the "can_download"
									// preference set to true. With no connection at all, only a
									// toast is shown and nothing is stored.
									boolean canDownload = Preferences.getBoolean("can_download", false);
									if (GeneralTools.isWifiNetwork(mContext) || canDownload) {
										// Writing 0 before starting makes the next bind show the
										// progress view at once, before the first onLoading
										// callback. commit is synchronous, so the
										// notifyDataSetChanged that follows already reads the new
										// value.
										mProgressPref.edit().putInt(fileKeyName, 0).commit();
										notifyDataSetChanged();
										String fileName = getDownloadFileName(courseId, url);
										startDownload(url, fileKeyName, fileName);
									} else {
										GeneralTools.showToast(mContext, mContext.getString(R.string.net_down_setting_error));
									}
								}
							}
						}
					});
					// The recycle button (finished file) and the progress view (running download)
					// both ask for confirmation and then call cancelDownload. That call drops the
					// manager entry, deletes the file and removes the key, which returns the row
					// to the download button.
					childHolder.chapterRecycleBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (!GKUtils.isFastDoubleClick()) {
								MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
								builder.setTitle(R.string.dialog_general_title);
								builder.setMessage(R.string.is_delete_downfile);
								builder.setOnPositiveClickListener(R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {
									public void onPositiveClick(Dialog dialog) {
										dialog.dismiss();
										String fileName = getDownloadFileName(courseId, url);
										cancelDownload(url, fileKeyName, fileName);
									}
								});
								builder.setOnNegativeClickListener(R.string.dialog_btn_no, null);
								builder.create().show();
							}
						}
					});
					childHolder.chapterDownloadProgress.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (!GKUtils.isFastDoubleClick()) {
								MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
								builder.setTitle(R.string.dialog_general_title);
								builder.setMessage(R.string.is_cancel_downfile);
								builder.setOnPositiveClickListener(R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {
									public void onPositiveClick(Dialog dialog) {
										dialog.dismiss();
										String fileName = getDownloadFileName(courseId, url);
										cancelDownload(url, fileKeyName, fileName);
									}
								});
								builder.setOnNegativeClickListener(R.string.dialog_btn_no, null);
								builder.create().show();
							}
						}
					});
					// 播放课节
					childHolder.chapterLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							if (!GKUtils.isFastDoubleClick()) {
								try {
									// 如果开启顺序，判断上一课节
									if (courseOrder && childPosition > 0) {
										JSONObject preObj = childArray.optJSONObject(childPosition - 1);
										JSONObject contentObj = preObj.optJSONObject("content").optJSONObject("content");
										int status;
										if (contentObj != null) {
											status = contentObj.optInt("status");
										} else {
											status = preObj.optInt("status");
										}
										// The warning appends the previous item's title in corner
										// brackets when one exists: a course item supplies its
										// chapter title, any other item its content name.
										String message = mContext.getString(R.string.task_control_ture_worn);
										String type = preObj.optString("type");
										String title;
										if ("course".equals(type)) {
											title = preObj.optJSONObject("content").optJSONObject("content").optString("title");
										} else {
											title = preObj.optJSONObject("content").optString("name");
										}
										if (!GeneralTools.isEmpty(title)) {
											message = message + ",\u300a" + title + "\u300b.";
										}
										if (3 != status) {
											MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
											builder.setTitle(R.string.dialog_general_title);
											builder.setMessage(message);
											builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
											builder.create().show();
											return;
										}
									}
									// chapterType chooses the opener: 1 the PDF path, 100 the
									// plan-task preview, 6 the HTML page activity, and any other
									// value the video player.
									if (1 == chapterType) {
										openPDFDocument(taskGroupId, isFireTask, chapterUserTaskId, url, chapterRatio);
									} else if (100 == chapterType) {
										openPlanTask(taskGroupId, isFireTask, chapterUserTaskId, url, chapterRatio);
									} else if (6 == chapterType) {
										Intent mIntent = new Intent(mContext, SuperCreateHtmlSeePager.class);
										mIntent.putExtra("html_fromcourse", true);
										mIntent.putExtra("html_title", chapterTitle);
										mIntent.putExtra("html_url", url);
										mIntent.putExtra("html_description", htmlDescription);
										mIntent.putExtra("html_icon", htmlIcon);
										mIntent.putExtra("html_task_id", taskGroupId);
										mIntent.putExtra("html_chapter_id", chapterUserTaskId);
										mIntent.putExtra("html_firetask", isFireTask);
										mIntent.putExtra("html_shareable", chapterShareable);
										mIntent.putExtra("html_share_report_id", chapterShareId);
										mContext.startActivity(mIntent);
									} else {
										// Any value other than 100 means streaming, so 0 is a
										// sufficient default here. The local file plays only when
										// the stored state is 100 and the file still exists on
										// disk; otherwise the remote URL streams.
										int percent = mProgressPref.getInt(fileKeyName, 0);
										String fileName = getDownloadFileName(courseId, url);
										if (percent == 100 && isMeidaExisted(fileName)) {
											File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + fileName);
											openVideo(taskGroupId, isFireTask, mVideoHistoryPointId, file.getAbsolutePath(), courseThumb, "local", chapterRatio);
										} else {
											openVideo(taskGroupId, isFireTask, mVideoHistoryPointId, url, courseThumb, "network", chapterRatio);
										}
									}
								} catch (Exception e) {
									// Any exception while reading the neighbour item or building
									// an intent is logged here, and the tap then has no further
									// effect.
									e.printStackTrace();
								}
							}
						}
					});
					// 是否显示课程title
					if (childPosition == 0) {
						childHolder.courseLayout.setVisibility(View.VISIBLE);
						childHolder.chapterLayout.setVisibility(View.VISIBLE);
					} else {
						JSONObject preObj = childArray.optJSONObject(childPosition - 1);
						if (courseId.equals(preObj.optString("id"))) {
							childHolder.courseLayout.setVisibility(View.GONE);
							childHolder.chapterLayout.setVisibility(View.VISIBLE);
						} else {
							childHolder.courseLayout.setVisibility(View.VISIBLE);
							childHolder.chapterLayout.setVisibility(View.VISIBLE);
						}
					}
				} else if ("exam".equals(courseType)) {
					// Non-course items have no chapter row, and their title opens the item through
					// TaskItemClickListener with the whole group object and this child's position;
					// exam, survey, notice, applysystem and livecourse differ only in icon.
					if (courseRatio == 100) {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_exam);
					}
					childHolder.courseInfo.setVisibility(View.GONE);
					childHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext, taskGroupId, isFireTask, groupJsonObj, childPosition,
					      mRequestHelper));
					childHolder.courseLayout.setVisibility(View.VISIBLE);
					childHolder.chapterLayout.setVisibility(View.GONE);
				} else if ("survey".equals(courseType)) {
					if (courseRatio == 100) {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_survey);
					}
					childHolder.courseInfo.setVisibility(View.GONE);
					childHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext, taskGroupId, isFireTask, groupJsonObj, childPosition,
					      mRequestHelper));
					childHolder.courseLayout.setVisibility(View.VISIBLE);
					childHolder.chapterLayout.setVisibility(View.GONE);
				} else if ("notice".equals(courseType)) {
					if (courseRatio == 100) {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_notice);
					}
					childHolder.courseInfo.setVisibility(View.GONE);
					childHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext, taskGroupId, isFireTask, groupJsonObj, childPosition,
					      mRequestHelper));
					childHolder.courseLayout.setVisibility(View.VISIBLE);
					childHolder.chapterLayout.setVisibility(View.GONE);
				} else if ("applysystem".equals(courseType)) {
					if (courseRatio == 100) {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_applysystem);
					}
					childHolder.courseInfo.setVisibility(View.GONE);
					childHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext, taskGroupId, isFireTask, groupJsonObj, childPosition,
					      mRequestHelper));
					childHolder.courseLayout.setVisibility(View.VISIBLE);
					childHolder.chapterLayout.setVisibility(View.GONE);
				} else if ("livecourse".equals(courseType)) {
					if (courseRatio == 100) {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
					} else {
						childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_livecourse);
					}
					childHolder.courseInfo.setVisibility(View.GONE);
					childHolder.courseTitle.setOnClickListener(new TaskItemClickListener(mContext, taskGroupId, isFireTask, groupJsonObj, childPosition,
					      mRequestHelper));
					childHolder.courseLayout.setVisibility(View.VISIBLE);
					childHolder.chapterLayout.setVisibility(View.GONE);
				} else {
					// An unknown type shows an empty header with no chapter row; the title set
					// from the content name above is blanked here.
					childHolder.courseLayout.setVisibility(View.VISIBLE);
					childHolder.chapterLayout.setVisibility(View.GONE);
					childHolder.courseTitle.setText("");
				}
				// Backgrounds and gap lines close the card at the last child. A course ends on the
				// chapter row's bottom piece with its gap line hidden; any other type ends on the
				// header's white background piece with both gap lines hidden.
				if ( isLastChild ) {
					if ("course".equals(courseType)) {
						childHolder.courseLayout.setBackgroundColor(Color.WHITE);
						childHolder.chapterLayout.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_list_bottom);
						childHolder.courseGapLine.setVisibility(View.VISIBLE);
						childHolder.chapterGapLine.setVisibility(View.GONE);
					} else {
						childHolder.courseLayout.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.v4_task_list_white_bg);
						childHolder.courseGapLine.setVisibility(View.GONE);
						childHolder.chapterGapLine.setVisibility(View.GONE);
					}
				} else {
					// Rows that are not last keep the center piece and both gap lines, which
					// separate them from the next child.
					if ("course".equals(courseType)) {
						childHolder.courseLayout.setBackgroundColor(Color.WHITE);
						childHolder.chapterLayout.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_list_center);
						childHolder.courseGapLine.setVisibility(View.VISIBLE);
						childHolder.chapterGapLine.setVisibility(View.VISIBLE);
					} else {
						childHolder.courseLayout.setBackgroundColor(Color.WHITE);
						childHolder.courseGapLine.setVisibility(View.VISIBLE);
						childHolder.chapterGapLine.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * The file is written under the external storage root plus MEDIA_SAVE_PATH and the file name,
	 * for example ".../Android/data/<package>/files/media/vid_42_clip.mp4". Every callback updates
	 * the preferences file and rebinds the list, so the row tracks progress with no other wiring.
	 */
	private void startDownload(final String url, final String fileKeyName, final String fileName) {
		final File target = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + fileName);
		try {
			mDownloadManager.addNewDownload(url, fileKeyName, target.getAbsolutePath(), true, false, new RequestCallBack<File>() {
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// On success the saved file is passed to EncryptUtil.encryptVideo and marked
					// as not decrypted through GeneralTools, then 100 is stored so the row
					// switches to the recycle button.
					EncryptUtil.encryptVideo(target.getAbsolutePath());
					GeneralTools.setDecryptedStatus(mContext, target.getAbsolutePath(), false);
					mProgressPref.edit().putInt(fileKeyName, 100).commit();
					notifyDataSetChanged();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// A failed download goes through the same cleanup as a user cancel, so the row
					// returns to the download button instead of a progress view that never moves.
					cancelDownload(url, fileKeyName, fileName);
				}
				
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Guards only the upper end: a server total smaller than the bytes received
					// would otherwise store more than 100. An unknown total (0 or less) stores 0
					// until the download succeeds; example: 512 of 2048 bytes gives 25.
					int progress = total > 0 ? (int) (current * 100 / total) : 0;
					if (progress > 100) {
						progress = 100;
					}
					mProgressPref.edit().putInt(fileKeyName, progress).commit();
					notifyDataSetChanged();
					Log.v("tbp","fileKayName:"+fileKeyName);
				}
			});
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the entry by key and URL, removes it, deletes any partial or finished file, then
	 * removes the key so the next read returns the -1 default. A DbException from the lookup or
	 * the removal also skips the deletion and the key removal.
	 */
	private void cancelDownload(String url, String fileKeyName, String fileName) {
		try {
			int index = mDownloadManager.getDownloadInfoIndex(fileKeyName, url);
			mDownloadManager.removeDownload(index);
			File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + fileName);
			file.delete();
			mProgressPref.edit().remove(fileKeyName).commit();
			notifyDataSetChanged();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the same path startDownload writes to; getChildView uses it together with the stored
	 * 100 state before it plays a local file.
	 */
	public boolean isMeidaExisted(String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + fileName);
		return file.exists();
	}

	/**
	 * Builds "vid_" plus the course id, an underscore and the last URL segment; course "42" and
	 * ".../m/clip.mp4" give "vid_42_clip.mp4". A URL with no slash keeps the whole string, because
	 * lastIndexOf returns -1 and the substring starts at 0; a null URL throws, the catch logs it,
	 * and null is returned.
	 */
	private String getDownloadFileName(String courseId, String mediaUrl) {
		String fileName = null;
		try {
			fileName = "vid_" + courseId + "_" + mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}

	/**
	 * baseUrl and pdfId must both be non-empty. A manifest cached for pdfId opens straight away;
	 * otherwise the method needs a network connection and fetches baseUrl + ".manlist" with a
	 * three-minute timeout (60 * 3 * 1000 = 180000 ms).
	 */
	private void openPDFDocument(final String taskId, final boolean isFireTask, final String pdfId, final String baseUrl, final int currentRatio) {
		if (GeneralTools.isAnyEmpty(baseUrl, pdfId)) {
			PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
		} else {
			String savedManlist = PDFOpenHelper.getManlistContent(mContext, pdfId);
			if (GeneralTools.isEmpty(savedManlist)) {
				if (!GeneralTools.isNetworkConnected()) {
					PDFOpenHelper.showDialog(mContext, R.string.common_network_disable);
				} else {
					mDialog.show();
					Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {
							mDialog.dismiss();
							// A successful body is cached per pdfId before opening, so the next
							// tap skips the request. A null body falls back to openIMGDocument,
							// which requests the ".gkp" description instead.
							if (response != null) {
								PDFOpenHelper.saveManlistContent(mContext, pdfId, response.toString());
								PDFManlist manlist = GeneralTools.convertJsonToObject(response.toString(), PDFManlist.class);
								PDFParams params = new PDFParams(baseUrl, manlist, taskId, isFireTask, pdfId, true, false);
								params.setCurrentRatio(currentRatio);
								PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
							} else {
								openIMGDocument(taskId, isFireTask, pdfId, baseUrl, currentRatio);
							}
						}
					};
					Response.ErrorListener error = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mDialog.dismiss();
							if (error != null && error.networkResponse != null) {
								int statusCode = error.networkResponse.statusCode;
								// 401 and 403 show the token-expired alert and skip the fallback;
								// every other failure, including one with no network response,
								// tries the image document.
								if (statusCode == 401 || statusCode == 403) {
									LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
									return;
								}
							}
							openIMGDocument(taskId, isFireTask, pdfId, baseUrl, currentRatio);
						}
					};
					mRequestHelper.getJSONObject4Get(baseUrl + ".manlist", 60 * 3 * 1000, false, success, error);
				}
			} else {
				PDFManlist manlist = GeneralTools.convertJsonToObject(savedManlist, PDFManlist.class);
				PDFParams params = new PDFParams(baseUrl, manlist, taskId, isFireTask, pdfId, true, false);
				params.setCurrentRatio(currentRatio);
				PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
			}
		}
	}

	/**
	 * Fetches baseUrl + ".gkp". The response JSON is cached under pdfId in the default shared
	 * preferences and parsed with Gson into the extra for MPSPDFImgPager, with the stored account
	 * name as the watermark. This method does not show the wait dialog itself; its callbacks only
	 * dismiss it.
	 */
	private void openIMGDocument(final String taskId, final boolean isFireTask, final String pdfId, final String baseUrl, final int currentRatio) {
		if (GeneralTools.isEmpty(baseUrl)) {
			Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_SHORT).show();
		} else {
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					SharedPreferences pdfPref = PreferenceManager.getDefaultSharedPreferences(mContext);
					if (response != null) {
						pdfPref.edit().putString(pdfId, response.toString()).commit();
						PDFGkp pdfGkp = new Gson().fromJson(response.toString(), PDFGkp.class);
						Intent intent = new Intent(mContext, MPSPDFImgPager.class);
						intent.putExtra("pdf_task_id", taskId);
						intent.putExtra("pdf_task_is_fire", isFireTask);
						intent.putExtra("pdf_id", pdfId);
						intent.putExtra("pdf_gkp", pdfGkp);
						intent.putExtra("pdf_update_ratio_flag", true);
						intent.putExtra("pdf_current_ratio", currentRatio);
						intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
						mContext.startActivity(intent);
					} else {
						// With no response body, a copy cached earlier for this pdfId opens
						// instead; without one the user gets an invalid-URL toast.
						String cache = pdfPref.getString(pdfId, "");
						if (!TextUtils.isEmpty(cache)) {
							PDFGkp pdfGkp = new Gson().fromJson(cache, PDFGkp.class);
							Intent intent = new Intent(mContext, MPSPDFImgPager.class);
							intent.putExtra("pdf_task_id", taskId);
							intent.putExtra("pdf_task_is_fire", isFireTask);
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
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						// 401 and 403 show the token-expired alert, 404 reports missing PDF
						// parameters, and any other failure, including one with no network
						// response, reports an invalid URL.
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
							return;
						} else if (statusCode == 404) {
							PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
							return;
						}
					}
					PDFOpenHelper.showDialog(mContext, R.string.invalid_url);
				}
			};
			mRequestHelper.getJSONObject4Get(baseUrl + ".gkp", 60 * 3 * 1000, false, success, error);
		}
	}

	/**
	 * Fetches the plan-task configuration from confUrl as a string and passes it unparsed to
	 * MPSMobileTaskPreviewPager. The page count is the length of its "result" array, and stays 0
	 * when the body is not a JSON object or has no such array.
	 */
	private void openPlanTask(final String taskId, final boolean isFireTask, final String userTaskId, String confUrl, final int currentRatio) {
		mDialog.show();
		Response.Listener<String> success = new Response.Listener<String>() {
			public void onResponse(String response) {
				mDialog.dismiss();
				if (response != null) {
					int totalCount = 0;
					try {
						JSONArray answersArr = new JSONObject(response).optJSONArray("result");
						totalCount = answersArr.length();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(mContext, MPSMobileTaskPreviewPager.class);
					intent.putExtra("title_res_id", R.string.plantask_see_title);
					intent.putExtra("net_conf", response);
					intent.putExtra("update_ratio_able", true);
					intent.putExtra("ratio_task_id", taskId);
					intent.putExtra("is_fire_task", isFireTask);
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
				// An error that carries a status acts only on 401 and 403; an error without a
				// network response shows the invalid-configuration toast.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				} else {
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		mRequestHelper.getStringObject4Get(confUrl, 60 * 3 * 1000, false, success, error);
	}

	/**
	 * All extras go into one Bundle. location is "local" for a downloaded file path and "network"
	 * for the remote URL, and userTaskId here is the combined course-and-chapter id that
	 * getChildView builds.
	 */
	private void openVideo(String taskId, boolean isFireTask, String userTaskId, String videoUrl, String bigCover, String location, int currentRatio) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("video_url", videoUrl);
		bundle.putString("play_type", location);
		bundle.putString("task_id", taskId);
		bundle.putBoolean("task_is_fire", isFireTask);
		bundle.putString("user_task_id", userTaskId);
		bundle.putInt("current_ratio", currentRatio);
		bundle.putString("big_cover", bigCover);
		bundle.putBoolean("update_ratio_able", true);
		intent.putExtras(bundle);
		intent.setClass(mContext, ActivityVideoPlayer.class);
		mContext.startActivity(intent);
	}

	private Context mContext;
	private List<JSONObject> mListDatas;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	/**
	 * -1 matches no group position, so by default no spinner shows.
	 */
	private int mFirePos = -1;
	private SharedPreferences mProgressPref;
	/**
	 * Static, so every adapter instance shares one manager, and each constructor call replaces it.
	 */
	private static DownloadManager mDownloadManager;
	/**
	 * Built once at class load from AppConfig.getPackage() and resolved against the external
	 * storage root, giving "Android/data/<package>/files/media/".
	 */
	private static final String MEDIA_SAVE_PATH = "Android" + "/" + "data" + "/" + AppConfig.getPackage() + "/" + "files" + "/" + "media" + "/";

	/**
	 * Keeps a group row's views so findViewById runs once per inflated row, which carries this
	 * holder as its tag. It serves two layouts: the normal one with the ratio arc, and the
	 * plan-task one with icon, title and spinner.
	 */
	final class ViewHolderParent {
		RelativeLayout groupBottomLayout;
		RelativeLayout groupNormalLayout;
		GraphProgressView groupProgress;
		ImageView groupTopImg;
		TextView groupCategory;
		TextView groupTitle;
		TextView groupExpiredTime;
		TextView groupPublishTime;

		RelativeLayout groupPlantaskLayout;
		RoundedImageView groupPlantaskIcon;
		TextView groupPlantaskTitle;
		ProgressBar groupPlantaskAnimator;
	}

	/**
	 * Keeps a child row's views: a course header with icon, info button and title, a chapter row
	 * with ratio icon, three download controls and title, and a gap line after each part.
	 */
	final class ViewHolderChild {
		LinearLayout courseLayout;
		ImageView courseIcon;
		ImageView courseInfo;
		TextView courseTitle;
		LinearLayout chapterLayout;
		ImageView chapterRatio;
		ImageView chapterDownloadBtn;
		ImageView chapterRecycleBtn;
		PinProgressView chapterDownloadProgress;
		TextView chapterTitle;
		View courseGapLine;
		View chapterGapLine;
	}
}
