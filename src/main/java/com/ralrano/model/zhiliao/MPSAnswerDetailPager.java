/*
 * Shows the detail of one reply and lets the user approve it. The reply arrives as a serialized
 * extra, and its author name, avatar, approval count, time and approval state fill the header. Its
 * body is rendered as HTML in a WebView that hands every link to an outside app. onCreate must run
 * initViews, then init, then loadDataToWebView: init writes into the found views, and the load
 * needs the HTML that init builds. An approval sends a PUT, then updates the shared reply object
 * and header on success and sets RESULT_OK for the caller.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MPSAnswerDetailPager extends BaseActivity implements View.OnClickListener {

	private TextView		mAnswerName;
	private TextView		mAnswerNum;
	private TextView		mTime;
	private ImageView		mBackImv;
	private RoundedImageView mHeadPhoto;
	private TextView		mHeadDefault;
	private TextView		mImg_zan;
	private LinearLayout	mAnswer_zan;
	private MPSWaitDialog	mDialog;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * The reply being shown; approval changes its flag and count in place so later clicks see the
	 * new state.
	 */
	private ZhiliaoReplyEntity.ReplyResults	replay;
	/**
	 * Holds the reply's HTML body, not an address; it stays null when the reply has no content.
	 */
	private String mUrl;
	private WebView mWebview;
	public boolean isUseGestureView() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_activity_airplane_answer_detail);
		initViews();
		init();
		loadDataToWebView();
	}

	private void initViews() {
		mBackImv = (ImageView) findViewById(R.id.titlebar_left_btn);
		mAnswerName = (TextView) findViewById(R.id.tv_answer_owner_name);
		mAnswerNum = (TextView) findViewById(R.id.tv_answer_owner_count);
		mHeadDefault = (TextView) findViewById(R.id.tv_answer_owner_img_default);
		mTime = (TextView) findViewById(R.id.tv_answer_owner_time);
		mImg_zan = (TextView) findViewById(R.id.img_answer_zan);
		mHeadPhoto = (RoundedImageView) findViewById(R.id.answer_owner_img);
		mAnswer_zan = (LinearLayout) findViewById(R.id.ll_answer_zan);

		mBackImv.setOnClickListener(this);
		mAnswer_zan.setOnClickListener(this);
		mWebview = (WebView) findViewById(ralrano.core.R.id.webview);
		mWebview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebview.invalidate();
			}
		});
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebview.getSettings().setJavaScriptEnabled(false);
		mWebview.getSettings().setAppCacheEnabled(false);
		mWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebview.setHorizontalScrollBarEnabled(false);
		// Any link tapped in the body opens through ACTION_VIEW in another app. Returning true
		// stops the WebView from navigating itself, even when no app can handle the link and the
		// exception is swallowed.
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no installed app handles this link
				}
				return true;
			}
		});
		
		// Consuming every long click suppresses the WebView's default long-press handling, such as
		// text selection.
		mWebview.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}
	
	private void loadDataToWebView(){
		mWebview.setVisibility(View.GONE);
		// A null base URL loads the HTML as inline data with UTF-8 encoding.
		mWebview.loadDataWithBaseURL(null, mUrl, "text/html", "utf-8", null);
		mWebview.setVisibility(View.VISIBLE);
	}
	private void init() {
		replay = (ZhiliaoReplyEntity.ReplyResults) getIntent().getExtras().getSerializable("data");
		if (replay != null && replay.getContent() != null) {
			// HTML collapses plain newlines, so each becomes a break tag; for example "a\nb"
			// becomes "a</br>b".
			mUrl = replay.getContent().replace("\n", "</br>");
		}
		mAnswerNum.setText(""+replay.getUp_number());
		String realName = replay.getUser_info().getReal_name();
		String accountName = replay.getUser_info().getAccount_name();
		String headUrl = replay.getUser_info().getIcon();
		
		String showName;
        // The literal text "null" counts as missing, like an empty string, so the account name is
        // shown instead.
        if (!GeneralTools.isEmpty(realName) && !"null".equals(realName)) {
            showName = realName;
        } else {
            showName = accountName;
        }
        mAnswerName.setText(showName);
		// Without a usable icon address, the round image is hidden and a default header is built
		// from the shown name.
		if (!GeneralTools.isEmpty(headUrl) && !"null".equals(headUrl)) {
			mHeadPhoto.setVisibility(View.VISIBLE);
			mHeadDefault.setVisibility(View.GONE);
			MPSImageLoader.showHttpImageNotAnim(headUrl, mHeadPhoto);
		}else{
			mHeadPhoto.setVisibility(View.GONE);
			mHeadDefault.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mHeadDefault, showName, true);
		}
		mTime.setText(GKUtils.getFormatDate(this,replay.getCreate_time()));
		
		// The stored approval flag picks the red icon (approved) or the grey one.
		if(replay.getHas_approved()){
			mImg_zan.setBackgroundResource(R.drawable.ic_v4_airplane_good_red);
		}
		else{
			mImg_zan.setBackgroundResource(R.drawable.ic_v4_airplane_good_grey);
		}
	}
	

	public void addApprove() {
		// The helper is fetched under the other pager's tag, and the wait dialog's cancel action
		// cancels its pending request.
		mRequestHelper = AppConfig.getRequestHelper(MPSZhiLiaoDetailPager.TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mDialog.show();

		Map<String, Object> params = new HashMap<>();
		params.put("approve", true);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Any non-null body counts as success. The count goes up locally by one, for
				// example 5 to 6, rather than being read back from the server.
				if (response != null) {
					MPSAnswerDetailPager.this.setResult(Activity.RESULT_OK);
					replay.setHas_approved(true);
					replay.setUp_number(replay.getUp_number() + 1);
					mImg_zan.setBackgroundResource(R.drawable.ic_v4_airplane_good_red);
					mAnswerNum.setText(""+replay.getUp_number());
				} else {
					Toast.makeText(MPSAnswerDetailPager.this, ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// Only 401 and 403 trigger the token-expired alert. Other failures only close the
				// dialog, with no message.
				if ((error != null) && (error.networkResponse != null)) {
					int statusCode = error.networkResponse.statusCode;

					// Unauthorized
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSAnswerDetailPager.this);
					}
				}
			}
		};

		// The endpoint is the V2 host plus the discuss path, the reply id and a trailing slash.
		// The timeout is 180000 ms, which is three minutes.
		String url = AppConfig.getHostV2() + "social/plane/discuss/" + replay.getId() + "/";
		mRequestHelper.getJSONObject4Put(url, params, 180000, true, success, error);
	}

	@Override
	public void onClick(View v) {
		// Clicks that come too fast after the previous one are dropped, so a double tap cannot
		// send two approvals.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if(v == mBackImv){
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}
		else if (v == mAnswer_zan) {
			// A reply that is already approved gets a toast and no request.
			if(replay.getHas_approved()){
					Toast.makeText(this, ralrano.core.R.string.zhiliao_answer_zan, Toast.LENGTH_SHORT).show();
					return;
			}
			 else {
				String account_id = Preferences.getString("ue_id", "");
				// Users may not approve their own reply. The stored "ue_id" is compared with the
				// author's id as text, and the check is skipped when no id is stored.
				if (!TextUtils.isEmpty(account_id) && account_id.equals(replay.getUser_info().getId() + "")) {
					Toast.makeText(this, ralrano.core.R.string.zhiliao_not_able, Toast.LENGTH_SHORT).show();
					return;
				}
				addApprove();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Uses the same exit animation as the title bar's back button.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

}
