/*
 * Second step of creating a course: a form collects a title, recipients, category, deadline and
 * reward score, then publishes the course through the hosting SuperCreateCoursePager. Pressing the
 * push button uploads each chapter from the host as a material, one request at a time in order. It
 * then builds the publish parameters in BuildCourseParamsTask and posts them with publishCourse,
 * which shows retry, failure or success dialogs. In resend mode the upload step is skipped and the
 * sections come from the "recontent" argument. The host activity feeds picker results back through
 * the public setSendTo*, setSendToType and setTypeValue methods, because the pickers are started
 * on the activity.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.history.SuperHistoryTaskFragment;
import com.ralrano.model.autotask.SuperCreateSelectWindow3;
import com.ralrano.model.autotask.SuperUserConditionsFilterPager;
import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface.PositiveClickListener;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.datepicker.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperCreateCourseFragment2 extends Fragment implements View.OnClickListener {

	/**
	 * Tag used both as the log name and as the key for the request helper, so onPause cancels only
	 * this fragment's requests.
	 */
	public static final String TAG = SuperCreateCourseFragment2.class.getSimpleName();
    private MPSWaitDialog mWaitDialog;
	
	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private TextView mTitleCountTip;
	private EditText mTitleEdit;
	private RelativeLayout mSendToBtn;
	private RelativeLayout mTypeBtn;
	private RelativeLayout mDeadlineBtn;
	private RelativeLayout mScoreLayout;
	private TextView mSendToText;
	private TextView mTypeText;
	private TextView mDeadlineText;
	private Button mConfirmPushBtn;
	private TextView mGeiScore;
	/**
	 * Recreated on every click of the score row; the callback dismisses it after a score is
	 * chosen.
	 */
	private SuperCreateChoseScoreDialog mScoreDialog;

    private CalendarPickerView mDatePickView;
    private MPSCustom2BDialog mDatePickDialog;

    private VolleyRequestHelper mRequestHelper;

    private String mDefaultMemberTxt;
    private String mDefaultTypeTxt;

    /**
     * Raw JSON of the recipient conditions; it is only parsed in BuildCourseParamsTask when
     * mIsMeberConditions is true.
     */
    private String mAutoTaskJson;
    private String mDescription;

    /**
     * True once recipients were chosen by conditions. It also selects the quick-publish-auto
     * endpoint and the "auto" parameter block instead of users and groups.
     */
    private boolean mIsMeberConditions;
    /**
     * Select-all only means "send to all" while mSelectAllFilterParams is empty; with filter
     * params it becomes a filtered user search.
     */
    private boolean mIsSelectAllMode;
    private String mSelectAllFilterParams;
    /**
     * Limit in weighted characters as computed by calculateLength, not in chars: up to 64 ASCII
     * characters or 32 other characters.
     */
    private final int MAX_TITLE_COUNT = 32;

    /**
     * Never null: setSendToMembers clears and refills this list in place instead of replacing it.
     */
    private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();

    /**
     * Selected category; its "id" goes to the picker and to the publish "category" field, and its
     * "name" goes to the label.
     */
    private JSONObject mTypeJsonObj;

    /**
     * Set only from the "is_resend" argument. Together with a non-empty mReSendString it makes
     * publishing skip the material uploads.
     */
    boolean mIsReSend = false;
    private String mReSendString = null;
    /**
     * -1 means no score chosen yet and keeps the push button disabled; the score dialog reports 0
     * to 3.
     */
    private int mScore = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_course_frg2, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // The arguments are read before initViews because initViews uses mIsReSend to swap the
        // title bar buttons.
        Bundle bundle = getArguments();
        if(bundle != null) {
            mIsReSend = bundle.getBoolean("is_resend", false);
            mReSendString = bundle.getString("recontent");
        }
		initViews();
	}
	
	/**
	 * Must run after the view exists, since every lookup goes through getView().
	 */
	private void initViews() {
        mDefaultMemberTxt = getString(ralrano.core.R.string.super_all_members);
        mDefaultTypeTxt = getString(ralrano.core.R.string.super_other);
        mWaitDialog = new MPSWaitDialog(getActivity(),ralrano.core.R.string.aq_wait_msg, false, null);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
		mTitleLeftBtn = (TextView)getView().findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView)getView().findViewById(R.id.titlebar_right_btn);
        mTitleCountTip = (TextView)getView().findViewById(R.id.create_title_tip);
        mTitleEdit = (EditText)getView().findViewById(R.id.create_title_edit);
        mSendToBtn = (RelativeLayout)getView().findViewById(R.id.create_sendto_btn);
        mTypeBtn = (RelativeLayout)getView().findViewById(R.id.create_type_btn);
        mDeadlineBtn = (RelativeLayout)getView().findViewById(R.id.create_deadline_btn);
        mSendToText = (TextView)getView().findViewById(R.id.create_sendto);
        mTypeText = (TextView)getView().findViewById(R.id.create_type);
        mDeadlineText = (TextView)getView().findViewById(R.id.create_deadline);
        mConfirmPushBtn = (Button)getView().findViewById(R.id.create_push_btn);
        mGeiScore = (TextView)getView().findViewById(R.id.create_gei_setting_tv);
        mScoreLayout = (RelativeLayout)getView().findViewById(R.id.create_gei_pick);
        mScoreLayout.setOnClickListener(this);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mSendToBtn.setOnClickListener(this);
        mTypeBtn.setOnClickListener(this);
        mDeadlineBtn.setOnClickListener(this);
        mConfirmPushBtn.setOnClickListener(this);
        // In resend mode there is no previous step to go back to, so the left "back" button is
        // hidden and the right "give up" button is shown instead.
        if(mIsReSend) {
            mTitleLeftBtn.setVisibility(View.INVISIBLE);
            mTitleRightBtn.setVisibility(View.VISIBLE);
        }

        // The counter is filled once here because the watcher only updates it after the text
        // changes.
        mTitleEdit.addTextChangedListener(TitleTextWatcher);
        mTitleEdit.setSelection(mTitleEdit.length());
        calculateLeftCount();

        // The default deadline is today plus seven days, for example 7*24*60*60*1000 = 604800000
        // ms, formatted as yyyy-MM-dd. The time of day is added later as 23:59:59.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String nowDay = sf.format(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000);
        mDeadlineText.setText(nowDay);
        mTypeText.setText(mDefaultTypeTxt);
	}

    /**
     * Needs a non-empty title, a chosen score, and some recipient source: conditions, select-all,
     * or at least one member. The deadline and category are not checked.
     */
    private boolean isSubmitButtonEnable() {
        return mTitleEdit.length() != 0 && mScore != -1 && (mIsMeberConditions || mIsSelectAllMode || (mMembers != null && mMembers.size() != 0));
    }

	@Override
	public void onResume() {
		super.onResume();
		// 隐藏软键盘
        InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
        mInputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);  
	}

    @Override
    public void onPause() {
        super.onPause();
        // Pending uploads or publishes are cancelled when the fragment pauses, so their callbacks
        // do not fire. The wait dialog is dismissed with them.
        mRequestHelper.cancelRequest();
        mWaitDialog.dismiss();
    }

    @Override
	public void onClick(View v) {
		// All clicks are dropped while GKUtils reports a fast double click, which keeps a second
		// tap from starting a second upload or dialog.
		if (GKUtils.isFastDoubleClick()) {
			return ;
		}
		// Goes back to the host's first fragment and keeps this form's state.
		if(v == mTitleLeftBtn) {
			if (getActivity() != null)
				((SuperCreateCoursePager)getActivity()).switchToFragment(0);
		} else if (v == mTitleRightBtn) {
			// Asks for confirmation before leaving; confirming hides the keyboard and finishes the
			// whole activity, dropping the course.
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
			builder.setTitle(ralrano.core.R.string.dialog_general_title2);
			builder.setMessage(ralrano.core.R.string.push_giveup_tip);
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new PositiveClickListener() {

				@Override
				public void onPositiveClick(Dialog dialog) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
		                    R.anim.v4_anim_right_out_3s);
				}
			});
	        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
	        builder.create().show();
		} else if (v == mSendToBtn) {
            // Started on the activity, so request code 16 reaches the activity's onActivityResult,
            // not this fragment.
            Intent intent = new Intent(getActivity(), SuperCreateSelectWindow3.class);
			getActivity().startActivityForResult(intent, 16);
		} else if (v == mScoreLayout) {
            // The callback stores the score, switches the label to the chosen color and text, and
            // re-evaluates the push button. A value outside 0 to 3 would be stored without
            // changing the label.
            mScoreDialog = new SuperCreateChoseScoreDialog(getActivity(), new SuperCreateChoseScoreDialog.OnChoseScoreDialog() {

                @Override
                public void callBack(int score) {
                    mScore = score;
                    mGeiScore.setTextColor(Color.parseColor("#313131"));
                    if(mScore == 0) {
                        mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe0);
                    } else if(mScore == 1) {
                        mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe1);
                    } else if(mScore == 2) {
                        mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe2);
                    } else if(mScore == 3) {
                        mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe3);
                    }
                    mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
                    mScoreDialog.dismiss();
                }
            });
            mScoreDialog.show();
        } else if (v == mTypeBtn) {
            // Passes the current category id as selected_id when one exists; request code 8
            // returns to the activity.
            Intent intent = new Intent(getActivity(), SuperCreateAddTypePager.class);
            if (mTypeJsonObj != null) {
                intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
            }
            getActivity().startActivityForResult(intent, 8);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mDeadlineBtn) {
            // The calendar view is inflated in the background task while the wait dialog is shown.
            new ShowDatePickerDialogThread().execute();
		} else if (v == mConfirmPushBtn) {
            // Only the title is checked here; the button's enabled state already covers the score
            // and recipients.
            if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
                GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.task_title_bar_course)+getString(ralrano.core.R.string.super_title_empty));
                return;
            }
            // Resend builds the parameters at once from mReSendString. Otherwise the uploads start
            // at chapter 0, and if the host has no chapters nothing happens.
            if(mIsReSend && !GeneralTools.isEmpty(mReSendString)) {
                new BuildCourseParamsTask().execute();
            } else {
                List<SuperChapterEntity> chapters = null;
                if (getActivity() != null)
                    chapters = ((SuperCreateCoursePager) getActivity()).getChapters();
                if (chapters != null && chapters.size() > 0) {
                    mWaitDialog.show();
                    submitToMaterailLib(0, chapters);
                }
            }
		}
	}

    /**
     * Type 0 opens the member picker (request 7) with the current members, type 1 opens the
     * condition filter (request 9), and any other value does nothing.
     */
    public void setSendToType(int type) {
        if(type == 0) {
            Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
            intent.putExtra("is_pushtask_feature", true);
            // Select-all is passed back to the picker only in its unfiltered form, matching how
            // setSendToMembers labels it as all members.
            if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
                intent.putExtra("is_select_all_mode", true);
            } else {
                intent.putExtra("is_select_all_mode", false);
            }

            // The cast relies on mMembers being an ArrayList, which holds because the field is
            // never reassigned.
            intent.putParcelableArrayListExtra("selected_members", (ArrayList<? extends Parcelable>) mMembers);

            getActivity().startActivityForResult(intent, 7);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if(type == 1) {
            Intent intent = new Intent(getActivity(), SuperUserConditionsFilterPager.class);
            getActivity().startActivityForResult(intent, 9);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

        }
    }

    /**
     * Switches recipients to condition mode. The stored member list and select-all fields are
     * kept, but they are ignored while mIsMeberConditions is true.
     */
    public void setSendToConditions(String json, String description) {
        mAutoTaskJson = json;
        mDescription = description;
        mIsMeberConditions = true;
        mSendToText.setTextColor(Color.parseColor("#313131"));
        mSendToText.setText(getString(ralrano.core.R.string.super_auto_task_is_condition));
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

    /**
     * Leaves condition mode, replaces the member list, and rebuilds the recipient label from the
     * member types.
     */
    public void setSendToMembers(boolean isAllSelect,int allCount, String filterParams, List<SuperMemberEntity> members) {
        mIsMeberConditions = false;
        mIsSelectAllMode = isAllSelect;
        mSelectAllFilterParams = filterParams;
        // A null or empty list clears the previous selection.
        mMembers.clear();
        if (members != null && members.size() > 0)
            mMembers.addAll(members);
        // Member type 0 counts as a user and 1 as a group; other types are listed but not counted.
        int userCount = 0;
        int groupCount = 0;
        for (SuperMemberEntity memberEntity : mMembers) {
            if (memberEntity.getMemberType() == 0)
                userCount ++;
            if (memberEntity.getMemberType() == 1)
                groupCount ++;
        }
        // Example of the label: 3 users and 2 groups give "3" + member text + "," + "2" + group
        // text. No users and no groups fall back to the hint string. The result overwrites
        // mDefaultMemberTxt.
        if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
            mSendToText.setTextColor(Color.parseColor("#313131"));
            mSendToText.setText(ralrano.core.R.string.super_all_members);
        } else {
            if (userCount != 0 && groupCount != 0) {
                mDefaultMemberTxt = userCount
                        +getString(ralrano.core.R.string.super_course_one_member)
                        +","+groupCount
                        +getString(ralrano.core.R.string.super_course_one_group);
            } else if (userCount != 0 && groupCount == 0) {
                mDefaultMemberTxt = userCount
                        +getString(ralrano.core.R.string.super_course_one_member);
            } else if (userCount == 0 && groupCount != 0) {
                mDefaultMemberTxt = groupCount
                        +getString(ralrano.core.R.string.super_course_one_group);
            } else {
                mDefaultMemberTxt = getString(ralrano.core.R.string.survey_sendto_hint);
            }
            mSendToText.setTextColor(Color.parseColor("#313131"));
            mSendToText.setText(mDefaultMemberTxt);
        }
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

    /**
     * A null argument keeps the previous category, but the label and button state are still
     * refreshed.
     */
    public void setTypeValue(JSONObject jsonObj) {
        if (jsonObj != null) {
            mTypeJsonObj = jsonObj;
        }
        if (mTypeJsonObj != null) {
            mTypeText.setText(mTypeJsonObj.optString("name"));
        }
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * Uploads chapters as materials one after another: each success recurses to index+1, and after
     * the last chapter BuildCourseParamsTask runs. The caller must have shown mWaitDialog, and
     * index must be a valid position in a non-empty list.
     */
    private void submitToMaterailLib(final int index, final List<SuperChapterEntity> chapters) {
        // Chapters marked -1 need no upload, so they are skipped the same way a successful upload
        // advances. If the last chapter is skipped, publishing still starts.
        if (chapters.get(index).getShouldSubmit() == -1) {
            if (index < chapters.size()-1) {
                int nextIdx = index + 1;
                submitToMaterailLib(nextIdx, chapters);
            } else {
                new BuildCourseParamsTask().execute();
            }
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        final SuperChapterEntity chapter = chapters.get(index);
        // Chapter type picks the material's type, product_line and category: 1 gives 1/0/4, 0
        // gives 2/0/1, 2 gives 500/2/100, 3 gives 17/0/5. Any other type sends none of these three
        // keys.
        int type = chapter.getChapterType();
        // 按章节类型设置素材的类型、产品线和分类
        if (type == 1) {
            params.put("type", 1);
            params.put("product_line", 0);
            params.put("category", 4);
        } else if (type == 0) {
            params.put("type", 2);
            params.put("product_line", 0);
            params.put("category", 1);
        } else if (type == 2) {
            params.put("type", 500);
            params.put("product_line", 2);
            params.put("category", 100);
        } else if (type == 3 ){
            params.put("type", 17);
            params.put("product_line", 0);
            params.put("category", 5);
        }
        // The chapter title is used as both title and description; size and status are fixed
        // values.
        params.put("title", chapter.getChapterTitle());
        params.put("description", chapter.getChapterTitle());
        params.put("size", 1000);
        params.put("url", chapter.getChapterUrl());
        params.put("status", 0);
        // An upload counts as successful only if the response has a url that is neither empty nor
        // the text "null". Its "id" is stored on the chapter and later sent as the section's
        // material.
        Listener<JSONObject> success = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    String matrialUrl = response.optString("url");
                    if (!GeneralTools.isEmpty(matrialUrl) && !"null".equals(matrialUrl)) {
                        chapter.setMatrialId(response.optString("id"));
                        if (index < chapters.size() - 1) {
                            int nextIdx = index + 1;
                            submitToMaterailLib(nextIdx, chapters);
                        } else {
                            new BuildCourseParamsTask().execute();
                        }
                        return;
                    }
                }
                // A null response or missing url goes to the same retry alert as a network error.
                showMatrialUploadFailedAlert(index, chapters);
            }
        };
        ErrorListener error = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showMatrialUploadFailedAlert(index, chapters);
            }
        };
        // The timeout is 180000 ms, three minutes per chapter.
        String url = AppConfig.getHost() + "material/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url,
                params, 180000, true, success, error);
    }

    /**
     * Dismisses the wait dialog and offers a retry that restarts at the failed index. Chapters
     * already uploaded keep their material ids and are not sent again.
     */
    private void showMatrialUploadFailedAlert(final int index, final List<SuperChapterEntity> chapters) {
        mWaitDialog.dismiss();
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
        builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again,new PositiveClickListener() {

            @Override
            public void onPositiveClick(android.app.Dialog dialog) {
                dialog.dismiss();
                mWaitDialog.show();
                submitToMaterailLib(index, chapters);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * Posts the built parameters; the endpoint depends on mIsMeberConditions. Every outcome
     * dismisses the wait dialog, and a null success response ends silently.
     */
    private void publishCourse(final Map<String, Object> params) {
        Listener<JSONObject> success = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mWaitDialog.dismiss();
                if (response != null) {
                    // A response code of 0 means published; any other code offers to republish the
                    // same parameters.
                    int code = response.optInt("code");
                    if (code == 0) {
                        showDialogWhenPublishSuccessed();
                    }  else {
                        showDialogWhenPublishFailed(params);
                    }
                }
            }
        };
        ErrorListener error = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mWaitDialog.dismiss();
                // 401 and 403 go to the shared token-expired alert, and 400 shows a one-button
                // failure with no retry. Other statuses, and errors with no network response, fall
                // through to the retry dialog.
                if (error != null && error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                    if (status == 401 || status == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    } else if (error.networkResponse.statusCode == 400) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        builder.setMessage(getString(ralrano.core.R.string.super_create_failed));
                        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                        builder.create().show();
                        return ;
                    }
                }
                showDialogWhenPublishFailed(params);
            }
        };
        String url;
        if (mIsMeberConditions) {
            url = AppConfig.getHostV3() + "notification/task/quick-publish-auto/";
        } else {
            url = AppConfig.getHostV3() + "notification/task/quick-publish/";
        }
        mRequestHelper.getJSONObject4PostWithJsonParam(url,
                params, 180000, true, success, error);
    }

    /**
     * The retry reuses the same parameter map, so recipients and sections are not rebuilt.
     */
    private void showDialogWhenPublishFailed(final Map<String, Object> params) {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
        builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again,new PositiveClickListener() {

            @Override
            public void onPositiveClick(android.app.Dialog dialog) {
                dialog.dismiss();
                publishCourse(params);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * Confirming asks the listener registered on SuperHistoryTaskFragment, if any, to refresh, and
     * then finishes the activity.
     */
    private void showDialogWhenPublishSuccessed() {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.plantask_publish_success);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
                dlg.dismiss();
                OnTaskRefreshListener listener;
                if ((listener = (OnTaskRefreshListener) SuperHistoryTaskFragment.listeners.getListener()) != null)
                    listener.onTaskRefresh();
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
                        R.anim.v4_anim_right_out_3s);
            }
        });
        builder.create().show();
    }

    /**
     * Builds the publish request body from the form fields, the recipients and either the resend
     * sections or the host's chapters. onPostExecute then passes it to publishCourse.
     */
    class BuildCourseParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // In the normal path the wait dialog is already showing from the uploads, so it is
            // shown here only for resend.
            if(mIsReSend && !GeneralTools.isEmpty(mReSendString)) {
                mWaitDialog.show();
            }
        }

        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            Map<String, Object> pubParams = new HashMap<String, Object>();
            try {
                pubParams.put("name", mTitleEdit.getText().toString().trim());
                // Example: a deadline label of 2030-01-15 becomes "2030-01-15 23:59:59", the last
                // second of the chosen day.
                pubParams.put("expired_time", mDeadlineText.getText().toString().trim() + " 23:59:59");
                pubParams.put("reward_points_level", mScore);
                if (mTypeJsonObj != null) {
                    pubParams.put("category", mTypeJsonObj.optInt("id"));
                }
                // Exactly one recipient form is sent: "auto" conditions, send_to_all, or
                // user_search plus optional groups and users arrays.
                if (!mIsMeberConditions) {
                    if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
                        pubParams.put("send_to_all", true);
                    } else {
                        // user_search is always present outside send-to-all: an empty object when
                        // there are no filter params, otherwise the parsed filter.
                        if (GeneralTools.isEmpty(mSelectAllFilterParams)) {
                            pubParams.put("user_search", new JSONObject());
                        } else {
                            pubParams.put("user_search", new JSONObject(mSelectAllFilterParams));
                        }
                        if (mMembers != null && mMembers.size() > 0) {
                            JSONArray groups = new JSONArray();
                            JSONArray users = new JSONArray();
                            // Groups contribute their JSON "id" and users their JSON "user" field.
                            // Empty arrays are left out of the map.
                            for (SuperMemberEntity member : mMembers) {
                                if (member.getMemberType() == 1) {
                                    JSONObject groupMember = new JSONObject(member.getMemberJson());
                                    groups.put(groupMember.optInt("id"));
                                }
                            }
                            for (SuperMemberEntity member : mMembers) {
                                if (member.getMemberType() == 0) {
                                    JSONObject userMember = new JSONObject(member.getMemberJson());
                                    users.put(userMember.optInt("user"));
                                }
                            }
                            if (groups.length() > 0)
                                pubParams.put("groups", groups);
                            if (users.length() > 0)
                                pubParams.put("users", users);
                        }
                    }
                } else {
                    // is_change_conditions is always false for a new publish.
                    JSONObject autoJsonObject = new JSONObject();
                    autoJsonObject.put("auto_search_conditions", new JSONObject(mAutoTaskJson));
                    autoJsonObject.put("description",mDescription);
                    autoJsonObject.put("is_change_conditions",false);
                    pubParams.put("auto", autoJsonObject);
                }
                // The content description repeats the trimmed title.
                JSONObject contentJSON = new JSONObject();
                contentJSON.put("type", "course");
                contentJSON.put("description", mTitleEdit.getText().toString().trim());
                // Resend sections copy order, title, url, media_type and material from each stored
                // element, and init_material is always 1.
                if(mIsReSend && !GeneralTools.isEmpty(mReSendString)) {
                    JSONArray reSendArr = new JSONArray(mReSendString);
                    int len = reSendArr.length();
                    JSONArray sections = new JSONArray();
                    for(int i = 0; i < len; i++) {
                        JSONObject json = reSendArr.getJSONObject(i);
                        JSONObject sectionJSON = new JSONObject();
                        sectionJSON.put("order", json.optInt("order"));
                        sectionJSON.put("name", json.optString("title"));
                        sectionJSON.put("url", json.optString("url"));
                        sectionJSON.put("desc", json.optString("title"));
                        sectionJSON.put("media_type", json.optInt("media_type"));
                        sectionJSON.put("material", json.optInt("material"));
                        sectionJSON.put("init_material", 1);
                        sections.put(sectionJSON);
                    }
                    contentJSON.put("sections", sections);
                } else {
                    List<SuperChapterEntity> chapters = null;
                    if (getActivity() != null)
                        chapters = ((SuperCreateCoursePager) getActivity()).getChapters();
                    // The first type-0 chapter's URL, with a fixed suffix appended, becomes
                    // big_cover. Without a type-0 chapter no cover is sent.
                    if (chapters != null && chapters.size() > 0) {
                        //设置封面
                        for (SuperChapterEntity chapter : chapters) {
                            if (chapter.getChapterType() == 0) {
                                contentJSON.put("big_cover",chapter.getChapterUrl()+"?vframe/jpg/offset/1/w/120/h/80");
                                break;
                            }
                        }
                    }
                    if (chapters != null && chapters.size() > 0) {
                        JSONArray sections = new JSONArray();
                        // Section order is the list index, starting at 0.
                        for (int i = 0; i < chapters.size(); i++) {
                            JSONObject sectionJSON = new JSONObject();
                            SuperChapterEntity chapter = chapters.get(i);
                            sectionJSON.put("order", i);
                            sectionJSON.put("name", chapter.getChapterTitle());
                            sectionJSON.put("url", chapter.getChapterUrl());
                            sectionJSON.put("desc",chapter.getChapterTitle());
                            // Chapter type to media_type: 1 gives 1, 0 gives 2, 2 gives 100, 3
                            // gives 6; other types send no media_type.
                            if (chapter.getChapterType() == 1) {
                                sectionJSON.put("media_type",1);
                            } else if(chapter.getChapterType() == 0) {
                                sectionJSON.put("media_type",2);
                            } else if(chapter.getChapterType() == 2) {
                                sectionJSON.put("media_type", 100);
                            } else if(chapter.getChapterType() == 3) {
                                sectionJSON.put("media_type", 6);
                            }
                            // The material id saved by submitToMaterailLib is sent as an integer;
                            // skipped chapters that have no id send none.
                            if(!GeneralTools.isEmpty(chapter.getMatrialId())) {
                                sectionJSON.put("material", Integer.parseInt(chapter.getMatrialId()));
                            }
                            int shouldSubmitMatrial = chapter.getShouldSubmit();
                            // init_material mirrors whether the chapter was uploaded in this run:
                            // 0 for skipped (-1) chapters, 1 otherwise.
                            if (shouldSubmitMatrial == -1) {
                                sectionJSON.put("init_material", 0);
                            } else {
                                sectionJSON.put("init_material", 1);
                            }
                            sections.put(sectionJSON);
                        }
                        contentJSON.put("sections", sections);
                    }
                }
                pubParams.put("content", contentJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception while building is printed, and the map built so far is still returned.
            // Because the map is never null, onPostExecute always publishes.
            return pubParams;
        }


        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            if (result != null)
                publishCourse(result);
        }

    }

    /**
     * Caps the title at MAX_TITLE_COUNT weighted characters by deleting the characters just before
     * the cursor. It then refreshes the counter and the push button.
     */
    private TextWatcher TitleTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The cursor positions are taken before trimming so the deletion removes the newly
            // typed characters at the caret.
            editStart = mTitleEdit.getSelectionStart();
            editEnd = mTitleEdit.getSelectionEnd();
            // 移除监听器
            mTitleEdit.removeTextChangedListener(TitleTextWatcher);
            // 判断当前长度 如果长度大于最大值 删除输入的字符
            while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {
                // The watcher is detached around this loop because each delete would otherwise
                // call afterTextChanged again. Example: with 31 used and "ab" typed, the length is
                // 32 and nothing is removed; typing "中" at 32 removes that one character.
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // The caret is restored to where the trimming stopped.
            mTitleEdit.setSelection(editStart);

            // 恢复监听器
            mTitleEdit.addTextChangedListener(TitleTextWatcher);

            // The counter and button state are updated after the listener is attached again, for
            // every edit.
            calculateLeftCount();
            mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
        }
    };

    // 计算长度
    private long calculateLength(CharSequence c) {
        // Characters with codes 1 to 126 count 0.5 and all others count 1; the sum is floored. For
        // example "abc" gives 1.5, which floors to 1, and "中a" gives 1.5, also 1.
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int) c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len += 1;
            }
        }
        return (long) Math.floor(len);
    }

    /**
     * Shows the remaining weighted characters, for example 32 - 5 = 27; it does not go negative
     * because the watcher trims first.
     */
    private void calculateLeftCount() {
        mTitleCountTip.setText(String.valueOf(MAX_TITLE_COUNT - calculateInputCount()));
    }

    // 计算输入量
    private long calculateInputCount() {
        // Measures the current field text with the same weighting as the limit check.
        return calculateLength(mTitleEdit.getText().toString());
    }

    /**
     * Prepares the calendar view in the background while the wait dialog shows, then opens it in a
     * two-button dialog. The wait dialog is dismissed whether or not the view was created.
     */
    class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {
        @Override
        protected void onPreExecute() {
            mWaitDialog.show();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Selectable dates run from today to one year ahead, with today preselected; the
            // earlier deadline choice is not restored.
            final Calendar nextYear = Calendar.getInstance();
            nextYear.add(Calendar.YEAR, 1);
            mDatePickView = (CalendarPickerView)getActivity().getLayoutInflater().inflate(R.layout.calendar_picker_dialog, null, false);
            mDatePickView.init(new Date(), nextYear.getTime())
                    .withSelectedDate(new Date());
            return mDatePickView != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                final MPSCustom2BDialog.Builder buider = new MPSCustom2BDialog.Builder(getActivity());
                buider.setTitle(ralrano.core.R.string.plantask_set_deadline);
                buider.setCustomView(mDatePickView);
                buider.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new PositiveClickListener() {

                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        // Only the chosen date is stored; the time of day is added when the
                        // parameters are built.
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        String nowDay = sf.format(mDatePickView.getSelectedDate().getTime());
                        mDeadlineText.setText(nowDay);
                        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
                    }
                });
                buider.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);

                mDatePickDialog = buider.create();
                // fixDialogDimens runs once the dialog window exists, so the calendar can size
                // itself to it.
                mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        mDatePickView.fixDialogDimens();
                    }
                });
                mDatePickDialog.show();
                // The content height is set after show(), from the calendar_max_height dimension.
                int viewHeight = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
                // 设置对话框内容区域的高度
                mDatePickDialog.setCustomViewHeight(viewHeight);

            }
            mWaitDialog.dismiss();
        }

    }
}
