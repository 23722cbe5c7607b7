/*
 * Backs the photo and video grid for one folder and tracks which of its positions are selected.
 * The constructor casts its context to SDCardFileChoosePager and seeds its selection state from
 * the positions that activity stored for the folder, so reopening a folder restores its checks.
 * Each cell shows a thumbnail returned at once, or a placeholder that an asynchronous callback
 * replaces later. Tapping a thumbnail toggles its selection through notifySelectChange, which
 * updates the position list and the flag map and reports the folder's whole selection back to the
 * activity, whose total count caps further picks.
 */
package com.ralrano.model.mobiletask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.OnSDCardSelectChanged;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.ThumbnailTools;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SDCardChildAdapter extends ArrayAdapter<SDCardChildBean> {

    private Context mContext;
    /**
     * Upper bound on selections, compared against the activity's total across all folders, not
     * just this one.
     */
    private int mMax;
    private LayoutInflater mInflater;
    private OnSDCardSelectChanged mChangeListener;
    /**
     * The same list handed to the superclass; every position in the selection state indexes into
     * it.
     */
    private List<SDCardChildBean> list;
    /**
     * Positions currently checked, which drive the checkbox state in getView. When the activity
     * had a stored list for the folder, this is that same list object, so adds and removes here
     * also change the activity's entry until the activity replaces it.
     */
    private List<Integer> mHasSelectedPos;
    /**
     * Maps position to selected flag; unchecked positions stay as false entries rather than being
     * removed, so readers must filter on the value.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();

    public SDCardChildAdapter(
                              Context context, int maxSelect, String folder, List<SDCardChildBean> list,
                              OnSDCardSelectChanged changeListener) {
        // Resource id 0 is never inflated because getView is overridden and inflates its own
        // layout.
        super(context, 0, list);
        this.mContext = context;
        this.mMax = maxSelect;
        this.list = list;
        this.mChangeListener = changeListener;
        this.mInflater = LayoutInflater.from(context);
        // The context must be the chooser activity, or this cast throws ClassCastException.
        mHasSelectedPos = 
                ((SDCardFileChoosePager) mContext).getHasSelectItemsPos(folder); //获得暂存的选择项信息
        // The activity returns null for a folder with no recorded change, such as one opened for
        // the first time.
        if(mHasSelectedPos == null) {
            mHasSelectedPos = new ArrayList<Integer>();
        }
        for (Integer pos : mHasSelectedPos) {
            mSelectMap.put(pos, true);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SDCardChildBean bean = getItem(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sdcard_child_item, null);
            viewHolder.childImage = (ImageView) convertView.findViewById(R.id.sdcard_child_image);
            viewHolder.overLay = convertView.findViewById(R.id.sdcard_child_overlay);
            viewHolder.childCB = (CheckBox) convertView.findViewById(R.id.sdcard_child_checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        final ViewHolder holder  = viewHolder;
        
        Bitmap bitmap = null;
        int type = bean.getType();
        final String realPath = bean.getRealPath();
        // Tagging the view with its path lets a callback that arrives after the view was recycled
        // see the mismatch and leave the image alone.
        viewHolder.childImage.setTag(realPath);
        // Type 0 marks an image and 1 an mp4 video, as the chooser assigns them; any other type
        // skips loading and keeps the placeholder.
        if(type == 0) {
            bitmap = ThumbnailTools.getInstance().loadImageThumbnail(
                    ThumbnailTools.ThumbnailType.Image, realPath, 120, 120,
                    new ThumbnailTools.LoadThumbnailCallBack() {
                        
                        @Override
                        public void onLoad(Bitmap bitmap, String path) {
                            // A late callback may land on a holder already recycled for another
                            // position; only a non-null bitmap for the holder's current item
                            // replaces the placeholder.
                            if(bitmap != null && realPath != null
                                    && realPath.equals(holder.childImage.getTag())) {
                                holder.childImage.setImageBitmap(bitmap);
                            }
                        }
                    });
        }else if(type == 1) {
            bitmap = ThumbnailTools.getInstance().loadImageThumbnail(
                    ThumbnailTools.ThumbnailType.Video, realPath, 120, 120,
                    new ThumbnailTools.LoadThumbnailCallBack() {
                        
                        @Override
                        public void onLoad(Bitmap bitmap, String path) {
                            if(bitmap != null && realPath != null
                                    && realPath.equals(holder.childImage.getTag())) {
                                holder.childImage.setImageBitmap(bitmap);
                            }
                        }
                    });
        }

        // A non-null return means the thumbnail was ready at once; otherwise the error drawable
        // stands in until onLoad supplies a bitmap, if it ever does.
        if(bitmap != null) {
            viewHolder.childImage.setImageBitmap(bitmap);
        }else {
            viewHolder.childImage
                    .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.display_image_onerror);
        }
        
        // Applied on every bind because a recycled view may still carry the previous position's
        // check and overlay.
        if(mHasSelectedPos != null && mHasSelectedPos.contains(position)) {
            viewHolder.childCB.setChecked(true);
            viewHolder.overLay.setVisibility(View.VISIBLE);
        }else {
            viewHolder.childCB.setChecked(false);
            viewHolder.overLay.setVisibility(View.GONE);
        }
        
        // Taps go to the image, and the checkbox only mirrors state; isFastDoubleClick drops rapid
        // repeats.
        viewHolder.childImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!GKUtils.isFastDoubleClick()) {
                    if(holder.childCB.isChecked()){
                        notifySelectChange(holder.childCB, bean.getFolder(), position, false);
                        holder.overLay.setVisibility(View.GONE);
                    } else {
                        // The count spans every folder the activity has recorded. With max 9, 6
                        // picks elsewhere and 3 here, 9 >= 9, so a fourth pick here only shows the
                        // toast; with max_select left at its default 0, every pick is refused.
                        int hasSelectCount = ((SDCardFileChoosePager) mContext).getHasSelectCount();
                        if(hasSelectCount >=  mMax) { //最多图片
                            String tips = String.format(mContext
                                    .getString(ralrano.core.R.string.plantask_select_pic_max), mMax);
                            Toast.makeText(mContext, tips, Toast.LENGTH_SHORT).show();
                        }else {
                            notifySelectChange(holder.childCB, bean.getFolder(), position, true);
                            holder.overLay.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        return convertView;
    }
    
    /**
     * The list and map are updated before the listener runs, so the snapshots it receives already
     * include this change.
     */
    private void notifySelectChange(CheckBox cb, String folder, int position, boolean isChecked) {
        if(isChecked) {
            addAnimation(cb); //add checkbox animation
            mHasSelectedPos.add(position);
        } else {
            // Boxing selects remove(Object); remove(int) would drop whatever entry sits at that
            // index instead.
            mHasSelectedPos.remove(Integer.valueOf(position));
        }
        cb.setChecked(isChecked);
        mSelectMap.put(position, isChecked);
        if(mChangeListener != null) {
            // Both lists are rebuilt from mSelectMap, so they are new lists in HashMap iteration
            // order, not in selection or position order.
            mChangeListener.onSelectChanged(folder, getSelectItemsPos(), getSelectItems());
        }
    }

    private void addAnimation(View view) {
        // The checkbox grows from half size up to 1.3 and settles back at 1.0, with the same
        // keyframes on both axes.
        float[] vaules = new float[] { 0.5F, 0.6F, 0.7F, 0.8F, 0.9F, 1.0F, 1.1F, 1.2F, 1.3F,
                1.25F, 1.2F, 1.15F, 1.1F, 1.0F };
        AnimatorSet set = new AnimatorSet();
        set.playTogether(new Animator[] {
                ObjectAnimator.ofFloat(view, "scaleX", vaules),
                ObjectAnimator.ofFloat(view, "scaleY", vaules)
        });
        // All 14 keyframes play within 150 ms.
        set.setDuration(150);
        set.start();
    }

    /**
     * Returns the bean for every position flagged true, or an empty list, never null, when nothing
     * is selected.
     */
    public List<SDCardChildBean> getSelectItems() {
        List<SDCardChildBean> result = new ArrayList<SDCardChildBean>();
        Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Boolean> entry = (Map.Entry<Integer, Boolean>) it.next();
            if(entry.getValue()) {
                result.add(list.get(entry.getKey()));
            }
        }
        
        return result;
    }
    
    public List<Integer> getSelectItemsPos() {
        List<Integer> result = new ArrayList<Integer>();
        Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Boolean> entry = (Map.Entry<Integer, Boolean>) it.next();
            if(entry.getValue()) {
                result.add(entry.getKey());
            }
        }
        
        return result;
    }

    /**
     * Keeps the cell's child views in the convertView tag so rebinding skips findViewById.
     */
    static class ViewHolder {
        public CheckBox childCB;
        public View overLay;
        public ImageView childImage;

    }

}
