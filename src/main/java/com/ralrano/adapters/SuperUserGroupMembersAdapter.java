/*
 * Shows group members in a swipe-enabled list, with each item read as a JSONObject. getView
 * inflates a row only when no recycled view is given, moves the row's content into a
 * SwipeMenuLayout with a delete menu, and caches the views in a ViewHolder stored as the row's
 * tag. Each bind fills in the name, initial, phone, group names and admin badge. A delete tap
 * passes the row position to the listener set through the setter. The parent must be a
 * SwipeMenuListView and the context an Activity, because getView casts both.
 */
package com.ralrano.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.SwipeListeners;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;

import ralrano.core.component.RoundedImageView;
import ralrano.core.swipemenulistview.SwipeMenuLayout;
import ralrano.core.swipemenulistview.SwipeMenuListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * T is not checked, but getView casts every item to JSONObject, so lists of any other type throw
 * ClassCastException when a row is bound.
 */
public class SuperUserGroupMembersAdapter<T> extends BaseAdapter {
    private Context mContext;
    private List<T> adapterData;

    public SuperUserGroupMembersAdapter(Context context, List<T> adapterData) {
        // A null list is rejected here so getCount and getItem never need null checks; the
        // caller's list reference is kept as is.
        if (adapterData == null) {
            throw new IllegalArgumentException();
        }

        this.mContext = context;
        this.adapterData = adapterData;
    }

    @Override
    public int getCount() {
        return this.adapterData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The parent's close and open interpolators animate each row's swipe menu.
        SwipeMenuListView listView = (SwipeMenuListView) parent;
        final ViewHolder holder;
        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.v4_item_user_group_members, null);
            holder = new ViewHolder();
            holder.headImv = (RoundedImageView) convertView.findViewById(R.id.head_bt);
            holder.headSexName = (TextView) convertView.findViewById(R.id.head_sex_name_tv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.phoneTv = (TextView) convertView.findViewById(R.id.phone_tv);
            holder.groupTv = (TextView) convertView.findViewById(R.id.group_tv);
            holder.adminTv = (TextView) convertView.findViewById(R.id.admin_tv);

            View menuView = layoutInflater.inflate(R.layout.v4_item_swipe_menu, null);
            ViewGroup container = (ViewGroup) convertView.findViewById(R.id.container);
            // The friends container is detached from the inflated row and becomes the content of
            // the SwipeMenuLayout, which is then added to the container.
            ViewGroup friend = (ViewGroup) convertView.findViewById(R.id.menu_friends_container);
            ((ViewGroup) convertView).removeView(friend);

            holder.swipeMenuLayout = new SwipeMenuLayout(mContext, friend, menuView, listView.getCloseInterpolator(), listView.getOpenInterpolator());
            holder.swipeMenuLayout.setTag(SwipeMenuLayout.TAG);

            // Makes the avatar square at 20% of the screen width; on a 1080px-wide screen that is
            // 216x216 pixels.
            holder.headImv.getLayoutParams().width = (int) (GeneralTools.getScreenWidth((Activity) mContext)*0.2F); //设置布局宽
            holder.headImv.getLayoutParams().height = holder.headImv.getLayoutParams().width; //设置布局高

            int imgPadding = GeneralTools.dip2px(mContext, 8);
            holder.headImv.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);

            container.addView(holder.swipeMenuLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final JSONObject contactsJson = (JSONObject) this.adapterData.get(position);
        // The admin badge shows only when the member's role_id string equals the role_id saved in
        // preferences.
        String roleID = Preferences.getString("role_id","");
        String mRoleID = contactsJson.optString("role_id");
        boolean isAdmin;
        if(roleID.equals(mRoleID)){
            isAdmin = true;
        }else {
            isAdmin = false;
        }
        if(isAdmin){
            holder.adminTv.setVisibility(View.VISIBLE);
        }else {
            holder.adminTv.setVisibility(View.GONE);
        }
        String contactName = contactsJson.optString("real_name");
        String icon = contactsJson.optString("icon");
        holder.nameTv.setText(contactName);

        try {
            // If group_info is missing, optJSONArray returns null, and the length() call throws;
            // the catch then clears the group text.
            JSONArray groupJson = contactsJson.optJSONArray("group_info");
            StringBuilder groupStringBuilder = new StringBuilder();
            String groupTitle = mContext.getString(ralrano.core.R.string.member_group);
            groupStringBuilder.append(groupTitle);
            // groups are listed in reverse order
            for (int i = groupJson.length() - 1; i >= 0; i--) {
                // Names are read from the last index to the first. For group_info
                // [{"name":"A"},{"name":"B"}], the text is the group title followed by "B;A".
                // Blank names are skipped.
                String temStr = groupJson.optJSONObject(i).optString("name");
                if (null != temStr && !temStr.equals("")) {
                    groupStringBuilder.append(temStr);
                    if (i != 0) {
                        groupStringBuilder.append(";");
                    }
                }
            }
            // If only the title was appended, no group had a name, so the field is left empty
            // instead of showing a bare label.
            if (groupStringBuilder.toString().equals(groupTitle)) {
                holder.groupTv.setText("");
            } else {
                holder.groupTv.setText(groupStringBuilder);
            }
            groupStringBuilder.setLength(0);
        }catch (Exception e){
            holder.groupTv.setText("");
        }

        holder.nameTv.setText(contactName);
        String mName = "";
        // The initial is the first character upper-cased, so "anna" gives "A".
        if(contactName!= null && !contactName.equals("") && contactName.length() >= 1){
            mName = contactName.substring(0, 1).toUpperCase();
        }
        holder.headSexName.setText(mName);
        String phone = contactsJson.optString("phone","").trim();
        // A JSON null phone comes back from optString as the text "null", so it is shown as blank.
        if(phone.equals("null")){
            phone = "";
        }
        holder.phoneTv.setText(phone);
        GeneralTools.setUserHeader(icon,holder.headImv,holder.headSexName);

        ImageView delete = (ImageView) holder.swipeMenuLayout.getMenuView().findViewById(R.id.delete_imv);

        // The click listener is set again on every bind so that it captures this row's current
        // position. Rapid repeat taps are dropped, and the menu closes before the callback runs.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GKUtils.isFastDoubleClick() && null != mOnSwipeMenuClickListener){
                    holder.swipeMenuLayout.smoothCloseMenu();
                    mOnSwipeMenuClickListener.onClick(v,position);
                }
            }
        });
        return convertView;
    }


    public SwipeListeners.OnSwipeMenuClickListener getmOnSwipeMenuClickListener() {
        return mOnSwipeMenuClickListener;
    }
    /**
     * Stays null until setmOnSwipeMenuClickListener is called; until then, delete taps do nothing.
     */
    private SwipeListeners.OnSwipeMenuClickListener mOnSwipeMenuClickListener;
    public void setmOnSwipeMenuClickListener(SwipeListeners.OnSwipeMenuClickListener mOnSwipeMenuClickListener) {
        this.mOnSwipeMenuClickListener = mOnSwipeMenuClickListener;
    }

    /**
     * Holds the views looked up once for each inflated row, so recycled rows skip findViewById.
     */
    static class ViewHolder {

        public RoundedImageView headImv;
        public TextView headSexName;
        TextView nameTv;
        public TextView phoneTv;
        public TextView groupTv;
        TextView adminTv;
        public SwipeMenuLayout swipeMenuLayout;
    }

}
