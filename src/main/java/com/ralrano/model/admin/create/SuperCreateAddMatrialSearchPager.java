/*
 * An Android screen that searches materials on the server and lets the user tick results into a
 * selection held by the add-material screen. The listener is taken from
 * SuperCreateAddMatrialPager.mContext when the screen starts. If there is no listener, the screen
 * only searches and the selection bar stays hidden. The title button runs a GET request through
 * mRequestHelper. Its response replaces mListDatas, which the adapter shows. Each row click adds
 * or removes a SuperMatrialEntity through the listener and refreshes the count bar, so the
 * selection lives in the listener rather than here.
 */
package com.ralrano.model.admin.create;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCreateMatrialListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperCreateAddMatrialSearchPager extends BaseActivity implements View.OnClickListener, TextWatcher {

	private static final String TAG = SuperCreateAddMatrialSearchPager.class.getSimpleName();
	
	private ListView mMatrialList;
	
	private List<JSONObject> mListDatas;
	
	private SuperCreateMatrialListAdapter mAdapter;
	
	private ImageView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private EditText mInputEdit;
	
	private RelativeLayout mBottom_layout;
	private TextView mMatrialCount;
	private Button mConfirmBtn;
	
	private VolleyRequestHelper mRequestHelper;
	
	private MPSWaitDialog mDialog;
	
	private TextView mEmptyView;
	
	/**
	 * The owner of the selection. It stays null when the add-material screen has no live context,
	 * and every selection feature below checks it first.
	 */
	private SuperCreateMatrialFragment1.OnSelectedMatrialListener mListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v4_super_create_add_matrial_search_pager);
		initViews();
	}

	protected void initViews() {
		if(SuperCreateAddMatrialPager.mContext != null){
			// The cast means the add-material screen must implement OnSelectedMatrialListener.
			// Otherwise a ClassCastException is thrown here.
			mListener = (SuperCreateMatrialFragment1.OnSelectedMatrialListener)SuperCreateAddMatrialPager.mContext;
		}
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		// Cancelling the wait dialog aborts the request that is in flight.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg,
				true, new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		mTitleLeftBtn = (ImageView)findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView)findViewById(R.id.titlebar_right_btn);
		mInputEdit = (EditText)findViewById(R.id.titlebar_input_edit);
		// afterTextChanged enables the search button only while the box holds text.
		mInputEdit.addTextChangedListener(this);
		mBottom_layout = (RelativeLayout)findViewById(R.id.bottom_layout);
		mMatrialCount = (TextView)findViewById(R.id.matrial_count_text);
		mConfirmBtn = (Button)findViewById(R.id.add_matrial_confirm_btn);
		mEmptyView = (TextView)findViewById(R.id.empty_tv);
		String emptyContext = getString(ralrano.core.R.string.search_material_empty);
		SpannableStringBuilder style = new SpannableStringBuilder(); 
		style.append(GeneralTools.ToDBC(emptyContext)); 
		// The span offsets are counted on emptyContext, not on the converted text that was
		// appended. For a length of 20, characters 15 and 16 are coloured, in the same colour the
		// enabled search button uses.
		int index = emptyContext.length();
        style.setSpan(new ForegroundColorSpan(Color .parseColor("#e70834")), index - 5, index - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEmptyView.setText(style);
		mEmptyView.setVisibility(View.GONE);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
		
		// The bar starts from the count the listener already holds, so earlier picks are shown.
		if(mListener != null){
			mBottom_layout.setVisibility(View.VISIBLE);
			int hasSelectedCount = mListener.hasSelectedCount();
			changeBottomBarStatus(hasSelectedCount);
		}else{
			mBottom_layout.setVisibility(View.GONE);
		}
		
		mMatrialList = (ListView) this.findViewById(R.id.matrial_list);
		mListDatas = new ArrayList<JSONObject>();
		// The listener's existing materials are handed to the adapter so that rows already picked
		// show as selected.
		if (mListener != null) {
			mAdapter = new SuperCreateMatrialListAdapter(
					this, mListDatas, 3, mListener.getMatrials(), mRequestHelper, true);
		} else {
			mAdapter = new SuperCreateMatrialListAdapter(
					this, mListDatas, 3, mRequestHelper, false);
		}
		
		mMatrialList.setAdapter(mAdapter);
		mMatrialList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Clicks do nothing when there is no listener.
				if(mListener != null){
					JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
					if (jsonObj != null) {
						try {
							String matrialId = jsonObj.optString("id");
							
							// A new pick is refused once 8 are selected. Unticking an already
							// selected row is still allowed at the limit.
							if(!mAdapter.isSelectedAtPosition(matrialId) 
									&& mListener.hasSelectedCount() >= 8){
								GeneralTools.showToast(SuperCreateAddMatrialSearchPager.this, ralrano.core.R.string.super_create_selected_max);
								return ;
							}
							
							// Types 1, 500 and 17 map to 1, 2 and 3, and anything else maps to 0.
							// Both branches use the same mapping, so a removal finds the entity
							// that was added with that type.
							int type = jsonObj.optInt("type");
							mAdapter.clickPosition(matrialId);
							// The adapter's state after the toggle decides whether to add or
							// remove. For example, a row not yet selected becomes selected and is
							// added.
							boolean isSelected = mAdapter.isSelectedAtPosition(matrialId);
							if(isSelected){
								SuperMatrialEntity entity = new SuperMatrialEntity();
								if(type == 1){
									entity.setMatrialType(1);
								}else if(type == 500){
									entity.setMatrialType(2);
								}else if(type == 17){
									entity.setMatrialType(3);
								}else{
									entity.setMatrialType(0);
								}
								entity.setMatrialId(matrialId);
								entity.setMatrialJson(jsonObj.toString());
								mListener.addMatrial(entity);
							}else{
								int matrialType = 0;
								if(type == 1){
									matrialType = 1;
								}else if(type == 500){
									matrialType = 2;
								}else if(type == 17){
									matrialType = 3;
								}else{
									matrialType = 0;
								}
								mListener.removeMatrial(matrialType, matrialId);
							}
							int hasSelectedCount = mListener.hasSelectedCount();
							changeBottomBarStatus(hasSelectedCount);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Confirm is enabled only while at least one material is selected.
	 */
	private void changeBottomBarStatus(int hasSelectedCount){
		mMatrialCount.setText(String.format(
				getString(ralrano.core.R.string.super_material_selected_size), hasSelectedCount));
		if(hasSelectedCount > 0){
			mConfirmBtn.setEnabled(true);
		}else{
			mConfirmBtn.setEnabled(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that come in rapid succession are dropped.
		if (GKUtils.isFastDoubleClick()){
			return ;
		}
		if(v == mTitleLeftBtn){
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}else if(v == mTitleRightBtn){
			String keyWords = mInputEdit.getText().toString().trim();
			searchMatrials(keyWords);
		}else if (v == mConfirmBtn){
			// The picks have already been pushed to the listener, so the result carries no extras.
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}
	}

	private void searchMatrials(String query) {
		//先隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the wait dialog is shown.
		imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
		mDialog.show();
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The dialog is dismissed first on both the success path and the error path.
				mDialog.dismiss();
				if (response != null) {
					JSONArray jsonArr = response.optJSONArray("results");
					// The list is replaced only when a "results" array is present. Otherwise the
					// previous results stay on screen.
					if (jsonArr != null) {
						mListDatas.clear();
						for (int i = 0; i < jsonArr.length(); i++) {
							mListDatas.add(jsonArr.optJSONObject(i));
						}
						// The empty hint shows only when the server returned zero results.
						if(mListDatas.size() == 0){
							mEmptyView.setVisibility(View.VISIBLE);
						}else{
							mEmptyView.setVisibility(View.GONE);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode ;
					// 401 and 403 trigger the expired-token alert. Other errors only close the
					// dialog.
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateAddMatrialSearchPager.this);
					}
				}
			}
		};
		
		try {
			// If encoding throws, the raw query is used unchanged.
			query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (query.length() == 0) {
			query = "";
		}
		String encodeId = AppConfig.getHost() + "material/?count=99999&page=1&status=0&order=-create_time&q=" + query;
		mRequestHelper.getJSONObject4Get(encodeId, 3 * 60 * 1000, true, success, error);
	}

	@Override
	protected void onPause() {
		// Leaving the screen cancels any pending search.
		mRequestHelper.cancelRequest();
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves like the left title button, with the same exit animation.
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The check uses the untrimmed length, so text made only of spaces also enables the
		// button.
		if(s.length() > 0){
			mTitleRightBtn.setEnabled(true);
			mTitleRightBtn.setTextColor(Color.parseColor("#e70834"));
		}else{
			mTitleRightBtn.setEnabled(false);
			mTitleRightBtn.setTextColor(Color.parseColor("#808080"));
		}
	}
}
