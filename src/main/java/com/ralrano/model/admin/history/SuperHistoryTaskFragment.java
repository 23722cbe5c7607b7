/*
 * Shows a pull-to-refresh, paged list of task records fetched as JSON from the server, with
 * search, filtering and per-record detail pages. onViewCreated calls initViews, which wires the
 * views, callbacks, wait dialog and request helper, and then getRecordDatas, which builds a query
 * from the filter fields and replaces mListDatas with the first page. Scrolling to the end follows
 * mNextUrl through loadMoreDatas to append pages, with mIsLoading keeping page requests from
 * overlapping. Tapping a record maps its numeric status to RecordStatus: pending records are
 * checked again with the server, failed ones offer deletion followed by a reload, and the rest
 * open a detail page. The filter page's result rewrites the filter fields and reloads, and
 * onTaskRefresh only sets a flag that the next onResume consumes.
 */
package com.ralrano.model.admin.history;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.MPSSuperRecordAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler for the search and filter views, and as an OnTaskRefreshListener
 * so the shared proxy can ask it to reload.
 */
public class SuperHistoryTaskFragment extends Fragment implements View.OnClickListener, OnTaskRefreshListener {
	
	public static final String TAG = SuperHistoryTaskFragment.class.getSimpleName();

	/**
	 * Static, so it outlives any single fragment; initViews adds this instance and onDestroy
	 * clears every registered listener.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);

	private View mEmptyRootView;
	private TextView mEmptyViewDes;

	private ListView mListView;
	
	private ImageView mSearchIcon;
	private TextView mChoseView;
	
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private MPSSuperRecordAdapter mAdapter;

	// loading more
	private View mMoreView;
	/**
	 * Holds the "next" field of the latest response; the last-item check treats an empty value or
	 * the text "null" as having no further page.
	 */
	private String mNextUrl;
	/**
	 * Set true before loadMoreDatas starts and cleared in its callbacks and in onResume, so only
	 * one page request runs at a time.
	 */
	private boolean mIsLoading;

	private PullToRefreshListView mPullToRefreshList;

	// loading dialog
	private MPSWaitDialog mDialog;

	private VolleyRequestHelper mRequestHelper;
	
	/**
	 * 0 and 100 both leave last_days out of the query; any other value is sent.
	 */
	private int mLastDays = 100;
	/**
	 * 2 leaves expired out of the query; 0 or 1 is sent.
	 */
	private int mExpired = 2;
	/**
	 * 2 leaves only_mine out of the query; 0 or 1 is sent.
	 */
	private int mMine = 2;
	/**
	 * Each string entry becomes its own child_content_type parameter.
	 */
	private JSONArray mContentArray = new JSONArray();
	
	/**
	 * Raised by onTaskRefresh and consumed once by onResume.
	 */
	private boolean mShouldRefresh = false;
	
