/*
 * Shows a popup grid of question labels and reports taps by position; each cell's background shows
 * whether its question has been answered. The labels come from the string list given to the
 * constructor. The answered flags come from the QuestionEntity list passed to setListDataChange.
 * The adapter reads both lists at the same position, so the entity list must be set before the
 * grid draws and be at least as long as the label list. Item taps only forward the position, and
 * the window stays open.
 */
package com.ralrano.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.QuestionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 考试选择题目的窗口
 */
@SuppressLint("ViewConstructor")
public class ExamSelectWindow extends PopupWindow {

	/**
	 * Only refreshes the grid so cells re-read their answered flags; selectPos is neither stored
	 * nor used.
	 */
	public void setSelectedPosition(int selectPos){
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the entity list that backgrounds are read from and redraws the grid; the label list
	 * stays the same.
	 */
	public void setListDataChange(ArrayList<QuestionEntity> list){
		mList = list;
		mListAdapter.notifyDataSetChanged();
	}

	private Context mContext;
	private int mWidth;
	private int mHeight;
	private GridView mPopList;
	private List<String> mListData;
	private OnPopItemClickListener listener;
	private PopListAdapter mListAdapter;
	
	private ArrayList<QuestionEntity> mList;

	public ExamSelectWindow(Context context, List<String> listData, OnPopItemClickListener listener) {
		super(context);
		mContext = context;
		mListData = listData;
		this.listener = listener;
		initWindow();
		initViews();
	}

	private void initWindow() {
		// The width is the screen width minus 30 px, e.g. 1080 gives 1050; the context must be an
		// Activity or the cast throws.
		mWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth() - 30;
		mHeight = mContext.getResources().getDimensionPixelSize(R.dimen.exam_pop_window_height);
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.exam_pop_window, null);
		setContentView(contentView);
		setWidth(mWidth);
		setHeight(mHeight);
		setFocusable(true);
		Drawable background = mContext.getResources().getDrawable(R.drawable.ic_v4_exam_pop_bg);
		setBackgroundDrawable(background);
	}

	private void initViews() {
		mPopList = (GridView) getContentView().findViewById(R.id.exam_pop_gird);
		// The adapter is backed by the label list, so the grid's item count follows the label
		// list, not mList.
		mListAdapter = new PopListAdapter(mContext, mListData);
		mPopList.setAdapter(mListAdapter);
		mPopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if ( ExamSelectWindow.this.listener != null) {
					// Only the position is passed on; the caller maps it to a question and decides
					// whether to dismiss.
					listener.onPopItemClick(position);
				}
				
			}
		});
	}

	public interface OnPopItemClickListener {
		void onPopItemClick(int position);
	}
	class PopListAdapter extends ArrayAdapter<String> {

		public PopListAdapter(Context context, List<String> list) {
			super(context, 0, list);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the ViewHolder kept in the tag. The label and the answered
			// flag are read at the same position from the two lists.
			String rslt = getItem(position);
			QuestionEntity entity = mList.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.exam_pop_window_item, null);
				holder.examText = (TextView) convertView.findViewById(R.id.exam_pop_list_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.examText.setText(rslt);
			if (entity.isIfHasDo()) {
				holder.examText.setBackgroundResource(R.drawable.ic_v4_exam_subject_completed);
			}else {
				holder.examText.setBackgroundResource(R.drawable.ic_v4_exam_subject_undo);
			}
			return convertView;
		}
	}
	
	class ViewHolder {
		TextView examText;
	}
}
