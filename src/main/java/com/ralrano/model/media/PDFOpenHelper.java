/*
 * Opens one segment of a segmented PDF in the MPSPDFPager viewer, keeping each downloaded segment
 * on external storage only in encrypted form. openDocument picks the segment name from the params'
 * manlist. If an encrypted copy exists it goes straight to decryption; otherwise it downloads the
 * file and encrypts it with EncryptListener, which then hands the cipher file to DecryptListener.
 * DecryptListener starts the viewer with the clear file, can finish the calling activity with a
 * slide animation, and calls the OpenedListener. Manlist text is cached per pdfId in one
 * preferences file, and reading positions are read per base URL from another.
 */
package com.ralrano.model.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.ralrano.download.DownloadManager;
import com.ralrano.download.DownloadService;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKSDCardUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.conceal.GKEncyptUtils;
import ralrano.core.conceal.GKEncyptUtils.GKEncryptListener;

import java.io.File;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.ebookdroid.ui.viewer.PDFConfig.Direct;

public class PDFOpenHelper {

    /**
     * Appended to a base URL to form the preference keys for the cached segment index and page, so
     * base URL "book1" gives "book1_suffix_index" and "book1_suffix_page".
     */
    public static final String SUFFIX_INDEX = "_suffix_index";
    public static final String SUFFIX_PAGE = "_suffix_page";
    /**
     * Shared by every call and reassigned on each download, so it holds the manager fetched by the
     * most recent openDocument that needed a download.
     */
    private static DownloadManager mDownloadManager;
    /**
     * Relative to the external storage root; downloaded clear files sit here under the segment
     * name, and encrypted copies under that name with the encryption prefix.
     */
    public static final String PDF_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/pdf/";

    /**
     * Passes no OpenedListener, which means the cached segment index and page are restored before
     * the file is looked up.
     */
    public static synchronized void openDocument(Context context, PDFParams params, boolean closeBaseContext, Activity shouldCloseActicity, Direct slide) {
        openDocument(context, params, closeBaseContext, shouldCloseActicity, slide, null);
    }

