/*
 * Shows a pull-to-refresh, paged list of JSON records fetched from the server and lets the user
 * pick any number of them before the host activity, a SendQuestionCallback, submits. The first
 * page loads when the view is created and on each pull, replacing mListDatas. Scrolling to the end
 * while idle follows the stored next URL and appends, with mIsLoading and the footer shared by
 * both paths. mMavenExisted is read from the host in onCreate and can be set later by
 * changeMavenStatus; it decides which screen the back button returns to. The submit button is
 * enabled only while mSelectedGroups is non-empty.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.MPSSendQuestionGroupAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSSendQuestionFragment4 extends Fragment implements View.OnClickListener,
    PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener {

  public static final String TAG = MPSSendQuestionFragment4.class.getSimpleName();

  private VolleyRequestHelper mRequestHelper;
  private MPSWaitDialog mDialog;
  private TextView mTitleLeftBtn;
  private TextView mTitleRightBtn;
  private PullToRefreshListView mGroupRefreshList;
  private ListView mGroupList;
  /**
   * Starts with transparent text; the first-page load gives it a dark colour when it gets no rows.
   */
  private TextView mEmptyView;
  private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
  /**
   * Picked records matched by their "id" string; there is no upper limit here, unlike the
   * three-item cap in MPSSendQuestionFragment3.
   */
  private List<JSONObject> mSelectedGroups = new ArrayList<JSONObject>();
  private MPSSendQuestionGroupAdapter mListAdapter;
  /**
   * Set from the host's isMavenExisted in onCreate or by changeMavenStatus; decides whether back
   * goes to screen 2 or screen 1.
   */
  private boolean mMavenExisted;
  private MPSSendQuestionFragment1.SendQuestionCallback mSendCallback;

  private boolean mIsLoading;
  private boolean mLastItemVisible;
  private View mMoreView;
  private String mNextUrl;

  @Override
  public void onAttach(Activity activity) {
    try {
      mSendCallback = (MPSSendQuestionFragment1.SendQuestionCallback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement SendQuestionCallback");
    }
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onAttach runs before onCreate, so mSendCallback is already set here when the host implements
    // the interface.
    if (mSendCallback != null) {
      this.mMavenExisted = mSendCallback.isMavenExisted();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.v4_send_question_frg4, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews();
    getGroupListDatas(true);
  }

  protected void initViews() {
    this.mRequestHelper = AppConfig.getRequestHelper(TAG);
    this.mDialog = new MPSWaitDialog(this.getActivity(), ralrano.core.R.string.aq_wait_msg, true,
        new MPSWaitDialog.OnDialogCancelListener() {

      @Override
      public void onCancel() {
        mRequestHelper.cancelRequest();
      }
    });

    mTitleLeftBtn = (TextView) this.getView().findViewById(R.id.titlebar_left_btn);
    mTitleRightBtn = (TextView) this.getView().findViewById(R.id.titlebar_right_btn);
    mGroupRefreshList = (PullToRefreshListView) this.getView().findViewById(R.id.maven_list_view);
    mGroupList = mGroupRefreshList.getRefreshableView();
    // The empty view is built in code and attached with setEmptyView; the load callbacks change
    // only its text colour.
    this.mEmptyView = new TextView(this.getActivity());
    this.mEmptyView.setText("\u672a\u83b7\u53d6\u5230\u5206\u7ec4\u6570\u636e\uff0c\u65e0\u6cd5\u63d0\u4ea4\u95ee\u9898\uff01");
    this.mEmptyView.setGravity(Gravity.CENTER);
    this.mEmptyView.setTextColor(Color.TRANSPARENT);
    mGroupList.setEmptyView(mEmptyView);
    mGroupRefreshList.setOnRefreshListener(this);
    mGroupRefreshList.setOnScrollListener(this);
    mTitleLeftBtn.setOnClickListener(this);
    mTitleRightBtn.setOnClickListener(this);

    mMoreView = LayoutInflater.from(this.getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
    mMoreView.setVisibility(View.GONE);
    // Added before setAdapter and marked not selectable, so the footer takes no item clicks; it
    // stays hidden until a load-more starts.
    mGroupList.addFooterView(mMoreView, null, false);
    mListAdapter = new MPSSendQuestionGroupAdapter(this.getActivity(), mListDatas);
    mGroupList.setAdapter(mListAdapter);
    mGroupList.setFooterDividersEnabled(true);
    mGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mSendCallback != null) {
          // Asking the parent for the item lets the list's wrapped adapter account for header
          // rows, so position maps to the right record.
          JSONObject jsonObj = (JSONObject)parent.getItemAtPosition(position);
          if (jsonObj != null) {
            try {
              String groupId = jsonObj.optString("id");
              // The adapter toggles the selection by id. The list below mirrors that toggle and
              // also removes by id.
              mListAdapter.clickPosition(groupId);
              boolean isSelected = mListAdapter.isSelectedAtPosition(groupId);
              if (isSelected) {
                mSelectedGroups.add(jsonObj);
              } else {
                // Walking backward keeps indices valid while removing every entry with that id.
                for (int i = mSelectedGroups.size() - 1; i >= 0; i--) {
                  if (groupId.equals(mSelectedGroups.get(i).optString("id"))) {
                    mSelectedGroups.remove(i);
                  }
                }
              }
              // Example: picking one record enables the button; deselecting it again brings the
              // size to 0 and disables it.
              mTitleRightBtn.setEnabled(mSelectedGroups != null && mSelectedGroups.size() > 0);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    // Taps in quick succession are dropped. Left returns to screen 2 if mMavenExisted is set, else
    // to screen 1; right asks the host to submit.
    if (!GKUtils.isFastDoubleClick()) {
      if (v == this.mTitleLeftBtn) {
        if (this.mMavenExisted) {
          if (mSendCallback != null) {
            mSendCallback.onFragmentSwitch(2);
          }
        } else {
          if (mSendCallback != null) {
            mSendCallback.onFragmentSwitch(1);
          }
        }
      } else if (v == this.mTitleRightBtn) {
        if (mSendCallback != null) {
          mSendCallback.submitQuestionOrReply();
        }
      }
    }
  }

  /**
   * Returns the live list, not a copy, so the caller sees later picks and removals.
   */
  public List<JSONObject> getSelectedGroups() {
    return this.mSelectedGroups;
  }

  /**
   * Sets mMavenExisted so that later back taps switch to screen 2 instead of screen 1.
   */
  public void changeMavenStatus() {
    this.mMavenExisted = true;
  }

  /**
   * Loads the first page and replaces all rows; showDialog is true on the initial load and false
   * on pull-to-refresh, where the pull header shows progress.
   */
  private void getGroupListDatas(boolean showDialog) {
    if (showDialog) {
      this.mDialog.show();
    }

    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        mDialog.dismiss();
        mGroupRefreshList.onRefreshComplete();

        // A missing body or an empty results array both tint the empty view; a non-empty page
        // leaves its colour unchanged.
        if (response != null) {
          mNextUrl = response.optString("next");
          JSONArray jsonArr = response.optJSONArray("results");
          // Old rows are cleared only when a body exists; selections in mSelectedGroups survive
          // the refresh.
          mListDatas.clear();
          if (jsonArr != null && jsonArr.length() > 0) {
            for (int i = 0; i < jsonArr.length(); i++) {
              mListDatas.add(jsonArr.optJSONObject(i));
            }
          } else {
            mEmptyView.setTextColor(Color.parseColor("#333333"));
          }
        } else {
          mEmptyView.setTextColor(Color.parseColor("#333333"));
        }
        // Here the adapter is notified even when the body is null.
        mListAdapter.notifyDataSetChanged();
        mIsLoading = false;
        mMoreView.setVisibility(View.GONE);
      }
    };
    Response.ErrorListener error = new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        mDialog.dismiss();
        mGroupRefreshList.onRefreshComplete();
        mIsLoading = false;
        mMoreView.setVisibility(View.GONE);
        // 401expired token
        if (null != error && null != error.networkResponse) {
          int statusCode = error.networkResponse.statusCode;
          // Both 401 and 403 raise the shared expired-session alert; other failures only reset the
          // loading state.
          if (statusCode == 401 || statusCode == 403) {
            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
          }
        }
      }
    };

    String url = "";
    // the base package asks for social groups only
    if (AppConfig.getPackage().equals(AppConfig.PKG_BASE)) {
      url = AppConfig.getHost() + "user/groupex/user/?social=1&count=20";
    } else {
      url = AppConfig.getHost() + "user/groupex/user/?count=20";
    }
    this.mRequestHelper.getJSONObject4Get(url, 180000, true,
        success, error);
  }

  /**
   * Appends the page at mNextUrl; onScrollStateChanged calls it only after checking that the URL
   * is neither empty nor "null" and after setting mIsLoading.
   */
  private void loadMoreDatas() {
    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        // Unlike the first-page load, this neither clears rows nor touches the dialog, the pull
        // header or the empty view.
        if (response != null) {
          mNextUrl = response.optString("next");
          JSONArray jsonArr = response.optJSONArray("results");
          if (jsonArr != null && jsonArr.length() > 0) {
            for (int i = 0; i < jsonArr.length(); i++) {
              mListDatas.add(jsonArr.optJSONObject(i));
            }
          }
          mListAdapter.notifyDataSetChanged();
        }

        mIsLoading = false;
        mMoreView.setVisibility(View.GONE);
      }
    };

    Response.ErrorListener error = new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        mIsLoading = false;
        mMoreView.setVisibility(View.GONE);
        // 401expired token
        if (null != error && null != error.networkResponse) {
          int statusCode = error.networkResponse.statusCode;
          if (statusCode == 401 || statusCode == 403) {
            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
          }
        }
      }
    };

    this.mRequestHelper.getJSONObject4Get(mNextUrl, 180000,
        true, success, error);
  }

  @Override
  public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    // The label is the current date and time in abbreviated form, set before the reload starts.
    String label = DateUtils.formatDateTime(this.getActivity(), System.currentTimeMillis(),
        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

    mGroupRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    getGroupListDatas(false);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Only the idle state is handled, so the end-of-list check runs when scrolling settles rather
    // than on every scroll frame.
    switch (scrollState) {
    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
      if (mLastItemVisible) {
        boolean hasMore = false;
        // optString yields an empty string for a missing key and the text "null" for a JSON null,
        // so both count as no further page.
        if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
          hasMore = true;
        }
        if (hasMore && !mIsLoading) {
          // mIsLoading is set before the request so idle events that arrive while it runs do not
          // start another.
          mIsLoading = true;
          mMoreView.setVisibility(View.VISIBLE);
          loadMoreDatas();
        } else if (!mIsLoading) {
          mIsLoading = false;
          mMoreView.setVisibility(View.GONE);
        }
      }
      break;
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Example: firstVisibleItem 12, visibleItemCount 9 and totalItemCount 21 give 21 >= 21, so the
    // last row is on screen (the footer counts toward the total); an empty list gives false.
    mLastItemVisible = (totalItemCount > 0)
        && (firstVisibleItem + visibleItemCount >= totalItemCount);
  }
}
