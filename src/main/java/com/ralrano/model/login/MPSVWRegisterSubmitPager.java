/*
 * Last step of registration: rebuilds the earlier choices from the VWRegisterEntity in the Intent,
 * shows them as one line, and checks the name, phone and e-mail typed here. initViews reads the
 * extras and fills the summary through getChoiceSummary and appendChoice. onClick then either
 * finishes this screen alone (back) or, when every check passes, runs finishRegister.
 * finishRegister finishes the earlier register screens through their static ths fields before
 * finishing this one.
 */
package com.ralrano.model.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.login.VWRegisterEntity.MarketInfo;
import com.ralrano.model.login.VWRegisterEntity.OrgInfo;
import com.ralrano.model.login.VWRegisterEntity.PositionInfo;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import java.util.List;

/**
 * 注册第三页（提交）: shows the market, organisation and position chosen on the two screens
 * before and takes the dealer's name, phone and e-mail. The app has no registration call for
 * this flow, so submitting checks the input and closes the whole registration flow, back to the
 * login page.
 */
public class MPSVWRegisterSubmitPager extends Activity implements OnClickListener {
    public static final String TAG = MPSVWRegisterSubmitPager.class.getSimpleName();

    /**
     * Read once in initViews from the Intent extras and afterwards only read, to build the summary
     * line.
     */
    private VWRegisterEntity mRegisterEntity;
    private TextView mRegisterBack;
    private TextView mRegisterSubmit;
    private TextView mChoiceText;
    private EditText mNameEdit;
    private EditText mPhoneEdit;
    private EditText mEmailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vw_register_submit_pager);
        initViews();
    }

    private void initViews() {
        mRegisterBack = (TextView) findViewById(R.id.register_back);
        mRegisterSubmit = (TextView) findViewById(R.id.register_submit);
        mChoiceText = (TextView) findViewById(R.id.register_choice_txt);
        mNameEdit = (EditText) findViewById(R.id.register_name_edit);
        mPhoneEdit = (EditText) findViewById(R.id.register_phone_edit);
        mEmailEdit = (EditText) findViewById(R.id.register_email_edit);
        // Both buttons share onClick, which tells them apart by comparing the clicked view with
        // these fields.
        mRegisterBack.setOnClickListener(this);
        mRegisterSubmit.setOnClickListener(this);

        // Needs the entity in the extras under REGISTER_DATA, as the position page sends it.
        mRegisterEntity = (VWRegisterEntity) getIntent().getExtras().getSerializable(MPS_VWRegisterPager.REGISTER_DATA);
        // Set once here; the summary does not change while this screen is open.
        mChoiceText.setText(getChoiceSummary());
    }

    /**
     * The chosen names joined with " / ", e.g. "China market / Northstar / Sales". Only the chosen
     * row of each list has a name.
     */
    private String getChoiceSummary() {
        // The lists are walked in the order market, organisation, position, so the summary always
        // reads in that order. A null list adds nothing, and with nothing chosen the result is an
        // empty string.
        StringBuilder builder = new StringBuilder();
        List<MarketInfo> markets = mRegisterEntity.getMarketInfos();
        if (markets != null) {
            for (MarketInfo info : markets) {
                appendChoice(builder, info.isMarketChecked(), info.getMarketName());
            }
        }
        List<OrgInfo> orgs = mRegisterEntity.getOrgInfos();
        if (orgs != null) {
            for (OrgInfo info : orgs) {
                appendChoice(builder, info.isOrgChecked(), info.getOrgName());
            }
        }
        List<PositionInfo> positions = mRegisterEntity.getPositionInfos();
        if (positions != null) {
            for (PositionInfo info : positions) {
                appendChoice(builder, info.isPositionChecked(), info.getPositionName());
            }
        }
        return builder.toString();
    }

    /**
     * Appends name only for a checked row with a real name; empty names and the literal text
     * "null" are skipped. The separator is added only when something is already in the builder, so
     * there is never a leading " / ". For example, checked rows "A" and "B" with an unchecked row
     * between them give "A / B".
     */
    private void appendChoice(StringBuilder builder, boolean checked, String name) {
        if (checked && !GeneralTools.isEmpty(name) && !"null".equals(name)) {
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(name);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that GKUtils.isFastDoubleClick reports as repeated are dropped, so one quick double
        // tap cannot submit twice.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mRegisterBack) {
            finish();
        } else if (v == mRegisterSubmit) {
            // Values are trimmed first, so a field holding only spaces counts as empty.
            String name = mNameEdit.getText().toString().trim();
            String phone = mPhoneEdit.getText().toString().trim();
            String email = mEmailEdit.getText().toString().trim();
            // Only the first failing check is shown.
            if (GeneralTools.isEmpty(name)) {
                GeneralTools.showToast(this, ralrano.core.R.string.input_cannot_empty);
            } else if (GeneralTools.isEmpty(phone)) {
                GeneralTools.showToast(this, ralrano.core.R.string.register_phone_cannt_null);
            } else if (GeneralTools.isEmpty(email)) {
                GeneralTools.showToast(this, ralrano.core.R.string.register_email_cannt_null);
            } else if (!GeneralTools.isEmailFormat(email)) {
                // Reached only with a non-empty e-mail, so the format message never replaces the
                // empty-field message.
                GeneralTools.showToast(this, ralrano.core.R.string.register_email_worn);
            } else {
                finishRegister();
            }
        }
    }

    /**
     * Closes the registration screens (reached through their ths fields) and this one, so the
     * login page shows again.
     */
    private void finishRegister() {
        GeneralTools.showToast(this, ralrano.core.R.string.register_finish);
        // Each ths is checked for null because that screen may already be gone. The earlier
        // screens are finished before this one, so once all three are closed the screen below them
        // shows.
        if (MPS_VWRegisterPositionPager.ths != null) {
            MPS_VWRegisterPositionPager.ths.finish();
        }
        if (MPS_VWRegisterPager.ths != null) {
            MPS_VWRegisterPager.ths.finish();
        }
        finish();
    }
}
