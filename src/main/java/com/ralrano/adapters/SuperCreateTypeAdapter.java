/*
 * Lists course categories from JSON objects and marks any row whose "id" matches the selected id
 * with a check image. In edit mode each row also offers a delete icon. A delete sends a request
 * for the category's URL through the injected VolleyRequestHelper while a wait dialog is shown;
 * cancelling the dialog cancels the request. The row is removed from the backing list and the view
 * refreshed only on success, and the current selection is kept. The category named "其他" cannot be
 * deleted: its icon is invisible in edit mode, and a tap on it shows a toast instead.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * @Title: SuperCreateTypeAdapter.java
 * @Package com.ralrano.adapters
 */
public class SuperCreateTypeAdapter extends ArrayAdapter<JSONObject> {
	
	private Context mContext;
	private List<JSONObject> mListDatas;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Created once per adapter and shared by every delete; cancelling it cancels the helper's
	 * pending request.
	 */
	private MPSWaitDialog mDialog;
	/** 如果有业务需要， 这里初始化一个 hasSelectedId，处理选中状态*/
	
	private String mHasSelectedId;
	/**
	 * Read in getView; setEditMode does not redraw, so callers must refresh the list themselves to
	 * show the change.
	 */
	private boolean mEditMode;
	
	/**
	 * With no selected id, equals(null) is false for every row, so no check image appears.
	 */
	public SuperCreateTypeAdapter(Context context ,List<JSONObject> objects,VolleyRequestHelper requestHelper) {
		this(context,objects,null,requestHelper);
	}
	
	public SuperCreateTypeAdapter(Context context ,List<JSONObject> objects, String hasSelectedId,VolleyRequestHelper requestHelper) {
		super(context,0,objects);
		this.mContext = context;
		this.mListDatas = objects;
		this.mHasSelectedId = hasSelectedId;
		this.mRequestHelper = requestHelper;
		mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}
	
	/**
	 * 如果需要选中状态业务，调用
	 * @param hasSelectedId
	 */
	public void notifyDataSetChanged(String hasSelectedId) {
		// Swaps the selected id before redrawing, so only rows whose id matches get the check
		// image.
		this.mHasSelectedId = hasSelectedId;
		super.notifyDataSetChanged();
	}
	
	public void setEditMode(boolean isEdit) {
		this.mEditMode = isEdit;
	}
	
	public boolean getEditMode() {
		return this.mEditMode;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		JSONObject jsonObj = getItem(position);
		
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_super_create_add_type_item, null);
			holder.deleteIcon = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.item_delete_icon);
			holder.typeCb = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.ic_type_check);
			holder.typeName = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.type_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			// optString returns an empty string for a missing key, so such a row shows a blank
			// name.
			final String categoryId = jsonObj.optString("id");
			final String typename = jsonObj.optString("name");
			holder.typeName.setText(typename);
			
			if (jsonObj.optString("id").equals(mHasSelectedId)) {
				holder.typeCb.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_add_type);
			} else {
				// Resource 0 clears the image, so a recycled row does not keep an earlier check
				// mark.
				holder.typeCb.setImageResource(0);
			}
			
			/**设置编辑状态,除了“其他”以外，我们应该加一个删除按钮*/
			if (mEditMode) {
				// INVISIBLE keeps the icon's space, so the "其他" row stays aligned with deletable
				// rows; outside edit mode GONE removes the space.
				if ("其他".equals(typename.trim())) {
					holder.deleteIcon.setVisibility(View.INVISIBLE);
				} else {
					holder.deleteIcon.setVisibility(View.VISIBLE);
				}
			} else {
				holder.deleteIcon.setVisibility(View.GONE);
			}
			
			// The name is checked again on tap, so "其他" shows a toast instead of being deleted.
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!GKUtils.isFastDoubleClick()) {
						if ("其他".equals(typename.trim())) {
							GeneralTools.showToast(mContext, R.string.type_delete_other);
						} else {
							deleteItem(categoryId, position);
						}
					}
					
				}
			});
		}
		return convertView;
	}

	
	/**
	 * Shows the wait dialog, then sends the request. The position captured at bind time is the
	 * index removed on success.
	 */
	private void deleteItem(String categoryId ,final int position) {
		mDialog.show();
		Response.Listener<String> success = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mDialog.dismiss();
				mListDatas.remove(position);
				// The current selected id is passed back, so the selection is kept while the list
				// shrinks.
				notifyDataSetChanged(mHasSelectedId);
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// Only 401 and 403 are handled, both with the token-expired alert. Other codes,
				// and errors without a network response, only close the dialog.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
                    switch (statusCode) {
                        case 401:
                            LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                            break;
                        case 403:
                            LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                            break;
                    }
				}
			}
		};
		
		// The URL is host, then "course/category/", the id and a trailing slash; for example, id
		// 12 ends in "course/category/12/".
		String url = AppConfig.getHost() + "course/category/" + categoryId +"/";
		mRequestHelper.getString4Delete(url, 180000, true, success, error);
	}
	
	private class ViewHolder {
		
		ImageView deleteIcon;
		ImageView typeCb;
		TextView typeName;
	}
}
