/*
 * Shows a pull-to-refresh, paged list of JSON records fetched from the server and lets the user
 * pick up to three of them, as one screen of a multi-screen flow whose host activity implements
 * SendQuestionCallback. The first page loads when the view is created and again on each pull,
 * replacing mListDatas. Scrolling to the end while idle follows the stored next URL and appends.
 * Both load paths share mIsLoading and the footer view, so only one append runs at a time. Picks
 * are kept in mSelectedMavens, which the host reads through getSelectedMavens.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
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
import com.ralrano.adapters.MPSMavenListAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSSendQuestionFragment3 extends Fragment implements View.OnClickListener,
    PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener {

  public static final String TAG = MPSSendQuestionFragment3.class.getSimpleName();

  /**
   * Created in initViews with this class's TAG; the wait dialog's cancel handler calls
   * cancelRequest on it.
   */
  private VolleyRequestHelper mRequestHelper;
  private MPSWaitDialog mDialog;
  private TextView mTitleLeftBtn;
  private TextView mTitleRightBtn;
  private PullToRefreshListView mMavenRefreshList;
  private ListView mMavenList;
  /**
   * Backing list handed to the adapter by reference, so rows change by clearing or adding here and
   * then calling notifyDataSetChanged.
   */
  private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
  /**
   * Records the user has picked, at most three; entries are matched by their "id" string, not by
   * identity.
   */
  private List<JSONObject> mSelectedMavens = new ArrayList<JSONObject>();
  private MPSMavenListAdapter mListAdapter;
  private MPSSendQuestionFragment1.SendQuestionCallback mSendCallback;

  /**
   * True from the moment a load-more request is sent until its success or error callback runs; it
   * blocks a second append.
   */
  private boolean mIsLoading;
  /**
   * Updated on every scroll callback and read when scrolling stops.
   */
  private boolean mLastItemVisible;
  /**
   * Read once from Preferences; decides whether the right title button moves on or submits.
   */
  private boolean mSelectOrgPermisson;
  private View mMoreView;
  /**
   * Next page URL from the last response; an empty string or the text "null" means there are no
   * more pages.
   */
  private String mNextUrl;

  /**
   * Fails fast with a ClassCastException naming the activity if it does not implement
   * SendQuestionCallback; every later call to the host goes through mSendCallback.
   */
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
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflated with a null parent, so the root does not take layout params from the container.
    return inflater.inflate(R.layout.v4_send_question_frg3, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // initViews reads views through getView(), which is set once onCreateView has returned, so it
    // must run here and before the first fetch that uses the dialog and adapter.
    initViews();
    getMavenListDatas(true);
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
    this.mSelectOrgPermisson = Preferences.getBoolean("ask_selectorg_permisson", false);
    // With the preference set, the button reads as next and is enabled; otherwise it reads as
    // submit and keeps the enabled state the layout gives it.
    if (this.mSelectOrgPermisson) {
      this.mTitleRightBtn.setText(ralrano.core.R.string.super_create_next);
      this.mTitleRightBtn.setEnabled(true);
    } else {
      this.mTitleRightBtn.setText(ralrano.core.R.string.mps_qa_input_submit);
    }
    mMavenRefreshList = (PullToRefreshListView) this.getView().findViewById(R.id.maven_list_view);
    mMavenList = mMavenRefreshList.getRefreshableView();
    mMavenRefreshList.setOnRefreshListener(this);
    mMavenRefreshList.setOnScrollListener(this);
    mTitleLeftBtn.setOnClickListener(this);
    mTitleRightBtn.setOnClickListener(this);

    // The footer is added before setAdapter and marked not selectable, so it takes no item clicks;
    // it stays hidden until a load-more starts.
    mMoreView = LayoutInflater.from(this.getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
    mMoreView.setVisibility(View.GONE);
    mMavenList.addFooterView(mMoreView, null, false);
    mListAdapter = new MPSMavenListAdapter(this.getActivity(), mListDatas);
    mMavenList.setAdapter(mListAdapter);
    mMavenList.setFooterDividersEnabled(true);
    mMavenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mSendCallback != null) {
          // Asking the parent for the item lets the list's wrapped adapter account for header
          // rows, so position maps to the right record.
          JSONObject jsonObj = (JSONObject)parent.getItemAtPosition(position);
          if (jsonObj != null) {
            try {
              String mavenId = jsonObj.optString("id");
              // 最多只能选择三个
              if (!mListAdapter.isSelectedAtPosition(mavenId) && mSelectedMavens.size() >= 3) {
                GeneralTools.showToast(getActivity(), ralrano.core.R.string.mps_qa_selete_max_master);
              } else {
                // After clickPosition, the adapter's own selection state is read back and
                // mSelectedMavens is made to match it. Example: with three picked, tapping a
                // fourth changes nothing and shows the toast; tapping one of the three drops the
                // count to two.
                mListAdapter.clickPosition(mavenId);
                boolean isSelected = mListAdapter.isSelectedAtPosition(mavenId);
                if (isSelected) {
                  mSelectedMavens.add(jsonObj);
                } else {
                  // Removal matches by id, so it still works after a refresh replaces the list
                  // objects.
                  for (int i = mSelectedMavens.size() - 1; i >= 0; i--) {
                    // Walking backward keeps indices valid while removing every entry with that
                    // id.
                    if (mavenId.equals(mSelectedMavens.get(i).optString("id"))) {
                      mSelectedMavens.remove(i);
                    }
                  }
                }
              }
            } catch (Exception e) {
              // Any exception in the toggle is printed and the click is otherwise ignored.
              e.printStackTrace();
            }
          }
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    // Taps in quick succession are dropped. Left goes back to screen 1; right goes to screen 3
    // when the preference allows it, else asks the host to submit.
    if (!GKUtils.isFastDoubleClick()) {
      if (v == this.mTitleLeftBtn) {
        if (mSendCallback != null) {
          mSendCallback.onFragmentSwitch(1);
        }
      } else if (v == this.mTitleRightBtn) {
        if (this.mSelectOrgPermisson) {
          if (mSendCallback != null) {
            mSendCallback.onFragmentSwitch(3);
          }
        } else {
          if (mSendCallback != null) {
            mSendCallback.submitQuestionOrReply();
          }
        }
      }
    }
  }

  /**
   * Returns the live list, not a copy, so the caller sees later picks and removals.
   */
  public List<JSONObject> getSelectedMavens() {
    return this.mSelectedMavens;
  }

  /**
   * Loads the first page and replaces all rows; showDialog is true on the initial load and false
   * on pull-to-refresh, where the pull header shows progress instead.
   */
  private void getMavenListDatas(boolean showDialog) {
    if (showDialog) {
      this.mDialog.show();
    }

    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        // Dismiss and onRefreshComplete run on every response, whether or not the dialog was shown
        // or a pull was in progress.
        mDialog.dismiss();
        mMavenRefreshList.onRefreshComplete();

        if (response != null) {
          mNextUrl = response.optString("next");
          JSONArray jsonArr = response.optJSONArray("results");
          // Old rows are cleared only when a response body exists; selections in mSelectedMavens
          // survive the refresh.
          mListDatas.clear();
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
        mDialog.dismiss();
        mMavenRefreshList.onRefreshComplete();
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

    String url = AppConfig.getHostV2() + "social/plane/subject/?count=20";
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
        // Unlike the first-page load, this neither clears rows nor touches the dialog or the pull
        // header.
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

    mMavenRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    getMavenListDatas(false);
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
          // Reaching the end with no more pages and no load running hides the footer.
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
