/*
 * Supplies the cells of a draggable media grid. Each map entry's IMAGE_KEY holds either an Integer
 * drawable id, for fixed trailing cells, or a MobileTaskEditEntity wrapping an SDCardChildBean.
 * Image items take their thumbnail from GKThumbUtils, either at once or through a listener. Type 1
 * items decode a stored thumbnail file, and every non-zero type shows a video marker. The
 * DragGridBaseAdapter methods reorder, hide and remove entries directly in the list passed to the
 * constructor.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.MobileTaskEditEntity;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.GKThumbUtils;

import ralrano.core.component.draggridview.DragGridBaseAdapter;
import ralrano.core.component.draggridview.DragGridView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 添加媒体拖动操作适配器
 *
 */
public class MobileTaskImageDragAdapter extends BaseAdapter implements DragGridBaseAdapter {

    /**
     * The list passed in is kept as is, so reordering and removal here are visible to whoever else
     * holds it.
     */
    private List<HashMap<String, Object>> mList;
    private LayoutInflater mInflater;
    private DragGridView mDragGridView;
    /**
     * Defaults to 0, so the first media cell shows the selection background until this is set. The
     * setter does not redraw the grid.
     */
    private int mCurrentSelectedPosition;
    /**
     * Applies only to non-fixed cells. Like the selection, a change appears only when the grid
     * next calls getView.
     */
    private boolean mShowDeleteIcon;

    /**
     * -1 equals no valid index, so every cell is visible until setHideItem picks one.
     */
    private int mHidePosition = AdapterView.INVALID_POSITION;
    public static final String IMAGE_KEY = "item_image";


    public MobileTaskImageDragAdapter(Context mContext, List<HashMap<String, Object>> list, DragGridView gridView) {
        super();
        mList = list;
        mDragGridView = gridView;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setShowDeleteIcon(boolean visible) {
        mShowDeleteIcon = visible;
    }


    public boolean getShowDelelteIcon() {
        return mShowDeleteIcon;
    }

    public void setCurrentSelectedPosition(int mCurrentSelectedPosition) {
        this.mCurrentSelectedPosition = mCurrentSelectedPosition;
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int i) {
        return mList.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // convertView is ignored and each call inflates a new view, so visibility set on one cell,
        // such as the hidden state, never leaks into a recycled cell.
        View view = mInflater.inflate(R.layout.mobiletask_image_edit_item, null);
        final ImageView dragImage = (ImageView) view.findViewById(R.id.plan_edit_item_image);
        ImageView deleteImage = (ImageView) view.findViewById(R.id.plan_edit_item_delete);
        // Overlay marker that is shown only for non-image media.
        ImageView videoImage = (ImageView) view.findViewById(R.id.video_img);

        boolean isLocalRes = false;

        // For 6 items, Last makes only index 5 a fixed cell and LastTwo makes indexes 4 and 5
        // fixed. Other modes treat every cell as media.
        if (mDragGridView.getDisableItems() == DragGridView.DisableItems.Last) {
            isLocalRes = (position == mList.size() - 1);//最后一张图片为本地资源
        } else if (mDragGridView.getDisableItems() == DragGridView.DisableItems.LastTwo) {
            isLocalRes = (position == (mList.size() - 1) || position == (mList.size() - 2));//最后两张为本地资源
        }
        if (isLocalRes) {
            // The cast requires fixed cells to hold an Integer drawable id.
            dragImage.setImageResource((Integer) mList.get(position).get(IMAGE_KEY));
            deleteImage.setVisibility(View.GONE);
            videoImage.setVisibility(View.GONE);
            dragImage.setBackgroundColor(Color.parseColor("#FFFFFF"));

        } else {

            if (mShowDeleteIcon) {
                deleteImage.setVisibility(View.VISIBLE);
            } else {
                deleteImage.setVisibility(View.GONE);
            }
            // Non-fixed entries must hold a MobileTaskEditEntity, whose SDCardChildBean supplies
            // the type and file paths.
            MobileTaskEditEntity editEntity = (MobileTaskEditEntity) mList.get(position).get(IMAGE_KEY);
            SDCardChildBean childBean = editEntity.getSdcardChildBean();
            // Type 0 hides the marker; every other type shows it.
            if(childBean.getType()==0){
                videoImage.setVisibility(View.GONE);
            }else{
                videoImage.setVisibility(View.VISIBLE);
            }
            if (childBean.getType() == 0) {
                // Asks for a 150x150 image thumbnail. The listener sets the bitmap on this call's
                // view when the load completes later, and a non-null immediate result is set just
                // below.
                GKThumbUtils.ThumbEntity thumbEntity = GKThumbUtils.getInstance().getThumbnail(GKThumbUtils.ThumbType.Image, childBean.getRealPath(), 150, 150, new GKThumbUtils.OnThumbLoadListener() {
                    @Override
                    public void onThumbLoad(GKThumbUtils.ThumbEntity entity, String path) {
                        if (entity != null) {
                            dragImage.setImageBitmap(entity.getBitmap());
                        }
                    }
                });
                if (thumbEntity != null) dragImage.setImageBitmap(thumbEntity.getBitmap());

            }else if(childBean.getType()==1){
                // The thumbnail file is decoded without scaling on each getView. decodeFile
                // returns null for a missing or unreadable file, which leaves the cell blank. A
                // type other than 0 or 1 sets no bitmap at all but still shows the video marker.
                dragImage.setImageBitmap( BitmapFactory.decodeFile(childBean.getThumbPath()));
            }
            // 选中位置的背景
            if (position == mCurrentSelectedPosition) {
                // The selected cell uses a drawable background instead of the plain white used
                // elsewhere.
                dragImage.setBackgroundResource(R.drawable.v4_mobiletask_picture_select_bg);
            } else {
                dragImage.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        if (position == mHidePosition) {
            view.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // The item is carried to its target by adjacent swaps. With [A,B,C,D], old 3 and new 0,
        // the swaps (3,2), (2,1) and (1,0) give [D,A,B,C], and temp D is rewritten at 0. The grid
        // is not notified here.
        HashMap<String, Object> temp = mList.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(mList, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(mList, i, i - 1);
            }
        }
        mList.set(newPosition, temp);

    }

    /**
     * Triggers a full redraw, so any pending selection or delete-icon change takes effect at the
     * same time. INVALID_POSITION unhides all cells.
     */
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(int removePosition) {
        // Items after the removed index move up one, and under Last mode whatever ends up last is
        // drawn as the fixed cell. An out-of-range index makes List.remove throw.
        mList.remove(removePosition);
        notifyDataSetChanged();
    }

    @Override
    public int getItemsCount() {
        return mList.size();
    }

}
