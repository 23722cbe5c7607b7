/*
 * A screen that shows one submitted mobile task: a cover picture, the author's name, a star score,
 * a text comment and a "standout" flag. onCreate picks one of three data sources from the
 * launching Intent: a push payload, an editable review JSON, or a read-only bean with a JSON
 * fallback. It stores them in fields, and only then calls initViews and initListeners, which
 * depend on those fields. In the editable mode the reviewer can change the score, comment and flag
 * and submit them. The submission is a POST that creates a review or a PUT that updates one. In
 * every mode the play icon fetches the work's configuration text and opens a preview screen with
 * it.
 */
package com.ralrano.model.admin.history;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mm批改、超级管理员查看用户全部日志、管理员管理下排名
 */
@SuppressLint("DefaultLocale")
public class SuperRecordMobileTaskDetailPager extends BaseActivity implements View.OnClickListener {

	/**
	 * Used only as the key passed to AppConfig.getRequestHelper, so the requests of this screen
	 * share one helper instance.
	 */
	private static final String TAG = "RichTaskMark4Manager";

	private ImageView mBack;                      // 返回按钮
	private ImageView mPicture;                   // 图片
	private ImageView mPlayIcon;                  // 播放按钮
	private ImageView mAddGoodBtn;                 // 加精按钮
	private TextView mUsername;                   // 用户名
	private TextView mGoodTv;                     
	private LinearLayout mGoodLayout;             // 加精
	private TextView mMarking;                    // 正在批改中
	private TextView mCompletedBtn;               // 批改完成
	private RatingBar mRatingBar;                 // 评分
	private EditText mComment;                    // 评语
	private TextView mInputCountTip;              // 计算输入字符

	/**
	 * Limit measured by calculateLength, not in raw chars: up to 600 ASCII characters or 300 other
	 * characters fit.
	 */
	private final int MAX_COUNT = 300;            // 输入字符的最大数

	/**
	 * Set in onCreate and read by initViews, onClick and submitComment to choose between the push
	 * payload and the other two sources.
	 */
	private boolean mIsfromJpush;                 // 是否来自推送
	private JSONObject mJpushObj;                 // mm用户独有，管理员参看的json对象
	private String mJsonStr;                      // mm用户独有，用户自己批改的json对象字符串
	private JSONObject mJsonObj;                  // mm用户独有，用户自己批改的json对象

	/**
	 * When true, the rating bar, comment box and standout toggle are enabled and the submit button
	 * is shown.
	 */
	private boolean mCanEdit;                     // 是mm用户且状态是可批改
	private VolleyRequestHelper mRequestHelper;
	private LearnRecordEntity.Results mResults;   // stand out、mm管理员用户浏览、mm用户浏览
	private ScrollView mRootView;
	/**
	 * Last height seen by the global layout listener; it starts at 0, so the first layout always
	 * counts as growth and scrolls to the top.
	 */
	private int mOldRootViewHeight;
	/**
	 * Current standout state shown by the toggle, loaded from is_standout and sent back as "1" or
	 * "0" on submit.
	 */
	private boolean mIsStandOut; 	

	private MPSWaitDialog mDialog = null;
	/**
	 * Set before a submit request and cleared in both Volley callbacks; onClick checks it so a
	 * second tap during a request does nothing.
	 */
	private boolean mSubmiting = false;

	/**
	 * 计算输入长度，ASCII字符按半个字符计算
	 */
	private long calculateLength(CharSequence c) {  
		// Sums half a unit for codes 1..126 and a full unit for anything else, including code 0.
		// For example, "ab中" gives 0.5 + 0.5 + 1 = 2.0 and "abc" gives 1.5.
		double len = 0;  
		for (int i = 0; i < c.length(); i++) {  
			int tmp = (int) c.charAt(i);  
			if (tmp > 0 && tmp < 127) {  
				len += 0.5;  
			} else {  
				len += 1;  
			}  
		}  
		// Rounds down, so a trailing odd ASCII character is free: "abc" returns 1, not 2.
		return (long) Math.floor(len);  
	}  

