/*
 * Builds a home screen fragment that shows a self-advancing banner of headline news and a row of
 * shortcut tiles that open other screens. onCreate inflates the layout once. initDatas binds the
 * views and starts the headline request, and its success callback hands the JSON to
 * dealWithHeadResponse, which rebuilds the entities, banner images, indicator dots and adapter. A
 * Handler drives auto-scroll with message code 0, and the isNotFisrst flag, set after the first
 * successful load, gates pausing and resuming it. A second request at creation stores a region
 * flag in Preferences, and the game tile either launches another app or fetches a download
 * address.
 */
package com.ralrano.model.main;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.lenovo.LenovoHistoryPager;
import com.ralrano.model.lenovo.LenovoRecommendPager;
import com.ralrano.model.lenovo.LenovoTroubleShootPager;
import com.ralrano.model.zhiliao.MPSQAPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.MPSWaitDialog.OnDialogCancelListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every shortcut tile; onClick tells the tiles apart by comparing
 * view references.
 */
public class LenovoHomeFragment2 extends Fragment implements OnClickListener {
	public static final String TAG = LenovoHomeFragment2.class.getSimpleName();

	/**
	 * Built once in onCreate; every view field below is looked up from it, so it must exist before
	 * initDatas runs.
	 */
	private LinearLayout mRootLayout;
	private MPSWaitDialog mDialog;

	/**
	 * Tagged with TAG; the wait dialog's cancel callback calls cancelRequest on it.
	 */
	private VolleyRequestHelper mRequestHelper;

	private TextView mVisitTv;

	// You may, search, recommend, history, trouble shoot, apps, lenovo phone, more
	private ImageView mMore;
	private LinearLayout mSearch;
	private LinearLayout mRecommend;
	private LinearLayout mHistory;
	private LinearLayout mTrouble;
	private LinearLayout mDiscovery;
	private LinearLayout mVisit;
	private LinearLayout mGame;

	/**
	 * Headline entities from the latest response, cleared and refilled on each load and indexed by
	 * banner position modulo its size.
	 */
	private List<NewsEntity> mHeaderDatas = new ArrayList<NewsEntity>();

	private ViewPager viewpager;
	private TextView tv_desc;
	private LinearLayout ll_dots;

	/**
	 * Scratch reference to the most recently created dot; tv_dots_list holds all of them.
	 */
	private TextView tv_dot;
	/**
	 * One ImageView per headline, in the same order as mHeaderDatas; the adapter reuses these
	 * views for every page.
	 */
	private List<ImageView> imageList = new ArrayList<ImageView>();
	private List<TextView> tv_dots_list = new ArrayList<TextView>();

	/**
	 * Single message code used for all auto-scroll messages, so removeMessages(msgWhat) stops the
	 * loop.
	 */
	int msgWhat = 0;

	/**
	 * False until the first headline response is processed; the lifecycle methods only touch the
	 * scroll loop after that.
	 */
	boolean isNotFisrst=false;

