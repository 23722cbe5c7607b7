/*
 * Generic adapter whose rows are views owned by GKDataViewBinder objects. getView keeps the binder
 * in the row's tag and creates one when the row is new. On every bind it hands the binder the
 * adapter, the item and the position.
 */
package com.ralrano.adapters.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a list of T whose rows are made and filled by a GKDataViewBinder from the
 * subclass. A null list counts as empty, and positions outside the list give a null item.
 */
public abstract class GKSafeBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;

	public GKSafeBaseAdapter(Context context) {
		this(context, null);
	}

	public GKSafeBaseAdapter(Context context, List<T> initDatas) {
		mContext = context;
		// A null list is replaced by an empty one, so mDatas is not null after construction and
		// getCount needs no check.
		mDatas = (initDatas == null) ? new ArrayList<T>() : initDatas;
	}

	/**
	 * Creates the binder for a new row; it inflates the row's layout.
	 */
	protected abstract GKDataViewBinder<T> getDataViewBinder(Context context);

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		if (position < 0 || position >= mDatas.size()) {
			return null;
		}
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		GKDataViewBinder<T> binder;
		// A recycled row whose tag is not a binder gets a fresh binder, which avoids a
		// ClassCastException on the cast below.
		if (convertView == null || !(convertView.getTag() instanceof GKDataViewBinder)) {
			binder = getDataViewBinder(mContext);
			convertView = binder.getBindView();
			convertView.setTag(binder);
		} else {
			binder = (GKDataViewBinder<T>) convertView.getTag();
		}
		// The item is null when the position is outside the list, so bindData has to accept null.
		binder.bindData(this, getItem(position), position);
		return convertView;
	}
}
