/*
 * Shows the details of one live course and, unless the launching intent says otherwise, reports a
 * progress ratio for the linked task to the server. onCreate reads the intent extras and wires the
 * views in initUI, which may fire the progress PUT, and then initData fetches the course JSON. Its
 * success callback stores the JSON in allData and posts INIT_DATA to the handler, which fills the
 * text views. A successful PUT notifies the task listener held by MPSTaskFragment and removes the
 * pending ratio from NetStateService, while a failed one puts the ratio there instead. The copy
 * button places the shown course link on the clipboard.
 */
package com.ralrano.model.livecourse;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CoursVideoPager extends BaseActivity{
	
	public static final String TAG = CoursVideoPager.class.getSimpleName();
	private static final int INIT_DATA = 0;
	private String mTaskRootId;
	private boolean mIsFireTask;

	private String taskID;
	private String liveCourseID;
	private TextView courseTitleTxt,classStartTime,classEndTime,cvLink,courseDes;
	private ImageButton back;
	private Button copyBtn;
	private Context context;
	private JSONObject allData;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Sent as a string in the PUT body; nothing here changes it, so the reported ratio is always
	 * 100.
	 */
	private int submitRatio=100;
	/**
	 * Read from the extra live_course_ratio_false; when true, opening this screen reports no
	 * progress.
	 */
	private boolean liveCourseRatioFalse = false;
	
	/**
	 * Sends the ratio by PUT to notification/user-task/<taskID>/ with a timeout of 3 * 60 * 1000 =
	 * 180000 ms.
	 */
	private void submitRatio() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ratio", String.valueOf(submitRatio));

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					// Listeners are notified only for tasks opened with a root id; a fire task
					// passes the ratio and task id to onSingleTaskConfigChanged, any other task
					// refreshes by root id.
					if (!GeneralTools.isEmpty(mTaskRootId)) {
						OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners
								.getListener();
						if (listener != null) {
							if (mIsFireTask) {
								listener.onSingleTaskConfigChanged(false, true,
										submitRatio, taskID);
							} else {
								listener.onSingleTaskChanged(mTaskRootId);
							}
						}
					}
					// Runs for every non-null response, whether or not a listener was found.
					NetStateService.removePendingRatio(taskID);
				}

			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any failure keeps the ratio pending under this task id rather than dropping it.
				NetStateService.putPendingRatio(taskID, submitRatio);
			}
		};

		mRequestHelper
				.getJSONObject4Put(
						AppConfig.getHost() + "notification/user-task/"
								+ taskID + "/", params, 3 * 60 * 1000, true,
						success, error);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_video);
		initUI();
		// initUI must run first, because it creates mRequestHelper and reads liveCourseID, both of
		// which initData uses.
		initData();
	}
	
	private void initData(){
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response!=null){
					allData =response;
					if(allData!=null){
						// The views are filled by the handler, not directly in this callback.
						handler.sendEmptyMessage(INIT_DATA);
					}else{
						GeneralTools.showToast(CoursVideoPager.this, ralrano.core.R.string.get_data_fail);
					}
				}

			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only 401 and 403 lead to a message; other failures are silent and leave every
				// field blank.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(CoursVideoPager.this);
					}
				}
			}
		};
		String url= AppConfig.getHost()+"course/livecourse/"+liveCourseID+"/";
		mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT_DATA:
				courseTitleTxt.setText(allData.optString("name"));
				classStartTime.setText(allData.optString("begin_time"));
				classEndTime.setText(allData.optString("end_time"));
				cvLink.setText(allData.optString("trial_url"));
				courseDes.setText(allData.optString("description"));
				break;
			default:
				break;
			}
		}
		
	};
	
	private void initUI(){
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		context = this;
		// Assumes the activity was started with extras; absent string keys give null and absent
		// boolean keys give false.
		Bundle bundle= getIntent().getExtras();
		mTaskRootId = bundle.getString("task_root_id");
		mIsFireTask = bundle.getBoolean("task_is_fire");
		taskID = bundle.getString("task_id");
		liveCourseID = bundle.getString("live_course_id");
		liveCourseRatioFalse = bundle.getBoolean("live_course_ratio_false");
		
		courseTitleTxt = (TextView) findViewById(R.id.course_title);
		classStartTime = (TextView) findViewById(R.id.cv_start_time);
		classEndTime = (TextView) findViewById(R.id.cv_end_time);
		courseDes = (TextView)findViewById(R.id.course_video_description);
		copyBtn =(Button)findViewById(R.id.copy_btn);
		cvLink = (TextView) findViewById(R.id.cv_link);
		back=(ImageButton)findViewById(R.id.course_video_back);
		
		// Report progress unless the caller asked not to
		if (!liveCourseRatioFalse) {
				submitRatio();
		}
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Taps that come too soon after an earlier one are ignored, so one press cannot
				// finish twice.
				if(!GKUtils.isFastDoubleClick()){
					finish();
				}
			}
		});
		copyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!GKUtils.isFastDoubleClick()){
					GeneralTools.showToast(CoursVideoPager.this, ralrano.core.R.string.course_video_copy_success);
					// Copies whatever the link view shows, which stays empty until the course data
					// has arrived.
					copy(cvLink.getText().toString().trim(), context);
				}
			}
		});
	}
	
    @SuppressLint("NewApi")
	public static void copy(String content, Context context) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
        // Trims again, so callers may pass untrimmed text.
        cmb.setText(content.trim()); 
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
