/*
 * Runs a two-step flow that builds and publishes a web link entry, reusing the step-pager base
 * with an address step and a settings step. onCreate reads intent extras to choose between
 * creating, editing an existing tool or resending, and passes matching argument bundles to the two
 * fragments. When the settings step opens, the first step's address, description and icon are
 * copied into fields that the second step reads back through the getters. Picker results arrive in
 * onActivityResult, which sends each result to the fragment that needs it.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.utils.GeneralTools;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建轻应用：第一步填写网址、描述和图标（SuperCreateHtmlFragment1），第二步设置并发布
 * （SuperCreateHtmlFragment2）。Three ways in:
 * <ul>
 * <li>create (no extras);</li>
 * <li>tool edit ("html_tool_edit", "html_tool_json"): both steps get the tool, and the activity
 * finishes with RESULT_OK once it is saved;</li>
 * <li>resend ("html_resend", "html_material" = material id): only the second step, publishing the
 * stored material again.</li>
 * </ul>
 * The steps start their pickers on this activity, so those results come back here.
 */
public class SuperCreateHtmlPager extends SuperCreateStepPager {
    public static final String TAG = SuperCreateHtmlPager.class.getSimpleName();

    // request code used by SuperCreateHtmlFragment1
    private static final int REQUEST_HTML_MATRIAL = 2;
    // request codes used by SuperCreateHtmlFragment2
    private static final int REQUEST_MEMBERS = 0;
    private static final int REQUEST_TYPE = 1;
    private static final int REQUEST_CONDITIONS = 9;
    private static final int REQUEST_SENDTO_TYPE = 16;

    /**
     * Both fragments are created once in onCreate and stay referenced, so onActivityResult can
     * call them directly even while the other step is showing.
     */
    private SuperCreateHtmlFragment1 mAddressFragment;
    private SuperCreateHtmlFragment2 mSettingFragment;

    /** Material id to publish again on a resend. */
    private String mResendMatrialId;
    /** HTML material picked from the library, if any. */
    private SuperMatrialEntity mMatrialEntity;
    /** The tool's content (content[0].content) when editing a tool. */
    private JSONObject mToolEditContent;

