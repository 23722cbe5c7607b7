/*
 * Shows the signed-in user's profile and lets the user edit it. Labels are filled from values
 * saved in Preferences, and dialogs change the head photo, email, phone, password and
 * server-defined extra attributes. Every edit goes to the server through one VolleyRequestHelper
 * while a shared wait dialog is shown; dismissing that dialog cancels the request. A successful
 * reply updates the label and, for the core fields, the saved preference. Extra attributes come in
 * two arrays: one builds the rows, the other holds the definitions used to pick an edit dialog.
 * Choices made in a dialog are kept in fields that the later response callback reads, so one edit
 * should finish before the next begins.
 */
package com.ralrano.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compound view for the profile screen. It inflates its own layout, wires every clickable row to
 * the single onClick below, and sends the back button to an optional listener.
 */
public class SettingUserView extends RelativeLayout implements View.OnClickListener{
	/**
	 * Passed to AppConfig.getRequestHelper, so every request started here and the cancel from the
	 * wait dialog go through the helper obtained with this tag.
	 */
	private static final String TAG = SettingMoreView.class.getSimpleName();

	private LayoutInflater mInflater;
	private Context mContext;
	private OnUserComponentClickListener mListener;
	/**
	 * Name passed to GeneralTools.showDefaultHeader when there is no head image URL.
	 */
	private String mShowName;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * One wait dialog shared by all requests. Each request flow must dismiss it on every success
	 * and error path, or it stays on screen.
	 */
	private MPSWaitDialog mDialog;
	
	private View mTitleLayout;
	private ImageView mTitleLeftBtn;
	private TextView mTitleCenterText;
	private RoundedImageView mHeadIcon;
	private TextView mHeadDefaultIcon;
	private RelativeLayout mHeadArea;
	private RelativeLayout mEmailArea;
	private RelativeLayout mPhoneArea;
	private RelativeLayout mPasswordArea;
	private RelativeLayout mUpdateUserInfoBtn;
	private TextView mEmailTv;
	private TextView mPhoneTv;
	private TextView mPasswordTv;
	private TextView mAccountTv;
	private TextView mUsernameTv;
	private TextView mCompanyTv;
	private RelativeLayout mDepartmentLayout;
	
	/**
	 * Request codes handed to the gallery and camera helpers. The gallery pick uses PHOTOCROP and
	 * the camera capture uses PHOTOHRAPH, so the screen receiving the result can tell the two
	 * apart.
	 */
	public final static int PHOTOHRAPH = 0;// 拍照
	public final static int PHOTOCROP = 1;// 缩放
	public final static int PHOTORESULT = 2;// 结果
	/**
	 * Target file of the last camera capture. It is static, so getPhotoUri can return it without a
	 * reference to this view, and each camera tap overwrites it.
	 */
	private static Uri mPhotoUri;
	
	/**
	 * Attribute definitions (type, options, name, hint) that editData searches by id. Set through
	 * setUserAppendAttributesEdit, separately from the row data.
	 */
	private JSONArray mArray;
	/**
	 * Value labels of the visible extra-attribute rows, in the order the rows were added.
	 * editPositon indexes into this list.
	 */
	private ArrayList<TextView> mTextList = new ArrayList<TextView>();
	/**
	 * Index in mTextList of the row being edited. It is set when a row is tapped and read when the
	 * server replies, so it must still point at that row at that time.
	 */
	private int editPositon = -1;
	private LinearLayout mAttrAppendLayout;
	
	/**
	 * Lets code outside this view read the camera target chosen in showChangeHeadDialog, for
	 * example when the capture result comes back.
	 */
	public static Uri getPhotoUri() {
		return mPhotoUri;
	}

