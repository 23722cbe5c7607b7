/*
 * Renders finished mobile task records: the submitter's name, an avatar or initial, a cover image,
 * the creation date as month and day, and a star rating. Rows come from JSONParser.FinishTask
 * objects and reuse a holder. Each bind resets every view, including switching avatar visibility,
 * so recycled rows show no data from earlier items. isEnabled returns true for every position, so
 * all rows accept clicks.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONParser;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;
import java.util.Locale;

public class SuperFinishedMobileTaskRecordAdapter extends ArrayAdapter<JSONParser.FinishTask> {

    /**
     * Obtained once from the system service in the constructor and used for every new row.
     */
    private LayoutInflater mInflater;

    public SuperFinishedMobileTaskRecordAdapter(Context context, List<JSONParser.FinishTask> objects) {
        // getView inflates its own rows, so the layout id passed here is not used to draw them.
        super(context, R.layout.v4_item_mobiletask_finished, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONParser.FinishTask task = this.getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.v4_item_mobiletask_finished, null);

            holder.userIcon = (RoundedImageView) convertView.findViewById(R.id.richtask_usericon);
            holder.userIcon2 = (TextView) convertView.findViewById(R.id.richtask_usericon_default);
            holder.username = (TextView) convertView.findViewById(R.id.richtask_username);
            holder.createDate = (TextView) convertView.findViewById(R.id.richtask_date);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.task_ratingbar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (task != null) {

            String accountName = task.user_info1account_name;
            String realName = task.user_info1real_name;
            // Prefers the real name and falls back to the account name when the real name is empty
            // or the text "null".
            final String username = (GeneralTools.isEmpty(realName) || "null".equals(realName)) ? accountName : realName;

            String userIcon = task.user_info1icon;

            holder.username.setText(username);

            if (!GeneralTools.isEmpty(userIcon) && !"null".equals(userIcon)) {

                holder.userIcon2.setVisibility(View.GONE);
                holder.userIcon.setVisibility(View.VISIBLE);

                //初始化头像
                MPSImageLoader.showHttpImage(userIcon, holder.userIcon, 45, 45);
            } else {
                holder.userIcon2.setVisibility(View.VISIBLE);
                holder.userIcon.setVisibility(View.GONE);

                //展示默认头像
                String headString = GeneralTools.isEmpty(username) ? "" : ("" + username.charAt(0)).toUpperCase(Locale.getDefault());
                holder.userIcon2.setText(headString);
            }

            // The cover is only loaded when present; otherwise it is cleared, so a recycled row
            // does not keep the previous image.
            if (!TextUtils.isEmpty(task.big_cover) && !"null".equals(task.big_cover)) { // 多媒体
                MPSImageLoader.showHttpImage(task.big_cover, holder.cover, 120, 120);
            } else {
                holder.cover.setImageDrawable(null);
            }
            
            //时间、评分设置 
            holder.createDate.setText(task.create_time.split("\\s+")[0].substring(task.create_time.indexOf("-") + 1));
            // scored must be numeric text; Float.parseFloat throws on anything else.
            holder.ratingBar.setRating(Float.parseFloat(task.scored));
        }
        return convertView;
    }

    private class ViewHolder {
        RoundedImageView userIcon;
        TextView userIcon2;
        TextView username;
        TextView createDate;
        ImageView cover;
        RatingBar ratingBar;
    }
}
