/*
 * Compound header for history screens that inflates a shared layout into itself and shows a title,
 * update time, expiry time, creator and a check-detail button. setHeadViewConfig fills the texts
 * and picks the icon and button label from a TypeConfig value. Taps on the button pass a
 * double-click guard and go to an optional delegate, so the owner decides what checking details
 * does.
 */
package com.ralrano.model.admin.history;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;

public class SuperHistoryHeadView extends LinearLayout {

    private ImageView			mIcon;
    private TextView			mTitle;
    private TextView			mUpdateTime;
    private TextView			mExpireTime;
    private TextView			mCreator;
    private LinearLayout        mCheckDetailBtn;
    private TextView            mCheckBtnText;

    /**
     * Null until setOnCheckDetailDelegate is called; until then taps do nothing.
     */
    private OnCheckDetailDelegate mCheckDelegate;

    /**
     * Record kinds; each of the seven picks one icon and one button label in setHeadViewConfig.
     */
    public static enum TypeConfig {
        COURSE,
        MOBILETASK,
        NOTICE,
        SURVEY,
        NEWEXAM,
        LIGHTAPP,
        MIXED
    }

    public static interface OnCheckDetailDelegate {
        void doCheckDetail();
    }

    public void setOnCheckDetailDelegate(OnCheckDetailDelegate delegate) {
        this.mCheckDelegate = delegate;
    }

    /**
     * Takes a View visibility constant such as View.GONE to hide the check-detail button.
     */
    public void setCheckBtnVisibility(int visibility){
        mCheckDetailBtn.setVisibility(visibility);
    }

    /**
     * Texts are set as given. type must not be null, since a switch on a null enum throws
     * NullPointerException. Icons come from the app's resources and labels from the ralrano.core
     * strings; SURVEY alone uses a see-detail label.
     */
    public void setHeadViewConfig(TypeConfig type, String title, String updateTime, String creator, String expireTime) {
        this.mTitle.setText(title);
        this.mUpdateTime.setText(updateTime);
        this.mExpireTime.setText(expireTime);
        this.mCreator.setText(creator);

        switch (type) {
            case COURSE:
                this.mIcon.setImageResource(R.drawable.ic_v4_super_record_course);
                this.mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_course);
                break;
            case MOBILETASK:
                this.mIcon.setImageResource(R.drawable.ic_v4_super_record_mobile);
                this.mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_mobiletask);
                break;
            case NOTICE:
                this.mIcon.setImageResource(R.drawable.ic_v4_super_record_notice);
                this.mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_notice);
                break;
            case SURVEY:
                this.mIcon.setImageResource(R.drawable.ic_v4_super_record_servey);
                this.mCheckBtnText.setText(ralrano.core.R.string.survey_see_detail);
                break;
            case NEWEXAM:
                this.mIcon.setImageResource(R.drawable.ic_v4_super_record_test);
                this.mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_test);
                break;
            case LIGHTAPP:
                this.mIcon.setImageResource(R.drawable.ic_v4_lightapp_icon);
                this.mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_html);
                break;
            case MIXED:
                this.mIcon.setImageResource(R.drawable.ic_v4_super_record_all);
                this.mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_detail);
                break;
        }
    }

    public SuperHistoryHeadView(Context context) {
        this(context, null);
    }

    public SuperHistoryHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the header's views children of this view, which initViews
        // then looks up; inflating after initViews would leave every field null.
        inflater.inflate(R.layout.v4_super_history_common_header, this, true);
        initViews();
    }

    /**
     * Runs from the constructor, so an override runs before a subclass's own field initializers.
     */
    protected void initViews() {
        mIcon = (ImageView) findViewById(R.id.super_history_head_icon);
        mTitle = (TextView) findViewById(R.id.super_history_head_title);
        mUpdateTime = (TextView) findViewById(R.id.super_history_head_date);
        mExpireTime = (TextView) findViewById(R.id.super_history_head_expire);
        mCreator = (TextView) findViewById(R.id.super_history_head_creator);
        mCheckDetailBtn = (LinearLayout) findViewById(R.id.super_history_head_check_btn);
        mCheckBtnText = (TextView) findViewById(R.id.super_history_head_check_text);
        mCheckDetailBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quick repeat tap is dropped before it reaches the delegate.
                if (GKUtils.isFastDoubleClick()) {
                    return;
                }
                if (mCheckDelegate != null) {
                    mCheckDelegate.doCheckDetail();
                }
            }
        });
    }

}
