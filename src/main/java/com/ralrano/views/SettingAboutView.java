/*
 * Shows an about screen inside this RelativeLayout, with a back button, a contact entry and a
 * website entry. Every constructor leads to the three-argument one, which runs initView once to
 * inflate the layout, find the views, set the title and version text, and register this view as
 * their click handler. Clicks first pass a fast-double-click guard. Back is handed to the listener
 * set through setOnAboutComponentClickListener, while the other two start a phone-call or browser
 * activity from the stored context.
 */
package com.ralrano.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

public class SettingAboutView extends RelativeLayout implements View.OnClickListener{

    private ImageView mTitleLeftBtn; //头部

    private TextView mTitleCenterText;

    private TextView mAppVersion;  //版本号

    private TextView mContactUs; //联系我们

    private TextView mWebSite; //官网

    private Context mContext;

    public void setOnAboutComponentClickListener(OnAboutComponentClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Stays null until a listener is set, and a back click is then ignored.
     */
    private OnAboutComponentClickListener mListener;

    public static interface OnAboutComponentClickListener {
        public abstract void onBackClick();
    }

    public SettingAboutView(Context context) {
        this(context, null);
    }

    public SettingAboutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingAboutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this view, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.v4_setting_about, this, true);
        mContext = context;
        mTitleLeftBtn = (ImageView) findViewById(R.id.setting_about_title_leftbtn);
        mTitleCenterText = (TextView) findViewById(R.id.setting_about_title_centertext);
        mAppVersion = (TextView) findViewById(R.id.setting_version);
        mContactUs = (TextView) findViewById(R.id.setting_contact_us);
        mWebSite = (TextView) findViewById(R.id.setting_website);

        mTitleCenterText.setText(ralrano.core.R.string.about);

        String version = GeneralTools.getVersion(context);
        // When no version is available, the version view keeps its layout text instead of showing
        // a bare "V".
        if (!GeneralTools.isEmpty(version)) {
            mAppVersion.setText("V" + version);
        }
        mTitleLeftBtn.setOnClickListener(this);
        mContactUs.setOnClickListener(this);
        mWebSite.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click that the guard reports as a too-quick repeat is dropped for all three views.
        if (!GKUtils.isFastDoubleClick()) {
            if (v == mTitleLeftBtn) {
                if (mListener != null) {
                    mListener.onBackClick();
                }
            } else if (v == mContactUs) {
                // ACTION_CALL places the call itself rather than only opening the dialer, and
                // Android allows that only with the CALL_PHONE permission.
                Intent intent = new Intent();
                //系统默认的action，用来打开默认的电话界面
                intent.setAction(Intent.ACTION_CALL);
                //需要拨打的号码
                intent.setData(Uri.parse("tel:" + "4000123456"));
                mContext.startActivity(intent);
            } else if (v == mWebSite) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("http://www.company.example");
                intent.setData(content_url );
                mContext.startActivity(intent);
            }
        }
    }

}
