/*
 * An expandable list adapter that shows one group row per JSON attribute object, read through its
 * "name", "id", "type" and "options" keys, and one child row per entry in "options". Each group is
 * shown as a single choice, a multiple choice, a date picker or a free-text field, depending on
 * its type. Clicks, date confirmations and text edits write the user's choices into four maps
 * keyed by group or option id. Group and child rows are then redrawn from those maps. Every change
 * calls the optional CheckInputParams callback so the host can re-check its input, and the public
 * getters and setters let a caller read or preload the maps.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.views.DatePickDialog;
import com.ralrano.views.SuperOrgFilterDatePickDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperUserNewAddMemberAdapter extends BaseExpandableListAdapter {
    
    private List<JSONObject> mListDatas;
    private Context          mContext;
    
    /**
     * Callback the adapter runs after each selection change, date confirmation and text edit,
     * before the list redraws. The adapter ignores the boolean it returns.
     */
    public static interface CheckInputParams {
        boolean checkInputParams();
    }

    // 获取输入信息
    private CheckInputParams mCheckInputParams;

    // 属性类型，0：单选，1：多选，2：时间选择，3：自定义输入
    public final int         TYPE_SING_CHOISE = 0;
    /**
     * Compared with each group's "type" read through optInt. optInt yields 0 when the key is
     * absent or not numeric, so such a group is handled as single choice.
     */
    public final int         TYPE_MULT_CHOISE = 1;
    public final int         TYPE_TIME        = 2;
    public final int         TYPE_TEXT_INPUT  = 3;

    // 选择后存储
    // 关联Map 1.父属性id—>子属性id，2.子属性id—>子属性内容 3.父属性id—>时间段
    // 4.父属性id—>自定义输入内容
    private HashMap<String, ArrayList<String>> mIdMaps     = new HashMap<String, ArrayList<String>>();
    /**
     * Keyed by option id alone, not by group id. Two groups whose options share an id therefore
     * share one label entry.
     */
    private HashMap<String, String>            mIdTextMaps = new HashMap<String, String>();
    /**
     * Each value is a two-slot array: slot 0 holds the start date and slot 1 the end date, both as
     * text. The only date listener created in getGroupView passes type 0, so only slot 0 gets
     * filled here.
     */
    private HashMap<String, String[]>          mDateMaps   = new HashMap<String, String[]>();
    /**
     * Holds the trimmed text of each free-input group. The entry is removed once the field is
     * emptied.
     */
    private HashMap<String, String>            mTextMaps   = new HashMap<String, String>();

    /**
     * Keeps the caller's list object itself, so later edits to that list show up at the next
     * notifyDataSetChanged.
     */
    public SuperUserNewAddMemberAdapter(Context context, List<JSONObject> listDatas) {
        mContext = context;
        mListDatas = listDatas;
    }

    @Override
    public int getGroupCount() {
        // A null list yields zero groups, which keeps the list empty instead of failing.
        return mListDatas != null ? mListDatas.size() : 0;
    }

    /**
     * Returns null when there is no list, the group element is null, or "options" is missing or
     * not an array. Callers treat that null as "no children".
     */
    private JSONArray getOptions(int groupPosition){
        JSONArray options = null;
        if (mListDatas != null) {
            JSONObject groupObj = mListDatas.get(groupPosition);
            if (null == groupObj) {
                options = null;
            } else {
                options = groupObj.optJSONArray("options");
            }
        }
        return options;
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        JSONArray options = getOptions(groupPosition);
        return options != null ? options.length() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition,int childPosition) {
        JSONArray options = getOptions(groupPosition);
        return options != null ? options.optJSONObject(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds below returns false.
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        JSONObject groupObj = mListDatas.get(groupPosition);
        ViewHolderParent groupHolder;
        if (convertView == null) {
            groupHolder = new ViewHolderParent();
            convertView = View.inflate(mContext, R.layout.v4_super_user_add_member_item, null);
            groupHolder.arrowImg = (ImageView) convertView.findViewById(R.id.filter_arrow_img);
            groupHolder.typeImg = (ImageView) convertView.findViewById(R.id.filter_type_img);
            groupHolder.labelName = (TextView) convertView.findViewById(R.id.filter_label_name_tv);
            groupHolder.attrName = (TextView) convertView.findViewById(R.id.filter_attr_name_tv);
            groupHolder.attrTimeName = (TextView) convertView.findViewById(R.id.filter_attr_name_time_tv);
            groupHolder.mEdtContain = (LinearLayout) convertView.findViewById(R.id.filter_attr_name_edt);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (ViewHolderParent) convertView.getTag();
        }
        // The arrow is updated before the null check, so even a null group object gets the right
        // arrow for its expanded state.
        if (!isExpanded) {
            groupHolder.arrowImg.setImageResource(R.drawable.ic_v4_arrow_right_gray);
        } else {
            groupHolder.arrowImg.setImageResource(R.drawable.ic_v4_arrow_down_gray);
        }

        if (null != groupObj) {
        	// Recycled rows may still hold the EditText from another text-input group. Clearing
        	// the container first keeps each row to at most one field.
        	groupHolder.mEdtContain.removeAllViews();
        	
            final String lableText = groupObj.optString("name");
            final String groupId = groupObj.optString("id");
            final int type = groupObj.optInt("type");

            switch (type) {
                case TYPE_SING_CHOISE: // 设置单选的item点击效果
                    groupHolder.attrName.setVisibility(View.VISIBLE);
                    groupHolder.attrTimeName.setVisibility(View.GONE);
                    groupHolder.arrowImg.setVisibility(View.VISIBLE);
                    groupHolder.mEdtContain.setVisibility(View.GONE);
                    groupHolder.labelName.setText(lableText + mContext.getString(ralrano.core.R.string.super_single_choose));
                    // A single-choice group shows the stored label of its one selected option id,
                    // or the hint when nothing is chosen.
                    ArrayList<String> ids = mIdMaps.get(groupId);
                    if (null != ids && ids.size() > 0) {
                        String text = mIdTextMaps.get(ids.get(0));
                        groupHolder.attrName.setText(text);
                    } else {
                        groupHolder.attrName.setText(ralrano.core.R.string.super_add_member_hint_2);
                    }
                    break; 
                case TYPE_MULT_CHOISE: // 设置多选的item点击效果
                    groupHolder.labelName.setText(lableText + mContext.getString(ralrano.core.R.string.super_mult_choose));
                    groupHolder.attrName.setHint(mContext.getString(ralrano.core.R.string.super_add_member_hint_2));
                    groupHolder.attrName.setVisibility(View.VISIBLE);
                    groupHolder.attrTimeName.setVisibility(View.GONE);
                    groupHolder.arrowImg.setVisibility(View.VISIBLE);
                    groupHolder.mEdtContain.setVisibility(View.GONE);
                    
                    // Labels are joined with commas in selection order. For example, ids ["a","b"]
                    // with labels "Red" and "Blue" give "Red,Blue".
                    ArrayList<String> ids1 = mIdMaps.get(groupId);
                    if (null != ids1 && ids1.size() > 0) {
                        StringBuilder text = new StringBuilder();
                        String childId;
                        for (int i = 0; i < ids1.size(); ++i) {
                            childId = ids1.get(i);
                            text.append(mIdTextMaps.get(childId));
                            if (i != ids1.size() - 1) // 如果不是最后一个，添加逗号
                            {
                                text.append(",");
                            }
                        }
                        groupHolder.attrName.setText(text.toString());
                    } else {
                        groupHolder.attrName.setText(ralrano.core.R.string.super_add_member_hint_2);
                    }
                    break;    
                case TYPE_TIME: // 设置时间选择的item点击效果
                    groupHolder.labelName.setText(lableText);
                    groupHolder.attrName.setVisibility(View.GONE);
                    groupHolder.attrTimeName.setVisibility(View.VISIBLE);

                    // Only the start slot is displayed. Until a date is confirmed, the hint text
                    // stands in.
                    String[] dates = mDateMaps.get(groupId);
                    if (dates != null) {
                        groupHolder.attrTimeName.setText(dates[0]);
                    }else {
                    	groupHolder.attrTimeName.setText(ralrano.core.R.string.super_add_member_hint_3);
					}
                    groupHolder.arrowImg.setVisibility(View.INVISIBLE);
                    groupHolder.mEdtContain.setVisibility(View.GONE);
                    // A fresh listener is set on every bind, with slot 0, so a confirmed date
                    // always fills the start date of this group.
                    groupHolder.attrTimeName.setOnClickListener(new OnClickSelectDateListener(groupId, 0,
                            groupHolder.attrTimeName));
                    break;
                case TYPE_TEXT_INPUT: // 设置文本输入item点击效果
                	groupHolder.labelName.setText(lableText);
                    groupHolder.attrName.setVisibility(View.GONE);
					groupHolder.attrTimeName.setVisibility(View.GONE);
					groupHolder.mEdtContain.setVisibility(View.VISIBLE);
					groupHolder.arrowImg.setVisibility(View.INVISIBLE);
					
					// A new EditText is built on each bind because the container was just emptied.
					// Its text is restored from mTextMaps, so typed input survives redraws.
					EditText editText = new EditText(mContext);
					editText.setTextColor(Color.parseColor("#979797"));
					editText.setTextSize(17.0f);
					editText.setSingleLine();
					editText.setBackgroundColor(Color.TRANSPARENT);
					editText.setHint(ralrano.core.R.string.super_add_member_hint_1);
					editText.setGravity(Gravity.RIGHT);
					if(mTextMaps.containsKey(groupId)){
						editText.setText(mTextMaps.get(groupId));
					}
					groupHolder.mEdtContain.addView(editText);
					// The watcher is attached after setText, so restoring the saved text does not
					// write it back or fire the callback.
					editText.addTextChangedListener(new TextWatcher() {  
                        public void afterTextChanged(Editable s) {  
                            String text = "";
                            // Replacing "" with "" leaves the string unchanged, so this only tests
                            // that the field is non-empty. Whitespace-only input such as "  "
                            // passes and is stored as "" after trim.
                            if (!s.toString().replace(text, "").equals("")) {
                                mTextMaps.put(groupId, s.toString().trim());
                            } else if (mTextMaps.containsKey(groupId)) {
                                mTextMaps.remove(groupId);
                            }

                            if (null != mCheckInputParams) {
                                mCheckInputParams.checkInputParams();
                            }
                        }  
                        public void beforeTextChanged(CharSequence s, int start,int count, int after) {  
                            
                        }  
                        public void onTextChanged(CharSequence s, int start,int before, int count) {  
                            
                        }  
                    });  
					
					// Remembers which group's field was last touched. Each edit triggers callbacks
					// and redraws that rebuild this EditText, and the saved index lets the new one
					// take focus back. Returning false lets the EditText still handle the touch
					// itself.
					editText.setOnTouchListener(new View.OnTouchListener() {
                        
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                mEditIndex = groupPosition;
                            }
                            return false;
                        }
                    });
					
					// Focus is cleared first so a recycled row does not keep it. Only the group
					// that was last touched asks for focus again.
					editText.clearFocus();
					if(mEditIndex == groupPosition){
						editText.requestFocus();
					}
                    
                // The text-input case runs on into default, which just breaks.
                default:
                	break;
            }
        }

        return convertView;
    }

    /**
     * -1 means no text field has been touched yet. It is not reset by resetFilterConditions.
     */
    private int mEditIndex = -1;
    
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        JSONObject groupObj = mListDatas.get(groupPosition);
        JSONObject childObj = null;
        JSONArray childOptions = getOptions(groupPosition);
        if (childOptions != null) {
        	childObj = childOptions.optJSONObject(childPosition);
		}
        
        ViewHolderChild childHolder;
        if (convertView == null) {
            childHolder = new ViewHolderChild();
            convertView = View.inflate(mContext, R.layout.v4_super_user_add_member_child_item, null);
            childHolder.optionLayout = (LinearLayout) convertView.findViewById(R.id.filter_option_layout);
            childHolder.inputLayout = (LinearLayout) convertView.findViewById(R.id.filter_input_layout);
            childHolder.checkImg = (ImageView) convertView.findViewById(R.id.filter_check_img);
            childHolder.checkValue = (TextView) convertView.findViewById(R.id.filter_check_value_tv);
            childHolder.startTime = (TextView) convertView.findViewById(R.id.filter_start_time_et);
            childHolder.endTime = (TextView) convertView.findViewById(R.id.filter_end_time_et);
            childHolder.gapLine = convertView.findViewById(R.id.filter_child_gap);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ViewHolderChild) convertView.getTag();
        }
        
        // The visibility is reset before the early return below, so a recycled row always shows
        // the option layout and hides the input layout.
        childHolder.optionLayout.setVisibility(View.VISIBLE);
        childHolder.inputLayout.setVisibility(View.GONE);
       
        // An option entry that is not a JSON object returns here, before its text, check state and
        // click listener are bound.
        if (null == childObj) {
            return convertView;
        }
        
        // The divider is hidden under the last option so groups do not end with a trailing line.
        if(isLastChild){
        	childHolder.gapLine.setVisibility(View.GONE);
        }else {
        	childHolder.gapLine.setVisibility(View.VISIBLE);
		}
        
        String groupId = groupObj.optString("id");
        int type = groupObj.optInt("type");
        
        childHolder.optionLayout.setVisibility(View.VISIBLE);
        childHolder.inputLayout.setVisibility(View.GONE);

        final String childId = childObj.optString("id");
        final String childText = childObj.optString("text");
        childHolder.checkValue.setText(childText);
        
        // Checked state comes only from mIdMaps. A missing or empty list for the group leaves
        // every option unchecked.
        ArrayList<String> ids = mIdMaps.get(groupId);
        if (null != ids && ids.size() > 0) {
            if (ids.contains(childId)) {
                childHolder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
                childHolder.checkValue.setTextColor(Color.parseColor("#e70834"));
            } else {
                childHolder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
                childHolder.checkValue.setTextColor(Color.parseColor("#313131"));
            }
        } else {
            childHolder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
            childHolder.checkValue.setTextColor(Color.parseColor("#313131"));
        }
        
        // A new listener is created on each bind. It captures this row's ids, type and views, so a
        // click on a recycled row acts on the option currently shown.
        OnClickSelectListener listener = new OnClickSelectListener(groupId, childId, childHolder.checkValue, type,
                childHolder.checkImg);
        childHolder.optionLayout.setOnClickListener(listener);
        
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ViewHolderParent {
        ImageView  arrowImg;
        ImageView  typeImg;
        TextView   labelName;
        TextView   attrName;
        TextView   attrTimeName;
        LinearLayout mEdtContain;
    }

    final class ViewHolderChild {
        LinearLayout optionLayout;
        LinearLayout inputLayout;
        ImageView    checkImg;
        TextView     checkValue;
        TextView     startTime;
        TextView     endTime;
        View 		 gapLine;
    }

    /**
     * Toggles one option in mIdMaps and mIdTextMaps using the rules for its group's type, then
     * refreshes the list.
     */
    class OnClickSelectListener implements View.OnClickListener {
        private String    groupId;
        private String    childId;
        private TextView  checkValue;
        private ImageView checkImg;
        private int       type;

        public OnClickSelectListener(String groupId, String childId, TextView checkValue, int type, ImageView checkImg) {
            this.groupId = groupId;
            this.childId = childId;
            this.checkValue = checkValue;
            this.checkImg = checkImg;
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            // Ignores a click that follows the previous one too quickly, as decided by GKUtils.
            if (GKUtils.isFastDoubleClick()) {
                return;
            }

            // Clicking the chosen option clears it and leaves an empty list. Clicking another
            // option replaces the choice. For example, with ids ["a"], clicking "b" drops a's
            // label, empties the list, adds "b" and stores b's shown text.
            if (type == TYPE_SING_CHOISE) { // 只能选择一个属性
                ArrayList<String> ids = mIdMaps.get(groupId);
                if (null == ids) {
                    ids = new ArrayList<String>();
                    mIdMaps.put(groupId, ids);
                }

                if (ids.contains(childId)) {
                    ids.remove(childId);
                    if (mIdTextMaps.containsKey(childId))
                        mIdTextMaps.remove(childId);
                } else {
                    if (ids.size() > 0) {
                        if (mIdTextMaps.containsKey(ids.get(0))) {
                            mIdTextMaps.remove(ids.get(0));
                        }

                        ids.clear();
                    }
                    ids.add(childId);
                    if (!mIdTextMaps.containsKey(childId))
                        mIdTextMaps.put(childId, checkValue.getText().toString());
                }
            } else { // 可以选择多个属性
                // The label is stored before toggling and is kept when the option is deselected. A
                // later selection can then reuse it without reading the view again.
                if (!mIdTextMaps.containsKey(childId))
                    mIdTextMaps.put(childId, checkValue.getText().toString());

                boolean isSelected = isChildSelected(groupId, childId);

                ArrayList<String> ids = mIdMaps.get(groupId);
                if (null == ids) {
                    ids = new ArrayList<String>();
                    mIdMaps.put(groupId, ids);
                }

                if (isSelected) {
                    if (ids.contains(childId)) {
                        ids.remove(childId);
                    }
                    // These colors give immediate feedback. The notifyDataSetChanged below rebinds
                    // the row through getChildView, which applies its own colors.
                    checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
                    checkValue.setTextColor(Color.parseColor("#979797"));
                } else {
                    if (!ids.contains(childId)) {
                        ids.add(childId);
                    }
                    checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
                    checkValue.setTextColor(Color.parseColor("#e70834"));
                }
            }
            // Runs the validation callback and then redraws, so group summaries pick up the new
            // selection.
            notifyDataSetChanged();
        }
    }

    /**
     * Opens a date dialog for one group and, on confirm, stores the picked date in that group's
     * slot of mDateMaps.
     */
    class OnClickSelectDateListener implements View.OnClickListener, DatePickDialog.DatePickDialogListener {
        private SuperOrgFilterDatePickDialog mDatePickDialog2;
        private int         type;          // 0,表示选择的是开始时间，1，表示选择的是结束时间
        private TextView    textView;
        private String      id;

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

            // Any dialog opened earlier by this listener is dismissed first, so repeated taps
            // leave only one dialog showing.
            if (null != mDatePickDialog2) {
                mDatePickDialog2.dismiss();
                mDatePickDialog2 = null;
            }
            mDatePickDialog2 = new SuperOrgFilterDatePickDialog(mContext, this);
            mDatePickDialog2.show();
        }

        @Override
        public void cancel() {

        }

        @Override
        public void confirm(int year, int month, int day) {
            // Only acts while this listener still holds the dialog it opened. The date is built as
            // year.month.day from the raw numbers, without zero padding, so a single-digit day
            // stays one digit.
            if (null != mDatePickDialog2) {
                String temp = year + "." + month + "." + day;
                String[] dates = mDateMaps.get(id);
                // A group without dates gets a fresh two-slot array. The other slot stays null
                // until it is set.
                if (null == dates) {
                    dates = new String[2];
                }

                if (type == 0) {
                    dates[0] = temp;
                } else if (type == 1) {
                    dates[1] = temp;
                }

                mDateMaps.put(id, dates);
                // The tapped TextView is updated directly, so the date shows before the list
                // redraw.
                textView.setText(temp);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears option selections, their labels and dates, then refreshes. Entries in mTextMaps are
     * left in place.
     */
    public void resetFilterConditions() {
        try {
            mIdMaps.clear();
            mIdTextMaps.clear();
            mDateMaps.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * False when the group has no selection list yet. Otherwise it reports whether the option id
     * is in the list.
     */
    private boolean isChildSelected(String groupId, String childId) {
        boolean isSelected = false;
        ArrayList<String> ids = mIdMaps.get(groupId);
        if (null != ids) {
            isSelected = ids.contains(childId);
        }
        return isSelected;
    }
    
    /**
     * Returns the adapter's live map, not a copy, so changes made by the caller affect what the
     * rows show at the next redraw.
     */
    public HashMap<String, ArrayList<String>> getmIdMaps() {
        return mIdMaps;
    }

    /**
     * Replaces the selection map used for drawing. Group summaries look labels up in mIdTextMaps,
     * so ids placed here need matching label entries there to show text.
     */
    public void setmIdMaps(HashMap<String, ArrayList<String>> mIdMaps) {
        this.mIdMaps = mIdMaps;
    }

    public HashMap<String, String> getmIdTextMaps() {
        return mIdTextMaps;
    }

    public void setmIdTextMaps(HashMap<String, String> mIdTextMaps) {
        this.mIdTextMaps = mIdTextMaps;
    }

    public HashMap<String, String[]> getmDateMaps() {
        return mDateMaps;
    }

    /**
     * Each value should have two slots. getGroupView reads slot 0 and confirm writes slot 0 or 1.
     */
    public void setmDateMaps(HashMap<String, String[]> mDateMaps) {
        this.mDateMaps = mDateMaps;
    }

    public HashMap<String, String> getmTextMaps() {
        return mTextMaps;
    }

    public void setmTextMaps(HashMap<String, String> mTextMaps) {
        this.mTextMaps = mTextMaps;
    }

    @Override
    public void notifyDataSetChanged() {
        if (null != mCheckInputParams) {
            mCheckInputParams.checkInputParams();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Passing null turns the callback off. Each call site checks for null first.
     */
    public void setmCheckInputParams(CheckInputParams mCheckInputParams) {
        this.mCheckInputParams = mCheckInputParams;
    }
}
