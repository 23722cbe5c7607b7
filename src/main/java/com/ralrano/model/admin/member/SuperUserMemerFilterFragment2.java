/*
 * Keeps the selection state of a tree of organisation levels for a member filter page and turns it
 * into a list of organisation ids or a short summary for the host activity. The public add and
 * change methods fill shared maps: each id's check status, virtual flag and name, the
 * parent-to-children links, and the top-level ids. Each level opened gets its own fragment in
 * mFragments and a tab label in mFilterTabLayout. Tapping an earlier tab removes the later tabs
 * and switches back to that level's fragment. The title buttons either discard the selection after
 * a confirm dialog or pass the result to whichever host activity type is running.
 */
package com.ralrano.model.admin.member;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.autotask.SuperUserConditionsFilterPager;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class SuperUserMemerFilterFragment2 extends Fragment implements View.OnClickListener {
	public static final String TAG = SuperUserMemerFilterFragment2.class.getSimpleName(); 
	/**
	 * These values are what mIdsStatus stores and what getLevelIdStatus returns; NORMAL is also
	 * the default for ids that have no entry.
	 */
	public interface IdStatus {
		/**
		 * 不勾选状态
		 */
		int NORMAL = 0;
		
		/**
		 * 半勾选状态
		 */
		int MIDDLE = 1;
		
		/**
		 * 勾选状态
		 */
		int SELECT = 2;
	}
	
	/**
	 * 筛选步骤
	 */
	private int mCurrentStepIndex;
	
	/**
	 * 是否在单选模式，默认是多选
	 */
	private boolean mSingleChoiceMode = false;
	
	/**
	 * Pages for the opened levels, in the order they were created; index 0 is the root page added
	 * in onViewCreated, and mCurrentStepIndex points into this list.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	
	/**
	 * Maps a parentId to that level's index in mFragments, so reopening a level reuses its
	 * fragment instead of creating a second one.
	 */
	private Map<String,Integer> mSaveFragments = new HashMap<String,Integer>();
	
	/**
	 * Id to IdStatus value; the "-100" entry holds the overall "all" state that
	 * getOrgFilterConditions, changeDefineLevelIdStatus and the right title button read.
	 */
	private Map<String,Integer> mIdsStatus = new HashMap<String,Integer>();
	
    /**
     * 父 层级Id和子层级Id
     */
    private Map<String,List<String>> mChildIds = new HashMap<String,List<String>>();
	
    /**
     * 层级的ID和对应的名称
     */
    private Map<String,String> mIdsName = new HashMap<String,String>();
	
    /**
     * 层级的虚拟状态
     */
    private Map<String,Integer> mVirtualStatus = new HashMap<String,Integer>();
	
    /**
     * 之前的已经选择ids
     */
	private ArrayList<String> mHasSelectLevelIds;
	
	private ImageView mTitleLeftBtn;
	
	private TextView mTitleRightBtn;
	
	/**
	 * Last id of the preselected path from the arguments, compared with mIdInSingleChoiceMode to
	 * tell whether the user kept the original choice.
	 */
	private String mSavedLevelId;
	
	private LinearLayout mFilterTabLayout;
	
	/**
	 * Top-level ids filled by addAllOrgIds; recycleAllFragments sets it to null, and addAllOrgIds
	 * creates it again on the next add.
	 */
	private JSONArray mAllOrgs = new JSONArray();
	
	/**
	 * 单选模式下的机构id
	 */
	private String mIdInSingleChoiceMode;
	
	/**
	 * 返回之前已经选择的组织结构名称
	 */
	private String mOrgNodeName;
	
	/**
	 * 计算某个层级Id下的下级不是虚拟的所有id
	 * @param orgs
	 * @param id
	 */
	private void calculateAllIdVirtual(JSONArray orgs,String id) {
		// Walks down through virtual levels: a child whose virtual flag is 0 is added, and any
		// other child is searched in turn. For example, root 1 is virtual with children 2 (flag 0)
		// and 3 (virtual, child 4 with flag 0), which yields [2, 4].
		try {
			List<String> subIds = getChildIdsByParentId(id);
			if(subIds != null && subIds.size() > 0) {
				for(String subId : subIds) {
					// The unboxing in getLevelIdVirtualStatus throws for an id never registered,
					// and the catch below then stops the walk with whatever ids were already
					// added.
					int subVirtual = getLevelIdVirtualStatus(subId);
					if(subVirtual == 0) {
						orgs.put(Integer.parseInt(subId));
					} else {
						calculateAllIdVirtual(orgs,subId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取最终筛选的所有机构
	 * @return
	 */
	public JSONArray getOrgFilterConditions() {
		JSONArray orgs = new JSONArray();
		try {
			if(mIdsStatus != null) {
				// If "-100" was never set, unboxing the null throws, and the catch returns an
				// empty array.
				int status = mIdsStatus.get("-100");
				// With everything selected, the top-level ids stand for the whole tree, and
				// virtual roots are replaced by their nearest ids whose flag is 0.
				if(status == IdStatus.SELECT) {
					if(mAllOrgs != null && mAllOrgs.length() > 0) {
						for(int i=0; i<mAllOrgs.length(); i++) {
							int rootId = mAllOrgs.optInt(i);
							int virtual = getLevelIdVirtualStatus(""+rootId);
							if(virtual == 0) {
								orgs.put(rootId);
							} else {
								calculateAllIdVirtual(orgs,""+rootId);
							}
						}
					}
				} else {
					// A set is used because an id can be reached both as a selected parent and as
					// a selected child; shouldDeleteIds collects parents whose only child was
					// reported in their place.
					Set<Integer> set = new HashSet<Integer>();
					List<Integer> shouldDeleteIds = new ArrayList<Integer>();
					for(Map.Entry<String,?> entry : mChildIds.entrySet()) {
						String parentId = entry.getKey();
						List<String> childIds = (List<String>) entry.getValue();
						int parentStatus = -1;
						int parentVirtual = -1;
						if(mIdsStatus.containsKey(parentId)) {
							parentStatus = mIdsStatus.get(parentId);
							parentVirtual = getLevelIdVirtualStatus(parentId);
						}
						// A selected, non-virtual parent stands for its whole subtree. For
						// example, parent 10 with children [11, 12] adds just 10, and the
						// children's own statuses are not checked.
						if(parentStatus == IdStatus.SELECT && parentVirtual == 0) {
							boolean singleChild = (childIds != null && childIds.size() == 1) ? true : false;
							// For a parent with exactly one child whose flag is 0, the child is
							// reported and the parent is queued for removal. For example, parent
							// 20 with the single child 21 gives 21; if 20 was also added as a
							// selected child of another entry, it is removed below. If that child
							// is virtual, nothing is added for this parent.
							if(singleChild) {
								String childId = childIds.get(0);
								int childVirtual = getLevelIdVirtualStatus(childId);
								if(childVirtual == 0) {
									set.add(Integer.parseInt(childId));
									// getParentIdByChildId returns the first map entry that lists
									// the child, which is this parent unless the child appears
									// under more than one parent.
									String childParentId = getParentIdByChildId(childId);
									if(childParentId != null) {
										shouldDeleteIds.add(Integer.parseInt(childParentId));
									}
								}
							} else {
								set.add(Integer.parseInt(parentId));
							}
						} else {
							// Parents that are not fully selected, virtual, or have no status
							// contribute only those of their children that are SELECT and have
							// flag 0.
							for(String childId : childIds) {
								int childStatus = -1;
								if(mIdsStatus.containsKey(childId)) {
									childStatus = mIdsStatus.get(childId);
								}
								int childVirtual = getLevelIdVirtualStatus(childId);
								if(childStatus == IdStatus.SELECT && childVirtual == 0) {
									set.add(Integer.parseInt(childId));
								}
							}
						}
					}
					
					// Removal happens after the whole scan, so a parent dropped here is gone no
					// matter which map entry added it.
					for(int i=0; i<shouldDeleteIds.size(); i++) {
						set.remove(shouldDeleteIds.get(i));
					}
					
					// The order comes from the HashSet, so the output order is not tied to tree
					// order.
					Iterator<Integer> iter = set.iterator();
					while(iter.hasNext()) {
						orgs.put(iter.next());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orgs;
	}
	
	public String getChoseOrgNames() {
		// Builds a summary of the resolved ids, for example names A and B give "A or B". An id
		// without a stored name appears as "null", and an exception leaves the names joined so
		// far.
		JSONArray orgs = getOrgFilterConditions();
		StringBuilder build = new StringBuilder();
		try {
			for(int i=0; i<orgs.length(); i++) {
				String name = getLevelIdName(""+orgs.get(i));
				if(i==0) {
					build.append(name);
				} else {
					build.append(" or "+name);
				}
			}
		} catch (Exception e) {
		}
		return build.toString();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			// In single-choice mode, the last element of org_select_ids becomes both the saved
			// level and the initial single choice; without that list both stay null.
			mSingleChoiceMode = args.getBoolean("is_single_choice_mode",false);
			mHasSelectLevelIds = args.getStringArrayList("org_select_ids");
			mOrgNodeName = args.getString("org_node_name", null);
			if(mHasSelectLevelIds != null && mHasSelectLevelIds.size()>0) {
				mSavedLevelId = mHasSelectLevelIds.get(mHasSelectLevelIds.size()-1);
				mIdInSingleChoiceMode = mSavedLevelId;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		return inflater.inflate(R.layout.v4_super_user_member_filter_frg2,
				null);
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
		// The root page is not put in mSaveFragments, so tab and level lookups that find no
		// parentId fall back to index 0.
		mFragments.add(new SuperUserMemberOrgFragment());
		mCurrentStepIndex = 0;
		// The Activity's fragment manager is used, not the child manager, so these pages are
		// siblings of this fragment inside the activity's container.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(R.id.create_orga_content_frame, mFragments.get(0));
		ft.commit();
	}

	public boolean isSingleChoiceMode() {
		return mSingleChoiceMode;
	}
	
	public ArrayList<String> getHasCheckedLevelId() {
		return mHasSelectLevelIds;
	}
	
	public void setCheckedIdInSingleChoiceMode(String id) {
		mIdInSingleChoiceMode = id;
	}
	
	/**
	 * Each fragment is removed in its own transaction; after this every map is empty and mAllOrgs
	 * is null until addAllOrgIds runs again.
	 */
	public void recycleAllFragments() {
		try {
			for(int i=0; i<mFragments.size(); i++) {
				Fragment fragment = mFragments.get(i);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
			mAllOrgs = null;
			mSaveFragments.clear();
			mChildIds.clear();
			mIdsStatus.clear();
			mIdsName.clear();
			mVirtualStatus.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void initViews() {
		mTitleLeftBtn = (ImageView) getView().findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
		mFilterTabLayout = (LinearLayout) getView().findViewById(R.id.user_filter_tab_layout);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		// The first tab gets a null parentId; no key in mSaveFragments matches it, so clicking it
		// returns to page 0.
		addLevelTabLabel(getActivity().getString(ralrano.core.R.string.super_user_organization),null);
	}
	
	/**
	 * 刷新层级标签的颜色，最后一个为当前层级
	 */
	private void changeTabLableStatus() {
		for(int i=0; i<mFilterTabLayout.getChildCount(); i++) {
			TextView child = (TextView) mFilterTabLayout.getChildAt(i);
			//判断是非是最后一个
			if(i == (mFilterTabLayout.getChildCount()-1)) {
				child.setTextColor(Color.parseColor("#ffffff"));
				child.setBackgroundResource(R.drawable.ic_v4_super_filter_tab_cur_bg);
			} else {
				//不是最后一个的是红字
				child.setTextColor(Color.parseColor("#e70834"));
				child.setBackgroundResource(R.drawable.ic_v4_super_filter_tab_bg);
			}
		}
	}
	
	/**
	 * 添加一个层级标签，点击时回到对应的层级
	 * @param orgName
	 * @param parentId
	 */
	public void addLevelTabLabel(String orgName,final String parentId) {
		final TextView tv = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.v4_super_user_member_filter_tab, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		tv.setText(orgName);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!GKUtils.isFastDoubleClick()) {
					try {
						//找到对应的Fragment 进行跳转
						int idx = (Integer) tv.getTag();
						int lastIdx = mFilterTabLayout.getChildCount()-1;
						if(idx != lastIdx) {
							// Removing from the end backwards keeps the lower indexes, and so the
							// tags of the remaining labels, unchanged.
							for(int i=lastIdx; i>idx; i--) {
								mFilterTabLayout.removeViewAt(i);
							}
							//当返回的时候，修改控件的颜色
							changeTabLableStatus();
							boolean isContain = mSaveFragments.containsKey(parentId);
							if(isContain) {
								int index = mSaveFragments.get(parentId);
								switchToFragment(index);
							} else {
								int index = 0;
								switchToFragment(index);
							}
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		mFilterTabLayout.addView(tv ,params);
		// The tag must be set after addView, because getChildCount then includes the new label.
		tv.setTag(mFilterTabLayout.getChildCount()-1);
		changeTabLableStatus();
	}
	
	public void addMoreOrgLevel(String parentId,int virtual) {
		// A level already opened is shown again with its old fragment and selection; otherwise a
		// new page gets the parentId and virtual flag as arguments and is appended at the next
		// index.
		boolean isContain = mSaveFragments.containsKey(parentId);
		if(isContain) {
			int index = mSaveFragments.get(parentId);
			switchToFragment(index);
		} else {
			SuperUserMemberOrgFragment fragment = new SuperUserMemberOrgFragment();
			Bundle args = new Bundle();
			args.putString("parentId", parentId);
			args.putInt("virtual", virtual);
			fragment.setArguments(args);
			mFragments.add(fragment);
			int index = mFragments.size()-1;
			mSaveFragments.put(parentId, index);
			switchToFragment(index);
		}
	}
	
	public void addAllOrgIds(int id) {
		if(mAllOrgs == null) {
			mAllOrgs = new JSONArray();
		}
		mAllOrgs.put(id);
	}
	
	public void changeLevelIdStatus(String id,int status) {
		if(id != null) {
			mIdsStatus.put(id, status);
		}
	}
	
	public Map<String,Integer> getAllLevelIdStatus() {
		return mIdsStatus;
	}
	
	/**
	 * 当点击全部时，所有的Id的状态都设置成点击状态
	 * @param status
	 */
	public void changeAllLevelIdStatus(int status) {
		// Only ids that already have an entry are changed. Putting a new value for an existing key
		// does not change the HashMap's structure, so iterating while putting does not throw.
		for(Map.Entry<String,?> entry : mIdsStatus.entrySet()) {
			String id = entry.getKey();
			mIdsStatus.put(id, status);
		}
	}
	
	/**
	 * 在自己定义的机构Tab上面的子节点有改变的时候，只需要改变定制节点的状态
	 */
	public void changeDefineLevelIdStatus() {
		// With top-level ids known, "-100" becomes SELECT only if every one of them is SELECT.
		// Without them the old value is flipped: NORMAL becomes SELECT, while SELECT or MIDDLE
		// becomes NORMAL.
		boolean isAllSelected = true;
		if(mAllOrgs != null && mAllOrgs.length() > 0) {
        	for(int i=0; i<mAllOrgs.length(); i++) {
        		String id = ""+mAllOrgs.optInt(i);
        		int status = getLevelIdStatus(id);
        		if(status != IdStatus.SELECT) {
        			isAllSelected = false;
        			break;
        		}
        	}
		} else {
			int status = getLevelIdStatus("-100");
			if(status == IdStatus.NORMAL) {
				isAllSelected = true;
			} else {
				isAllSelected = false;
			}
		}
		if(isAllSelected) {
			changeLevelIdStatus("-100",IdStatus.SELECT);
		} else {
			changeLevelIdStatus("-100",IdStatus.NORMAL);
		}
	}
	
	public void changeLevelIdVirtualStatus(String id,int virtual) {
		mVirtualStatus.put(id, virtual);
	}
	
	/**
	 * 添加层级某个Id和对应的名称
	 * @param id
	 * @param name
	 */
	public void changeLevelIdName(String id,String name) {
		mIdsName.put(id, name);
	}
	
	/**
	 * 通过层级节点的Id获取层级节点的名称
	 * @param id
	 * @return
	 */
	public String getLevelIdName(String id) {
		// Returns null both for a null id and for an id that has no stored name.
		return (id != null && mIdsName.containsKey(id)) ? mIdsName.get(id) : null;
	}
	
	/**
	 * 获取某个具体层级节点的状态
	 * @param id
	 * @return
	 */
	public int getLevelIdStatus(String id) {
		return (id != null && mIdsStatus.containsKey(id)) ? mIdsStatus.get(id) : IdStatus.NORMAL;
	}
	
	public int getLevelIdVirtualStatus(String id) {
		// No default here, unlike getLevelIdStatus: an id that has no flag unboxes null and throws
		// NullPointerException.
		return mVirtualStatus.get(id);
	}
	
	/**
	 * 添加某个层级的父子关系
	 * @param parentId
	 * @param childId
	 */
	public void addLevelChildIds(String parentId,String childId) {
		// Children keep insertion order and are stored once per parent; the first add for a parent
		// creates its list.
		boolean isExist = mChildIds.containsKey(parentId);
		if(isExist) {
			List<String> childIds = mChildIds.get(parentId);
			if(!childIds.contains(childId)) {
				childIds.add(childId);	
			}
		} else {
			List<String> childIds = new ArrayList<String>();
			childIds.add(childId);
			mChildIds.put(parentId, childIds);
		}
	}
	
	
	/**
	 * 根据子层级Id获取父层级Id
	 * @param childId
	 * @return
	 */
	public String getParentIdByChildId(String childId) {
		String parentId = null;
		try {
			// Linear scan over every parent. If a child is listed under several parents, which
			// parent is found depends on HashMap iteration order.
			Iterator<Map.Entry<String, List<String>>> iterator = mChildIds.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, List<String>> entry = iterator.next();
				String id = entry.getKey();
				List<String> childIds = entry.getValue();
				if(childIds.contains(childId)) {
					parentId = id;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parentId;
	}
	
	public List<String> getChildIdsByParentId(String parentId) {
		// Returns null rather than an empty list for leaves or unknown ids, so callers check for
		// null.
		return mChildIds.containsKey(parentId) ? mChildIds.get(parentId) : null;
	}
	
	public void switchToFragment(int index) {
		Fragment fragment = mFragments.get(index);
		// The transaction is built before showFragment updates mCurrentStepIndex, so its animation
		// direction compares the target with the page still current.
		FragmentTransaction ft = getFragmentTransaction(index);

        // 隐藏当前的fragment，add下一个到Activity中
        mFragments.get(mCurrentStepIndex).onPause();

        if (fragment.isAdded()) {
            fragment.onResume();
        } else {
            ft.add(R.id.create_orga_content_frame, fragment);           
        }
        // showFragment commits its own show and hide transactions before ft, which carries any
        // add, is committed.
        showFragment(index);
        ft.commit();
	}

    /**
     * 显示fragment
     */
    private void showFragment(int index) {
    	for(int i=0; i<mFragments.size(); i++) {
    		Fragment fragment = mFragments.get(i);
    		// Each page gets its own transaction and commit, all using the animation direction for
    		// the target index.
    		FragmentTransaction ft = getFragmentTransaction(index);
    		if(index == i) {
    			ft.show(fragment);
    		} else {
    			ft.hide(fragment);
    		}
    		ft.commit();
    	}
        mCurrentStepIndex = index;
    }
    
    private FragmentTransaction getFragmentTransaction(int index) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // Moving to a higher index slides in from the right; going back or staying on the same
        // index slides in from the left.
        if (index > mCurrentStepIndex) {
            ft.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
        } else {
            ft.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
        }
        return ft;
    }

	@Override
	public void onClick(View v) {
		if(!GKUtils.isFastDoubleClick()) {
			if(v == mTitleLeftBtn) {
				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
				builder.setTitle(ralrano.core.R.string.title);
				builder.setMessage(ralrano.core.R.string.super_user_team_faild);
				// Confirming throws away the selection: most hosts reset their org picker and
				// return to the filter page with no text, while SuperUserAddMemberOrgPager just
				// finishes.
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener(){
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						if(getActivity() != null) {
							if(getActivity() instanceof MPSSuperPager) {
								SuperTabUserFragment frg = ((MPSSuperPager)getActivity()).getUserFragment();
								if(frg != null) {
									//清空所有的机构数据
									frg.resetOrgSelectPager();
									frg.backToFilterPager(null);
								}
							} else if(getActivity() instanceof SuperCreateAddMemberPager) {
								((SuperCreateAddMemberPager)getActivity()).resetOrgSelectPager();
								((SuperCreateAddMemberPager)getActivity()).backToFilterPager(null);
							} else if(getActivity() instanceof SuperUserAddMemberOrgPager) {
								((SuperUserAddMemberOrgPager)getActivity()).finish();
							} else if(getActivity() instanceof SuperUserConditionsFilterPager) {
								((SuperUserConditionsFilterPager)getActivity()).resetOrgSelectPager();
								((SuperUserConditionsFilterPager)getActivity()).backToFilterPager(null);
							}
						}
					}
				});
				
				builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener(){
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
				
				builder.create().show();
			} else if(v == mTitleRightBtn) {
				if(getActivity() != null) {
					String text = null;
					// Without a "-100" entry nothing has been chosen yet, so only the toast is
					// shown and no host is called back.
					if(!mIdsStatus.containsKey("-100")) {
						Toast.makeText(getActivity(), ralrano.core.R.string.setting_user_org_diy_not_chose, Toast.LENGTH_LONG).show();
					} else {
						if(mIdsStatus.get("-100") == IdStatus.SELECT) {
							if(GeneralTools.isZh(getActivity())) {
								text = "全部";
							} else {
								text = "All";
							}
						} else {
							// The summary is a count of the resolved ids, for example 3 ids give
							// "3 items" or "3个". With no ids, text stays null and the host
							// receives null.
							JSONArray jsonArr = getOrgFilterConditions();
							if(jsonArr != null && jsonArr.length() > 0) {
								if(GeneralTools.isZh(getActivity())) {
									text = jsonArr.length()+"个";	
								} else {
									text = jsonArr.length()+" items";
								}
							}
						}
						if(getActivity() != null) {
							if(getActivity() instanceof MPSSuperPager) {
								SuperTabUserFragment frg = ((MPSSuperPager)getActivity()).getUserFragment();
								if(frg != null) {
									frg.backToFilterPager(text);
								}
							} else if(getActivity() instanceof SuperCreateAddMemberPager) {
								((SuperCreateAddMemberPager)getActivity()).backToFilterPager(text);
							} else if(getActivity() instanceof SuperUserConditionsFilterPager) {
								((SuperUserConditionsFilterPager)getActivity()).backToFilterPager(text);
							} else if(getActivity() instanceof SuperUserAddMemberOrgPager) {
								// For this host the single-choice id is returned: null sends
								// nulls, and an unchanged choice sends back the original name and
								// path from the arguments.
								if(mIdInSingleChoiceMode == null) {
									((SuperUserAddMemberOrgPager)getActivity()).setOrgIdCallback(null,null,null);
								} else if(mIdInSingleChoiceMode.equals(mSavedLevelId)) {
									//点再最底层的时候,返回组织结构的Name和Id
									((SuperUserAddMemberOrgPager)getActivity()).setOrgIdCallback(mSavedLevelId,mOrgNodeName,mHasSelectLevelIds);
								} else {
									//点在中间层,返回组织结构的名称组成和Id
									ArrayList<String> allLevelIds = new ArrayList<String>();
									StringBuilder orgNames = new StringBuilder();
									// The path is built from the chosen id upwards, then reversed
									// to run root first. For example, choice 30 with parent 20 and
									// grandparent 10 gives [10, 20, 30], and names A, B, C give
									// "A,B,C". The loop ends only when getParentIdByChildId finds
									// no parent.
									allLevelIds.add(mIdInSingleChoiceMode);
									String parentId = getParentIdByChildId(mIdInSingleChoiceMode);
									while(parentId != null) {
										allLevelIds.add(parentId);
										parentId = getParentIdByChildId(parentId);
									}
									//需要逆序
									Collections.reverse(allLevelIds);
									for(String id : allLevelIds) {
										String name = getLevelIdName(id);
										if(!GeneralTools.isEmpty(name))
										orgNames.append(name+",");
									}
									// Every name appended ends with a comma, so only the trailing
									// one is removed; ids without a name are left out of the
									// string but stay in allLevelIds.
									if(orgNames.length() > 0) {
										orgNames.deleteCharAt(orgNames.length()-1);
									}
									((SuperUserAddMemberOrgPager)getActivity()).setOrgIdCallback(mIdInSingleChoiceMode,orgNames.toString(),allLevelIds);
								}
							}
						}
					}
				}
			}
		}
	}
}
