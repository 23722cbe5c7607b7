/*
 * Shows a PDF that is split into segments, one local file per segment, and tracks reading progress
 * across the whole document. Creation reads a PDFParams extra, adds a name watermark and, when
 * sharing is allowed, a share button. Each page change maps the segment-local page to a
 * whole-document page, raises the pending ratio and shows a page toast. The next and previous
 * section handlers delete the current segment file and open the neighbouring one through
 * PDFOpenHelper. Pausing submits the highest ratio reached, and destroying saves the segment index
 * and page for the next open.
 */
package com.ralrano.model.media;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BasePDFActivity;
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
import com.ralrano.views.SharedDialog;

import galnotec.core.pdf.PDFWaterMark;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.ebookdroid.core.PageIndex;
import org.ebookdroid.ui.viewer.PDFConfig;
import org.emdev.utils.LengthUtils;
import org.json.JSONObject;

/**
 * PDF播放界面
 *
 */
public class MPSPDFPager extends BasePDFActivity {
    private static final String TAG = MPSPDFPager.class.getSimpleName();
    private VolleyRequestHelper mRequestHelper;// 网络请求Helper类

    private boolean mUpdateRatioAble;// 是否需要提交阅读进度

    private String mPdfId;// pdf id

    private boolean mIsFireTask;// 是否是消防填报任务

    private int mCurrentRatio;// pdf阅读过程中的当前进度

    private String mTaskId;// 任务id

    private PDFParams params;// pdf跳转参数

    private String mPageText;// 当前页码文本，格式为"当前页/总页数"

    /**
     * -1 means no saved page; any other value, taken from the params' segment page, is handed to
     * the controller at the end of onCreateImpl so reading resumes there.
     */
    private int mCachePage = -1;

    /**
     * Once a segment switch sets this it is never cleared, so onDestroyImpl then skips deleting
     * the current segment file.
     */
    private boolean isDirectionChanged = false;// 是否正在切换分片

    private boolean mShareable;// 是否支持分享

    private ImageView mShareBtn;// 分享按钮

    private ShareModel mModel;// 传递给分享对话框的参数

    private String mNoticeId;// 资讯id

    private ReportParams reportParams;// 分享参数

    private SharedDialog shareDialog;

    // 防止同时在快速点击上一页/下一页按钮，重复触发异步跳转事件，导致出错
    boolean jumpToNextCompleted = true;
    /**
     * Each flag is cleared when a switch starts and set again only by the OpenedListener callback
     * or after the first/last-segment toast, so further taps are ignored until the open finishes.
     */
    boolean jumpToPreviousCompleted = true;


