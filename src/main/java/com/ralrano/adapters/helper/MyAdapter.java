/*
 * Lists plain strings: GKSafeBaseAdapter asks for a DataViewBinder, which inflates
 * R.layout.list_item, finds its TextView once and puts each item's string into it.
 */
package com.ralrano.adapters.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;

import java.util.List;

public class MyAdapter extends GKSafeBaseAdapter<String> {

	public MyAdapter(Context ctx) {
		super(ctx);
	}

	public MyAdapter(Context ctx, List<String> initDatas) {
		super(ctx, initDatas);
	}

	@Override
	protected GKDataViewBinder<String> getDataViewBinder(Context context) {
		return new DataViewBinder(context, R.layout.list_item);
	}

	static class DataViewBinder extends GKDataViewBinder<String> {
		private TextView tv;

		protected DataViewBinder(Context ctx, int layoutId) {
			super(ctx, layoutId);
		}

		@Override
		public void initViewFields(View convertView) {
			// The GKDataViewBinder constructor calls this right after inflating, so tv is set
			// before any bindData.
			tv = (TextView) convertView.findViewById(R.id.list_item);
		}

		@Override
		public void bindData(GKSafeBaseAdapter<String> dataAdapter, String data, int position) {
			tv.setText(data);
		}
	}
}
