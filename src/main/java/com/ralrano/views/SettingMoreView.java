/*
 * Settings page with a back button, two clear-data actions behind confirmation dialogs, a switch
 * for the "can_download" preference and a label showing external storage space. The constructors
 * inflate the layout and wire the listeners. onClick sends taps to a listener or to a dialog. The
 * confirmed dialog actions do their file and preference deletions directly inside the button
 * callback.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.Preferences;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.UISwitchButton;

import java.io.File;
import java.text.DecimalFormat;

public class SettingMoreView extends RelativeLayout implements View.OnClickListener {
    public static final String TAG = SettingMoreView.class.getSimpleName();

    private ImageView mTitleLeftBtn;
    private TextView mTitleCenterText;
    private Context mContext;
    private RelativeLayout mInvitePasswordArea;
    private TextView mClearDownloadBtn;
    private TextView mClearCacheBtn;
    private TextView mSdcardStroage;
    private UISwitchButton m2G3GSwitchBtn;

    /**
     * Optional back handler; while it is null, tapping the title's left button does nothing.
     */
    private OnMoreComponentClickListener mListener;
    public void setOnMoreComponentClickListener(OnMoreComponentClickListener listener) {
        mListener = listener;
    }

    public SettingMoreView(Context context) {
        this(context, null);
    }

    public SettingMoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so inflation and wiring run once however the view is
     * created, including inflation from XML through the two-argument constructor.
     */
    public SettingMoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponents(context);
    }

    private void initComponents(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this RelativeLayout,
        // which is why the findViewById calls below can be made on this view.
        inflater.inflate(R.layout.v4_setting_more, this, true);

        mContext = context;

        mTitleLeftBtn = (ImageView)findViewById(R.id.setting_more_title_leftbtn);
        mTitleCenterText = (TextView)findViewById(R.id.setting_more_title_centertext);

        mInvitePasswordArea = (RelativeLayout)findViewById(R.id.setting_invite_psd_layout);
        mClearDownloadBtn = (TextView)findViewById(R.id.setting_clear_download_layout);
        mClearCacheBtn = (TextView)findViewById(R.id.setting_clear_cache_layout);
        mSdcardStroage = (TextView)findViewById(R.id.setting_sdcard_stroage);
        m2G3GSwitchBtn = (UISwitchButton) findViewById(R.id.setting_2g3g_download_switch);

        mTitleLeftBtn.setOnClickListener(this);
        mInvitePasswordArea.setOnClickListener(this);
        mClearDownloadBtn.setOnClickListener(this);
        mClearCacheBtn.setOnClickListener(this);
        mTitleCenterText.setText(ralrano.core.R.string.setting_system);

        // The stored flag is applied before the change listener is attached, so restoring it does
        // not write the value back; a missing key reads as off.
        boolean downableable = Preferences.getBoolean("can_download", false);
        m2G3GSwitchBtn.setChecked(downableable);

        m2G3GSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean("can_download", isChecked);
            }
        });

        // Storage text is computed only at construction and is not refreshed after a clear.
        setSdcardStroageInfo();


    }

    @Override
    public void onClick(View v) {
        // Ignores a tap that GKUtils reports as too soon after the previous one, so a quick double
        // tap cannot open two confirmation dialogs.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }

        if (v == mTitleLeftBtn) {
            if (mListener != null) {
                mListener.onBackClick();
            }
        } else if (v == mInvitePasswordArea) {
            // the invite password area currently has no action
        } else if (v == mClearDownloadBtn) {
            showClearDownloadDialog();
        } else if (v == mClearCacheBtn) {
            showClearCacheDialog();
        }
    }

    private void showClearDownloadDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.setting_clear_download_worn);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        // The dialog closes first, and the deletions then run inside this
                        // callback.
                        dialog.dismiss();
                        try {
                            String MEDIA_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/media/";
                            File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH);
                            // The boolean from each deleteDir call is ignored, so a failure in the
                            // media directory still lets both PDF directories and the progress
                            // preferences be cleared.
                            deleteDir(file);

                            File pdfFile =  new File(Environment.getExternalStorageDirectory(), "gikoo/pdf_cache/");
                            deleteDir(pdfFile);

                            String PDF_SAVE_PATH2 = "Android/data/" + AppConfig.getPackage() + "/files/pdf/";
                            File pdfFile2 =  new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH2);
                            deleteDir(pdfFile2);

                            SharedPreferences progressPref = mContext.getSharedPreferences("media_progress.pref", 0);
                            progressPref.edit().clear().commit();

                        } catch (Exception e) {
                            // Any exception stops the remaining steps and is only printed.
                            e.printStackTrace();
                        }
                    }
                });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
                new MPSAlertInterface.NegativeClickListener() {
                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        MPSAlert2BDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cache clearing deletes the whole external gikoo tree, which holds the gikoo/pdf_cache path
     * that the download clear also removes, then wipes two preference files.
     */
    private void showClearCacheDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.setting_clear_cache_worn);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        try {
                            delete(getFile());

                            SharedPreferences vodPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                            // Removes every key in the app's default SharedPreferences, not only
                            // cache entries.
                            vodPref.edit().clear().commit();

                            SharedPreferences progressPref = mContext.getSharedPreferences("media_progress.pref", 0);
                            progressPref.edit().clear().commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
                new MPSAlertInterface.NegativeClickListener() {
                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        MPSAlert2BDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes depth first: children go before their directory so the directory is empty when its
     * own delete runs. Individual failures are ignored, and a path that does not exist matches
     * neither branch and is left alone.
     */
    public void delete(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {

            File[] childFile = file.listFiles();
            // listFiles returns null when the directory cannot be listed; then, as when it is
            // empty, only the directory itself is deleted.
            if (childFile == null || childFile.length == 0) {

                file.delete();
                return;
            }
            for (File f : childFile) {
                delete(f);
            }
            file.delete();
        }
    }

    /**
     * Only builds the path; it checks neither that storage is mounted nor that the directory
     * exists.
     */
    public File getFile(){
        File sdCard = Environment.getExternalStorageDirectory();   // 获得SD卡的路径
        String rootPath = sdCard.getPath()+"/gikoo";

        File file = new File(rootPath);
        return file;
    }

    /**
     * Unlike delete, this stops at the first child that fails and returns false, leaving the
     * remaining entries. A missing path skips the loop and returns the result of delete on it,
     * which is false.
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
        // 目录此时为空，可以删除
        return dir.delete();
    }

    /**
     * With a block size of 4096 and 1,000,000 blocks, the total is 4,096,000,000 / 1024³ ≈ 3.81,
     * which the "#0.0" pattern formats as "3.8".
     */
    private void setSdcardStroageInfo() {

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File filePath = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(filePath.getPath());
            long blockSize = stat.getBlockSize();
            // Making totalBlocks a float makes the next line multiply in float rather than long.
            float totalBlocks = stat.getBlockCount();
            float totalGbSize = blockSize * totalBlocks / 1024.0f / 1024.0f / 1024.0f;
            DecimalFormat df = new DecimalFormat("#0.0");
            String totalGbSizeStr = df.format(totalGbSize);

            long availableBlocks = stat.getAvailableBlocks();

            // This is the available space, not the used space, e.g. 2.9 GB free shows as "2.9".
            String usedTotalGbSizeStr = df.format(blockSize * availableBlocks / 1024.0f / 1024.0f / 1024.0f);

            // Produces text such as "2.9G/3.8G": available space first, then total.
            mSdcardStroage.setText( usedTotalGbSizeStr + "G/" + totalGbSizeStr + "G");
        } else {
            // No sizes are read when external storage is not mounted.
            mSdcardStroage.setText(ralrano.core.R.string.sd_unmount);
        }
    }

    /**
     * Gets only the back tap; the clear actions are handled inside the view.
     */
    public interface OnMoreComponentClickListener {
        void onBackClick();
    }
}