    /**
     * Reused so that rapid page changes update one toast's text instead of stacking new toasts.
     */
    private Toast pageNumberToast;

    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);

        mRequestHelper = AppConfig.getRequestHelper(TAG);


        // When the extra is missing, every params-derived field keeps its default (false, 0, null,
        // -1), which is why later methods check params for null.
        params = (PDFParams)getIntent().getSerializableExtra("pdf_params");
        if(params != null) {
            mTaskId = params.getTaskId();
            mIsFireTask =  params.isFireTask();

            mPdfId = params.getPdfId();

            mUpdateRatioAble = params.isUpdateRatioAble();
            mCurrentRatio = params.getCurrentRatio();

            mShareable = params.isShareable();
            mModel = params.getModel();
            mNoticeId = params.getNoticeId();
            mCachePage = params.getSegmentPage();
        }

        // The watermark shows the stored real name, or the account name when the real name is
        // empty.
        String realname = Preferences.getString("real_name", "");
        String accountname = Preferences.getString("account_name", "");
        String showname;
        if(GeneralTools.isEmpty(realname)) {
            showname = accountname;
        } else {
            showname = realname;
        }

        PDFWaterMark waterMark = new PDFWaterMark(this);
        waterMark.setMarkText(showname);
        frameLayout.addView(waterMark);




        if(mShareable) {// 分享
            reportParams = new ReportParams();
            reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
            reportParams.setId(mNoticeId);
            reportParams.setToken(Preferences.getString("token", ""));
            if(mModel != null) {
                // The share link is built from the notice id and the model's picture; with a null
                // model only the report parameters are prepared.
                mModel.setShareLink(SharedDialog.getShareLinkUrl("notice", mNoticeId, mModel.getPic()));
            }
            mShareBtn = new ImageView(this);
            mShareBtn.setImageResource(R.drawable.share_do_red_selector);
            mShareBtn.setScaleType(ImageView.ScaleType.FIT_XY);
            mShareBtn.setPadding(20, 20, 20, 20);

            // 100x100 pixels anchored top-right with 10-pixel margins, in the same frame that
            // holds the watermark.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    100, 100, Gravity.RIGHT | Gravity.TOP
            );

            layoutParams.topMargin = 10;
            layoutParams.rightMargin = 10;

            mShareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!GKUtils.isFastDoubleClick()) {
                        shareDialog = new SharedDialog(
                                MPSPDFPager.this, mModel, reportParams, "notice", null, null
                        );
                        shareDialog.show();
                    }
                }
            });

            // This choice overrides the drawable set above: the red selector is kept only for one
            // specific package, and every other package gets the blue one.
            if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
                mShareBtn.setImageResource(R.drawable.share_do_red_selector);
            } else {
                mShareBtn.setImageResource(R.drawable.share_do_blue_selector);
            }

            frameLayout.addView(mShareBtn, layoutParams);
        }

        if (mCachePage != -1) {
            getController().setCachePage(mCachePage);
        }
    }



    @Override
    protected void onPauseImpl(boolean fininshing) {
        super.onPauseImpl(fininshing);
        // submitRatio holds the highest ratio reached in this session; mCurrentRatio is the ratio
        // passed in when the PDF was opened.
        if(mUpdateRatioAble) {// 提交阅读进度

            if(AppConfig.isHasOpenClass()) {// 如果是openclass的pdf，需要单独处理
                // For open-class courses the submitted value never drops below the starting ratio,
                // e.g. started at 40 and read up to 25 submits 40.
                if(submitRatio < mCurrentRatio) submitRatio = mCurrentRatio;
                // Course-detail progress goes through LogicUtils with course, section and order;
                // on success the course detail screen is refreshed through its static listener
                // holder, and a failure is ignored.
                if (params != null && params.isLaunchFromSBCourseDetail()) {
                    // 提交公开课模块的pdf阅读进度
                    LogicUtils util = LogicUtils.getInstance();
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("course", params.getCourseId());
                    param.put("section_id", params.getSectionId());
                    param.put("section_order", params.getSectionOrder());
                    param.put("ratio", submitRatio);

                    util.submitCustomRatio(param, new OnSubmitCustomRatioCallback() {
                        @Override
                        public void onSubmitSuccess() {
                            OnCourseDetailRefreshListener listener =
                                    (OnCourseDetailRefreshListener)SBCourseCatalogFragment.listeners.getListener();
                            if(listener != null) listener.onCourseDetailRefresh();
                        }
                        @Override
                        public void onSubmitFailed() {
                        }
                    });
                } else {// 任务中pdf阅读进度
                    // Nothing is sent when this session reached less than the starting ratio, e.g.
                    // started at 60 and read only to 35.
                    if(submitRatio >= mCurrentRatio) submitRatio();
                }
            } else {
                if(submitRatio >= mCurrentRatio) submitRatio();
            }
        }
    }


    @Override
    public void currentPageChanged(PageIndex oldIndex, PageIndex index, String pageText,
            String title, int singlePageNum) {
        super.currentPageChanged(oldIndex, index, pageText, title, singlePageNum);

        if(params != null) {
            // Stored zero-based, e.g. singlePageNum 1 saves 0; onDestroyImpl persists it and
            // onCreateImpl restores it as mCachePage.
            params.setSegmentPage(singlePageNum - 1);
        }

        // Skips the ratio and toast for the [-1:-1] to [0:0] change while sliding to the previous
        // segment, and [-1:-1] to [2:2] while sliding to the next; the segment page above is still
        // updated.
        if(PDFConfig.currentSlideMode == PDFConfig.Direct.ToPrevious) {
            if(oldIndex.toString().equals("[-1:-1]") && index.toString().equals("[0:0]")) {
                return;
            }
        } else if(PDFConfig.currentSlideMode == PDFConfig.Direct.ToNext) {
            if(oldIndex.toString().equals("[-1:-1]") && index.toString().equals("[2:2]")) {
                return;
            }
        }

        if(!LengthUtils.isEmpty(pageText)) {
            try {
                if(params != null) {
                    int totalPageNum = params.getManlist().getTotal_pages();
                    // Whole-document page = local page + segmentIndex × 3, e.g. segment 2, local
                    // page 1 gives 7; with 20 total pages the toast reads 7/20 and the ratio
                    // becomes 35.
                    int currentPageNum = (singlePageNum + (params.getSegmentIndex() * 3));
                    caculatePDFRatio(currentPageNum, totalPageNum);
                    pageText = currentPageNum + "/" + totalPageNum;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // mPageText is what the next and previous handlers parse when params is null.
            mPageText = pageText;

            if(pageNumberToast != null) {
                pageNumberToast.setText(pageText);
            } else {
                pageNumberToast = Toast.makeText(this, pageText, Toast.LENGTH_SHORT);
            }

            pageNumberToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
            pageNumberToast.show();

        }
    }


    @Override
    protected synchronized void jumpToNextSection() {// 当前分片下一页按钮
        super.jumpToNextSection();
        if(jumpToNextCompleted) {// 如果最后一次事件触发的流程已经执行完毕
            jumpToNextCompleted = false;// 重置状态
            try {
                if(params != null) {
                    int currentSegmentIdx = params.getSegmentIndex();
                    int pdfSegmentCount = params.getManlist().getPdf_count();
                    // The last segment has index pdf_count - 1, e.g. with 4 segments index 3 is
                    // the last.
                    if(currentSegmentIdx != (pdfSegmentCount - 1)) {
                        // Order matters: the current segment file is deleted while the index still
                        // points at it, and only then is the index advanced and the next segment
                        // opened.
                        isDirectionChanged = true;
                        clearPdf();
                        PDFConfig.currentSlideMode = PDFConfig.Direct.ToNext;
                        params.setSegmentIndex(currentSegmentIdx + 1);
                        PDFOpenHelper.openDocument(MPSPDFPager.this,
                                params, true, MPSPDFPager.this, PDFConfig.Direct.ToNext, new PDFOpenHelper.OpenedListener() {
                            @Override
                            public void opened() {
                                jumpToNextCompleted = true;// 当执行完毕，修改执行状态，证明已经完成
                            }
                        });
                    } else {
                        GeneralTools.showToast(MPSPDFPager.this, R.string.pdf_last_page);
                        jumpToNextCompleted = true;// 当执行完毕，修改状态
                    }
                } else if(mPageText != null) {
                    try {
                        String currentPage = mPageText.substring(0, mPageText.indexOf("/"));
                        String totalPage = mPageText.substring((mPageText.indexOf("/") + 1));

                        if(currentPage.equals(totalPage)) {
                            GeneralTools.showToast(MPSPDFPager.this, R.string.pdf_last_page);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    protected synchronized void jumpToPreviousSection() {// 当前分片上一页按钮
        super.jumpToPreviousSection();
        if(jumpToPreviousCompleted) {// 如果最后一次事件触发的流程已经执行完毕
            jumpToPreviousCompleted = false;// 重置状态
            try {
                if (params != null) {
                    int currentSegmentIdx = params.getSegmentIndex();
                    if (currentSegmentIdx != 0) {
                        isDirectionChanged = true;
                        // As in the next handler, the file of the segment being left is deleted
                        // before the index moves back by one.
                        clearPdf();
                        PDFConfig.currentSlideMode = PDFConfig.Direct.ToPrevious;
                        params.setSegmentIndex(currentSegmentIdx - 1);
                        PDFOpenHelper.openDocument(MPSPDFPager.this, params, true,
                                MPSPDFPager.this, PDFConfig.Direct.ToPrevious, new PDFOpenHelper.OpenedListener() {
                            @Override
                            public void opened() {
                                jumpToPreviousCompleted = true;
                            }
                        });
                    } else {
                        GeneralTools.showToast(MPSPDFPager.this, R.string.pdf_first_page);
                        jumpToPreviousCompleted = true;
                    }
                } else if(mPageText != null) {
                    try {
                        String currentPage = mPageText.substring(0, mPageText.indexOf("/"));
                        // Only a current page of exactly "1" counts as the first page when there
                        // are no params.
                        if("1".equals(currentPage)) {
                            GeneralTools.showToast(MPSPDFPager.this, R.string.pdf_first_page);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }






    /**
     * Local open failure: offers to clear the cache, and either button closes the viewer.
     */
    @Override
    protected void handleOpenException() {
        super.handleOpenException();
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.pdf_open_failed);
        builder.setOnPositiveClickListener(R.string.pdf_clear_cache, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                // Deletes the whole pdf directory on external storage, not only the current
                // segment, before closing.
                String PDF_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/pdf/";
                File pdfFile = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH);
                deleteDir(pdfFile);
                MPSPDFPager.this.finish();
            }
        });
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
                MPSPDFPager.this.finish();
            }
        });

        builder.create().show();
    }

    /**
     * Network open failure: a single confirm button closes the viewer.
     */
    @Override
    protected void handleOpenHttpException() {
        super.handleOpenHttpException();
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.pdf_open_http_failed);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                MPSPDFPager.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Depth-first: children are removed before the directory itself, and the walk stops at the
     * first entry that cannot be deleted, returning false.
     */
    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * The tip is shown each time the window gains focus until the user taps the acknowledge
     * button, which stores has_tip.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        boolean hasTip = Preferences.getBoolean("has_tip", false);
        if(hasFocus && !hasTip) {
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSPDFPager.this);
            builder.setTitle(R.string.dialog_general_title);
            builder.setMessage(R.string.pdf_switch_page_tip);
            builder.setOnPositiveClickListener(R.string.dialog_btn_know, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dlg) {
                    dlg.dismiss();
                    Preferences.putBoolean("has_tip", true);
                }
            });
            builder.create().show();
        }
    }




    @Override
    protected void onDestroyImpl(boolean fininshing) {
        super.onDestroyImpl(fininshing);
        if(params != null) {
            // Keys are the base URL plus a suffix, so each document keeps its own segment index
            // and zero-based page; commit writes synchronously.
            SharedPreferences preference = getSharedPreferences("pdf_cache.pref", Context.MODE_PRIVATE);
            preference.edit().putInt(params.getBaseUrl() + "_suffix_index", params.getSegmentIndex())
                    .putInt(params.getBaseUrl() + "_suffix_page", params.getSegmentPage())
                    .commit();
        }
        if(!isDirectionChanged) clearPdf();
    }


    /**
     * Deletes the local file of the segment that params currently points at; its name is taken
     * from the manifest detail list at segmentIndex.
     */
    private void clearPdf() {
        if(params != null) {
            String name = params.getManlist().getDetail().get(params.getSegmentIndex());
            File target = new File(Environment.getExternalStorageDirectory(), PDFOpenHelper.PDF_SAVE_PATH + name);
            if(target.exists()) target.delete();
        }
    }









    // 提交阅读进度
    private void submitRatio() {
        // This local map shadows the params field; the ratio is sent as a string.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", String.valueOf(submitRatio));

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response counts as neither success nor failure: no listeners run and any
                // pending ratio is left as it is.
                if(response != null) {
                    OnTaskRefreshListener taskRefreshListener =
                        (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
                    if (taskRefreshListener != null) {
                        taskRefreshListener.onTaskRefresh();
                    }

                    if(!GeneralTools.isEmpty(mTaskId)) {
                        OnSingleTaskChangedListener listener =
                            (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
                        if(listener != null) {
                            // Fire tasks report the new ratio and pdf id through the config-change
                            // callback; other tasks only report the task id.
                            if(mIsFireTask) {
                                listener.onSingleTaskConfigChanged(
                                        false,
                                    true,
                                    submitRatio,
                                        mPdfId
                                );
                            } else {
                                listener.onSingleTaskChanged(mTaskId);
                            }
                        }
                    }
                    // On success any ratio queued for this pdf id in NetStateService is dropped.
                    NetStateService.removePendingRatio(mPdfId);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the current ratio is queued in NetStateService under the pdf id.
                NetStateService.putPendingRatio(mPdfId, submitRatio);
            }
        };

        // PUT with a timeout of 3 × 60 × 1000 = 180000 ms.
        mRequestHelper.getJSONObject4Put(
                AppConfig.getHost() + "notification/user-task/" + mPdfId +  "/",
                params, 3 * 60 * 1000, true, success, error
        );
    }


    // 计算PDF阅读进度
    private void caculatePDFRatio(int currentPageNum, int totalPageNum) {
        // Zero or negative page counts are ignored, and submitRatio is only ever raised, so paging
        // back never lowers it.
        if(totalPageNum > 0 && currentPageNum > 0) {
            int currentRatio = getRatio(currentPageNum, totalPageNum);
            if(submitRatio < currentRatio) {
                submitRatio = currentRatio;
            }
        }
    }

    /**
     * Highest ratio reached in this session; raised by caculatePDFRatio and, for open-class PDFs,
     * in onPauseImpl.
     */
    private int submitRatio;// 待提交PDF阅读进度

    // PDF阅读进度计算公式
    private int getRatio(int hasReadPage, int totalPage) {
        int ratio = 0;
        int hundredTimesPage = hasReadPage * 100;

        try {
            // Integer division truncates, e.g. 1 of 3 pages gives 33; a totalPage of 0 would throw
            // and return 0, but the caller already filters it.
            ratio = (hundredTimesPage / totalPage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ratio;
    }


}
