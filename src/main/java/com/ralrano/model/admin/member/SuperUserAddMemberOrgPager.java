/*
 * Hosts a single-choice organisation picker and hands the pick back to whoever started this
 * activity. onCreate reads the current node name and selected ids from the launching intent and
 * passes them, with single-choice mode on, as arguments to a filter fragment placed in the frame.
 * setOrgIdCallback then packs the chosen level id, node name and selection list into a RESULT_OK
 * intent and finishes.
 */
package com.ralrano.model.admin.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;

import java.util.ArrayList;

public class SuperUserAddMemberOrgPager extends BaseActivity {
	
	private SuperUserMemerFilterFragment2 mOrgParentFragment;
	private String mOrgNodeName;
	private ArrayList<String> mSelectLevelIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_user_add_org_pager);
		mSelectLevelIds = getIntent().getStringArrayListExtra("org_select_ids");
		mOrgNodeName = getIntent().getStringExtra("org_node_name");
		// After recreation the fragment manager has already restored the earlier fragment into the
		// frame, so returning here keeps a second copy from being added on top.
		if (savedInstanceState != null) {
			mOrgParentFragment = (SuperUserMemerFilterFragment2) getSupportFragmentManager()
					.findFragmentById(R.id.super_user_add_org_frame);
			if (mOrgParentFragment != null) {
				return;
			}
		}
		mOrgParentFragment = new SuperUserMemerFilterFragment2();
		Bundle data = new Bundle();
		data.putBoolean("is_single_choice_mode", true);
		data.putString("org_node_name", mOrgNodeName);
		data.putStringArrayList("org_select_ids", mSelectLevelIds);
		mOrgParentFragment.setArguments(data);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.super_user_add_org_frame, mOrgParentFragment);
		// commitAllowingStateLoss lets the add go through even if the activity state was already
		// saved, at the cost of the add not being kept in that saved state.
		ft.commitAllowingStateLoss();
	}
	
	public SuperUserMemerFilterFragment2 getOrgParentFragment() {
		return mOrgParentFragment;
	}
	
	/**
	 * The result extras use the same key names that onCreate reads from its intent.
	 */
	public void setOrgIdCallback(String levelId, String nodeName, ArrayList<String> selectLevelIds) {
		Intent intent = new Intent();
		intent.putExtra("org_node_name", nodeName);
		intent.putExtra("org_level_id", levelId);
		intent.putStringArrayListExtra("org_select_ids", selectLevelIds);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