    /**
     * The class lock covers only the lookup and the start of the download, because the download
     * and crypto callbacks run later. The listener also acts as a switch: when it is null, the
     * saved position replaces whatever segment index and page params carried.
     */
    public static synchronized void openDocument(final Context context, final PDFParams params, final boolean closeBaseContext, final Activity shouldCloseActicity, final Direct slide, final OpenedListener listener) {
        /** 获取缓存的段落等信息 */
        if (listener == null) {
            // Absent keys default to 0, so a first open starts at segment 0, page 0.
            SharedPreferences preference = context.getSharedPreferences("pdf_cache.pref", Context.MODE_PRIVATE);
            int cacheIndex = preference.getInt(params.getBaseUrl() + SUFFIX_INDEX, 0);
            int cachePage = preference.getInt(params.getBaseUrl() + SUFFIX_PAGE, 0);
            params.setSegmentIndex(cacheIndex);
            params.setSegmentPage(cachePage);
            /** 滑动方向默认NONE */
            PDFConfig.currentSlideMode = Direct.None;
        }

        /** 判断加密文件是否存在 */
        String name = null;
        // Any failure here, such as a null manlist or detail or an index out of range, is only
        // logged and leaves name null.
        try {
            name = params.getManlist().getDetail().get(params.getSegmentIndex());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The cached copy is looked up under the prefix GKEncyptUtils gives it plus the segment name; if
        // the name lookup above failed, name is null and the path ends in the literal text "null",
        // so no real file matches.
        File hasEncryptedFile = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH + GKEncyptUtils.ENCRYPT_PREFIX + name);
        // An existing encrypted copy skips the network entirely; the SD card check below applies
        // only to the download path.
        if (hasEncryptedFile.exists()) {
            DecryptListener decryptListener = new DecryptListener(context, params, closeBaseContext, shouldCloseActicity, slide, listener);
            GKEncyptUtils.decrypt(hasEncryptedFile, decryptListener);
        } else {
            if (!GKSDCardUtils.isSDCardAvailable()) {
                showDialog(context, R.string.pdf_sdcard_disable);
            } else {
                /** 加密文件不存在，需要下载-加密-解密，并显示Loading对话框 */
                String host = params.getManlist().getPre();
                // The manager is fetched from DownloadService on each download rather than reused
                // from an earlier call.
                mDownloadManager = DownloadService.getDownloadManager(context);
                // The wait dialog stays up until the download reports success or failure, and it
                // is dismissed in either callback.
                final MPSWaitDialog dialog = new MPSWaitDialog(context, R.string.pdf_dialog_loading, false, null);
                dialog.show();
                try {
                    /** 下载文件 */
                    final File target = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH + name);
                    // A leftover clear file from an earlier download is removed so the new
                    // download writes a fresh file.
                    if (target.exists()) {
                        target.delete();
                    }
                    // The URL is the manlist prefix, a slash and the segment name, so prefix "h"
                    // and name "s1.pdf" give "h/s1.pdf".
                    mDownloadManager.addNewDownload(host + "/" + name, name, //
                            target.getAbsolutePath(), //
                            true, // 如果文件存在，断点续传
                            false, // 如果网络请求之前已经获取了文件名（ContentDisposition中），重命名
                            new RequestCallBack<File>() {

                                @Override
                                public void onSuccess(ResponseInfo<File> responseInfo) {
                                    try {
                                        /** 加密-解密流程 */
                                        dialog.dismiss();
                                        EncryptListener encryptListener = new EncryptListener(context, params, closeBaseContext, shouldCloseActicity, slide, listener);
                                        // Encryption runs on the freshly downloaded clear file,
                                        // and EncryptListener then decrypts the result, so the
                                        // viewer is opened with the file that decryption reports,
                                        // not with target.
                                        GKEncyptUtils.encypt(target, encryptListener);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(HttpException error, String msg) {
                                    try {
                                        dialog.dismiss();
                                        // Removing the saved manlist text for this pdfId makes
                                        // getManlistContent return null for it until
                                        // saveManlistContent runs again.
                                        removeSavedManlistContent(context, params.getPdfId());
                                        showDialog(context, R.string.pdf_download_failed);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onLoading(long total, long current, boolean isUploading) {
                                    super.onLoading(total, current, isUploading);
                                }
                            });
                } catch (DbException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * ToPrevious slides the new screen in from the left and the old one out to the right, and
     * ToNext does the reverse; any other direction finishes with the default transition. Errors
     * are logged, not thrown.
     */
    private static synchronized void closeBaseActivity(Direct direct, Activity activity) {
        try {
            if (direct == Direct.ToPrevious) {
                activity.overridePendingTransition(com.galnotec.phone.lenovo.los.R.anim.pdf_slide_left_in, com.galnotec.phone.lenovo.los.R.anim.pdf_slide_right_out);
            } else if (direct == Direct.ToNext) {
                activity.overridePendingTransition(com.galnotec.phone.lenovo.los.R.anim.pdf_slide_right_in, com.galnotec.phone.lenovo.los.R.anim.pdf_slide_left_out);
            }
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key joins the app package and pdfId, so package "p" and pdfId "42" give "p.42"; the
     * save, get and remove methods build the same key and so address the same entry. commit writes
     * synchronously.
     */
    public static void saveManlistContent(Context context, String pdfId, String manlistContent) {
        SharedPreferences preference = context.getSharedPreferences("pdf_manlist.pref", Context.MODE_PRIVATE);
        String key = AppConfig.getPackage() + "." + pdfId;
        preference.edit().putString(key, manlistContent).commit();
    }

    public static String getManlistContent(Context context, String pdfId) {
        SharedPreferences preference = context.getSharedPreferences("pdf_manlist.pref", Context.MODE_PRIVATE);
        String key = AppConfig.getPackage() + "." + pdfId;
        // Returns null when nothing is saved for this pdfId.
        return preference.getString(key, null);
    }

    public static void removeSavedManlistContent(Context context, String pdfId) {
        SharedPreferences preference = context.getSharedPreferences("pdf_manlist.pref", Context.MODE_PRIVATE);
        String key = AppConfig.getPackage() + "." + pdfId;
        preference.edit().remove(key).commit();
    }

    /**
     * Shows a single-button alert with the general title, where the confirm button only dismisses
     * it.
     */
    public static void showDialog(Context context, int msgId) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(msgId);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the same dialog as the resource-id overload, but with literal message text.
     */
    public static void showDialog(Context context, String message) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(message);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Holds the open arguments across the asynchronous encryption step. Only completion acts, by
     * chaining into DecryptListener with the same arguments; onStart and onError do nothing.
     */
    static class EncryptListener implements GKEncryptListener {

        private Context context;
        private PDFParams params;
        private boolean closeBaseContext;
        private Activity shouldCloseActicity;
        private Direct direct;
        private OpenedListener listener;

        public EncryptListener(Context context, PDFParams params, boolean closeBaseContext, Activity shouldCloseActicity, Direct direct, OpenedListener openListener) {
            this.context = context;
            this.params = params;
            this.closeBaseContext = closeBaseContext;
            this.shouldCloseActicity = shouldCloseActicity;
            this.direct = direct;
            this.listener = openListener;
        }

        @Override
        public void onStart(File cipherFile) {

        }

        @Override
        public void onCompleted(File cipherFile) {
            DecryptListener decryptListener = new DecryptListener(context, params, closeBaseContext, shouldCloseActicity, direct, listener);
            GKEncyptUtils.decrypt(cipherFile, decryptListener);
        }

        @Override
        public void onError(String error) {

        }

    }

    /**
     * Final step for both the cached path and the freshly downloaded path, holding the same open
     * arguments until decryption completes.
     */
    static class DecryptListener implements GKEncryptListener {

        private Context context;
        private PDFParams params;
        private boolean closeBaseContext;
        private Activity shouldCloseActicity;
        private Direct direct;
        private OpenedListener listener;

        public DecryptListener(Context context, PDFParams params, boolean closeBaseContext, Activity shouldCloseActicity, Direct direct, OpenedListener openListener) {
            this.context = context;
            this.params = params;
            this.closeBaseContext = closeBaseContext;
            this.shouldCloseActicity = shouldCloseActicity;
            this.direct = direct;
            this.listener = openListener;
        }

        @Override
        public void onStart(File clearFile) {

        }

        @Override
        public void onCompleted(File clearFile) {
            // The clear file travels as the intent data URI, and the params go serialized as the
            // "pdf_params" extra; the viewer class is set explicitly.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(clearFile));
            intent.setClass(context, MPSPDFPager.class);
            intent.putExtra("pdf_params", params);
            context.startActivity(intent);
            // 如果需要，关闭上一个Activity
            if (closeBaseContext && shouldCloseActicity != null) {
                closeBaseActivity(direct, shouldCloseActicity);
            }
            /** 通知监听者，已经打开解密文件 */
            if (listener != null) {
                listener.opened();
            }
        }

        @Override
        public void onError(String error) {
        }
    }

    /**
     * Callback for callers that pass one; passing it also skips restoring the cached position in
     * openDocument.
     */
    public interface OpenedListener {

        public void opened();
    }

}
