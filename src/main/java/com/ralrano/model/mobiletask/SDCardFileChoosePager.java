/*
 * Full-screen picker that collects local JPEG and PNG images and mp4 videos from the MediaStore,
 * groups them by parent folder name and returns the user's choice to its caller. onCreate reads
 * the max_select and auto_callback extras and starts GetGroupDataThread, which queries in the
 * background and fills the folder grid. Tapping a folder swaps in the child grid with a fresh
 * SDCardChildAdapter, whose listener writes that folder's selected beans and positions into two
 * maps keyed by folder name. The adapter reads those maps back to restore checks and to cap picks,
 * and finishing packs every folder's beans into the selected_media result, either from the
 * complete button or automatically.
 */
package com.ralrano.model.mobiletask;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSDCardSelectChanged;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.modules.SDCardGroupBean;
import com.ralrano.utils.GKSDCardUtils;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.ThumbnailTools;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SDCardFileChoosePager extends BaseActivity implements View.OnClickListener {
    
    private TextView mCompleteBtn;
    private ImageView mBackBtn;
    private GridView mGroupGridView;
    private GridView mChildGridView;
    private ContentResolver mResolver;
    /**
     * Maps folder name to its selected beans; summed for the limit and flattened into the result.
     */
    private HashMap<String, List<SDCardChildBean>> mHasSelectItems;
    /**
     * Maps folder name to its selected positions, read by SDCardChildAdapter to restore checks
     * when the folder is reopened.
     */
    private HashMap<String, List<Integer>> mHasSelectItemsPos;
    private int mMaxCount; //设置最大选择单位
    /**
     * When true, reaching the maximum within the current folder returns the result at once,
     * without the complete button.
     */
    private boolean mAutoCallback;
    private SDCardGroupAdapter mGroupAdapter;
    private SDCardChildAdapter mChildAdapter;
    private MPSWaitDialog mWaitDialog;
    
    /**
     * Total picks across all folders, checked by SDCardChildAdapter before each new pick; it needs
     * initViews to have created the map. Folders holding 2 and 3 beans give 5.
     */
    public int getHasSelectCount() {
        int result = 0;
        Iterator<Map.Entry<String, List<SDCardChildBean>>> it = 
                mHasSelectItems.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<SDCardChildBean>> entry = 
                    (Map.Entry<String, List<SDCardChildBean>>) it.next();
            List<SDCardChildBean> value = entry.getValue();
            result += value.size();
            
        }
        return result;
    }
    
    /**
     * Null for a folder whose selection never changed.
     */
    public List<Integer> getHasSelectItemsPos(String folder) {
        return mHasSelectItemsPos.get(folder);
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plantask_files_choose);
        
        // initViews must run first, since it creates the maps, resolver and wait dialog that
        // initGroupList's task uses.
        initViews();
        initGroupList();
    }
    
    protected void initViews() {
        mWaitDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, null);
        mResolver = this.getContentResolver();
        // The default of 0 makes every selection attempt fail the adapter's limit check.
        mMaxCount = getIntent().getIntExtra("max_select",0);
        mAutoCallback = getIntent().getBooleanExtra("auto_callback", false);
        mBackBtn = (ImageView) findViewById(R.id.choose_back_btn);
        mCompleteBtn = (TextView) findViewById(R.id.choose_finish_btn);
        mBackBtn.setOnClickListener(this);
        mCompleteBtn.setOnClickListener(this);
        
        // Both maps must exist before any adapter does, because adapters query them from their
        // constructors and click handlers.
        mHasSelectItems = new HashMap<String, List<SDCardChildBean>>();
        mHasSelectItemsPos = new HashMap<String, List<Integer>>();
        
        mGroupGridView = (GridView) findViewById(R.id.sdcard_group_grid);
        mChildGridView = (GridView) findViewById(R.id.sdcard_child_grid);
        mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SDCardGroupBean groupBean = 
                        (SDCardGroupBean) parent.getItemAtPosition(position);
                List<SDCardChildBean> childDatas = groupBean.getChilds();
                // Each folder click builds a new adapter, so checked state survives only through
                // what the listener stored in the maps.
                mChildAdapter =
                        new SDCardChildAdapter(SDCardFileChoosePager.this, mMaxCount, 
                                groupBean.getFolder(), childDatas, 
                                new OnSDCardSelectChanged() {
                    
                    @Override
                    public void onSelectChanged(String folder,
                            List<Integer> selectItemsPos,
                            List<SDCardChildBean> selectItems) {
                        // Reflects only the current folder's selection, even when other folders
                        // hold picks.
                        if(selectItems != null && selectItems.size() > 0) {
                            mCompleteBtn.setEnabled(true);
                        } else {
                            mCompleteBtn.setEnabled(false);
                        }
                        // Compares the folder's own count, not the total. With max_select 3 and
                        // auto_callback on, a third pick in one folder ends the activity, while 2
                        // here plus 1 elsewhere does not.
                        if(mAutoCallback && mMaxCount == selectItems.size()) {
                            mHasSelectItems.put(folder, selectItems);
                            if (mHasSelectItems != null
                                    && mHasSelectItems.size() > 0) {
                                // Flattens every folder, so earlier picks in other folders are
                                // returned too.
                                List<SDCardChildBean> selectList = getChildListEntity(mHasSelectItems);
                                Intent intent = new Intent();
                                intent.putParcelableArrayListExtra("selected_media",
                                        (ArrayList<? extends Parcelable>) selectList);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            
                        } else {
                            // Positions are stored so the next adapter for this folder can restore
                            // its checks; the auto path skips this because the activity finishes.
                            mHasSelectItems.put(folder, selectItems);
                            mHasSelectItemsPos.put(folder, selectItemsPos);
                        }
                    }
                });
                mChildGridView.setAdapter(mChildAdapter);
                // These visibilities are the state that onBackPressed and the back button test to
                // choose between returning to folders and finishing.
                mChildGridView.setVisibility(View.VISIBLE);
                mGroupGridView.setVisibility(View.GONE);
            }
        });
    }
    
    protected void initGroupList() {
        
        //sdcard is unavailable
        if(!GKSDCardUtils.isSDCardAvailable()) {
            // Without storage the only way out is the confirm button, which also closes the
            // activity.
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
        }else {
            // Media loading runs off the UI thread while the wait dialog is shown.
            new GetGroupDataThread().execute();
        }
    }
    
    /**
     * Builds one group per map entry with the folder name, child count and child list; group order
     * follows HashMap iteration, not scan order.
     */
    protected List<SDCardGroupBean> getGroupListEntity(
            HashMap<String, List<SDCardChildBean>> childs) {

        List<SDCardGroupBean> parentList = new ArrayList<SDCardGroupBean>();

        Iterator<Map.Entry<String, List<SDCardChildBean>>> it = 
                childs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<SDCardChildBean>> entry = 
                    (Map.Entry<String, List<SDCardChildBean>>) it.next();
            SDCardGroupBean parentBean = new SDCardGroupBean();
            String key = entry.getKey();
            List<SDCardChildBean> value = entry.getValue();

            parentBean.setFolder(key);
            parentBean.setSize(value.size());
            parentBean.setChilds(value);
            parentList.add(parentBean);
        }
        
        return parentList;
    }
    
    /**
     * Joins each folder's beans into one ArrayList, which the callers' cast to ArrayList depends
     * on; order within a folder is kept.
     */
    protected List<SDCardChildBean> getChildListEntity(
            HashMap<String, List<SDCardChildBean>> childs) {
        List<SDCardChildBean> childList = new ArrayList<SDCardChildBean>();
        Iterator<Map.Entry<String, List<SDCardChildBean>>> it = 
                childs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<SDCardChildBean>> entry = 
                    (Map.Entry<String, List<SDCardChildBean>>) it.next();
            List<SDCardChildBean> value = entry.getValue();
            childList.addAll(value);
        }
        
        return childList;
    }
    
    class GetGroupDataThread extends AsyncTask<Void, Void, HashMap<String, List<SDCardChildBean>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mWaitDialog != null) {
                mWaitDialog.show();
            }
        }

        @Override
        protected HashMap<String, List<SDCardChildBean>> doInBackground(Void... params) {
            HashMap<String, List<SDCardChildBean>> mGruopMap =
                    new HashMap<String, List<SDCardChildBean>>();
            // Images are limited to the JPEG and PNG mime types and sorted by modification date,
            // ascending since no direction is given.
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor imageCursor = mResolver.query(imageUri, 
                    null, MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=?", new String[] {
                            "image/jpeg", "image/png"
                    }, MediaStore.Images.Media.DATE_MODIFIED);
            // A null cursor only skips images; videos are still queried.
            if(imageCursor != null) {
                while (imageCursor.moveToNext()) {
                    String realPath = imageCursor.getString(imageCursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    if(GeneralTools.isEmpty(realPath)) {
                        continue;
                    }
                    // Only the parent directory's name is the key, so same-named directories in
                    // different places merge: a/Camera/x.jpg and b/Camera/y.jpg both land under
                    // Camera.
                    String folder = new File(realPath).getParentFile().getName();
                    SDCardChildBean bean = new SDCardChildBean();
                    bean.setFolder(folder);
                    bean.setType(0);
                    bean.setRealPath(realPath);
                    if(!mGruopMap.containsKey(folder)) {
                        List<SDCardChildBean> childList = new ArrayList<SDCardChildBean>();
                        childList.add(bean);
                        mGruopMap.put(folder, childList);
                    }else {
                        mGruopMap.get(folder).add(bean);
                    }

                }
                imageCursor.close();
            }
            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // Videos are queried with no filter or order and narrowed by path below.
            Cursor videoCursor = mResolver.query(videoUri, null, null, null, null);
            if (videoCursor != null) {
                while (videoCursor.moveToNext()) {
                     String realPath = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                     if(GeneralTools.isEmpty(realPath)) {
                         continue;
                     }
                     
                     // only mp4 videos are listed
                     if(realPath.toLowerCase(Locale.getDefault()).endsWith(".mp4")) {
                         String folder = new File(realPath).getParentFile().getName();
                         SDCardChildBean bean = new SDCardChildBean();
                         bean.setFolder(folder);
                         bean.setType(1);
                         bean.setRealPath(realPath);
                         
                         // For each listed video, a 480x360 frame is extracted and saved under the
                         // video's file name on this background thread, and its saved path is
                         // stored on the bean.
                         Bitmap bitmap = ThumbnailTools.getInstance().getVideoThumbnail(realPath, 480, 360);
                         String thumbPath = ThumbnailTools.getInstance().saveBitmap(bitmap, new File(realPath).getName());
                         bean.setThumbPath(thumbPath);
                         
                         if(!mGruopMap.containsKey(folder)) {
                             List<SDCardChildBean> childList = new ArrayList<SDCardChildBean>();
                             childList.add(bean);
                             mGruopMap.put(folder, childList);
                         }else {
                             mGruopMap.get(folder).add(bean);
                             
                         }

                     }
                }
                videoCursor.close();
            }
            // A folder holding both images and videos has one list, with its images first.
            return mGruopMap;
        }
        
        @Override
        protected void onPostExecute(HashMap<String, List<SDCardChildBean>> result) {
            super.onPostExecute(result);
            if(mWaitDialog != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
            // An empty result leaves the group grid without an adapter, so the screen stays blank.
            if(result != null && result.size() > 0) {
                List<SDCardGroupBean> groupDatas = getGroupListEntity(result);
                mGroupAdapter = new SDCardGroupAdapter(SDCardFileChoosePager.this, groupDatas);
                mGroupGridView.setAdapter(mGroupAdapter);

            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back steps from a folder's contents to the folder grid before it leaves the activity.
        if(mChildGridView.getVisibility() == View.VISIBLE) {
            mGroupGridView.setVisibility(View.VISIBLE);
            mChildGridView.setVisibility(View.GONE);
        }else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons share the fast-double-click guard.
        if(!GKUtils.isFastDoubleClick()) {
            if(v == mBackBtn) {
                if(mChildGridView.getVisibility() == View.VISIBLE) {
                    mGroupGridView.setVisibility(View.VISIBLE);
                    mChildGridView.setVisibility(View.GONE);
                }else {
                    finish();
                }
            }else if (v == mCompleteBtn) {
                // Passes once any folder has an entry; an entry emptied by unchecking still counts
                // here but adds no beans.
                if (mHasSelectItems != null
                        && mHasSelectItems.size() > 0) {
                    List<SDCardChildBean> selectList = getChildListEntity(mHasSelectItems);
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("selected_media",
                            (ArrayList<? extends Parcelable>) selectList);
                    // The caller receives the beans in the selected_media extra together with
                    // RESULT_OK.
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        }
    }
}
