/*
 * Drives an expandable filter list: each group is a JSON object with "id", "type", "name" and an
 * "options" array, and each option row either toggles a choice or, for date groups, opens a date
 * picker. Row clicks write into three adapter-owned maps (chosen option ids, their display texts,
 * and start/end dates per group) and then call notifyDataSetChanged. The next rebind reads those
 * maps back to draw the group summaries and check marks. getFilterConditions turns the same maps
 * into a JSON array of conditions, and resetFilterConditions clears them.
 */
package com.ralrano.adapters;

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

public class SuperUserMemberFilterExpandListAdapter extends BaseExpandableListAdapter {
	private Context             mContext;
	/**
	 * Shown and dismissed only by ShowDatePickerDialogThread, around the time it takes to build
	 * the calendar view.
	 */
	private MPSWaitDialog       mWaitDialog;
	
	private List<JSONObject>    mListDatas;
	/**
	 * Group id to the option ids chosen in that group. A group whose last choice was removed keeps
	 * an empty list, and such a list counts as unlimited when drawn.
	 */
	private HashMap<String, ArrayList<String>> mIdMaps     = new HashMap<String, ArrayList<String>>();
	/**
	 * Option id to its display text, filled on the first click of that option so group headers can
	 * list names without walking the JSON.
	 */
	private HashMap<String, String>            mIdTextMaps = new HashMap<String, String>();
	/**
	 * Group id to a two-slot array of start date and end date in "year.month.day" text; either
	 * slot may be null.
	 */
	private HashMap<String, String[]> mDateMaps = new HashMap<String, String[]>();
	
	/**
	 * Both fields are set only by ShowDatePickerDialogThread and read by its own callbacks.
	 */
	private MPSCustom2BDialog  mDatePickDialog;
	private CalendarPickerView mDatePickView;
	
	/**
	 * Summary text for the organization group header. Null means nothing was chosen, so the "all"
	 * string is shown instead.
	 */
	private String              mOrgNames;

	public SuperUserMemberFilterExpandListAdapter(Context context, List<JSONObject> listDatas) {
		this.mContext = context;
		this.mListDatas = listDatas;
		this.mWaitDialog = new MPSWaitDialog(mContext, R.string.aq_wait_msg, false, null);
	}
	
	/**
	 * Only stores the text. The caller must trigger a redraw for the header to change.
	 */
	public void setOrgNameLable(String orgNames) {
		this.mOrgNames = orgNames;
	}

	@Override
	public int getGroupCount() {
		// A null list is treated as empty, so the view shows no groups instead of throwing.
		return mListDatas != null ? mListDatas.size() : 0;
	}
	
