/*
 * Binds each record JSONObject to a history row: a status banner, title, formatted start time,
 * creator, a finish/total count, a type icon and one or three participation figures. Status 0, 1
 * and 257 show a banner with the transcoding, waiting or failed tip, and any other status hides
 * it. The "extra" object supplies the counts, and "child_info.child_type" picks the layout.
 * "newexam" shows completion percent, pass percent and average score, while every other type shows
 * only the completion percent, with the other columns and dividers made invisible. Views are
 * looked up once per inflated row and cached in a ViewHolder tag.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 超级笔记适配器
 */
public class MPSSuperRecordAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;

    public MPSSuperRecordAdapter(Context context, List<JSONObject> list) {
        super(context, R.layout.v4_super_history_item, list);
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        JSONObject item = getItem(position);

        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated with no parent, so the ListView attaches the returned view itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_history_item, null);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
            holder.line1 = (ImageView) convertView.findViewById(R.id.line1);
            holder.line2 = (ImageView) convertView.findViewById(R.id.line2);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.creator = (TextView) convertView.findViewById(R.id.tv_creator);
            holder.peoNum = (TextView) convertView.findViewById(R.id.tv_hasnum);
            holder.percent1 = (TextView) convertView.findViewById(R.id.tv_per1);// 百分比
            holder.percent2 = (TextView) convertView.findViewById(R.id.tv_per2);
            holder.percent3 = (TextView) convertView.findViewById(R.id.tv_per3);
            holder.already1 = (TextView) convertView.findViewById(R.id.tv_already1);// 已学
            holder.tv_xiaoyu = (TextView) convertView.findViewById(R.id.tv_xiaoyu1);// 小于1的
            holder.tv_xiaoyu2 = (TextView) convertView.findViewById(R.id.tv_xiaoyu2);
            holder.tv_error = (TextView) convertView.findViewById(R.id.tv_error);
            holder.per2 = (LinearLayout) convertView.findViewById(R.id.per2);
            holder.per3 = (LinearLayout) convertView.findViewById(R.id.per3);
            holder.error_layout = (LinearLayout) convertView.findViewById(R.id.error_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every branch sets the banner's visibility, which a recycled row needs so that a banner
        // from an earlier item does not linger.
        int staus = item.optInt("status");
        if (staus == 0) {
            holder.error_layout.setVisibility(View.VISIBLE);
            holder.tv_error.setText(ralrano.core.R.string.admin_record_tip_transcoding);
        } else if (staus == 1) {
            holder.error_layout.setVisibility(View.VISIBLE);
            holder.tv_error.setText(ralrano.core.R.string.admin_record_tip_waiting);
        } else if (staus == 257) {
            holder.error_layout.setVisibility(View.VISIBLE);
            holder.tv_error.setText(ralrano.core.R.string.admin_record_tip_failed);
        } else {
            holder.error_layout.setVisibility(View.GONE);
        }

        // 标题
        holder.title.setText(item.optString("name"));

        // 时间
        holder.time.setText(GKUtils.getFormatDate(mContext, item.optString("start_time")));

        // Both "extra" and "child_info" are read without null checks, so every item is expected to
        // carry them.
        JSONObject extra = item.optJSONObject("extra");
        // 完成数/总数
        holder.peoNum.setText(extra.optString("finish") + "/" + extra.optString("total"));

        // 上述为公共内容

        // 笔记类型
        String child_type = item.optJSONObject("child_info").optString("child_type");

        // 创建人，所有类型都有
        holder.creator.setText(item.optString("creater"));
        // The "<" markers are made visible only when a percent is below 1, which turns the "1"
        // text into "<1".
        holder.tv_xiaoyu.setText("<");
        holder.tv_xiaoyu2.setText("<");
        if ("newexam".equals(child_type)) { // 考试
            holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_test);

            holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));

            // percent3 gets the average score as sent, not a computed ratio.
            holder.percent3.setText(extra.optString("aver_score"));
            // 设置参与度
            holder.per2.setVisibility(View.VISIBLE);
            holder.per3.setVisibility(View.VISIBLE);
            holder.line1.setVisibility(View.VISIBLE);
            holder.line2.setVisibility(View.VISIBLE);

            int finish = extra.optInt("finish");
            int total = extra.optInt("total");
            int exam_passed = extra.optInt("exam_passed");
            int exam_total = extra.optInt("exam_total");

            // Completion percent is finish/total*100 in float, truncated by the int cast. For
            // example, 150 of 400 gives 37.5 and shows "37"; 3 of 400 gives 0.75 and shows "<1"; 5
            // of 4 gives 125 and is capped at "100". A finish of 0 shows "0" without the marker.
            // When finish is above 0 and total is 0, float division yields Infinity, which takes
            // the capped "100" path.
            if (finish == 0) {
                holder.percent1.setText("0");
                holder.tv_xiaoyu.setVisibility(View.GONE);
            } else {
                float pre = (float) finish / (float) total * 100;
                if (pre >= 1) {
                    holder.tv_xiaoyu.setVisibility(View.GONE);
                    if (pre > 100) {
                        holder.percent1.setText("100");
                    } else {
                        holder.percent1.setText("" + (int) pre);
                    }
                } else {
                    holder.tv_xiaoyu.setVisibility(View.VISIBLE);
                    holder.percent1.setText("1");
                }
            }

            // Pass percent follows the same rules with exam_passed over exam_total; for example, 9
            // of 12 gives 75 and shows "75".
            if (exam_passed == 0) {
                holder.percent2.setText("0");
                holder.tv_xiaoyu2.setVisibility(View.GONE);
            } else {
                float pre = (float) exam_passed / (float) exam_total * 100;
                if (pre >= 1) {
                    holder.tv_xiaoyu2.setVisibility(View.GONE);
                    if (pre > 100) {
                        holder.percent2.setText("100");
                    } else {
                        holder.percent2.setText("" + (int) pre);
                    }
                } else {
                    holder.tv_xiaoyu2.setVisibility(View.VISIBLE);
                    holder.percent2.setText("1");
                }
            }

        } else {
            // 隐藏参与度
            holder.per2.setVisibility(4);
            // The value 4 is View.INVISIBLE, as for per2 just above, so the exam-only columns and
            // dividers keep their space and the row layout does not shift between types.
            holder.per3.setVisibility(4);
            holder.line1.setVisibility(4);
            holder.line2.setVisibility(4);

            // This is the same completion percent as in the exam branch; total is read only when
            // finish is non-zero.
            int finish = extra.optInt("finish");
            if (finish == 0) {
                holder.percent1.setText("0");
                holder.tv_xiaoyu.setVisibility(View.GONE);
            } else {
                int total = extra.optInt("total");
                float pre = (float) finish / (float) total * 100;
                if (pre >= 1) {
                    holder.tv_xiaoyu.setVisibility(View.GONE);
                    if (pre > 100) {
                        holder.percent1.setText("100");
                    } else {
                        holder.percent1.setText("" + (int) pre);
                    }
                } else {
                    holder.tv_xiaoyu.setVisibility(View.VISIBLE);
                    holder.percent1.setText("1");
                }
            }

            // The type picks the icon and the label beside the completion percent: lightapp uses
            // the read label, notice the notice label, and mobiletask, survey, course and a
            // missing type the finished label.
            if ("mobiletask".equals(child_type)) { // 移动作业
                holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_mobile);
                holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));

            } else if ("lightapp".equals(child_type)) { // 轻应用
                holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_read));
                holder.typeIcon.setImageResource(R.drawable.ic_v4_record_light_app);

            } else if ("notice".equals(child_type)) { // 公告
                holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_notice_pass));
                holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_notice);

            } else if ("survey".equals(child_type)) { // 调研
                holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));
                holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_servey);

            } else if ("course".equals(child_type)) { // 课程
                holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));
                holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_course);

            } else if (TextUtils.isEmpty(child_type)) {
                holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));
                holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_all);

            }
        }

        return convertView;
    }

    /**
     * Caches the row's child views in the convertView tag, so getView calls findViewById only when
     * it inflates a new row.
     */
    private class ViewHolder {
        ImageView typeIcon;// 类型图像
        ImageView line1;
        ImageView line2;

        TextView title;// 标题
        TextView time;// 时间
        TextView creator;// 创建人
        TextView peoNum;// 完成数/总数

        LinearLayout error_layout;// 错误
        TextView tv_error;// 错误提示

        // 参与度，单个值
        TextView percent1;// 百分比，参与度
        TextView already1;// 已学人数/已阅读人数/已完成人数

        // 参与度，包含多个值
        LinearLayout per2;
        LinearLayout per3;
        TextView percent2;// 百分比，参与度
        /**
         * For exams this holds the raw aver_score value rather than a percentage.
         */
        TextView percent3;// 百分比，参与度
        TextView tv_xiaoyu;// <的
        TextView tv_xiaoyu2;// <的
    }
    
}
