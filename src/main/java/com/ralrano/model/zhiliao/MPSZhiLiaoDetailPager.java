/*
 * Shows one question, chosen by an int id in the launching intent, with a header for its content
 * and a pull-to-refresh list of its replies. onCreate reads the id and the admin flag, builds the
 * views in intiView, then calls getMineDatas. When the question arrives, getMineDatas fills the
 * header through setHeadViewContent and then chains getAnswerDatas, which replaces the reply list.
 * Scrolling to the end calls loadMoreDatas, which appends the page at mNextUrl. The mList,
 * mNextUrl, mIsLoading and mIsAttention fields are shared across these callbacks, and mIsAdmin
 * turns the top-right button from follow/unfollow into delete-question.
 */
package com.ralrano.model.zhiliao;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.MPSZhiliaoDetailAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.modules.ZhiliaoReplyEntity.ReplyResults;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.MyWebViewClient;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智聊问题详情页面
 * 
 */
public class MPSZhiLiaoDetailPager extends BaseActivity implements View.OnClickListener {
	/**
	 * Besides being a log tag, it is passed to AppConfig.getRequestHelper in intiView when the
	 * request helper is obtained.
	 */
	public static final String TAG = MPSZhiLiaoDetailPager.class.getSimpleName();
	/**
	 * Intent extra key for the question id. Callers must put an int; if it is absent, mId becomes
	 * -1 and that value goes into every request URL.
	 */
	public static final String RECEIVE_ID = "dataid";
	private PullToRefreshListView pullToRefreshListView;
	private ListView mAnswerList;
	private LinearLayout mFooterView;
	private TextView mAnswerAuthor; // 提问人
	private TextView mAnswerGaoshou1; // 高手1
	private TextView mAnswerGaoshou2; // 高手2
	private TextView mAnswerGaoshou3; // 高手3
	private TextView mAnswerTime;
	private TextView mAnswerTitle;
	private TextView mOwnerImage;
	private TextView mOrgName;
	private ImageView mBackImg;
	private TextView mTitle;
	/**
	 * Backing list handed to the adapter's constructor, so every change to it must be followed by
	 * notifyDataSetChanged or setAdapter. First-page loads replace its contents, loadMoreDatas
	 * appends to it, and when a question has no replies it holds a single placeholder.
	 */
	private List<ReplyResults> mList = new ArrayList<ReplyResults>();
	private MPSZhiliaoDetailAdapter mAdapter;
	private int mId;
	/**
	 * A null, empty or literal "null" value all mean there is no further page; the same two-part
	 * test appears in onLastItemVisible and in both page loaders.
	 */
	private String mNextUrl; // 加载更多的URL
	/**
	 * Set to true only in onLastItemVisible, just before loadMoreDatas is called, and cleared in
	 * both of that request's callbacks.
	 */
	private boolean mIsLoading; // 正在加载下一页
	private ImageView mAttentionImg; // 关注按钮
	private boolean mIsAttention = false; // 是否已关注
	/**
	 * Holds the most recently parsed reply page; getAnswerDatas and loadMoreDatas each overwrite
	 * it.
	 */
	private ZhiliaoReplyEntity replyListEntity = null;
	private LinearLayout mBottomLayout; // 我来回答
	private WebView mWebview;
	private MPSWaitDialog mDialog;
	private View mHeadView;
	private RoundedImageView mRoundedView;
	/**
	 * Request code for the reply composer started from the bottom bar; onActivityResult matches it
	 * to reload the replies.
	 */
	private final int ANSWER_CALLBACK_CODE = 100; // 回答智聊,回调
	private final int ANSWER_DETAIL_CALLBACK_CODE = 101; // 查看回答详情,回调
	private boolean mIsAdmin = false; // 是否是管理员，默认不是
	private LinearLayout mWebview_container; // WebView的容器部分
	private VolleyRequestHelper mRequestHelper;//网络请求对象 
	private TextView mImg_head_arrow; // header中向上的箭头
	private LinearLayout mContent_gaoshou; // 中间content、高手容器
	/**
	 * Set in setHeadViewContent when there is neither text nor images; the arrow handler reads it
	 * so that expanding never shows an empty WebView.
	 */
	private boolean mIsContextNull = false; // 内容部分是否为空
	private boolean mIsOpen = false; // 是否已经展开
	/**
	 * Tells the arrow handler whether the expert row has names worth revealing on expand.
	 */
	private boolean mIsHasGaoShou = false; // 是否有高手

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The id and admin flag are read before intiView because intiView already uses mIsAdmin to
		// pick the button icon. getMineDatas(true) runs last because its callbacks write into the
		// views built here.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_zhiliao_detail);