	/**
	 * Shows the remaining budget; with 20 ASCII characters typed, the length is 10 and the tip
	 * shows 290.
	 */
	private void calculateLeftCount() {
		mInputCountTip.setText(String.valueOf(MAX_COUNT - calculateInputCount()));
	}

	private long calculateInputCount() {
		return calculateLength(mComment.getText().toString());
	}

	/**
	 * Cursor range captured in afterTextChanged and moved back as characters are trimmed.
	 */
	private int editStart;                                                                                                                                                                                                                               
	private int editEnd;
	/**
	 * Enforces MAX_COUNT while typing by trimming the newest input just before the cursor until
	 * the measured length fits.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = mComment.getSelectionStart();
			editEnd = mComment.getSelectionEnd();
			// The watcher detaches itself while it deletes, because each s.delete would otherwise
			// call afterTextChanged again.
			mComment.removeTextChangedListener(mTextWatcher);
			// With 602 ASCII characters the length is 301, so one pass removes a character, giving
			// 601 characters and a length of 300, and the loop stops.
			while (calculateLength(s.toString()) > MAX_COUNT)// 当输入字符个数超过限制的大小时，进行截断操作  
			{    
				// Each pass removes the character before the cursor together with any selected
				// range, then shifts both cursor marks left by one.
				s.delete(editStart - 1, editEnd);    
				editStart--;    
				editEnd--;    
			}
			// Puts the cursor back where the trimmed input ended before the watcher is reattached
			// and the counter is refreshed.
			mComment.setSelection(editStart); 
			mComment.addTextChangedListener(mTextWatcher);
			calculateLeftCount(); 
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plantask_comment_manager);

		/* 是否来自推送 */
		mIsfromJpush = getIntent().getBooleanExtra("isFromeJpush", false);

