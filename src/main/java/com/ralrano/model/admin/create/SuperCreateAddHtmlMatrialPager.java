/*
 * Holds the pick in a list of at most one entry that the hosted fragment reads and changes through
 * the OnSelectedMatrialListener callbacks. The count text and the confirm button are refreshed
 * after every change. Confirm turns the held entity into the result intent, while back and the
 * title button close the screen without setting a result.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.utils.GKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Picks one HTML material from the library for SuperCreateHtmlFragment1. It hosts
 * SuperCreateMatrialFragment4 in single-pick mode; confirm returns the pick as "html_matrial"
 * (SuperMatrialEntity) and its address as "html_url".
 */
public class SuperCreateAddHtmlMatrialPager extends BaseActivity implements View.OnClickListener,
		SuperCreateMatrialFragment1.OnSelectedMatrialListener {

	public static final String TAG = SuperCreateAddHtmlMatrialPager.class.getSimpleName();

	private TextView mTitleLeftBtn;
	private TextView mMatrialCount;
	private Button mConfirmBtn;

	/** Holds at most one material, the last one picked. */
	private List<SuperMatrialEntity> mMatrials = new ArrayList<SuperMatrialEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_add_html_matrial_pager);
		mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
		mMatrialCount = (TextView) findViewById(R.id.matrial_count_text);
		mConfirmBtn = (Button) findViewById(R.id.add_matrial_confirm_btn);
		mTitleLeftBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);

		// Added only on first creation; after recreation the FragmentManager restores the fragment
		// itself, so no second copy is stacked.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.html_matrial_content_frame, new SuperCreateMatrialFragment4())
					.commit();
		}
		changeBottomBarStatus();
	}

	private void changeBottomBarStatus() {
		// The format string receives the current count, 0 or 1.
		mMatrialCount.setText(String.format(
				getString(ralrano.core.R.string.super_material_selected_size), mMatrials.size()));
		// Confirm stays disabled until something is picked.
		mConfirmBtn.setEnabled(mMatrials.size() > 0);
	}

	@Override
	public void onBackPressed() {
		// Overridden so system back leaves with the same animation as the title button.
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTitleLeftBtn) {
			// Leaving without a pick sets no result, so the caller keeps its address.
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		} else if (v == mConfirmBtn) {
			// With nothing picked, confirm just closes the screen, like the title button.
			if (mMatrials.size() > 0) {
				SuperMatrialEntity entity = mMatrials.get(0);
				Intent intent = new Intent();
				intent.putExtra("html_matrial", entity);
				try {
					// The address comes from the url field of the material's JSON; optString gives
					// "" when the field is absent, and JSON that does not parse is caught, leaving
					// only html_matrial in the result.
					intent.putExtra("html_url", new JSONObject(entity.getMatrialJson()).optString("url"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// RESULT_OK is set only when a material is held.
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}
	}

	@Override
	public void addMatrial(SuperMatrialEntity entity) {
		// Single pick: the fragment clears its checks before each pick, and a new pick replaces
		// the old one here.
		mMatrials.clear();
		if (entity != null) {
			mMatrials.add(entity);
		}
		changeBottomBarStatus();
	}

	@Override
	public void removeMatrial(int type, String id) {
		// Clears only when the id matches the held material; a null held id never matches.
		if (mMatrials.size() > 0 && mMatrials.get(0).getMatrialId() != null
				&& mMatrials.get(0).getMatrialId().equals(id)) {
			mMatrials.clear();
		}
		changeBottomBarStatus();
	}

	@Override
	public List<SuperMatrialEntity> getMatrials() {
		// The live list is returned, not a copy, so the fragment sees later changes to it.
		return mMatrials;
	}

	@Override
	public boolean canOnlySelectHtml() {
		// True limits the fragment to offering HTML materials only.
		return true;
	}

	@Override
	public int hasSelectedCount() {
		return mMatrials.size();
	}

	@Override
	public int currentChapterCount() {
		// A light-app or chapter address takes a single page, so the 8-chapter cap never applies.
		return 0;
	}
}
