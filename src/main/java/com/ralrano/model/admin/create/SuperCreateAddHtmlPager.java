/*
 * Hosts SuperCreateHtmlFragment1 in a single frame and lets it take a web address that the user
 * picked from the material library. The fragment starts its own requests, so their results arrive
 * in this activity. The base class sends them back to the fragment, and this class handles only
 * the library pick: it turns the pick into an address and pushes it into the fragment.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.utils.GeneralTools;

import org.json.JSONObject;

/**
 * Adds a web page as a course chapter. It hosts SuperCreateHtmlFragment1, which in this host shows
 * only the address field and sets this activity's result itself: "html_address" (String) or
 * "html_matrial" (SuperMatrialEntity), or an empty RESULT_OK when left.
 */
public class SuperCreateAddHtmlPager extends BaseActivity {

	public static final String TAG = SuperCreateAddHtmlPager.class.getSimpleName();

	/** Request code SuperCreateHtmlFragment1 uses for SuperCreateAddHtmlMatrialPager. */
	private static final int REQUEST_HTML_MATRIAL = 2;

	private SuperCreateHtmlFragment1 mHtmlFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_add_html_pager);
		// The fragment is kept in a field so that onActivityResult can push the chosen address
		// into this same instance.
		mHtmlFragment = new SuperCreateHtmlFragment1();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.html_content_frame, mHtmlFragment)
				.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment's own requests (camera, gallery, crop) are routed back to it by super.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_HTML_MATRIAL && resultCode == Activity.RESULT_OK && data != null) {
			String url = data.getStringExtra("html_url");
			// A non-empty "html_url" is used as it is. The material's JSON is parsed only when
			// that extra is null or empty, and a parse failure is logged and leaves url empty.
			if (GeneralTools.isEmpty(url)) {
				SuperMatrialEntity entity = data.getParcelableExtra("html_matrial");
				if (entity != null) {
					try {
						url = new JSONObject(entity.getMatrialJson()).optString("url");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// When neither extra yields an address, the fragment is left unchanged.
			if (!GeneralTools.isEmpty(url)) {
				mHtmlFragment.setMatrialHtmlUrl(url);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Same as the fragment's left button: an empty RESULT_OK means nothing was added.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