		// Push launches carry the whole work record as a JSON string; a parse failure leaves
		// mJpushObj null, and showJpushCommentDetail then shows nothing.
		if (mIsfromJpush) { // 管理员管理下的用户排名操作来自消息推送
			String mDetail = getIntent().getStringExtra("mobiletask_detail");
			if (!TextUtils.isEmpty(mDetail)) {
				try {
					mJpushObj = new JSONObject(mDetail);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Non-push launches: the editable flag decides whether the JSON comes from
			// edit_json_detail or from the read-only extras.
			mCanEdit = getIntent().getBooleanExtra("plantask_editable", false);//可编辑
			if (mCanEdit) { // 批改者批改我的作业
				mJsonStr = getIntent().getStringExtra("edit_json_detail");
				if (!GeneralTools.isEmpty(mJsonStr)) {
					try {
						mJsonObj = new JSONObject(mJsonStr);
					} catch (JSONException e) {
						mJsonObj = null;
					}

				}
			} else { // 管理员管理或用户浏览、超级管理员进行查看（stand out, 用户浏览，用户浏览排名，管理员浏览进入）
				// The read-only path reads both a serialized bean and a string under the same
				// extra key; initViews uses the bean when present and otherwise the parsed JSON.
				mResults = (LearnRecordEntity.Results) getIntent().getSerializableExtra("broswer_bean_detail");
				mJsonStr = getIntent().getStringExtra("broswer_bean_detail");
				if (!GeneralTools.isEmpty(mJsonStr)) {
					try {
						mJsonObj = new JSONObject(mJsonStr);
					} catch (JSONException e) {
						mJsonObj = null;
					}
				}
			}
		}

		// Must run after the fields above are set, because both methods branch on mIsfromJpush,
		// mCanEdit and the parsed data.
		initViews();
		initListeners();
	}

	protected void initViews() {
		// The wait dialog's cancel action cancels requests on this helper, so closing the dialog
		// also stops an in-flight fetch or submit.
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		// 创建 wait dialog
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, false, 
				new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		mRootView = (ScrollView) findViewById(R.id.plantask_comment_root_view);
		mBack = (ImageView) findViewById(R.id.plan_back);
		mPicture = (ImageView) findViewById(R.id.plan_picture);
		mPlayIcon = (ImageView) findViewById(R.id.plan_play_icon);
		mAddGoodBtn = (ImageView) findViewById(R.id.plan_add_good_btn);
		mUsername = (TextView) findViewById(R.id.plan_username);
		mGoodTv = (TextView) findViewById(R.id.tv_ratingbar_good);
		mGoodLayout = (LinearLayout) findViewById(R.id.plan_add_good_layout);
		mMarking = (TextView) findViewById(R.id.plan_ismarking);
		mCompletedBtn = (TextView) findViewById(R.id.plan_complete_btn);
		mRatingBar = (RatingBar) findViewById(R.id.plan_ratingbar);
		mComment = (EditText) findViewById(R.id.plan_comment_edit);
		mInputCountTip = (TextView) findViewById(R.id.plan_comment_count_tip);
		// mGoodLayout is enabled or disabled per mode below; Android delivers no clicks to a
		// disabled view, so the toggle is inactive in read-only mode.
		mGoodLayout.setOnClickListener(this);

		// The push branch does not change editability here, so the widgets keep the enabled state
		// from the layout.
		if (mIsfromJpush) { // 管理员管理或用户浏览，用户浏览排名，管理员浏览进入

			showJpushCommentDetail();

		} else {

			// Editable mode unlocks the rating bar and comment box and shows the submit button
			// before filling in the stored values.
			if (mCanEdit) { // 批改者批改我的作业

				mCompletedBtn.setVisibility(View.VISIBLE);
				mMarking.setVisibility(View.GONE);
				mGoodLayout.setEnabled(true);
				mRatingBar.setIsIndicator(false);
				mComment.setEnabled(true);
				mComment.setHint(ralrano.core.R.string.plantask_comment_edit_hint);

				showCommentDetail();

			} else { // 管理员管理或用户浏览、超级管理员进行查看（stand out, 用户浏览，用户浏览排名，管理员浏览进入）

				mCompletedBtn.setVisibility(View.GONE);
				mGoodLayout.setEnabled(false);
				mRatingBar.setIsIndicator(true);
				mComment.setEnabled(false);
				mComment.setHint("");

				// Walks content[0].content.my_work[0] of the bean; any missing level throws inside
				// the try, and the catch leaves the remaining views untouched.
				if (mResults != null) {
					try {
						String realname = mResults.getContent().get(0).getContent().getMy_work().get(0).getUser_info().getReal_name();
						String accountname = mResults.getContent().get(0).getContent().getMy_work().get(0).getUser_info().getAccount_name();
						// Real name wins; the account name is shown only when the real name is
						// empty.
						String showname = "";
						if (GeneralTools.isEmpty(realname)) {
							showname = accountname;
						} else {
							showname = realname;
						}
						mUsername.setText(showname);

						String bigCover = mResults.getContent().get(0).getContent().getMy_work().get(0).getBig_cover();

						if (GeneralTools.isEmpty(bigCover)) { // big_cover为空时显示默认图片，否则加载对应图片
							mPicture.setImageResource(R.drawable.plantask_thumb_large);
						} else {
							MPSImageLoader.showHttpImage(bigCover, mPicture, 320, 240);
						}

						// Only the first review is displayed; with no reviews the "marking in
						// progress" label is shown and the score and comment stay empty.
						List<LearnRecordEntity.ItsReviews> reviews = mResults.getContent().get(0).getContent().getMy_work().get(0).getIts_reviews();
						if (reviews != null && reviews.size() > 0) {
							mMarking.setVisibility(View.GONE);
							int score = reviews.get(0).getScore();  
							mRatingBar.setRating(score);  // 评分

							String comment = reviews.get(0).getComments();
							mComment.setText(comment); // 评语

							// Values other than 0 or 1 leave the toggle visuals and mIsStandOut as
							// they were, which is false by default.
							int isStandout = reviews.get(0).getIs_standout();// save 0是FALSE
							if (isStandout == 0) {
								mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_grey);
								mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_grey_bg);
								mGoodTv.setTextColor(Color.parseColor("#666666"));
								mIsStandOut = false;

							} else if (isStandout == 1) {
								mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_red);
								mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_red_bg);
								mGoodTv.setTextColor(Color.parseColor("#e70834"));
								mIsStandOut = true;

							}
						} else {
							mMarking.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else { 
					// With no bean, the read-only view falls back to the same JSON rendering as
					// the editable mode.
					showCommentDetail();
				}
			}
		}
	}

