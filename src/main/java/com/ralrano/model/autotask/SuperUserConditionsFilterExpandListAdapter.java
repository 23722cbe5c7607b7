/*
 * Backs an expandable filter list: each group is a JSON object with an id, type, name and options
 * array, and each child is one option with an id and text. Taps on option rows and date fields
 * write into shared maps keyed by group id (chosen option ids, option texts, group names and
 * two-slot date ranges). They then call notifyDataSetChanged, so getGroupView and getChildView
 * redraw from those maps. Group headers summarise the current choice, while child rows show either
 * a check row or a start and end date pair. Callers read the result through getFilterConditions,
 * getFilterConditionsString or getCheckGroupId, and clear it with resetFilterConditions.
 */
package com.ralrano.model.autotask;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.views.DatePickDialog;
import com.ralrano.views.SuperOrgFilterDatePickDialog;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.datepicker.CalendarPickerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperUserConditionsFilterExpandListAdapter extends BaseExpandableListAdapter {

    /**
     * Shown by ShowDatePickerDialogThread before its background step and dismissed at the end of
     * onPostExecute, whether or not a calendar view was made.
     */
    private MPSWaitDialog mWaitDialog;
    /**
     * Holds the calendar dialog built by the latest ShowDatePickerDialogThread run; each run
     * replaces it.
     */
    private MPSCustom2BDialog mDatePickDialog;
    /**
     * Summary text for a group of type -100; while null, that header shows the generic all-items
     * string instead.
     */
    private String mOrgNames;
    private Context mContext;
    /**
     * Calendar view shared between the background and UI steps of ShowDatePickerDialogThread; the
     * dialog's finish handler reads the picked date from whichever view the latest run stored
     * here.
     */
    private CalendarPickerView mDatePickView;
    /**
     * Group rows in display order, kept by reference as passed to the constructor, so changes made
     * to that list show on the next redraw.
     */
    private List<JSONObject> mListDatas;
    /**
     * Group id to the option ids chosen in that group, in tap order. A missing entry and an empty
     * list both mean no choice, which child rows draw by checking the option whose id is -101.
     */
    private HashMap<String, ArrayList<String>> mIdMaps = new HashMap<>();
    /**
     * Option id to its display text, recorded the first time that option is tapped; ids reach
     * mIdMaps only through a tap, so each chosen id has a text here.
     */
    private HashMap<String, String> mIdTextMaps = new HashMap<>();
    /**
     * Group id to group name, written by getGroupView each time a header is drawn and read by
     * getFilterConditionsString; resetFilterConditions does not clear it.
     */
    private HashMap<String, String> mIdGroupMaps = new HashMap<>();
    /**
     * Group id to a two-slot array: slot 0 holds the start date and slot 1 the end date as dotted
     * text, and a slot stays null until it is picked.
     */
    private HashMap<String, String[]> mDateMaps = new HashMap<>();

    /**
     * Builds the wait dialog here so later picker runs can show it; the same context inflates rows
     * and builds every dialog.
     */
    public SuperUserConditionsFilterExpandListAdapter(Context context, List<JSONObject> listDatas) {
        mContext = context;
        mListDatas = listDatas;
        mWaitDialog = new MPSWaitDialog(mContext, R.string.aq_wait_msg, false, null);
    }

    /**
     * Stores the label for the type -100 header; no notify is called, so it appears on the next
     * redraw.
     */
    public void setOrgNameLable(String orgLabel) {
        mOrgNames = orgLabel;
    }

    @Override
    public int getGroupCount() {
        // A null data list counts as zero groups.
        return mListDatas != null ? mListDatas.size() : 0;
    }

    /**
     * Returns the group's options array, or null when the data list, the group object or its
     * options key is absent; a position outside the list still throws from List.get.
     */
    private JSONArray getOptions(int groupPosition) {
        JSONArray options = null;
        if (mListDatas != null) {
            JSONObject groupObj = mListDatas.get(groupPosition);
            options = groupObj == null ? null : groupObj.optJSONArray("options");
        }
        return options;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child count is the options length, and zero when getOptions gives null.
        JSONArray options = getOptions(groupPosition);
        return options != null ? options.length() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        JSONArray options = getOptions(groupPosition);
        // optJSONObject gives null instead of throwing for an index past the end or an entry that
        // is not an object.
        return options != null ? options.optJSONObject(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they shift if the data list is reordered, matching
        // hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled header keeps its holder, so every view below is set again on each call;
        // otherwise text or icons from another group would remain.
        ViewHolderParent holder;
        JSONObject groupObj = mListDatas.get(groupPosition);

        if (convertView == null) {
            holder = new ViewHolderParent();
            convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_super_user_filter_parent_item, null);
            holder.arrowImg = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_arrow_img);
            holder.typeImg = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_type_img);
            holder.labelName = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_label_name_tv);
            holder.attrName = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_attr_name_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderParent) convertView.getTag();
        }

        if (groupObj != null) {
            // A missing id or type reads as an empty string and 0, and type 0 falls into the
            // generic selection branch below.
            String groupId = groupObj.optString("id");
            int type = groupObj.optInt("type");

            holder.labelName.setText(groupObj.optString("name"));
            // Refreshed on each draw because getFilterConditionsString takes group names only from
            // this map.
            mIdGroupMaps.put(groupId, groupObj.optString("name"));
            // Type -100 headers use a right arrow that ignores expansion; all other types show an
            // up or down arrow by expansion state.
            if (type == -100) {
                holder.typeImg
                        .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_user_organization);
                holder.arrowImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_arrow_right_gray);
            } else {
                holder.typeImg
                        .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_user_label);
                // Placeholder for non -100 headers; the type branches below always set the final
                // summary text.
                holder.attrName.setText(mContext
                        .getString(R.string.super_user_attr_type_unlimit));
                if (isExpanded) {
                    holder.arrowImg
                            .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_arrow_up_gray);
                } else {
                    holder.arrowImg
                            .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_arrow_down_gray);
                }
            }

            // Second pass chooses the summary text by type, reading the shared selection maps.
            if (type == -100) {
                if (mOrgNames == null) {
                    holder.attrName.setText(mContext.getString(R.string.super_user_attr_type_all));
                } else {
                    holder.attrName.setText(mOrgNames);
                }
            } else if (type == 2) {
                // Joins the filled date slots with a tilde, then drops the trailing one: start A
                // and end B give "A~B", and a start alone gives "A".
                String[] dates = mDateMaps.get(groupId);
                if (dates != null) {
                    StringBuilder builder = new StringBuilder();
                    for (String date : dates) {
                        if (date != null) {
                            builder.append(date + "~");
                        }
                    }
                    builder.deleteCharAt(builder.length() - 1);
                    holder.attrName.setText(builder.toString());
                } else {
                    holder.attrName.setText(mContext
                            .getString(R.string.super_user_attr_type_unlimit));
                }
            } else if (type != -200 && type != -300) {
                // Joins the chosen option texts with commas and drops the last comma, so texts X
                // and Y give "X,Y"; a missing or empty list shows the unlimited string.
                ArrayList<String> ids = mIdMaps.get(groupId);
                if (ids != null && ids.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (String id : ids) {
                        builder.append(mIdTextMaps.get(id) + ",");
                    }
                    builder.deleteCharAt(builder.length() - 1);
                    holder.attrName.setText(builder.toString());
                } else {
                    holder.attrName.setText(mContext
                            .getString(R.string.super_user_attr_type_unlimit));
                }
            } else {
                // Types -200 and -300 use the same comma-joined summary as the branch above.
                ArrayList<String> ids = mIdMaps.get(groupId);
                if (ids != null && ids.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (String id : ids) {
                        builder.append(mIdTextMaps.get(id) + ",");
                    }
                    builder.deleteCharAt(builder.length() - 1);
                    holder.attrName.setText(builder.toString());
                } else {
                    holder.attrName.setText(mContext
                            .getString(R.string.super_user_attr_type_unlimit));
                }
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderChild holder;
        // The option is read null-safely; when it is null, the recycled row is returned without
        // being rebound.
        JSONObject groupObj = mListDatas.get(groupPosition), option = null;
        JSONArray options = getOptions(groupPosition);
        if (options != null) {
            option = options.optJSONObject(childPosition);
        }

        if (convertView == null) {
            holder = new ViewHolderChild();
            convertView = View.inflate(mContext,
                    com.galnotec.phone.lenovo.los.R.layout.v4_super_user_filter_child_item, null);
            holder.optionLayout = (LinearLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_option_layout);
            holder.inputLayout = (LinearLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_input_layout);
            holder.checkImg = (ImageView) convertView
                    .findViewById(com.galnotec.phone.lenovo.los.R.id.filter_check_img);
            holder.checkValue = (TextView) convertView
                    .findViewById(com.galnotec.phone.lenovo.los.R.id.filter_check_value_tv);
            holder.startTime = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_start_time_et);
            holder.endTime = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_end_time_et);
            holder.gapLine = convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_child_gap);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderChild) convertView.getTag();
        }

        if (option != null) {
            // The divider is hidden only under the group's last child.
            if (isLastChild) {
                holder.gapLine.setVisibility(View.GONE);
            } else {
                holder.gapLine.setVisibility(View.VISIBLE);
            }
            String groupId = groupObj.optString("id");
            int type = groupObj.optInt("type");
            // Type 2 groups show the start and end fields instead of a check row, filled from
            // mDateMaps or cleared when no range is stored.
            if (type == 2) {
                holder.optionLayout.setVisibility(View.GONE);
                holder.inputLayout.setVisibility(View.VISIBLE);
                String[] dates = mDateMaps.get(groupId);
                if (dates != null) {
                    holder.startTime.setText(dates[0]);
                    holder.endTime.setText(dates[1]);
                } else {
                    holder.startTime.setText(null);
                    holder.endTime.setText(null);
                }

                // New listeners are attached on every bind because a recycled row may now belong
                // to another group; slot 0 writes the start and slot 1 the end.
                holder.startTime.setOnClickListener(new OnClickSelectDateListener(groupId, 0, holder.startTime));

                holder.endTime.setOnClickListener(new OnClickSelectDateListener(groupId, 1, holder.endTime));
            } else {
                holder.optionLayout.setVisibility(View.VISIBLE);
                holder.inputLayout.setVisibility(View.GONE);
                // Option id and text are read as strings, and absent keys give empty strings.
                String childId = option.optString("id");
                String childText = option.optString("text");

                holder.checkValue.setText(childText);

                // With a non-empty selection, only chosen ids are drawn checked; otherwise the
                // -101 option is drawn checked, so an empty list and a missing entry look the
                // same.
                ArrayList<String> ids = mIdMaps.get(groupId);
                if (ids != null && ids.size() > 0) {
                    if (ids.contains(childId)) {
                        holder.checkImg
                                .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_selected);
                        holder.checkValue.setTextColor(Color.parseColor("#e70834"));
                    } else {
                        holder.checkImg
                                .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_normal);
                        holder.checkValue.setTextColor(Color.parseColor("#313131"));
                    }
                } else {
                    if ("-101".equals(childId)) {
                        holder.checkImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_selected);
                        holder.checkValue.setTextColor(Color.parseColor("#e70834"));
                    } else {
                        holder.checkImg
                                .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_normal);
                        holder.checkValue.setTextColor(Color.parseColor("#313131"));
                    }

                }

                // The listener keeps this row's views so it can restyle them at once, before its
                // notify redraws the whole list.
                OnClickSelectListener listener = new OnClickSelectListener(groupId, childId, holder.checkValue, holder.checkImg);
                holder.optionLayout.setOnClickListener(listener);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row accepts selection.
        return true;
    }

    /**
     * Caches the child row's views in the row tag, so findViewById runs only once per inflated
     * row.
     */
    final class ViewHolderChild {
        ImageView checkImg;
        TextView checkValue;
        TextView startTime;
        TextView endTime;
        LinearLayout optionLayout;// 选择类型
        LinearLayout inputLayout;// 起始时间类型
        View gapLine;
    }

    /**
     * Same view caching for group headers.
     */
    final class ViewHolderParent {
        ImageView arrowImg;
        ImageView typeImg;
        TextView labelName;
        TextView attrName;
    }

    /**
     * Clears the org label, chosen ids, option texts and date ranges, then redraws; group names
     * stay because getGroupView rewrites them anyway.
     */
    public void resetFilterConditions() {
        try {
            mOrgNames = null;
            mIdMaps.clear();
            mIdTextMaps.clear();
            mDateMaps.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the first id chosen under group -300, or an empty string when there is none; the tap
     * handler replaces that group's list, so it holds at most one id.
     */
    public String getCheckGroupId() {
        ArrayList<String> entry = mIdMaps.get("-300");
        return entry != null && entry.size() > 0 ? entry.get(0) : "";
    }

    /**
     * Builds one JSON object per group that has an entry. Option groups give an id plus a selected
     * array of ints, and date groups give begin_time and end_time. Order follows HashMap
     * iteration, not display order. A key or option id that does not parse as an int throws, and
     * the catch returns the conditions added up to that point.
     */
    public JSONArray getFilterConditions() {
        JSONArray conditions = new JSONArray();
        try {
            for (Map.Entry<String, ?> entry : mIdMaps.entrySet()) {
                int id = Integer.parseInt(entry.getKey());// 标签id
                // Groups -300 and -200 are left out of this array; the id chosen under -300 is
                // available through getCheckGroupId.
                if (id != -300 && id != -200) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> list = (ArrayList<String>) entry.getValue();
                    JSONArray selectedArr = new JSONArray();
                    // A list left empty after unchecking every option still yields an object with
                    // an empty selected array.
                    for (String selectedId : list) {
                        int sId = Integer.parseInt(selectedId);// 选中id
                        selectedArr.put(sId);
                    }
                    JSONObject condition = new JSONObject();
                    condition.put("id", id);
                    condition.put("selected", selectedArr);
                    conditions.put(condition);
                }
            }
            for (Map.Entry<String, ?> entry : mDateMaps.entrySet()) {
                int id = Integer.parseInt(entry.getKey());
                String[] dates = (String[]) entry.getValue();
                // Slots are never removed from the array, so this length check always passes. A
                // range with only one end set leaves the other end out of the condition.
                if (dates.length > 1) {
                    JSONObject condition = new JSONObject();
                    condition.put("id", id);
                    // Dots become hyphens, so a value stored as year.month.day is sent as
                    // year-month-day.
                    condition.put("begin_time", dates[0] != null ? dates[0].replace(".", "-") : null);
                    condition.put("end_time", dates[1] != null ? dates[1].replace(".", "-") : null);
                    conditions.put(condition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conditions;
    }

    /**
     * Renders the choices as readable text such as "(G1=A or B or C) and (G2=D)", taking names
     * from mIdGroupMaps and texts from mIdTextMaps. Unlike getFilterConditions, it includes groups
     * -200 and -300. isFisth is shared by both loops, so only the very first condition has no
     * joining "and". Any exception is caught, and the text built so far is returned.
     */
    public String getFilterConditionsString() {
        StringBuilder conditionsString = new StringBuilder();
        try {

            boolean isFisth = true;
            for (Map.Entry<String, ?> entry : mIdMaps.entrySet()) {
                String groupName = mIdGroupMaps.get(entry.getKey());// 标签name
                if (isFisth) {
                    conditionsString.append("(" + groupName + "=");
                    isFisth = false;
                } else {
                    conditionsString.append(" and " + "(" + groupName + "=");
                }
                @SuppressWarnings("unchecked")
                ArrayList<String> selectedIds = (ArrayList<String>) entry.getValue();
                // Trace for texts A, B and C: index 0 with more than one entry gives "A", the
                // middle gives " or B" and the last gives " or C)"; a single text gives "A)".
                for (int i = 0; i < selectedIds.size(); i++) {
                    if (i == 0 && selectedIds.size() > 1) {
                        conditionsString.append(mIdTextMaps.get(selectedIds.get(i)));
                    } else if (i == 0 && selectedIds.size() == 1) {
                        conditionsString.append(mIdTextMaps.get(selectedIds.get(i)) + ")");
                    } else if (i == selectedIds.size() - 1) {
                        conditionsString.append(" or " + mIdTextMaps.get(selectedIds.get(i)) + ")");
                    } else {
                        conditionsString.append(" or " + mIdTextMaps.get(selectedIds.get(i)));
                    }
                }

            }
            for (Map.Entry<String, ?> entry : mDateMaps.entrySet()) {
                String[] dates = (String[]) entry.getValue();
                if (dates.length > 1) {
                    if (isFisth) {
                        conditionsString.append("(" + mIdGroupMaps.get(entry.getKey()) + "=");
                        isFisth = false;
                    } else {
                        conditionsString.append("and " + "(" + mIdGroupMaps.get(entry.getKey()) + "=");
                    }
                    // Each date group adds a start bound and an end bound in hyphenated form; a
                    // slot that is still null prints as empty text after its label.
                    conditionsString.append("开始时间>=" + (dates[0] != null ? dates[0].replace(".", "-") : "")
                            + "结束时间<=" + (dates[1] != null ? dates[1].replace(".", "-") : "") + ")");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conditionsString.toString();
    }

    // 判断子元素是否已选中
    private boolean isChildSelected(String groupId, String childId) {
        // A group with no entry counts as not selected.
        ArrayList<String> ids = mIdMaps.get(groupId);
        if (ids == null) {
            return false;
        }
        return ids.contains(childId);
    }

    /**
     * Handles a tap on one option row, keeping that row's text and check views so the change can
     * be shown right away.
     */
    class OnClickSelectListener implements View.OnClickListener {

        private TextView checkValue;
        private ImageView checkImg;
        private String groupId;
        private String childId;

        public OnClickSelectListener(String groupId, String childId, TextView checkValue, ImageView checkImg) {
            this.groupId = groupId;
            this.childId = childId;
            this.checkValue = checkValue;
            this.checkImg = checkImg;
        }

        @Override
        public void onClick(View v) {
            // Taps that GKUtils reports as a fast double click are dropped, so one gesture cannot
            // toggle twice.
            if (GKUtils.isFastDoubleClick()) {
                return;
            }

            // The -101 option removes the group's entry entirely, so the group drops out of every
            // summary and condition and its -101 row redraws as checked.
            if ("-101".equals(childId)) {
                if (mIdMaps.containsKey(groupId)) {
                    ArrayList<String> ids = mIdMaps.get(groupId);
                    if (ids != null) {
                        ids.clear();
                    }
                    mIdMaps.remove(groupId);
                }
            } else {
                // Caches the option text on first tap so headers and getFilterConditionsString can
                // show it later.
                if (!mIdTextMaps.containsKey(childId)) {
                    mIdTextMaps.put(childId, checkValue.getText().toString());
                }
                ArrayList<String> ids = mIdMaps.get(groupId);

                // The list is created and registered before the selection check, so the branches
                // below always have a list to change.
                if (ids == null) {
                    ids = new ArrayList<String>();
                    mIdMaps.put(groupId, ids);
                }

                boolean isSelected = isChildSelected(groupId, childId);
                // Groups -200 and -300 are single choice: tapping an unchosen option replaces the
                // list with just that id, and tapping the chosen one leaves it chosen.
                if (groupId.equals("-200") || groupId.equals("-300")) {
                    if (!isSelected) {
                        ids.clear();
                        ids.add(childId);
                    }
                } else {
                    // Other groups toggle the tapped id; the row is restyled here, and the notify
                    // below then redraws it with getChildView's colors.
                    if (isSelected) {
                        if (ids.contains(childId)) {
                            ids.remove(childId);
                        }
                        checkImg
                                .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_normal);
                        checkValue.setTextColor(Color.parseColor("#979797"));
                    } else {
                        if (!ids.contains(childId)) {
                            ids.add(childId);

                        }
                        checkImg
                                .setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_selected);
                        checkValue.setTextColor(Color.parseColor("#e70834"));
                    }
                }
            }
            // Redraws so headers pick up the new summary and the -101 row updates its check.
            SuperUserConditionsFilterExpandListAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Returns true only when date1 is strictly later than date2 under the dotted year.month.day
     * pattern; equal dates, or text that fails to parse, give false. Callers pass the end before
     * the start, so an end on the start day counts as invalid.
     */
    public boolean compareDate(String date1, String date2) {
        boolean isAfter = false;
        DateFormat df = new SimpleDateFormat("yyyy.MM.dd");
        try {
            Date dt1 = df.parse(date1);
            Date dt2 = df.parse(date2);
            if (dt1.getTime() > dt2.getTime()) {
                isAfter = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAfter;
    }

    /**
     * 显示选择日期对话框线程
     */
    class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {
        /**
         * Group id of the range being edited, the slot to fill (0 start, 1 end) and the field that
         * shows the picked date.
         */
        private String id;
        private int type;
        private TextView textView;

        public ShowDatePickerDialogThread(String id, int type, TextView textView) {
            this.id = id;
            this.type = type;
            this.textView = textView;
        }

        @Override
        protected void onPreExecute() {
            // Runs before the background step and shows the wait dialog.
            mWaitDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The picker spans from now to one year later, with today preselected.
            Calendar nextYear = Calendar.getInstance();
            nextYear.add(Calendar.YEAR, 1);
            mDatePickView = (CalendarPickerView) LayoutInflater.from(
                    mContext).inflate(
                    com.galnotec.phone.lenovo.los.R.layout.calendar_picker_dialog, null, false);

            mDatePickView.init(new Date(), nextYear.getTime())
                    .withSelectedDate(new Date());
            return (mDatePickView != null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is built only when a view was inflated; the wait dialog is dismissed in
            // either case.
            if (result) {
                MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
                builder.setTitle(R.string.plantask_set_deadline);
                builder.setCustomView(mDatePickView);
                builder.setOnPositiveClickListener(R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();

                        // Formats with two-digit month and day, unlike the unpadded text that
                        // OnClickSelectDateListener.confirm builds.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
                        String format = dateFormat.format(mDatePickView.getSelectedDate().getTime());
                        textView.setText(format);

                        // Creates and stores the range on first use, then fills the slot chosen by
                        // type.
                        String[] dates = mDateMaps.get(id);
                        if (dates == null) {
                            dates = new String[2];
                            mDateMaps.put(id, dates);
                        }
                        if (type == 0) {
                            dates[0] = format;
                        } else if (type == 1) {
                            dates[1] = format;
                        }
                        boolean flag = true;
                        // Order is checked only once both ends are set; an end that is not after
                        // the start raises an alert, and confirming it clears only the end slot
                        // and redraws.
                        if (!(GeneralTools.isEmpty(dates[0]) || GeneralTools.isEmpty(dates[1]))) {
                            flag = compareDate(dates[1], dates[0]);
                            if (!flag) {
                                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
                                builder.setTitle(R.string.dialog_general_title);
                                builder.setMessage(R.string.time_select_filter);
                                builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                                    @Override
                                    public void onPositiveClick(Dialog dlg) {
                                        dlg.dismiss();
                                        mDateMaps.get(id)[1] = null;
                                        notifyDataSetChanged();
                                    }
                                });
                                MPSAlert1BDialog dialog2 = builder.create();
                                dialog2.show();
                            } else {
                                notifyDataSetChanged();
                            }
                        } else {
                            notifyDataSetChanged();
                        }
                    }
                });
                builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
                mDatePickDialog = builder.create();

                // Dimensions are fixed in onShow, once the dialog window exists; after show, the
                // custom view height is set from the calendar_max_height dimension.
                mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        mDatePickView.fixDialogDimens();
                    }
                });
                mDatePickDialog.show();

                int height = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_max_height);
                mDatePickDialog.setCustomViewHeight(height);

            }
            mWaitDialog.dismiss();
        }
    }

    /**
     * Opens a date dialog for one slot of a type 2 group and receives the picked day through the
     * DatePickDialogListener callbacks.
     */
    class OnClickSelectDateListener implements View.OnClickListener, DatePickDialog.DatePickDialogListener {

        private int type;
        private TextView textView;
        private SuperOrgFilterDatePickDialog datePickDialog;
        private String id;

        public OnClickSelectDateListener(String id, int type, TextView textView) {
            this.id = id;
            this.type = type;
            this.textView = textView;
        }

        @Override
        public void onClick(View v) {
            if (GKUtils.isFastDoubleClick()) {
                return;
            }
            // A dialog left over from an earlier tap on this field is dismissed first, so each
            // listener keeps at most one dialog open.
            if (datePickDialog != null) {
                datePickDialog.dismiss();
                datePickDialog = null;
            }
            datePickDialog = new SuperOrgFilterDatePickDialog(mContext, this);
            datePickDialog.show();
        }

        /**
         * Cancelling leaves the stored range unchanged.
         */
        @Override
        public void cancel() {

        }

        /**
         * Acts only if this listener opened a dialog. It builds the text without padding, so year
         * Y, month 3 and day 5 give "Y.3.5", and stores the array back into mDateMaps whether it
         * is new or existing.
         */
        @Override
        public void confirm(int year, int month, int day) {
            if (datePickDialog != null) {
                String temp = year + "." + month + "." + day;
                String[] dates = mDateMaps.get(id);
                if (dates == null) {
                    dates = new String[2];
                }
                if (type == 0) {
                    dates[0] = temp;
                } else if (type == 1) {
                    dates[1] = temp;
                }
                mDateMaps.put(id, dates);
                textView.setText(temp);
                boolean flag = true;
                // With one end still empty, no notify happens: the field text was set directly,
                // and the header summary updates on the next redraw.
                if (!(GeneralTools.isEmpty(dates[0]) || GeneralTools.isEmpty(dates[1]))) {
                    flag = compareDate(dates[1], dates[0]);
                    if (!flag) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
                        builder.setTitle(R.string.dialog_general_title);
                        builder.setMessage(R.string.time_select_filter);
                        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dlg) {
                                dlg.dismiss();
                                // Only the end slot is cleared, so the picked start stays stored.
                                mDateMaps.get(id)[1] = null;
                                notifyDataSetChanged();
                            }
                        });
                        MPSAlert1BDialog dialog2 = builder.create();
                        dialog2.show();
                    } else {
                        notifyDataSetChanged();
                    }
                }

            }
        }
    }
}
