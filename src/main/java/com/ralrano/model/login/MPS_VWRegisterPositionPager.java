/*
 * Shows the second registration step: it parses an embedded JSON list of positions, draws one
 * selectable row for each, and on Next forwards the entity received from the first page to
 * MPSVWRegisterSubmitPager. onCreate runs initView, which takes the entity from the intent extras.
 * It then runs getNetData, which parses the string and posts UI_FRESH, so initUIData builds the
 * rows after onCreate returns. Row clicks keep exactly one PositionInfo selected, and the entity
 * also stores the parent id of the position list.
 */
package com.ralrano.model.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.login.VWRegisterEntity.PositionInfo;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第二页（职位选择）
 * **/
@SuppressLint ("HandlerLeak")
public class MPS_VWRegisterPositionPager extends Activity implements OnClickListener {
	public static final String TAG = MPS_VWRegisterPositionPager.class.getSimpleName();
	// Public static reference to the most recently created instance, assigned in initView.
	public static Activity ths;
	private VWRegisterEntity mRegisterEntity;
	private LinearLayout mPositionLL;
	private TextView mRegisterNext;
	private TextView mRegisterBack;
	// Set once from GeneralTools.isZh; picks name_cn or name_en for every row and stored name.
	private boolean isChinese;
	private LayoutInflater mInflater;
	private JSONObject mPositionData;
	// 假数据需要解析
	private String mStringData = "{'id':587,'children':[{'id':1796,'name_en':'Sales','name':'Sales','name_cn':'销售'},{'id':1797,'name_en':'Customer service','name':'Customer service','name_cn':'售后服务'},{'id':1798,'name_en':'Technical support','name':'Technical support','name_cn':'售后技术'},{'id':1799,'name_en':'Other','name':'Other','name_cn':'其他'}],'name':'Position'},'code':0}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vw_register_position_pager);
		initView();
		getNetData();
	}

	// Created on the thread running onCreate, so UI_FRESH is handled on the UI thread after
	// onCreate returns.
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UI_FRESH:
				initUIData();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 刷新数据
	 * */
	protected void initUIData() {
		final List<PositionInfo> positionInfos = new ArrayList<VWRegisterEntity.PositionInfo>();
		JSONArray orgArray = mPositionData.optJSONArray("children");
		// Stores the root id as a string, e.g. "587" for id 587, before the rows are built.
		mRegisterEntity.setPositionParentID(mPositionData.optString("id"));
		// Parallel arrays indexed like positionInfos, so a click can reset every row's background
		// and check mark.
		final RelativeLayout[] positionBgs = new RelativeLayout[orgArray.length()];
		final ImageView[] positionCheckImgs = new ImageView[orgArray.length()];
		mPositionLL.removeAllViews();
		for (int j = 0; j < orgArray.length(); j++) {
			// PositionInfo is an inner class, so a throwaway VWRegisterEntity serves as its
			// enclosing instance.
			final PositionInfo positionInfo = new VWRegisterEntity().new PositionInfo();
			final JSONObject orgObject = orgArray.optJSONObject(j);
			RelativeLayout positionItem = (RelativeLayout) mInflater.inflate(R.layout.vw_register_market_item, null);
			TextView orgTextView = (TextView) positionItem.findViewById(R.id.register_market_txt);
			final ImageView positionCheckImg =(ImageView) positionItem.findViewById(R.id.market_check_img);
			positionBgs[j] = positionItem;
			positionCheckImgs[j] = positionCheckImg;
			mPositionLL.addView(positionItem);
			positionInfos.add(positionInfo);
			if (isChinese) {
				orgTextView.setText(orgObject.optString("name_cn"));
			}else {
				orgTextView.setText(orgObject.optString("name_en"));
			}
			positionItem.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Every entry is cleared, this one included, so a click always leaves exactly
					// this position checked, even when it was already checked.
					for (int j = 0; j < positionInfos.size(); j++) {
						final PositionInfo temp = positionInfos.get(j);
						temp.setPositionChecked(false);
						temp.setPositionName("");
						temp.setPositionId(0);
						positionBgs[j].setBackgroundResource(R.drawable.vw_style_nomal);
						positionCheckImgs[j].setVisibility(View.GONE);
					}
					positionInfo.setPositionChecked(!positionInfo.isPositionChecked());
					// 保存名字
					if (positionInfo.isPositionChecked()) {
						positionCheckImg.setVisibility(View.VISIBLE);
						if (isChinese) {
							positionInfo.setPositionName(orgObject.optString("name_cn"));
						}else {
							positionInfo.setPositionName(orgObject.optString("name_en"));
						}
						// Stores the JSON id as an int; optInt gives 0 when the id is missing.
						positionInfo.setPositionId(orgObject.optInt("id"));
					}else {
						positionCheckImg.setVisibility(View.GONE);
					}
					int res = positionInfo.isPositionChecked() ? R.drawable.vw_style_checked : R.drawable.vw_style_nomal;
					positionItem.setBackgroundResource(res);
				}
			});
		}
		// Rows keep updating the PositionInfo objects in this list after it is handed over;
		// onClick reads the choice through getPositionInfos.
		mRegisterEntity.setPositionInfos(null);
		mRegisterEntity.setPositionInfos(positionInfos);
	}

	private static final int UI_FRESH = 0;

	/**
	 * 解析内置的职位数据
	 * */
	private void getNetData() {
		try {
			// Android's JSONObject parser accepts the single-quoted keys and strings in
			// mStringData; on a parse error nothing is drawn.
			mPositionData = new JSONObject(mStringData);
			handler.sendEmptyMessage(UI_FRESH);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		ths = this;
		mPositionLL = (LinearLayout) findViewById(R.id.position_ll);
		mRegisterBack = (TextView) findViewById(R.id.register_back);
		mRegisterBack.setOnClickListener(this);
		mRegisterNext = (TextView) findViewById(R.id.register_next);
		mRegisterNext.setOnClickListener(this);
		isChinese = GeneralTools.isZh(this);
		mInflater = LayoutInflater.from(this);
		// Needs the starting intent to carry extras holding the entity under
		// MPS_VWRegisterPager.REGISTER_DATA, as the first page's Next supplies.
		mRegisterEntity = (VWRegisterEntity) this.getIntent().getExtras().getSerializable(MPS_VWRegisterPager.REGISTER_DATA);
	}

	@Override
	public void onClick(View v) {
		if (mRegisterBack == v) {
			this.finish();
		}else if (mRegisterNext == v) {
			// 先判断职位
			boolean ifChecked = false ;
			List<PositionInfo> positionInfos = mRegisterEntity.getPositionInfos();
			for (int i = 0; i < positionInfos.size(); i++) {
				final PositionInfo positionInfo = positionInfos.get(i);
				String positionName = positionInfo.getPositionName();
				// A position counts as chosen when its stored name is non-empty; the reset loop
				// sets "" on entries that are not chosen.
				if(!TextUtils.isEmpty(positionName)&&!"".equals(positionName)){
					ifChecked = true ;
				}
			}
			if (!ifChecked) {
				GeneralTools.showToast(this, ralrano.core.R.string.register_position_none);
			}else {
				// 转跳 下一页 
				Intent intent = new Intent() ;
				Bundle bundle = new Bundle() ;
				// Forwards the same entity, now with positions, under the key the first page used.
				bundle.putSerializable(MPS_VWRegisterPager.REGISTER_DATA, mRegisterEntity);
				intent.putExtras(bundle);
				intent.setClass(this, MPSVWRegisterSubmitPager.class);
				startActivity(intent);
			}
		}
	}
}
