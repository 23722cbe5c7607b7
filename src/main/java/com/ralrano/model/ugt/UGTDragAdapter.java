/*
 * Adapter for a DragGridView that lists UGTDragEntity items and tracks which one is checked. The
 * last position is drawn as an add button with no number, delete mark or checked background; every
 * other item shows its 1-based number and, in delete mode, a delete mark. The grid calls
 * setHideItem, reorderItems and removeItem through DragGridBaseAdapter, and the adapter moves
 * mCheckedPosition so it keeps pointing at the same entity as the list shifts. getCheckedFragment
 * reads the fragment at that index.
 */
package com.ralrano.model.ugt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotec.phone.lenovo.los.R;

import ralrano.core.component.draggridview.DragGridBaseAdapter;
import ralrano.core.component.draggridview.DragGridView;

import java.util.Collections;
import java.util.List;

public class UGTDragAdapter extends BaseAdapter implements DragGridBaseAdapter {
	
	private Context mContext;
	/**
	 * -1 hides nothing; otherwise the item at this index is drawn INVISIBLE, so it keeps its cell
	 * space.
	 */
	private int mHidePosition = -1;
	/**
	 * Held by reference, so reorder and remove change the caller's list as well.
	 */
	private List<UGTDragEntity> mDragItems;
	private DragGridView mDragView;
	private boolean mIsDeleteMode; // 标记是否进入删除模式
	
	private int mCheckedPosition; // 标记当前选中的Fragment下标
	
	public UGTDragAdapter(Context context, List<UGTDragEntity> dragItems, DragGridView dragView) {
		mContext = context;
		mDragItems = dragItems;
		mDragView = dragView;
	}
	
	/**
	 * 切换删除模式，即点击gridviewitem的删除按钮时需要出现的“×”符号的显示与隐藏
	 */
	public void toggleDeleteMode() {
		mIsDeleteMode = !mIsDeleteMode;
		notifyDataSetChanged();
	}
	
	public boolean isInDelelteMode() {
		return mIsDeleteMode;
	}
	
	public void setCheckedPosition(int position) {
		mCheckedPosition = position;
		notifyDataSetChanged();
	}
	
	public int getCheckedPosition() {
		return mCheckedPosition;
	}
	
	/**
	 * Requires mCheckedPosition to be a valid index into the list.
	 */
	public UGTRightFragment getCheckedFragment() {
		return mDragItems.get(mCheckedPosition).getFragment();
	}
	
	@Override
	public int getCount() {
		return null == mDragItems ? 0 : mDragItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mDragItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A new item view is inflated on every call and convertView is not reused, so no
		// visibility or background carries over from another row.
		View itemView = View.inflate(mContext, R.layout.ugt_drag_item, null);
		
		RelativeLayout rootView = (RelativeLayout) itemView.findViewById(R.id.drag_root_view);
		ImageView itemImage = (ImageView) itemView.findViewById(R.id.drag_item_image);
		ImageView deleteBtn = (ImageView) itemView.findViewById(R.id.drag_item_delete_btn);
		TextView digitView = (TextView) itemView.findViewById(R.id.drag_item_digit);
		
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, "delete", Toast.LENGTH_SHORT).show();
			}
		});
		
		if (position == getCount() - 1) { // 新增按钮没有下标语义
			deleteBtn.setVisibility(View.GONE);
			digitView.setVisibility(View.GONE);
			itemImage.setImageResource(R.drawable.ugt_item_add_btn);
		} else {
			deleteBtn.setVisibility(mIsDeleteMode ? View.VISIBLE : View.GONE);
			digitView.setVisibility(View.VISIBLE);
			digitView.setText(String.valueOf(position + 1));
		
			// Checked or normal background is set only on real items; the add button keeps the
			// layout's own background.
			if (position == mCheckedPosition) {
				rootView.setBackgroundResource(R.drawable.ugt_drag_item_checked_bg);
			} else {
				rootView.setBackgroundResource(R.drawable.ugt_drag_item_normal_bg);
			}
		}

		// Applied after both branches, so the add button slot can be hidden too.
		if (position == mHidePosition) {
			itemView.setVisibility(View.INVISIBLE);
		}
		
		return itemView;
	}

	@Override
	public void reorderItems(int oldPosition, int newPosition) {
		// Adjacent swaps shift every item between the two positions by one, e.g. moving 1 to 3 in
		// [A,B,C,D] gives [A,C,D,B]; the set then puts the saved entity at newPosition.
		UGTDragEntity entity = mDragItems.get(oldPosition);
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				Collections.swap(mDragItems, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			for (int i = oldPosition; i > newPosition; i--) {
				Collections.swap(mDragItems, i, i - 1);
			}
		}
		mDragItems.set(newPosition, entity);
		// The checked index follows its entity: if it was the moved item it takes newPosition, and
		// if it lay in between it shifts one toward the old slot, e.g. old 1, new 3, checked 2
		// becomes 1.
		if (mCheckedPosition == oldPosition) {
			mCheckedPosition = newPosition;
		} else if (oldPosition < mCheckedPosition && mCheckedPosition <= newPosition) {
			mCheckedPosition--;
		} else if (newPosition <= mCheckedPosition && mCheckedPosition < oldPosition) {
			mCheckedPosition++;
		}
	}
	
	@Override
	public void setHideItem(int hidePosition) {
		this.mHidePosition = hidePosition;
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(int removePosition) {
		// Removal shifts later items down, so mCheckedPosition is shifted with them.
		mDragItems.remove(removePosition);
		if (removePosition < mCheckedPosition) {
			mCheckedPosition--;
		} else if (mCheckedPosition > 0 && mCheckedPosition >= mDragItems.size() - 1) {
			mCheckedPosition--;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemsCount() {
		return mDragItems.size();
	}



}
