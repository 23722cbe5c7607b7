/*
 * Shows the first registration step: it parses an embedded JSON tree of markets, each with child
 * organisations, and builds one selectable card per market. Choosing a market rebuilds the
 * organisation list beneath it. onCreate binds the views, then getNetData parses the string and
 * posts UI_FRESH, so initUIdata builds the cards after onCreate returns. Market and organisation
 * clicks keep one selection each in MarketInfo and OrgInfo objects that mRegisterEntity receives,
 * and slide the header area with delayed VIEW_UP and VIEW_DOWN messages. Next checks both
 * selections and passes the entity to the position page as a Serializable extra.
 */
package com.ralrano.model.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.login.VWRegisterEntity.MarketInfo;
import com.ralrano.model.login.VWRegisterEntity.OrgInfo;
import com.ralrano.utils.GeneralTools;

import ralrano.core.utils.Trace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第一页（市场和组织选择）
 * **/
@SuppressLint ("HandlerLeak")
public class MPS_VWRegisterPager extends Activity implements OnClickListener {
	public static final String TAG = MPS_VWRegisterPager.class.getSimpleName();
	// Public static reference to the most recently created instance, assigned in initViews.
	public static Activity ths ;
	private VWRegisterEntity mRegisterEntity ; 
	private LinearLayout  mMarketLL ;
	private TextView mRegisterNext  ;
	private TextView mRegisterBack  ;
	// Set once from GeneralTools.isZh; decides whether name_cn or name_en is shown and stored for
	// every market and organisation.
	private boolean isChinese ;
	private LinearLayout  mOrgLL ;
	private LayoutInflater mInflater ;
	// 假数据需要解析
	private String mStringData = "{'id':23507,'children':[{'id':24877,'children':[{'id':24879,'name_en':'Northstar','name':'北辰','name_cn':'北辰'},{'id':24880,'name_en':'Eastlake','name':'东湖','name_cn':'东湖'},{'id':24881,'name_en':'Westbay','name':'西湾','name_cn':'西湾'}],'name_cn':'中国市场','name_en':'China market','name':'China market'},{'id':24878,'children':[{'id':24882,'name_en':'Hong Kong/Macau','name':'Hong Kong/Macau','name_cn':'Hong Kong/Macau'},{'id':24883,'name_en':'Taiwan','name':'Taiwan','name_cn':'Taiwan'},{'id':24884,'name_en':'Singapore/Brunei','name':'Singapore/Brunei','name_cn':'Singapore/Brunei'},{'id':24887,'name_en':'Malaysia','name':'Malaysia','name_cn':'Malaysia'},{'id':24888,'name_en':'Philippines','name':'Philippines','name_cn':'Philippines'},{'id':24889,'name_en':'Indonesia','name':'Indonesia','name_cn':'Indonesia'}],'name_cn':'ASEAN市场','name_en':'ASEAN market','name':'ASEAN market'}],'name':'示例组'}" ;
	// Parsed root of mStringData; stays null if parsing fails, and UI_FRESH is then never posted.
	private JSONObject mOrgData ;
	private View mAnimRl;
	private View mHeadView;
	// Screen y of mAnimRl, recorded when a market other than the China one is picked and used
	// again when the China market is picked later.
	private int mWPosition;
	// Organisation hint, made visible on any market click.
	private TextView mTextOrgTip;
	public static final String REGISTER_DATA = "register_string";
	// Stays true until a market other than the China one is clicked; while it is true, picking the
	// China market skips the slide back because nothing has slid up yet.
	private boolean mFirstClick = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mps_register_pager);
		// initViews must run first, because the message posted by getNetData leads to initUIdata,
		// which uses mMarketLL, mInflater and mRegisterEntity.
		initViews();
		getNetData();
	}
	
	// Created on the thread running onCreate, so messages are handled on the UI thread once the
	// current callback has returned.
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UI_FRESH:
				initUIdata();
				break;
			// Arrives 700 ms after the slide up starts: hides the header and stretches the
			// organisation list to fill its parent.
			case VIEW_UP:
				mHeadView.setVisibility(View.GONE);
				FrameLayout.LayoutParams  oLayoutParams = new FrameLayout.LayoutParams  (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				mOrgLL.setLayoutParams(oLayoutParams);
				break;
			// Arrives 700 ms after the slide back starts and shows the header again.
			case VIEW_DOWN:
				mHeadView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 更新数据
	 * */
	protected void initUIdata() {
		// Clearing first means a repeated UI_FRESH rebuilds the cards without duplicates; each
		// call makes fresh MarketInfo objects and arrays for the click listeners to capture.
		mMarketLL.removeAllViews();
		
		final List<MarketInfo> marketInfos = new ArrayList<VWRegisterEntity.MarketInfo>();
		JSONArray  marketArray = mOrgData.optJSONArray("children");
		// Parallel arrays indexed like marketInfos, so a click can reset every card's background
		// and check mark.
		final RelativeLayout[] marketBgs = new RelativeLayout[marketArray.length()];
		final ImageView[] marketCheckImgs = new ImageView[marketArray.length()];
		for (int i = 0; i < marketArray.length(); i++) {
			// MarketInfo is an inner class, so a throwaway VWRegisterEntity serves as its
			// enclosing instance.
			final MarketInfo marketInfo = new VWRegisterEntity().new MarketInfo();
			final JSONObject itemObject = marketArray.optJSONObject(i);
			RelativeLayout marketItem = (RelativeLayout) mInflater.inflate(R.layout.vw_register_market_item1, null);
			View  frameLL = marketItem.findViewById(R.id.frame_ll);
			TextView marketTextView = (TextView) marketItem.findViewById(R.id.register_market_txt);
			final ImageView marketCheckImg = (ImageView) marketItem.findViewById(R.id.market_check_img);
			marketBgs[i] = marketItem;
			marketCheckImgs[i] = marketCheckImg;
			android.widget.RelativeLayout.LayoutParams  rLayoutParams = (android.widget.RelativeLayout.LayoutParams) frameLL.getLayoutParams();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The card frame gets half of the screen width left after subtracting 74 pixels, e.g.
			// (1080 - 74) / 2 = 503 on a 1080-pixel-wide screen; its height is set to the full
			// screen height.
			rLayoutParams.width = (dm.widthPixels - 74) / 2 ;
			rLayoutParams.height = dm.heightPixels ;
			frameLL.setLayoutParams(rLayoutParams);
			mMarketLL.addView(marketItem);
			if (isChinese) {
				marketTextView.setText(itemObject.optString("name_cn"));
			}else {
				marketTextView.setText(itemObject.optString("name_en"));
			}
			marketInfos.add(marketInfo);
			// The listener captures this card's JSON object, MarketInfo and check image plus the
			// shared lists and arrays, so it can clear every card and then mark only its own.
			marketItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTextOrgTip.setVisibility(View.VISIBLE);
					// The China market is matched by its Chinese name, not by id; clicking a
					// market that is already checked returns before any state or list changes.
					if ("中国市场".equals(itemObject.optString("name_cn"))) {
						if (marketInfo.isMarketChecked()) {
							return;
						}else {
							if (!mFirstClick) {
								mFirstClick = false;
								mHeadView.setVisibility(View.INVISIBLE);
								// Slides mAnimRl with offsets of status bar height minus
								// mWPosition and 0, the opposite direction to the slide up below.
								GeneralTools.slideview(mAnimRl, (GeneralTools.getStatusBarHeight(MPS_VWRegisterPager.this)-mWPosition), 0,  MPS_VWRegisterPager.this,false);
								handler.sendEmptyMessageDelayed(VIEW_DOWN, 700);
							}
						}						
					}else {
						mFirstClick = false;
						if (marketInfo.isMarketChecked()) {
							return;
						}else {
							int[] location = new int[2] ;
							// The y position is read before sliding because the end offset is
							// built from it, e.g. a 24 px status bar, 15 dp = 30 px at density 2
							// and y = 400 give 24 + 30 - 400 = -346.
							mAnimRl.getLocationOnScreen(location);
							mWPosition = location[1];   
							Trace.i("mzw", "getLocationOnScreen:"+location[0]+","+mWPosition);
							GeneralTools.slideview(mAnimRl, 0,(GeneralTools.getStatusBarHeight(MPS_VWRegisterPager.this)+GeneralTools.dip2px(MPS_VWRegisterPager.this, 15) -mWPosition), MPS_VWRegisterPager.this,true);
							mHeadView.setVisibility(View.INVISIBLE);
							handler.sendEmptyMessageDelayed(VIEW_UP, 700);
						}						
					}
					
					// Every entry is cleared, this one included, so at most one market stays
					// selected and the toggle below always turns this one on.
					for (int i = 0; i < marketInfos.size(); i++) {
						final MarketInfo temp = marketInfos.get(i);
						temp.setMarketChecked(false);
						temp.setMarketName("");
						temp.setMarketId(0);
						marketBgs[i].setBackgroundResource(R.drawable.vw_style_nomal);
						marketCheckImgs[i].setVisibility(View.GONE);
					}
					marketInfo.setMarketChecked(!marketInfo.isMarketChecked());
					
					if (marketInfo.isMarketChecked()) {
						marketCheckImg.setVisibility(View.VISIBLE);
						if (isChinese) {
							marketInfo.setMarketName(itemObject.optString("name_cn"));
						}else {
							marketInfo.setMarketName(itemObject.optString("name_en"));
						}
						// Stores the JSON id as an int; optInt gives 0 when the id is missing.
						marketInfo.setMarketId(itemObject.optInt("id"));
					}else {
						marketCheckImg.setVisibility(View.GONE);
					}
					int bgRes = marketInfo.isMarketChecked() ? R.drawable.vw_style_checked : R.drawable.vw_style_nomal ;
					marketItem.setBackgroundResource(bgRes);
					// 刷新组织的list
					InitOrgList(mRegisterEntity,itemObject);
				}
			});
		}
		// The card listeners keep updating the MarketInfo objects in this list after it is handed
		// over; onClick reads the market choice through getMarketInfos.
		mRegisterEntity.setMarketInfos(null);
		mRegisterEntity.setMarketInfos(marketInfos);
	}

	/**
	 * 刷新组织的 list 
	 * @param  itemObject 选中市场的 jsonObject
	 * */
	protected void InitOrgList(VWRegisterEntity entity,JSONObject itemObject) {
		// Rebuilt on every market click, so the organisation choice starts empty for each newly
		// chosen market.
		final List<OrgInfo> orgInfos = new ArrayList<VWRegisterEntity.OrgInfo>();
		JSONArray orgArray = itemObject.optJSONArray("children");
		final RelativeLayout[] orgBgs = new RelativeLayout[orgArray.length()];
		final ImageView[] orgCheckImgs = new ImageView[orgArray.length()];
		mOrgLL.removeAllViews();
		for (int j = 0; j < orgArray.length(); j++) {
			final OrgInfo orgInfo = new VWRegisterEntity().new OrgInfo();
			final JSONObject orgObject = orgArray.optJSONObject(j);
			// Uses the vw_register_market_item layout rather than the market card layout, and
			// leaves that layout's size unchanged.
			RelativeLayout orgItem = (RelativeLayout) mInflater.inflate(R.layout.vw_register_market_item, null);
			TextView orgTextView = (TextView) orgItem.findViewById(R.id.register_market_txt);
			final ImageView orgCheckImg =(ImageView) orgItem.findViewById(R.id.market_check_img);
			orgBgs[j] = orgItem;
			orgCheckImgs[j] = orgCheckImg;
			mOrgLL.addView(orgItem);
			orgInfos.add(orgInfo);
			if (isChinese) {
				orgTextView.setText(orgObject.optString("name_cn"));
			}else {
				orgTextView.setText(orgObject.optString("name_en"));
			}
			orgItem.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Same single-choice rule as the markets: every entry, this one included, is
					// cleared first, so any click leaves exactly this organisation checked with
					// its name and id.
					for (int j = 0; j < orgInfos.size(); j++) {
						final OrgInfo temp = orgInfos.get(j);
						temp.setOrgChecked(false);
						temp.setOrgName("");
						temp.setOrgId(0);
						orgBgs[j].setBackgroundResource(R.drawable.vw_style_nomal);
						orgCheckImgs[j].setVisibility(View.GONE);
					}
					orgInfo.setOrgChecked(!orgInfo.isOrgChecked());
					// 保存名字
					if (orgInfo.isOrgChecked()) {
						orgCheckImg.setVisibility(View.VISIBLE);
						if (isChinese) {
							orgInfo.setOrgName(orgObject.optString("name_cn"));
						}else {
							orgInfo.setOrgName(orgObject.optString("name_en"));
						}
						orgInfo.setOrgId(orgObject.optInt("id"));
					}else {
						orgCheckImg.setVisibility(View.GONE);
					}
					int res = orgInfo.isOrgChecked() ? R.drawable.vw_style_checked : R.drawable.vw_style_nomal;
					orgItem.setBackgroundResource(res);
				}
			});
		}
		// Replaces the previous market's organisations, so Next validates only organisations of
		// the current market.
		mRegisterEntity.setOrgInfos(null);
		mRegisterEntity.setOrgInfos(orgInfos);
	}

	// Message codes for the handler: build the cards, finish the slide up, finish the slide back.
	private static final int UI_FRESH = 0;
	private static final int VIEW_UP = 1;
	private static final int VIEW_DOWN = 2;

	/**
	 * 解析内置的组织数据
	 * */
	private void getNetData() {
		try {
			// Android's JSONObject parser accepts the single-quoted keys and strings used in
			// mStringData.
			mOrgData = new JSONObject(mStringData);
			Trace.i("mzw", "register get org === "+mOrgData);
			// Posted rather than calling initUIdata directly, so the cards are built after
			// onCreate returns; on a parse error only the stack trace is printed and no cards are
			// drawn.
			handler.sendEmptyMessage(UI_FRESH);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		ths = this ;
		// A fresh entity per activity instance collects the market and organisation choices that
		// Next forwards.
		mRegisterEntity = new VWRegisterEntity();
		mTextOrgTip = (TextView) findViewById(R.id.test2);
		mMarketLL = (LinearLayout) findViewById(R.id.market_ll);
		mRegisterBack = (TextView) findViewById(R.id.register_back);
		mRegisterBack.setOnClickListener(this);
		mRegisterNext = (TextView) findViewById(R.id.register_next);
		mRegisterNext.setOnClickListener(this);
		mOrgLL = (LinearLayout) findViewById(R.id.org_ll);
		isChinese = GeneralTools.isZh(this);
		mInflater = LayoutInflater.from(this);
		mHeadView = findViewById(R.id.head_view);
		mAnimRl = findViewById(R.id.anim_rl);
	}

	@Override
	public void onClick(View v) {
		// Back only finishes this activity; no choice is kept.
		if (mRegisterBack == v) {
			this.finish();
		}else if (mRegisterNext == v) {
			// 先判断市场
			List<MarketInfo> marketInfos = mRegisterEntity.getMarketInfos();
			boolean ifCheckedMarket = false ;
			for (int i = 0; i < marketInfos.size(); i++) {
				final MarketInfo marketInfo = marketInfos.get(i);
				Trace.i("mzw", "the market name == "+marketInfo.getMarketName());
				// A market counts as chosen when its stored name is neither empty nor the text
				// "null"; the reset loop sets "" on entries that are not chosen.
				if(!TextUtils.isEmpty(marketInfo.getMarketName())&&!"null".equals(marketInfo.getMarketName())){
					ifCheckedMarket = true ;
				}
			}
			if (!ifCheckedMarket) {
				// Organisations are checked only after a market passes, so one toast names the
				// first missing choice.
				GeneralTools.showToast(this, ralrano.core.R.string.register_market_none);
			}else {
				boolean ifCheckedOrg = false ;
				// 再判断组织
				List<OrgInfo> orgInfos = mRegisterEntity.getOrgInfos();
				for (int i = 0; i < orgInfos.size(); i++) {
					final OrgInfo orgInfo = orgInfos.get(i);
					String orgName = orgInfo.getOrgName();
					Trace.i("mzw", "the org name == "+orgName);
					if(!TextUtils.isEmpty(orgName)&&!"null".equals(orgName)){
						ifCheckedOrg = true ;
					}
				}	
				if (!ifCheckedOrg) {
					GeneralTools.showToast(this, ralrano.core.R.string.register_org_none);
				}else {
					// 转跳 下一页 
					Intent intent = new Intent() ;
					Bundle bundle = new Bundle() ;
					// The whole entity travels in the extras under REGISTER_DATA, and
					// MPS_VWRegisterPositionPager reads it back with the same key.
					bundle.putSerializable(REGISTER_DATA, mRegisterEntity);
					intent.putExtras(bundle);
					intent.setClass(this, MPS_VWRegisterPositionPager.class);
					startActivity(intent);
				}
			
			}
		}
	}

}
