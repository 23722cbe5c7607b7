/*
 * Lists members of a user group from JSON objects, showing each member's name, role and
 * organization, with an optional check image per row. The isShowCheck flag starts true; when
 * false, it hides the check image. The flag is applied only when a row view is first inflated, so
 * changing it later affects only rows inflated after the change.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;

import java.util.List;

import org.json.JSONObject;

public class SuperNewUserGroupMemberListAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;
    /**
     * Read only at inflation time, so recycled rows keep the visibility they were created with.
     */
    private boolean isShowCheck=true;
    public SuperNewUserGroupMemberListAdapter(Context context, List<JSONObject> objects) {
        super(context, 0, objects);
        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        JSONObject jsonObj = getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_user_member_list_item, null);
            // 姓名
            holder.name =  (TextView) convertView.findViewById(R.id.super_user_member_name_tv);

            // 职位
            holder.job = (TextView) convertView.findViewById(R.id.super_user_member_job_tv);

            // 部门
            holder.department = (TextView) convertView.findViewById(R.id.super_user_member_department_tv);
            
            holder.mCheckImv = (ImageView)convertView.findViewById(R.id.member_check_img);
            // Only hides the image; nothing sets it visible again.
            if(!isShowCheck){
            	holder.mCheckImv.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (jsonObj != null) {

            try {
                 // Any exception while binding is caught and printed, which can leave the row
                 // partly filled.
                 holder.name.setText(GeneralTools.getMemberName(jsonObj));

                String roleName = GeneralTools.formatReturnValue(jsonObj.optString("role_name"));
                // The role "学员" or an empty role hides the job text with INVISIBLE, which keeps
                // its space; any other role is shown.
                if(roleName.equals("学员")||roleName.equals("")) {
                    holder.job.setVisibility(View.INVISIBLE);
                }else {
                    holder.job.setVisibility(View.VISIBLE);
                    holder.job.setText(roleName);
                }

                String orgName = GeneralTools.formatReturnValue(jsonObj.optString("organization"));
                holder.department.setText(orgName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }
    private class ViewHolder {
        private TextView name;
        // 职位
        private TextView job;
        // 部门
        private TextView department;
        
        private ImageView mCheckImv;

    }
    /**
     * 是否显示check
     */
    public boolean isShowCheck() {
		return isShowCheck;
	}
    /**
     * 设置是否显示check
     */
	public void setShowCheck(boolean isShowCheck) {
		// Does not redraw; the new value takes effect only for rows inflated afterwards.
		this.isShowCheck = isShowCheck;
	}
	
}