	/**
	 * 管理员管理或用户浏览、管理员浏览进入
	 */ 
	private void showJpushCommentDetail() {

		// The payload holds user_info, big_cover and its_reviews at its top level, unlike the edit
		// JSON, which keeps the work fields under "extra".
		if (null != mJpushObj) {
			try {
				JSONObject jsonObj1 = mJpushObj.optJSONObject("user_info");
				String realname = jsonObj1.optString("real_name");
				String accountname = jsonObj1.optString("account_name");
				String showname = "";
				if (GeneralTools.isEmpty(realname)) {
					showname = accountname;
				} else {
					showname = realname;
				}
				mUsername.setText(showname);        // 用户名称

				String bigCover = mJpushObj.optString("big_cover");

				if (GeneralTools.isEmpty(bigCover)) { // big_cover为空时显示默认图片，否则加载对应图片
					mPicture.setImageResource(R.drawable.plantask_thumb_large);
				} else {
					MPSImageLoader.showHttpImage(bigCover, mPicture, 300, 300);
				}

				// optJSONArray returns null when its_reviews is absent, so a payload without
				// reviews throws here and the catch skips the score, comment and flag.
				JSONObject jsonObject = mJpushObj.optJSONArray("its_reviews").getJSONObject(0);
				int score = jsonObject.optInt("score");
				mRatingBar.setRating(score);  // 评分

				String comment = jsonObject.optString("comments");
				mComment.setText(comment);    // 评语

				int isStandout = jsonObject.optInt("is_standout");// save 0是FALSE
				if (isStandout == 0) {
					mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_grey);
					mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_grey_bg);
					mGoodTv.setTextColor(Color.parseColor("#666666"));
					mIsStandOut = false;
				} else if (isStandout == 1) {
					mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_red);
					mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_red_bg);
					mGoodTv.setTextColor(Color.parseColor("#e70834"));
					mIsStandOut = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示作业及批改详情
	 */ 
	private void showCommentDetail() {

		// The names are top-level fields; the cover, score, comment and flag are read from the
		// nested "extra" object, and the score key is "scored".
		if (null != mJsonObj) {
			try {
				String realname = mJsonObj.optString("real_name");
				String accountname = mJsonObj.optString("account_name");
				String showname = "";

				if (GeneralTools.isEmpty(realname)) {
					showname = accountname;
				} else{
					showname = realname;
				}

				mUsername.setText(showname);               // 用户名称

				// A missing "extra" object makes optJSONObject return null and throw here, so only
				// the user name gets filled in.
				String bigCover = mJsonObj.optJSONObject("extra").optString("big_cover");

				if (GeneralTools.isEmpty(bigCover)) { // big_cover为空时显示默认图片，否则加载对应图片
					mPicture.setImageResource(R.drawable.plantask_thumb_large);
				} else {
					MPSImageLoader.showHttpImage(bigCover, mPicture, 300, 300);
				}
				int score = mJsonObj.optJSONObject("extra").optInt("scored");
				mRatingBar.setRating(score);  // 评分

				String comment = mJsonObj.optJSONObject("extra").optString("comment");
				mComment.setText(comment);    // 评语

				int isStandout = mJsonObj.optJSONObject("extra").optInt("is_standout");// save 0是FALSE
				if (isStandout == 0) {
					mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_grey);
					mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_grey_bg);
					mGoodTv.setTextColor(Color.parseColor("#666666"));
					mIsStandOut = false;
				} else if (isStandout == 1) {
					mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_red);
					mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_red_bg);
					mGoodTv.setTextColor(Color.parseColor("#e70834"));
					mIsStandOut = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The watcher is added only after initViews has loaded the stored comment, so loaded text is
	 * not trimmed; the counter is computed from it anyway.
	 */
	protected void initListeners() {
		mComment.addTextChangedListener(mTextWatcher);
		// Moves the cursor to the end so new typing appends, which the trimming loop depends on to
		// cut the newest input.
		mComment.setSelection(mComment.length());
		calculateLeftCount();
		mBack.setOnClickListener(this);
		mPlayIcon.setOnClickListener(this);
		mAddGoodBtn.setOnClickListener(this);
		mCompletedBtn.setOnClickListener(this);

		/* 解决评语评分星星键盘遮盖问题 */
		mRootView.getViewTreeObserver()
		.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// A shrinking height, typically from the soft keyboard opening, scrolls to the
				// bottom so the rating and comment stay visible; growing scrolls back to the top.
				int newRootViewHeight = mRootView.getHeight();
				if(newRootViewHeight > mOldRootViewHeight) {
					mRootView.scrollTo(0, 0);
				}else if(newRootViewHeight < mOldRootViewHeight) {
					mRootView.scrollTo(0, Integer.MAX_VALUE);
				}
				mOldRootViewHeight = newRootViewHeight;
			}
		});
	}

	@Override
	public void onClick(View v) {

		// Every action, including back, is ignored when GKUtils reports a fast repeat click.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mBack) { // 返回
				finish();
			} else if (v == mPlayIcon) { // 播放看作业

				// The configuration URL comes from the same source the screen was filled from: the
				// push payload, extra.conf_url, or the bean's my_work[0].
				String confUrl = null;
				if (mIsfromJpush) {
					if (mJpushObj != null) {
						confUrl = mJpushObj.optString("conf_url");
					}
				} else {
					if (mCanEdit) { // 批改者批改我的作业
						if (mJsonObj != null) {
							confUrl = mJsonObj.optJSONObject("extra").optString("conf_url");
						}
					} else {
						if (mResults != null) {
							try {
								confUrl = mResults.getContent().get(0).getContent().getMy_work().get(0).getConf_url();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Besides an empty value, the literal text "null" is rejected, since JSON nulls
				// read through optString can arrive as that word.
				if (GeneralTools.isEmpty(confUrl) || "null".equals(confUrl)) {
					GeneralTools.showToast(this, ralrano.core.R.string.plantask_comment_conf_invalid);
					return;
				}

				// 显示Dialog
				if (mDialog != null) {
					mDialog.show();
				}

				// 成功监听器
				Response.Listener<String> success = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// 隐藏Dialog
						if (mDialog != null) {
							mDialog.dismiss();
						}

						// The fetched configuration text is passed unparsed to the preview screen
						// as "net_conf".
						if (response != null) {
							Intent intent = new Intent(SuperRecordMobileTaskDetailPager.this, 
									MPSMobileTaskPreviewPager.class);
							intent.putExtra("title_res_id", ralrano.core.R.string.plantask_see_title);
							intent.putExtra("net_conf", response);
							startActivity(intent);
						} else {
							GeneralTools.showToast(SuperRecordMobileTaskDetailPager.this,
									ralrano.core.R.string.plantask_comment_conf_invalid);
						}
					}
				};

				// 错误监听器
				Response.ErrorListener error = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (mDialog != null) {
							mDialog.dismiss();
						}

						if (error != null && error.networkResponse != null) {
							int statusCode = error.networkResponse.statusCode;
							// 401 and 403 are treated as an expired login: a dedicated alert is
							// shown and the generic toast is skipped.
							if (statusCode == 401 || statusCode == 403) { // Token过期
								LogicUtils.getInstance().showAlertAfterTokenExpired(
										SuperRecordMobileTaskDetailPager.this);
								return;
							}
						}

						GeneralTools.showToast(SuperRecordMobileTaskDetailPager.this,
								ralrano.core.R.string.plantask_comment_conf_invalid);
					}
				};

				mRequestHelper.getStringObject4Get(confUrl, 180000, false, success, error);
			}else if (v == mGoodLayout || (v == mAddGoodBtn && mGoodLayout.isEnabled())) { // 是否加精

				// The flag only flips locally; it reaches the server only when the reviewer
				// submits.
				mIsStandOut = !mIsStandOut;

				if (mIsStandOut) {

					mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_red);
					mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_red_bg);
					mGoodTv.setTextColor(Color.parseColor("#e70834"));
					GeneralTools.showToast(this, ralrano.core.R.string.plantask_comment_add_good, Gravity.CENTER);
				} else {
					mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_grey);
					mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_grey_bg);
					mGoodTv.setTextColor(Color.parseColor("#666666"));
					GeneralTools.showToast(this, ralrano.core.R.string.plantask_comment_remove_good, Gravity.CENTER);
				}
			}else if (v == mCompletedBtn) { // 提交批改内容

				if (!mSubmiting) { // 提交中不重复提交
					submitComment();
				}
			}
		}
	}        

	/**
	 * 提交评论
	 */
	private void submitComment() {

		// Only emptiness is checked here; the length limit is already enforced by the text
		// watcher.
		String comment = mComment.getText().toString();           
		if (GeneralTools.isEmpty(comment)) {
			// 显示提醒，不能为空
			MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
			builder.setTitle(ralrano.core.R.string.dialog_general_title);
			builder.setMessage(ralrano.core.R.string.plantask_comment_edit_tip);
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
			builder.create().show();
			return;

		}

		// Set before the request is built so that a repeat tap during the request cannot start a
		// second submission.
		mSubmiting = true;

		// 构造请求
		Map<String, Object> params = new HashMap<String, Object>();
		// For push launches the reviewer is the logged-in user from Preferences "u_id"; otherwise
		// both the work id and the reviewer come from the edit JSON.
		if (mIsfromJpush) {
			params.put("work", mJpushObj.optString("id")); // 作业ID
			params.put("reviewer", Preferences.getString("u_id", "")); // 批改用户ID
		} else {
			params.put("work", mJsonObj.optJSONObject("extra").optString("id"));// 作业ID
			params.put("reviewer", mJsonObj.optInt("user"));// 批改用户ID
		}
		// The rating is truncated to an integer, so a 3.5-star rating is sent as "3".
		params.put("score", "" + (int) mRatingBar.getRating());// 该用户的评分
		params.put("is_standout", mIsStandOut ? "1" : "0");// 是否stand out；
		params.put("comments", mComment.getText().toString()); // 评语
		String url;

		// 显示Dialog
		if (mDialog != null) {
			mDialog.show();
		}

		// 成功监听器
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mSubmiting = false;

				if (mDialog != null) {
					mDialog.dismiss();
				}

				// 显示提醒，成功
				MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(SuperRecordMobileTaskDetailPager.this);
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(ralrano.core.R.string.plantask_comment_success);
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dlg) {
						dlg.dismiss();
						Intent intent = new Intent();
						// RESULT_OK tells a caller that started this screen for a result that the
						// review was saved.
						SuperRecordMobileTaskDetailPager.this.setResult(RESULT_OK, intent);
						SuperRecordMobileTaskDetailPager.this.finish();
					}
				});
				builder.create().show();
			}

		};

		// 错误监听器
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The flag is cleared first so the reviewer can retry after any failure, including
				// the token-expired path that returns early.
				mSubmiting = false; // 提交结束，此处应放在代码非常前面的位置
				if (mDialog != null) {
					mDialog.dismiss();
				}

				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) { // Token过期
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								SuperRecordMobileTaskDetailPager.this);
						return;
					}
				}

				// 显示提醒，失败
				GeneralTools.showToast(SuperRecordMobileTaskDetailPager.this, ralrano.core.R.string.plantask_comment_failed);
			}
		};

		// Push launches never carry a review id, so they always take the POST path below.
		String reviewId = "";
		if (!mIsfromJpush) {
			reviewId = mJsonObj.optJSONObject("extra").optString("review_id");
		}

		// No existing review id, or the text "null", means a new review is created with a POST to
		// the collection URL.
		if (GeneralTools.isEmpty(reviewId) || "null".equals(reviewId)) {
			url = AppConfig.getHost() + "mobile/mobiletaskworkreview/";
			mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
		} else {
			url = AppConfig.getHost() + "mobile/mobiletaskworkreview/" + reviewId + "/";
			// An existing review is updated in place with a PUT to its own URL, ending in
			// "<reviewId>/".
			mRequestHelper.getJSONObject4Put(url, params, 180000, true, success, error);
		}
	}
}
