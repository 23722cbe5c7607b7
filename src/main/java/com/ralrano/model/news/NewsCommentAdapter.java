package com.ralrano.model.news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * 资讯评论列表adapter
 * <p>
 * One row per comment object of GET news/comment/?news=: the commenter's icon and name (from
 * "user_info": real name, else account name), the date of "create_time" and the "comment" text.
 * The list is shared with MPSNewsCommentPager, which changes it and then calls
 * notifyDataSetChanged.
 */
public class NewsCommentAdapter extends BaseAdapter {

    private MPSNewsCommentPager mContext;
    private LayoutInflater mInflater;
    private List<JSONObject> mDatas;

    public NewsCommentAdapter(MPSNewsCommentPager context, List<JSONObject> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.act_notice_comment_items, parent, false);
            holder.userIcon = (RoundedImageView) convertView.findViewById(R.id.user_icon);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A "results" entry that is not an object is kept as null by the pager.
        JSONObject jsonObj = getItem(position);
        if (jsonObj == null) {
            jsonObj = new JSONObject();
        }

        String userName = "";
        String iconUrl = null;
        JSONObject userInfo = jsonObj.optJSONObject("user_info");
        if (userInfo != null) {
            String realName = userInfo.optString("real_name");
            if (GeneralTools.isEmpty(realName) || "null".equals(realName)) {
                userName = userInfo.optString("account_name");
            } else {
                userName = realName;
            }
            iconUrl = userInfo.optString("icon");
        }
        holder.userName.setText(userName);

        // The default icon is set for an empty address too, so a recycled row never keeps the
        // previous commenter's picture.
        if (GeneralTools.isEmpty(iconUrl) || "null".equals(iconUrl)) {
            iconUrl = null;
        }
        MPSImageLoader.showHttpImageNotAnim(iconUrl, holder.userIcon, R.drawable.user_default_icon);

        holder.time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("create_time")));

        String comment = jsonObj.optString("comment");
        holder.content.setText("null".equals(comment) ? "" : comment);

        return convertView;
    }

    static class ViewHolder {
        RoundedImageView userIcon;
        TextView userName;
        TextView time;
        TextView content;
    }
}
