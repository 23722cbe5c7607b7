/*
 * Shows a modal two-button dialog with an optional title and an optional caller-supplied view, put
 * together through the nested Builder. The Builder collects the title and button texts (as Strings
 * or string resource ids), the view and two listeners, and create() hands them to the private
 * constructor. show() then triggers onCreate, which inflates the layout and binds those values to
 * its views. Button clicks are posted to a class-wide Handler and run about 10 ms later. Back
 * release and outside touches are blocked, so the dialog closes through its buttons or a caller's
 * dismiss().
 */
package ralrano.core.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralrano.core.R;

public class MPSCustom2BDialog extends Dialog implements DialogInterface.OnKeyListener,
        View.OnClickListener {

    private Context mContext;

    private String mTitle;

    private View mView;

    private String mPositiveBtnText;

    private MPSAlertInterface.PositiveClickListener mPositiveListener;

    private String mNegativeBtnText;

    private MPSAlertInterface.NegativeClickListener mNegativeListener;

    private TextView mAlertTitle;

    private Button mAlertPositiveButton, mAlertNegativeButton;

    private LinearLayout mCustomView;

    /**
     * Shared by every instance and created once in the static initializer, so it posts to the
     * looper of the thread that first initializes this class; that thread must have a Looper or
     * the Handler constructor throws.
     */
    private static Handler mHandler;

    static {
        mHandler = new Handler();
    }

    private MPSCustom2BDialog(Context context, int theme, String title, View view,
            String positiveBtnText, MPSAlertInterface.PositiveClickListener positiveListener,
            String negativeBtnText, MPSAlertInterface.NegativeClickListener negativeListener) {
        super(context, theme);
        this.mContext = context;
        this.mTitle = title;
        this.mView = view;
        this.mPositiveBtnText = positiveBtnText;
        this.mNegativeBtnText = negativeBtnText;
        this.mPositiveListener = positiveListener;
        this.mNegativeListener = negativeListener;
    }

    /**
     * The Builder uses this constructor, which applies the module's alert theme instead of one the
     * caller picks.
     */
    private MPSCustom2BDialog(Context context, String title, View view, String positiveBtnText,
            MPSAlertInterface.PositiveClickListener positiveListener, String negativeBtnText,
            MPSAlertInterface.NegativeClickListener negativeListener) {
        super(context, R.style.MPS_AlertDialogTheme);
        this.mContext = context;
        this.mTitle = title;
        this.mView = view;
        this.mPositiveBtnText = positiveBtnText;
        this.mNegativeBtnText = negativeBtnText;
        this.mPositiveListener = positiveListener;
        this.mNegativeListener = negativeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_custom_dialog_2b);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);
        // set dialog window layout params
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the content behind the window by 0.3 on the scale from 0 (no dimming) to 1 (black).
        params.dimAmount = 0.3f;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        // fit dialog width to the screen
        int widthOffset = mContext.getResources().getDimensionPixelOffset(
                R.dimen.mps_alert_dialog_width_offset);
        // Needs an Activity context, or this cast fails. The width is the screen width minus a
        // margin resource, for example 1080 - 96 = 984 px.
        int screenWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        getWindow().getAttributes().width = screenWidth - widthOffset;
        mAlertTitle = (TextView) findViewById(R.id.custom_title);
        mCustomView = (LinearLayout) findViewById(R.id.custom_view);
        mAlertPositiveButton = (Button) findViewById(R.id.custom_btn_1x);
        mAlertNegativeButton = (Button) findViewById(R.id.custom_btn_2x);
        // A null or empty title removes the title row from the layout instead of showing a blank
        // line.
        if (TextUtils.isEmpty(mTitle)) {
            mAlertTitle.setVisibility(View.GONE);
        } else {
            mAlertTitle.setVisibility(View.VISIBLE);
            mAlertTitle.setText(mTitle);
        }
        // Without a custom view the container stays empty.
        if (null != mView) {
            mCustomView.addView(mView);
        }
        // Null button texts become empty strings, and the buttons stay visible either way.
        mAlertPositiveButton.setText(mPositiveBtnText == null ? "" : mPositiveBtnText);
        mAlertPositiveButton.setOnClickListener(this);
        mAlertNegativeButton.setText(mNegativeBtnText == null ? "" : mNegativeBtnText);
        mAlertNegativeButton.setOnClickListener(this);
    }

    /**
     * Sets the container height in pixels, and 0 keeps the layout's own height. Call it only after
     * show(), because the container is found in onCreate and is null before that; the cast expects
     * its parent to be a LinearLayout.
     */
    public void setCustomViewHeight(int height) {
        if (height != 0) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mCustomView
                    .getLayoutParams();
            linearParams.height = height;
            mCustomView.setLayoutParams(linearParams);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.custom_btn_1x) {
            // The listener runs about 10 ms later on the shared handler's thread. A listener that
            // is set receives this dialog and must dismiss it itself; with no listener, the click
            // simply dismisses.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (null != mPositiveListener) {
                        mPositiveListener.onPositiveClick(MPSCustom2BDialog.this);
                    } else {
                        dismiss();
                    }
                }
            }, 10);
        } else if (id == R.id.custom_btn_2x) {
            // Follows the same rule as the positive button, using the negative listener.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (null != mNegativeListener) {
                        mNegativeListener.onNegativeClick(MPSCustom2BDialog.this);
                    } else {
                        dismiss();
                    }
                }
            }, 10);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes the release of the Back key (action 1, KeyEvent.ACTION_UP), so Back does not
        // cancel the dialog; other keys pass on to default handling.
        return (KeyEvent.KEYCODE_BACK == keyCode) && (1 == event.getAction());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            int widthOffset = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.mps_alert_dialog_width_offset);
            int screenWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay()
                    .getWidth();

            // Runs on every focus gain and reapplies the width from onCreate (screen width minus
            // margin) with wrapped height, so the size follows the screen width at that moment.
            getWindow().setLayout(screenWidth - widthOffset, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Collects settings and builds the dialog. The setters return nothing, so calls cannot be
     * chained, and create() does not show the dialog.
     */
    public static class Builder {

        private final Context sContext;

        private String sTitle;

        private View sView;

        private String sPositiveBtnText;

        private MPSAlertInterface.PositiveClickListener sPositiveListener;

        private String sNegativeBtnText;

        private MPSAlertInterface.NegativeClickListener sNegativeListener;

        public Builder(Context context) {
            sContext = context;
        }

        /**
         * Accepts a String or an Integer string resource id; any other type clears the title, and
         * null keeps the earlier value.
         */
        public void setTitle(Object title) {
            if (null != title) {
                if (title instanceof String) {
                    this.sTitle = title.toString();
                } else if (title instanceof Integer) {
                    this.sTitle = sContext.getResources().getString((Integer) title);
                } else {
                    this.sTitle = null;
                }
            }
        }

        public void setCustomView(View view) {
            if (null != view) {
                this.sView = view;
            }
        }

        /**
         * The listener is always replaced, even by null. The text follows the same String,
         * resource id, other-type and null rules as setTitle.
         */
        public void setOnPositiveClickListener(Object btnText, MPSAlertInterface.PositiveClickListener listener) {
            this.sPositiveListener = listener;
            if (null != btnText) {
                if (btnText instanceof String) {
                    this.sPositiveBtnText = btnText.toString();
                } else if (btnText instanceof Integer) {
                    this.sPositiveBtnText = sContext.getResources().getString((Integer) btnText);
                } else {
                    this.sPositiveBtnText = null;
                }
            }
        }

        public void setOnNegativeClickListener(Object btnText, MPSAlertInterface.NegativeClickListener listener) {
            this.sNegativeListener = listener;
            if (null != btnText) {
                if (btnText instanceof String) {
                    this.sNegativeBtnText = btnText.toString();
                } else if (btnText instanceof Integer) {
                    this.sNegativeBtnText = sContext.getResources().getString((Integer) btnText);
                } else {
                    this.sNegativeBtnText = null;
                }
            }
        }

        public MPSCustom2BDialog create() {
            MPSCustom2BDialog dialog = new MPSCustom2BDialog(sContext, sTitle, sView,
                    sPositiveBtnText, sPositiveListener, sNegativeBtnText, sNegativeListener);
            return dialog;
        }

    }
}
