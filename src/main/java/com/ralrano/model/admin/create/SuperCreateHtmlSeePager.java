/*
 * Shows one web page, passed in by intent extras, inside a full-screen activity with a header and
 * bottom toolbar for close, share, refresh and back/forward, and lets that page call native
 * features through two JavaScript bridges. The address to load is normalised and may get a token
 * appended in onCreate. Each page start records its URL in mPageUrl, and isOpenedHost compares
 * that URL with the launch address before any bridge call is honoured. Camera, gallery, crop and
 * QR-scan requests made by the bridges return through onActivityResult, and results reach the page
 * as javascript: URLs calling window functions. Course and light-app launches also report a
 * completion ratio to the server, with the light-app report sent on exit.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.content.SuperCreatQRPager;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.AdvancedWebView;
import com.ralrano.views.SharedDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.umeng.socialize.UMShareAPI;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener for every toolbar button and the empty view, and the location
 * listener so a location fix requested by the page comes back to this activity.
 */
public class SuperCreateHtmlSeePager extends BaseActivity implements View.OnClickListener, TencentLocationListener{
	private static final String TAG = SuperCreateHtmlSeePager.class.getSimpleName();
	/**
	 * mUrl is the address actually loaded and may carry query tokens; mTitle, mDescription and
	 * mIcon seed the share model.
	 */
	private String mUrl, mTitle, mDescription, mIcon;
	/**
	 * Copied from mUrl before any token is appended, so the link offered for sharing never carries
	 * the login token.
	 */
	private String mShareUrl;
	private boolean mShareable, mFromCourse, mFromLightApp, mIsFireTask, isFromTools;
	/**
	 * mLoadUrlError is set by the error callbacks and read in onPageFinished to choose between the
	 * empty view and the page. Only a refresh or a tap on the empty view clears it.
	 */
	private boolean mLoadUrlError, mIsGame;
	private String mShareReportId;
	private TextView mCloseBtn, mHtmlTitle;
	private ImageView mShareBtn, mRefreshBtn, mPreviousBtn, mNextBtn;
	private RelativeLayout mWebViewEmptyView, mBottomLayout;
	private LinearLayout mWebViewContainer, mHeadLayout;
	private AdvancedWebView mWebview;
	private ProgressBar mProgressbar;
	private ShareModel mShareModel;
	private ReportParams mShareReportParams;
	private SharedDialog mShareDialog;
    private GestureDetector mGestureDetector;
	private MPSWaitDialog mWaitDialog;
	private ObjectAnimator mRefreshAnimator; 
	private String mTaskId, mChapterId;
	private VolleyRequestHelper mRequestHelper;
	private OnShareSuccessListener mShareSucessListener;
	private TencentLocationManager mLocationManager;
	/**
	 * Tracks whether the bars sit at their resting place, so the scroll handler animates only on a
	 * change of direction.
	 */
	private boolean mTitlebarIsShowing = true;
	/**
	 * Request codes for the activities started below. The first three serve the plain
	 * pick-then-crop flow that returns the crop in the result extras. The last three serve the
	 * uploadImage flow, which sizes the crop from mPicJson and writes it to mImageUri.
	 */
	public final static int PHOTOHRAPH = 0;// 拍照  
    public final static int PHOTORESULT = 2;// 结果  
    public final static int PHOTOCROP = 3;// 裁剪  
    public static final int PHOTO_CAMERO = 7; // 拍照
    public static final int PHOTO_ALBUM = 8; // 相册
    public static final int PHOTO_CROP_RESULT = 9; // 裁剪结果 
	/**
	 * One fixed file that both camera captures and crop output go to, so every new capture
	 * overwrites the last one.
	 */
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/gikoo_temp.jpg";
	// 原始图片路径
	private static Uri mPhotoUri; 
	// 裁剪完成之后的较小的图片文件路径
	private Uri mImageUri;
	// 处理js的参数
	private JSONObject mPicJson;
	// The page on show, as the view last started it; the js interfaces answer only a page from
	// the host this screen was opened with.
	private volatile String mPageUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_html_see_pager);
		mTitle = getIntent().getStringExtra("html_title");
		mUrl = getIntent().getStringExtra("html_url");
		mDescription = getIntent().getStringExtra("html_description");
		mIcon = getIntent().getStringExtra("html_icon");
		mIsGame = getIntent().getBooleanExtra("is_lenovo_game", false);
		if (mUrl != null && !mUrl.startsWith("http")) { // 防止url前缀 http:// 不正确
			mUrl = "http://" + mUrl;
		}
		// Taken before the token step, which keeps the share link free of the token.
		mShareUrl = mUrl;
		boolean appendToken = getIntent().getBooleanExtra("html_append_token", true);
		if (appendToken) {
			if (mUrl.contains("?")) {
				if (!TextUtils.isEmpty(AppConfig.getToken())) {
					mUrl = mUrl + "&token=" + AppConfig.getToken();
				}
			} else {
				if (!TextUtils.isEmpty(AppConfig.getToken())) {
					mUrl = mUrl + "?token=" + AppConfig.getToken();
				}
			}
		}
		
		if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
			boolean appendAccessToken = getIntent().getBooleanExtra("html_append_token", true);
			if (appendAccessToken && !TextUtils.isEmpty(Preferences.getString("kooko_access_token", ""))) {
				mUrl = mUrl + "&access_token=" + Preferences.getString("kooko_access_token", "");
			}
		}
		
		// Under the KOOKO package, pages opened from tools start unshareable; the page's own meta
		// tag can switch sharing on later through showTagValue.
		isFromTools = getIntent().getBooleanExtra("html_tools", false);
		mShareable = getIntent().getBooleanExtra("html_shareable", false);
		if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
			if (isFromTools) {
				mShareable = false;
			}
		}
		mTaskId = getIntent().getStringExtra("html_task_id");
		mChapterId = getIntent().getStringExtra("html_chapter_id");
		mIsFireTask = getIntent().getBooleanExtra("html_firetask", false);
		mFromCourse = getIntent().getBooleanExtra("html_fromcourse", false);
		mFromLightApp = getIntent().getBooleanExtra("html_fromlightapp", false);
		mShareReportId = getIntent().getStringExtra("html_share_report_id");
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// The cancel callback is empty, so cancelling only closes the dialog and any pending
		// request still runs.
		mWaitDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
			}
		});
		// A course page reports 100 as soon as it opens. A light app reports 50 on open and 100
		// only when the user confirms leaving in showAlertWhenBack. Neither call here shows the
		// wait dialog or closes the screen.
		if (mFromCourse) {
			submitRatio(false, false, 100);
		} else if (mFromLightApp) {
			submitRatio(false, false, 50);
		}
		// Order matters: initViews creates mWebview, which loadSafetyUrl needs, and the layouts
		// that showExtraBars animates. The share model must exist before the page callbacks write
		// to it.
		initShareParams();
		initViews();
		loadSafetyUrl(false);
		// Because showExtraBars also schedules a hide after 3 s, the bars slide away shortly after
		// the screen opens.
		showExtraBars();
	}
	/**
	 * 初始化页面控件及视图
	 */
	private void initViews() {
		mWebViewEmptyView = (RelativeLayout) findViewById(R.id.webview_empty_view);
		mWebViewEmptyView.setOnClickListener(this);
		mBottomLayout = (RelativeLayout) findViewById(R.id.html_bottomer);
		mHeadLayout = (LinearLayout) findViewById(R.id.html_header);
		// Created in code and added to the container, so onDestroy can detach and destroy it.
		mWebview = new AdvancedWebView(this);
		mWebViewContainer = (LinearLayout) findViewById(R.id.html_content_container);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mWebViewContainer.addView(mWebview, params);
		// Fed from the web view's touch listener below, so scroll direction drives the bar
		// visibility.
		mGestureDetector = new GestureDetector(new WebViewGestureListener());
		mWebview.getSettings().setJavaScriptEnabled(true); // 支持JS
		// Every method on both bridges first checks isOpenedHost, so a page from another host that
		// the view later reaches gets no response.
		mWebview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj"); // 给webview添加js接口，JS可以通过local_obj这个对象调用java方法
		mWebview.addJavascriptInterface(new HandleJSCallback(), "android");
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Updated on every page start, including back/forward and in-page link loads;
				// isOpenedHost reads it from bridge threads, which is why the field is volatile.
				mPageUrl = url;
				if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
					if (isFromTools) {
						mShareable = false;
						mShareBtn.setVisibility( mShareable ? View.VISIBLE : View.GONE);
					}
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// mRefreshAnimator is built later in initViews, but this callback only runs after
				// loadUrl, which onCreate calls once initViews has returned.
				mRefreshAnimator.end();
				if (mLoadUrlError) {
					mWebViewEmptyView.setVisibility(View.VISIBLE);
					mWebViewContainer.setVisibility(View.GONE);
				} else {
					mWebViewEmptyView.setVisibility(View.GONE);
					mWebViewContainer.setVisibility(View.VISIBLE);
				}
				checkPreviousNextStatus();
				if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage()) && isFromTools) {
					// 点击分享的时候，会有子链接分享绑定的url，此次加上参数
					String s;
					if (url.contains("?")) {
						s = url + "&isshare=1";
					} else {
						s = url + "?isshare=1";
					}
					mShareModel.setShareLink(s);
					view.loadUrl("javascript:window.local_obj.showTagValue(document.querySelector('head #userShare').getAttribute('content'));");
					view.loadUrl("javascript:window.local_obj.shareTitle(document.querySelector('head #title').getAttribute('content'));");
					view.loadUrl("javascript:window.local_obj.shareIcon(document.querySelector('head #thum').getAttribute('content'));");
					view.loadUrl("javascript:window.local_obj.shareUrl(document.querySelector('head #url').getAttribute('content'));");
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Blanking the body hides the web view's own error page; the empty view itself
				// appears when onPageFinished sees the flag.
				mLoadUrlError = true;
				mRefreshAnimator.end();
				view.loadUrl("javascript:document.body.innerHTML=\"\""); 
			}
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// The base WebViewClient cancels the load on an SSL error, so the page is treated
				// like any other failed load.
				super.onReceivedSslError(view, handler, error);
				mLoadUrlError = true;
				mRefreshAnimator.end();
				view.loadUrl("javascript:document.body.innerHTML=\"\""); 
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// mailto, geo and tel links go to the system through ACTION_VIEW and are dropped
				// silently if no app takes them. Every other URL is loaded in this same view.
				// Returning true in both cases stops the web view from handling the link itself.
				if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no installed app handles this link
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		mWebview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides at 100 and otherwise shows the current percentage, reappearing if
				// a new load starts after it was hidden.
				if (newProgress == 100) {
					mProgressbar.setVisibility(View.GONE);
				} else {
					if (mProgressbar.getVisibility() == View.GONE) {
						mProgressbar.setVisibility(View.VISIBLE);
					}
		            mProgressbar.setProgress(newProgress);
				}
	            super.onProgressChanged(view, newProgress);
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// In the KOOKO package the share title always follows the page title, even when a
				// title was passed in.
				if (GeneralTools.isEmpty(mTitle)) { // 进入详情页面时没有传入title，才显示网页的title
					mHtmlTitle.setText(title);
				}
				if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
					mShareModel.setTitle(title);
				}
			}
		});
		mWebview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning false leaves the event with the web view, so scrolling and taps still
				// work while the detector watches them.
				return false;
			}
		});
		mCloseBtn = (TextView) findViewById(R.id.html_close_btn);
		if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
			mCloseBtn.setTextColor(Color.parseColor("#e70834"));
		}
		mHtmlTitle = (TextView) findViewById(R.id.html_title_tv);
		mShareBtn = (ImageView) findViewById(R.id.html_share_btn);
		mRefreshBtn = (ImageView) findViewById(R.id.wb_refresh_btn);
		mPreviousBtn = (ImageView) findViewById(R.id.wb_previous_btn);
		mNextBtn = (ImageView) findViewById(R.id.wb_next_btn);
		mProgressbar = (ProgressBar) findViewById(R.id.html_progress_bar);
		// Spins the refresh icon from 360 to 0 degrees once per second, with no end, until a page
		// finishes or fails and calls end().
		mRefreshAnimator = ObjectAnimator.ofFloat(mRefreshBtn, "rotation", 360, 0);
		mRefreshAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mRefreshAnimator.setDuration(1000);
		if (!GeneralTools.isEmpty(mTitle)) { // 如果进入详情页面的title不为空，则显示
			mHtmlTitle.setText(mTitle);
		}
		mCloseBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mRefreshBtn.setOnClickListener(this);
		mPreviousBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mShareBtn.setVisibility(mShareable ? View.VISIBLE : View.GONE);
		// kooko处理
		if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
			// Only KOOKO builds get a listener; elsewhere SharedDialog receives null. After a
			// share it asks the page to refresh its count through window.updateShareNum.
			mShareSucessListener = new OnShareSuccessListener() {
				@Override
				public void onSuccess() {
					String url = "javascript:window.updateShareNum()";
					mWebview.loadUrl(url);
				}
			};
		}
	}
	@Override
	public void onClick(View v) {
		// Taps that GKUtils flags as too fast a repeat are ignored, so one tap cannot open two
		// dialogs or trigger two reloads.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mCloseBtn) {
				if (mFromLightApp) {
					showAlertWhenBack();
				} else {
					finish();
				}
			} else if (v == mShareBtn) {
				// A new dialog for each tap, kept in the field so onConfigurationChanged can
				// rebuild it after rotation.
				mShareDialog = new SharedDialog(this, mShareModel, mShareReportParams, "lightapp", null, mShareSucessListener);
				mShareDialog.show();
			} else if (v == mRefreshBtn) {
				// Reloads whatever page is on show, which may differ from mUrl after navigation.
				mRefreshAnimator.start();
				mLoadUrlError = false;
				loadSafetyUrl(true);
			} else if (v == mPreviousBtn || v == mNextBtn) {
				// In KOOKO tool pages, moving back or forward hides sharing until the next page's
				// meta tag turns it on again.
				if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
					if (isFromTools) {
						mShareable = false;
						mShareBtn.setVisibility( mShareable ? View.VISIBLE : View.GONE);
					}
				}
				// canGoBack and canGoForward are checked again, because checkPreviousNextStatus
				// only updates the buttons when a page finishes.
				if (v == mPreviousBtn && mWebview.canGoBack()) {
					mWebview.goBack();
				}
				if (v == mNextBtn && mWebview.canGoForward()) {
					mWebview.goForward();
				}
			} else if (v == mWebViewEmptyView) {
				// Tapping the empty view starts again from mUrl rather than reloading the failed
				// page.
				mLoadUrlError = false;
				loadSafetyUrl(false);
			}
		}
	}
	/**
	 * true reloads the current page; false loads the launch address mUrl.
	 */
	private void loadSafetyUrl(boolean isReload) {
		if (isReload) {
			mWebview.reload();
		} else {
			mWebview.loadUrl(mUrl);
		}
	}
	private void initShareParams() {
		mShareModel = new ShareModel();
		// Uses the token-free mShareUrl; the icon is set only when given, and the description
		// falls back to the title.
		mShareModel.setShareLink(mShareUrl);
		mShareModel.setTitle(mTitle);
		mShareModel.setResourceId(R.drawable.ic_v4_html_share);
		if (!TextUtils.isEmpty(mIcon)) { // 如果图标为空，不需要设置
			mShareModel.setPic(mIcon);
		}
		if (TextUtils.isEmpty(mDescription)) { // 描述为空时，用标题作为描述
			mShareModel.setDescription(mTitle);
		} else {
			mShareModel.setDescription(mDescription);
		}
		mShareReportParams = new ReportParams();
		// The share report goes to the host plus "social/sharenotice/", with the report id from
		// the extras and the stored token.
		mShareReportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
		mShareReportParams.setId(mShareReportId);
		mShareReportParams.setToken(Preferences.getString("token", ""));
	}
	/**
	 * Sends the ratio by PUT to "notification/user-task/<chapterId>/" with a 180000 ms timeout.
	 * When the server answers, it tells the home search screen to refresh and, if a task id was
	 * passed, updates the task list. A fire task gets the ratio and chapter, and any other task
	 * gets its id. Both success and error dismiss the wait dialog and close the screen when exit
	 * is true; for example, confirming a light-app exit calls it with true, true and 100.
	 */
	private void submitRatio(boolean showDialog, final boolean exit, int ratio) {
		if (showDialog) {
			mWaitDialog.show();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ratio", ratio);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mWaitDialog.dismiss();
				if (response != null) {
					// Listeners come from static holders on other screens; each can be null when
					// that screen is not registered, and is then skipped.
					OnTaskRefreshListener listener2 = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
					if (listener2 != null) {
						listener2.onTaskRefresh();
					}
					if (!GeneralTools.isEmpty(mTaskId)) {
						OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
						if (listener != null) {
							if (mIsFireTask) {
								listener.onSingleTaskConfigChanged(false, true, ratio, mChapterId);
							} else {
								listener.onSingleTaskChanged(mTaskId);
							}
						}
					}
				}
				if (exit) {
					finish();
				}
			}
		}; 
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mWaitDialog.dismiss();
				if (exit) {
					finish();
				}
			}
		};
		String httpUrl = AppConfig.getHost() + "notification/user-task/"+mChapterId+"/";
		mRequestHelper.getJSONObject4Put(httpUrl, params, 180000, true, success, error);
	}
	/**
	 * Runs after each page finishes, so the arrows match the web view's history; a disabled arrow
	 * also ignores taps.
	 */
	private void checkPreviousNextStatus() {
		if (mWebview.canGoBack()) { // 是否可以后退
			mPreviousBtn.setClickable(true);
			mPreviousBtn.setImageResource(R.drawable.ic_wb_previous_enable);
		} else {
			mPreviousBtn.setClickable(false);
			mPreviousBtn.setImageResource(R.drawable.ic_wb_previous_disable);
		}
		
		if (mWebview.canGoForward()) {
			mNextBtn.setClickable(true);
			mNextBtn.setImageResource(R.drawable.ic_wb_next_enable);
		} else {
			mNextBtn.setClickable(false);
			mNextBtn.setImageResource(R.drawable.ic_wb_next_disable);
		}
	}
	// 离开页面弹窗提示
	private void showAlertWhenBack() {
		// The positive button reports 100 with the wait dialog and closes only once the server has
		// answered. The negative button closes at once without reporting.
		AlertHelper.show2BAlert(this, ralrano.core.R.string.lightapp_exit_message, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				submitRatio(true, true, 100);
			}
		}, ralrano.core.R.string.lightapp_exit_positive, new MPSAlertInterface.NegativeClickListener() {
			@Override
			public void onNegativeClick(Dialog dialog) {
				finish();
			}
		}, ralrano.core.R.string.lightapp_exit_negative, ralrano.core.R.string.alert_title);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the share SDK first, so share flows it started can finish, before
		// this screen handles its own codes.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// Results with request code 51426 are handed back to AdvancedWebView to handle itself.
		if (requestCode == 51426) {
			mWebview.onActivityResult(requestCode, resultCode, data);
		} else {
			// parseActivityResult returns non-null only for the scanner's request code. The
			// scanned text is quoted as a JSON string, so quotes or backslashes in it cannot break
			// the script; a"b is passed as "a\"b".
			IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (intentResult != null) {
				String ScanResult = intentResult.getContents();
				if (!TextUtils.isEmpty(ScanResult)) {
					// 扫描内容作为js字符串字面量转义后传入
					String url = "javascript:window.BackQrCode(" + JSONObject.quote(ScanResult) + ")";
					mWebview.loadUrl(url);
				}
			} else if (resultCode == RESULT_OK) {
				switch (requestCode) {  
		            // The camera wrote its photo to mPhotoUri; it is cropped next, and the crop
		            // returns under PHOTORESULT.
		            case PHOTOHRAPH:// 当选择拍照时调用  
		            	 if(mPhotoUri != null){
		            		 GeneralTools.cropSystem(mPhotoUri, PHOTORESULT, this);
		            	 }
		                break;  
		            // The crop returns a bitmap in the "data" extra. It is sent to
		            // window.doImageBack as a JPEG data URL at quality 80.
		            case PHOTORESULT:// 裁剪结果  
		            	if (data != null) {  
		                    Bundle extras = data.getExtras();  
		                    if (extras != null) {  
		                        Bitmap photo = extras.getParcelable("data");  
		                        String base64 = "data:image/jpeg;base64," + bitmapToBase64(photo, 80);  
		                        String js = "javascript:window.doImageBack('"+base64+"')";
		        				mWebview.loadUrl(js);
		                    } 
		                }
		            	 break;  
		            case PHOTOCROP: // 相册返回data获取URI，再进行裁剪
		            	if (data != null) { 
		            		GeneralTools.cropSystem(data.getData(), PHOTORESULT, SuperCreateHtmlSeePager.this);
		            	}
		            	break;	
		            // Crop size comes from mPicJson: orientation 0 uses "landscape", 1 uses
		            // "portrait", 2 uses the captured image's own shape, and any other value keeps
		            // 300 by 300. For example, with orientation 2, an 800 by 600 photo has
		            // getImageType 0 and takes the landscape width and height. The crop overwrites
		            // the capture in mImageUri.
		            case PHOTO_CAMERO: // 相机
            			int oriention = mPicJson.optInt("orientation"); // 0:横的，1:竖的，2:按图片本身的横竖
        						int x = 300, y = 300;
        						if (oriention == 0) {
        							JSONObject jsonObject = mPicJson.optJSONObject("landscape");
        							x = jsonObject.optInt("width");
        							y = jsonObject.optInt("height");
        						} else if (oriention == 1) {
        							JSONObject jsonObject = mPicJson.optJSONObject("portrait");
        							x = jsonObject.optInt("width");
        							y = jsonObject.optInt("height");
        						} else if (oriention == 2) {
        							if (mImageUri != null) {
        								if (getImageType(mImageUri) == 0) {
        									JSONObject jsonObject = mPicJson.optJSONObject("landscape");
            								x = jsonObject.optInt("width");
            								y = jsonObject.optInt("height");
        								} else {
        									JSONObject jsonObject = mPicJson.optJSONObject("portrait");
        									x = jsonObject.optInt("width");
        									y = jsonObject.optInt("height");
        								}
        							}
        						}
        						GeneralTools.cropSystem(mImageUri, mImageUri, PHOTO_CROP_RESULT, this, x, y);
            			break;
		            case PHOTO_ALBUM: // 相册
		            	// The same size rules as the camera case, except that shape is judged from
		            	// the picked gallery image; the crop output goes to mImageUri.
		            	if (data != null) {  
                    		int oriention2 = mPicJson.optInt("orientation"); // 0:横的，1:竖的，2:按图片本身的横竖
    						int x2 = 300, y2 = 300;
    						if (oriention2 == 0) {
    							JSONObject jsonObject = mPicJson.optJSONObject("landscape");
    							x2 = jsonObject.optInt("width");
    							y2 = jsonObject.optInt("height");
    						} else if (oriention2 == 1) {
    							JSONObject jsonObject = mPicJson.optJSONObject("portrait");
    							x2 = jsonObject.optInt("width");
    							y2 = jsonObject.optInt("height");
    						} else if (oriention2 == 2) {
    							if (data.getData() != null) {
    								if (getImageType(data.getData()) == 0) {
    									JSONObject jsonObject = mPicJson.optJSONObject("landscape");
        								x2 = jsonObject.optInt("width");
        								y2 = jsonObject.optInt("height");
    								} else {
    									JSONObject jsonObject = mPicJson.optJSONObject("portrait");
    									x2 = jsonObject.optInt("width");
    									y2 = jsonObject.optInt("height");
    								}
    							}
    						}
                    		GeneralTools.cropSystem(data.getData(), mImageUri, PHOTO_CROP_RESULT, this, x2, y2);
                    }
		    		break;
		            // "accuracy" is a fraction, defaulting to 0.8 when absent. For example, "0.6"
		            // gives 60, and any value above 0.8 is capped to 80 by bitmapToBase64.
		            case PHOTO_CROP_RESULT: // 裁剪完成之后的较小的图片文件
		            	if (mImageUri != null) {
		            		Bitmap photo = decodeUriAsBitmap(mImageUri);  
		            		String acd = mPicJson.optString("accuracy");
		            		float ac = TextUtils.isEmpty(acd) ? 0.8f : Float.parseFloat(acd);
		            		int accuracy = (int) (100 * ac);
		            		String base64 = "data:image/jpeg;base64," + bitmapToBase64(photo, accuracy);  // 得到base64字符串
		            		String js = "javascript:window.doImageBack('"+base64+"')";
		            		mWebview.loadUrl(js);  
		            	}
		            	break;
		            default:
		            	break;
				}
			}
		}
	}
	
	// 按本地选择图像处理
	private Bitmap decodeUriAsBitmap(Uri uri){  
	    Bitmap bitmap = null;  
	    try {  
	        bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));  
	    } catch (FileNotFoundException e) {  
	        e.printStackTrace();  
	        return null;  
	    }  
	    return bitmap;  
	} 
	
	// 判断图片是横板的还是竖版的，=0，代表是横板的，否则竖版的
	private int getImageType(Uri imageUri) {
		int imageType = 0;
		try {
			// 读取uri所在的图片 
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
			int width  = bitmap.getWidth();
			int height = bitmap.getHeight();
			if (width < height) { // 竖版的
				imageType = 1;
				bitmap.recycle(); // 释放资源，销毁该bitmap
			} else {
				bitmap.recycle(); // 释放资源，销毁该bitmap
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageType;
	}
		
	/**
	 * Quality is capped at 80, so 95 becomes 80. A null bitmap gives a null result. NO_WRAP keeps
	 * the base64 free of line breaks, which the single-line javascript: strings above need.
	 */
	public String bitmapToBase64(Bitmap bitmap, int accuracy) {  
	    String result = null;  
	    ByteArrayOutputStream baos = null;  
	    try {  
	        if (accuracy > 80) {
	        	accuracy = 80;
	        }
	    	if (bitmap != null) {  
	            baos = new ByteArrayOutputStream();  
	            bitmap.compress(Bitmap.CompressFormat.JPEG, accuracy, baos);  
	            baos.flush();          
	            baos.close();     
	            byte[] bitmapBytes = baos.toByteArray();  
	            result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);  
	        }  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    } finally {  
	        try {  
	            if (baos != null) {  
	                baos.flush();  
	                baos.close();  
	            }  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  
	    }  
	    return result;  
	}  

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait leaves full screen and landscape enters it; any other orientation leaves the
		// window flags as they are.
		if (newConfig.orientation  == Configuration.ORIENTATION_PORTRAIT) { //竖屏
			setFullScreen(false);
		} 
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
			setFullScreen(true);
		}
		// The open share dialog is rebuilt, so it lays out for the new orientation with the same
		// model and listener.
		if (null != mShareDialog && mShareDialog.isShowing()) {
			mShareDialog.dismiss();
			mShareDialog = null;
			mShareDialog = new SharedDialog(this, mShareModel, mShareReportParams, "lightapp", null ,mShareSucessListener);
			mShareDialog.show();
		}
	}

	/**
	  * 设置是否全屏 
	  */
	private void setFullScreen(boolean enable) {
		// Full screen sets FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS together, and leaving it
		// clears both.
		if (enable) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	@Override
	protected void onDestroy() {
		// The view is detached from its container before destroy; any failure is only logged, so
		// super.onDestroy still runs.
		try {
             mWebViewContainer.removeView(mWebview);
             mWebview.removeAllViews();
             mWebview.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
		super.onDestroy();
	}
	/**
	 * 实现手势监听，当上滑时候隐藏顶部和底部的控件视图
	 *
	 */
    class WebViewGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
            return false;
        }
		@Override
		public void onShowPress(MotionEvent e) {
        }
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 != null && e2 != null) {
                float y1 = e1.getY();
                float y2 = e2.getY();
                // A finger moving up, for example from y 500 to y 400, hides the bars; moving down
                // shows them. The flag check stops repeated animations while the scroll goes on.
                if (y1 > y2 && mTitlebarIsShowing) {
                	hiddleExtraBars();
               }
                if (y1 < y2 && !mTitlebarIsShowing) {
                	showExtraBars();
                }
            }
            return false;
        }
		@Override
		public void onLongPress(MotionEvent e) {
        }
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	return false;
        }
    }
     
    /**
     * 物理返回按钮是否拦截
     */
    @Override
	public void onBackPressed() {
		// The back key follows the same rule as the close button: light apps ask before leaving.
		if (mFromLightApp) {
			showAlertWhenBack();
		} else {
			finish();
		}
	}

    /**
     * 隐藏头部和底部的控件工具栏
     */
    private void hiddleExtraBars() {
    	// Both bars move by the bottom bar's height: the bottom bar moves down and the header
    	// moves up by that same amount.
    	int height = mBottomLayout.getHeight();
    	ViewPropertyAnimator.animate(mBottomLayout).setDuration(300).translationY(height);
    	ViewPropertyAnimator.animate(mHeadLayout).setDuration(300).translationY(-height);
		mTitlebarIsShowing = false;
    }
    
    /**
     * 显示头部和底部的控件工具栏
     */
    private void showExtraBars() {
    	// Each call posts another hide 3000 ms later without cancelling earlier ones, so the bars
    	// hide 3 s after the first pending show, not after the latest.
    	ViewPropertyAnimator.animate(mBottomLayout).setDuration(300).translationY(0);
    	ViewPropertyAnimator.animate(mHeadLayout).setDuration(300).translationY(0);
		mTitlebarIsShowing = true;
		// 3秒后自动隐藏
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hiddleExtraBars();
			}
		}, 3000);
    }
    
    class CheckNetWorkAndUrlTask extends AsyncTask<Void, Void, Boolean> {
		private boolean isReload;
    	public CheckNetWorkAndUrlTask(boolean isReload) {
			this.isReload = isReload;
		}
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressbar.setVisibility(View.VISIBLE);
			mProgressbar.setProgress(5);
			mWebViewEmptyView.setVisibility(View.GONE);
		}
    	@Override
		protected Boolean doInBackground(Void... params) {
    		boolean result = false;
    		if (!GeneralTools.isNetworkConnected()) { // 如果网络已经断开，就直接返回
    			result = false;
    		} else {
    			boolean rslt = false;
    			URL url;
    			try {
					url = new URL(mUrl);
					InputStream in = url.openStream();
					byte bt[] = new byte[1024];
					in.read(bt);
					String response = new String(bt);
					if (response != null && !response.contains("<body></body>")) {
						rslt = true;
					} else {
						rslt = false;
					}
				} catch (Exception e) {
				}
    			result = rslt;
    		}
			return result;
		}
    	@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (!isCancelled()) {
					if (result) {
						if (isReload && mWebview != null) {
				        	mWebview.reload();
				        } else {
				        	mWebview.loadUrl(mUrl);
				        }
				    } else {
				    	mWebViewEmptyView.setVisibility(View.VISIBLE);
						mWebViewContainer.setVisibility(View.GONE);
						mProgressbar.setProgress(0);
						mRefreshAnimator.end();
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    /**
     * Bridge methods run on a JavaScript binder thread, so showTagValue posts the button change to
     * the UI thread; the other methods only write to the share model.
     */
    final class InJavaScriptLocalObj {  
    	@JavascriptInterface
        public void showTagValue(String value) {  
    		if (!isOpenedHost()) {
    			return;
    		}
        	// Sharing turns on only for the exact value "share=1"; any other value, including
        	// empty, turns it off.
        	if (!GeneralTools.isEmpty(value) && "share=1".equals(value)) {
				mShareable = true;
			} else {
				mShareable = false;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mShareBtn.setVisibility( mShareable ? View.VISIBLE : View.GONE);
				}
			});
        }  
    	@JavascriptInterface
		public void shareTitle(String value) {
    		if (!isOpenedHost()) {
    			return;
    		}
    		if (!GeneralTools.isEmpty(value)) {
				mShareModel.setDescription(value);
			}
		}
    	@JavascriptInterface
		public void shareIcon(String value) {
    		if (!isOpenedHost()) {
    			return;
    		}
    		if (!GeneralTools.isEmpty(value)) {
				mShareModel.setPic(value);
			}
		}
    	@JavascriptInterface
		public void shareUrl(String value) {
    		if (!isOpenedHost()) {
    			return;
    		}
    		if (!GeneralTools.isEmpty(value)) {
    			// Each page-supplied link gets isshare=1, joined with "&" or "?" like the link set
    			// in onPageFinished; empty values leave the current link.
    			String s; // 点击分享的时候，会有子链接分享绑定的url，此次加上参数
    			if (value.contains("?")) {
    				s = value + "&isshare=1";
    			} else {
    				s = value + "?isshare=1";
    			}
				mShareModel.setShareLink(s);
			}
		}
    }
    
    
    /**
     * Whether the page on show comes from the host this screen was opened with.
     */
    private boolean isOpenedHost() {
    	String host = Uri.parse(mUrl).getHost();
    	return host != null && mPageUrl != null && host.equalsIgnoreCase(Uri.parse(mPageUrl).getHost());
    }

    /**
     * Handed to SharedDialog and called there after a share succeeds.
     */
    public interface OnShareSuccessListener {
		public void onSuccess();
	}
    // 供网页调用的js接口
    public class HandleJSCallback {
    	// 打开相册，并且选择图片
    	@JavascriptInterface
    	public void choseLocalImg() {
    		if (!isOpenedHost()) {
    			return;
    		}
    		// false picks the plain flow, whose crop result comes back in the intent extras at
    		// quality 80.
    		choseImg(false);
    	}
    	
    	// 获取经纬度
    	@JavascriptInterface
    	public void getLocation() {
    		if (!isOpenedHost()) {
    			return;
    		}
    		// 初始化腾讯地图
    		startTencentLocation();
    	}
    	
    	@JavascriptInterface
    	public void openQrcode() {
    		if (!isOpenedHost()) {
    			return;
    		}
    		// 调用二维码扫描功能
    		scanQRcode();
    	}
    	
    	@JavascriptInterface
    	public void uploadImage(String jsonParams) {
    		if (!isOpenedHost()) {
    			return;
    		}
    		// 按参数选择并上传图片
    		doImageNext(jsonParams);
    	}
    	// 关闭当前页面
    	@JavascriptInterface
    	public void finishPager() {
    		if (!isOpenedHost()) {
    			return;
    		}
    		finish();
    	}
    	
    	// 添加分数
    	@JavascriptInterface
    	public void addUserScore(int point) {
    		if (!isOpenedHost()) {
    			return;
    		}
    		// Points count only on game pages. The message goes through mHandler, so the wait
    		// dialog and request start on the main thread rather than the bridge thread.
    		if (mIsGame) {
    			Message msg = new Message();
    			msg.what=1; // 状态代表加分
    			msg.arg1= point;
    			mHandler.sendMessage(msg);
    		}
    	}
    }
    
	/**
	 * Created together with the activity on the main thread, so handleMessage runs there; what 1
	 * means adding the points in arg1.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					addSubtractScore(true, msg.arg1);
					break;
				default:
					break;
				}
			super.handleMessage(msg);
		}
	};
	
    /**
     * Posts {"point": score} as JSON to "statistic/points/update/". On a non-null answer it adds
     * the score to the stored "gei_score_count", so 10.0 plus 5 gives 15.0, then calls
     * window.backResult with code 1. On error it calls backResult with code 0 and leaves the
     * stored count unchanged.
     */
    private void addSubtractScore(boolean showDialog, final int score) {
		if (showDialog) {
			mWaitDialog.show();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("point", score);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mWaitDialog.dismiss();
				if (response != null) {
					GeneralTools.dazhi("积分操作成功----" + response.toString());
					float score_ = Preferences.getFloat("gei_score_count", 0.0f);
					// 1.更新本地的分数信息
					Preferences.putFloat("gei_score_count", score_+score);
					// 2.刷新js界面的分数信息
					JSONObject json = new JSONObject();
					try {
						json.put("code", 1); // 0 - 失败， 1-- 成功
						json.put("str", "Success!"); // 成功-失败 字符串信息
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String url = "javascript:window.backResult('"+json.toString()+"')"; // 传入json --> code:1 --> str:"Success!"
					mWebview.loadUrl(url);
					
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				GeneralTools.dazhi("积分操作失败----");
				mWaitDialog.dismiss();
				// 1.刷新js界面的分数信息
				JSONObject json = new JSONObject();
				try {
					json.put("code", 0); // 0 - 失败， 1-- 成功
					json.put("str", "Error request!"); // 成功-失败 字符串信息
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String url = "javascript:window.backResult('"+json.toString()+"')"; // 传入json --> code:0 --> str:"Error request!"
				mWebview.loadUrl(url);
			}
		};
		String httpUrl = AppConfig.getHost() + "statistic/points/update/";
		mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 180000, true, success, error);
    }
    
    /**
     * Resets mImageUri to the fixed file and keeps the parsed JSON in mPicJson for
     * onActivityResult. "from" 0 opens the gallery, 1 the camera and 2 the chooser dialog, and
     * other values do nothing. Empty or unparsable params show a toast.
     */
    private void doImageNext(String jsonParams) {
    	// 图片裁剪完，返回一个较小的图片文件路径
		mImageUri = Uri.parse(IMAGE_FILE_LOCATION);   
		try {
			if (!TextUtils.isEmpty(jsonParams)) {
				mPicJson = new JSONObject(jsonParams);
				int  from = mPicJson.optInt("from"); // 0-相册， 1-相机， 2-弹框
				if (from == 0) { // 相册
					GeneralTools.getPicFromGallery(this, PHOTO_ALBUM);
				} else if (from == 1) { // 相机
					GeneralTools.getPicFromCamera(this, mImageUri, PHOTO_CAMERO);
				} else if (from == 2) {
					choseImg(true);
				}
			} else {
				Toast.makeText(this, "参数传递错误", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "参数传递错误", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * The scan opens in SuperCreatQRPager, and the result returns through onActivityResult to
     * window.BackQrCode.
     */
    private void scanQRcode() {
    	IntentIntegrator intentIntegrator = new IntentIntegrator(SuperCreateHtmlSeePager.this); 
    	intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)  
    	                    .setPrompt("将二维码/条码放入框内，即可自动扫描")  
    	                    .setOrientationLocked(false)  
    	                    .setCaptureActivity(SuperCreatQRPager.class) // 设置自定义的扫描界面  
    	                    .initiateScan(); // 初始化扫描 
    }
    
    /**
     * isNew selects the flow. true uses PHOTO_ALBUM and PHOTO_CAMERO, which size the crop from
     * mPicJson and write to mImageUri. false uses PHOTOCROP and PHOTOHRAPH, where the camera
     * writes to mPhotoUri and the crop comes back in the result extras. The positive button only
     * closes the dialog.
     */
    private void choseImg(final boolean isNew) {
    	View headView = LayoutInflater.from(this).inflate(R.layout.v4_change_head_dialog, null);
    	TextView galleryBtn = (TextView) headView.findViewById(R.id.from_gallery_btn);
    	TextView cameraBtn = (TextView) headView.findViewById(R.id.from_camare_btn);
    	MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(this);
    	builder.setTitle(ralrano.core.R.string.setting_user_selecte_head_photo);
    	builder.setCustomView(headView);
    	builder.setOnPositiveClickListener(ralrano.core.R.string.alert_no1, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
    	final MPSCustom1BDialog dialog = builder.create();
    	dialog.show();
    	galleryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					dialog.dismiss();
					if (isNew) {
						GeneralTools.getPicFromGallery(SuperCreateHtmlSeePager.this, PHOTO_ALBUM);
					} else {
						GeneralTools.getPicFromGallery(SuperCreateHtmlSeePager.this, PHOTOCROP);
					}
				}
			}
		});
    	
    	cameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					dialog.dismiss();
					if (isNew) {
						GeneralTools.getPicFromCamera(SuperCreateHtmlSeePager.this, mImageUri, PHOTO_CAMERO);
					} else {
						mPhotoUri = Uri.parse(IMAGE_FILE_LOCATION);
						GeneralTools.getPicFromCamera(SuperCreateHtmlSeePager.this, mPhotoUri, PHOTOHRAPH);
					}
				}
			}
		});
    }
    
    /**
     * Updates go to onLocationChanged on this activity. Any failure while starting is only logged,
     * and the page then gets no answer.
     */
    private void startTencentLocation() {
    	try {
			mLocationManager = TencentLocationManager.getInstance(this);
			TencentLocationRequest request = TencentLocationRequest.create();
			request.setRequestLevel(3); // 设置定位级别 Normal level, get fast and medium accurate location
			request.setInterval(10000);  // 定位时间间隔为10s
			if(mLocationManager != null) {
				mLocationManager.requestLocationUpdates(request, this); // 注册监听
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    // 停止定位
    private void stopTencentLocation() {
    	if (mLocationManager != null) {
    		mLocationManager.removeUpdates(this); // 删除定位服务
    	}
    }
    
	@Override
	public void onLocationChanged(TencentLocation location, int error, String reason) {
		double latitude = 0, longitude = 0;
		if (TencentLocation.ERROR_OK == error) {
			// 定位成功
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
			// 调用js代码
			final String js = "javascript:window.doLocationBack('"+jsonObject.toString()+"')";
			mWebview.post(new Runnable() {
				@Override
				public void run() {
					mWebview.loadUrl(js);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopTencentLocation();
	}
	@Override
	public void onStatusUpdate(String name, int status, String desc) {
		
	}
    
}
