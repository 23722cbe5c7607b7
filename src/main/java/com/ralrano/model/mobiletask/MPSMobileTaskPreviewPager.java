/*
 * Shows a mobile-task preview in a WebView that loads a bundled asset page, hands that page a conf
 * JSON, and can upload the result. onCreate reads the intent extras and may submit a reading
 * ratio, then initViews builds the WebView. When the page first finishes loading, BuildConfThread
 * builds the JSON off the main thread and passes it to the page's app_load_picture_data function.
 * The page answers by loading resource URLs that carry action markers, which dealWithJsCallback
 * parses to play audio, open the video player or record reading progress. Uploading runs
 * getUploadImagesToken, then createConfJson once per media file, then createConfFileAndSubmit, and
 * then either returns the conf URL or runs submitPlanTaskStep1 and submitPlanTaskStep2; these
 * steps share state through fields such as mShouldUploadJson, mBigCover and mConfFileNetPath.
 */
package com.ralrano.model.mobiletask;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.openclass.SBCourseCatalogFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.utils.EncryptUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预览页面
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class MPSMobileTaskPreviewPager extends BaseActivity {
  /**
   * Also passed to AppConfig.getRequestHelper in onCreate when the request helper is obtained.
   */
  private static final String  TAG                = MPSMobileTaskPreviewPager.class.getSimpleName();
  /**
   * Audio states kept in mAudioStatus: playAudio creates a new player only in NONSTART and resumes
   * only in PAUSED, and pauseAudio moves only playing audio to PAUSED.
   */
  private static final int     NONSTART           = 0;                                              // 非开始状态
  private static final int     PLAYING            = 1;                                              // 播放中
  private static final int     PAUSED             = 2;                                              // 暂停
  /**
   * Read by the gesture listener so the title bar is animated only when its state actually
   * changes; each animation flips it.
   */
  private boolean              mTitlebarIsShowing = true;
  /**
   * A new player is built in playAudio for each new clip and released in stopAudio, so it is null
   * before the first clip and after stopAudio.
   */
  private MediaPlayer          mPlayer            = null;
  private int                  mAudioStatus       = NONSTART;                                       // 播放状态
  /**
   * When true, a finished conf upload returns its URL to the caller through setResult, and the two
   * submit steps are skipped.
   */
  private boolean              mIsSuperCreate     = false;                                          // 超级创建模式
  /**
   * Set on the first onPageFinished so the conf JSON is built and pushed to the page once, even if
   * the page reports finishing again.
   */
  private boolean              mLoadFinish;
  /**
   * Cleared in onDestroy so that a BuildConfThread finishing later does not call loadUrl on the
   * destroyed WebView; it also gates the first asset load.
   */
  private boolean              mShouldLoadJS      = true;
  private String               mTitle;                                                              // 标题
  private WebView              mManagerWeb;
  private int                  mTitleResId;                                                         // 标题资源ID
  private TextView             mTitleBar;                                                           // 标题bar
  private ImageView            mBack;                                                               // 返回按钮
  private TextView             mUpload;                                                             // 上传按钮
  private LinearLayout         mWebViewContainer;
  /**
   * Null when the selected_media extra is absent; buildLocalJsonForWebView replaces the real path
   * of each image entry with the path of its resized copy.
   */
  private List<SDCardChildBean> mUploadList;                                                         // 所有的图片，文字，音视频列表
  /**
   * Set by buildLocalJsonForWebView; createConfJson swaps each local path inside it for the
   * uploaded URL, so after the last file it holds the JSON that is written to mConfFileLocalPath.
   * Empty until the preview has loaded, which is why the upload button first asks for a preview.
   */
  private String               mShouldUploadJson;                                                   // 该style的conf的json需要上传
  /**
   * Counts retries of failed media uploads in createConfJson; once it reaches 2, the next error
   * ends the chain.
   */
  private int                  mReUploadCount     = 0;
  private MPSWaitDialog       mDialog;
  /**
   * Path of the conf file written after the last media upload; createConfFileAndSubmit uploads it
   * and step one sends its size.
   */
  private String               mConfFileLocalPath;                                                  // 写到本地的json文件
  private String               mTaskId;                                                             // 计划任务的mtask
  /**
   * Read from the usertask_id extra; it goes into the ratio PUT URL and the pending-ratio calls.
   * mUsertaskId below comes from the usertaskId extra and is sent as usertask in step two.
   */
  private String               mUserTaskId;                                                  // 此状态下的taskid通
  private String               mUsertask;                                                           // usertask
  private String               mUsertaskId;                                                  // 此状态下的taskid通
  /**
   * Set when the conf upload completes; sent as url in step one and returned to the caller in
   * super-create mode.
   */
  private String               mConfFileNetPath;                                                    // conf文件远程url
  /**
   * URL of the first uploaded file (index 0 of mShouldUploadMediaList), sent as big_cover in step
   * two.
   */
  private String               mBigCover;                                                           // 封皮
  /**
   * When non-empty, a successful ratio PUT refreshes the single task, and a successful step two
   * refreshes the home list.
   */
  private String               mRatioTaskId;                                                        // ratio task id
  private RelativeLayout       mPreviewTitle;
  private MPSProgressDialog   mProgressDialog;
  private GestureDetector      mGestureDetector;
  /**
   * Files to upload, in order. An image item can add two entries (the image, then its audio) and a
   * video item two (the thumbnail, then the video), so this list can be longer than mUploadList.
   */
  private List<Material>       mShouldUploadMediaList;                                              // 需要上传的所有的媒体文件
  private boolean              mIsFireTask;                                                         // 是否是若火推送计划任务与火线任务不同
  /**
   * When non-empty, the page shows this conf as it is, the upload button is hidden, and videos
   * play as network streams.
   */
  private String               mNetConfString;                                                      // 创建者内容
  private VolleyRequestHelper  mRequestHelper;
  /**
   * Turns on ratio submission in onCreate, on page progress and in onPause; when off, onCreate
   * just keeps mCurrentRatio.
   */
  private boolean              mUpdateRatioAble;                                                    // 更新进度条
  private int                  mCurrentRatio;                                                       // 进入之前的百分比
  private int                  mTotalPage;                                                          // 总页面
  /**
   * Ratio sent by submitRatio. It starts as the per-page share in onCreate, rises with page
   * progress reported by the page, and is set to 100 in onPause once reading has finished.
   */
  private int                  mSubmitRatio;                                                        // 提交百分比
  /**
   * True only when the latest page progress reported by the page was exactly 100.
   */
  private boolean              mReadFinish;                                                         // 阅读完成

  /**
   * 提交状态到服务器
   *
   */
  private void submitRatio() {
    // Picks the endpoint: an interactive course with ratio updates on submits through LogicUtils;
    // every other case is a PUT to the user-task endpoint.
    boolean isOpenClass = getIntent().getBooleanExtra("just_startbucks_course_detail", false);//是互动课件
    Map<String, Object> params = new HashMap<String, Object>();
    // Sent as a string in both branches; onCreate's own course submit puts the int instead.
    params.put("ratio", String.valueOf(mSubmitRatio));
    //互动课件提交进度的接口
    if (isOpenClass && mUpdateRatioAble) {
      //课件id
      int courseId = getIntent().getIntExtra("courseId", 0);
      //该章节id
      int sectionId = getIntent().getIntExtra("sectionId", 0);
      //该章节序号
      int sectionOrder = getIntent().getIntExtra("sectionOrder", 0);
      // Missing course extras default to 0 and are sent as they are.
      params.put("course", courseId);
      params.put("section_id", sectionId);
      params.put("section_order", sectionOrder);
      LogicUtils util = LogicUtils.getInstance();
      util.submitCustomRatio(params, new OnSubmitCustomRatioCallback() {
        @Override
        public void onSubmitSuccess() {
          // Refreshes the course catalog through whatever listener SBCourseCatalogFragment has
          // registered, if any.
          OnCourseDetailRefreshListener listener = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners.getListener();
          if (listener != null) {
            listener.onCourseDetailRefresh();
          }
        }

        // A failed course submit is not stored as pending, unlike the task branch below.
        @Override
        public void onSubmitFailed() {
        }
      });
    } else {
      //非互动课件提交进度的接口
      Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObj) {
          // Only a non-null response counts as success: it refreshes the home list, then the
          // single task, and then clears any ratio stored as pending for this user task.
          if (jsonObj != null) {
            OnTaskRefreshListener listener = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
            if (listener != null) {
              listener.onTaskRefresh();
            }

            if (!GeneralTools.isEmpty(mRatioTaskId)) {
              OnSingleTaskChangedListener listener1 = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
              if (listener1 != null) {
                // Fire tasks pass the new ratio and the user-task id so the list entry can be
                // updated in place; other tasks are refreshed by mRatioTaskId.
                if (mIsFireTask) {
                  listener1.onSingleTaskConfigChanged(false, true, mSubmitRatio, mUserTaskId);
                } else {
                  listener1.onSingleTaskChanged(mRatioTaskId);
                }
              }
            }
            NetStateService.removePendingRatio(mUserTaskId);
          }

        }
      };

      // Any Volley error keeps the latest ratio under mUserTaskId in NetStateService; the success
      // path above removes it again.
      Response.ErrorListener error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          //失败时暂存进度，稍后提交
          NetStateService.putPendingRatio(mUserTaskId, mSubmitRatio);
        }
      };
      // The URL is the host plus notification/user-task/, the user-task id and a trailing slash,
      // for example notification/user-task/42/.
      mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + mUserTaskId + "/", params, 180000, true, success, error);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.plantask_preview_pager);
    // Obtained before the dialogs are built, because the wait dialog's cancel callback calls into
    // it.
    mRequestHelper = AppConfig.getRequestHelper(TAG);
    // Cancelling the wait dialog cancels the helper's requests, which stops the token or submit
    // request the dialog was covering.
    mDialog = new MPSWaitDialog(this , ralrano.core.R.string.aq_wait_msg , false , new MPSWaitDialog.OnDialogCancelListener() {
      @Override
      public void onCancel() {
        mRequestHelper.cancelRequest();
      }
    });
    // The cancel callback is empty, so dismissing this dialog does not cancel any request.
    mProgressDialog = new MPSProgressDialog(this , true , new MPSProgressDialog.OnDialogCancelListener() {
      @Override
      public void onCancel() {

      }
    });

    mTitleResId = getIntent().getIntExtra("title_res_id" , 0);
    mTitle = getIntent().getStringExtra("title");
    mTaskId = getIntent().getStringExtra("taskId");
    mUsertask = getIntent().getStringExtra("usertask");
    mUsertaskId = getIntent().getStringExtra("usertaskId");
    mIsSuperCreate = getIntent().getBooleanExtra("super_create" , false);
    mRatioTaskId = getIntent().getStringExtra("ratio_task_id");
    mIsFireTask = getIntent().getBooleanExtra("is_fire_task" , false);
    // May be null; BuildConfThread builds local JSON only when this list is non-empty.
    mUploadList = getIntent().getParcelableArrayListExtra("selected_media");
    mNetConfString = getIntent().getStringExtra("net_conf");
    // Fed from the WebView's touch listener in initViews; drives the title bar hiding and showing.
    mGestureDetector = new GestureDetector(new WebViewGestureListener());

    mUpdateRatioAble = getIntent().getBooleanExtra("update_ratio_able" , false);
    mUserTaskId = getIntent().getStringExtra("usertask_id");
    mCurrentRatio = getIntent().getIntExtra("current_ratio" , 0);
    mTotalPage = getIntent().getIntExtra("total_page" , 0);
    try {
      // Each page's share of progress, truncated by the int cast: total_page 4 gives 25, and
      // total_page 3 gives 33.33, stored as 33.
      mSubmitRatio = (int) (100f / (mTotalPage * 1.0f));
    } catch (Exception e1) {
      e1.printStackTrace();
    }

    // Three cases. A course-detail screen submits through LogicUtils and never goes below the
    // current ratio. Other screens submit only when the per-page share is not below the stored
    // ratio. With updates off, the stored ratio is kept and nothing is sent.
    if (mUpdateRatioAble) {
      if (AppConfig.isHasOpenClass()) {
        // Example: a current ratio of 50 with a per-page share of 25 submits 50.
        if (mSubmitRatio < mCurrentRatio) {
          //不减小进度
          mSubmitRatio = mCurrentRatio;
        }
        int courseId = getIntent().getIntExtra("courseId", 0);
        int sectionID = getIntent().getIntExtra("sectionId", 0);
        int sectionOrder = getIntent().getIntExtra("sectionOrder", 0);
        boolean isJustStarbucksCourseDetail = getIntent().getBooleanExtra("just_startbucks_course_detail", false);
        if (isJustStarbucksCourseDetail) {
          LogicUtils util = LogicUtils.getInstance();
          Map<String, Object> param = new HashMap<String, Object>();
          param.put("course", courseId);
          param.put("section_id", sectionID);
          param.put("section_order", sectionOrder);
          param.put("ratio", mSubmitRatio);
          // The ratio goes in as an int here, while submitRatio sends it as a string.
          util.submitCustomRatio(param, new OnSubmitCustomRatioCallback() {

            @Override
            public void onSubmitSuccess() {
              OnCourseDetailRefreshListener callback = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners.getListener();
              if (callback != null) {
                callback.onCourseDetailRefresh();
              }

            }

            @Override
            public void onSubmitFailed() {
            }
          });

        } else if (mSubmitRatio >= mCurrentRatio) {
          //增加进度
          submitRatio();
        }

      } else {
        //无公开课时，更新进度
        if (mSubmitRatio >= mCurrentRatio) {
          //增加进度
          submitRatio();
        }
      }
    } else {
      //非进度提交模式，保持原进度
      mSubmitRatio = mCurrentRatio;
    }
    // Runs after every extra is read, because initViews reads mTitleResId and mNetConfString.
    initViews();
  }

  private void initViews() {
    mWebViewContainer = (LinearLayout) findViewById(R.id.webview_container);
    mPreviewTitle = (RelativeLayout) findViewById(R.id.plan_preview_title);
    mBack = (ImageView) findViewById(R.id.plan_back);
    mTitleBar = (TextView) findViewById(R.id.plan_title);
    mUpload = (TextView) findViewById(R.id.plan_upload_btn);

    // The fast-double-click guard stops a second tap from calling finish twice.
    mBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View paramView) {
        if (!GKUtils.isFastDoubleClick()) {
          finish();
        }
      }
    });

    mTitleBar.setText(getString(mTitleResId));

    mUpload.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!GKUtils.isFastDoubleClick()) {
          MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
          builder.setTitle(ralrano.core.R.string.dialog_general_title);
          builder.setMessage(ralrano.core.R.string.plantask_edit_upload_tip);
          builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm , new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
              dlg.dismiss();
              // mShouldUploadJson stays empty until BuildConfThread has built local JSON, so the
              // user is told to preview first. With JSON present but no media to upload,
              // confirming does nothing.
              if (GeneralTools.isEmpty(mShouldUploadJson)) {
                GeneralTools.showToast(MPSMobileTaskPreviewPager.this , ralrano.core.R.string.plantask_upload_after_preview);
              } else if (mShouldUploadMediaList != null && mShouldUploadMediaList.size() > 0) {
                getUploadImagesToken();
              }
            }
          });
          builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel , null);
          builder.create().show();
        }
      }
    });

    // Only locally built content can be uploaded; a conf that came from the network hides the
    // button.
    if (GeneralTools.isEmpty(mNetConfString)) {
      //没有网络configuration时显示上传按钮
      mUpload.setVisibility(View.VISIBLE);
    } else {
      mUpload.setVisibility(View.GONE);
    }
    // Built on the application context and added in code; onDestroy removes it from the container
    // and destroys it.
    mManagerWeb = new WebView(getApplicationContext());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT);
    mWebViewContainer.addView(mManagerWeb, params);
    // -1 is WebSettings.LOAD_DEFAULT.
    mManagerWeb.getSettings().setCacheMode(-1);
    mManagerWeb.getSettings().setJavaScriptEnabled(true);// 支持Javascript
    mManagerWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    mManagerWeb.setHorizontalScrollBarEnabled(false);
    mManagerWeb.setWebViewClient(new GikooWebViewClient());

    // Sends page console output to logcat; returning true marks each message as handled.
    mManagerWeb.setWebChromeClient(new WebChromeClient() {
      public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.d("web-console" , cm.message() +
                " [from line "
                + cm.lineNumber() + " of "
                + cm.sourceId() + "]");
        return true;
      }

    });
    // Returns false so the WebView still receives every event and scrolls; the detector only
    // watches the events.
    mManagerWeb.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v , MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return false;
      }
    });

    if(mShouldLoadJS) {
      mManagerWeb.loadUrl("file:///android_asset/mobiletask_preview/index.html");
    }
  }

  /**
   * 上传文件前先请求上传token
   */
  private void getUploadImagesToken() {
    // The CMATC package skips the token request and uploads with a null token; other packages
    // first fetch a token from util/uptoken/.
    if (AppConfig.CMATC_PACKAGE.equals(AppConfig.getPackage())) {
      mProgressDialog.show();
      // The maximum is 100 per file, so each file's 0–100 progress fills one slot; three files
      // give a maximum of 300.
      mProgressDialog.setMax(mShouldUploadMediaList.size() * 100);
      createConfJson(null , 0);
    } else {
      mDialog.show();
      Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObj) {
          mDialog.dismiss();
          // The token is read from detail.token; a response without detail shows the failure toast
          // and starts no upload.
          if (jsonObj != null && jsonObj.optJSONObject("detail") != null) {
            String token =  jsonObj.optJSONObject("detail").optString("token");
            mProgressDialog.show();
            mProgressDialog.setMax(mShouldUploadMediaList.size() * 100);
            createConfJson(token , 0);
          } else {
            GeneralTools.showToast(MPSMobileTaskPreviewPager.this ,
                    ralrano.core.R.string.super_get_upload_failed);
          }
        }
      };

      Response.ErrorListener error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          mDialog.dismiss();
          GeneralTools.showToast(MPSMobileTaskPreviewPager.this , ralrano.core.R.string.super_get_upload_failed);
        }
      };
      mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", 180000, true, success,
              error);
    }
  }

  /**
   * 依次上传媒体文件，全部完成后写出conf json并上传到服务器
   *
   * @param token
   *          上传token
   * @param idx
   *          要上传的媒体文件index
   */
  private void createConfJson(final String token , final int idx) {
    // Uploads one file and calls itself with idx + 1 from onCompletion, so files go up one at a
    // time in list order. The list must be non-empty, which the upload button checks before
    // starting.
    String localPath = mShouldUploadMediaList.get(idx).getPath();
    // The key is the MD5 of the app token joined with the index, followed by the file's extension
    // including the dot, for example an MD5 string plus .jpg.
    String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + idx) + localPath.substring(localPath.lastIndexOf("."));
    QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
    uploadHelper.upload(localPath, keyName, token , new QiNiuUploadHelper.UploadCallback() {
      @Override
      public void onStart() {

      }

      @Override
      public void onProgress(int progress) {
        // Overall progress: the second file (idx 1) at 40 gives 140 of a maximum of 300 for three
        // files, and the tip shows round(100*140/300) = 47%. The bracket count uses the item
        // index, so an image and its audio both show the same [n/total].
        int processPercent = progress + idx * 100;
        mProgressDialog.setProgress(processPercent);
        int percent = Math.round(100 * (processPercent * 1.0f) / (mShouldUploadMediaList.size() * 100));
        mProgressDialog.setProgressTip(percent + "% [" + (mShouldUploadMediaList.get(idx).getIndex() + 1) + "/" + mUploadList.size() + "]");
      }

      @Override
      public void onError() {
        // Retries the same file with the same token while the counter is below 2; once it reaches
        // 2, the next error ends the chain with a toast.
        if (mReUploadCount < 2) {
          mReUploadCount++;
          createConfJson(token , idx);
        } else {
          GeneralTools.showToast(MPSMobileTaskPreviewPager.this , ralrano.core.R.string.super_pic_upload_error);
          mProgressDialog.dismiss();
        }
      }

      @Override
      public void onCancelled() {
        // Cancelling closes the progress dialog without a toast and stops the chain.
        mProgressDialog.dismiss();
      }

      @Override
      public void onCompletion(String refUrl) {
        // The first uploaded file becomes the cover: the image of an image item, or the thumbnail
        // of a video item.
        if (idx == 0) {
          mBigCover = refUrl;
        }
        // URLs ending in mp4, in any letter case, are also posted to the material library; that
        // call's result is only logged.
        if(refUrl.toLowerCase().endsWith("mp4")){
              submitToMaterailLib(refUrl);
        }

        // JSONObject.toString escapes / as \/, so the local path is escaped the same way before it
        // is replaced: /sdcard/a.jpg is matched as \/sdcard\/a.jpg and swapped for refUrl.
        mShouldUploadJson = mShouldUploadJson.replace(mShouldUploadMediaList.get(idx).getPath().replace("/" , "\\/") , refUrl);
        if (idx < mShouldUploadMediaList.size() - 1) {
          int nextIdx = idx + 1;
          createConfJson(token , nextIdx);
        } else {
          //将json写到本地的conf文件
          try {
            // Writes into a folder on external storage and creates the folder if it is missing.
            File confFile = new File(Environment.getExternalStorageDirectory() + "/00gikoo/");
            if (!confFile.exists()) {
              confFile.mkdirs();
            }
            // The name is the MD5 of the stored login token plus .conf, and FileWriter with append
            // false truncates the file, so each upload overwrites the same file.
            String fileName = EncryptUtil.getMD5String(Preferences.getString("token" , "")) + ".conf";
            mConfFileLocalPath = confFile.getAbsolutePath() + "/" + fileName;
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(mConfFileLocalPath), false));
            writer.write(mShouldUploadJson);
            writer.close();

            // The progress dialog closes after the write. If writing throws, the dialog is closed
            // and a failure toast is shown.
            mProgressDialog.dismiss();
            //上传conf文件
            createConfFileAndSubmit();
          } catch (Exception e) {
            e.printStackTrace();
            mProgressDialog.dismiss();
            GeneralTools.showToast(MPSMobileTaskPreviewPager.this , ralrano.core.R.string.plantask_material_upload_failed);
          }
        }
      }

    });
  }
  /**
   * 上传资源到素材库
   * @param url
   */
  private void submitToMaterailLib(String url){
      // An empty URL sends nothing. Every field except url is fixed, and the callbacks only log,
      // so this call never changes the upload chain.
      if(!GeneralTools.isEmpty(url)){
          Map<String , Object> params = new HashMap<String , Object>();
          params.put("type" , 2);
          params.put("product_line" , 0);
          params.put("category" , 1);
          params.put("title" , "mobile task matrial");
          params.put("description" , "mobile task matrial");
          params.put("size" , 1000);
          params.put("url" , url);
          Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject jsonObj) {
                  Log.v("tbp", "submit matrial success!!!");
              }
          };

          Response.ErrorListener error = new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                  Log.v("tbp", "submit matrial failed!!!");
              }
          };
          String httpUrl = AppConfig.getHost() + "material/";
          mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 180000, true, success,
                  error);
      }
  }

  /**
   * 上传conf文件到服务器
   */
  private void createConfFileAndSubmit() {
    // The wait dialog stays up through the conf upload; in the non-super path it is dismissed
    // later by step one's error or step two's response.
    mDialog.show();
    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jsonObj) {
        if (jsonObj != null && jsonObj.optJSONObject("detail") != null) {
          String token = jsonObj.optJSONObject("detail").optString("token");
          // The key is the MD5 of the app token alone, plus the local file's extension, which is
          // .conf.
          String keyName = EncryptUtil.getMD5String(AppConfig.getToken()) +
                  mConfFileLocalPath.substring(mConfFileLocalPath.lastIndexOf("."));
          QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
          uploadHelper.upload(mConfFileLocalPath, keyName, token , new QiNiuUploadHelper.UploadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {
              //nothing
            }

            // Both error and cancel offer a retry that restarts from a fresh token request.
            @Override
            public void onError() {
              mDialog.dismiss();
              MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
              builder.setTitle(ralrano.core.R.string.dialog_general_title);
              builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
              builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again ,
                      new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dlg) {
                  dlg.dismiss();
                  createConfFileAndSubmit();
                }
              });
              builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel , null);
              builder.create().show();
            }

            @Override
            public void onCancelled() {
              mDialog.dismiss();
              MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
              builder.setTitle(ralrano.core.R.string.dialog_general_title);
              builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
              builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again ,
                      new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dlg) {
                  dlg.dismiss();
                  createConfFileAndSubmit();
                }
              });
              builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel , null);
              builder.create().show();
            }

            @Override
            public void onCompletion(String refUrl) {
              // Stored for step one before the mode is checked.
              mConfFileNetPath = refUrl;
              // Super-create mode ends here and returns the conf URL as refUrl with RESULT_OK.
              if (mIsSuperCreate) {
                mDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("refUrl" , refUrl);
                setResult(RESULT_OK , intent);
                finish();
              } else {
                //上传到服务器
                submitPlanTaskStep1();
              }
            }

          });
        } else {
          mDialog.dismiss();
          GeneralTools.showToast(MPSMobileTaskPreviewPager.this ,
                  ralrano.core.R.string.super_get_upload_failed);
        }
      }
    };

    Response.ErrorListener error = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        mDialog.dismiss();
        GeneralTools.showToast(MPSMobileTaskPreviewPager.this , ralrano.core.R.string.super_get_upload_failed);
      }
    };
    mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", 180000, true, success,
            error);
  }



  /**
   * 第一步，创建资源
   */
  private void submitPlanTaskStep1() {
    // All values are strings; size is the byte length of the local conf file.
    Map<String , Object> params = new HashMap<String , Object>();
    params.put("owner" , Preferences.getString("u_id" , ""));
    params.put("type" , "500");
    params.put("title" , mTitle);
    params.put("size" , "" + new File(mConfFileLocalPath).length());
    params.put("url" , mConfFileNetPath);
    params.put("product_line" , "2");
    params.put("category" , "100");
    params.put("status" , "0");
    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jsonObj) {
        Log.v("sstemp" , "step1 :" + jsonObj);
        if (jsonObj != null) {
          // optString gives an empty string when id is missing, and step two is still called with
          // it.
          String idFromStep1 = jsonObj.optString("id");
          submitPlanTaskStep2(idFromStep1);
        } else {
          MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
          builder.setTitle(ralrano.core.R.string.dialog_general_title);
          builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
          builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again ,
                  new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
              dlg.dismiss();

              submitPlanTaskStep1();
            }
          });
          builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel , null);
          builder.create().show();
        }
      }
    };

    Response.ErrorListener error = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        mDialog.dismiss();
        // Logs the HTTP status and body when the server answered.
        if (error != null && error.networkResponse != null) {
          Log.v("sstemp" , "step1 error:" + error.networkResponse.statusCode + " ,msg:" + new String(error.networkResponse.data));
        }

        // A 401 or 403 shows the token-expired alert, and other statuses show nothing more; only
        // errors with no network response, such as a timeout, offer a retry.
        if (error != null && error.networkResponse != null) {
          int stateCode = error.networkResponse.statusCode;
          if (stateCode == 401 || stateCode == 403) {
            LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMobileTaskPreviewPager.this);
          }
        } else {
          MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
          builder.setTitle(ralrano.core.R.string.dialog_general_title);
          builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
          builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again ,
                  new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
              dlg.dismiss();
              submitPlanTaskStep1();
            }
          });
          builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel , null);
          builder.create().show();
        }

      }
    };
    // Creates a material record that points at the uploaded conf file; its id links the work in
    // step two.
    mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "material/", params, 180000, true, success, error);
  }


  /**
   * 第二步，创建计划任务资源
   *
   * @param idFromStep1
   */
  private void submitPlanTaskStep2(String idFromStep1) {
    // Links the material id from step one and the cover URL to the task ids read from the intent.
    Map<String , Object> params = new HashMap<String , Object>();
    params.put("mtask" , mTaskId);
    params.put("task" , mUsertask);
    params.put("usertask" , mUsertaskId);
    params.put("user" , Preferences.getString("u_id" , ""));
    params.put("work_resources" , idFromStep1);
    params.put("big_cover" , mBigCover);
    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jsonObj) {
        mDialog.dismiss();
        Log.v("sstemp" , "step 2:" + jsonObj);

        try {
          //记录该计划任务已提交
          SharedPreferences plan_pref = Preferences.getPlanPreferences();
          String correctName = Preferences.getString("account_name" , "");
          // Marks the task as submitted under a key of the account name followed by mTaskId in the
          // plan preferences.
          plan_pref.edit().putBoolean(correctName + mTaskId , true).commit();
          if (!GeneralTools.isEmpty(mRatioTaskId)) {
            OnTaskRefreshListener listener = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
            if (listener != null) {
              listener.onTaskRefresh();
            }
          }
          MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSMobileTaskPreviewPager.this);
          builder.setTitle(ralrano.core.R.string.dialog_general_title);
          builder.setMessage(ralrano.core.R.string.plantask_material_upload_success);
          builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm , new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
              dlg.dismiss();
              // After the user confirms, the saved MediaSave.pref entries are cleared and
              // RESULT_OK is returned with an empty intent.
              SharedPreferences pref = getSharedPreferences("MediaSave.pref" , 0);
              pref.edit().clear().commit();
              Intent intent = new Intent();
              setResult(RESULT_OK , intent);
              finish();
            }
          });
          builder.create().show();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    Response.ErrorListener error = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        mDialog.dismiss();
        if (error != null && error.networkResponse != null) {
          int stateCode = error.networkResponse.statusCode;
          if (stateCode == 401 || stateCode == 403) {
            LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMobileTaskPreviewPager.this);
          }
        } else {
          MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
          builder.setTitle(ralrano.core.R.string.dialog_general_title);
          builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
          builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again , new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
              dlg.dismiss();
              // The retry restarts from step one, so a new material record is created before step
              // two runs again.
              submitPlanTaskStep1();
            }
          });
          builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel , null);
          builder.create().show();
        }
      }
    };
    mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "mobile/mobiletaskwork/", params, 180000, true, success, error);
  }

  /**
   * Handles commands the page encodes in resource URLs. A URL containing action=actionDoc is
   * skipped entirely, and one URL can match several of the checks below.
   */
  private void dealWithJsCallback(String url) {
    //拦截action
    if (url == null || !url.contains("action=actionDoc")) {
      // stopMedia:0 pauses the current audio and keeps the player so a later play can resume it.
      if (url != null && url.contains("action=stopMedia:0")) {
        pauseAudio();
      }
      // The character after playMedia and one separator picks the kind: 0 plays audio in the app,
      // 1 opens the video player, and any other value is ignored.
      if (url != null && url.contains("playMedia")) {
        String type = getMediaType(url);
        if ("0".equals(type)) {
          playAudio(getMediaUrl(url).replace("file://" , ""));
        } else if ("1".equals(type)) {
          // Local content plays the file path with encryption off; network content passes the URL
          // as it is.
          if (GeneralTools.isEmpty(mNetConfString)) {
            //播放本地视频
            String videoPath = getMediaUrl(url).replace("file://" , "");
            Intent intent = new Intent(this , ActivityVideoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putString("video_url" , videoPath);
            bundle.putString("play_type" , "local");
            bundle.putBoolean("update_ratio_able" , false);
            bundle.putBoolean("should_encrypt_video" , false);
            intent.putExtras(bundle);
            startActivity(intent);
          } else {
            //播放网络视频
            Intent intent = new Intent(this , ActivityVideoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putString("video_url" , getMediaUrl(url));
            bundle.putString("play_type" , "network");
            bundle.putBoolean("update_ratio_able" , false);
            intent.putExtras(bundle);
            startActivity(intent);
          }
        }
      }
      // actionToDarge with type 0 restarts audio from the beginning, because resetting to NONSTART
      // makes playAudio build a new player.
      if (url != null && url.contains("actionToDarge")) {
        String type = getDargeType(url);
        if ("0".equals(type)) {
          mAudioStatus = NONSTART;
          playAudio(getDargeUrl(url).replace("file://" , ""));
        }

        //处理进度
        int ratio = getProgress(url);
        mReadFinish = (ratio == 100);
        // Progress only rises: a page ratio of 60 against 50 submits 60, while 40 is ignored.
        if(mUpdateRatioAble && ratio >= mSubmitRatio){
          mSubmitRatio = ratio;
          submitRatio();
        }
      }
    }
  }

  private void playAudio(String path) {
    try {
      // NONSTART releases any old player and prepares the new one synchronously before starting;
      // PAUSED resumes the existing player; a call while PLAYING does nothing.
      if (mAudioStatus == NONSTART) {
        stopAudio();
        mPlayer = new MediaPlayer();
        mPlayer.reset();
        mPlayer.setDataSource(path);
        mPlayer.prepare();
        mPlayer.start();
        mAudioStatus = PLAYING;
        // Tells the page through window.stopAudioStatus('true') and resets to NONSTART so the next
        // play builds a new player.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            String js = "javascript:window.stopAudioStatus('true')";
            mManagerWeb.loadUrl(js);
            mAudioStatus = NONSTART;
          }
        });
      } else if (mAudioStatus == PAUSED) {
        mPlayer.start();
        mAudioStatus = PLAYING;
      }

    } catch (Exception e) {
      // Any failure, such as an unreadable path, is only printed and leaves the state as it was.
      e.printStackTrace();
    }
  }

  private void pauseAudio() {
    try {
      // Pauses only audio that is actually playing; other states are left unchanged.
      if (mPlayer != null && mPlayer.isPlaying()) {
        mPlayer.pause();
        mAudioStatus = PAUSED;
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  private void stopAudio() {
    try {
      // Stops and releases the player, then clears the reference so stop is not called on it
      // again.
      if (mPlayer != null) {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
        mAudioStatus = NONSTART;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Takes the one character five places after the first "type", that is after type and one
   * separator: ...a.mp3&type=0 gives "0".
   */
  private String getDargeType(String url) {
    int nameIdx = url.indexOf("type");
    String type = url.substring(nameIdx + 5 , nameIdx + 6);
    return type;
  }

  private static String getMediaType(String url) {
    int nameIdx = url.indexOf("playMedia");
    String type = url.substring(nameIdx + 10 , nameIdx + 11);
    return type;
  }

  private String getDargeUrl(String url) {
    int nameIdx = url.indexOf("type");
    String type = url.substring(0 , nameIdx - 1);
    return type;
  }

  private static String getMediaUrl(String url) {
    int nameIdx = url.indexOf("&action=playMedia");
    String type = url.substring(0 , nameIdx);
    return type;
  }
  /**
   * Reads the pageProgress value up to the next & as a fraction, scales it to a percentage,
   * truncates and clamps it: 0.5 gives 50, 0.333 gives 33 and 1.2 gives 100. A value with no &
   * after it, or one that does not parse, makes substring or parsing throw, and 0 is returned.
   */
  private int getProgress(String url){
    int ratio = 0;
    try {
      int startIndex = url.indexOf("pageProgress");
      int endIndex = url.indexOf("&" , startIndex);

      String progress = url.substring(startIndex + 13 , endIndex);
      float currentF = Float.valueOf(progress);
      ratio = (int) (100 * currentF);
      if(ratio < 0){
        ratio = 0;
      }
      if(ratio > 100){
        ratio = 100;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ratio;
  }
 
  /**
   * Runs on the BuildConfThread worker thread. It rebuilds the upload list on every call and
   * stores the JSON in mShouldUploadJson as well as returning it.
   */
  private String buildLocalJsonForWebView() {
    mShouldUploadMediaList = new ArrayList<Material>();
    JSONObject localJson = new JSONObject();
    try {
      JSONArray jsonArr = new JSONArray();
      for (int i = 0 ; i < mUploadList.size() ; i++) {
        SDCardChildBean bean = mUploadList.get(i);
        int type = bean.getType();
        String realPath = bean.getRealPath();
        String audioPath = bean.getAudioPath();
        String thumbPath = bean.getThumbPath();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("text" , bean.getDescription() == null ? "" : bean.getDescription());
        jsonObj.put("type" , type);
        // Items that are neither type 0 nor type 1 add only their text and type and upload
        // nothing.
        if (type == 0) {
          File file = new File(realPath);
          // The image is resized to fit 640 by 960 and rotated by its stored rotation degree
          // before being saved as a new file; the bean is pointed at that new file.
          Bitmap bitmap = ImageResizer.resize(file, 640, 960);
          int rotateImage = ThumbnailTools.getInstance().getImageRoateDegree(realPath);
          if (rotateImage != 0) {
            bitmap = ThumbnailTools.getInstance().rotateImage(rotateImage, bitmap);
          }
          String newRealPath = ThumbnailTools.getInstance().saveBitmap(bitmap, file.getName());
          bean.setRealPath(newRealPath);

          // An empty saved path is written as an empty url and is not uploaded.
          if (GeneralTools.isEmpty(newRealPath)) {
            newRealPath = "";
          } else {
            mShouldUploadMediaList.add(new Material(newRealPath , i));
          }
          if (GeneralTools.isEmpty(audioPath)) {
            audioPath = "";
          } else {
            mShouldUploadMediaList.add(new Material(audioPath , i));
          }
          jsonObj.put("audio" , audioPath);
          jsonObj.put("url" , newRealPath);
        } else if (type == 1) {
          if (GeneralTools.isEmpty(thumbPath)) {
            thumbPath = "";
          } else {
            mShouldUploadMediaList.add(new Material(thumbPath , i));
          }
          Log.v("tbp","video realPath:"+realPath);
          if (GeneralTools.isEmpty(realPath)) {
            realPath = "";
          } else {
            mShouldUploadMediaList.add(new Material(realPath , i));
          }
          // For video, the video path goes under the audio key and the thumbnail under url, the
          // same keys the page reads for images.
          jsonObj.put("audio" , realPath);
          jsonObj.put("url" , thumbPath);
        }
        jsonArr.put(jsonObj);
      }
      localJson.put("result" , jsonArr);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Log.v("sample" , "local json:" + localJson.toString());
    mShouldUploadJson = localJson.toString();
    return localJson.toString();
  }

  /**
   * Pairs a file path with the index of its item in mUploadList; the index is used only for the
   * progress tip.
   */
  class Material {
    public Material(String path , int index) {
      this.path = path;
      this.index = index;
    }

    public String getPath() {
      return path;
    }

    public int getIndex() {
      return index;
    }

    private String path;
    private int    index;
  }

  /**
   * Hides the title bar on an upward drag and shows it on a downward one, and toggles it on a
   * single tap; every callback returns false.
   */
  class WebViewGestureListener implements GestureDetector.OnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1 , MotionEvent e2 , float velocityX , float velocityY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1 , MotionEvent e2 , float distanceX , float distanceY) {
      // The first event can be null, so the comparison is skipped in that case.
      if (e1 != null && e2 != null) {
        float currentY = e1.getY();
        float preY = e2.getY();
        // e1 is the starting touch and e2 the current one, so a finger moving up slides the bar up
        // by its own height over 300 ms.
        if (currentY > preY && mTitlebarIsShowing) {
          int height = mPreviewTitle.getHeight();
          ViewPropertyAnimator.animate(mPreviewTitle).setDuration(300).translationY(-height);
          mTitlebarIsShowing = false;
        }
        if (currentY < preY && !mTitlebarIsShowing) {
          ViewPropertyAnimator.animate(mPreviewTitle).setDuration(300).translationY(0);
          mTitlebarIsShowing = true;
        }
      }
      return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

      if (mTitlebarIsShowing) {
        int height = mPreviewTitle.getHeight();
        ViewPropertyAnimator.animate(mPreviewTitle).setDuration(300).translationY(-height);
        mTitlebarIsShowing = false;
      } else {
        ViewPropertyAnimator.animate(mPreviewTitle).setDuration(300).translationY(0);
        mTitlebarIsShowing = true;
      }
      return false;
    }
  }

  class GikooWebViewClient extends WebViewClient {


    @Override
    public void onPageStarted(WebView view , String url , Bitmap favicon) {
      Log.v("tbp" , "start url:" + url);
      super.onPageStarted(view , url , favicon);
    }

    @Override
    public void onPageFinished(WebView view , String url) {
      super.onPageFinished(view , url);
      // Only the first finish builds and pushes the conf, even if the page loads again.
      if (!mLoadFinish) {
        mLoadFinish = true;
        new BuildConfThread().execute();
      }
    }

    @Override
    public void onLoadResource(WebView view , String url) {
      super.onLoadResource(view , url);
      Log.v("tag-loadresource" , "**obtain url:" + url);
      // Every resource load passes through here; this is how the page sends commands to the app.
      dealWithJsCallback(url);
    }


    @Override
    public void onReceivedError(WebView view , int errorCode , String description , String failingUrl) {
      Log.v("tbp" , "des" + description + " ,code:" + errorCode);
      super.onReceivedError(view , errorCode , description , failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView , String url) {
      Log.v("tag-overrideurlloading" , "==url:" + url);
      return super.shouldOverrideUrlLoading(webView , url);
    }
  }

  class BuildConfThread extends AsyncTask<Void, String, String> {


    @Override
    protected String doInBackground(Void... params) {

      // Local JSON is built only when there is no network conf and the media list is non-empty;
      // otherwise the network conf is returned, and an empty one makes onPostExecute do nothing.
      if (GeneralTools.isEmpty(mNetConfString) && mUploadList != null && mUploadList.size() > 0) {
        return buildLocalJsonForWebView();
      }
      return mNetConfString;
    }

    @Override
    protected void onPostExecute(String conf) {
      if (!GeneralTools.isEmpty(conf) && mShouldLoadJS) {
        // Backslashes are doubled first and single quotes escaped second, so the JSON survives
        // inside a single-quoted JavaScript string. Reversing the order would double the new
        // backslashes again; for example a\/b becomes a\\/b.
        String result = conf.replace("\\" , "\\\\").replace("\'" , "\\\'");
        String js = "javascript:window.app_load_picture_data(" + "\'" + result + "\')";
        mManagerWeb.loadUrl(js);
      }
    }
  }

  @Override
  protected void onPause() {
    // Pending requests are cancelled first; the ratio submit below then starts a new request.
    mRequestHelper.cancelRequest();
    if (mPlayer != null) {
      // The player is stopped but not released; setting NONSTART makes the next playAudio call
      // release it through stopAudio.
      mPlayer.stop();
      mAudioStatus = NONSTART;
    }
    // Finished reading is saved as 100 when the screen loses focus.
    if(mUpdateRatioAble && mReadFinish){
      mSubmitRatio = 100;
      submitRatio();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    try {
      // The flag is cleared before the WebView is destroyed so that a late BuildConfThread result
      // skips loadUrl; failures are only printed.
      mShouldLoadJS = false;
      mWebViewContainer.removeView(mManagerWeb);
      mManagerWeb.removeAllViews();
      mManagerWeb.destroy();
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }
}
