/*
 * Runs the app's main screen, a row of tab views paired index for index with fragments in a view
 * pager, with the set and order of tabs chosen by the build's package. onCreate reads the launch
 * flags, removes any fragments the fragment manager already holds, builds the tabs and starts side
 * work: a network-state service, push setup, a daily alarm, an upgrade check and a login report
 * for one package. Tab clicks and pager scrolls keep tab alpha and page alpha in step through the
 * shared mTabIndicators and mTabs lists. Every resume polls for certificate notices.
 * onActivityResult drives a photo crop, upload and profile update chain.
 */
package com.ralrano.model.main;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.helper.FragmentViewPagerAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSQAPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.receivers.AlarmsReceiver;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.DynamicTabView;
import com.ralrano.views.NoScrollViewPager;
import com.ralrano.views.SettingUserView;
import com.tencent.bugly.beta.Beta;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for every tab view and as the TabActionListener whose callbacks
 * draw the task count badge and the tool, find and news dots.
 */
public class MPSMainPager extends BaseActivity implements View.OnClickListener, TabActionListener {

    public static final String TAG = MPSMainPager.class.getSimpleName();
    /**
     * Boolean intent extras read in onCreate. OPEN_HISTORY puts the history fragment in the task
     * tab's slot in most branches. Both OPEN_HISTORY and OPEN_TASK select that slot at start.
     * OPEN_ZHILIAO also starts MPSQAPager on top of this screen.
     */
    public static final String OPEN_HISTORY = "open_history_flag";
    public static final String OPEN_TASK = "open_task_flag";
    public static final String OPEN_ZHILIAO = "open_zhiliao_flag";

    /**
     * Static, so it outlives a single activity instance. initViews adds this activity and
     * onDestroy removes every listener.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnThemeChangeListener.class);
    /**
     * Static list that onDestroy clears; this class never adds to it.
     */
    public static List<String> mHasSubmitCommentNoticeIds = new ArrayList<String>();
    /**
     * Pages of the pager. Entry i must be the page for tab view i in mTabIndicators, because
     * clicks, scroll fades and indexOf lookups use one index for both lists.
     */
    private List<Fragment> mTabs = new ArrayList<Fragment>();
    /**
     * Tab views in their on-screen order, filled by the same branch that fills mTabs.
     */
    private List<DynamicTabView> mTabIndicators = new ArrayList<DynamicTabView>();
    private NoScrollViewPager mViewPager;
    private FragmentViewPagerAdapter mAdapter;
    private LinearLayout mTabsContainer;
    private DynamicTabView mTabFind;
    private DynamicTabView mTabMine;
    private DynamicTabView mTabOpen;
    private DynamicTabView mTabTask;
    private DynamicTabView mTabTool;
    private DynamicTabView mTabNews;
    private DynamicTabView mLenovoHome;
    private TabFindFragment mFindFragment;
    private TabMineFragment mMineFragment;
    private MPSTaskFragment mTaskFragment;
    private MPSHistoryFragment mHistoryFragment;
    private TabToolFragment mToolFragment;
    private MPSNewsFragment mNewsFragment;
    private TabOpenFragment mOpenFragment;
    private LenovoHomeFragment2 mLenovoHomeFragment;
    private LenovoMineFragment mLenovoMineFragment;
    /**
     * One badge per tab that can show a mark. The TabActionListener callbacks attach each badge to
     * its tab when it is needed.
     */
    private BadgeView mTaskBadge;
    private BadgeView mToolBadge;
    private BadgeView mFindBadge;
    private BadgeView mNewsBadge;
    /**
     * Wait dialog for the photo upload chain. Cancelling it calls cancelRequest on mRequestHelper.
     */
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;

