/*
 * Binds course material rows from JSON, each showing a title and a thumbnail whose source depends
 * on media_type. Types 1, 100 and 6 get fixed drawables. Any other type loads a remote image from
 * the item's url with a fixed query suffix appended, and the check mark is hidden on every row.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

import org.json.JSONObject;

public class SuperCourseDetailListAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;

	public SuperCourseDetailListAdapter(Context context,
			List<JSONObject> objects) {
		super(context, 0, objects);
		mContext = context;
	}


	final class ViewHolder {
		ImageView thumb;
		ImageView check;
		TextView title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final JSONObject jsonObj = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.v4_super_create_add_matrial_item, null);
			holder.thumb = (ImageView) convertView
					.findViewById(R.id.matrial_thumb);
			holder.check = (ImageView) convertView
					.findViewById(R.id.matrial_check);
			holder.title = (TextView) convertView
					.findViewById(R.id.matrial_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The check icon is hidden before the null test, so even a null item leaves it hidden.
		holder.check.setVisibility(View.GONE);
		String postfix = "?vframe/jpg/offset/1/w/120/h/80";
		if (jsonObj != null) {
			// A missing media_type reads as 0, which goes to the remote-image branch.
			int mType = jsonObj.optInt("media_type");
			Log.v("tbp", "mtype====" + mType);
			holder.title.setText(jsonObj.optString("title"));
			// For example, media_type 100 shows the plan-task drawable, while media_type 2 loads
			// url + postfix.
			if (mType == 1) {
				holder.thumb.setImageResource(R.drawable.ic_v4_super_pdf);
			} else if (mType == 100) {
				holder.thumb.setImageResource(R.drawable.ic_v4_super_plantask);
			} else if (mType == 6) {
				holder.thumb.setImageResource(R.drawable.ic_v4_super_lightapp);
			} else {
				// The loader receives the suffixed URL and the holder's ImageView, so a recycled
				// row gets its thumbnail replaced.
				MPSImageLoader.showHttpImageNotAnim(
						jsonObj.optString("url") + postfix,  holder.thumb);

			}

		}
		return convertView;
	}

}
