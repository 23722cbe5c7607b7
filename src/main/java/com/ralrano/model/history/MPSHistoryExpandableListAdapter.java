/*
 * Binds a two-level learning-history list in which each group is a task JSON object and its
 * "content" array supplies the child rows: course, exam, survey, notice, sign-up or live-course
 * entries. Group rows show status text and a favorite star. The star reads mFavorites, which is
 * reloaded from the cache database on every notifyDataSetChanged. A course row also shows one
 * chapter, and the chapter's media type decides whether a tap opens a PDF, a plan task, an HTML
 * page or a video, and whether download controls appear. Download state is kept in
 * media_progress.pref under the course id plus the chapter url, and each change to it is followed
 * by notifyDataSetChanged so that rows rebind from that file.
 */
package com.ralrano.model.history;

import android.annotation.SuppressLint;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.download.DownloadManager;
import com.ralrano.download.DownloadService;
import com.ralrano.listeners.OnFavoriteCountChangeListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.model.task.OutlineInfoListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.CacheDBManager;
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
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.PinProgressView;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the caller's list by reference. Callers that change that list must call
 * notifyDataSetChanged so that group counts and favorites are read again.
 */
public class MPSHistoryExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used for inflating rows, for reading strings and for starting every viewer activity that a
     * tap opens.
     */
    private Context mContext;
    private List<JSONObject> mListDatas;
    private VolleyRequestHelper mRequestHelper;
    /**
     * A single wait dialog shared by the PDF, image and plan-task opens. Each response or error
     * callback dismisses it.
     */
    private MPSWaitDialog mDialog;

    /**
     * Source of the favorite task ids. Its add and remove calls are followed by
     * notifyDataSetChanged, so the star redraws from the stored state.
     */
    private CacheDBManager mDbManager;
    /**
     * Static, so every adapter instance shares one download manager. Each constructor assigns it
     * again from DownloadService.
     */
    private static DownloadManager mDownloadManager;

    /**
     * Task ids read from the favorites table. Group rows test membership with contains on the
     * group's "task" value.
     */
    private List<String> mFavorites = new ArrayList<String>();

    /**
     * Maps each chapter key (course id plus chapter url) to a download percent. A missing key
     * means not downloaded, 100 means downloaded, and any other value means a download is in
     * progress.
     */
    private SharedPreferences mProgressPref;
    /**
     * Relative to the external storage root. Downloading, deleting and the existence check all
     * build their File from this same prefix, so they always refer to the same location.
     */
    private static final String MEDIA_SAVE_PATH = "Android/data/" + AppConfig.getPackage() +
            "/files/media/";

    public MPSHistoryExpandableListAdapter(Context context, List<JSONObject> data,
                                           VolleyRequestHelper requestHelper) {
        this.mContext = context;
        this.mListDatas = data;
        this.mRequestHelper = requestHelper;
        mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    // Cancelling the wait dialog cancels the helper's pending requests, so a
                    // response that arrives later does not open a viewer.
                    @Override
                    public void onCancel() {
                        // 请求取消
                        mRequestHelper.cancelRequest();
                    }
                });
        mDbManager = AppConfig.getDBManager();
        // Initial load of the favorites. Later refreshes happen in notifyDataSetChanged.
        mFavorites.addAll(mDbManager.getAllTaskFromFavorite());
        mDownloadManager = DownloadService.getDownloadManager(context);
        // Private preference file that holds the per-chapter download percentages described at
        // mProgressPref.
        mProgressPref = mContext.getSharedPreferences("media_progress.pref", Context.MODE_PRIVATE);
    }

    /**
     * Reloads favorites before calling super, so every view rebound in the same pass sees the
     * database's current state. Download progress updates also come through here, so each one
     * rereads the favorites table as well.
     */
    @Override
    public void notifyDataSetChanged() {
        // 清除收藏列表并重新获取数据
        mFavorites.clear();
        mFavorites.addAll(mDbManager.getAllTaskFromFavorite());
        super.notifyDataSetChanged();
    }

    /**
     * Returns the group's "content" array. A null group or a missing or non-array "content" gives
     * null, and exceptions such as an out-of-range position are printed and also give null.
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
        // A null data list counts as zero groups, so the list simply shows nothing.
        return mListDatas != null ? mListDatas.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group without a child array reports zero children, so the list cannot expand it into
        // rows.
        JSONArray childArray = getChildArray(groupPosition);
        return childArray != null ? childArray.length() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Unlike getChildArray, this does not guard the index or a null list.
        return mListDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        JSONArray childArray = getChildArray(groupPosition);
        // optJSONObject returns null for an index outside the array or for a non-object entry, so
        // callers must handle a null child.
        return childArray != null ? childArray.optJSONObject(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. Child ids repeat across groups, which agrees with hasStableIds
        // returning false.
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

    /**
     * Builds or reuses a group row through ViewHolderParent, then binds expansion background,
     * status text, category, title and the favorite toggle from the group's JSON.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        final JSONObject groupObj = mListDatas.get(groupPosition);
        ViewHolderParent parentHolder;
        if (convertView == null) {
            parentHolder = new ViewHolderParent();
            convertView = View.inflate(mContext,
                    com.galnotec.phone.lenovo.los.R.layout.v4_history_list_parent_item, null);
            parentHolder.groupFavoriteStatus = (ImageView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_favorite_status);
            parentHolder.groupBottomLayout = (LinearLayout)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_bottom_layout);
            parentHolder.groupCategory = (TextView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_task_category);
            parentHolder.groupTitle = (TextView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_task_title);
            parentHolder.groupUpdateTime = (TextView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.group_update_time);

            convertView.setTag(parentHolder);
        } else {
            parentHolder = (ViewHolderParent) convertView.getTag();
        }
        // Only the package that equals HOMEINNS_PACKAGE gets the dark title color. Other packages
        // keep the color from the layout.
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            parentHolder.groupTitle.setTextColor(Color.parseColor("#333333"));
        }


        // An expanded group uses the center piece so that it joins its children visually. A
        // collapsed group uses the bottom piece, which closes the card.
        if (isExpanded) {
            parentHolder.groupBottomLayout.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_list_center);
        } else {
            parentHolder.groupBottomLayout.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_list_bottom);
        }

        if (groupObj != null) {
            try {
                // A missing "status" reads as 0 and falls into the default branch, which clears
                // the time text.
                int status = groupObj.optInt("status");
                switch (status) {
                    case 1: {
                        // 学习中
                        String last_update_time = groupObj.optString("last_update_time").substring(0, 10);
                        parentHolder.groupUpdateTime.setText(last_update_time);
                        parentHolder.groupUpdateTime.setTextColor(Color.parseColor("#e70834"));
                    }
                    break;
                    // Status 2 and unknown statuses clear the update time view, so a recycled
                    // view shows no text from another group.
                    case 2:
                    default:
                        parentHolder.groupUpdateTime.setText("");
                    break;
                    case 3: {
                        // 学完了
                        String last_update_time = GKUtils.getFormatDate(mContext,groupObj.optString("last_update_time"));
                        String finish_time = GKUtils.getFormatDate(mContext,groupObj.optString("finish_time"));
						if(!last_update_time.equals(finish_time)){
							parentHolder.groupUpdateTime.setText(finish_time+mContext.getString(R.string.learn_record_course_complete));
						}else{
							parentHolder.groupUpdateTime.setText(last_update_time+mContext.getString(R.string.learn_record_course_complete));
						}

                        parentHolder.groupUpdateTime.setTextColor(Color.parseColor("#147fa5"));
                    }
                    break;
                    case 4: {
                        // 课程过期
                        String expiredTime = GKUtils.getFormatDate(mContext,groupObj.optString("expired_time"));
                        parentHolder.groupUpdateTime.setText(expiredTime+mContext.getString(R.string.learn_record_course_expried));
                        parentHolder.groupUpdateTime.setTextColor(Color.parseColor("#e70834"));
                    }
                    break;
                }

                // optString returns an empty string for a missing key, so a recycled view never
                // keeps an old category.
                String category = groupObj.optString("category");
                parentHolder.groupCategory.setText(category);

                String title = groupObj.optString("title");
                // A JSON null can arrive as the text "null", so it is treated like an empty title.
                if (GeneralTools.isEmpty(title) || "null".equals(title)) {
                    parentHolder.groupTitle.setText("");
                } else {
                    parentHolder.groupTitle.setText(title);
                }

                // 以task id为标识判断是否已收藏
                if (mFavorites.contains(groupObj.optString("task"))) {
                    parentHolder.groupFavoriteStatus
                            .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_favorite_checked);
                } else {
                    parentHolder.groupFavoriteStatus
                            .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_favorite_normal);
                }

                // The listener is set again on every bind so that it captures this row's groupObj
                // and not the object of the group that used the recycled view before.
                parentHolder.groupFavoriteStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // isFastDoubleClick filters repeated taps, so one quick double tap cannot
                        // add and then remove the favorite.
                        if (!GKUtils.isFastDoubleClick()) {
                            if (mFavorites.contains(groupObj.optString("task"))) {
                                // 如果父标题所代表的企业任务已收藏，则取消收藏
                                mDbManager.removeFavorite(groupObj.optString("task"));
                                // Only removal notifies the listener registered with the history
                                // fragment, and it passes 0. Adding a favorite calls no listener.
                                OnFavoriteCountChangeListener listener = (OnFavoriteCountChangeListener)
                                        MPSHistoryFragment.listeners.getListener();
                                if (listener != null) {
                                    listener.onFavoriteCountChanged(0);
                                }
                            } else {
                                // Stores the whole group JSON with the task id, so the favorite
                                // entry carries the task data as well as its key.
                                mDbManager.addToFavorite(groupObj.optString("task"),
                                        groupObj.toString());
                            }

                            // Reloads mFavorites and redraws, so the star reflects the database
                            // write just made.
                            notifyDataSetChanged();
                        }
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 区分child和group的view
        convertView.setTag(com.galnotec.phone.lenovo.los.R.id.tag_child, 1);
        convertView.setTag(com.galnotec.phone.lenovo.los.R.id.tag_group, groupPosition);

        return convertView;
    }

    /**
     * Builds or reuses a child row through ViewHolderChild. Course entries bind both the course
     * header and the chapter line with download and open actions. Other types bind only the header
     * and pass taps to HistoryItemClickListener.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             final boolean isLastChild, View convertView, ViewGroup parent) {
        final JSONArray childArray = getChildArray(groupPosition);
        JSONObject jsonObj = null;
        if (childArray != null) {
            jsonObj = childArray.optJSONObject(childPosition);
        }
        Log.v("tbp","history json:"+jsonObj);
        ViewHolderChild childHolder;
        // Holders are created only for new views. A recycled view returns its holder from the
        // default tag, which the tag_child and tag_group keys set later do not overwrite.
        if (convertView == null) {
            childHolder = new ViewHolderChild();
            convertView = View.inflate(mContext,
                    com.galnotec.phone.lenovo.los.R.layout.v4_task_list_child_item, null);

            childHolder.courseLayout = (LinearLayout)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_layout);
            childHolder.courseIcon = (ImageView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_icon);
            childHolder.courseInfo = (ImageView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_info);
            childHolder.courseTitle = (TextView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_title);
            childHolder.courseGapLine = convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_course_gap_line);

            childHolder.chapterLayout = (LinearLayout)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_layout);
            childHolder.chapterRatio = (ImageView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_ratio);
            childHolder.chapterDownloadBtn = (ImageView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_download_btn);
            childHolder.chapterRecycleBtn = (ImageView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_recycle_btn);
            childHolder.chapterDownloadProgress = (PinProgressView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_download_progress);
            childHolder.chapterTitle = (TextView)
                    convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_title);
            childHolder.chapterGapLine = convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_gap_line);

            convertView.setTag(childHolder);
        } else {
            childHolder = (ViewHolderChild) convertView.getTag();
        }

        if (jsonObj != null) {
            final String courseId = jsonObj.optString("id");
            String courseType = jsonObj.optString("type");
            int courseRatio= jsonObj.optInt("ratio");
            final boolean courseOrder = jsonObj.optBoolean("order_control");
            // The child's "content" object carries the sub id used by the outline listener, the
            // name shown as title, and the big cover passed on to the video player.
            final String courseSubId = jsonObj.optJSONObject("content").optString("id");
            String courseTitle = jsonObj.optJSONObject("content").optString("name");
            final String courseThumb = jsonObj.optJSONObject("content").optString("big_cover");

            childHolder.courseTitle.setText(courseTitle);
            // 课程
            if ("course".equals(courseType)) {
                // Ratio 100 swaps the type icon for the completed icon. The same rule is repeated
                // for every type below.
                if (courseRatio == 100) {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
                } else {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_course);
                }

                childHolder.courseInfo.setVisibility(View.VISIBLE);
                // The info icon opens the course outline through OutlineInfoListener, which shares
                // this adapter's wait dialog and request helper.
                childHolder.courseInfo.setOnClickListener(
                        new OutlineInfoListener(mContext, mDialog, mRequestHelper,
                                courseThumb, courseSubId));
                // Clears a title listener that a recycled exam, survey, notice or other row may
                // have set, so tapping a course title does nothing.
                childHolder.courseTitle.setOnClickListener(null);

                // 介质操作按钮
                // A course with no chapters has no chapter object; its row then shows none.
                JSONObject courseContent = jsonObj.optJSONObject("content").optJSONObject("content");
                final JSONObject chapterObj = courseContent != null ? courseContent : new JSONObject();
                final String chapterUserTaskId = chapterObj.optString("usertask_id");
                String conID = jsonObj.optJSONObject("content").optString("id");
                // Joins the content id and the chapter's user task id with a semicolon, for
                // example "42" and "7" give "42;7". openVideo receives this as its user task id.
                final String mVideoHistoryPointId = conID+";"+chapterUserTaskId;
                final int chapterType = chapterObj.optInt("media_type");
                final int chapterRatio = chapterObj.optInt("ratio");
                final String chapterTitle = chapterObj.optString("title");
                final String chapterUrl = chapterObj.optString("url");
                final String htmlDescription = chapterObj.optString("description");
                final String htmlIcon = chapterObj.optString("icon");
                final boolean chapterShareable = chapterObj.optBoolean("share_able", false);

                // Plain concatenation without a separator, for example course "12" and url
                // "/m/a.mp4" give "12/m/a.mp4". This key ties the preference entry, the download
                // record and the cancel lookup together.
                final String fileKeyName = courseId + chapterUrl;

                childHolder.chapterTitle.setText(chapterTitle);

                // Maps the ratio onto six icons, for example 55 falls below 60 and shows the 40 to
                // 60 icon. Values of 0 or less and values of 100 or more each get their own end
                // icon.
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

                // PDF(1)、计划任务(100)、HTML(6)类型不可下载，隐藏操作按钮
                if ((1 == chapterType) || (100 == chapterType) ||
                        (6 == chapterType)) {
                    childHolder.chapterDownloadBtn.setVisibility(View.GONE);
                    childHolder.chapterRecycleBtn.setVisibility(View.GONE);
                    childHolder.chapterDownloadProgress.setVisibility(View.GONE);
                } else {
                    // The default of -1 marks a chapter that has never been downloaded. Exactly
                    // one of the three controls is made visible, based on which state the stored
                    // value falls in.
                    int percent = mProgressPref.getInt(fileKeyName, -1);
                    if (percent == -1) {
                        // 未下载
                        childHolder.chapterDownloadBtn.setVisibility(View.VISIBLE);
                        childHolder.chapterRecycleBtn.setVisibility(View.GONE);
                        childHolder.chapterDownloadProgress.setVisibility(View.GONE);
                    } else if (percent == 100) {
                        // 已下载
                        childHolder.chapterRecycleBtn.setVisibility(View.VISIBLE);
                        childHolder.chapterDownloadBtn.setVisibility(View.GONE);
                        childHolder.chapterDownloadProgress.setVisibility(View.GONE);
                    } else {
                        // 下载中
                        childHolder.chapterDownloadProgress.setVisibility(View.VISIBLE);
                        childHolder.chapterDownloadBtn.setVisibility(View.GONE);
                        childHolder.chapterRecycleBtn.setVisibility(View.GONE);
                    }
                    // The progress view receives the value in every state, including -1, but it is
                    // only visible in the in-progress state.
                    childHolder.chapterDownloadProgress.setProgress(percent);
                }

                childHolder.chapterDownloadBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!GKUtils.isFastDoubleClick()) {
                            // A download may start only on Wi-Fi or when the stored can_download
                            // flag is true. Otherwise a toast explains the network setting.
                            boolean canDownload = Preferences.getBoolean("can_download", false);
                            if (!GeneralTools.isWifiNetwork(mContext)
                                    && !canDownload) {
                                GeneralTools.showToast(mContext, mContext.getString(R.string.net_down_setting_error));
                            } else {
                                // 标识此为下载中，以此值来判断实时进度
                                mProgressPref.edit().putInt(fileKeyName, 0).commit();
                                // Notifying before the download starts moves the row to the
                                // progress view at once, because 0 falls into the in-progress
                                // branch.
                                notifyDataSetChanged();

                                String fileName = getDownloadFileName(courseId, chapterUrl);
                                startDownload(chapterUrl, fileKeyName, fileName);
                            }
                        }
                    }
                });

                // Deleting an already downloaded file asks for confirmation first. A yes runs the
                // same cancelDownload path used for cancelling, which removes the record, the file
                // and the stored percent.
                childHolder.chapterRecycleBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!GKUtils.isFastDoubleClick()) {
                            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
                            builder.setTitle(R.string.dialog_general_title);
                            builder.setMessage(R.string.is_delete_downfile);
                            builder.setOnPositiveClickListener(R.string.dialog_btn_yes,
                                    new MPSAlertInterface.PositiveClickListener() {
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
                    }
                });

                // Tapping the progress view of a running download asks whether to cancel it. A yes
                // cancels through the same cleanup as deletion.
                childHolder.chapterDownloadProgress.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!GKUtils.isFastDoubleClick()) {
                            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
                            builder.setTitle(R.string.dialog_general_title);
                            builder.setMessage(R.string.is_cancel_downfile);
                            builder.setOnPositiveClickListener(R.string.dialog_btn_yes,
                                    new MPSAlertInterface.PositiveClickListener() {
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
                    }
                });

                childHolder.chapterLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (!GKUtils.isFastDoubleClick()) {
                            // 当task顺序控制开关打开，且前一个介质的状态为3时，
                            // 则提示当前不可进入此介质
                            if (courseOrder && (childPosition > 0)) {
                                // Reads the status of the previous sibling in the same child
                                // array, so the order check looks one row back whatever course
                                // that row belongs to.
                                int status = childArray.optJSONObject(childPosition - 1).optInt("status");
                                if (3 == status) {
                                    Toast.makeText(mContext,
                                            R.string.task_control_ture_worn,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // Types 1, 100 and 6 open viewers directly. Every other type is
                            // treated as video, which is played either from the local file or from
                            // the network.
                            if (1 == chapterType) {
                                openPDFDocument(chapterUserTaskId, chapterUrl, chapterRatio);
                            } else if (100 == chapterType) {
                                openPlanTask(chapterUserTaskId, chapterUrl, chapterRatio);
                            } else if (6 == chapterType) {
                                Intent intent = new Intent(mContext, SuperCreateHtmlSeePager.class);
                                intent.putExtra("html_title", chapterTitle);
                                intent.putExtra("html_url", chapterUrl);
                                intent.putExtra("html_description", htmlDescription);
                                intent.putExtra("html_icon", htmlIcon);
                                intent.putExtra("html_shareable", chapterShareable);
                                mContext.startActivity(intent);
                            } else {
                                // The default here is 0, so a chapter with no stored percent is
                                // not 100 and plays from the network.
                                int currentProgress = mProgressPref.getInt(fileKeyName, 0);
                                String fileName = getDownloadFileName(courseId, chapterUrl);

                                // Requires both the stored 100 and the file on disk. If the file
                                // has been removed while the percent stays at 100, the video is
                                // streamed from the chapter url instead.
                                if ((currentProgress == 100) && isMeidaExisted(fileName)) {
                                    File file = new File(Environment.getExternalStorageDirectory(),
                                            MEDIA_SAVE_PATH + fileName);
                                    String path =  file.getAbsolutePath();
                                    openVideo(mVideoHistoryPointId,path, courseThumb, "local", chapterRatio);
                                } else {
                                    openVideo(mVideoHistoryPointId,chapterUrl, courseThumb, "network", chapterRatio);
                                }
                            }
                        }
                    }
                });


                // 同一课程的连续章节只显示一次课程标题
                if (childPosition == 0) {
                    // The first child always shows its course header.
                    childHolder.courseLayout.setVisibility(View.VISIBLE);
                    childHolder.chapterLayout.setVisibility(View.VISIBLE);
                } else {
                    // Compares course ids with the previous child. For ids A, A, B the headers
                    // show on rows 0 and 2 and are hidden on row 1, while every chapter line stays
                    // visible.
                    if (courseId.equals(childArray.optJSONObject(childPosition - 1).optString("id"))) {
                        childHolder.courseLayout.setVisibility(View.GONE);
                        childHolder.chapterLayout.setVisibility(View.VISIBLE);
                    } else {
                        childHolder.courseLayout.setVisibility(View.VISIBLE);
                        childHolder.chapterLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("exam".equals(courseType)) {
                // 考试
                if (courseRatio == 100) {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
                } else {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_exam);
                }

                childHolder.courseInfo.setVisibility(View.GONE);
                childHolder.courseTitle.setOnClickListener(
                        new HistoryItemClickListener(mContext,mListDatas.get(groupPosition),
                                childPosition,mRequestHelper));

                childHolder.courseLayout.setVisibility(View.VISIBLE);
                childHolder.chapterLayout.setVisibility(View.GONE);
            } else if ("survey".equals(courseType)) {
                // 问卷
                if (courseRatio == 100) {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
                } else {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_survey);
                }

                childHolder.courseInfo.setVisibility(View.GONE);
                childHolder.courseTitle.setOnClickListener(
                        new HistoryItemClickListener(mContext, mListDatas.get(groupPosition),
                                childPosition,mRequestHelper));

                childHolder.courseLayout.setVisibility(View.VISIBLE);
                childHolder.chapterLayout.setVisibility(View.GONE);
            } else if ("notice".equals(courseType)) {
                // 公告
                if (courseRatio == 100) {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
                } else {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_notice);
                }
                childHolder.courseInfo.setVisibility(View.GONE);
                childHolder.courseTitle.setOnClickListener(
                        new HistoryItemClickListener(mContext, mListDatas.get(groupPosition),
                                childPosition,mRequestHelper));

                childHolder.courseLayout.setVisibility(View.VISIBLE);
                childHolder.chapterLayout.setVisibility(View.GONE);
            } else if ("applysystem".equals(courseType)) {
                // 报名
                if (courseRatio == 100) {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
                } else {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_applysystem);
                }
                childHolder.courseInfo.setVisibility(View.GONE);
                childHolder.courseTitle.setOnClickListener(
                        new HistoryItemClickListener(mContext,
                                mListDatas.get(groupPosition), childPosition,mRequestHelper));

                childHolder.courseLayout.setVisibility(View.VISIBLE);
                childHolder.chapterLayout.setVisibility(View.GONE);
            } else if ("livecourse".equals(courseType)) {
                // 直播课
                if (courseRatio == 100) {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_except_completed);
                } else {
                    childHolder.courseIcon.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_task_livecourse);
                }
                childHolder.courseInfo.setVisibility(View.GONE);
                childHolder.courseTitle.setOnClickListener(
                        new HistoryItemClickListener(mContext,
                                mListDatas.get(groupPosition), childPosition,mRequestHelper));

                childHolder.courseLayout.setVisibility(View.VISIBLE);
                childHolder.chapterLayout.setVisibility(View.GONE);
            }

            // 最后一个child
            if (isLastChild) {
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
                // Rows that are not last keep the center piece and both gap lines, so consecutive
                // rows join into one card.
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
        }

        // 区分child和group的view
        convertView.setTag(com.galnotec.phone.lenovo.los.R.id.tag_child, -1);
        convertView.setTag(com.galnotec.phone.lenovo.los.R.id.tag_group, groupPosition);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the group row's subviews under the view's default tag, so getGroupView avoids
     * repeated findViewById calls on recycled views.
     */
    final class ViewHolderParent {
        ImageView groupFavoriteStatus;
        TextView groupCategory;
        TextView groupTitle;
        TextView groupUpdateTime;
        LinearLayout groupBottomLayout;
    }

    /**
     * Caches the course header views and the chapter line views of a child row. Which of the two
     * parts is visible depends on the child's type and on the previous sibling.
     */
    final class ViewHolderChild {
        LinearLayout courseLayout;
        ImageView courseIcon;
        ImageView courseInfo;
        TextView courseTitle;
        View courseGapLine;

        LinearLayout chapterLayout;
        ImageView chapterRatio;
        ImageView chapterDownloadBtn;
        ImageView chapterRecycleBtn;
        PinProgressView chapterDownloadProgress;
        TextView chapterTitle;
        View chapterGapLine;
    }

    // ------------------------------下载相关代码----------------------------------
    private void startDownload(String url, String fileKeyName, String fileName) {
        final File target = new File(Environment.getExternalStorageDirectory(),
                MEDIA_SAVE_PATH + fileName);

        try {
            mDownloadManager.addNewDownload(url, fileKeyName, target.getAbsolutePath(), true, false,
                    new RequestCallBack<File>() {
                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            // On success the file is encrypted and its decrypted flag is set to
                            // false before 100 is stored. The row therefore shows the delete
                            // control only after this processing has run.
                            EncryptUtil.encryptVideo(target.getAbsolutePath());
                            GeneralTools.setDecryptedStatus(mContext,target.getAbsolutePath(), false);
                            mProgressPref.edit().putInt(fileKeyName, 100).commit();
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // Any failure goes through cancelDownload, which drops the record,
                            // deletes any partial file and clears the percent, so the row returns
                            // to its not-downloaded state.
                            cancelDownload(url, fileKeyName, fileName);
                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                            super.onLoading(total, current, isUploading);

                            // Integer percentage of bytes received: 100 * current / total, e.g.
                            // 3,500,000 of 7,000,000 gives 50. The multiplication is done in long,
                            // so large files do not overflow. A zero or unknown total gives no
                            // percentage, so the row keeps its state until onSuccess.
                            if (total <= 0) {
                                return;
                            }
                            // Values above 100 are clamped, so a server that sends more bytes than
                            // it announced cannot store a percent that none of the three display
                            // states covers.
                            int progress = (int) (100 * current / total);
                            if (progress > 100) {
                                progress = 100;
                            }

                            mProgressPref.edit().putInt(fileKeyName, progress).commit();
                            notifyDataSetChanged();
                        }
                    });
        } catch (DbException e) {
            // A DbException while queuing is only printed. The percent 0 written before this call
            // stays, so the row keeps showing progress.
            e.printStackTrace();
        }
    }

    /**
     * Undoes a download in three steps: remove the manager's record found by key and url, delete
     * the file, and remove the stored percent. Without the percent entry, the row rebinds with the
     * default of -1 and shows the download button again.
     */
    private void cancelDownload(String url, String fileKeyName, String fileName) {
        try {
            // 删除下载记录
            int index = mDownloadManager.getDownloadInfoIndex(fileKeyName, url);
            Log.v("sample", "cancel index:"+index);
            // The index comes from the lookup by key and url just above, so the record removed is
            // the one queued under this chapter's key.
            mDownloadManager.removeDownload(index);

            // 删除已经下载的文件
            File file = new File(Environment.getExternalStorageDirectory(),
                    MEDIA_SAVE_PATH + fileName);
            file.delete();

            // 删除进度记录
            mProgressPref.edit().remove(fileKeyName).commit();

            notifyDataSetChanged();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断介质文件是否存在
     */
    public boolean isMeidaExisted(String mediaUrl) {
        String name = mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);
        File file = new File(Environment.getExternalStorageDirectory(),
                MEDIA_SAVE_PATH + name);
        return file.exists();
    }

    /**
     * @return 获取格式为"vid_XXX_YYY"的文件名，其中，XXX为course id，
     * YYY为视频url中最后一个/之后的内容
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
    // ------------------------------end-------------------------------------

    // ------------------------------各类介质打开代码开始--------------------------
    /**
     * 打开PDF文档，无缓存的manlist时从网络获取，失败则以图片方式打开
     */
    private void openPDFDocument(final String pdfId, final String baseUrl, final int currentRatio) {
        if (GeneralTools.isAnyEmpty(baseUrl, pdfId)) {
            PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
        } else {
            // The manlist is cached per pdf id, so once fetched a document opens without a network
            // request.
            String savedManlist = PDFOpenHelper.getManlistContent(mContext, pdfId);
            if (GeneralTools.isEmpty(savedManlist)) {
                if (!GeneralTools.isNetworkConnected()) {
                    PDFOpenHelper.showDialog(mContext, R.string.common_network_disable);
                } else {
                    mDialog.show();
                    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            mDialog.dismiss();
                            if (response != null) {
                                // Caches the raw response under the pdf id before opening, so the
                                // next open takes the cached branch.
                                PDFOpenHelper.saveManlistContent(mContext, pdfId, response.toString());

                                PDFManlist manlist = GeneralTools.convertJsonToObject(response.toString(), PDFManlist.class);
                                // The same argument set is used here and in the cached branch, so
                                // a document opens the same way from either source. Only the
                                // current ratio comes from the chapter.
                                PDFParams params = new PDFParams(baseUrl, manlist, null, false,
                                        pdfId, true, false);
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
                            // 401 and 403 show the token-expired alert and stop there. Every other
                            // error, including one without a network response, tries the image
                            // version instead.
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
                    // The manlist lives next to the document at the url plus ".manlist". The
                    // timeout is 180000 ms, which is three minutes.
                    mRequestHelper.getJSONObject4Get(baseUrl + ".manlist",
                            180000, false, success, error);
                }
            } else {
                PDFManlist manlist = GeneralTools.convertJsonToObject(savedManlist, PDFManlist.class);
                PDFParams params = new PDFParams(baseUrl, manlist, null, false,
                        pdfId, true, false);
                params.setCurrentRatio(currentRatio);

                PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
            }
        }
    }

    /**
     * Image fallback for a PDF. It fetches the ".gkp" description and opens MPSPDFImgPager, and
     * does not show the wait dialog itself. A successful response is cached in the default
     * preferences under the pdf id, and a null response reuses that cache.
     */
    private void openIMGDocument(final String pdfId, String baseUrl, final int currentRatio) {
        if (GeneralTools.isEmpty(baseUrl)) {
            Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_SHORT).show();
        } else {
                Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        final SharedPreferences pdfPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        if (response != null) {
                            // Keeps the latest description so that a later null response can still
                            // open the pages from this copy.
                            pdfPref.edit().putString(pdfId, response.toString()).commit();

                            PDFGkp pdfGkp = new Gson().fromJson(response.toString(), PDFGkp.class);
                            Intent intent = new Intent(mContext, MPSPDFImgPager.class);
                            intent.putExtra("pdf_id", pdfId);
                            intent.putExtra("pdf_gkp", pdfGkp);
                            intent.putExtra("pdf_update_ratio_flag", true);
                            intent.putExtra("pdf_current_ratio", currentRatio);
                            // The stored account name is passed as the watermark text, with an
                            // empty string when none is stored.
                            intent.putExtra("pdf_water_mark", Preferences.getString(
                                    "account_name", ""));

                            mContext.startActivity(intent);
                        } else {
                            // An empty string means nothing was cached before, and the user gets
                            // the invalid-url toast.
                            String cache = pdfPref.getString(pdfId, "");
                            if (!TextUtils.isEmpty(cache)) {
                                PDFGkp pdfGkp = new Gson().fromJson(cache, PDFGkp.class);
                                Intent intent = new Intent(mContext, MPSPDFImgPager.class);
                                intent.putExtra("pdf_id", pdfId);
                                intent.putExtra("pdf_gkp", pdfGkp);
                                intent.putExtra("pdf_update_ratio_flag", true);
                                intent.putExtra("pdf_current_ratio", currentRatio);
                                intent.putExtra("pdf_water_mark", Preferences.getString(
                                        "account_name", ""));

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
                        // 401 and 403 show the token-expired alert, 404 shows the
                        // missing-parameters dialog, and every other failure shows the invalid-url
                        // dialog.
                        if ((error != null) && (error.networkResponse != null)) {
                            int statusCode = error.networkResponse.statusCode;
                            if ((statusCode == 401) || (statusCode == 403)) {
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
                // Uses the same three-minute timeout as the manlist request.
                mRequestHelper.getJSONObject4Get(baseUrl + ".gkp", 180000, false, success, error);
        }
    }

    /**
     * Fetches the plan-task configuration as text and opens the preview pager with it. The page
     * count is taken from the length of the "result" array in that text.
     */
    private void openPlanTask(final String userTaskId, String confUrl, final int currentRatio) {
        mDialog.show();
        Response.Listener<String> success = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                mDialog.dismiss();
                if (response != null) {
                    int totalCount = 0;

                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // A response that does not parse, or that has no "result" array, leaves
                        // totalCount at 0 and the pager is still opened.
                        totalCount = jsonObj.optJSONArray("result").length();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(mContext, MPSMobileTaskPreviewPager.class);
                    intent.putExtra("title_res_id", R.string.plantask_see_title);
                    intent.putExtra("net_conf", response);
                    intent.putExtra("update_ratio_able", false);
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
                // With a network response, only 401 and 403 show an alert, and other status codes
                // show nothing. Without a network response, the invalid-configuration toast is
                // shown.
                if ((error != null) && (error.networkResponse != null)) {
                    int statusCode = error.networkResponse.statusCode;
                    if ((statusCode == 401) || (statusCode == 403)) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                    }
                } else {
                    GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
                }
            }

        };
        // Requests the configuration url as plain text, with the three-minute timeout used
        // elsewhere.
        mRequestHelper.getStringObject4Get(confUrl, 180000, false, success, error);
    }

    /**
     * Starts the video player with a bundle. userTaskId receives the "content id;usertask id" pair
     * built in getChildView, and location is "local" or "network" depending on where the file is
     * played from.
     */
    private void openVideo(String userTaskId, String videoUrl, String bigCover, String location, int currentRatio) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("video_url", videoUrl);
        bundle.putString("play_type", location);
        bundle.putString("user_task_id", userTaskId);
        bundle.putInt("current_ratio", currentRatio);
        bundle.putString("big_cover", bigCover);
        // False here, as for plan tasks, while both PDF viewers are started with their ratio
        // update flag set to true.
        bundle.putBoolean("update_ratio_able", false);

        intent.putExtras(bundle);
        intent.setClass(mContext, ActivityVideoPlayer.class);
        mContext.startActivity(intent);
    }
    // ------------------------end------------------------
}