    /**
     * Copied from the intent before initViews runs, because initViews reads them when it picks
     * fragments and the start tab.
     */
    boolean mShouldOpenHistory;
    boolean mShouldOpenTask;
    boolean mShouldOpenZhiliao;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_new_main_pager);
        mShouldOpenHistory = getIntent().getBooleanExtra(OPEN_HISTORY, false);
        mShouldOpenTask = getIntent().getBooleanExtra(OPEN_TASK, false);
        mShouldOpenZhiliao = getIntent().getBooleanExtra(OPEN_ZHILIAO, false);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        // Drops every fragment the manager already holds, such as ones restored with saved state,
        // so only the fresh instances built in initViews get paged. getFragments may return null,
        // hence the check. commitAllowingStateLoss lets the commit run even after state has been
        // saved.
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (null != fragments) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                tr.remove(fragment);
            }
        }
        tr.commitAllowingStateLoss();
        initViews();
        // Started after initViews, so the Q&A screen opens over a main screen that is already
        // built.
        if(mShouldOpenZhiliao){
            startActivity(new Intent(this, MPSQAPager.class));
        }

        // The login count report is sent only for this one package.
        if (AppConfig.getPackage().equals(AppConfig.KOOKO_PACKAGE)) {
            doKookoLoginNum();
        }

        // Asks the upgrade library to check for a newer version each time this screen is created.
        Beta.checkUpgrade(false, false);
    }

    /**
     * Builds the tab UI and starts the side work. It must run after setContentView, because it
     * looks up views, and after the launch flags are read.
     */
    private void initViews(){
        listeners.addListener(this);
        mTaskBadge = new BadgeView(this);
        mToolBadge = new BadgeView(this);
        mFindBadge = new BadgeView(this);
        mNewsBadge = new BadgeView(this);
        // Starts the network-state service here. The back-key confirm handler stops it before
        // finishing.
        startService(new Intent(this, NetStateService.class));
        GeneralTools.checkAPKVersion(this);
        GeneralTools.initPush(this);  //推送SDK初始化
        // Re-arms the daily alarm each time the screen is created.
        setAlarmData();
        mViewPager = (NoScrollViewPager) findViewById(R.id.tab_viewpager);
        mTabsContainer = (LinearLayout) findViewById(R.id.tab_container);
        mLenovoHome = (DynamicTabView) findViewById(R.id.tab_lenovo_view);
        mTabNews = (DynamicTabView) findViewById(R.id.tab_news_view);
        mTabTask = (DynamicTabView) findViewById(R.id.tab_task_view);
        mTabTool = (DynamicTabView) findViewById(R.id.tab_tool_view);
        mTabFind = (DynamicTabView) findViewById(R.id.tab_find_view);
        mTabMine = (DynamicTabView) findViewById(R.id.tab_mine_view);
        mTabOpen = (DynamicTabView) findViewById(R.id.tab_open_view);
        mTabNews.setOnClickListener(this);
        mTabTask.setOnClickListener(this);
        mTabTool.setOnClickListener(this);
        mTabFind.setOnClickListener(this);
        mTabMine.setOnClickListener(this);
        mTabOpen.setOnClickListener(this);
        mLenovoHome.setOnClickListener(this);
        // All nine fragments are created whatever the package. Only the ones a branch adds to
        // mTabs are ever paged; the rest stay unattached.
        mTaskFragment = (MPSTaskFragment) Fragment.instantiate(this, MPSTaskFragment.class.getCanonicalName());
        mHistoryFragment = (MPSHistoryFragment) Fragment.instantiate(this, MPSHistoryFragment.class.getCanonicalName());
        mToolFragment = (TabToolFragment) Fragment.instantiate(this, TabToolFragment.class.getCanonicalName());
        mFindFragment = (TabFindFragment) Fragment.instantiate(this, TabFindFragment.class.getCanonicalName());
        mMineFragment = (TabMineFragment) Fragment.instantiate(this, TabMineFragment.class.getCanonicalName());
        mNewsFragment = (MPSNewsFragment) Fragment.instantiate(this, MPSNewsFragment.class.getCanonicalName());
        mOpenFragment = (TabOpenFragment) Fragment.instantiate(this, TabOpenFragment.class.getCanonicalName());
        mLenovoHomeFragment = (LenovoHomeFragment2) Fragment.instantiate(this, LenovoHomeFragment2.class.getCanonicalName());
        mLenovoMineFragment = (LenovoMineFragment) Fragment.instantiate(this, LenovoMineFragment.class.getCanonicalName());
        // The layout declares every tab view. Clearing the container and adding back only the
        // chosen ones fixes which tabs appear and in what order.
        mTabsContainer.removeAllViews();
        // Each branch adds views to the container, the same views to mTabIndicators and fragments
        // to mTabs, in the same order. Keep all three aligned when editing a branch. Every branch
        // includes mTabTask, which the indexOf lookups below rely on.
        if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())){
            mTabsContainer.addView(mTabNews);
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabNews);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);
            mTabs.add(mNewsFragment);
            // The task tab's slot holds the history fragment when the screen was opened with
            // OPEN_HISTORY. changePageFragment swaps it back later.
            mTabs.add(mShouldOpenHistory?mHistoryFragment:mTaskFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
            mTabTask.updateTabText(getString(ralrano.core.R.string.menu_task));
        }else if(AppConfig.LENOVO_LOS_PACKAGE.equals(AppConfig.getPackage())){
            mTabsContainer.addView(mLenovoHome);
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mLenovoHome);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabMine);
            mTabs.add(mLenovoHomeFragment);
            // In this branch the task slot always holds the task fragment, even with OPEN_HISTORY.
            // The flag still selects that tab below.
            mTabs.add(mTaskFragment);
            mTabs.add(mLenovoMineFragment);
        }else if(AppConfig.CMATC_PACKAGE.equals(AppConfig.getPackage())){
            mTabsContainer.addView(mTabOpen);
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabOpen);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabMine);
            mTabs.add(mOpenFragment);
            mTabs.add(mShouldOpenHistory?mHistoryFragment:mTaskFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mMineFragment);
        }else if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())){
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);
            mTabs.add(mToolFragment);
            mTabs.add(mShouldOpenHistory?mHistoryFragment:mTaskFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
        }else if(AppConfig.PORTQHD_PACKAGE.equals(AppConfig.getPackage())) {
			mTabsContainer.addView(mTabTask);
			mTabsContainer.addView(mTabOpen);
			mTabsContainer.addView(mTabTool);
			mTabsContainer.addView(mTabFind);
			mTabsContainer.addView(mTabMine);
			mTabIndicators.add(mTabTask);
			mTabIndicators.add(mTabOpen);
			mTabIndicators.add(mTabTool);
			mTabIndicators.add(mTabFind);
			mTabIndicators.add(mTabMine);
			mTabs.add(mShouldOpenHistory?mHistoryFragment:mTaskFragment);
			mTabs.add(mOpenFragment);
			mTabs.add(mToolFragment);
			mTabs.add(mFindFragment);
			mTabs.add(mMineFragment);
			// Changes only the labels. The fragments in the slots stay the same.
			mTabOpen.updateTabText(getString(R.string.tab_book));
			mTabTask.updateTabText(getString(ralrano.core.R.string.menu_task));
        }else if(AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage())) {
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabOpen);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabOpen);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);
            mTabs.add(mShouldOpenHistory?mHistoryFragment:mTaskFragment);
            mTabs.add(mOpenFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
        }else if(AppConfig.MANULA_PACKAGE.equals(AppConfig.getPackage())) {
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabOpen);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabOpen);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);
            mTabs.add(mShouldOpenHistory?mHistoryFragment:mTaskFragment);
            mTabs.add(mOpenFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
        }else if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())){
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);
            mTabs.add(mToolFragment);
            mTabs.add(mShouldOpenHistory?mHistoryFragment:mTaskFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
        }else if(AppConfig.LZ_PACKAGE.equals(AppConfig.getPackage())){
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);
            mTabs.add(mShouldOpenHistory?mHistoryFragment:mTaskFragment);
            mTabs.add(mOpenFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
            mTabTool.updateTabText(getString(R.string.tab_lenovo));
        }else if(AppConfig.ZJ_PACKAGE.equals(AppConfig.getPackage())) {
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);
            mTabs.add(mShouldOpenHistory?mHistoryFragment:mTaskFragment);
            mTabs.add(mOpenFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
            mTabTool.updateTabText(getString(R.string.tab_lenovo));
        }else{
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);
            mTabs.add(mTaskFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
        }
        // Runs after the branch, so these labels override any that the branch set.
        if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
            mTabTask.updateTabText(getString(R.string.tab_remind));
        }else if(AppConfig.MANULA_PACKAGE.equals(AppConfig.getPackage())) {
            mTabTask.updateTabText(getString(R.string.tab_assign));
            mTabOpen.updateTabText(getString(R.string.tab_open_munula));
        }
        // Sets the first tab to full alpha. The other tabs keep whatever alpha they had at layout
        // until resetOtherTabs sets them to zero.
        mTabIndicators.get(0).updateTabAlpha(1);

        // Keeps every page within reach of any current page. With 5 tabs the limit is 4, so all
        // fragments stay created and the scroll and click handlers can set alpha on their views.
        mViewPager.setOffscreenPageLimit(mTabIndicators.size() - 1);
        mAdapter = new FragmentViewPagerAdapter(
                getSupportFragmentManager(), mViewPager,
                mTabs);
        // Cross-fades while the user scrolls. position is the left page and positionOffset runs
        // from 0 to 1 toward the next page. At position 1 with offset 0.3, tab and page 1 get
        // alpha 0.7 and tab and page 2 get 0.3.
        mAdapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {
            @Override
            public void onExtraPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The offset is 0 when the pager rests on a page, including the last one.
                // Requiring it to be above 0 therefore ensures position + 1 is a valid index.
                if (positionOffset > 0) {
                    DynamicTabView left = mTabIndicators.get(position);
                    DynamicTabView right = mTabIndicators.get(position + 1); //scroll direction is from left to right.
                    left.updateTabAlpha(1 - positionOffset);
                    right.updateTabAlpha(positionOffset);
                    Fragment leftFrg = mTabs.get(position);
                    Fragment rightFrg = mTabs.get(position + 1);
                    leftFrg.getView().setAlpha(1 - positionOffset);
                    rightFrg.getView().setAlpha(positionOffset);
                }
            }
        });

        // Clears every indicator, then highlights the task tab and jumps the pager to it.
        if (mShouldOpenTask || mShouldOpenHistory) {
            resetOtherTabs();
            int index = mTabIndicators.indexOf(mTabTask);
            mTabIndicators.get(index).updateTabAlpha(1);
            mViewPager.setCurrentItem(index);
        } else {
            mTabIndicators.get(0).updateTabAlpha(1);
        }
    }

    /**
     * Puts the task fragment or the history fragment into the task tab's slot through the adapter.
     * Any type other than "task" or "history" does nothing. onClick calls it with "task" when the
     * user returns to the task tab, so a history page opened at launch gives way to the task page.
     */
    public void changePageFragment(String type) {
        int index = mTabIndicators.indexOf(mTabTask);
        if ("task".equals(type)) {
            mAdapter.changePageFragment(index, mTaskFragment);
        } else if ("history".equals(type)) {
            mAdapter.changePageFragment(index, mHistoryFragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so each return to this screen polls for notices
        // again.
        checkApplyCertificate();
    	// Paired with JPushInterface.onPause in onPause.
    	JPushInterface.onResume(this);
    }
    /**
     * 检查证书
     */
    private void checkApplyCertificate()
    {
    	Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
		    	if(response!=null){
		    		GeneralTools.dazhi("证书-------"+response);
		    		if(response!=null)
					{
						// Expects a "results" array of objects holding "apply_name". The names are
						// joined, each with a leading space. Names A and B give "You have passed A
						// B.". A missing or empty array shows nothing and sends no follow-up.
						JSONArray array =response.optJSONArray("results");
						if( array != null && array.length()>0)
						{
							String msg="";
							for(int i=0; i<array.length(); i++)
							{
								msg=msg+" "+array.optJSONObject(i).optString("apply_name");
							}
							String message ="You have passed" + msg + ".";
	                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSMainPager.this);
	                        builder.setTitle("Congratulations!");
	                        builder.setMessage(message);
	                        builder.setOnPositiveClickListener("Got it.", new MPSAlertInterface.PositiveClickListener() {
	                            @Override
	                            public void onPositiveClick(Dialog dialog) {
	                                dialog.dismiss();
	                            }
	                        });
	                        builder.create().show();
	                        // The follow-up request goes out as soon as the dialog is shown, not
	                        // when the user dismisses it.
	                        upDateApplyCertificate();
						}
					}
		    	}
		    }
		};
		Response.ErrorListener error = new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	// Only HTTP 401 or 403 shows the expired-token alert. Errors with no network
		    	// response, such as timeouts, pass silently.
		    	if(error!=null&&error.networkResponse!=null){
			    	int code = error.networkResponse.statusCode;
			        if(code == 401||code == 403)
			        {
			        	LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMainPager.this);
			        }
		    	}
		    }
		};
		String httpUrl=AppConfig.getHost()+"certificate/notify/";
		// 180000 ms is a three-minute timeout, the same value every request in this class uses.
		mRequestHelper.getJSONObject4Get(httpUrl,180000,true, success, error);
    }
    /**
     * 告诉服务器删除掉 证书信息
     */
    private void upDateApplyCertificate()
    {
    	Response.Listener<String> success = new Response.Listener<String>() {
		    @Override
		    public void onResponse(String response) {
		    	if(response!=null)
		    	{
		    		GeneralTools.dazhi("证书上报-------"+response);
		    	}else
		    	{
		    		GeneralTools.dazhi("证书上报-------失败");
		    	}
		    }
		};
		Response.ErrorListener error = new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	if(error!=null&&error.networkResponse!=null){
		    		GeneralTools.dazhi("证书上报-------失败");
			    	int code = error.networkResponse.statusCode;
			        if(code == 401||code == 403)
			        {
			        	LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMainPager.this);
			        }
		    	}
		    }
		};
		String httpUrl=AppConfig.getHost()+"certificate/notify/";
		mRequestHelper.getString4Delete(httpUrl,180000,true, success, error);
    }

    @Override
    protected void onPause() {
        super.onPause();
    	JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listeners.removeAllListeners();
        mHasSubmitCommentNoticeIds.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key shows a confirm dialog. The event is consumed, so the default back
        // handling does not run. A repeat count of 0 ignores the auto-repeat events that
        // come while the key is held down.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.login_out_title);
            builder.setMessage(ralrano.core.R.string.login_out_message);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                    // Resets the application-wide guide flag and stops the network-state service
                    // started in initViews before the activity finishes.
                    MPSApplication.hasShowSuperGuide = false;
                    stopService(new Intent(MPSMainPager.this, NetStateService.class));
                    finish();
                }
            });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
            builder.create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the preference "my_alarm_id" as minutes since midnight and sets the hour and minute
     * from it: 1290 gives 21:30. When the preference is missing (-1), it uses 21:00 and stores 21
     * * 60 = 1260, so later runs read that value.
     */
    private void setAlarmData() {
        int seconds = Preferences.getInt("my_alarm_id", -1);
        int hour = 21;
        int min = 0;
        if (seconds != -1) {
            hour = seconds / 60;
            min = seconds % 60;
        } else {
            Preferences.putInt("my_alarm_id", 21 * 60);
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // If today's time has already passed, the alarm moves to tomorrow. At 22:10 with 21:00
        // stored, it fires at 21:00 the next day.
        if (c.getTimeInMillis() < System.currentTimeMillis()){
            c.add(Calendar.DATE, 1);
        }
        // Cancels any alarm already pending for this broadcast first. The cancel and the set must
        // build the same action, receiver, request code 0 and no extras (as AlarmsReceiver does
        // when it re-arms), so the PendingIntents match.
        removeAlarmManager(this);
        Intent intent = new Intent("com.galnotec.phone.lenovo.los.action.alarm.receiver").setClass(this, AlarmsReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // set schedules a single firing, and RTC_WAKEUP wakes the device for it. From API 19 the
        // system may deliver it inexactly.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }

    /**
     * Cancels by building a PendingIntent equal to the one setAlarmData uses: same action,
     * receiver class, request code and flags.
     */
    public void removeAlarmManager(Context ctx) {
        Intent intent = new Intent("com.galnotec.phone.lenovo.los.action.alarm.receiver").setClass(this, AlarmsReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

    /**
     * Responds only to views in mTabIndicators, and does nothing when the clicked tab is already
     * current.
     */
    @Override
    public void onClick(View v) {
        if (null != v && mTabIndicators.contains(v)) {
            int index = mTabIndicators.indexOf(v);
            if (index != mViewPager.getCurrentItem()) {
                resetOtherTabs();
                mTabIndicators.get(index).updateTabAlpha(1);
                // Restores full alpha on the target page, which an earlier scroll fade may have
                // left partly transparent.
                mTabs.get(index).getView().setAlpha(1);
                // false switches pages without the scroll animation, so the scroll fade callback
                // does not run for this change.
                mViewPager.setCurrentItem(index, false);
                // Because the index check above passed, this happens only when arriving from
                // another tab.
                if (v == mTabTask) changePageFragment("task");
            }
        }
    }

    /**
     * Sets every tab, including the current one, to alpha 0. Callers then raise the chosen tab to
     * 1.
     */
    private void resetOtherTabs() {
        for (int i = 0; i < mTabIndicators.size(); i++) {
            mTabIndicators.get(i).updateTabAlpha(0);
        }
    }

    /**
     * Shows the count and pins the badge so its centre sits at the icon's right edge. A tab 120 px
     * wide with a 48 px icon and an 8 px radius gives (120 - 48) / 2 - 8 = 28 px from the right.
     * The widths are read at call time, so the result depends on the tab having been laid out.
     */
    @Override
    public void onTabTaskCountChanged(int count) {
        mTaskBadge.setBadgeCount(count);
        int tabWidth = mTabTask.getWidth();
        int iconWidth = mTabTask.getIconWidth();
        int radius = mTaskBadge.getBadgeRadius();
        int topPxMargin = (int) 2;
        int rightPxMargin = (int) ((tabWidth - iconWidth) / 2.0f - radius);
        mTaskBadge.setBadgePxMargin(0, topPxMargin, rightPxMargin, 0);
        mTaskBadge.setTargetView(mTabTask);
    }

    @Override
    public void onTabToolStatusChanged(boolean status) {
        // For this package the tool badge is hidden whatever the status.
        if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())){
            mToolBadge.setVisibility(View.GONE);
        }else if (!status) {
            mToolBadge.setVisibility(View.GONE);
        } else {
            mToolBadge.setBadgeDot(BadgeView.DotType.SMALL);
            int tabWidth = mTabTool.getWidth();
            int iconWidth = mTabTool.getIconWidth();
            int radius = mTaskBadge.getBadgeRadius();
            // The dot badges sit 10 px from the top, while the count badge uses 2 px.
            int topPxMargin = (int) 10;
            int rightPxMargin = (int) ((tabWidth - iconWidth) / 2.0f - radius);
            mToolBadge.setBadgePxMargin(0, topPxMargin, rightPxMargin, 0);
            mToolBadge.setTargetView(mTabTool);
        }
    }

    @Override
    public void onTabFindStatusChanged(boolean status) {
        if (!status) {
            mFindBadge.setVisibility(View.GONE);
        } else {
            mFindBadge.setBadgeDot(BadgeView.DotType.SMALL);
            int tabWidth = mTabFind.getWidth();
            int iconWidth = mTabFind.getIconWidth();
            int radius = mTaskBadge.getBadgeRadius();
            int topPxMargin = (int) 10;
            int rightPxMargin = (int) ((tabWidth - iconWidth) / 2.0f - radius);
            mFindBadge.setBadgePxMargin(0, topPxMargin, rightPxMargin, 0);
            mFindBadge.setTargetView(mTabFind);
        }
    }

    @Override
    public void onTabNewsStatusChanged(boolean status) {
        if (!status) {
            mNewsBadge.setVisibility(View.GONE);
        } else {
            mNewsBadge.setBadgeDot(BadgeView.DotType.SMALL);
            int tabWidth = mTabNews.getWidth();
            int iconWidth = mTabNews.getIconWidth();
            int radius = mNewsBadge.getBadgeRadius();
            int topPxMargin = (int) 10;
            int rightPxMargin = (int) ((tabWidth - iconWidth) / 2.0f - radius);
            mNewsBadge.setBadgePxMargin(0, topPxMargin, rightPxMargin, 0);
            mNewsBadge.setTargetView(mTabNews);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 1 both start a crop with request code 2. Code 0 crops the URI held
        // by SettingUserView and code 1 crops the returned data URI. Code 2 takes the cropped
        // bitmap from the "data" extra. Any other code goes to the superclass.
        switch (requestCode) {
            case 0:
                if (null != SettingUserView.getPhotoUri()) {
                    GeneralTools.cropSystem(SettingUserView.getPhotoUri(), 2, MPSMainPager.this);
                }
                break;
            case 1:
                if (data != null) {
                    GeneralTools.cropSystem(data.getData(), 2, MPSMainPager.this);
                }
                break;
            case 2:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        // A relative path under the package name, passed as given to
                        // saveBitmap2JPEG.
                        String savePath = "Android/data/" + AppConfig.getPackage() + "/files/img/";
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        // The file name is the local time as 14 digits (yyyyMMddHHmmss) plus
                        // ".jpg".
                        String picName = dateFormat.format(System.currentTimeMillis()) + ".jpg";
                        String headImg = GeneralTools.saveBitmap2JPEG(photo, savePath, picName);
                        // Uploads only when saving produced a non-empty path.
                        if(!GeneralTools.isEmpty(headImg)) uploadHeadImg(headImg);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * A three-step chain: fetch an upload token from util/uptoken/, upload the file with it, then
     * hand the resulting URL to submitHeadImg. The dialog shown here is dismissed on each failure
     * path, or by submitHeadImg once the chain finishes.
     */
    private void uploadHeadImg(final String localHeadPath) {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response without a "detail" object counts as a failed token fetch.
                if (null != response && null != response.optJSONObject("detail")) {
                    String token = response.optJSONObject("detail").optString("token");
                    // The key is the MD5 of the user's token plus the file extension taken from
                    // the last dot, for example the hash followed by ".jpg". The same user
                    // therefore always gets the same key.
                    String keyName = EncryptUtil.getMD5String(AppConfig.getToken()) + localHeadPath.substring(localHeadPath.lastIndexOf("."));
                    QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
                    uploadHelper.upload(localHeadPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(int percent) {
                        }

                        @Override
                        public void onError() {
                            mDialog.dismiss();
                            Toast.makeText(MPSMainPager.this, ralrano.core.R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled() {
                            mDialog.dismiss();
                            Toast.makeText(MPSMainPager.this, ralrano.core.R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCompletion(String refUrl) {
                            // An empty URL after completion is treated as a failed upload.
                            if (!GeneralTools.isEmpty(refUrl)) {
                                submitHeadImg(refUrl);
                            } else {
                                mDialog.dismiss();
                                Toast.makeText(MPSMainPager.this, ralrano.core.R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    mDialog.dismiss();
                    GeneralTools.showToast(MPSMainPager.this, ralrano.core.R.string.super_get_upload_failed);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                GeneralTools.showToast(MPSMainPager.this, ralrano.core.R.string.super_get_upload_failed);
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", 180000, true, success, error);
    }

    /**
     * Saves the uploaded URL as the user's "icon" with getJSONObject4Put, using the ue_id from
     * preferences in the path. On success it stores the returned icon under "icon" and notifies
     * the head listeners of both mine fragments, each only if one is registered. On error it only
     * dismisses the dialog and shows no message.
     */
    private void submitHeadImg(String headUrl) {
        String ue_id = Preferences.getString("ue_id", "");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("icon", headUrl);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (null != response) {
                    String head = response.optString("icon");
                    Preferences.putString("icon", head);
                    OnHeadChangeListener listener = (OnHeadChangeListener) TabMineFragment.listeners.getListener();
                    if(listener != null) listener.onHeadChanged(head);
                    OnHeadChangeListener listener1 = (OnHeadChangeListener) TabMineCRTCFragment.listeners.getListener();
                    if(listener1 != null) listener1.onHeadChanged(head);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
            }
        };
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "user/userex/" + ue_id + "/", params, 180000, true, success, error);
    }

    /**
     * Reports a login record. onCreate calls it only for one package. Success is only logged; 401
     * or 403 shows the expired-token alert.
     */
    private void doKookoLoginNum(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                GeneralTools.dazhi("库克部落统计--->" + response.toString());
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMainPager.this);
                    }
                }
            }
        };

        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "active-users/detail_login_record/",
                180000, true, success, error);
    }
}
