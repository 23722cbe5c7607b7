/*
 * Handles a click by fetching one course's JSON over Volley and showing its outline in a custom
 * dialog. onClick ignores rapid repeat clicks, shows the shared wait dialog, and builds success
 * and error callbacks that each dismiss it first. A non-null response goes to showOutlineDialog,
 * which fills a header from the stored thumbnail URL and the response's name and description, then
 * appends one row per section object. A null response or a failed request ends in a one-button
 * alert, except HTTP 401 and 403, which show the token-expired alert instead.
 */
package com.ralrano.model.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All request and dialog inputs are fixed at construction and never reassigned, and each click
 * builds fresh callbacks, so one instance can serve repeated clicks.
 */
public final class OutlineInfoListener implements View.OnClickListener {

	private Context mContext;
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Image URL passed straight to MPSImageLoader for the dialog header; the image is not taken
	 * from the response.
	 */
	private String mThumb;
	/**
	 * Placed between "course/" and "/" in the request path, so course id 42 requests the V2 host
	 * followed by course/42/.
	 */
	private String mCourseId;

	public OutlineInfoListener(Context context, MPSWaitDialog dialog, VolleyRequestHelper requestHelper, String thumb, String courseId) {
		mContext = context;
		mDialog = dialog;
		mRequestHelper = requestHelper;
		mThumb = thumb;
		mCourseId = courseId;
	}

	@Override
	public void onClick(View v) {
		// The whole click is skipped when GKUtils reports a fast double click, so no second
		// request or wait dialog starts.
		if (!GKUtils.isFastDoubleClick()) {
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Dismissing before either branch keeps the wait dialog from staying over the
					// outline or the alert.
					mDialog.dismiss();
					if (response != null) {
						showOutlineDialog(response);
					} else {
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
						builder.setTitle(R.string.dialog_general_title);
						builder.setMessage(R.string.common_get_data_failed);
						builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
						builder.create().show();
					}
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					// Only an error that carries a networkResponse has its status checked; one
					// without it falls through to the generic alert.
					if ((null != error) && (null != error.networkResponse)) {
						int code = error.networkResponse.statusCode;
						// Both codes go to the token-expired alert, and returning here keeps the
						// generic alert from also showing.
						if ((code == 401) || (code == 403)) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
							return;
						}
					}
					MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
					builder.setTitle(R.string.dialog_general_title);
					builder.setMessage(R.string.common_get_data_failed);
					builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
					builder.create().show();
				}
			};

			String url = AppConfig.getHostV2() + "course/" + mCourseId + "/";
			mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
		}
	}

	/**
	 * Builds all content views first, then creates the dialog, and sizes it only after it is
	 * shown.
	 */
	private void showOutlineDialog(JSONObject response) {
		if (null != response) {
			// Layout and view ids come from the com.galnotec R class while strings come from
			// ralrano.core.R, so both resource sets must be present.
			View outlineContainer = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_outline_dialog, null);
			ImageView imgView = (ImageView) outlineContainer.findViewById(com.galnotec.phone.lenovo.los.R.id.outline_image);
			TextView nameView = (TextView) outlineContainer.findViewById(com.galnotec.phone.lenovo.los.R.id.outline_name);
			TextView desView = (TextView) outlineContainer.findViewById(com.galnotec.phone.lenovo.los.R.id.outline_description);
			LinearLayout outlineLayout = (LinearLayout) outlineContainer.findViewById(com.galnotec.phone.lenovo.los.R.id.outline_layout);

			MPSImageLoader.showHttpImage(mThumb, imgView, true);
			nameView.setText(response.optString("name"));
			desView.setText(response.optString("description"));
			JSONArray sectionArr = response.optJSONArray("sections");
			// A response without a "sections" array, like an empty array, shows the header only;
			// entries that are not objects are skipped.
			for (int i = 0; (null != sectionArr) && (i < sectionArr.length()); i++) {
				JSONObject sectionJson = sectionArr.optJSONObject(i);
				if (null == sectionJson) {
					continue;
				}
				View sectionView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_outline_dialog_chapter, null);
				TextView titleView = (TextView) sectionView.findViewById(com.galnotec.phone.lenovo.los.R.id.outline_item_title);
				TextView chapDesView = (TextView) sectionView.findViewById(com.galnotec.phone.lenovo.los.R.id.outline_item_description);
				// The number is order + 1 between two localized strings, so order 0 shows as 1 and
				// order 2 as 3; a missing order reads as 0 and a missing title as empty.
				titleView.setText(mContext.getString(R.string.di) + (sectionJson.optInt("order") + 1) + mContext.getString(R.string.chapter) + " : " + sectionJson.optString("title", ""));
				chapDesView.setText(mContext.getString(R.string.chapter_about) + "  " + sectionJson.optString("description", ""));
				outlineLayout.addView(sectionView);
			}

			MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(mContext);
			builder.setCustomView(outlineContainer);
			builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dialog) {
					// Dismissing the passed-in dialog is the confirm button's only action.
					dialog.dismiss();
				}
			});
			MPSCustom1BDialog dialog = builder.create();
			dialog.show();
			// Height is set after show() and casts mContext, so the context must be an Activity;
			// the value is the screen height less 400.
			dialog.setCustomViewHeight(GeneralTools.getScreenHeight((Activity) mContext) - 400);

		}
	}

}
