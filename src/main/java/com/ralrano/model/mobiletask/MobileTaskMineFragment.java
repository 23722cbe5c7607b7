/*
 * Shows one mobile-task record as a single card with its creation time, cover image, rating and
 * comment line, or an empty layout when there is no record. The host pushes data through
 * refreshList, which keeps the first array element in jsonObj. Tapping the card uses that object's
 * conf_url to download a configuration string and opens MPSMobileTaskPreviewPager with it. The
 * root layout is inflated once in onCreate and reused on every onCreateView, and pending requests
 * are cancelled on pause.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileTaskMineFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "MobileTaskMineFragment";
	
	private LinearLayout mRootLayout;
	// We define a empty layout to display empty view, when the list status is error or empty.
	private LinearLayout mEmptylLayout;
	private RelativeLayout mMineLayout;
	private TextView mCredit , mCreatetime;
	private RoundedImageView mrRoundedImageView;
	private RatingBar mRatingBar;

	/**
	 * The record last shown by refreshList; it is null until a non-empty array arrives, and
	 * onClick does nothing while it is null. An empty array hides the card but keeps the previous
	 * value here.
	 */
	private JSONObject jsonObj;
	
	private MPSWaitDialog mDialog = null;
    private VolleyRequestHelper mRequestHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It is inflated once without a parent, so onCreateView can return the same view each
		// time.
		mRootLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.mobiletask_mine_frame, null);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The reused layout is detached from any earlier container first, since a view may have
		// only one parent.
		ViewGroup viewGroup = (ViewGroup) mRootLayout.getParent();
		if (viewGroup != null) {
			viewGroup.removeView(mRootLayout);
		}

		return mRootLayout;
	}

	private void init() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mMineLayout = (RelativeLayout) mRootLayout.findViewById(R.id.rl_mine);
        mMineLayout.setOnClickListener(this);
        mCreatetime = (TextView) mRootLayout.findViewById(R.id.plantask_createtime);
        mCredit = (TextView) mRootLayout.findViewById(R.id.plantask_credit);
        mrRoundedImageView = (RoundedImageView) mRootLayout.findViewById(R.id.plantask_mediaicon);
        mRatingBar = (RatingBar) mRootLayout.findViewById(R.id.plantask_ratingbar);
        // refreshList toggles this layout against mMineLayout, so after each call exactly one of
        // the two is visible.
        mEmptylLayout = (LinearLayout) mRootLayout.findViewById(R.id.plantask_good_empty);
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
        		new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
            	mRequestHelper.cancelRequest();
            }

        });
	}

	@Override
	public void onPause() {
		// Cancels any configuration download still pending from a card tap when the fragment
		// pauses.
		mRequestHelper.cancelRequest();
		super.onPause();
	}

	public void refreshList(JSONArray jsonArr) {
		if(jsonArr != null && jsonArr.length() > 0){
			mEmptylLayout.setVisibility(View.GONE);
			mMineLayout.setVisibility(View.VISIBLE);
			// Only the first element is shown; any further elements are ignored.
			jsonObj = jsonArr.optJSONObject(0);
			String createTime = jsonObj.optString("create_time");
			mCreatetime.setText(GKUtils.getFormatDate(getActivity(), createTime));
			String big_cover = jsonObj.optString("big_cover");
			// When big_cover is empty, the image view keeps whatever it showed before.
			if(!GeneralTools.isEmpty(big_cover)){
				MPSImageLoader.showHttpImage(big_cover, mrRoundedImageView, 0, 0);
			}
			// optInt returns 0 when scored is missing or not numeric, which shows an empty rating.
			int scored = jsonObj.optInt("scored");
			mRatingBar.setRating(scored);
			String comment = jsonObj.optString("comment");
			if(!GeneralTools.isEmpty(comment) && !"null".equals(comment)){
				String suffix = getActivity().getString(ralrano.core.R.string.plantask_comment_content_suffix);
				// The span is counted from the start of the joined prefix-and-comment text: 3
				// characters when GeneralTools.isZh is true, 8 otherwise. Example: an 8-character
				// prefix followed by "Nice" colours only the prefix.
				SpannableStringBuilder style = new SpannableStringBuilder(suffix + comment);
				if(GeneralTools.isZh(getActivity())){
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#d0021b")), 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}else{
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#d0021b")), 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				mCredit.setText(style);
			}else{
				// A missing comment, or the text "null" from a JSON null, shows the marking-task
				// text instead.
				mCredit.setText(ralrano.core.R.string.learn_record_marking_task);
			}
		}else{
			mEmptylLayout.setVisibility(View.VISIBLE);
			mMineLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that GKUtils.isFastDoubleClick rejects are ignored.
		if(!GKUtils.isFastDoubleClick()){
			if(v == mMineLayout){
				if(jsonObj != null){
	                String confUrl = jsonObj.optString("conf_url");
	                // Without a usable conf_url, the invalid-configuration toast is shown and no
	                // request is sent.
	                if(!GeneralTools.isEmpty(confUrl) && !"null".equals(confUrl)) {
	                    mDialog.show();
	                    Response.Listener<String> success = new Response.Listener<String>() {

	                        @Override
	                        public void onResponse(String response) {
	                        	Log.v("sample", "get conf content:" + response);
	                        	mDialog.dismiss();
	                            if(response != null) {
	                                Intent intent = new Intent(getActivity(), MPSMobileTaskPreviewPager.class);
	                                intent.putExtra("net_conf", response);
	                                intent.putExtra("title_res_id", ralrano.core.R.string.plantask_see_title);
	                                startActivity(intent);
	                            } else {
	                            	GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid);
	                            }
	                        }

	                    };

	                    Response.ErrorListener error = new Response.ErrorListener() {

	                        @Override
	                        public void onErrorResponse(VolleyError error) {
	                        	mDialog.dismiss();
	                            if(error != null && error.networkResponse != null) {
	                                int statusCode = error.networkResponse.statusCode;
	                                // A 401 or 403 shows only the token-expired alert; every other
	                                // failure ends in the invalid-configuration toast.
	                                if(statusCode == 401
	                                        || statusCode == 403) {
	                                    LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
	                                    return;
	                                }
	                            }
	                            GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid);
	                        }

	                    };

	                    mRequestHelper.getStringObject4Get(confUrl, 180000, false, success, error);
	                } else {
	                	GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid);
	                }
				}
			}
		}
	}
}
