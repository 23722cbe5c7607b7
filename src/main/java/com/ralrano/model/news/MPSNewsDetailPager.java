/*
 * Shows one news item and lets the user like it, comment on it and share it. onCreate reads the id
 * and extras, initViews wires the views and a WebView built in code, then initData fetches the
 * detail JSON from "news/{id}/". When it arrives, updateView fills in the header, the HTML body,
 * the like state and the comment and share controls, then calls initShare. Likes go out as a PUT
 * and comments as a POST, each behind the shared wait dialog. A bottom bar slides out of view or
 * back in, depending on scroll direction. The pending and cancelled flags let onPause drop a
 * detail load and onResume start it again.
 */
package com.ralrano.model.news;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.MyWebViewClient;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.ralrano.views.SharedDialog;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.umeng.socialize.UMShareAPI;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MPSNewsDetailPager extends BaseActivity implements View.OnClickListener{

	/**
	 * Also passed to AppConfig.getRequestHelper as the request tag, so the helper's cancelRequest
	 * calls belong to this screen.
	 */
	private static final String TAG = MPSNewsDetailPager.class.getSimpleName();

	/**
	 * Static; initViews sets it to the most recent instance, and updateView passes it to the date
	 * formatter.
	 */
	public static Context mContext;

	private ImageView mBackBtn;
	private ImageView mShareBtn;
	private LinearLayout mPraiseBtn;
	private LinearLayout mCommentBtn;

	private ImageView mPraiseIcon;
	private TextView mPraiseCountTv;
	private TextView mCommentCountTv;

	private LinearLayout mQuickReturnView;

	private ImageView mNewsThumbIv;
	private TextView mNewsTitleTv;
	private TextView mNewsLabelTv;
	private TextView mNewsTimeTv;
	private LinearLayout mWebContainer;
	private WebView mWebView;

	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;

	/**
	 * Taken from the "news_id" extra and used in every request URL; it stays 0 if there are no
	 * extras.
	 */
	private int mNewsId;
	private int mPraiseCount;
	/**
	 * Set only from the launch extra (default 0) and shown by updateView; a successful comment
	 * writes the server's count to the text view but not to this field.
	 */
	private int mCommentCount;

	private String mNewsLable;
	private String mNewsThumb;
	private String mNewsTitle;
	private String mNewsTime;
	private String mCommentText;

	private ScrollView mScroll;
	/**
	 * True while the bottom bar sits at translationY 0; the touch, tap and fling handlers check it
	 * so that each animates only on a real change of state.
	 */
	private boolean mBarIsShowing = true;

	/**
	 * When true, both back paths start MPSMainPager before this activity finishes.
	 */
	private boolean mReStartApp;

	/**
	 * True from initData until either detail callback runs; onPause copies it into
	 * mDetailCancelled so that onResume knows a load was cut off.
	 */
	private boolean mDetailPending;
	private boolean mDetailCancelled;

	private boolean mIsPraise;
	/**
	 * Stays -1 until the detail response carries a "praise" object; togglePraiseStatus puts it
	 * into the praise URL.
	 */
	private int mPraiseId = -1;

	/**
	 * Both flags are set in updateView from "is_comment" and "share_able", and they control what
	 * is visible and whether the gesture handlers act.
	 */
	private boolean mCommentAble;
	private boolean mShareAble;
	private LinearLayout mRightMenuLay;

	private ShareModel mModel;
	private SharedDialog shareDialog;
	private ReportParams reportParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_news_detail_pager);

		// Without extras, the id and comment count stay 0 and the restart flag stays false.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			mNewsId = bundle.getInt("news_id");
			mCommentCount = bundle.getInt("news_comment_count", 0);
			mReStartApp = bundle.getBoolean("news_re_start", false);
		}

		// initViews must run first because it creates the request helper and the wait dialog that
		// initData uses.
		initViews();
		initData(true);
	}

	private void initViews(){
		MPSNewsDetailPager.mContext = this;
		mRequestHelper = AppConfig.getRequestHelper(MPSNewsDetailPager.TAG);
		// The dialog can be cancelled by the user, and doing so cancels this helper's in-flight
		// requests.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						MPSNewsDetailPager.this.mRequestHelper.cancelRequest();
					}
				});

		mBackBtn = (ImageView) findViewById(R.id.title_back_btn);
		mShareBtn = (ImageView) findViewById(R.id.news_share_btn);
		mPraiseIcon = (ImageView) findViewById(R.id.news_praise_icon);
		mPraiseBtn = (LinearLayout) findViewById(R.id.news_praise_btn);
		mPraiseCountTv = (TextView) findViewById(R.id.news_praise_count);
		mCommentBtn = (LinearLayout) findViewById(R.id.news_comment_btn);
		mCommentCountTv = (TextView) findViewById(R.id.news_comment_count);

		mWebContainer = (LinearLayout) findViewById(R.id.news_webview_container);

		mQuickReturnView = (LinearLayout) findViewById(R.id.news_edit_bottom_layout);

		mRightMenuLay = (LinearLayout) findViewById(R.id.right_menu_lay);

		mBackBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mPraiseBtn.setOnClickListener(this);
		mCommentBtn.setOnClickListener(this);
		mQuickReturnView.setOnClickListener(this);

		mNewsTitleTv = (TextView) findViewById(R.id.news_title);
		mNewsLabelTv = (TextView) findViewById(R.id.news_label);
		mNewsTimeTv = (TextView) findViewById(R.id.news_time);
		mNewsThumbIv = (ImageView) findViewById(R.id.news_thumb);

		// Built with the application context and added to mWebContainer at the end of initViews;
		// onDestroy tears it down.
		mWebView = new WebView(getApplicationContext());

		mScroll = (ScrollView) findViewById(R.id.news_page_scroll);

		// Compares the oldest Y value batched in this move event with the current one. For
		// example, a finger moving from 500 to 420 gives y1 > y2, so the bar slides down by its
		// own height. Returning false leaves the ScrollView's own scrolling untouched.
		mScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and up events carry no history, so only move events can change the bar.
				if (event.getHistorySize() > 0) {
					float y1 = event.getHistoricalY(0);
					float y2 = event.getY();

					if (y1 > y2) {
						if (mBarIsShowing == true) {
							int height = mQuickReturnView.getHeight();
							ViewPropertyAnimator.animate(mQuickReturnView)
									.setDuration(200).translationY(height);
							mBarIsShowing = false;
						}
					} else {
						if (mBarIsShowing == false) {
							ViewPropertyAnimator.animate(mQuickReturnView)
									.setDuration(200).translationY(0);
							mBarIsShowing = true;
						}
					}
				}
				return false;
			}
		});


		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setJavaScriptEnabled(true);  
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); 
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);  
		mWebView.setHorizontalScrollBarEnabled(false);  

		mWebView.setWebViewClient(new MyWebViewClient(this));
		// Returning true consumes the long press, so the WebView's default long-press handling
		// does not run.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mWebContainer.addView(mWebView, params);
	}

	public void refreshCommentCount(int count){
		mCommentCountTv.setText(count + "");// 刷新评论数
	}

	/**
	 * Both callers pass true; the flag only decides whether the wait dialog is shown before the
	 * request.
	 */
	private void initData(boolean showDialog){
		if (showDialog && mDialog != null){
			mDialog.show();
		}
		mDetailPending = true;

		final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				mDetailPending = false;
				// The dialog is dismissed before the null check, so it closes even when there is
				// no body to render.
				mDialog.dismiss();
				if (response != null){
					updateView(response);
				}
			}
		};

		final Response.ErrorListener error = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				mDetailPending = false;
				mDialog.dismiss();
				// Only 401 and 403 raise the token-expired alert; any other failure just closes
				// the dialog.
				if(error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if ((statusCode == 401) || (statusCode == 403)) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
					}
				}
			}
		};

		// 3 × 60 × 1000 = 180000 ms, a three-minute timeout; the praise and comment requests use
		// the same value.
		int timeout = 3 * 60 * 1000;
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "news/" + mNewsId + "/", timeout, true, success, error);
	}

	/**
	 * Called only at the end of updateView, once the title, label and thumbnail are set. When
	 * sharing is off, mModel and reportParams stay null and the share button is hidden.
	 */
	private void initShare(){
		if (mShareAble) {
			reportParams = new ReportParams();
			reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
			reportParams.setId(mNewsId + "");
			reportParams.setToken(Preferences.getString("token", ""));

			mModel = new ShareModel();
			mModel.setUrl("news/" + mNewsId + "/");
			mModel.setTitle(mNewsTitle);
			mModel.setDescription(mNewsLable);
			if (mNewsThumb != null)  mModel.setPic(mNewsThumb);
			mModel.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
			// The share link is built from the "news" type, the id as a string and the picture
			// already stored in the model.
			mModel.setShareLink(SharedDialog.getShareLinkUrl("news", reportParams.getId(), mModel.getPic()));
		}
	}

	@Override
	public void onClick(View v) {
		// Every click is ignored when it follows the previous one too quickly.
		if (GKUtils.isFastDoubleClick()){
			return;
		}
		if (v == mBackBtn){
			// Same steps as onBackPressed: optionally open the main screen, then return RESULT_OK
			// and finish.
			if (mReStartApp) {
				Intent intent = new Intent(this, MPSMainPager.class);
				startActivity(intent);
			}
			setResult(RESULT_OK);
			finish();
		} else if (v == mShareBtn) {
			// A new dialog is built on each click from the current share model.
			shareDialog = new SharedDialog(this, mModel, reportParams, "news", null, null);
			shareDialog.show();
		} else if (v == mPraiseBtn){
			togglePraiseStatus();
		} else if (v == mCommentBtn){
			Intent intent = new Intent(this, MPSNewsCommentPager.class);
			intent.putExtra("news_id", mNewsId);
			startActivity(intent);
		} else if (v == mQuickReturnView){
			// Tapping the bottom bar opens the write dialog; on done, the text is stored in
			// mCommentText before submitComment reads it.
			ActNoticeWriteDialog dialog = new ActNoticeWriteDialog(this, new ActNoticeWriteDialog.OnCloseListener() {
				@Override
				public void close(Dialog dialog) {
					dialog.dismiss();
				}
			}, new ActNoticeWriteDialog.OnDoneListener() {
				@Override
				public void done(Dialog dialog, String commentTxt) {
					dialog.dismiss();

					mCommentText = commentTxt;
					submitComment();
				}
			}, ralrano.core.R.string.act_notice_comment_title, ralrano.core.R.string.act_notice_write_comment_hint);
			dialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		if (mReStartApp){
			Intent intent = new Intent(this, MPSMainPager.class);
			startActivity(intent);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels in-flight requests when leaving the foreground, so a late response does not
		// update a hidden page; the wait dialog is dismissed here and a cancelled detail load is
		// restarted in onResume.
		mRequestHelper.cancelRequest();
		// Only a detail load still pending at pause is marked for reload; praise and comment
		// requests are cancelled without a retry.
		mDetailCancelled = mDetailPending;
		mDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before reloading, so each cancelled load is retried once.
		if (mDetailCancelled) {
			mDetailCancelled = false;
			initData(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Child views are removed before destroy, because the WebView was added by hand in
		// initViews.
		mWebView.removeAllViews();
		mWebView.destroy();
	}

	private void togglePraiseStatus(){
		mDialog.show();

		Map<String, Object> params = new HashMap<String, Object>();
		// Sends "0" when the item is already liked and "1" otherwise; the local state flips only
		// after a reply with code 0.
		params.put("praise", mIsPraise ? "0" : "1");

		final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null){
					int code = response.optInt("code");
					// For example, unliked with a count of 7: the request sends "1", code 0 comes
					// back, and the item becomes liked with a count of 8, the active icon and a
					// toast. Toggling again sends "0" and goes back to 7 with the normal icon and
					// no toast.
					if (code == 0){
						mIsPraise = !mIsPraise;
						if (mIsPraise){
							mPraiseIcon.setImageResource(R.drawable.ic_v4_favorite_active);
							mPraiseCount++;
							mPraiseCountTv.setText(mPraiseCount + "");
							GeneralTools.showToast(MPSNewsDetailPager.this, ralrano.core.R.string.act_notice_praise_add, Gravity.CENTER);
						} else {
							mPraiseCount--;
							mPraiseCountTv.setText(mPraiseCount + "");
							mPraiseIcon.setImageResource(R.drawable.ic_v4_favorite_normal);
						}
					} else {
						// A non-zero code leaves the state unchanged; a null response only closes
						// the dialog.
						GeneralTools.showToast(MPSNewsDetailPager.this, ralrano.core.R.string.act_notice_praise_error, Gravity.CENTER);
					}
				}
			}
		};

		final Response.ErrorListener error = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				// The error toast appears on every failure, and the token alert is added for 401
				// or 403.
				GeneralTools.showToast(MPSNewsDetailPager.this, ralrano.core.R.string.act_notice_praise_error, Gravity.CENTER);

				if(error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
					}
				}
			}
		};

		int timeout = 3 * 60 * 1000;
		// A PUT to "news/praise/{mPraiseId}/"; the id is -1 if the detail had no praise object.
		mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "news/praise/" + mPraiseId + "/", params, timeout, true, success, error);
	}

	private void submitComment(){
		mDialog.show();

		Map<String, Object> params = new HashMap<String, Object>();
		// The text is kept in a field so that the retry in the error dialog resends the same
		// comment.
		params.put("comment", mCommentText);

		final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();

				if (response != null){
					String code = response.optString("code");
					// The code is compared as a string. "40201" shows the input-error alert and
					// leaves the count alone. Any other reply, including one without a code,
					// counts as success, and "comment_num" is displayed (0 if absent).
					if ("40201".equals(code)){
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSNewsDetailPager.this);
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(ralrano.core.R.string.send_question_input_error);
						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
						builder.create().show();
					} else {
						int commentCount = response.optInt("comment_num");

						mCommentCountTv.setText(commentCount + "");

                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSNewsDetailPager.this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_success);
                        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                        builder.create().show();
					}
				}
			}
		};

		final Response.ErrorListener error = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				// A failure with an HTTP response shows nothing unless the status is 401 or 403;
				// only failures with no network response get the retry dialog.
				if(error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
					}
				} else {

					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSNewsDetailPager.this);
					builder.setTitle(ralrano.core.R.string.dialog_general_title);
					builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_failed);
					builder.setOnPositiveClickListener(ralrano.core.R.string.act_notice_comment_again, new MPSAlertInterface.PositiveClickListener() {

						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();

							// A retry calls submitComment again, which shows the wait dialog once
							// more and posts the stored mCommentText.
							submitComment();

						}
					});
					builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
					builder.create().show();


				}
			}
		};

		int timeout = 3 * 60 * 1000;
		// A POST with the news id as the "news" query parameter and the comment sent as a JSON
		// body.
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "news/comment/" + "?news=" + mNewsId, params, timeout, true, success, error);
	}

	private void updateView(JSONObject response){
		// optString returns an empty string for a missing key, so trim always gets a non-null
		// value.
		String contentTxt = response.optString("content");
		contentTxt = contentTxt.trim();
		// Each URL found in the content is wrapped in an anchor whose visible text is the URL
		// itself: a found URL U becomes <a href="U">U</a>, and replace affects every occurrence of
		// U.
		ArrayList<String> array = GeneralTools.getCompleteUrl(contentTxt);

		for (int i=0; i<array.size(); i++){
			String reString = "<a href=\"" + array.get(i) + "\">" + array.get(i) + "</a>";
			contentTxt = contentTxt.replace(array.get(i), reString);
		}
		// Loaded as UTF-8 HTML with a null base URL and no history URL.
		mWebView.loadDataWithBaseURL(null, contentTxt, "text/html", "utf-8",null);

		// Without a "praise" object, the earlier values stay in place (initially -1, false and 0);
		// the icon is still set from mIsPraise.
		JSONObject praiseJson = response.optJSONObject("praise");
		if (praiseJson  != null){
			mPraiseId = praiseJson.optInt("id", -1);
			mIsPraise = praiseJson.optBoolean("praise", false);
			mPraiseCount = praiseJson.optInt("praise_number", 0);
		}
		mPraiseIcon.setImageResource(mIsPraise ? R.drawable.ic_v4_favorite_active : R.drawable.ic_v4_favorite_normal);

		mNewsTitle = response.optString("name");
		mNewsLable = response.optString("category_name");
		mNewsTime = response.optString("release_time");
		// release_time is used first; create_time is used only when release_time is missing or
		// empty.
		if (TextUtils.isEmpty(mNewsTime)){
			mNewsTime = response.optString("create_time");
		}
		mNewsThumb = response.optString("big_cover");

		mNewsTitleTv.setText(mNewsTitle);
		mNewsLabelTv.setText(mNewsLable);
		mNewsTimeTv.setText(GKUtils.getFormatDate(mContext, mNewsTime));

		// An empty cover shows the loading placeholder; otherwise the image is fetched from the
		// URL.
		if (GeneralTools.isEmpty(mNewsThumb)){
			mNewsThumbIv.setImageResource(R.drawable.display_image_onloading_small);
		} else {
			MPSImageLoader.showHttpImage(mNewsThumb, mNewsThumbIv, true);
		}

		mCommentCountTv.setText(mCommentCount + "");
		mPraiseCountTv.setText(mPraiseCount + "");

		// Either flag makes mRightMenuLay visible, but neither branch hides it, so with both off
		// it keeps the visibility it had from the layout.
		mCommentAble = response.optBoolean("is_comment", false); // 是否允许评论
		int share = response.optInt("share_able");
		// Only a value of exactly 1 enables sharing; a missing key reads as 0.
		mShareAble = share == 1 ? true : false;
		if (mCommentAble){
			mRightMenuLay.setVisibility(View.VISIBLE);
			mCommentBtn.setVisibility(View.VISIBLE);
			mPraiseBtn.setVisibility(View.VISIBLE);
			mQuickReturnView.setVisibility(View.VISIBLE);
		} else {
			mCommentBtn.setVisibility(View.GONE);
			mPraiseBtn.setVisibility(View.GONE);
			mQuickReturnView.setVisibility(View.GONE);
		}
		if (mShareAble){
			mRightMenuLay.setVisibility(View.VISIBLE);
			mShareBtn.setVisibility(View.VISIBLE);
		} else {
			mShareBtn.setVisibility(View.GONE);
		}
		initShare(); // 赋值完成后初始化分享信息
	}

	@Override
	public boolean isUseGestureView() {
		return true; // 使用gesture
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed on to the Umeng share API so that share flows started
		// from SharedDialog receive their results.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles a tap, which toggles the bottom bar, and a fling, which moves it by direction; both
	 * do nothing while comments are not allowed, and no handler consumes its event.
	 */
	class WebViewGestureListener implements GestureDetector.OnGestureListener{

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			if (mCommentAble == false){
				return false;
			}
			
			// The tap toggle uses a 300 ms animation, slower than the 200 ms used for scroll and
			// fling.
			if (mBarIsShowing){
				int height = mQuickReturnView.getHeight();
				ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(height);
				mBarIsShowing = false;
			} else {
				ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(0);
				mBarIsShowing = true;
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) {
			
		}

		@Override
		public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			
		}

		@Override
		public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
			// Any null event, or comments being off, ends the fling handling with no change.
			if (me1 == null || me2 == null || mCommentAble == false){
				return false;
			}
			
			// move down, show view, and move up, hide view.
			float y1 = me1.getY();
			float y2 = me2.getY();
			// For example, a fling from Y 600 to Y 300 hides the bar, 300 to 600 shows it, and
			// equal Y values change nothing.
			if (y1 > y2){
				if (mBarIsShowing){
					int height = mQuickReturnView.getHeight();
					ViewPropertyAnimator.animate(mQuickReturnView).setDuration(200).translationY(height);
					mBarIsShowing = false;
				}
			}
			if (y1 < y2){
				if (!mBarIsShowing){
					ViewPropertyAnimator.animate(mQuickReturnView).setDuration(200).translationY(0);
					mBarIsShowing = true;
				}
			}

			return false;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}
	}

}
