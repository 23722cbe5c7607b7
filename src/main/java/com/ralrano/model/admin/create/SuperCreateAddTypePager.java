/*
 * Lists the server's "plan" course categories and returns the tapped one to the caller as a JSON
 * string in the "json_obj" extra. The incoming "selected_id" is passed to the adapter so it can
 * mark the current choice. The right title button switches the adapter's edit mode and shows or
 * hides a footer row. That footer opens a dialog that creates a category through a POST; a
 * successful reply is put at the top of the list. Every request goes through mRequestHelper, which
 * is cancelled when the wait dialog is cancelled and in onPause.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCreateTypeAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 计划任务管理员建课分类选择页面add type
 */
public class SuperCreateAddTypePager extends BaseActivity implements View.OnClickListener {

	public static final String TAG = SuperCreateAddTypePager.class.getSimpleName();
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private ListView mTypeList;
	private SuperCreateTypeAdapter mTypeAdapter;
	private ImageView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private View mAddTypeBtn;
	private String mHasSelectedId;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_add_type);
		mHasSelectedId = getIntent().getStringExtra("selected_id");
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		// The footer is inflated once and reused, so adding and removing it keeps the same view
		// and its click listener.
		mAddTypeBtn = getLayoutInflater().inflate(R.layout.v4_super_create_type_footer, null);
		mAddTypeBtn.setOnClickListener(this);
		mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mTypeList = (ListView) findViewById(R.id.type_list);
		mTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Footer rows are added with isSelectable false, so only category rows reach this
				// handler; the footer is handled by its own onClick.
				JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
				Intent data = new Intent();
				data.putExtra("json_obj", jsonObj.toString());
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
		});
		getAllTypes();
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}

		if(v == mTitleLeftBtn){
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}else if(v == mTitleRightBtn){
			// mTypeAdapter exists only after a load that returned categories, so before that this
			// call throws and the catch only prints the stack trace.
			try {
				if(mTypeAdapter.getEditMode()){
					mTitleRightBtn.setText(ralrano.core.R.string.super_create_edit);
					mTypeAdapter.setEditMode(false);
					mTypeAdapter.notifyDataSetChanged(mHasSelectedId);
					if(mTypeList.getFooterViewsCount()!=0){
						mTypeList.removeFooterView(mAddTypeBtn);
					}
				}else{
					mTitleRightBtn.setText(ralrano.core.R.string.super_user_complete);
					mTypeAdapter.setEditMode(true);
					mTypeAdapter.notifyDataSetChanged(mHasSelectedId);
					if(mTypeList.getFooterViewsCount()==0){
						// The footer is not selectable, and the list is scrolled to the last
						// category row so the new add row beside it comes into view.
						mTypeList.addFooterView(mAddTypeBtn, null, false);
						mTypeAdapter.notifyDataSetChanged();
						mTypeList.setSelection(mTypeAdapter.getCount()-1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v==mAddTypeBtn){
			showAddNewTypeDialog();
		}
	}


	private void showAddNewTypeDialog(){
		View view = getLayoutInflater().inflate(R.layout.v4_super_new_type_dialog, null);
		final EditText typeEdit = (EditText) view.findViewById(R.id.new_type_name_input);

		MPSCustom2BDialog.Builder builder = new  MPSCustom2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.add_new_type);
		builder.setCustomView(view);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				String typeValue = typeEdit.getText().toString().trim();
				// Blank or whitespace-only input shows a toast and leaves the dialog open, because
				// dismiss is called only for a non-empty name.
				if(GeneralTools.isEmpty(typeValue)){
					GeneralTools.showToast(SuperCreateAddTypePager.this, ralrano.core.R.string.add_new_type_tip);
				}else{
					dialog.dismiss();
					doAddTypeRequest(typeValue);
				}
			}

		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	/**
	 * 添加分类
	 */
	private void doAddTypeRequest(String categroyName){
		mDialog.show();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Created categories use the same "plan" content type that getAllTypes filters on, so they
		// belong in this list.
		paramMap.put("content_type", "plan");
		paramMap.put("name", categroyName);

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response != null){
					int code = response.optInt("code");
					// Code 0 puts the whole response object at row 0 as the new category; 4003
					// shows the duplicate-name toast and any other code shows the failure toast.
					if(code == 0){
						mListDatas.add(0, response);
						mTypeAdapter.notifyDataSetChanged();
						GeneralTools.showToast(SuperCreateAddTypePager.this, ralrano.core.R.string.add_new_type_success);
					}else if(code==4003){
						GeneralTools.showToast(SuperCreateAddTypePager.this, ralrano.core.R.string.add_new_type_duplicate);
					}else{
						GeneralTools.showToast(SuperCreateAddTypePager.this, ralrano.core.R.string.add_new_type_failed);
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// Only HTTP 401 or 403 leads to the token-expired alert; other failures just close
				// the wait dialog.
				if(error!=null&&error.networkResponse!=null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode==401||statusCode==403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateAddTypePager.this);
					}
				}
			}
		};

		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost()+ "course/category/", paramMap, 3*60*1000, true, listener, errorListener);
	}



	/**
	 * 获取所有的类型
	 */
	private void getAllTypes() {
		mDialog.show();

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response != null){
					JSONArray jsonArr = response.optJSONArray("results");
					// A missing or empty "results" array leaves the adapter unset and the edit
					// button unchanged.
					if (jsonArr != null && jsonArr.length() > 0) {
						for (int i = 0; i < jsonArr.length(); i++) {
							mListDatas.add(jsonArr.optJSONObject(i));
						}
						mTitleRightBtn.setEnabled(true);
						// The footer is added before setAdapter and removed straight after, so the
						// list accepts footers later; older Android versions allow that only if a
						// footer existed when the adapter was set.
						mTypeList.addFooterView(mAddTypeBtn, null, false);
						mTypeAdapter = new SuperCreateTypeAdapter(SuperCreateAddTypePager.this, mListDatas, mHasSelectedId, mRequestHelper);
						mTypeList.setAdapter(mTypeAdapter);
						mTypeList.removeFooterView(mAddTypeBtn);
					}

				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error!=null&&error.networkResponse!=null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode==401||statusCode==403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateAddTypePager.this);
					}
				}
			}
		};

		// count=1000 asks for up to 1000 plan categories in one request; the timeout is 3*60*1000
		// = 180000 ms.
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "course/category/?content_type=plan&count=1000", 3*60*1000, true, successListener, errorListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing cancels any request still in flight, so its listeners do not run against a
		// screen that is no longer showing.
		mRequestHelper.cancelRequest();
	}

	@Override
	public void onBackPressed() {
		// No result is set on this path, so the caller receives the default cancelled result
		// rather than a category.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