    // what the first step holds, taken when the second step is opened
    private String mHtmlAddress;
    private String mUrlDescrip;
    private String mIconUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_step_pager);

        // Tool edit is checked first, so if both flags are set the resend extras are ignored.
        boolean isToolEdit = getIntent().getBooleanExtra("html_tool_edit", false);
        boolean isResend = getIntent().getBooleanExtra("html_resend", false);

        mAddressFragment = new SuperCreateHtmlFragment1();
        mSettingFragment = new SuperCreateHtmlFragment2();
        int startStepIndex = 0;
        if (isToolEdit) {
            String toolJson = getIntent().getStringExtra("html_tool_json");
            Bundle args = new Bundle();
            args.putBoolean("html_tool_edit", true);
            args.putString("html_tool_json", toolJson);
            mAddressFragment.setArguments(args);
            // The settings step gets its own copy of the bundle rather than sharing the first
            // step's instance.
            mSettingFragment.setArguments(new Bundle(args));
            // Non-null only when the tool JSON holds content[0].content; shouldUploadMatrial
            // treats null as "not editing".
            mToolEditContent = getToolContent(toolJson);
        } else if (isResend) {
            mResendMatrialId = getIntent().getStringExtra("html_material");
            Bundle args = new Bundle();
            args.putBoolean("html_resend", true);
            mSettingFragment.setArguments(args);
            // Resend skips the address step and gives it no arguments, so only the settings step
            // is configured.
            startStepIndex = 1;
        }
        initSteps(mAddressFragment, mSettingFragment, startStepIndex);
    }

    /**
     * Opening the settings step (1) takes the address, description and icon of the first step.
     */
    @Override
    protected void onOpenSettingStep() {
        // If the first step was never added, as when a resend starts at step 1, the earlier values
        // stay as they were (null at first).
        if (mAddressFragment.isAdded()) {
            mHtmlAddress = mAddressFragment.getUrlAddress();
            mUrlDescrip = mAddressFragment.getUrlDescrip();
            mIconUrl = mAddressFragment.getIconUrl();
        }
    }

    /** 轻应用网址（带http前缀）。 */
    public String getHtmlAddress() {
        return mHtmlAddress;
    }

    /** 轻应用描述。 */
    public String getUrlDescrip() {
        return mUrlDescrip;
    }

    /** 已上传图标的URL。 */
    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * 素材库中的图文素材ID: the material being resent, or the library material picked in the first
     * step while the address still is that material's url.
     */
    public String getMatrialId() {
        if (mMatrialEntity != null) {
            try {
                String url = new JSONObject(mMatrialEntity.getMatrialJson()).optString("url");
                // optString never returns null, so this comparison cannot throw, and a null
                // address never matches.
                if (url.equals(mHtmlAddress)) {
                    return mMatrialEntity.getMatrialId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mResendMatrialId;
    }

    /**
     * When editing a tool, a new material is needed only if the address or the description differs
     * from the tool's.
     */
    public boolean shouldUploadMatrial() {
        // Outside tool edit a material is always uploaded.
        if (mToolEditContent == null) {
            return true;
        }
        String address = mHtmlAddress == null ? "" : mHtmlAddress;
        String descrip = mUrlDescrip == null ? "" : mUrlDescrip;
        return !address.equals(mToolEditContent.optString("url").trim())
                || !descrip.equals(mToolEditContent.optString("description").trim());
    }

    /** content[0].content of the tool JSON, or null. */
    private JSONObject getToolContent(String toolJson) {
        if (GeneralTools.isEmpty(toolJson)) {
            return null;
        }
        try {
            JSONArray contentArr = new JSONObject(toolJson).optJSONArray("content");
            // A missing or empty array, or a first element that is not an object, yields null, as
            // does any parse exception caught below.
            if (contentArr != null && contentArr.length() > 0 && contentArr.optJSONObject(0) != null) {
                return contentArr.optJSONObject(0).optJSONObject("content");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of requests started by a fragment itself (icon from camera, gallery and crop)
        // are routed by the super call.
        super.onActivityResult(requestCode, resultCode, data);
        // Every case except REQUEST_TYPE ignores a result that is canceled or has no data.
        boolean ok = resultCode == RESULT_OK && data != null;
        switch (requestCode) {
        case REQUEST_HTML_MATRIAL:
            // The library returns the picked HTML material ("html_matrial") and its url
            // ("html_url"), which fills the address field.
            if (ok) {
                SuperMatrialEntity entity = data.getParcelableExtra("html_matrial");
                String url = data.getStringExtra("html_url");
                // If the library sends no url, the material's own JSON url is used instead.
                if (GeneralTools.isEmpty(url) && entity != null) {
                    try {
                        url = new JSONObject(entity.getMatrialJson()).optString("url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // With no usable url, the previous material and address field are left untouched.
                if (!GeneralTools.isEmpty(url)) {
                    mMatrialEntity = entity;
                    mAddressFragment.setMatrialHtmlUrl(url);
                }
            }
            break;
        case REQUEST_SENDTO_TYPE:
            if (ok) {
                // If the extra is absent, index 2 is passed.
                mSettingFragment.setSendToType(data.getIntExtra("index", 2));
            }
            break;
        case REQUEST_MEMBERS:
            if (ok) {
                List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
                // getParcelableArrayListExtra returns null when the extra is absent, and that null
                // is passed through unchanged.
                mSettingFragment.setSendToMembers(data.getBooleanExtra("is_select_all_mode", false),
                        data.getIntExtra("select_all_mode_count", 0),
                        data.getStringExtra("select_all_mode_filter"), members);
            }
            break;
        case REQUEST_TYPE:
            // Unlike the other cases, setTypeValue is called even on cancel, with null.
            mSettingFragment.setTypeValue(ok ? parseJson(data.getStringExtra("json_obj")) : null);
            break;
        case REQUEST_CONDITIONS:
            // The conditions are applied only when auto_task is non-empty; otherwise the settings
            // step is not called.
            if (ok && !GeneralTools.isEmpty(data.getStringExtra("auto_task"))) {
                mSettingFragment.setSendToConditions(data.getStringExtra("auto_task"),
                        data.getStringExtra("description"));
            }
            break;
        }
    }
}
