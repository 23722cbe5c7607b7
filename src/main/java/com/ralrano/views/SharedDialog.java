/*
 * Modal dialog that shares a ShareModel as a web link through the Umeng ShareAction API to WEIXIN
 * or WEIXIN_CIRCLE. onCreate chooses a layout by orientation, colours the controls by app package,
 * shows the model's HTML title and description as text, and keeps copies with all whitespace
 * removed for the share card. A share tap first posts a report through Volley, then starts the
 * share, then dismisses the dialog. A successful share calls the optional success listener. The
 * static getShareLinkUrl builds share page URLs from the configured host.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.share.OnDialogCloseListener;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;
import ralrano.core.utils.CoreUtils;
import ralrano.core.utils.EncryptUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SharedDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

	public final static String TAG = SharedDialog.class.getSimpleName();

	/**
	 * Numeric codes sent as the "platform" field of the share report.
	 */
	public interface Platform {
		public final static int SINA_WEIBO = 1;
		public final static int Q_ZONE = 2;
		public final static int TENCENT_WEIBO = 3;
		public final static int WANGYI_WEIBO = 4;
		public final static int RENRENWANG = 5;
		public final static int TENCENT_WEIXIN = 6;
		public final static int WEIXIN_CIRCLE = 7;
		
	}

	private ShareModel mModel = null;
	/**
	 * When null, shareReport sends nothing.
	 */
	private ReportParams reportParams;
	/* 变量区 */
	private Activity mContext = null;

	/* 控件区 */
	private ImageView mCloseBtn = null;
	private ImageView mShareToWeixin = null;
	private ImageView mShareToWeixinCircle = null;
	private ImageView mShareToIwego = null;
	private LinearLayout mShareToIwegoLayout = null;
	private View mShareGapLine = null;
	private TextView mShareTitle = null;
	private TextView mShareDescription = null;
	private TextView mShareLinkSave = null;

	/* 回调 */
	private OnDialogCloseListener mListener = null;

	private SuperCreateHtmlSeePager.OnShareSuccessListener mSucessListener;

	/* 信息区 */
	private String mWXTitle = null;
	/**
	 * Both WX strings are set in onCreate and read by doShare, so a share depends on onCreate
	 * having run first.
	 */
	private String mWXDescription = null;	
	/**
	 * The constructor overwrites this default; the value is sent as "content_type" in the report.
	 */
	private String mShareStyle = "notice";
	/**
	 * Public switch that turns reporting off without clearing reportParams.
	 */
	public boolean SHARE_REPORT_ENABLE = true;
	private  Handler mHandler = new Handler();
	private VolleyRequestHelper mRequestHelper;

	public SharedDialog(Activity context, ShareModel model, ReportParams reportParams, String shareStyle, OnDialogCloseListener listener,SuperCreateHtmlSeePager.OnShareSuccessListener sucessListener) {
		super(context, R.style.MPS_AlertDialogTheme);
		mContext = context;
		mListener = listener;
		mModel = model;
		this.reportParams = reportParams;
		mShareStyle = shareStyle;
		mSucessListener = sucessListener;
		mRequestHelper = AppConfig.getRequestHelper(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only landscape and portrait are matched; each has its own layout with the same view IDs.
		int orientation = mContext.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(ralrano.core.R.layout.shared_dialog_horizontal);
		}else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(ralrano.core.R.layout.shared_dialog);
		}
		setCanceledOnTouchOutside(false);
		// Every key event passes through onKey, defined below.
		setOnKeyListener(this);
		/** 设置窗口背景 */
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);

		/** 计算宽高 */
		int screanOffSet = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
		int screanWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
		// The dialog spans the screen width minus a fixed dimension offset.
		getWindow().getAttributes().width = screanWidth - screanOffSet;

		/** 初始化内部各个控件 */
		mCloseBtn = (ImageView) findViewById(ralrano.core.R.id.closeBtn);
		mShareGapLine = (View) findViewById(ralrano.core.R.id.shareGapLine);
		mShareTitle = (TextView) findViewById(ralrano.core.R.id.shareTitle);
		mShareDescription = (TextView) findViewById(ralrano.core.R.id.shareDescription);
		mShareLinkSave = (TextView) findViewById(ralrano.core.R.id.shareLinkSave);
		mShareToWeixin = (ImageView) findViewById(ralrano.core.R.id.shareToWeixin);
		mShareToWeixinCircle = (ImageView) findViewById(ralrano.core.R.id.shareToWeixinCircle);
		mShareToIwego = (ImageView) findViewById(ralrano.core.R.id.shareToIwego);
		mShareToIwegoLayout = (LinearLayout) findViewById(ralrano.core.R.id.shareToIwegoLayout);

		/** 监听事件 */
		mCloseBtn.setOnClickListener(this);
		mShareToWeixin.setOnClickListener(this);
		mShareToWeixinCircle.setOnClickListener(this);
		mShareToIwego.setOnClickListener(this);

		// The HOMEINNS package gets red selectors and a red divider; every other package gets blue
		// ones.
		if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
			mShareToWeixin.setBackgroundResource(ralrano.core.R.drawable.share_wx_red_selector);
			mShareToWeixinCircle.setBackgroundResource(ralrano.core.R.drawable.share_wxcircle_red_selector);
			mCloseBtn.setImageResource(ralrano.core.R.drawable.share_close_red_selector);
			mShareGapLine.setBackgroundColor(0xffff0000);
		}else {
			mShareToWeixin.setBackgroundResource(ralrano.core.R.drawable.share_wx_blue_selector);
			mShareToWeixinCircle.setBackgroundResource(ralrano.core.R.drawable.share_wxcircle_blue_selector);
			mCloseBtn.setImageResource(ralrano.core.R.drawable.share_close_blue_selector);
			mShareGapLine.setBackgroundColor(Color.parseColor("#28aac0"));
		}

		// The layout holding mShareToIwego is hidden, so that button is not shown.
		mShareToIwegoLayout.setVisibility(View.GONE);

		/** 设置预览数据信息 */
		if (mModel != null) {
			// Each alternative matches a run of whitespace (or nothing), so replaceAll strips all
			// whitespace: "a b\nc" becomes "abc".
			String re = "\\s*|\\t*|\\r*|\\n*|";
			Spanned htmlTilte = CoreUtils.convertHtmlToText(mModel.getTitle() == null ? "" : mModel.getTitle());
			mShareTitle.setText(htmlTilte);
			mWXTitle = htmlTilte.toString().trim().replaceAll(re, "");

			// The description has no null check, unlike the title.
			Spanned htmlText = CoreUtils.convertHtmlToText(mModel.getDescription());
			mShareDescription.setText(htmlText);
			mShareLinkSave.setText(htmlText);
			mWXDescription = htmlText.toString().trim().replaceAll(re, "");
		}
	}

	@Override
	public void onClick(View v) {
		/** 防止快速点击处理(避免快速点击导致重复调用) */
		if (GKUtils.isFastDoubleClick()) {
			return;
		}

		/** 关闭窗口 */
		if (v == mCloseBtn) {

			// Closing is posted with a 10 ms delay. A registered close listener then decides what
			// happens; otherwise the dialog just dismisses itself.
			mHandler.postDelayed( new Runnable() {

				@Override
				public void run() {
					if (mListener != null) {
						mListener.onClose(SharedDialog.this);
					} else {
						dismiss();
					}
				}
			}, 10);



		} else if (v == mShareToWeixin) {
			try {
				// The report is queued before sharing starts. An exception from either is dropped,
				// and the dialog is dismissed in every case.
				shareReport(Platform.TENCENT_WEIXIN, mShareStyle);
				doShare(mContext, SHARE_MEDIA.WEIXIN);
			} catch (Exception e) {

			}
			dismiss();
		} else if (v == mShareToWeixinCircle) {
			try {
				shareReport(Platform.WEIXIN_CIRCLE, mShareStyle);
				doShare(mContext, SHARE_MEDIA.WEIXIN_CIRCLE);
			} catch (Exception e) {
			}
			dismiss();
		} else if (v == mShareToIwego) {
			dismiss();
			/** 分享到iwego会话 */
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
			builder.setTitle(null);
			builder.setMessage(mContext.getString(ralrano.core.R.string.share_to_app));
			builder.setOnPositiveClickListener(mContext.getString(ralrano.core.R.string.go_back), new MPSAlertInterface.PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
				}
			});
			// The "share_cat_friends" button launches the package com.tencent.mm. If startActivity
			// throws, a toast asks the user to install the app instead.
			builder.setOnNegativeClickListener(mContext.getString(ralrano.core.R.string.share_cat_friends), new MPSAlertInterface.NegativeClickListener() {
				@Override
				public void onNegativeClick(Dialog dialog) {
					dialog.dismiss();
					Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
					try {
						mContext.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(mContext, mContext.getString(ralrano.core.R.string.share_install_app), Toast.LENGTH_SHORT).show();
					}
				}
			});
			MPSAlert2BDialog iwegoDialog = builder.create();
			iwegoDialog.show();
		}
	}


	private void doShare(Activity context, SHARE_MEDIA share_media) {
		UMShareListener umShareListener = new UMShareListener() {
			@Override
			public void onStart(SHARE_MEDIA share_media) {

			}

			@Override
			public void onResult(SHARE_MEDIA share_media) {
				// Only a successful result is passed on; errors and cancels are ignored.
				if (mSucessListener != null) {
					mSucessListener.onSuccess();
				}
			}

			@Override
			public void onError(SHARE_MEDIA share_media, Throwable throwable) {

			}

			@Override
			public void onCancel(SHARE_MEDIA share_media) {

			}
		};


		UMWeb web = new UMWeb(mModel.getShareLink());
		web.setTitle(mWXTitle);

		UMImage umImage;
		// The thumbnail comes from the picture URL unless it is null or ends in "null". Next comes
		// a non-zero resource id, and last the launcher icon.
		if (mModel.getPic() != null && !mModel.getPic().endsWith("null")) {
			umImage = new UMImage(mContext, mModel.getPic());
		} else if (mModel.getResourceId() != 0 ) {
			umImage = new UMImage(mContext, mModel.getResourceId());
		} else {
			umImage = new UMImage(mContext, io.vov.vitamio.R.drawable.ic_launcher);
		}
		web.setThumb(umImage);  //缩略图
		web.setDescription(mWXDescription);
		new ShareAction(mContext).setPlatform(share_media).withMedia(web).setCallback(umShareListener).share();
	}
	/**
	 * 分享上报
	 */
	private void shareReport(int platForm, String style) {
		if (SHARE_REPORT_ENABLE && reportParams != null) {
			String url = reportParams.getReportUrl();
			String token = reportParams.getToken();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("object_id", reportParams.getId());
			map.put("content_type", style);
			map.put("platform", platForm);
			// The token goes out only as its MD5 digest, next to the object id, style and platform
			// code.
			map.put("md5", EncryptUtil.getMD5String(token));

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					Log.v("sample", "share dialog response:" + json);
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					if (volleyError != null && volleyError.networkResponse != null) {
						int statusCode = volleyError.networkResponse.statusCode;
						// A 401 or 403 reply triggers the token-expired alert; other failures are
						// ignored.
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						}
					}
				}
			};

			mRequestHelper.getJSONObject4PostWithJsonParam(
					url, map, 180000, true,
					success, error);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (KeyEvent.ACTION_UP == event.getAction()) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * The prefix is the host up to "api/v1". Module "notice" with Id "42" and a null icon adds
	 * "wechat/share/notice-share.html?id=42". A real icon URL adds "&cover=" and the UTF-8
	 * URL-encoded icon URL.
	 */
	public static String getShareLinkUrl(String moudle, String Id, String iconURL) {
		StringBuffer buffer = new StringBuffer();
		try {
			String host = AppConfig.getHost();
			buffer.append(host.substring(0, host.indexOf("api/v1")));

			if(iconURL == null || iconURL.equals("null")) {
				buffer.append("wechat/share/" + moudle + "-share.html?id=" + Id);
			} else {
				buffer.append("wechat/share/" + moudle + "-share.html?id=" + Id + "&cover=");
				buffer.append(URLEncoder.encode(iconURL, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			buffer.append("wechat/share/" + moudle + "-share.html?id=" + Id);
			e.printStackTrace();
		}

		return buffer.toString();
	}
}
