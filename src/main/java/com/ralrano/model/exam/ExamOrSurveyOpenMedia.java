/*
 * Opens exam or survey media in a viewer chosen by category: video and audio start player
 * activities with the URL, images start a gesture image pager, and PDFs go through a manifest
 * lookup. For a PDF, a manifest cached under the media ID opens the document at once. Otherwise
 * the manifest is fetched from the file URL plus ".manlist", cached and opened. If that fetch
 * fails for any reason other than 401 or 403, the ".gkp" resource is fetched and shown in an image
 * pager. One shared instance holds the current Activity, wait dialog and request helper, and the
 * asynchronous callbacks read them later.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSGestureImagePager;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pdf.PDFGkp;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONObject;

/**
 *  考试调查，打开媒体信息
 */
public class ExamOrSurveyOpenMedia {

    /**
     * The single shared instance, created lazily in getInstance; the Activity and dialog it holds
     * change with each caller.
     */
    private static ExamOrSurveyOpenMedia mInstance = null;
    /**
     * Set on every openMedia call and read later by the network callbacks. A second openMedia call
     * before a response arrives changes which Activity that response opens into.
     */
    private Activity mContext = null;
    /**
     * Shown before the manifest request and dismissed by the callbacks of either request.
     */
    private MPSWaitDialog mDialog = null;
    private VolleyRequestHelper mRequestHelper = null;

    /**
     * The request helper is captured once: later getInstance calls return the first instance and
     * only replace its dialog with the one they pass.
     */
    private ExamOrSurveyOpenMedia(MPSWaitDialog dialog, VolleyRequestHelper requestHelper) {
        this.mDialog = dialog;
        this.mRequestHelper = requestHelper;
    }

    /**
     * 获取主类实例（懒汉式单例模式）
     * 
     * @return 返回主类实例
     */
    public static ExamOrSurveyOpenMedia getInstance(MPSWaitDialog dialog,
            VolleyRequestHelper requestHelper) {
        // Double-checked creation: the outer check avoids taking the lock once the instance
        // exists. The inner check stops two threads that both saw null from building two
        // instances.
        if (null == mInstance) {
            synchronized (LogicUtils.class) {
                if (null == mInstance) {
                    mInstance = new ExamOrSurveyOpenMedia(dialog, requestHelper);
                }
            }
        }
        // Runs on every call, including the first, so the dialog passed by the latest caller is
        // the one later requests show and dismiss.
        mInstance.mDialog = dialog;
        return mInstance;
    }

