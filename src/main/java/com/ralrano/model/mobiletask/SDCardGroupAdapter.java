/*
 * Binds each folder group to a grid cell showing the folder name, its item count and a thumbnail
 * of its first child. The thumbnail follows the same pattern as the child grid: a bitmap returned
 * at once by ThumbnailTools, or a placeholder that a path-tagged callback fills in later if the
 * view still shows that group.
 */
package com.ralrano.model.mobiletask;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.modules.SDCardGroupBean;
import com.ralrano.utils.ThumbnailTools;

import java.util.List;

public class SDCardGroupAdapter extends ArrayAdapter<SDCardGroupBean>{
    
    /**
     * Inflates the cell layout in getView.
     */
    protected LayoutInflater mInflater;

    public SDCardGroupAdapter(Context context,  List<SDCardGroupBean> list) {
        super(context, 0, list);
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SDCardGroupBean bean = getItem(position);
        ViewHolder viewHolder;
        if(convertView == null) {
            viewHolder  = new ViewHolder();
            
            convertView = mInflater.inflate(R.layout.sdcard_group_item, null);
            viewHolder.topImage =
                    (ImageView) convertView.findViewById(R.id.sdcard_topimage);
            viewHolder.count = 
                    (TextView) convertView.findViewById(R.id.sdcard_count);
            viewHolder.title = 
                    (TextView) convertView.findViewById(R.id.sdcard_title);
            
            convertView.setTag(viewHolder);
        }else {
            viewHolder  = (ViewHolder) convertView.getTag();
        }

        // Concatenation turns the count into text; passing the int directly would be read as a
        // string resource id.
        viewHolder.count.setText("" + bean.getSize());
        viewHolder.title.setText(bean.getFolder());
        
        final ViewHolder holder  = viewHolder;
        
        Bitmap bitmap = null;
        // Every group the chooser builds starts from a list with at least one bean, so index 0
        // exists; a group with an empty list would throw here.
        SDCardChildBean childBean = bean.getChilds().get(0);
        int type = childBean.getType();
        final String realPath = childBean.getRealPath();
        // Tagging before loading lets the callback tell whether this view still shows the same
        // group.
        viewHolder.topImage.setTag(realPath);
        
        // Type 0 loads an image thumbnail and 1 a video thumbnail; any other type keeps the
        // placeholder.
        if(type == 0) {
            bitmap = ThumbnailTools.getInstance().loadImageThumbnail(
                    ThumbnailTools.ThumbnailType.Image, realPath, 120, 120,
                    new ThumbnailTools.LoadThumbnailCallBack() {
                        
                        // A recycled view may receive a thumbnail for an older position; only a
                        // non-null bitmap for the path it still shows replaces the current image.
                        @Override
                        public void onLoad(Bitmap bitmap, String path) {
                            if(bitmap != null && realPath.equals(holder.topImage.getTag())) {
                                holder.topImage.setImageBitmap(bitmap);
                            }
                        }
                    });
        }else if(type == 1) {
            bitmap = ThumbnailTools.getInstance().loadImageThumbnail(
                    ThumbnailTools.ThumbnailType.Video, realPath, 120, 120,
                    new ThumbnailTools.LoadThumbnailCallBack() {
                        
                        @Override
                        public void onLoad(Bitmap bitmap, String path) {
                            if(bitmap != null && realPath.equals(holder.topImage.getTag())) {
                                holder.topImage.setImageBitmap(bitmap);
                            }
                        }
                    });
        }

        // Null means no bitmap is ready yet, so the error drawable shows until a callback supplies
        // one.
        if(bitmap != null) {
            viewHolder.topImage.setImageBitmap(bitmap);
        }else {
            viewHolder.topImage
                    .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.display_image_onerror);
        }

        return convertView;
    }
    
    /**
     * Holds the cell's views in the convertView tag so recycled cells skip the lookups.
     */
    static class ViewHolder {
        public TextView title, count;
        public ImageView topImage;

    }
}