	/**
	 * Every constructor ends here, so initComponent runs exactly once per instance.
	 */
	public SettingUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponent(context);
	}

	/**
	 * Only onBackClick is delivered. Without a listener the back button does nothing.
	 */
	public void setOnUserComponentClickListener(
			OnUserComponentClickListener listener) {
		this.mListener = listener;
	}
	
	
	public SettingUserView(Context context) {
		this(context, null);
	}

	public SettingUserView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflates the layout into this view, looks up the child views, wires click handlers and fills
	 * every label from Preferences. It expects the needed Preferences keys to be stored already;
	 * each missing key shows as an empty string.
	 */
	private void initComponent(Context context){
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children belong to this view and the findViewById
		// calls below can reach them.
		mInflater.inflate(R.layout.v4_setting_user, this, true);
		
		mContext = context;
		mShowName = AppConfig.getShowName();
		// The helper is fetched once and kept, so the wait dialog's cancel acts on the same helper
		// that started the request.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		mDialog = new MPSWaitDialog(mContext, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {

					@Override
					public void onCancel() {
						// Leaving the wait dialog stops the running request, so neither its
						// success nor its error callback updates the screen.
						mRequestHelper.cancelRequest();
					}
				});
		
		mTitleLayout = findViewById(R.id.setting_user_titlebar);
		mTitleLeftBtn = (ImageView) findViewById(R.id.setting_user_title_leftbtn);
		mTitleCenterText = (TextView) findViewById(R.id.setting_user_title_centertext);
		
		mHeadIcon = (RoundedImageView) findViewById(R.id.setting_head);
		mHeadDefaultIcon = (TextView) findViewById(R.id.setting_head_default);
		mHeadArea = (RelativeLayout) findViewById(R.id.setting_head_layout);
		mEmailArea = (RelativeLayout) findViewById(R.id.setting_email_layout);
		mPhoneArea = (RelativeLayout) findViewById(R.id.setting_mobile_layout);
		mPasswordArea = (RelativeLayout) findViewById(R.id.setting_password_layout);
		
		mEmailTv = (TextView) findViewById(R.id.setting_email);
		mPhoneTv = (TextView) findViewById(R.id.setting_mobile);
		mPasswordTv = (TextView) findViewById(R.id.setting_password);
		mAccountTv = (TextView) findViewById(R.id.setting_account);
		mUsernameTv = (TextView) findViewById(R.id.setting_realname);
		mCompanyTv = (TextView) findViewById(R.id.setting_department);
		
		mUpdateUserInfoBtn = (RelativeLayout) findViewById(R.id.kooko_change_userinfo_btn);
		mDepartmentLayout = (RelativeLayout) findViewById(R.id.setting_department_layout);
		//用户扩展属性的根布局
		mAttrAppendLayout = (LinearLayout) findViewById(R.id.user_attr_append_layout);
		
		mTitleLeftBtn.setOnClickListener(this);
		mHeadArea.setOnClickListener(this);
		mEmailArea.setOnClickListener(this);
		mPhoneArea.setOnClickListener(this);
		mPasswordArea.setOnClickListener(this);
		mUpdateUserInfoBtn.setOnClickListener(this);
		
		
		// The password row depends on the package. The package block at the end sets these rows
		// again, and that later result is what shows.
		if (AppConfig.ITVALUE_PACKAGE.equals(AppConfig.getPackage())) {
			mPasswordArea.setVisibility(View.GONE);
		}else {
			mPasswordArea.setVisibility(View.VISIBLE);
		}
		
		mTitleCenterText.setText(ralrano.core.R.string.setting_user_info);
		// 头像
		String headUrl = Preferences.getString("icon", "");
		setUserHeader(headUrl);
		
		// 邮箱
		String email = Preferences.getString("email", "");
		mEmailTv.setText(email);
		
		// 手机号
		String mobile = Preferences.getString("phone", "");
		mPhoneTv.setText(mobile);
		
		// 密码
		String password = Preferences.getString("password", "");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < password.length(); i++) {
			builder.append("*");
		}
		
		mPasswordTv.setText(builder.toString());
		
		// 账号
		String account = Preferences.getString("account_name", "");
		mAccountTv.setText(account);
		
		// 用户名
		String realName = Preferences.getString("real_name", "");
		mUsernameTv.setText(realName);
				
		// 组织名称
		String companyName = Preferences.getString("company_name", "");
		mCompanyTv.setText(companyName);
		
		// With the KOOKO package, profile edits move to a web page behind mUpdateUserInfoBtn and
		// the in-app email, phone and password rows are hidden. Other packages get those rows,
		// except the password row for ITVALUE.
		if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())){
			mUpdateUserInfoBtn.setVisibility(View.VISIBLE);
			
			mEmailArea.setVisibility(View.GONE);
			mPhoneArea.setVisibility(View.GONE);
			mPasswordArea.setVisibility(View.GONE);
			
		}else{
			mUpdateUserInfoBtn.setVisibility(View.GONE);
			
			mEmailArea.setVisibility(View.VISIBLE);
			mPhoneArea.setVisibility(View.VISIBLE);
			mPasswordArea.setVisibility(AppConfig.ITVALUE_PACKAGE.equals(AppConfig.getPackage()) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Updates the label and stores the name under user_org_name. The constructor fills this label
	 * from company_name, not from this key.
	 */
	public void setUserOrganization(String orgName){
		mCompanyTv.setText(orgName);
		Preferences.putString("user_org_name", orgName);
	}
	
	/**
	 * 用于编辑用户信息
	 * @param jsonArr
	 */
	public void setUserAppendAttributesEdit(JSONArray jsonArr) {
		// Only stores the definitions. Rows are built by setUserAppendAttributes, and this array
		// is read only when a row is tapped.
		mArray = jsonArr;
	}
	
	/**
	 * 设置用户扩展属性
	 * @param jsonArr
	 */
	public void setUserAppendAttributes(JSONArray jsonArr) {
		// Appends one row per item whose is_user_visible is true. Hidden items are skipped and get
		// no entry in mTextList, so count, not i, is the row index. Each call adds rows and list
		// entries on top of earlier ones. Any exception, such as a null element, stops the loop
		// there and is only printed.
		try {
			if (jsonArr != null && jsonArr.length()>0) {
				// The department row gets a divider line because rows now follow it.
				mDepartmentLayout.setBackgroundResource(R.drawable.ic_v4_setting_item_line);
				int count = -1;
				for (int i=0;i<jsonArr.length();i++) {
					JSONObject jsonObj = jsonArr.optJSONObject(i);
					boolean isVisible = jsonObj.optBoolean("is_user_visible");
					if (isVisible) {
						String attribute = jsonObj.optString("attribute");
						// Names longer than 8 characters are cut to 8 plus "...". A 12-character
						// name becomes 11 characters.
						if (attribute.length()>8) {
							attribute = attribute.substring(0, 8)+"...";
						}
						JSONArray contents = jsonObj.optJSONArray("content");	
						
						View view = mInflater.inflate(R.layout.v4_setting_user_append_item, null);
						TextView nameTv = (TextView) view.findViewById(R.id.setting_append_name);
						TextView contentTv = (TextView) view.findViewById(R.id.setting_append_content);
						ImageView arrow = (ImageView) view.findViewById(R.id.setting_arrow);
						
						// Added before the value is filled, so the index matches count even when
						// the item has no content.
						mTextList.add(contentTv);
						count ++;
						
						if (attribute.equals("性别")) {
							nameTv.setText("Gender");
						}else {
							nameTv.setText(attribute);
						}
						
						// Array content is joined with "+", and the trailing "+" is removed. For
						// example ["a","b"] gives "a+" then "a+b+", and finally "a+b".
						StringBuilder builder = new StringBuilder("");
						if (contents != null) {
							for (int j=0;j<contents.length();j++) {
								String content = (String) contents.opt(j);
								builder.append(content+"+");
								
							}
							if (builder.length()>0) {
								builder.deleteCharAt(builder.length()-1);
							}
							
							String text = builder.toString();
							if (text.equals("男")) {
								contentTv.setText("Male");
							}else if(text.equals("女")){
								contentTv.setText("Female");
							}else {
								contentTv.setText(text);
							}
						}else if (!TextUtils.isEmpty(jsonObj.optString("content"))
								&& !jsonObj.optString("content").equals("null")) {
							String text = jsonObj.optString("content");
							if (text.equals("男")) {
								contentTv.setText("Male");
							}else if(text.equals("女")){
								contentTv.setText("Female");
							}else {
								contentTv.setText(text);
							}
						}
						
						// Uses the raw index, so when later items are hidden this row may still
						// get a line. The reset after the loop clears the line on whichever row
						// ends up last.
						if (i!=jsonArr.length()-1) {
							view.setBackgroundResource(R.drawable.ic_v4_setting_item_line);
						}
						mAttrAppendLayout.addView(view);

						boolean isEdit = jsonObj.optBoolean("is_user_modifible");
						if (isEdit) {
							// The tap sends the item's own id as itemID and its attribute_id to
							// look up the definition in mArray.
							final String arrID = jsonObj.optString("attribute_id");
							final String itemID = jsonObj.optString("id");
							arrow.setVisibility(View.VISIBLE);
							// Copied into a final local so each listener keeps its own row index
							// rather than the loop's last value.
							final int pos  = count;
							view.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									editPositon = pos;
									editData(itemID,arrID);
								}
							});
						}else {
							arrow.setVisibility(View.GONE);
						}
					}
				}
				if (mAttrAppendLayout != null && mAttrAppendLayout.getChildCount()>0) {
					// A colour of 0 is fully transparent, so the divider drawable on the final row
					// is replaced with no background.
					mAttrAppendLayout.getChildAt(mAttrAppendLayout.getChildCount()-1).setBackgroundColor(0);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 修改信息
	 */
	private void editData(String itemID,String arrID) {
		// Finds the definition whose id equals arrID and opens the dialog for its type: 0 single
		// choice, 1 multiple choice, 2 date, 3 text. Other types open nothing. mArray must have
		// been set first; otherwise the lookup throws inside the try and nothing appears.
		try {
			JSONObject json = null;
			for (int i=0;i<mArray.length();i++) {
				JSONObject mjson = mArray.optJSONObject(i);
				String id = mjson.optString("id");
				if (id.equals(arrID)) {
					json = mjson;
					break;
				}
			}
			if (json != null) {
				int type = json.optInt("type");
				if (type==0) {//单选
					showSingleAlertDialog(json,itemID);
				}else if (type==1) {//多选
					showMutilAlertDialog(json,itemID);
				}else if (type==2) {//时间
					showTimeDialog(json,itemID);
				}else if (type==3) {//文本
					showEditDialog(json,itemID);
				}
			} else {
				Toast.makeText(mContext, "DATA ERROR!", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * State shared between the dialogs and the response handler in doChangeAttrRequest.
	 * sigleChoice keeps the last single-choice index across dialogs, and choicItem holds checked
	 * option indexes in the order they were ticked.
	 */
	AlertDialog alertDialog2 = null;
	int sigleChoice = 0;
	ArrayList<Integer> choicItem = new ArrayList<Integer>();
	private AlertDialog alertDialog3;
	
	/**
	 * 单选
	 */
	public void showSingleAlertDialog(JSONObject js,final String itemID) {
		// Builds the labels from each option's "text". OK sends the chosen option's "id" as a
		// one-element array and leaves sigleChoice for the reply handler to read.
		final JSONArray mjson = js.optJSONArray("options");
		if (mjson == null || mjson.length() == 0) {
			Toast.makeText(mContext, "No Items!", Toast.LENGTH_SHORT).show();
			return;
		}
		final String[] items = new String[mjson.length()];
		try {
			for (int i=0;i<mjson.length();i++) {
				JSONObject json = (JSONObject) mjson.get(i);
				items[i] = json.optString("text");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext); // 创建对话框构建器
		// 设置对话框的标题
		alertBuilder.setTitle(js.optString("name"));
		// 预先选中上次选择的选项
		if (sigleChoice >= items.length) {
			sigleChoice = 0;
		}
		alertBuilder.setSingleChoiceItems(items, sigleChoice, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int index) {
						sigleChoice = index;
					}
		});
		
		alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							// Reads sigleChoice when OK is pressed, so the row still selected at
							// that moment is sent, even if it was preselected and never tapped.
							JSONObject temp = (JSONObject) mjson.get(sigleChoice);
							JSONArray array = new JSONArray();
							array.put(temp.optInt("id"));
							doChangeAttrRequest(itemID, 0, array, null, mjson);
						} catch (Exception e) {
							e.printStackTrace();
						}
						alertDialog2.dismiss();
					}
		});
		
		alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						alertDialog2.dismiss();
					}
		});
		alertDialog2 = alertBuilder.create(); // 使用构建器创建出对话框对象
		alertDialog2.show(); // 显示对话框 
	}
	
	/**
	 * 多选
	 */
	public void showMutilAlertDialog(JSONObject js,final String itemID) {
		// Opens with nothing checked. OK sends the ids of the checked options in the order they
		// were ticked and sends nothing when none are checked. The dialog closes either way.
		final JSONArray mjson = js.optJSONArray("options");
		final String[] items = new String[mjson.length()];
		try {
			for (int i=0;i<mjson.length();i++) {
				JSONObject json = (JSONObject) mjson.get(i);
				items[i] = json.optString("text");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 对话框打开时没有选中项
		choicItem.clear();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		alertDialogBuilder.setTitle(js.optString("name"));
		alertDialogBuilder.setMultiChoiceItems(items, null,new DialogInterface.OnMultiChoiceClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					choicItem.add(which);
				} else {
					// The cast makes this remove(Object), so the option index is removed as a
					// value rather than used as a list position.
					choicItem.remove((Integer) which);
				}
			}
		});
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							if (choicItem.size() > 0) {
								JSONArray array = new JSONArray();
								for(int i=0;i<choicItem.size();i++){
									array.put(((JSONObject) mjson.get(choicItem.get(i))).optInt("id"));
								}
								doChangeAttrRequest(itemID, 1, array, null, mjson);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						alertDialog3.dismiss();
					}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						alertDialog3.dismiss();
					}
		});
		alertDialog3 = alertDialogBuilder.create(); 	// 创建对话框
		alertDialog3.show(); 		// 显示对话框
		
	}

	/**
	 * 时间
	 */
	int edit_year = 1990;
	int edit_month = 0;
	int edit_date = 1;
	/**
	 * Shows a DatePicker starting from the kept date. Confirm sends that date as a "yyyy-MM-dd
	 * HH:mm:ss" string at midnight; the same string is later shown on the row.
	 */
	private void showTimeDialog(JSONObject js,final String itemID) {
		
		
		View emailView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_time_dialog, null);
		DatePicker mDatePicker = (DatePicker) emailView.findViewById(R.id.datePicker);
		mDatePicker.init(edit_year, edit_month, edit_date, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker arg0, int year, int month, int day) {
				edit_year = year;
				edit_month = month;
				edit_date = day;
				GeneralTools.dazhi("year == "+year);
				GeneralTools.dazhi("month == "+month);
				GeneralTools.dazhi("day == "+day);
			}
		});
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(js.opt("name"));
		builder.setCustomView(emailView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
						// The deprecated Date constructor takes the year minus 1900 and a
						// zero-based month. For example 1990, 0, 1 formats as "1990-01-01
						// 00:00:00".
						Date date = new Date(edit_year-1900, edit_month, edit_date);  
						
					   doChangeAttrRequest(itemID, 2, null, format.format(date), null);
						
						dialog.dismiss();
					}
				});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
		});
		
		builder.create().show();
	}

	/**
	 * 处理弹窗中数据
	 * 文本类型
	 */
	private void showEditDialog(JSONObject js,final String itemID) {
		
		String markword = js.optString("marked_words");
		
		View emailView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_email_dialog, null);
		final EditText emailEdit = (EditText) emailView.findViewById(R.id.change_user_name);
		if (!TextUtils.isEmpty(markword) && !markword.equals("null")) {
			emailEdit.setHint(markword);
		}
		
		TextView title = (TextView) emailView.findViewById(R.id.change_arrt_name);
		title.setVisibility(View.GONE);
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(js.opt("name"));
		builder.setCustomView(emailView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						String emailValue = emailEdit.getText().toString().trim();
						if (GeneralTools.isEmpty(emailValue)) {
							GeneralTools.showToast(mContext, "Please enter new datas!");
						}else{
							doChangeAttrRequest(itemID, 3, null, emailValue, null);
							dialog.dismiss();
						}
					}
				});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
		});
		
		builder.create().show();
	}
	
	/**
	 * Posts an attribute change as JSON. item_id always goes with it, plus "select" for types 0
	 * and 1, "timestamp" for 2, or "text" for 3. ids is used only for choice types, sts only for
	 * date and text, and mjson only to turn indexes back into option text on success.
	 */
	private void doChangeAttrRequest(String itemid,final int type,JSONArray ids,final String sts,final JSONArray mjson) {
		
		mDialog.show();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("item_id", itemid);
		if (type == 0 || type == 1) {//单选或多选
			params.put("select", ids);
		}else if (type == 2) {//时间
			params.put("timestamp", sts);
		}else if (type == 3) {//文本
			params.put("text", sts);
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Any non-null reply counts as success. The row label at editPositon is then
				// rewritten from the current shared state, so the UI reflects what was sent.
				mDialog.dismiss();
				if (response != null) {
					
					try {
						if (type == 0) {//单选
							JSONObject temp = (JSONObject) mjson.get(sigleChoice);
							mTextList.get(editPositon).setText(temp.optString("text"));
						}else if (type == 1) {//多选
							// Labels are joined with "+" in tick order, matching the way
							// setUserAppendAttributes joins array content. Ticking B then A gives
							// "B+A".
							String data = "";
							for(int i=0;i<choicItem.size();i++){
								JSONObject temp = (JSONObject) mjson.get(choicItem.get(i));
								if (i == 0) {
									data = temp.optString("text");
								}else {
									data = data+"+"+temp.optString("text");
								}
							}
							mTextList.get(editPositon).setText(data);
							choicItem.clear();
						}else if (type == 2) {//时间
							mTextList.get(editPositon).setText(sts);
						}else if (type == 3) {//文本
							mTextList.get(editPositon).setText(sts);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				GeneralTools.dazhi("修改后的shibai");
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 means the session token is no longer accepted. The shared
					// expiry alert is shown and the handler stops here. Other failures here show
					// nothing beyond closing the wait dialog.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								mContext);
						return;
					}
				}
			}
		};
		// 180000 ms gives a 180-second timeout, the same value every request in this view uses.
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost()
				+ "user/account/user/item/modify/", params,
				180000, true, success, error);
		
		
	}

	@Override
	public void onClick(View v) {
		// Taps that GKUtils.isFastDoubleClick flags are dropped, so a quick second tap cannot open
		// two dialogs or start two requests.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mTitleLeftBtn) {
				if (mListener != null) {
					mListener.onBackClick();
				}
			}else if(v == mHeadArea){
				showChangeHeadDialog();
			}else if(v == mEmailArea){
				showChangeEmailDialog();
			}else if (v == mPhoneArea) {
				showChangePhoneDialog();
			}else if (v == mPasswordArea) {
				showChangePasswordDialog();
			}else if (v == mUpdateUserInfoBtn) {
				// Opens the member page in the in-app web view. The flags ask it to append the
				// token and not the access token.
				Intent intent = new Intent(mContext, SuperCreateHtmlSeePager.class);
				intent.putExtra("html_url", "http://portal.example/21c/site/member/index");
				intent.putExtra("html_append_token", true);
				intent.putExtra("html_append_accesstoken", false);
				mContext.startActivity(intent);
			}
		}
	}
	
	/**
	 * 设置用户头像
	 * 
	 * @param headUrl
	 */
	public void setUserHeader(String headUrl) {
		// A non-empty URL shows the loaded image with the default icon for loading, empty and
		// failed states. An empty or missing URL hides the image and shows a text header built
		// from mShowName.
		if (!GeneralTools.isEmpty(headUrl)) {
			mHeadIcon.setVisibility(View.VISIBLE);
			mHeadDefaultIcon.setVisibility(View.GONE);
			
			MPSImageLoader.showHttpImage(headUrl, mHeadIcon,
					R.drawable.user_default_icon,
					R.drawable.user_default_icon,
					R.drawable.user_default_icon);
		} else {
			mHeadIcon.setVisibility(View.GONE);
			mHeadDefaultIcon.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
		}
	}

	/**
	 * 上传个人头像
	 */
	private void showChangeHeadDialog() {
		// Offers gallery or camera. Each choice closes the dialog and hands off to a GeneralTools
		// picker with its request code; the picked image is handled outside this view.
		View headView = LayoutInflater.from(mContext).inflate(
				R.layout.v4_change_head_dialog, null);
		TextView galleryBtn = (TextView) headView.findViewById(R.id.from_gallery_btn);
		TextView cameraBtn = (TextView) headView.findViewById(R.id.from_camare_btn);
	
		MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.setting_user_selecte_head_photo);
		builder.setCustomView(headView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.alert_no1, null);
		final MPSCustom1BDialog dialog = builder.create();
		dialog.show();
		
		galleryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					dialog.dismiss();
					GeneralTools.getPicFromGallery( mContext,PHOTOCROP);
					
				}
			}
		});
		
		cameraBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					dialog.dismiss();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyyMMddHHmmss", Locale.getDefault());
					// The file name is the current time to the second, such as
					// "/20240101120000.jpg", in the root of external storage. Two captures within
					// the same second share a name.
					String photoName = "/" + dateFormat.format(System.currentTimeMillis()) + ".jpg";
					File file = new File(Environment.getExternalStorageDirectory(), photoName);
					mPhotoUri = Uri.fromFile(file);
					GeneralTools.getPicFromCamera(mContext, mPhotoUri, PHOTOHRAPH);
				}
			}
		});
	}

	/**
	 * 修改邮箱
	 */
	private void showChangeEmailDialog() {
		// The field starts with the stored email. Confirm requires a non-empty value in email
		// format, then closes the dialog and checks on the server that no one else uses the
		// address before changing it.
		View emailView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_email_dialog, null);
		final EditText emailEdit = (EditText) emailView.findViewById(R.id.change_user_name);
		emailEdit.setText(Preferences.getString("email", ""));
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle( ralrano.core.R.string.edit_user_modify_email);
		builder.setCustomView(emailView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						String emailValue = emailEdit.getText().toString().trim();
						if (GeneralTools.isEmpty(emailValue)) {
							GeneralTools.showToast(mContext, ralrano.core.R.string.change_email_empty);
						} else if (!GeneralTools.isEmailFormat(emailValue)) {
							GeneralTools.showToast(mContext,ralrano.core.R.string.edit_user_email_invalid);
						}else {
							dialog.dismiss();
							checkEmailIsExisted(emailValue);
						}
					}
				});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
		});
		
		builder.create().show();
	}
	
	/**
	 * 首先检测邮箱是否已经存在
	 * @param newEmail
	 */
	private void checkEmailIsExisted(final String newEmail) {
		// Shown here and dismissed only on failure or by doChangeEmailRequest's callbacks, so one
		// wait dialog covers both the check and the update.
		mDialog.show();
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					int count = response.optInt("count");
					// A count of 0 means no account uses the address yet, so the update follows.
					// Any other count is treated as a duplicate.
					if (count == 0) {
						doChangeEmailRequest(newEmail);
					} else {
						// 邮箱已经存在
						mDialog.dismiss();
						showAlertDialog(mContext, ralrano.core.R.string.edit_user_email_exist);
					}
				} else {
					mDialog.dismiss();
					showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
			}
		};
		// Uri.encode escapes characters such as '+' and '@' so the address arrives intact as a
		// query value.
		mRequestHelper.getJSONObject4Get(
				AppConfig.getHost() + "user/userex/check/?email="
						+ Uri.encode(newEmail),180000,
				true, success, error);
	}

	/**
	 * 修改邮箱请求
	 * 
	 * ue_id
	 */
	private void doChangeEmailRequest(String newEmail) {
		
		// Sends a PUT with the new email to the account path built from the stored ue_id. The
		// saved value and label come from the reply's "email" field, not from the value typed.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", newEmail);

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					String email = response.optString("email");
					Preferences.putString("email", email);
					mEmailTv.setText(email);
					showAlertDialog(mContext, ralrano.core.R.string.change_email_success);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
			}
		};
		
		String changeEmailUrl = AppConfig.getHost() + "user/account/flat/" + Preferences.getString("ue_id", "") + "/";
		mRequestHelper.getJSONObject4Put(changeEmailUrl,
				params, 180000, true, success, error);
	}

	/**
	 * 修改手机号码
	 */
	private void showChangePhoneDialog() {
		// Confirm only rejects an empty number; no format check is applied before the duplicate
		// check and update.
		View phoneView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_phone_dialog, null);
		final EditText phoneEdit = (EditText) phoneView.findViewById(R.id.change_user_name);
		phoneEdit.setText(Preferences.getString("phone", ""));
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		
		builder.setTitle(ralrano.core.R.string.edit_user_modify_phone);
		builder.setCustomView(phoneView);
		
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						String phoneValue = phoneEdit.getText().toString().trim();
						if (GeneralTools.isEmpty(phoneValue)) {
							GeneralTools.showToast(mContext, ralrano.core.R.string.change_phone_empty);
						} else {
							dialog.dismiss();
							checkPhoneIsExisted(phoneValue);
						}
					}
				});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
		});
		
		builder.create().show();
	}
	
	/**
	 * Accepts 11 digits starting with 1 whose second digit is 3 to 8 or '|'. For example
	 * "13800000000" matches and "12800000000" does not.
	 */
	private boolean isMobileNO(String mobiles) {
		Pattern p = Pattern.compile("^1[3|4|5|7|6|8][0-9]{9}$");

		Matcher m = p.matcher(mobiles);

		return m.matches();
	}
	
	/**
	 * 检测手机号码是否已经存在
	 * 
	 * @param newPhone
	 */
	private void checkPhoneIsExisted(final String newPhone) {
		mDialog.show();
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					int count = response.optInt("count");
					if (count == 0) {
						doChangePhoneRequest(newPhone);
					} else {
						// 手机号已经存在
						mDialog.dismiss();
						showAlertDialog(mContext, ralrano.core.R.string.edit_user_phone_exist);
					}
				} else {
					mDialog.dismiss();
					showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
			}
		};

		mRequestHelper.getJSONObject4Get(
				AppConfig.getHost() + "user/userex/check/?phone="
						+ Uri.encode(newPhone),180000,
				true, success, error);
	}
	
	/**
	 * 修改手机号码
	 * 
	 * @param newPhone
	 */
	private void doChangePhoneRequest(String newPhone) {
		
		// PUT to the same account path as the email change, carrying only "phone". The stored
		// value and label come from the reply's "phone" field.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", newPhone);

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					String phone = response.optString("phone");
					Preferences.putString("phone", phone);
					mPhoneTv.setText(phone);
					showAlertDialog(mContext, ralrano.core.R.string.change_phone_success);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
			}
		};

		String changeEmailUrl = AppConfig.getHost() + "user/account/flat/" + Preferences.getString("ue_id", "") + "/";
		mRequestHelper.getJSONObject4Put(changeEmailUrl,
				params, 180000, true, success, error);
	}

	/**
	 * 修改登录密码
	 */
	private void showChangePasswordDialog() {
		// Checks run in order and the first failure shows a toast and keeps the dialog open. The
		// order is: any empty field, new and repeat differ, old differs from the stored password,
		// new shorter than 8, fewer than three character kinds.
		View changePasswordView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_password_dialog, null);

		final EditText oldPsd = (EditText) changePasswordView.findViewById(R.id.old_pwd);
		final EditText newPsd = (EditText) changePasswordView.findViewById(R.id.new_pwd);
		final EditText rePsd = (EditText) changePasswordView.findViewById(R.id.re_pwd);

		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_password);
		builder.setCustomView(changePasswordView);

		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						String oldPsdValue = oldPsd.getText().toString().trim();
						String newPsdValue = newPsd.getText().toString().trim();
						String rePsdValue = rePsd.getText().toString().trim();

						if (GeneralTools.isAnyEmpty(oldPsdValue, newPsdValue, rePsdValue)) {
							GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_empty);
						} else if (!newPsdValue.equals(rePsdValue)) {
							GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_not_equal);
						} else {
							
							String password = Preferences.getString("password", "").trim();
							if (!password.equals(oldPsdValue)) {
								GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_old_wrong);
							}else{
								if (newPsdValue.length()<8) {
									GeneralTools.showToast(mContext, "Your password is too short, and it should be no less than 8 bits!");
								}else {
									boolean isDigit = false;
									boolean isLowerCase = false;
									boolean isUpperCase = false;
									boolean isSpecialCase = false;
									
									// Each character counts toward one kind only, checked as
									// digit, then lowercase, then uppercase, then special. For
									// example "abcDEF12" has lowercase, uppercase and digit,
									// giving count 3, which passes; "abcdefgh" gives 1 and is
									// rejected.
									for (int i=0;i<newPsdValue.length();i++) {
										if(Character.isDigit(newPsdValue.charAt(i))){
									        isDigit = true;
									    }else if(Character.isLowerCase(newPsdValue.charAt(i))){
									        isLowerCase = true;
									    }else if(Character.isUpperCase(newPsdValue.charAt(i))){
									    	isUpperCase = true;
									    }else if(isMatchSpecialChart(newPsdValue.substring(i, i+1))){
									    	isSpecialCase = true;
									    }
									}
									
									int count = 0;
									if (isDigit) count ++;
									if (isLowerCase) count ++;
									if (isUpperCase) count ++;
									if (isSpecialCase) count ++;
									
									if (count >=3) {
										dialog.dismiss();
										doChangePasswordRequest(oldPsdValue, newPsdValue);
									}else {
										GeneralTools.showToast(mContext, "Your password must contain at least three kinds of the following: 'lowercase letters', 'capital letters', 'numbers', and 'special symbols'!");
									}
								}
							}
						}
					}
			});
		
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
		});
		
		builder.create().show();
	}
	
	/**
	 * Matches a single printable ASCII character from '!' to '~' that is not a letter or digit.
	 * "!" and "#" match, while "a", a space and non-ASCII characters do not.
	 */
	private boolean isMatchSpecialChart(String txt) {
		Pattern p = Pattern.compile("((?=[\\x21-\\x7e]+)[^A-Za-z0-9])");
		Matcher m = p.matcher(txt);
		return m.matches();
	}

	/**
	 * 修改密码的请求
	 */
	private void doChangePasswordRequest(String oldPsd, final String newPsd) {
		mDialog.show();
		
		String keyStr = Preferences.getString("account_name", "") + "SALT_PLACEHOLDER";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("old", EncryptUtil.buildECBString(keyStr, oldPsd));
		params.put("new", EncryptUtil.buildECBString(keyStr, newPsd));

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					String detail = response.optString("detail");
					if ("Success".equals(detail)) {
						
						Preferences.putString("password", newPsd);
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < newPsd.length(); i++) {
							builder.append("*");
						}
						
						mPasswordTv.setText(builder.toString());
						showAlertDialog(mContext,ralrano.core.R.string.change_password_success);
					} else {
						showAlertDialog(mContext,ralrano.core.R.string.change_password_failed);
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								mContext);
						return;
					}
				}
				showAlertDialog(mContext,ralrano.core.R.string.change_password_failed);
			}
		};

		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost()
				+ "user/new-password/", params,
				180000, true, success, error);
	}

	/**
	 * One-button alert with the general title. The mContext parameter hides the field of the same
	 * name; every call here passes the field.
	 */
	private void showAlertDialog(Context mContext,int msgResId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(msgResId);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Hides or shows the whole title bar, back button included.
	 */
	public void showTitle(boolean isShow) {
		mTitleLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Receives the title bar's back tap, so the host decides how to leave this view.
	 */
	public interface OnUserComponentClickListener {
		void onBackClick();
	}
}