    /**
     * 打开媒体
     * 
     * @param context
     *            当前Activity
     * @param category
     *            媒体类型（1-视频，2-音频，3-图片，4-PDF）
     * @param mediaId
     *            媒体ID
     * @param imagePath
     *            媒体地址
     */
    public void openMedia(Activity context, int category, String mediaId, String imagePath) {
        mContext = context;
        // Nothing opens when the Activity is null or finishing. A category outside 1 to 4 matches
        // no branch and also does nothing.
        if (null != mContext && !mContext.isFinishing()) {
            // 视频
            if (1 == category) {
                Intent intent = new Intent();
                Bundle arguments = new Bundle();
                arguments.putString("video_url", imagePath);
                // Only the URL and a "network" play type are passed; the player's other options
                // are left to its own defaults.
                arguments.putString("play_type", "network");
                intent.putExtras(arguments);
                intent.setClass(mContext, ActivityVideoPlayer.class);
                mContext.startActivity(intent);
            }
            // 音频
            else if (2 == category) {
                Intent intent = new Intent();
                Bundle arguments = new Bundle();
                // Audio reuses the video_url key, turns off ratio updates and history saving, and
                // sets only_mp3 to true.
                arguments.putString("video_url", imagePath);
                arguments.putBoolean("update_ratio_able", false);
                arguments.putBoolean("save_history_play", false);
                arguments.putBoolean("only_mp3", true);
                intent.putExtras(arguments);
                intent.setClass(mContext, ActivityAudioPlayer.class);
                mContext.startActivity(intent);
            }
            // PDF
            else if (4 == category) {
                // 打开PDF文档
                openPDFDocument(mediaId, imagePath);
            }
            // 图片
            else if (3 == category) {
                // The single image path is passed with image_type 1 to the gesture pager.
                Intent intent = new Intent(mContext, MPSGestureImagePager.class);
                intent.putExtra("image_path", imagePath);
                intent.putExtra("image_type", 1);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * 打开PDF文档
     */
    private void openPDFDocument(final String mediaId, final String fileUrl) {
        if (null != mContext && !mContext.isFinishing()) {
            // An empty URL or an empty media ID stops here, before any cache lookup or request.
            if (GeneralTools.isAnyEmpty(fileUrl, mediaId)) {
                PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
            } else {
                // 从本地取manlist
                String manlistContent = PDFOpenHelper.getManlistContent(mContext, mediaId);

                // 本地没有manlist
                if (GeneralTools.isEmpty(manlistContent)) {
                    // 网络不通
                    if (!GeneralTools.isNetworkConnected()) {
                        PDFOpenHelper.showDialog(mContext, R.string.common_network_disable);
                    }
                    // 网络正常
                    else {
                        // The wait dialog is shown only on this network path; the cached-manifest
                        // branch opens without it.
                        mDialog.show();
                        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A non-null response is saved under the media ID before opening.
                                // The next open of the same media then takes the cached branch
                                // with no request. A null response leaves the dialog showing and
                                // hands over to download, whose callbacks dismiss it.
                                if (null != response) {
                                    mDialog.dismiss();
                                    // 本地保存manlist数据
                                    PDFOpenHelper.saveManlistContent(mContext, mediaId,
                                            response.toString());
                                    PDFManlist manifest = GeneralTools.convertJsonToObject(
                                            response.toString(), PDFManlist.class);
                                    PDFParams params = new PDFParams(fileUrl, manifest, null,
                                            false, mediaId, false, false);
                                    PDFOpenHelper.openDocument(mContext, params, false, null,
                                            PDFConfig.Direct.None);
                                }
                                // 最后下载整个PDF
                                else {
                                    download(fileUrl);
                                }
                            }
                        };
                        Response.ErrorListener error = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A 401 or 403 shows the token-expired alert and ends here without
                                // downloading. Any other status, or an error with no network
                                // response, falls through to download.
                                if (null != error && null != error.networkResponse) {
                                    mDialog.dismiss();
                                    int statusCode = error.networkResponse.statusCode;
                                    if (statusCode == 401 || statusCode == 403) {
                                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                                mContext);
                                        return;
                                    }
                                }
                                // 最后下载整个PDF
                                download(fileUrl);
                            }
                        };
                        // The manifest URL is the file URL with ".manlist" appended, so
                        // ".../a.pdf" becomes ".../a.pdf.manlist".
                        mRequestHelper.getJSONObject4Get(fileUrl + ".manlist",
                                180000, true, success, error);
                    }
                }
                // 本地存在manlist数据
                else {
                    // The cached text is parsed the same way as a fresh response, so both paths
                    // build the same PDFParams for the same media.
                    PDFManlist manifest = GeneralTools.convertJsonToObject(manlistContent,
                            PDFManlist.class);
                    PDFParams params = new PDFParams(fileUrl, manifest, null, false, mediaId, false,
                            false);
                    PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
                }
            }
        }
    }

    /**
     * 下载整个PDF
     * 
     * @param fileUrl
     *            PDF地址
     */
    protected void download(final String fileUrl) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissal comes before the Activity check, so the dialog closes even when the
                // Activity has finished meanwhile.
                mDialog.dismiss();
                if (null != mContext && !mContext.isFinishing() && null != response) {
                    try {
                        // A parse that returns null opens nothing, and any exception is printed
                        // and swallowed, so the user sees no message in either case.
                        PDFGkp pdfGkp = GeneralTools.convertJsonToObject(response.toString(),
                                PDFGkp.class);
                        if (null != pdfGkp) {
                            Intent intent = new Intent(mContext, MPSPDFImgPager.class);
                            intent.putExtra("pdf_gkp", pdfGkp);
                            intent.putExtra("pdf_update_ratio_flag", false);
                            mContext.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors map to messages: 401 or 403 shows the token-expired alert, 404 shows the
                // missing-parameters dialog, and any other status or an error with no network
                // response shows the invalid-URL dialog.
                mDialog.dismiss();
                if (null != mContext && !mContext.isFinishing()) {
                    if (null != error && null != error.networkResponse) {
                        int statusCode = error.networkResponse.statusCode;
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
            }
        };
        // The document is requested at the file URL plus ".gkp", and the boolean flag is false
        // here where the manifest request passes true.
        mRequestHelper.getJSONObject4Get(fileUrl + ".gkp",
                180000, false, success, error);
    }
}
