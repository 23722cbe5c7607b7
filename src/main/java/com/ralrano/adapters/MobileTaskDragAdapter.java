/*
 * Supplies the cells of a draggable grid of media items. Each item is a map whose IMAGE_KEY entry
 * holds either an Integer drawable id, for the fixed trailing cells, or an SDCardChildBean. The
 * grid's disable-items mode decides whether the last one or the last two positions are fixed
 * cells. Non-fixed cells get a thumbnail from ThumbnailTools, which may return a bitmap at once or
 * deliver one later through a callback. The DragGridBaseAdapter methods reorder, hide and remove
 * entries in the shared list.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.ThumbnailTools;

import ralrano.core.component.draggridview.DragGridBaseAdapter;
import ralrano.core.component.draggridview.DragGridView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 移动任务拖动操作适配器
 *
 */
public class MobileTaskDragAdapter extends BaseAdapter implements DragGridBaseAdapter {

    /**
     * This is the caller's own list object, not a copy, so reorderItems and removeItem change the
     * order and contents the caller sees.
     */
    private List<HashMap<String, Object>> mList;
    private LayoutInflater mInflater;
    /**
     * Read on every getView for its disable-items mode, which decides which trailing positions are
     * drawn as fixed resource cells.
     */
    private DragGridView mDragGridView;
    /**
     * Starts at 0, so position 0 gets the grey background until this is set. Setting it does not
     * redraw the grid; the change shows only on the next getView pass.
     */
    private int mCurrentSelectedPosition;
    private boolean mShowDeleteIcon;

    /**
     * INVALID_POSITION (-1) matches no index, so no cell is hidden until setHideItem is called.
     */
    private int mHidePosition = AdapterView.INVALID_POSITION;
    /**
     * Map key for each item's image: an Integer resource id for fixed cells, an SDCardChildBean
     * for all others.
     */
    public static final String IMAGE_KEY = "item_image";


    public MobileTaskDragAdapter(Context mContext, List<HashMap<String, Object>> list, DragGridView gridView) {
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
        // A fresh view is inflated on every call and convertView is ignored. Because of this, the
        // INVISIBLE state set for a hidden position never carries over to another position.
        View view = mInflater.inflate(R.layout.plantask_edit_item, null);
        final ImageView dragImage = (ImageView) view.findViewById(R.id.plan_edit_item_image);
        ImageView deleteImage = (ImageView) view.findViewById(R.id.plan_edit_item_delete);

        boolean isLocalRes = false;

        // With a list of 5, Last marks only position 4 as fixed and LastTwo marks positions 3 and
        // 4. Any other mode leaves every cell as a media item.
        if (mDragGridView.getDisableItems() == DragGridView.DisableItems.Last) {
            isLocalRes = (position == mList.size() - 1);//最后一张图片为本地资源
        } else if (mDragGridView.getDisableItems() == DragGridView.DisableItems.LastTwo) {
            isLocalRes = (position == (mList.size() - 1) || position == (mList.size() - 2));//最后两张为本地资源
        }
        if (isLocalRes) {
            // Fixed cells must store an Integer here, otherwise the cast throws
            // ClassCastException.
            dragImage.setImageResource((Integer) mList.get(position).get(IMAGE_KEY));
            deleteImage.setVisibility(View.GONE);
            dragImage.setBackgroundColor(Color.parseColor("#FFFFFF"));

        } else {

            if (mShowDeleteIcon) {
                deleteImage.setVisibility(View.VISIBLE);
            } else {
                deleteImage.setVisibility(View.GONE);
            }
            // Type 0 is loaded as an image thumbnail and every other type as a video thumbnail.
            SDCardChildBean childBean = (SDCardChildBean) mList.get(position).get(IMAGE_KEY);
            ThumbnailTools.ThumbnailType type;
            if (childBean.getType() == 0) {
                type = ThumbnailTools.ThumbnailType.Image;
            } else {
                type = ThumbnailTools.ThumbnailType.Video;
            }
            // Asks for a 150x150 thumbnail. A non-null immediate result is shown right away, and
            // the callback sets the image again on this call's view when a later load finishes.
            Bitmap thumbBitmap = ThumbnailTools.getInstance().loadImageThumbnail(type, childBean.getRealPath(), 150, 150, new ThumbnailTools.LoadThumbnailCallBack() {
                @Override
                public void onLoad(Bitmap bitmap, String path) {
                    if (bitmap != null) dragImage.setImageBitmap(bitmap);
                }
            });
            if (thumbBitmap != null) dragImage.setImageBitmap(thumbBitmap);
            // 选中位置的背景颜色
            if (position == mCurrentSelectedPosition) {
                dragImage.setBackgroundColor(Color.parseColor("#d9d9d9"));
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
        // Moves the item by bubbling it one slot at a time. With [A,B,C,D], old 1 and new 3, the
        // swaps (1,2) and (2,3) give [A,C,D,B], and temp B is then written at 3. Equal positions
        // leave the list unchanged. This method does not notify the grid.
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
     * Redraws the grid, which also applies any selection or delete-icon change made since the last
     * draw. Passing INVALID_POSITION shows every cell again.
     */
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(int removePosition) {
        // Later items shift down by one, so under Last mode the new final entry becomes the fixed
        // cell. The index must be within 0..size-1, or List.remove throws.
        mList.remove(removePosition);
        notifyDataSetChanged();
    }

    @Override
    public int getItemsCount() {
        return mList.size();
    }

}
