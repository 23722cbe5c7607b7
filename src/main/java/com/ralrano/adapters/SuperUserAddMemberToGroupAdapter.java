/*
 * Shows member rows with avatar, initial, name and a check mark read from each item's "checked"
 * field. A row tap flips "checked" inside the list's own JSON object, so the choice survives
 * recycling and can be read back from the list. It then redraws and passes the view and position
 * to the optional swipe-menu listener. The type parameter is not enforced: getView casts every
 * item to JSONObject, and the context must be an Activity.
 */
package com.ralrano.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.SwipeListeners;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.RoundedImageView;
import ralrano.core.swipemenulistview.SwipeMenuLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SuperUserAddMemberToGroupAdapter<T> extends BaseAdapter {

	private Context mContext;
	private List<T> adapterData;
	private SwipeListeners.OnSwipeMenuClickListener mOnSwipeMenuClickListener;

	public SuperUserAddMemberToGroupAdapter(Context context, List<T> list) {
		// A null list is rejected up front because getCount, getItem and getView all use it
		// directly.
		if (list == null) {
			throw new IllegalArgumentException();
		}

		mContext = context;
		adapterData = list;
	}

	public int getCount() {
		return adapterData.size();
	}

	public Object getItem(int position) {
		return adapterData.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id, so ids change when the list is reordered.
		return position;
	}

	@SuppressLint("NewApi") 
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.v4_item_userl_add_group, null);
			holder = new ViewHolder();
			holder.itemMainLay = (LinearLayout) convertView.findViewById(R.id.item_main);
			holder.headImv = (RoundedImageView) convertView.findViewById(R.id.head_imv);
			holder.headSexName = (TextView) convertView.findViewById(R.id.head_sex_name_tv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.checkedTv = (TextView) convertView.findViewById(R.id.check_tv);
			// The avatar is a square at 15% of screen width, so 1080 px gives 162 px; this is set
			// only when the row is first inflated.
			holder.headImv.getLayoutParams().width =(int) (GeneralTools.getScreenWidth((Activity) mContext) * 0.15f);
			holder.headImv.getLayoutParams().height =holder.headImv.getLayoutParams().width;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject object = (JSONObject) adapterData.get(position);
		String url = object.optString("icon");
		
		boolean checked = object.optBoolean("checked");
		// An unchecked row shows the unchecked icon and dims the avatar to 20% opacity; a checked
		// row restores full opacity.
		if (!checked) {
			holder.checkedTv.setBackgroundResource(R.drawable.ic_v4_unchecked);
			holder.headImv.setAlpha(0.2f);
		} else {
			holder.checkedTv.setBackgroundResource(R.drawable.ic_v4_checked);
			holder.headImv.setAlpha(1f);
		}
		String name = object.optString("real_name");
		holder.nameTv.setText(name);
		
		// first letter of the name shown as a placeholder avatar
		String headSexName = "";
		// An empty name leaves the initial blank; "anna" shows "A".
		if (name != null && !name.equals("") && name.length() >= 1) {
			headSexName = name.substring(0,1).toUpperCase();
		}
		
		holder.headSexName.setText(headSexName);
		GeneralTools.setUserHeader(url, holder.headImv, holder.headSexName);

		holder.itemMainLay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					try {
						// The item is read again at click time and changed in place, and
						// notifyDataSetChanged rebinds the rows so the icon and opacity follow the
						// new value.
						JSONObject object = (JSONObject) adapterData.get(position) ;
						object.put("checked", !object.optBoolean("checked"));
						SuperUserAddMemberToGroupAdapter.this.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The listener is called after the toggle, even if the put failed.
					if (mOnSwipeMenuClickListener != null) {
						mOnSwipeMenuClickListener.onClick(v, position);
					}
				}
				
			}
		});

		return convertView;

	}

	static class ViewHolder {
		LinearLayout itemMainLay;
		RoundedImageView headImv;
		TextView headSexName;
		TextView nameTv;
		TextView checkedTv;
		SwipeMenuLayout swipeMenuLayout;
	}

	public SwipeListeners.OnSwipeMenuClickListener getmOnSwipeMenuClickListener() {
		return mOnSwipeMenuClickListener;
	}

	public void setmOnSwipeMenuClickListener(SwipeListeners.OnSwipeMenuClickListener mOnSwipeMenuClickListener) {
		this.mOnSwipeMenuClickListener = mOnSwipeMenuClickListener;
	}

}