	/**
	 * Returns null when the list is null, the group is null or it has no "options" array, so child
	 * counts fall back to 0.
	 */
	private JSONArray getOptions(int groupPosition) {
		JSONArray options = null;
		if(mListDatas != null) {
			JSONObject groupObj = (JSONObject) mListDatas.get(groupPosition);
			if(groupObj == null){
				options = null;
			}else{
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
	public Object getChild(int groupPosition, int childPosition) {
		JSONArray options = getOptions(groupPosition);
		return options != null ? options.optJSONObject(childPosition) : null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds below reports false.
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
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Recycles rows through the tag holder, then chooses icons and summary text from the group
		// type and the adapter's selection maps.
		JSONObject groupObj = (JSONObject) mListDatas.get(groupPosition);
		ViewHolderParent viewHolder = null;
		if(convertView == null) {
			viewHolder = new ViewHolderParent();
			convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_super_user_filter_parent_item, null);
			viewHolder.arrowImg = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_arrow_img);
			viewHolder.typeImg = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_type_img);
			viewHolder.labelName = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_label_name_tv);
			viewHolder.attrName = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_attr_name_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderParent) convertView.getTag();
		}
		if(groupObj != null) {
			String groupId = groupObj.optString("id");
			int type = groupObj.optInt("type");
			viewHolder.labelName.setText(groupObj.optString("name"));
			// type -100 is the organization group, type 2 is a date range, others are label options
			if(type == -100) {
				viewHolder.typeImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_user_organization);
				viewHolder.arrowImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_arrow_right_gray);
			} else {
				viewHolder.typeImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_user_label);
				// This default is overwritten below for each type. The line only matters if a
				// later branch leaves the text unchanged.
				viewHolder.attrName.setText(mContext.getString(R.string.super_user_attr_type_unlimit));
				if(isExpanded) {
					viewHolder.arrowImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_arrow_up_gray);
				} else {
					viewHolder.arrowImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_arrow_down_gray);
				}
			}
			// The summary is always rebuilt from state on each bind, because a recycled row may
			// still hold another group's text.
			if(type == -100) {
				if(mOrgNames == null) {
					viewHolder.attrName.setText(mContext.getString(R.string.super_user_attr_type_all));
				} else {
					viewHolder.attrName.setText(mOrgNames);
				}
			} else if(type == 2){
				// Every non-null date gets "~" appended, and the trailing "~" is then removed.
				// Dates {A, B} give "A~B", and {A, null} gives "A".
				String[] dates = mDateMaps.get(groupId);
				if(dates != null) {
					StringBuilder builder = new StringBuilder();
					for(String s : dates){
						if(s != null){
							builder.append(s + "~");
						}
					}
					builder.deleteCharAt(builder.length() - 1);
					viewHolder.attrName.setText(builder.toString());
				}else{
					viewHolder.attrName.setText(mContext.getString(R.string.super_user_attr_type_unlimit));
				}
			} else {
				// An empty list is drawn the same as a missing one, as the unlimited text.
				ArrayList<String> ids = mIdMaps.get(groupId);
				if(ids != null && ids.size() > 0) {
					StringBuilder builder = new StringBuilder();
					// Texts come from mIdTextMaps, which holds only options clicked at least once.
					// A missing entry appends "null".
					for(String id : ids) {
						builder.append(mIdTextMaps.get(id) + ",");
					}
					builder.deleteCharAt(builder.length() - 1);
					viewHolder.attrName.setText(builder.toString());
				} else {
					viewHolder.attrName.setText(mContext.getString(R.string.super_user_attr_type_unlimit));
				}
			}
		}
		return convertView;
		
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Every option row of a date group shows the start and end inputs. Other groups show a
		// checkable option line.
		JSONObject groupObj = (JSONObject) mListDatas.get(groupPosition);
		JSONObject option = null;
		JSONArray options = getOptions(groupPosition);
		if(options != null) {
			option = options.optJSONObject(childPosition);
		}
		ViewHolderChild viewHolder = null;
		if(convertView == null) {
			viewHolder = new ViewHolderChild();
			convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_super_user_filter_child_item, null);
			viewHolder.optionLayout = (LinearLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_option_layout);
			viewHolder.inputLayout = (LinearLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_input_layout);
			viewHolder.checkImg = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_check_img);
			viewHolder.checkValue = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_check_value_tv);
			viewHolder.startTime = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_start_time_et);
			viewHolder.endTime = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_end_time_et);
			viewHolder.gapLine = (View) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_child_gap);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderChild) convertView.getTag();
		}
		// When the option JSON is missing, a recycled row keeps whatever it showed last.
		if(option != null) {
			if(isLastChild){
				viewHolder.gapLine.setVisibility(View.GONE);
			}else{
				viewHolder.gapLine.setVisibility(View.VISIBLE);
			}
			String groupId = groupObj.optString("id");
			int type = groupObj.optInt("type");
			// Both inputs are filled from mDateMaps on each bind, and nulls clear any text left
			// from recycling.
			if(type == 2){
				viewHolder.optionLayout.setVisibility(View.GONE);
				viewHolder.inputLayout.setVisibility(View.VISIBLE);
				String[] dates = mDateMaps.get(groupId);
				if(dates != null) {
					viewHolder.startTime.setText(dates[0]);
					viewHolder.endTime.setText(dates[1]);
				} else {
					viewHolder.startTime.setText(null);
					viewHolder.endTime.setText(null);
				}
				// New listeners are attached on every bind so they capture this row's group id and
				// TextView. Slot 0 is start and slot 1 is end.
				viewHolder.startTime.setOnClickListener(new OnClickSelectDateListener(groupId, 0, viewHolder.startTime));
				viewHolder.endTime.setOnClickListener(new OnClickSelectDateListener(groupId, 1, viewHolder.endTime));
			}else{
				viewHolder.optionLayout.setVisibility(View.VISIBLE);
				viewHolder.inputLayout.setVisibility(View.GONE);
				String childId = option.optString("id");
				String childText = option.optString("text");
				viewHolder.checkValue.setText(childText);
				// A non-empty selection lights its members. With no selection, only the "-101"
				// option is lit, matching the header's unlimited text.
				ArrayList<String> ids = mIdMaps.get(groupId);
				if(ids != null && ids.size() > 0) {
					if(ids.contains(childId)) {
						viewHolder.checkImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_selected);
						viewHolder.checkValue.setTextColor(Color.parseColor("#e70834"));
					} else {
						viewHolder.checkImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_normal);
						viewHolder.checkValue.setTextColor(Color.parseColor("#313131"));
					}
				} else {
					/**
					 *  如果是‘不限’则点亮
					 */
					if("-101".equals(childId)) {
						viewHolder.checkImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_selected);
						viewHolder.checkValue.setTextColor(Color.parseColor("#e70834"));
					} else {
						viewHolder.checkImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_normal);
						viewHolder.checkValue.setTextColor(Color.parseColor("#313131"));
					}
				}
				// The listener reads checkValue's current text on click, so it must be attached
				// after setText above.
				OnClickSelectListener onClickSelectListener =  new OnClickSelectListener(groupId, childId, viewHolder.checkValue, viewHolder.checkImg);
				viewHolder.optionLayout.setOnClickListener(onClickSelectListener);
			}
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Clears all selection state, so the organization header falls back to "all" and every other
	 * group to unlimited, then redraws.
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
		this.notifyDataSetChanged();
	}
	/**
	 * {"id": 111, "selected": [111, 222]},
	 * {"id": 222, "begin_time": "yyyy-MM-dd", "end_time": "yyyy-MM-dd"}
	 * @return jsonArray
	 */
	public JSONArray getFilterConditions() {
		// Group ids and option ids must parse as integers. A failed parse stops the loop, and only
		// the conditions built before it are returned.
		JSONArray conditions = new JSONArray();
		try{
			// Label groups come first, then date groups. A group emptied by deselecting still
			// yields an empty "selected" array.
			for (Map.Entry<String, ?> entry : mIdMaps.entrySet()) {  
			    int id = Integer.parseInt(entry.getKey());
			    ArrayList<String> list  = (ArrayList<String>) entry.getValue();  
			    JSONArray selectedArr = new JSONArray();
			    for(String temp : list) {
			    	int sId = Integer.parseInt(temp);
			    	selectedArr.put(sId);
			    }
			    JSONObject condition = new JSONObject();
			    condition.put("id", id);
			    condition.put("selected", selectedArr);
			    conditions.put(condition);
			}
			
			// Each date group yields one condition, whichever of its slots are set.
			for (Map.Entry<String, ?> entry : mDateMaps.entrySet()) {  
			    int id = Integer.parseInt(entry.getKey());
			    String[] dates = (String[]) entry.getValue();
			    JSONObject condition = new JSONObject();
			    condition.put("id", id);
			    // A date group may hold only one end, so begin or end can be null here; a null
			    // end is left out of the condition.
			    String begin = dates[0];
			    String end = dates[1];
			    // Only the separator changes from "." to "-". Unpadded parts from the date dialog
			    // stay unpadded, so month 3 and day 7 become "-3-7".
			    condition.put("begin_time", begin != null ? begin.replace(".", "-") : null);
			    condition.put("end_time", end != null ? end.replace(".", "-") : null);
			    conditions.put(condition);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return conditions;
	}
	
	
	
	final class ViewHolderParent {
		ImageView arrowImg;
		ImageView typeImg;
		TextView  labelName;
		TextView  attrName;
	}
	
	final class ViewHolderChild {
		LinearLayout optionLayout;
		LinearLayout inputLayout;
		ImageView  checkImg;
		TextView  checkValue;
		TextView  startTime;
		TextView  endTime;
		View      gapLine;
	}
	
	/**
	 * Holds the group id, option id and row views that existed at bind time, so a click updates
	 * the maps and restyles the row at once.
	 */
	class OnClickSelectListener implements View.OnClickListener {
		private String groupId;
		private String childId;
		private TextView checkValue;
		private ImageView checkImg;
		
		public OnClickSelectListener(String groupId, String childId, TextView checkValue, ImageView checkImg){
			this.groupId = groupId;
			this.childId = childId;
			this.checkValue = checkValue;
			this.checkImg = checkImg;
		}
		@Override
		public void onClick(View view) {
			// Rapid repeat taps are dropped so one tap cannot toggle an option twice.
			if(GKUtils.isFastDoubleClick()){
				return;
			}
			// "-101" is the unlimited option, which clears the group's selection
			if("-101".equals(childId)) {
				if(mIdMaps.containsKey(groupId)) {
					ArrayList<String> ids = mIdMaps.get(groupId);
					if(ids != null){
						ids.clear();
					}
					mIdMaps.remove(groupId);
				}
			} else {
				// Text is cached on first click only. Later clicks reuse it even if the row now
				// shows different text.
				if(!mIdTextMaps.containsKey(childId)) {
					mIdTextMaps.put(childId, checkValue.getText().toString());
				}
				// Toggle: a selected option is removed and an unselected one is added. The list is
				// created on first use and is never removed by deselection.
				boolean isSelected = isChildSelected(groupId, childId);
				ArrayList<String> ids = mIdMaps.get(groupId);
				if(ids == null) {
					ids = new ArrayList<String>();
					mIdMaps.put(groupId, ids);
				}
				if(isSelected) {
					if(ids.contains(childId)) {
						ids.remove(childId);
					}
					checkImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_normal);
					// This colour lasts only until the notifyDataSetChanged below rebinds the row
					// with the standard unselected colour.
					checkValue.setTextColor(Color.parseColor("#979797"));
				} else {
					if(!ids.contains(childId)) {
						ids.add(childId);
					}
					checkImg.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_selected);
					checkValue.setTextColor(Color.parseColor("#e70834"));
				}
			}
			// Redraws every row, so the header summary and the "-101" highlight pick up the new
			// state.
			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Returns false when the group has no list yet.
	 */
	private boolean isChildSelected(String groupId, String childId) {
		ArrayList<String> ids = (ArrayList<String>) mIdMaps.get(groupId);
		if(ids == null) {
			return false;
		}
		return ids.contains(childId);
	}
	
	/**
	 * One instance serves one date input: type 0 writes the start slot and type 1 writes the end
	 * slot of the group's date array.
	 */
	class OnClickSelectDateListener implements View.OnClickListener, DatePickDialog.DatePickDialogListener{
		private String id;
		private int type;
		private TextView textView;
		private SuperOrgFilterDatePickDialog mDatePickDialog2;

		public OnClickSelectDateListener(String id, int type, TextView textView) {
			this.id = id;
			this.type = type;
			this.textView = textView;
		}
		@Override
		public void onClick(View v) {
			if(GKUtils.isFastDoubleClick()){
				return;
			}
			// Any dialog this listener still has open is dismissed first, so repeated taps do not
			// stack dialogs.
			if (mDatePickDialog2 != null) {
				mDatePickDialog2.dismiss();
				mDatePickDialog2 = null;
			}
			mDatePickDialog2 = new SuperOrgFilterDatePickDialog(mContext, this);
			mDatePickDialog2.show();
		}
		
		@Override
		public void confirm(int year, int month, int day) {
			// A confirm callback is only honoured while this listener owns a dialog.
			if (mDatePickDialog2 != null) {
				// Parts are joined unpadded, in the "yyyy.MM.dd" shape that compareDate parses.
				String temp = year + "." + month + "." + day;
				String[] dates = mDateMaps.get(id);
				if(dates == null){
					dates = new String[2];
				}
				if(type == 0){
					dates[0] = temp;
				}else if(type == 1){
					dates[1] = temp;
				}
				mDateMaps.put(id, dates); 
				textView.setText(temp);
				// Ordering is checked only when both ends are set. With one end set, the header is
				// not redrawn here and only the tapped field shows the value.
				if(!GeneralTools.isEmpty(dates[0]) && !GeneralTools.isEmpty(dates[1])){
					boolean flag = compareDate(dates[1], dates[0]);
					if(flag){
						notifyDataSetChanged();
					}else{
						// When the end is not strictly after the start, an alert is shown.
						// Confirming it clears the end slot, even if the start was the date just
						// changed.
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
						builder.setTitle(R.string.dialog_general_title);
						builder.setMessage(R.string.time_select_filter);
						builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener (){
							@Override
							public void onPositiveClick(Dialog dlg) {
								dlg.dismiss();
								String[] dates = mDateMaps.get(id);
								dates[1] = null; // 收回结束时间！
								notifyDataSetChanged();
							}
							
						});
						builder.create().show();
					}
				}
			}
		}
		@Override
		public void cancel() {
		}
	}
	
	/**
	 * Returns true only when endTime is strictly later. Equal dates and text that fails to parse
	 * both give false, and the callers treat that as a rejected range.
	 */
	public boolean compareDate(String endTime, String startTime){
		boolean flag = false;
		try {
			DateFormat df = new SimpleDateFormat("yyyy.MM.dd");
			Date dt1 = df.parse(endTime);
			Date dt2 = df.parse(startTime);
			if (dt1.getTime() > dt2.getTime()) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Shows the wait dialog, builds a calendar limited to today through one year from now, then
	 * opens it in a two-button dialog that writes the chosen date into the same slot scheme as
	 * OnClickSelectDateListener.
	 */
	class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean>{
		private String id;
		private int type;
		private TextView textView;
		public ShowDatePickerDialogThread(String id, int type, TextView textView){
			this.id = id;
			this.type = type;
			this.textView = textView;
		}
		@Override
		protected void onPreExecute(){
			mWaitDialog.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Sets the upper bound of the selectable range, one year from the current moment.
			Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);
			mDatePickView = (CalendarPickerView) LayoutInflater.from(mContext).inflate(com.galnotec.phone.lenovo.los.R.layout.calendar_picker_dialog, null, false);
			mDatePickView.init(new Date(), nextYear.getTime()).withSelectedDate(new Date());
			return mDatePickView != null;
		}
		
		@Override
		protected void onPostExecute(Boolean success){
			if(success){
				MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
				builder.setTitle(R.string.plantask_set_deadline);
				builder.setCustomView(mDatePickView);
				builder.setOnPositiveClickListener(R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener (){
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						// Formats with zero padding, which differs from the unpadded text made in
						// OnClickSelectDateListener.confirm. Both shapes parse in compareDate.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
						String temp = dateFormat.format(mDatePickView.getSelectedDate().getTime());
						textView.setText(temp);
						
						String[] dates = mDateMaps.get(id);
						if(dates == null){
							dates = new String[2];
							mDateMaps.put(id, dates); 
						}
						if(type == 0){
							dates[0] = temp;
						}else if(type == 1){
							dates[1] = temp;
						}
						// Same range rule as confirm: the end must be strictly after the start, or
						// the end slot is cleared after the alert.
						if(!GeneralTools.isEmpty(dates[0]) && !GeneralTools.isEmpty(dates[1])){
							boolean flag = compareDate(dates[1], dates[0]);
							if(flag){
								notifyDataSetChanged();
							}else{
								MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
								builder.setTitle(R.string.dialog_general_title);
								builder.setMessage(R.string.time_select_filter);
								builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener (){
									@Override
									public void onPositiveClick(Dialog dlg) {
										dlg.dismiss();
										String[] dates = mDateMaps.get(id);
										dates[1] = null; // 收回结束时间！
										notifyDataSetChanged();
									}
									
								});
								builder.create().show();
							}
						}else{
							// Unlike confirm, a single set end still redraws here, so the header
							// shows it at once.
							notifyDataSetChanged();
						}
					}
					
				});
				builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
				
				mDatePickDialog = builder.create();
				// Dialog sizing on the calendar view is deferred until the dialog is showing.
				mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener(){
					@Override
					public void onShow(DialogInterface dialog) {
						mDatePickView.fixDialogDimens();
					}
				});
				mDatePickDialog.show();
				
				// The height is applied after show(), from a dimension resource.
				int height = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_max_height);
				mDatePickDialog.setCustomViewHeight(height);
			}
			// Runs whether or not the view was built, so the wait dialog never stays open.
			mWaitDialog.dismiss();
		}
	}
}