	/**
	 * Request code for the filter page; onActivityResult acts only on results carrying it.
	 */
	public static final int RECORD_FILTER = 12;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_history_fragment, null);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // single=true shows the wait dialog for the first load; false selects the unfiltered
        // empty-list text.
        getRecordDatas(true, false);
    }
	
	@Override
	public void onDestroy() {
		listeners.removeAllListeners();
		super.onDestroy();
	}
	
	protected void initViews() {
		// Registration must happen here, since onDestroy removes it.
		listeners.addListener(this);
		// The helper has to exist before the dialog below, whose cancel callback cancels its
		// running request.
		mRequestHelper = AppConfig.getRequestHelper(SuperHistoryTaskFragment.TAG);
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		// Inflated on its own and handed to the list as its empty view, so its text shows whenever
		// the adapter holds no rows.
		mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_record_empty_view, null);
		mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
		
		mSearchIcon = (ImageView) getView().findViewById(R.id.search_icon);
		mChoseView = (TextView) getView().findViewById(R.id.chose);
		mSearchIcon.setOnClickListener(this);
		mChoseView.setOnClickListener(this);
		
		mPullToRefreshList = (PullToRefreshListView) getView().findViewById(R.id.super_has_publish_listview);
		mListView = mPullToRefreshList.getRefreshableView();
		mListView.setCacheColorHint(0);
		mListView.setEmptyView(mEmptyRootView);
		
		mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				mPullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Reloads without the wait dialog; both callbacks of getRecordDatas call
				// onRefreshComplete to close the pull header.
				getRecordDatas(false, false);
			}
		});

		mPullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// True only when mNextUrl is neither empty nor the text "null".
				boolean hasMoreData = !TextUtils.isEmpty(mNextUrl) && !"null".equals(mNextUrl) ? true : false;
				if (hasMoreData && !mIsLoading) {
					mIsLoading = true; // Prevent duplicate requests
					mMoreView.setVisibility(View.VISIBLE);
					loadMoreDatas();
				} else if (!mIsLoading) {
					// Reached when there is no next page and no load is running; a running load
					// keeps its flag until loadMoreDatas clears it.
					mIsLoading = false;
					mMoreView.setVisibility(View.GONE);
				}
			}
		});

		/**
		 * List item Click
		 */
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer is added with isSelectable false, so clicks arrive only for record
				// rows.
				final JSONObject itemObj = (JSONObject) parent.getItemAtPosition(position);
				if (itemObj != null) {
					// The id is read twice: as a string for the detail page and as an int for the
					// status request and for deletion.
					final String detailId = itemObj.optString("id");
					final int detailStatus = itemObj.optInt("status");
					try {
						final int recordId = itemObj.optInt("id");
						// A record without "child_info" makes this throw; the catch below swallows
						// it and the tap does nothing.
						final String childType = itemObj.optJSONObject("child_info").optString("child_type");
						
						// Error offers deletion, Transcoding and Untime are checked again with the
						// server, and Published or Finished open the detail page directly.
						RecordStatus status = checkRecordStatus(itemObj.optInt("status"));
						if (status == RecordStatus.Error) {
							showTaskErrorAlert(recordId);
							return;
						}
						
						if (status == RecordStatus.Transcoding || status == RecordStatus.Untime) {
							
							mDialog.show();
							Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									mDialog.dismiss();
									// The dialog is dismissed first so it never stays up, then the
									// response is dropped if the fragment is no longer attached.
									if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
										return;
									}

									// A null response only closes the dialog; otherwise the fresh
									// status decides between an alert and the detail page.
									if (response != null) {
										RecordStatus status = checkRecordStatus(response.optInt("status"));
										if (status == RecordStatus.Transcoding) {
											showTaskTranscodingAlert();
										} else if (status == RecordStatus.Untime) {
											showTaskUntimeAlert();
										} else if (status == RecordStatus.Error) {
											showTaskErrorAlert(recordId);
										} else {
											gotoRecordDetailPager(itemObj, detailId, detailStatus, childType);
										}
									}
								}
							};

							Response.ErrorListener error = new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									mDialog.dismiss();
									// Only 401 and 403 replies trigger the token-expired alert;
									// other failures just close the dialog.
									if (error != null && error.networkResponse != null) {
										int statusCode = error.networkResponse.statusCode;
										if (statusCode == 401 || statusCode == 403) {
											LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
										}
									}
								}
							};
							// A record with no child type asks with multi=1, any typed record with
							// multi=0; both pass is_plan=1.
							if ((TextUtils.isEmpty(childType)) || "null".equals(childType)) {
								mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/" + recordId + "/?multi=1&is_plan=1", 180000, true, success, error);
							} else {
								mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/" + recordId + "/?multi=0&is_plan=1", 180000, true, success, error);
							}
							return;
						
						} else {
							gotoRecordDetailPager(itemObj, detailId, detailStatus, childType);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		mMoreView = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMoreView.setVisibility(View.GONE);
		mListView.addFooterView(mMoreView, null, false);

		mAdapter = new MPSSuperRecordAdapter(getActivity(), mListDatas);
	}
	
	/**
	 * Client-side grouping of the server's numeric task status.
	 */
	private static enum RecordStatus 
    {
        Published,
        Finished,
        Transcoding,
        Untime,
        Error,
    };
    
    /**
     * Unlisted codes fall back to Finished: 0 gives Transcoding, 1 Untime, 2 Published, 3
     * Finished, 257 Error, and 4 Finished, so that record opens its detail page.
     */
    private RecordStatus checkRecordStatus(int status) {
        RecordStatus re = RecordStatus.Finished;
        if (status == 0) {
            re = RecordStatus.Transcoding;
        } else if (status == 1) {
            re = RecordStatus.Untime;
        } else if (status == 257) {
            re = RecordStatus.Error;
        } else if (status == 2) {
            re = RecordStatus.Published;
        } else if (status == 3) {
            re = RecordStatus.Finished;
        }
        return re;
    }
    
    /**
     * Single-button notice; the confirm button has no action beyond closing.
     */
    private void showTaskTranscodingAlert() {
        MPSAlert1BDialog.Builder dialog = new MPSAlert1BDialog.Builder(getActivity());
        dialog.setTitle(ralrano.core.R.string.alert_title);
        dialog.setMessage(ralrano.core.R.string.courseware_transcode_ongoing);
        dialog.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
        dialog.create().show();
    }
    
    private void showTaskUntimeAlert() {
        MPSAlert1BDialog.Builder dialog = new MPSAlert1BDialog.Builder(getActivity());
        dialog.setTitle(ralrano.core.R.string.alert_title);
        dialog.setMessage(ralrano.core.R.string.courseware_wait_publish);
        dialog.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
        dialog.create().show();
    }
    
    /**
     * Two-button alert: the positive button deletes the record, the negative one keeps it and only
     * closes.
     */
    private void showTaskErrorAlert(final int recordID) {
        MPSAlert2BDialog.Builder dialog = new MPSAlert2BDialog.Builder(getActivity());
        dialog.setTitle(ralrano.core.R.string.alert_title);
        dialog.setMessage(ralrano.core.R.string.courseware_transcode_failed);
        dialog.setOnPositiveClickListener(ralrano.core.R.string.courseware_delete_btn, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				deleteOneRecord(recordID);
			}
		});
        dialog.setOnNegativeClickListener(ralrano.core.R.string.courseware_retain_btn, null);
        dialog.create().show();
    }
    
    /**
     * Posts a body whose "tasks" array holds just this id, and on success reloads the whole list
     * without the wait dialog.
     */
    private void deleteOneRecord(int recordID) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				getRecordDatas(false, false);
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};

		// Built from AppConfig.getHost(), while the list and status requests use
		// AppConfig.getHostV3().
		String url = AppConfig.getHost() + "notification/task/delete/";
		org.json.JSONArray array = new org.json.JSONArray();
		array.put(recordID);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tasks", array);
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
	}

	/**
	 * Chooses the detail activity from the child type; exam and survey pages also receive their
	 * content ids from "child_info". A child type matching no branch leaves intent null and no
	 * page opens.
	 */
	private void gotoRecordDetailPager(JSONObject itemObj, String detailId, int status, String childType) {
		Intent intent = null;
		if ("course".equals(childType)) {
			intent = new Intent(getActivity(), SuperRecordCoursePager.class);
		} else if ("mobiletask".equals(childType)) {
			intent = new Intent(getActivity(), SuperRecordMobileTaskPager.class);
		} else if ("notice".equals(childType)) {
			intent = new Intent(getActivity(), SuperRecordNoticePager.class);
		} else if ("newexam".equals(childType)) {
			intent = new Intent(getActivity(), SuperRecordExamPager.class);
			String exam_id = itemObj.optJSONObject("child_info").optString("child_content_id");
			intent.putExtra("exam_id", exam_id);
		} else if ("lightapp".equals(childType)) {
			intent = new Intent(getActivity(), SuperRecordHtmlPager.class);
		} else if ("survey".equals(childType)) {
            intent = new Intent(getActivity(), SuperRecordSurveyPager.class);
            String surveyId = itemObj.optJSONObject("child_info").optString("child_content_id");
            String surveyTaskId = itemObj.optJSONObject("child_info").optString(
                            "child_task_id");
            intent.putExtra("survey_id", surveyId);
            intent.putExtra("survey_task_id", surveyTaskId);
        } else if ((TextUtils.isEmpty(childType)) || "null".equals(childType)) {
        	intent = new Intent(getActivity(), SuperRecordMixedPager.class);
        } 
		if (intent == null) {
			return;
		}
		// Every page opened here receives the record id as a string and its numeric status.
		intent.putExtra("detail_id", detailId);
		intent.putExtra("detail_status", status);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
	}
	
	/**
	 * single controls the wait dialog; shouldSetEmptyV selects the filter-specific empty text when
	 * the reply has no results.
	 */
	private void getRecordDatas(boolean single, final boolean shouldSetEmptyV) {
        // Any dialog still showing is closed first, so the show below never layers on top of an
        // earlier one.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (single) {
            mDialog.show();
        }
        
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Called before the attachment check so the pull header always stops, even when
                // the result is then ignored.
                mPullToRefreshList.onRefreshComplete();
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                if (response != null) {
                    try {
                    	// Clears before reading, so each call replaces the list rather than
                    	// appending to it.
                    	mListDatas.clear();
                    	JSONArray jsonArray = response.optJSONArray("results");
                    	mNextUrl = response.optString("next");
                        // If "results" is missing, jsonArray is null and this throws into the
                        // catch below, after the list was cleared; the dialog is still dismissed
                        // afterwards.
                        int count = jsonArray.length();
                        if (count == 0) {
                            // The adapter is set even when empty so the empty view and its new
                            // text show.
                            mListView.setAdapter(mAdapter);
                            
                            if (shouldSetEmptyV) {
                                setFilterSuccessEmptyView();
                            } else {
                                setSuccessEmptyView();
                            }
                            
                        } else {
                        	for (int i = 0; i < count; i++) {
							    JSONObject jsonObj = jsonArray.optJSONObject(i);
							    String childType = jsonObj.optJSONObject("child_info").optString("child_type");
							    // These two child types are never listed; loadMoreDatas skips the
							    // same types.
							    if ("applysystem".equals(childType) || "livecourse".equals(childType)) {
							    	continue;
							    }
							    mListDatas.add(jsonObj);
							}
                        	mListView.setAdapter(mAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null response shows the network-error text; with a non-null response the
                    // empty text is chosen above from shouldSetEmptyV.
                    setFailedEmptyView();
                }
                mDialog.dismiss();
            }
        };
        
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mPullToRefreshList.onRefreshComplete();
                setFailedEmptyView();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        
        // Example: mLastDays 7, mExpired 0, mMine 2 and types ["course","notice"] give this path
        // plus "&last_days=7&expired=0&child_content_type=course&child_content_type=notice".
        String urlString = "notification/task/new/?content_type=plan&order=-start_time";
        if (mLastDays != 0 && mLastDays != 100) {
            urlString = urlString + "&last_days=" + mLastDays;
        }
        
        if (mExpired < 2) {
            urlString = urlString + "&expired=" + mExpired;
        }

        if (mMine < 2) {
            urlString = urlString + "&only_mine=" + mMine;
        }
        
        try {
            // A non-string entry throws here and stops the loop, keeping only the types added
            // before it.
            for (int i = 0; i < mContentArray.length(); i++) {
                urlString = urlString + "&child_content_type=" + mContentArray.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + urlString, 180000, true, success, error);
    }

	private void setSuccessEmptyView() {
		// The string resource is parsed as HTML, so markup in it renders as formatted text.
		mEmptyViewDes.setText(    
				Html.fromHtml(getString(ralrano.core.R.string.super_record_not_data)));
	}

	private void setFilterSuccessEmptyView() {
        mEmptyViewDes.setText(ralrano.core.R.string.super_fiter_record_faild);
    }
	
	private void setFailedEmptyView() {
		mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
	}
	
	/**
	 * Appends the page named by mNextUrl to the current list; mNextUrl is a complete URL, used
	 * without the host prefix.
	 */
	private void loadMoreDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JSONArray jsonArray = response.optJSONArray("results");
				// Updated before the rows are appended, so the next scroll to the end follows the
				// newly returned page link.
				mNextUrl = response.optString("next");
				// An empty page appends nothing, but the flag and footer are still reset below.
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.optJSONObject(i);
						String childType = jsonObj.optJSONObject("child_info").optString("child_type");
						if ("applysystem".equals(childType) || "livecourse".equals(childType)) {
					    	continue;
					    }
						mListDatas.add(jsonObj);
					}
					// The adapter was built on the same mListDatas instance, so a change
					// notification is enough to show the appended rows.
					mAdapter.notifyDataSetChanged();
				}

				mIsLoading = false; // Loading complete
				mMoreView.setVisibility(View.GONE);
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false; // Loading complete
				mMoreView.setVisibility(View.GONE);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};

		mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // A refresh requested while away is done once here: the pull header and paging state are
        // reset, then the list reloads without the wait dialog.
        if (mShouldRefresh) {
            mShouldRefresh = false;
            mPullToRefreshList.onRefreshComplete();
            mIsLoading = false; // Loading complete
            mMoreView.setVisibility(View.GONE);
            getRecordDatas(false, false);
        }
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Missing extras fall back to last_days 0 (parameter omitted), expired 0 and only_mine 1,
        // which, unlike the field defaults of 2, are both sent.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == RECORD_FILTER) {
            
            mLastDays = data.getIntExtra("last_days", 0);
            mExpired = data.getIntExtra("expired", 0);
            mMine = data.getIntExtra("only_mine", 1);
            String jsString = data.getStringExtra("child_content_type");
            // Starts empty, so a blank extra or a JSON parse failure clears any earlier type
            // filter.
            mContentArray = new JSONArray();
            if (!TextUtils.isEmpty(jsString)) {
                mContentArray = new JSONArray();
                try {
                    mContentArray = new JSONArray(jsString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            // Shows the wait dialog, and uses the filter-specific text if the filtered result is
            // empty.
            getRecordDatas(true, true);
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onClick(View v) {
		// Ignores rapid repeat taps so the same page is not opened twice.
		if (GKUtils.isFastDoubleClick()) {
        	return;
        }
		if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }

		if (v == mSearchIcon) {
			Intent intent = new Intent(getActivity(), SuperRecordSearchPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mChoseView) {
			Intent intent = new Intent(getActivity(), SuperRecordFilterPager.class);
			intent.putExtra("last_days", mLastDays);
            intent.putExtra("expired", mExpired);
            intent.putExtra("only_mine", mMine);
            // The type list is passed only when there is one; otherwise the filter page gets no
            // child_content_type extra.
            if (mContentArray.length() > 0) {
                intent.putExtra("child_content_type", mContentArray.toString());
            }
			// Started from the fragment so its own onActivityResult receives the RECORD_FILTER
			// result.
			startActivityForResult(intent, RECORD_FILTER);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}

	@Override
	public void onTaskRefresh() {
		// Only marks the list as stale; the reload waits for onResume.
		mShouldRefresh = true;
	}
	
}
