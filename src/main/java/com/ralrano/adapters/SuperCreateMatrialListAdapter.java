/*
 * Binds a list of JSON material records to rows that show a thumbnail, a title, a size or owner
 * line and an update time. The adapter-wide mType chooses how each row is filled. In choose mode,
 * each row's check image shows whether the record's "id" is in mSelectedItems; callers toggle that
 * list through clickPosition and empty it through removeAllCheck. Tapping a thumbnail dispatches
 * on the record's own "type" field. Type 500 is fetched over the network by openPlanTask before
 * its preview screen opens, types 1 and 17 open their viewer screens directly, and every other
 * value goes to the video player through openVideo.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuperCreateMatrialListAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;
	/**
	 * Picks the row-filling branch in getView; both constructors overwrite the -1 default, and a
	 * value outside 0 to 4 matches no branch, so the row keeps whatever thumbnail and texts the
	 * recycled view already had.
	 */
	private int mType = -1;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Shown while openPlanTask waits for its response; cancelling it calls cancelRequest on the
	 * same helper that issued the request.
	 */
	private MPSWaitDialog mDialog;
	private boolean mIsChoose;
	/**
	 * Holds material ids that are compared as strings against each record's "id"; clickPosition
	 * toggles membership, so the same id is never added twice through it.
	 */
	private List<String> mSelectedItems = new ArrayList<String>();
	
	/**
	 * Starts with nothing selected, so in choose mode every row first shows the normal check
	 * image.
	 */
	public SuperCreateMatrialListAdapter(Context context,
			List<JSONObject> jsonObjects, int type, VolleyRequestHelper requestHelper, boolean isChoose) {
		super(context, 0, jsonObjects);
		mContext = context;
		mType = type;
		mRequestHelper = requestHelper;
		mDialog = new MPSWaitDialog(context,
				R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
					public void onCancel() {
						mRequestHelper
								.cancelRequest();
					}
				});
		mIsChoose = isChoose;
	}

	/**
	 * Pre-selects the given entities by copying their material ids into mSelectedItems; a null
	 * list means no pre-selection.
	 */
	public SuperCreateMatrialListAdapter(Context context,
			List<JSONObject> jsonObjects, int type, List<SuperMatrialEntity> selectEntity, VolleyRequestHelper requestHelper, boolean isChoose) {
		super(context, 0, jsonObjects);
		mContext = context;
		mType = type;
		mRequestHelper = requestHelper;
		mDialog = new MPSWaitDialog(context,
				R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
					public void onCancel() {
						mRequestHelper
								.cancelRequest();
					}
				});
		if (selectEntity != null) {
			for (int i = 0; i < selectEntity.size(); i++) {
				SuperMatrialEntity entity = selectEntity.get(i);
				mSelectedItems.add(entity.getMatrialId());
			}
		}
		mIsChoose = isChoose;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null record skips all binding below, so the row is returned with the contents of
		// whatever view was recycled into it.
		final JSONObject jsonObj = getItem(position);
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_super_create_add_matrial_item, null);
			holder.thumb = (ImageView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.matrial_thumb);
			holder.check = (ImageView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.matrial_check);
			holder.title = (TextView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.matrial_title);
			holder.size = (TextView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.matrial_size);
			holder.time = (TextView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.matrial_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (jsonObj != null) {
			// Every branch sets title and time; the size line holds a formatted file size for
			// types 0, 1 and 3, and the record's "owner_name" for types 2 and 4.
			if (mType == 0) {
				holder.thumb.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_pdf);
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(GeneralTools.getFormatFileSize(jsonObj.optLong("size")));
				holder.time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("last_update_time")));
			} else if (mType == 1) {
				// Loads a network thumbnail for the record by appending a fixed query string to
				// its "url".
				MPSImageLoader.showHttpImageNotAnim(jsonObj.optString("url") + "?vframe/jpg/offset/1/w/120/h/80", holder.thumb);
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(GeneralTools.getFormatFileSize(jsonObj.optLong("size")));
				holder.time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("last_update_time")));
			} else if (mType == 2) {
				// The plan-task icon goes in the background and the overlay selector in the
				// foreground; the 8 dp padding keeps the foreground image inset from the
				// background's edges.
				holder.thumb.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_plantask);
				holder.thumb.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.v4_super_mobiletask_overlay_selector);
				int padding = GeneralTools.dip2px(mContext, 8.0F);
				holder.thumb.setPadding(padding, padding, padding, padding);
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(jsonObj.optString("owner_name"));
				holder.time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("last_update_time")));
			} else if (mType == 3) {
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(GeneralTools.getFormatFileSize(jsonObj.optLong("size")));
				holder.time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("last_update_time")));
				// Type 3 mixes material kinds, so the thumbnail follows the record's own "type":
				// 500, 1 and 17 get fixed icons, and any other value loads a network frame.
				int type = jsonObj.optInt("type");
				if (type == 500) {
					holder.thumb.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_plantask);
					holder.thumb.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.v4_super_mobiletask_overlay_selector);
					int padding = GeneralTools.dip2px(mContext, 8.0F);
					holder.thumb.setPadding(padding, padding, padding, padding);
				} else if (type == 1) {
					holder.thumb.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_pdf);
				} else if (type == 17) {
					holder.thumb.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_lightapp);
				} else {
					MPSImageLoader.showHttpImageNotAnim(jsonObj.optString("url") + "?vframe/jpg/offset/1/w/120/h/80", holder.thumb);
				}
			} else if (mType == 4) {
				holder.thumb.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_lightapp);
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(jsonObj.optString("owner_name"));
				holder.time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("last_update_time")));
			}
			
			// The check image is hidden outside choose mode; inside it, the image is reset on
			// every bind so a recycled row never keeps another record's state.
			if (mIsChoose) {
				holder.check.setVisibility(View.VISIBLE);
				String userId = jsonObj.optString("id");
				if (mSelectedItems.contains(userId)) {
					holder.check.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_selected);
				} else {
					holder.check.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_cb_normal);
				}
			} else {
				holder.check.setVisibility(View.GONE);
			}
			
			// The listener is set again on every bind so that a recycled thumbnail opens the
			// record now shown, not the one it was first bound to.
			holder.thumb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Drops taps that come too soon after the previous one, so a double tap cannot
					// start two screens or two plan-task requests.
					if (GKUtils.isFastDoubleClick()) {
                        return;
                    }
					// The dispatch uses the record's "type" whatever mType is.
					int type = jsonObj.optInt("type");
					if (type == 500) {
						openPlanTask(jsonObj.optString("url"));
					} else if (type == 1) {
						Intent intent = new Intent(mContext, MPSPDFPager.class);
	                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                    intent.setAction(Intent.ACTION_VIEW);
	                    intent.setData(Uri.parse(jsonObj.optString("url")));
						mContext.startActivity(intent);
					} else if (type == 17) {
						Intent intent = new Intent(mContext, SuperCreateHtmlSeePager.class);
						intent.putExtra("html_title", jsonObj.optString("title"));
						intent.putExtra("html_url", jsonObj.optString("url"));
						intent.putExtra("html_shareable", false);
						mContext.startActivity(intent);
					} else {
						openVideo(jsonObj.optString("url"));
					}
				}
			});
		}
		
		return convertView;
	}
	
	final class ViewHolder {
		ImageView thumb;
		ImageView check;
		TextView title;
		TextView size;
		TextView time;
	}
	
	/**
	 * Does not call notifyDataSetChanged, so check images that are already drawn change only at
	 * the next refresh.
	 */
	public void removeAllCheck() {
		if (null != mSelectedItems) {
			mSelectedItems.clear();
		}
	}
	
    /**
     * Toggles one id and redraws the list; for example, calling it twice with "42" first selects
     * that material and then deselects it.
     */
    public void clickPosition(String matrialId) {
    	try {
    		if (mSelectedItems.contains(matrialId)) {
				mSelectedItems.remove(matrialId);
			} else {
				mSelectedItems.add(matrialId);
			}
    		notifyDataSetChanged();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Uses the same string membership test that getView uses to pick the check image.
     */
    public boolean isSelectedAtPosition(String userId) {
    	return mSelectedItems.contains(userId);
    }
    
    /**
     * Shows the wait dialog, then requests the plan-task configuration at confUrl; both listeners
     * dismiss the dialog before doing anything else.
     */
    private void openPlanTask(String confUrl) {
		mDialog.show();
		Response.Listener<String> success = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mDialog.dismiss();
				// A non-null body is passed unparsed to the preview screen as "net_conf"; a null
				// body only shows the invalid-configuration toast.
				if (response != null) {
					Intent intent = new Intent(mContext, MPSMobileTaskPreviewPager.class);
					intent.putExtra("title_res_id", R.string.plantask_see_title);
					intent.putExtra("net_conf", response);
					mContext.startActivity(intent);
				} else {
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
			
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// An HTTP 401 or 403 shows the token-expired alert and returns early; any other
				// failure, including one with no network response, falls through to the
				// invalid-configuration toast.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return ;
					}
				}
				GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
			}
			
		};
		
		// Passes 180 * 1000 and false to the helper unchanged; the result arrives through the
		// success or error listener above.
		mRequestHelper.getStringObject4Get(confUrl, 180 * 1000, false, success, error);
	}
    
    /**
     * Opens the player for a network stream with "task_is_fire" and "update_ratio_able" both
     * false.
     */
    private void openVideo(String videoUrl) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("video_url", videoUrl);
		bundle.putString("play_type", "network");
		bundle.putBoolean("task_is_fire", false);
		bundle.putBoolean("update_ratio_able", false);
		intent.putExtras(bundle);
		intent.setClass(mContext, ActivityVideoPlayer.class);
		mContext.startActivity(intent);
	}
	
}
