/*
 * Lists local mp4 videos or JPEG and PNG pictures in a grid and returns the one tapped. onCreate
 * picks the mode from "isVideo" and checks the storage card. Without a card it shows an alert that
 * closes the screen; with a card it starts LoadResourceTask, which queries the media store off the
 * UI thread and then fills mResources for the adapter. A tap checks that the file still exists
 * before returning it. Thumbnails are loaded through ThumbnailTools, and each cell keeps its path
 * so a late result is not drawn into a reused cell.
 */
package com.ralrano.model.exam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.GKSDCardUtils;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.ThumbnailTools;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 选择本地资源: lists the local videos ("isVideo" true) or pictures, newest first, and returns
 * the one tapped as an SDCardChildBean under "video" or "image" (RESULT_OK). Back returns
 * RESULT_CANCELED.
 */
public class MPSSelectLocalResourcePager extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Fixed from the intent in onCreate. It selects the query, the title, the result key and the
     * bean type.
     */
    private boolean mIsVideo;
    private View mBackBtn;
    private GridView mGridView;
    private TextView mEmptyView;
    private LocalResourceAdapter mAdapter;
    private MPSWaitDialog mWaitDialog;
    /**
     * Filled only in onPostExecute on the UI thread; the adapter reads this same list.
     */
    private final List<SDCardChildBean> mResources = new ArrayList<SDCardChildBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_local_resorce_page);

        // Defaults to false, so without the extra the page lists pictures.
        mIsVideo = getIntent().getBooleanExtra("isVideo", false);
        mWaitDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, null);

        mBackBtn = findViewById(R.id.select_local_back_btn);
        TextView title = (TextView) findViewById(R.id.select_local_title);
        mGridView = (GridView) findViewById(R.id.select_local_grid);
        mEmptyView = (TextView) findViewById(R.id.select_local_empty);

        title.setText(mIsVideo ? ralrano.core.R.string.super_create_video_file : ralrano.core.R.string.image_select);
        mBackBtn.setOnClickListener(this);
        mAdapter = new LocalResourceAdapter(this, mResources);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        // Without a storage card no query runs, and confirming the alert closes the screen.
        if (!GKSDCardUtils.isSDCardAvailable()) {
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.sdcard_unmount);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                    new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dlg) {
                            dlg.dismiss();
                            finish();
                        }
                    });
            builder.create().show();
        } else {
            new LoadResourceTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (!GKUtils.isFastDoubleClick() && v == mBackBtn) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        SDCardChildBean bean = mResources.get(position);
        // The file may have been deleted since the list was read, so it is checked at tap time.
        if (!new File(bean.getRealPath()).exists()) {
            GeneralTools.showToast(this, ralrano.core.R.string.mps_qa_pic_not_exist);
            return;
        }
        Intent intent = new Intent();
        // The key follows the mode: "video" for videos and "image" for pictures.
        intent.putExtra(mIsVideo ? "video" : "image", bean);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the media store off the UI thread: mp4 videos, or JPEG/PNG pictures.
     */
    class LoadResourceTask extends AsyncTask<Void, Void, List<SDCardChildBean>> {

        @Override
        protected void onPreExecute() {
            mWaitDialog.show();
        }

        @Override
        protected List<SDCardChildBean> doInBackground(Void... params) {
            List<SDCardChildBean> result = new ArrayList<SDCardChildBean>();
            Cursor cursor;
            if (mIsVideo) {
                // Sorted by DATE_MODIFIED descending, so the newest files come first.
                cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                        null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            } else {
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[] { "image/jpeg", "image/png" },
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            }
            // A null cursor yields an empty list, which shows the empty view.
            if (cursor == null) {
                return result;
            }
            try {
                // The DATA column holds the file path; this throws if the column is missing.
                int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                while (cursor.moveToNext()) {
                    String realPath = cursor.getString(dataIndex);
                    if (GeneralTools.isEmpty(realPath)) {
                        continue;
                    }
                    // Only mp4 is uploaded and played back as an answer video.
                    if (mIsVideo && !realPath.toLowerCase(Locale.getDefault()).endsWith(".mp4")) {
                        continue;
                    }
                    File file = new File(realPath);
                    SDCardChildBean bean = new SDCardChildBean();
                    // Type 1 marks a video and 0 a picture; the adapter uses the same values for
                    // the play mark and the thumbnail kind.
                    bean.setType(mIsVideo ? 1 : 0);
                    bean.setRealPath(realPath);
                    // Only the parent folder's name is kept, and it is "" for a file with no
                    // parent.
                    bean.setFolder(file.getParentFile() == null ? "" : file.getParentFile().getName());
                    result.add(bean);
                }
            } finally {
                // Closed in finally so an exception while reading still releases the cursor.
                cursor.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<SDCardChildBean> result) {
            if (mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
            // Replaces rather than appends, so the list always matches one full scan.
            mResources.clear();
            mResources.addAll(result);
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(mResources.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One cell per file: its thumbnail, a play mark on videos and the file name.
     */
    static class LocalResourceAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final List<SDCardChildBean> mList;

        LocalResourceAdapter(Context context, List<SDCardChildBean> list) {
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public SDCardChildBean getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.select_pictures_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.select_picture_image);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.select_picture_play);
                holder.name = (TextView) convertView.findViewById(R.id.select_picture_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SDCardChildBean bean = getItem(position);
            final String path = bean.getRealPath();
            // Records which file this cell shows now, so the callback can tell whether the cell
            // has been reused.
            holder.path = path;
            holder.name.setText(new File(path).getName());
            holder.playIcon.setVisibility(bean.getType() == 1 ? View.VISIBLE : View.GONE);
            ThumbnailTools.ThumbnailType type = bean.getType() == 1
                    ? ThumbnailTools.ThumbnailType.Video : ThumbnailTools.ThumbnailType.Image;
            // Asks for a 120x120 thumbnail. A bitmap that is already available is returned at
            // once; otherwise the callback may deliver it later.
            Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(type, path, 120, 120,
                    new ThumbnailTools.LoadThumbnailCallBack() {
                        @Override
                        public void onLoad(Bitmap bitmap, String loadedPath) {
                            // The cell may have been recycled for another file meanwhile.
                            if (bitmap != null && path.equals(holder.path)) {
                                holder.image.setImageBitmap(bitmap);
                            }
                        }
                    });
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
            } else {
                // Shows the error image until the callback supplies a thumbnail, if one comes at
                // all.
                holder.image.setImageResource(R.drawable.display_image_onerror);
            }
            return convertView;
        }

        static class ViewHolder {
            ImageView image;
            ImageView playIcon;
            TextView name;
            String path;
        }
    }
}
