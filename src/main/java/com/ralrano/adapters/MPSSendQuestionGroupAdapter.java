/*
 * Lists groups held as JSONObjects, each row showing the group's name and a checkbox image, and
 * keeps a list of selected group ids. clickPosition toggles an id in that list and redraws,
 * getView picks the selected or normal image by whether the row's "id" is in the list, and
 * isSelectedAtPosition answers the same membership question for callers.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 发起答疑的接收者适配器
 */
public class MPSSendQuestionGroupAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;

    /**
     * Ids of selected groups, matched with equals; clickPosition never adds an id that is already
     * present, so each id appears at most once.
     */
    private List<String> mSelectedItems = new ArrayList<String>();

    public MPSSendQuestionGroupAdapter(Context context, List<JSONObject> groups) {
        super(context, 0, groups);
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final JSONObject jsonObj = getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.v4_send_question_group_item, null);
            holder.check = (ImageView) convertView.findViewById(R.id.group_check);
            holder.name = (TextView) convertView.findViewById(R.id.group_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (null != jsonObj) {

            // 组群名称
            String name = jsonObj.optString("name");
            // A missing or literal "null" name leaves the TextView unchanged, so a recycled row
            // keeps the text it showed before.
            if (!GeneralTools.isEmpty(name) && !"null".equals(name)) {
                holder.name.setText(name);
            }

            // 是否已经添加
            String userId = jsonObj.optString("id");
            // The check image is set in both branches because convertView may have been drawn for
            // another group.
            if (mSelectedItems.contains(userId)) {
                holder.check.setImageResource(R.drawable.ic_v4_super_cb_selected);
            } else {
                holder.check.setImageResource(R.drawable.ic_v4_super_cb_normal);
            }
        }

        return convertView;
    }

    // 点击更新数据
    public void clickPosition(String groupId) {

        try {
            // A second click with the same id removes it again; notifyDataSetChanged makes getView
            // redraw every visible check image from the updated list.
            if (mSelectedItems.contains(groupId)) {
                mSelectedItems.remove(groupId);
            } else {
                mSelectedItems.add(groupId);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 判断该组是否已被选中
    public boolean isSelectedAtPosition(String groupId) {
        if (mSelectedItems.contains(groupId)) {
            return true;
        } else {
            return false;
        }
    }

    final class ViewHolder {
        ImageView check;
        TextView name;
    }

}
