/*
 * Binds collected-course entries to rows showing a title, cover image, progress text and a check
 * mark. The check mark appears only in edit mode, which callers switch through
 * notifyDataSetChanged(boolean); the plain notifyDataSetChanged keeps the current mode. Rows are
 * recycled through a ViewHolder stored in each view's tag.
 */
package com.ralrano.model.openclass;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SBCollectEntity;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

public class SBCollectListAdapter extends ArrayAdapter<SBCollectEntity.CollectResults>{
    
    private Context mContext;
    
    private boolean isEdit;
    
    /**
     * The resource id is 0 because getView inflates its own layout instead of relying on
     * ArrayAdapter's default view.
     */
    public SBCollectListAdapter(Context context, List<SBCollectEntity.CollectResults> datas) {
        super(context, 0, datas);
        isEdit = false;
        mContext = context;
    }
    
    public void notifyDataSetChanged(boolean isEdit){
        this.isEdit = isEdit;
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SBCollectEntity.CollectResults item = getItem(position);
        
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are cached in the holder.
        if(null == convertView){
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.sb_collect_list_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.course = (TextView) convertView.findViewById(R.id.tv_course);
            holder.headPhoto = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.img_check = (ImageView) convertView.findViewById(R.id.img_check);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Any exception while binding is printed and the row is still returned, possibly only
        // partly filled.
        try {
            holder.title.setText(item.getName());
            
            String cover = item.getBigCover();
            // An empty cover clears the image so a recycled row does not keep the previous entry's
            // picture.
            if(!GeneralTools.isEmpty(cover)&&!"null".endsWith(cover))
                MPSImageLoader.showHttpImageNotAnim(cover, holder.headPhoto);
            else
                holder.headPhoto.setImageDrawable(null);
            
            SBCollectEntity.SectionInfo section_info = item.getSectionInfo();
            int all_ratio = section_info.getAll_ratio(),last_ratio = section_info.getLast_ratio(),order = section_info.getLast_order();
            // Both ratios zero reads as not started; both at 95 or more reads as finished; only
            // the last section at 95 or more gives a finished-chapter text, otherwise ongoing; for
            // example all 40, last 97 and order 2 shows chapter 3 finished, since order is
            // zero-based.
            if(all_ratio==0&&last_ratio==0){
                holder.course.setText(ralrano.core.R.string.sb_task_ongoing);
            }else if(all_ratio>=95&&last_ratio>=95){
                holder.course.setText(ralrano.core.R.string.sb_task_finish);
            }else if(last_ratio>=95){
                holder.course.setText(mContext.getString(ralrano.core.R.string.sb_task_finish_chapter, order+1));
            }else{
                holder.course.setText(mContext.getString(ralrano.core.R.string.sb_task_ongoing_chapter, order+1));
            }
            
            // Both branches set the image, because a recycled row would otherwise show the
            // previous entry's check state.
            if(item.getIsCheck()){
                holder.img_check.setImageResource(R.drawable.v4_sb_check_true);
            }else{
                holder.img_check.setImageResource(R.drawable.v4_sb_check_false);
            }
            
            // Visibility is likewise set every time, so switching edit mode and notifying updates
            // all visible rows.
            if(isEdit){
                holder.img_check.setVisibility(View.VISIBLE);
            }else{
                holder.img_check.setVisibility(View.GONE);
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return convertView;
    }

    private class ViewHolder {
        ImageView headPhoto,img_check;
        TextView title,course;
    }
    
}