	// Advances the banner by one page and schedules the next step
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The page index keeps growing and modulo maps it back onto the images, e.g. with 5
			// images page 5001 shows image 5001 % 5 = 1.
			viewpager.setCurrentItem(viewpager.getCurrentItem()+1);
			// Once running, steps follow every 3000 ms; the loop only stops through
			// removeMessages.
			handler.sendEmptyMessageDelayed(msgWhat, 3000);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated without a parent so the same view can be returned from each onCreateView call.
		mRootLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.v4_lenovo_home2, null);

		initDatas();
		// Runs after initDatas because that method creates mRequestHelper, which this request
		// uses.
		getAppendUserAttributes();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cached root may still be attached to a container from an earlier view creation;
		// detaching it lets the framework attach it again.
		ViewGroup parent = (ViewGroup) mRootLayout.getParent();
		if (parent != null) {
			parent.removeView(mRootLayout);
		}
		return mRootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isNotFisrst){
			// Clears any pending step first so resuming never runs two loops at once, then
			// advances immediately.
			handler.removeMessages(msgWhat);
			handler.sendEmptyMessage(msgWhat);
		}

	}
	@Override
	public void onPause() {
		super.onPause();
		if(isNotFisrst){
			// Stops the loop while the fragment is hidden; onResume restarts it.
			handler.removeMessages(msgWhat);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(isNotFisrst){
			// Drops queued messages so the handler does not keep scrolling after destruction.
			handler.removeMessages(msgWhat);
		}

	}
	private void initDatas() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		// Progress dialog
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new OnDialogCancelListener() {

					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

		mVisitTv = (TextView) mRootLayout.findViewById(R.id.tv_lenovo_visit);
		// Underlines the visit label by setting the paint flag directly.
		mVisitTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mVisitTv.getPaint().setAntiAlias(true);

		// You may have
		mMore = (ImageView) mRootLayout.findViewById(R.id.news_more);

		mSearch = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_search);
		mRecommend = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_recommended);
		mHistory = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_history);
		mTrouble = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_trouble);
		mDiscovery = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_discovery);
		mVisit = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_visit);
		mGame= (LinearLayout) mRootLayout.findViewById(R.id.lenovo_game);

		// All tiles route to onClick, which compares the clicked view against these fields.
		mMore.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		mRecommend.setOnClickListener(this);
		mHistory.setOnClickListener(this);
		mTrouble.setOnClickListener(this);
		mDiscovery.setOnClickListener(this);
		mVisit.setOnClickListener(this);
		mGame.setOnClickListener(this);

		viewpager = (ViewPager) mRootLayout.findViewById(R.id.viewpager);
		tv_desc = (TextView) mRootLayout.findViewById(R.id.tv_desc);
		ll_dots = (LinearLayout) mRootLayout.findViewById(R.id.ll_dots);
		viewpager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// 当ViewPager页面改变的时候 更新 desc 和 点
				tv_desc.setText(mHeaderDatas.get(position % mHeaderDatas.size()).getName());// 设置 title
				for (int i = 0; i < tv_dots_list.size(); i++) {// 描点
					// Exactly one dot is selected: the one whose index equals the page's image
					// index.
					if (i == position % imageList.size()) {
						tv_dots_list.get(i).setSelected(true);// 亮点
					} else {
						tv_dots_list.get(i).setSelected(false);// 暗点
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Datas.
		getNewsHeaderDatas(true);
	}

	private void openNewsDetailPager(NewsEntity entity) {
		// Opens the news screen directly on one article, passing its id and comment count.
		Intent intent = new Intent(getActivity(), MPSNewsPager.class);
		intent.putExtra("open_detail", true);
		intent.putExtra("open_news_id", entity.getId());
		intent.putExtra("open_news_comment_count", entity.getCommentCount());
		startActivityForResult(intent, 0);
	}

	private void getNewsHeaderDatas(boolean showDialog) {
		// Dismissing before showing leaves a single visible dialog even if one is already up.
		if (showDialog && mDialog != null) {
			mDialog.dismiss();
			mDialog.show();
		}

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The dialog is dismissed before the attachment check, so it closes even if the
				// fragment has gone.
				mDialog.dismiss();
				// Skips UI work when the response arrives after the fragment is detached or its
				// activity is finishing.
				if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
					return;
				}

				if (response != null) {
					JSONArray jsonArr = response.optJSONArray("results");
					if (jsonArr == null || jsonArr.length() < 0) {
						return;
					}
					dealWithHeadResponse(response);

					// From here on the lifecycle methods manage the scroll loop.
					isNotFisrst=true;
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				// Only 401 and 403 responses get special handling, a token-expired alert; other
				// failures just close the dialog.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
			}
		};

		// The query asks for headliner items with count=5; the banner shows however many come
		// back.
		String httpUrl = AppConfig.getHost() + "news/mobile/" + "?is_headliner=1&count=5";
		mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, successListener, errorListener);
	}

	private void dealWithHeadResponse(JSONObject response) {
		if (response != null) {
			try {
				// Clearing first means each response replaces the banner contents instead of
				// appending to them.
				mHeaderDatas.clear();
				JSONArray jsonArr = response.optJSONArray("results");
				buildNewsEntityDatas(jsonArr);

				if (mHeaderDatas.size() > 0) {
					// Stops any running loop before the adapter is replaced, so old messages
					// cannot scroll the new pager.
					handler.removeMessages(msgWhat);

					// 创建图片
					imageList.clear();
					for (int i = 0; i < mHeaderDatas.size(); i++) {
						ImageView iv = new ImageView(getActivity());
						iv.setScaleType(ScaleType.CENTER_CROP);
						String coverUrl = mHeaderDatas.get(i).getBigCover();
						// Items without a big cover show the placeholder; the others load their
						// cover through MPSImageLoader with the same placeholder passed in.
						if (GeneralTools.isEmpty(coverUrl)) {
							iv.setImageResource(R.drawable.ic_v4_news_place_holder);
						} else {
							MPSImageLoader.showHttpImageNotAnim(coverUrl, iv, R.drawable.ic_v4_news_place_holder);
						}

						// Captured as final so each image's click opens its own article.
						final NewsEntity entity = mHeaderDatas.get(i);
						iv.setOnClickListener(new OnClickListener() {// 对imageView设置监听

									@Override
									public void onClick(View v) {
										// 在这里 对图片的点击事件进行处理
										openNewsDetailPager(entity);
									}
								});
						imageList.add(iv);
					}

					// 创建点 有多少张图片 就对应多少个点
					ll_dots.removeAllViews();
					tv_dots_list.clear();
					// Dot size and right margin are raw pixel values, 15 each.
					LayoutParams params = new LayoutParams(15, 15);
					params.setMargins(0, 0, 15, 0);
					for (int i = 0; i < imageList.size(); i++) {
						tv_dot = new TextView(getActivity());
						tv_dot.setBackgroundResource(R.drawable.tv_dot_selector);
						ll_dots.addView(tv_dot, params);
						tv_dots_list.add(tv_dot);
					}

					viewpager.setAdapter(new MyAdapter());// 设置适配器
					// 让 ViewPager 设置 非常大
					viewpager.setCurrentItem(imageList.size() * 1000);
					// The first auto-scroll step comes 4000 ms plus 2000 ms, about 6 s, after the
					// banner appears; later steps follow every 3000 ms.
					handler.postDelayed(new Runnable() {
				
						@Override
						public void run() {
							handler.removeMessages(msgWhat);
							handler.sendEmptyMessageDelayed(msgWhat, 2000);							
						}
					}, 4000);
				}
			} catch (Exception e) {
				// Any failure while building the banner is only printed, and the banner keeps
				// whatever state it had reached.
				e.printStackTrace();
			}
		}
	};

	private void buildNewsEntityDatas(JSONArray jsonArr) {
		// Nothing is added for a null or empty array, so mHeaderDatas stays empty and no banner is
		// built.
		if (jsonArr == null || jsonArr.length() == 0) {
			return;
		}

		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject obj = jsonArr.optJSONObject(i);
			NewsEntity entity = new NewsEntity();

			entity.setId(obj.optInt("id"));
			entity.setShareAble(obj.optBoolean("share_able"));

			entity.setCategory(obj.optInt("category"));
			entity.setCategoryName(obj.optString("category_name"));

			entity.setNewsAbstract(obj.optString("abstract"));
			entity.setName(obj.optString("name"));

			entity.setBigCover(obj.optString("big_cover"));
			entity.setCreateTime(obj.optString("create_time"));

			entity.setLastUpdateTime(obj.optString("last_update_time"));
			// Count fields default to 0 and is_comment to false when absent.
			boolean commentAble = obj.optBoolean("is_comment", false);
			entity.setComment(commentAble);
			entity.setCommentCount(obj.optInt("comment_num", 0));
			entity.setBrowseCount(obj.optInt("click_times", 0));
			entity.setPraiseCount(obj.optInt("praise_num", 0));
			entity.setShareCount(obj.optInt("share_num", 0));
			// share_able is read twice; this integer read runs last, so the stored flag is true
			// only when the value is 1.
			int share_able = obj.optInt("share_able");
			entity.setShareAble(share_able == 1 ? true : false);

			mHeaderDatas.add(entity);
		}
	}

	@Override
	public void onClick(View v) {
		// Each tile opens its screen with the same right-in and zoom-out transition, except the
		// visit tile.
		Intent intent = null;
		if (v == mSearch) {
			intent = new Intent(getActivity(), MPSHomeSearchPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mRecommend) {
			intent = new Intent(getActivity(), LenovoRecommendPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mHistory) {
			intent = new Intent(getActivity(), LenovoHistoryPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mTrouble) {
			intent = new Intent(getActivity(), LenovoTroubleShootPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mDiscovery) {
			intent = new Intent(getActivity(), MPSQAPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mVisit) {
			// The visit tile opens an in-app HTML viewer with a fixed title and URL, and sharing
			// disabled.
			Intent mintent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
			mintent.putExtra("html_title", "Home");
			mintent.putExtra("html_url", "https://support.example/");
			mintent.putExtra("html_shareable", false);
			getActivity().startActivity(mintent);
		} else if (v == mMore) {
			intent = new Intent(getActivity(), MPSNewsPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}else if(v==mGame){
			// A non-null launch intent means the target package is installed.
			Intent intent_demo = getActivity().getPackageManager().getLaunchIntentForPackage("com.dce.lego");
			if (intent_demo != null) {
				try {
				      String packageName = "com.dce.lego";   
				      String activity = "com.dce.lego.MainActivity";   
				      ComponentName cmp = new ComponentName(packageName, activity);   
				     
				        // Tries an explicit component first so the uid and sender extras reach it;
				        // any exception falls back to the plain launch intent.
				        intent = new Intent();   
				        intent.setComponent(cmp);  
				       //  内部包名，activity名，在另一个应用中传值的key 、value 
				        intent.putExtra("uid", Preferences.getString("username", null)); 
				        intent.putExtra("sender", "gikoo"); 
				        startActivity(intent);   
				    }catch (Exception e) {   
				        e.toString();   
				        startActivity(intent_demo);
				    }   
				
				
			}else{
				//没有安装游戏，去下载
				getDownloadAddress(true);
			}
		
		}
	}
	/**
	 * Used only when the game tile's package is not installed; the response's address field is
	 * opened as a URI.
	 */
	private void getDownloadAddress(boolean showDialog) {
		if (showDialog && mDialog != null) {
			mDialog.dismiss();
			mDialog.show();
		}

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
					return;
				}

				if (response != null) {
					GeneralTools.dazhi("获取的下载地址json-----》"+response.toString());
					String adress =response.optString("address");
					// An implicit VIEW intent on the parsed URI lets the system choose which app
					// opens it.
					Intent in = new Intent();
					in.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(adress);
					in.setData(content_url);
					startActivity(in);
					 

				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
			}
		};

		String httpUrl = "http://203.0.113.10/download.html";
		mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, successListener, errorListener);

	}

	/**
	 * Looks up the account for the ue_id stored in Preferences and records a region flag; no
	 * dialog is shown, so it runs silently at creation.
	 */
	private void getAppendUserAttributes() {
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// get user info
				if (response != null) {
					JSONArray attrs = response.optJSONArray("attributes");
					if(attrs != null && attrs.length() > 0){
						JSONObject js;
						JSONArray tags;
						for(int i = 0; i < attrs.length(); i++){
							js = attrs.optJSONObject(i);
							String attr = js.optString("attribute");

							// Only attributes whose name contains Region are inspected; their
							// content may be a JSON array or a plain string.
							if(attr.contains("Region")){
							tags = js.optJSONArray("content");
							String content;
							if (tags!=null) {
								for (int j = 0; j < tags.length(); j++) {
									 content = (String) tags.opt(j);
									 if(content.contains("India")){
										 // The first match stores true and ends the scan; no path
										 // stores false, so an earlier true stays set.
										 Preferences.putBoolean("user_is_india", true);
										 return;
									 }
								}
							}else{
								content = js.optString("content");
								if(content.contains("India")){
									Preferences.putBoolean("user_is_india", true);
									return;
								}
							}
							}
						}
					}//attrs != null && attrs.length() > 0
				}//response != null
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
			}
		};

		String ue_id = Preferences.getString("ue_id", "");
		String url = AppConfig.getHost() + "user/account/flat/" + ue_id + "/";
		mRequestHelper.getJSONObject4Get(url, 180000, true, successListener, errorListener);
	}

	/**
	 * Reports an effectively unbounded page count so the banner can scroll forward indefinitely,
	 * with every position mapped onto imageList by modulo.
	 */
	public class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the ImageViews themselves, so identity comparison matches a page to its
			// view.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Views are reused across positions, so they stay attached here
			View view = (View) object;
			view.clearFocus();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// With 5 images, positions 5000 and 5005 both return the same view.
			ImageView iv = imageList.get(position % imageList.size());

			// A view that already has a parent cannot be added again, so it is detached from
			// wherever an earlier position left it.
			ViewParent parent = iv.getParent();
			if (parent != null) {
				ViewGroup p = (ViewGroup) parent;
				p.removeView(iv);
			}
			container.addView(iv);
			return iv;
		}
	}
	
}
