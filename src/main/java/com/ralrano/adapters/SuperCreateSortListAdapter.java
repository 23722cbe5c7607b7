/*
 * Shows chapter entities as rows with a thumbnail chosen by chapter type, an editable title capped
 * at MAX_COUNT weighted units, and a tip showing how many units remain; the delete and sort icons
 * appear only in editable mode. Title edits go back into mListDatas through a TextChangedListener,
 * one per inflated EditText, which writes to the entity at mHasSelectedIndex. A title's focus
 * listener sets that index. Every notifyDataSetChanged, including those from deleting a row and
 * from setEditable, tells OnListStatusCallback whether the list is now empty or filled.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

public class SuperCreateSortListAdapter extends
		ArrayAdapter<SuperChapterEntity> {
	private Context mContext;
	/**
	 * The same list the ArrayAdapter is built on, so removing from it here changes the rows the
	 * adapter reports.
	 */
	private List<SuperChapterEntity> mListDatas;
	private boolean mEditable;	
	private OnListStatusCallback mStatuCallback;
	/**
	 * Measured with calculateLength, so the cap allows 64 ASCII characters, 32 non-ASCII
	 * characters, or a mix such as 20 ASCII plus 22 others.
	 */
	private static final int MAX_COUNT = 32;
	/*当前选中的item:默认为 -1*/
	private int mHasSelectedIndex = -1;
	


	public SuperCreateSortListAdapter(Context context,
			List<SuperChapterEntity> lists, OnListStatusCallback callback) {
		super(context, 0, lists);
		mContext = context;
		mListDatas = lists;
		mStatuCallback = callback;
		/**
		 * initCallback
		 */
		judgeEmptyCallback();

	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		/*刷新回调*/
		judgeEmptyCallback();
	}
	
	/**
	 * Reports an empty state for a null or zero-size list and a filled state otherwise; it does
	 * nothing when no callback was given.
	 */
	private void judgeEmptyCallback() {
		if (mStatuCallback != null) {
			if (mListDatas == null || mListDatas.size() == 0) {
				mStatuCallback.onEmptyCallback();
			} else {
				mStatuCallback.onFillCallback();
			}
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reset before binding so the setText below, which fires watchers already attached to a
		// recycled EditText, writes nothing back to the list. Restored once binding is done.
		int selectedIndex = mHasSelectedIndex;
		mHasSelectedIndex = -1;
		SuperChapterEntity entity = getItem(position);
		ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = View
					.inflate(mContext, R.layout.v4_create_sort_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.deleteIcon = (ImageView)convertView.findViewById(R.id.item_delete_icon);
			viewHolder.sortIcon = (ImageView)convertView.findViewById(R.id.item_sort_icon);
			viewHolder.thumbImage = (ImageView)convertView.findViewById(R.id.item_thumb_image);
			viewHolder.thumbOverlay = (ImageView)convertView.findViewById(R.id.item_thumb_overlay);
			viewHolder.titleText = (EditText)convertView.findViewById(R.id.item_title_input);
			viewHolder.titleCountTip = (TextView)convertView.findViewById(R.id.title_count_tip);
			// Attached only once, when the view is inflated, so the watcher stays with the
			// EditText as it is rebound to other positions; that is why it writes through
			// mHasSelectedIndex instead of a stored position.
			viewHolder.titleText.addTextChangedListener(new TextChangedListener(viewHolder.titleText, viewHolder.titleCountTip));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		/*点击编辑时，是否显示按钮*/
		if (mEditable) {
			viewHolder.deleteIcon.setVisibility(View.VISIBLE);
			viewHolder.sortIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.deleteIcon.setVisibility(View.GONE);
			viewHolder.sortIcon.setVisibility(View.GONE);
		}
		// Chapter types 0 to 3 each set the thumbnail; any other type leaves the overlay and image
		// as the recycled view had them.
		if (entity != null) {
			/*设置缩略图*/
			if (entity.getChapterType() == 0) {
				viewHolder.thumbOverlay.setVisibility(View.VISIBLE);
				MPSImageLoader.showHttpImage(entity.getChapterUrl()
						+ "?vframe/jpg/offset/1/w/120/h/80",
						viewHolder.thumbImage);
			} else if (2 == entity.getChapterType()) {
				viewHolder.thumbOverlay.setVisibility(View.GONE);
				viewHolder.thumbImage.setImageResource(R.drawable.ic_v4_super_plantask);
			} else if (1 == entity.getChapterType()) {
				viewHolder.thumbOverlay.setVisibility(View.GONE);
				viewHolder.thumbImage.setImageResource(R.drawable.ic_v4_super_pdf);
			} else if (3 == entity.getChapterType()) {
				viewHolder.thumbOverlay.setVisibility(View.GONE);
				viewHolder.thumbImage.setImageResource(R.drawable.ic_v4_super_lightapp);
			}
			/*设置标题*/
			String title = entity.getChapterTitle();
			// Cuts the title by character count, not by weighted length, so a 40-character ASCII
			// title keeps 32 characters, a weighted length of 16.
			if (title != null && title.length() > MAX_COUNT ) {
				title = title.substring(0, MAX_COUNT);
			}
			viewHolder.titleText.setText(title);
			viewHolder.titleText.setSelection(viewHolder.titleText.length());
			// The tip shows MAX_COUNT minus the weighted length; for a 10-character ASCII title
			// that is 32 - 5 = 27.
			long count = calculateLength(viewHolder.titleText.getText().toString());
			viewHolder.titleCountTip.setText(String.format(mContext.getString(ralrano.core.R.string.mps_qa_send_input), (MAX_COUNT - count)));
			
			viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (GKUtils.isFastDoubleClick()) {
	                    return;
	                }
					// Removes the row at the position captured when this row was bound. The notify
					// call reports an empty or filled list, and an empty list also leaves editable
					// mode.
					mListDatas.remove(position);
					notifyDataSetChanged();
					if (mListDatas == null || mListDatas.size() == 0) {
						setEditable(false);
					}
				}
			});
			
			viewHolder.titleText.setLongClickable(false);
			// remember which item's title is being edited
			viewHolder.titleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				// Fires when focus is gained and also when it is lost, and records this row's
				// position either way.
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					mHasSelectedIndex = position;
				}
			});

			
		}

		mHasSelectedIndex = selectedIndex;
		return convertView;
	}
	
	/**
	 * 计算长度
	 */
	private long calculateLength(CharSequence c) {
		// Counts characters with codes 1 to 126 as half a unit and all others as one, then rounds
		// down; for example, "ab" plus one Chinese character gives 0.5 + 0.5 + 1 = 2, and "abc"
		// gives 1.5, which is floored to 1.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return (long)Math.floor(len);
	}
	
	/**
	 * Redraws the list so every row shows or hides its delete and sort icons.
	 */
	public void setEditable(boolean editable) {
		mEditable = editable;
		notifyDataSetChanged();
	}
	
	public boolean getEditable() {
		return mEditable;
	}

	static class ViewHolder {
		ImageView deleteIcon;
		ImageView sortIcon;
		ImageView thumbImage;
		ImageView thumbOverlay;
		EditText titleText;
		TextView titleCountTip;
	}
	
	public interface OnListStatusCallback {
		public void onEmptyCallback();
		public void onFillCallback();
	}
	
	
	/**
	 * 
	 * 根据EditText获取当前item
	 */
	class TextChangedListener implements TextWatcher {

		/**
		 * The EditText and count tip this watcher was attached with; the watcher edits and
		 * measures these views directly.
		 */
		private EditText edit;
		private TextView countTip;
		
		private int editStart;
		private int editEnd;

		public TextChangedListener(EditText edit, TextView countTip) {
			this.edit = edit;
			this.countTip = countTip;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// No writes happen while the index is -1, which getView sets during binding, so a
				// programmatic setText does not overwrite a chapter title.
				if (mHasSelectedIndex != -1 ) {
					if (s == null) {
						mListDatas.get(mHasSelectedIndex).setChapterTitle(null);
					} else {
						mListDatas.get(mHasSelectedIndex).setChapterTitle(s.toString());
					}
					judgeEmptyCallback();
					
					editStart = edit.getSelectionStart();
                    editEnd = edit.getSelectionEnd();
                    // Detached while deleting so the deletions do not call afterTextChanged again
                    // from inside this call; it is re-attached after the loop.
                    edit.removeTextChangedListener(this);
                    
                    // Deletes from just before the cursor until the weighted length fits; for
                    // example, typing one Chinese character at the end of a title that already
                    // weighs 32 removes that character.
                    while (calculateLength(s.toString()) > MAX_COUNT) {
                        s.delete(editStart - 1, editEnd);
                        editStart--;
                        editEnd--;
                    }
                    edit.addTextChangedListener(this);
                    
                    // Recomputed from the EditText after the trimming, so the tip never shows a
                    // negative remainder after trimming.
                    long count = calculateLength(edit.getText().toString());
                    countTip.setText(String.format(mContext.getString(ralrano.core.R.string.mps_qa_send_input), (MAX_COUNT - count)));
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}


}