		Intent intent = getIntent();
		mId = intent.getIntExtra(RECEIVE_ID, -1);
		mIsAdmin = intent.getBooleanExtra("isAdmin", false); // 获取是否是管理员

		intiView();
		getMineDatas(true);
	}

	@Override
	public boolean isUseGestureView() {
		return true;
	}

	private void intiView() {
		// This one helper serves every request in this screen and is also passed to the adapter,
		// so cancelRequest from the wait dialog applies to it.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// The wait dialog is cancelable; cancelling it aborts the pending request through the
		// helper instead of only hiding the spinner.
		mDialog = new MPSWaitDialog(this,
				ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {

					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		// Inflated without a parent because it is attached to the list as a header view further
		// down.
		mHeadView = LayoutInflater.from(this).inflate(
				R.layout.zhiliao_detail_header, null);
		mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(
				ralrano.core.R.layout.mps_list_footer, null);
		// Hidden until the last row becomes visible while a next page exists.
		mFooterView.setVisibility(View.GONE);

		mBackImg = (ImageView) this.findViewById(R.id.img_back_img);
		mTitle = (TextView) this.findViewById(R.id.tv_title_txt);

		mAnswerTitle = (TextView) mHeadView
				.findViewById(R.id.tv_header_title);
		mAnswerTime = (TextView) mHeadView
				.findViewById(R.id.tv_header_owner_time);
		mAnswerAuthor = (TextView) mHeadView
				.findViewById(R.id.tv_header_owner_name);
		mAnswerGaoshou1 = (TextView) mHeadView
				.findViewById(R.id.tv_header_gaoshou1);
		mAnswerGaoshou2 = (TextView) mHeadView
				.findViewById(R.id.tv_header_gaoshou2);
		mAnswerGaoshou3 = (TextView) mHeadView
				.findViewById(R.id.tv_header_gaoshou3);
		mOwnerImage = (TextView) mHeadView
				.findViewById(R.id.tv_header_owner_img_default);
		mOrgName = (TextView) mHeadView.findViewById(R.id.tv_header_org_name);
		mRoundedView = (RoundedImageView) mHeadView
				.findViewById(R.id.header_owner_img);
		mImg_head_arrow = (TextView) mHeadView
				.findViewById(R.id.img_head_arrow);
		mContent_gaoshou = (LinearLayout) mHeadView
				.findViewById(R.id.ll_content_gaoshou);
		
		mWebview_container = (LinearLayout) mHeadView.findViewById(R.id.ll_webview_container); // WebView智聊容器

		// The WebView sits inside the header, so it scrolls together with the reply list.
		mWebview = (WebView) mHeadView
				.findViewById(ralrano.core.R.id.webview);
		mWebview.setWebViewClient(new MyWebViewClient(this));

		WebSettings webSettings = mWebview.getSettings();
		// This LOAD_DEFAULT setting is replaced by the later setCacheMode call with LOAD_NO_CACHE,
		// so the content is never served from cache.
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setJavaScriptEnabled(true); // 设置容许JS脚本运行
		mWebview.getSettings().setAppCacheEnabled(false);
		mWebview.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH); // 渲染优先级
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置缓存方式
		mWebview.setHorizontalScrollBarEnabled(false);
		// The background colour and a zero-alpha drawable together let the header background show
		// through the HTML content.
		mWebview.setBackgroundColor(Color.TRANSPARENT); // 设置外层容器的背景是透明的
		mWebview.getBackground().setAlpha(0); // 设置填充透明度 范围：0-255
		// Returning true consumes the long press, so the WebView's own long-press handling, such
		// as text selection, does not start.
		mWebview.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
				
		// 如果是管理员，这个按钮显示成删除标志;然后点击之后删除此智聊问题
		mAttentionImg = (ImageView) findViewById(R.id.airplane_attention_img);
		// For admins the button is shown here with the more icon. For other users, its visibility
		// and icon are set later in setHeadViewContent from the owner and follow data.
		if (mIsAdmin) {
			mAttentionImg.setVisibility(View.VISIBLE);
			mAttentionImg
					.setImageResource(R.drawable.ic_v4_member_detail_more);
		}

		pullToRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.refresh_listview);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The label shows both date and time in abbreviated form, stamped when the
						// pull starts rather than when data arrives.
						String label = DateUtils.formatDateTime(
								MPSZhiLiaoDetailPager.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						pullToRefreshListView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Not while a next page loads: it would be appended to the new first page.
						if (!mIsLoading) {
							getMineDatas(false);
						} else {
							pullToRefreshListView.onRefreshComplete();
						}
					}
				});

		pullToRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// The footer is shown whenever a next page exists, even if a load is
						// already running, so the spinner stays visible until the list grows.
						if ((!GeneralTools.isEmpty(mNextUrl))
								&& (!"null".equals(mNextUrl))) {
							mFooterView.setVisibility(View.VISIBLE);
							// A page still loading is not asked for a second time.
							if (!mIsLoading) {
								mIsLoading = true;
								loadMoreDatas();
							}
						} else {
							mFooterView.setVisibility(View.GONE);
						}
					}
				});

		// The header and footer are added to the inner ListView, not to the pull-to-refresh
		// wrapper.
		mAnswerList = pullToRefreshListView.getRefreshableView();
		// 点击回答
		mAnswerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				
			}

		});

		// 长按回答
		mAnswerList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Positions 0 and 1 are skipped; position 0 is the header view added
						// before the adapter, so only rows from 2 onward can be deleted by an
						// admin. The footer row holds no answer.
						if (mIsAdmin && (position > 1) && (parent.getItemAtPosition(position) != null)) {
							// The row object is captured as final so that the confirm callback,
							// and later deleteOneReplay's success handler, remove exactly this
							// instance from mList.
							final ReplyResults deleteReplyResults = (ReplyResults) parent
									.getItemAtPosition(position);
							MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
									MPSZhiLiaoDetailPager.this);
							builder.setTitle(ralrano.core.R.string.dialog_general_title);
							builder.setMessage(ralrano.core.R.string.zhiliao_delete_answer);
							builder.setOnPositiveClickListener(
									ralrano.core.R.string.dialog_btn_confirm,
									new MPSAlertInterface.PositiveClickListener() {

										@Override
										public void onPositiveClick(Dialog dialog) {
											dialog.dismiss();
											deleteOneReplay(deleteReplyResults);
										}
									});
							builder.setOnNegativeClickListener(
									ralrano.core.R.string.dialog_btn_cancel,
									new MPSAlertInterface.NegativeClickListener() {

										@Override
										public void onNegativeClick(Dialog dialog) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
						// Returning true for every user consumes the long press, so no item click
						// fires after it.
						return true;
					}
				});

		mBottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);

		mAttentionImg.setOnClickListener(this);
		mBottomLayout.setOnClickListener(this);
		mBackImg.setOnClickListener(this);
		mImg_head_arrow.setOnClickListener(this);
		// The header and footer are added before setAdapter, which older Android versions require.
		// This also places the header at list position 0.
		mAnswerList.addHeaderView(mHeadView);
		mAnswerList.addFooterView(mFooterView);

		// The adapter shares mList, the wait dialog and the request helper with this activity.
		mAdapter = new MPSZhiliaoDetailAdapter(MPSZhiLiaoDetailPager.this,
				mList, mDialog, mRequestHelper);
		mAnswerList.setAdapter(mAdapter);

	}

	/**
	 * 删除一条回答
	 */
	private void deleteOneReplay(final ReplyResults results) {
		// Sends a POST to the admin endpoint on getHost, not getHostV2, with a JSON array body
		// holding the single reply id.
		mDialog.show();
		// 删除回复卡片
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Removal uses object identity, which is why the exact instance taken from the
				// list is passed in.
				mList.remove(results);
				// The title is recomputed from the loaded list's size and always uses the singular
				// string. For example, with 5 loaded replies and one deleted, it is formatted with
				// 4.
				mTitle.setText(getString(
						ralrano.core.R.string.zhiliao_replycount_single, mList.size()));
				mAdapter.notifyDataSetChanged();
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				// Only failures that carry an HTTP response are examined. A 401 or 403 status
				// shows the token-expired alert; timeouts and other failures only close the
				// dialog.
				if (error != null) {
					 if (error.networkResponse != null) {
              int statusCode = error.networkResponse.statusCode;

              if ((statusCode == 401) || (statusCode == 403)) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(
                    MPSZhiLiaoDetailPager.this);
              }
            }
				}
			}
		};

		String url = AppConfig.getHost() + "social/admin/del/discuss/"; 
		JSONArray params = new JSONArray();
		params.put(results.getId());
		mRequestHelper.getJSONObject4PostWithBodyArray(url, params,
				180000, true, success, error);
	}

	/**
	 * 获取数据
	 * 
	 * @param flag
	 *            是否显示进度
	 */
	private void getMineDatas(boolean flag) {
		// With no connection, the refresh spinner is stopped and a toast is shown; no request is
		// made and the wait dialog is not opened.
		if (!GeneralTools.isNetworkConnected()) {
			pullToRefreshListView.onRefreshComplete();
			Toast.makeText(MPSZhiLiaoDetailPager.this,
					ralrano.core.R.string.common_network_disable, Toast.LENGTH_SHORT)
					.show();
		} else {
			if (flag) {
				mDialog.show();
			}
			// This success handler does not close the wait dialog. It stays up until
			// getAnswerDatas's callbacks dismiss it, so one spinner covers both requests.
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						setHeadViewContent(response); // 设置headerView的内容
					}
					// The reply list is always requested after the question request, even when the
					// response body is null.
					getAnswerDatas(false);
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					pullToRefreshListView.onRefreshComplete();

					if (error != null) {
						 if (error.networkResponse != null) {
		              int statusCode = error.networkResponse.statusCode;

		              if ((statusCode == 401) || (statusCode == 403)) {
		                LogicUtils.getInstance().showAlertAfterTokenExpired(
		                    MPSZhiLiaoDetailPager.this);
		              }
		            }
					}
				}
			};
			
			// The question itself is fetched from getHostV2 by id.
			String url = AppConfig.getHostV2() + "social/plane/"	+ mId; 
			mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
		}
	}

	/**
	 * 获取回答数据
	 */
	private void getAnswerDatas(boolean flag) {
		// Always loads the first page, replacing whatever mList held. It is called from the
		// question load and, with the dialog shown, after returning from the reply composer.
		if (flag) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Both the dialog and the pull-to-refresh spinner are closed before parsing, so a
				// refresh always ends here or in the error handler.
				pullToRefreshListView.onRefreshComplete();

				if (response != null) {
					replyListEntity = GeneralTools.convertJsonToObject(
							response.toString(), ZhiliaoReplyEntity.class);
					mNextUrl = replyListEntity.getNext(); // 设置加载下一页的的地址

					// The footer is only ever hidden here; only onLastItemVisible shows it.
					if (GeneralTools.isEmpty(mNextUrl)
							|| "null".equals(mNextUrl)) {
						mFooterView.setVisibility(View.GONE);
					}

					// 设置回答数
					if (replyListEntity.getCount() <= 1) {
						mTitle.setText(getString(
								ralrano.core.R.string.zhiliao_replycount_single,
								replyListEntity.getCount()));
					} else {
						mTitle.setText(getString(
								ralrano.core.R.string.zhiliao_replycount_mult,
								replyListEntity.getCount()));
					}

					// 获取回答的数据
					List<ReplyResults> results = replyListEntity.getResults();
					if ((results != null) && (results.size() > 0)) {
						mList.clear();
						mList.addAll(results);
						// The same adapter is attached again instead of calling
						// notifyDataSetChanged; this rebinds every row of the replaced list.
						mAnswerList.setAdapter(mAdapter);
					} else {
						mList.clear();
						// ReplyResults is an inner class of ZhiliaoReplyEntity, so an outer
						// instance has to be created just to construct it.
						ReplyResults replayReplyResults = new ZhiliaoReplyEntity().new ReplyResults();
						replayReplyResults.setId(-2); // 设置回答id为-2,表示没数据
						mList.add(replayReplyResults);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				pullToRefreshListView.onRefreshComplete();

				if (error != null) {
					 if (error.networkResponse != null) {
              int statusCode = error.networkResponse.statusCode;

              if ((statusCode == 401) || (statusCode == 403)) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(
                    MPSZhiLiaoDetailPager.this);
              }
            }
				}
			}
		};
		
		// The first reply page is selected by the plane query parameter; later pages come from the
		// server's next link.
		String url = AppConfig.getHostV2() + "social/plane/discuss/?plane="	+ mId;
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	
	}

	/**
	 * 加载更多数据
	 */
	private void loadMoreDatas() {
		// No wait dialog is shown. The caller must have set mIsLoading to true, because both
		// callbacks clear it unconditionally.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The flag is cleared before parsing, so even a null body lets the next scroll to
				// the end try again.
				mIsLoading = false;
				if (response != null) {
					replyListEntity = GeneralTools.convertJsonToObject(
							response.toString(), ZhiliaoReplyEntity.class);
					// mNextUrl advances even when the page has no results; an empty page leaves
					// mList untouched.
					mNextUrl = replyListEntity.getNext(); // 设置加载下一页的的地址

					if (GeneralTools.isEmpty(mNextUrl)
							|| "null".equals(mNextUrl)) {
						mFooterView.setVisibility(View.GONE);
					}

					// 获取回答的数据
					List<ReplyResults> results = replyListEntity.getResults();
					if ((results != null) && (results.size() > 0)) {
						mList.addAll(results);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				if (error != null) {
					 if (error.networkResponse != null) {
              int statusCode = error.networkResponse.statusCode;

              if ((statusCode == 401) || (statusCode == 403)) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(
                    MPSZhiLiaoDetailPager.this);
              }
            }
				}
			}
		};

		mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
	}

	/**
	 * 添加关注
	 */
	private void addAttention() {
		// With no connection, only a toast is shown and the follow state is unchanged.
		if (!GeneralTools.isNetworkConnected()) {
			Toast.makeText(MPSZhiLiaoDetailPager.this,
					ralrano.core.R.string.common_network_disable, Toast.LENGTH_SHORT)
					.show();
		} else {
			mDialog.show();
	    Map<String, Object> params = new HashMap<String, Object>();
	    // Sent as a JSON object body of the form {"plane": id}.
	    params.put("plane", mId);

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					// The button switches to the followed icon only after a non-null body; a null
					// body leaves mIsAttention false and shows an HTTP error toast.
					if (response != null) {
						mIsAttention = true;
						mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
					} else {
						GeneralTools.showToast(MPSZhiLiaoDetailPager.this,
								ralrano.core.R.string.zhiliao_http_error);
					}
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();

					if (error != null) {
						 if (error.networkResponse != null) {
		              int statusCode = error.networkResponse.statusCode;

		              if ((statusCode == 401) || (statusCode == 403)) {
		                LogicUtils
		                    .getInstance()
		                    .showAlertAfterTokenExpired(
		                        MPSZhiLiaoDetailPager.this);
		              }
		            }
					}
				}
			};

			String url = AppConfig.getHostV2() + "social/plane/relation/";
	    mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
		}
	}

	/**
	 * 取消关注
	 */
	private void cancelAttention() {
		mDialog.show();

		// The response is read as a String and its content is ignored; any successful DELETE
		// switches to the unfollowed state.
		Response.Listener<String> success = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mDialog.dismiss();
				mIsAttention = false;
				mAttentionImg
						.setImageResource(R.drawable.airplane_cancel_attention);
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				if (error != null) {
					 if (error.networkResponse != null) {
              int statusCode = error.networkResponse.statusCode;

              if ((statusCode == 401) || (statusCode == 403)) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(
                    MPSZhiLiaoDetailPager.this);
              }
            }
				}
			}
		};

		// The relation is addressed by question id with a trailing slash, for example relation/42/
		// when mId is 42.
		String url = AppConfig.getHostV2() + "social/plane/relation/"
				+ String.valueOf(mId) + '/'; 
		mRequestHelper.getString4Delete(url, 180000, true, success, error);
	}

	/**
	 * 设置headerView内容
	 */
	@SuppressWarnings("deprecation")
	private void setHeadViewContent(JSONObject response) {
		// optString returns an empty string for a missing key, so trim cannot see null. The
		// literal text "null" is treated as missing too.
		String titleString = response.optString("title").trim();
		if (TextUtils.isEmpty(titleString) || "null".equals(titleString)) {
			mAnswerTitle.setText(ralrano.core.R.string.zhiliao_no_title);
		} else {
			mAnswerTitle.setText(titleString);
		}

		String rawContent = response.optString("content");
		// The raw content is HTML-escaped so that any markup in it shows as text inside the
		// WebView.
		String conString = TextUtils.htmlEncode(rawContent);

		// 先格式连接成带HTML的<a>标签的连接
		ArrayList<String> urlList = GeneralTools.getCompleteUrl(rawContent);
		for (int i = 0; i < urlList.size(); i++) {
			// Each URL is found in the raw text and escaped the same way so that it matches its
			// escaped form in conString. For example, a.com?x=1&y=2 becomes a.com?x=1&amp;y=2 in
			// both places before being wrapped in an anchor.
			String encodedUrl = TextUtils.htmlEncode(urlList.get(i));
			String reString = "<a href=\"" + encodedUrl + "\">"
					+ encodedUrl + "</a>";
			conString = conString.replace(encodedUrl, reString);
		}

		JSONArray images = response.optJSONArray("images");
		if (images != null) { // 如果图片不为空，设置其内容
			try {
				if (images.length() > 0) {
					for (int i = 0; i < images.length(); i++) {
						// Every image is appended after the text with an escaped src and full
						// width; an entry without an image key adds an img tag with an empty src.
						conString += "\n<img src=\"" + TextUtils.htmlEncode(images.getJSONObject(i).optString("image"))
								+ "\" width=\"100%\"/>"; //  \n为了让图片下移，与文本分隔,不跟文本贴着
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

    // conString is empty only when there is no content and no images. In that case the WebView is
    // never loaded and the container stays hidden, including after expand.
    if (TextUtils.isEmpty(conString) || "null".equals(conString)) {
    	mIsContextNull = true;
    	mWebview_container.setVisibility(View.GONE);
    } else {
      // A null base URL means relative links in this HTML have no origin to resolve against.
      mWebview.loadDataWithBaseURL(null, conString, "text/html", "utf-8", null);
      mWebview_container.setVisibility(View.VISIBLE);
    }

    String timeString = response.optString("create_time");
    mAnswerTime.setText(GKUtils.getFormatDate(this, timeString));
    
    try {
      // getJSONObject throws when owner_info is missing or is not an object. The catch then skips
      // everything after this point: author, avatar, organisation, follow button, experts and the
      // arrow.
      JSONObject ower = response.getJSONObject("owner_info");
      String realname = ower.optString("real_name");
      String accountname = ower.optString("account_name");

			String showname;
			// The display name prefers real_name, then account_name, then "#". For example,
			// real_name "null" with an empty account_name gives "#".
			if (!GeneralTools.isEmpty(realname) && (!"null".equals(realname))) {
				showname = realname;
			} else {
				showname = accountname;
			}

			if (GeneralTools.isEmpty(showname) || "null".equals(showname)) {
				showname = "#";
			}
			mAnswerAuthor.setText(showname);

			String icon_url = ower.optString("icon"); // 头像信息
			// With an icon URL, the rounded image loads it at 100 by 100 and the text avatar is
			// hidden. Otherwise a default avatar is drawn from the display name.
			if (!TextUtils.isEmpty(icon_url)
					&& !icon_url.equals("null")) {
				mRoundedView.setVisibility(View.VISIBLE);
				mOwnerImage.setVisibility(View.GONE);
				MPSImageLoader.showHttpImage(icon_url,
						mRoundedView, 100, 100);
			} else {
				mOwnerImage.setVisibility(View.VISIBLE);
				mRoundedView.setVisibility(View.GONE);
				GeneralTools.showDefaultHeader(mOwnerImage, showname, true);
			}

			String orgname = ower.optString("org_name");
			mOrgName.setText(orgname);

			// 如果是管理员就不显示关注标志了
			if (!mIsAdmin) {
				String account_id = Preferences.getString("ue_id", "");
				if (!TextUtils.isEmpty(account_id)) {
					boolean is_at = response.optBoolean("is_at");
					if (account_id.equals(ower.optString("id"))
							|| is_at) {
						mAttentionImg.setVisibility(View.GONE);
					} else {
						mAttentionImg.setVisibility(View.VISIBLE);
						boolean isRelation = response.optBoolean("concern");
						if (!isRelation) {
							mIsAttention = false;
							mAttentionImg
									.setImageResource(R.drawable.airplane_cancel_attention);
						} else {
							mIsAttention = true;
							mAttentionImg
									.setImageResource(R.drawable.airplane_add_attention);
						}
					}
				}
			}

			// 获取高手
			JSONArray jsonArray = response.optJSONArray("subjects");
			if ((jsonArray != null) && (jsonArray.length() != 0)) {
				mContent_gaoshou.setVisibility(View.VISIBLE);
				mIsHasGaoShou = true;

				if (jsonArray.length() == 1) {
					mAnswerGaoshou1.setText(jsonArray.getJSONObject(0)
							.optString("name"));
					mAnswerGaoshou2.setVisibility(View.INVISIBLE);
					mAnswerGaoshou3.setVisibility(View.INVISIBLE);
				} else if (jsonArray.length() == 2) {
					mAnswerGaoshou1.setText(jsonArray.getJSONObject(0)
							.optString("name"));
					mAnswerGaoshou2.setText(jsonArray.getJSONObject(1)
							.optString("name"));
					mAnswerGaoshou3.setVisibility(View.INVISIBLE);
				} else if (jsonArray.length() > 2) {
					mAnswerGaoshou1.setText(jsonArray.getJSONObject(0)
							.optString("name"));
					mAnswerGaoshou2.setText(jsonArray.getJSONObject(1)
							.optString("name"));
					mAnswerGaoshou3.setText(jsonArray.getJSONObject(2)
							.optString("name"));
				}

			} else {
				mContent_gaoshou.setVisibility(View.GONE);
				mIsHasGaoShou = false;
			}

			// The expand/collapse arrow is hidden once the owner block parses, so it stays visible
			// only when the catch skipped this line.
			mImg_head_arrow.setVisibility(View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that GKUtils.isFastDoubleClick reports as a quick repeat are dropped, so one tap
		// cannot send a request or start an activity twice.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mBackImg) {
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			} else if (v == mImg_head_arrow) { // 点击向上的箭头
				// Expanding reveals only the sections that have data and raises the title limit
				// from 3 to 50 lines; collapsing hides both sections regardless of content.
				if (!mIsOpen) { // 当前没有打开，点击将其打开
					if (!mIsContextNull) { // 如果mIsContextNull=true，说明内容本身为空，就没有必要再显示了
						mWebview_container.setVisibility(View.VISIBLE);
					}
					if (mIsHasGaoShou) {
						mContent_gaoshou.setVisibility(View.VISIBLE);
					}
					mImg_head_arrow
							.setText(ralrano.core.R.string.zhiliao_push_content);
					mAnswerTitle.setMaxLines(50);
					mIsOpen = true;
				} else { // 当前没关闭，点击就将其关闭
					mWebview_container.setVisibility(View.GONE);
					mImg_head_arrow
							.setText(ralrano.core.R.string.zhiliao_pull_content);
					mContent_gaoshou.setVisibility(View.GONE);
					mAnswerTitle.setMaxLines(3);
					mIsOpen = false;
				}
			} else if (v == mAttentionImg) {
				// For admins the button deletes the whole question after confirmation; the cancel
				// button is given a null listener.
				if (mIsAdmin) {
					// 在这里进行删除智聊问题的操作
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
							MPSZhiLiaoDetailPager.this);
					builder.setTitle(ralrano.core.R.string.dialog_general_title);
					builder.setMessage(ralrano.core.R.string.zhiliao_delete_qustion);
					builder.setOnPositiveClickListener(
							ralrano.core.R.string.register_submit_btn_txt,
							new MPSAlertInterface.PositiveClickListener() {

								@Override
								public void onPositiveClick(Dialog dialog) {
									dialog.dismiss();
									deleteThisAirplane();
								}
							});
					builder.setOnNegativeClickListener(
							ralrano.core.R.string.register_cancel_btn_txt,
							null);
					builder.create().show();
				} else {
					// The choice follows mIsAttention, which changes only after a request succeeds
					// or after returning from the composer.
					if (mIsAttention) {
						cancelAttention(); // 取消关注
					} else { // 添加关注
						addAttention();
					}
				}
			} else if (v == mBottomLayout) {

				// The composer opens in reply mode for this question, and its result returns under
				// ANSWER_CALLBACK_CODE.
				Intent intent = new Intent(this, MPSSendQuestionPager.class);
				intent.putExtra("reply_mode", true); // 回复模式
				intent.putExtra("reply_id", mId); // 回复智聊问题的id
				startActivityForResult(intent, ANSWER_CALLBACK_CODE);
				overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		}
	}

	/**
	 * 删除这条智聊
	 */
	private void deleteThisAirplane() {
		// Posts a JSON array holding the question id to the admin planes endpoint on getHost. On
		// success, the activity closes without setting a result.
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				overridePendingTransition(R.anim.v4_anim_right_in_3s,
						R.anim.v4_anim_zoomout_95p_3s);
				finish();
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				if (error != null) {
					 if (error.networkResponse != null) {
              int statusCode = error.networkResponse.statusCode;

              if ((statusCode == 401) || (statusCode == 403)) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(
                    MPSZhiLiaoDetailPager.this);
              }
            }
				}
			}
		};

		String url = AppConfig.getHost() + "social/admin/del/planes/"; 
		JSONArray params = new JSONArray();
		params.put(mId);
		mRequestHelper.getJSONObject4PostWithBodyArray(url, params,	180000, true, success, error);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is acted on. After a successful reply, a non-admin is marked as following
		// locally, without any request, and the first reply page is reloaded with the wait dialog
		// shown.
		if (resultCode == RESULT_OK) {
			if (requestCode == ANSWER_CALLBACK_CODE) { // 回答智聊,回调
				if (!mIsAdmin) {
					mIsAttention = true;
					mAttentionImg
							.setImageResource(R.drawable.airplane_add_attention);
				}
				getAnswerDatas(true);
			} else if (requestCode == ANSWER_DETAIL_CALLBACK_CODE) { // 查看回答详情,回调
				getAnswerDatas(true);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// finish is called again after the base handling so that this screen's exit animation is
		// applied.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
	
	  // 释放占用的WebView
  @Override
  protected void onDestroy() {
    // The WebView is detached from its container and stripped of child views before destroy, and
    // all of this happens before super.onDestroy.
    mWebview_container.removeView(mWebview);
    mWebview.removeAllViews();
    mWebview.destroy();
    super.onDestroy();
  }  
	

}
