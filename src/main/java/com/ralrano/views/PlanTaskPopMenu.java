/*
 * Shows a popup list of task names at half the screen width, with one highlighted row, a loading
 * footer and paged loading. A load starts when scrolling stops with the footer in view, more pages
 * flagged and no load running. It sets the loading flag and calls the load-more listener. The
 * caller then adds items and calls setLoadingFlag(false) and notifyDataSetChanged with the
 * selected index, and calls setHasMore(false) when no pages remain. Picking a row reports its
 * position and text and dismisses the popup. With more than six positions, the list height is
 * capped at six rows.
 */
package com.ralrano.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;

import java.util.List;

/**
 * 任务列表弹出菜单
 */
@SuppressLint("ViewConstructor")
public class PlanTaskPopMenu extends PopupWindow {

	/**
	 * Set here when a load starts and cleared only through setLoadingFlag, so the caller must
	 * reset it or no further load will fire.
	 */
	private boolean mIsLoading;
	private Activity mContext;
	private ListView mPopList;
	private List<String> mListItems;
	private PopListAdapter mListAdapter;
	private View mFootView;
	/**
	 * Row drawn in the pressed state; it starts at 0, so the first row is highlighted until
	 * notifyDataSetChanged is called.
	 */
	private int mCurrentSelectedIdx;
	/**
	 * false by default, so no load fires until setHasMore(true) is called.
	 */
	private boolean mHasMore;

	public static interface OnLoadMoreListener {
		void onLoadMore();
	}

	public static interface OnSelectedListener {
		public void onSelected(int position, String item);
	}

	private OnSelectedListener mOnCheckedListener;
	private OnLoadMoreListener mOnLoadMoreListener;

	public void setOnSelectedListener(OnSelectedListener listener) {
		mOnCheckedListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	public void setLoadingFlag(boolean flag) {
		mIsLoading = flag;
	}

	public void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
		// Removing the footer makes the last item the last position; this class never adds the
		// footer back, so a later true only re-enables loading.
		if (!hasMore)
			mPopList.removeFooterView(mFootView);
	}

	/**
	 * Sets the highlight, redraws the rows and recalculates the height cap for the new item count.
	 */
	public void notifyDataSetChanged(int currentSelectedIdx) {
		mCurrentSelectedIdx = currentSelectedIdx;
		mListAdapter.notifyDataSetChanged();
		caculateListViewHeight(mPopList);
	}

	public PlanTaskPopMenu(Activity context, List<String> listItems) {
		super(context);
		mContext = context;
		mListItems = listItems;
		initWindow();
		initViews();
	}

	private void initWindow() {
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.plantask_popmenu, null);

		this.setContentView(contentView);

		int w = mContext.getWindowManager().getDefaultDisplay().getWidth();
		// The popup takes half the screen width and its content's height.
		this.setWidth(w / 2);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);

		ColorDrawable dw = new ColorDrawable(0);
		this.setBackgroundDrawable(dw);
	}

	private void initViews() {
		mFootView = LayoutInflater.from(mContext).inflate(
				R.layout.plantask_popmenu_footer, null);
		mPopList = ((ListView) getContentView().findViewById(R.id.pop_list));
		// Added with no data and as not selectable, so taps on it never reach the item click
		// listener.
		mPopList.addFooterView(mFootView, null, false);
		mListAdapter = new PopListAdapter(mContext, mListItems);
		mPopList.setAdapter(mListAdapter);
		caculateListViewHeight(mPopList);

		mPopList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// getCount includes the footer while it is attached, so the last visible
					// position equal to getCount() - 1 means the footer is on screen; e.g. with 10
					// items that is position 10.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)
							&& mHasMore && !mIsLoading) {
						// 加载更多功能的代码
						if (mOnLoadMoreListener != null) {
							// The flag is set before the call so that idle events during the load
							// do not request again.
							mIsLoading = true;
							mOnLoadMoreListener.onLoadMore();
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		mPopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions count from the list start, and only item rows are clickable, so this
				// is an index into listItems.
				String item = (String) parent.getItemAtPosition(position);
				if (mOnCheckedListener != null)
					mOnCheckedListener.onSelected(position, item);
				dismiss();
			}
		});
	}

	/**
	 * With more than six positions (the footer counts while attached), this measures the first six
	 * rows unconstrained (measure(0, 0)) and sums their heights, e.g. six 48 px rows give 288 px
	 * before dividers. With six or fewer, any earlier height is kept. An exception is printed and
	 * leaves the height as it was.
	 */
	private void caculateListViewHeight(ListView listView) {
		try {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null || listAdapter.getCount() <= 6)
				return;
			int maxHeigth = 0;
			for (int i = 0, len = 6; i < len; i++) {
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				maxHeigth += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// The divider total is counted over the gaps between the 6 rows: with 2 px
			// dividers, 10 px is added.
			params.height = maxHeigth
					+ (listView.getDividerHeight() * (6 - 1));
			listView.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PopListAdapter extends ArrayAdapter<String> {

		public PopListAdapter(Context context, List<String> listData) {
			super(context, 0, listData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String itemName = getItem(position);
			ViewHolder holdler = null;
			if (convertView == null) {
				holdler = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.plantask_popmenu_item, null);
				holdler.itemName = (TextView) convertView
						.findViewById(R.id.item_text);
				convertView.setTag(holdler);
			} else {
				holdler = (ViewHolder) convertView.getTag();
			}
			holdler.itemName.setText(itemName);
			// Non-selected rows are reset explicitly because convertView may be a recycled row
			// that was highlighted before.
			if (position == mCurrentSelectedIdx)
				holdler.itemName.setPressed(true);
			else
				holdler.itemName.setPressed(false);
			return convertView;
		}

		class ViewHolder {
			TextView itemName;
		}
	}
}
