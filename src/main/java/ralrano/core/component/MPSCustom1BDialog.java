/*
 * Shows a modal dialog with an optional title, a view supplied by the caller and a single button.
 * The nested Builder gathers the title as a string or resource id, the view, the button label and
 * the listener. create hands these to a private constructor that applies the MPS alert theme.
 * onCreate inflates the layout, sets the dim and width, hides an empty title, places the custom
 * view in its container and wires the button. setCustomViewHeight relies on the container that
 * onCreate looks up, so it works only after the dialog has been created, for example by showing
 * it.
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
import ralrano.core.component.MPSAlertInterface.PositiveClickListener;

public class MPSCustom1BDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

    //------------- BuilderParams ------------//
    private String mTitle;
    private View mView;
    private String mPositiveBtnText;
    private Context mContext;
    private PositiveClickListener mPositiveListener;
    //------------- UI -----------------------//
    private static Handler mHandler = new Handler();
    private TextView mAlertTitle;
    private LinearLayout mCustomView;
    private Button mAlertPositiveButton;

    public static class Builder {
        private final Context sContext;
        private String sTitle;
        private String sPositiveBtnText;
        private View sView;
        private PositiveClickListener sPositiveListener;

        public Builder(Context context) {
            this.sContext = context;
        }

        /**
         * Takes a String or an Integer string resource id; null keeps the earlier title and any
         * other type clears it.
         */
        public void setTitle(Object text) {
            if (text == null) {
                return;
            } else if (text instanceof String) {
                sTitle = text.toString();
            } else if (text instanceof Integer) {
                sTitle = sContext.getResources().getString((Integer) text);
            } else {
                sTitle = null;
            }
        }

        /**
         * A null view is ignored, so a view set earlier stays.
         */
        public void setCustomView(View view) {
            if (view == null) {
                return;
            } else {
                sView = view;
            }
        }

        /**
         * The listener is stored even when the label is null, and in that case the earlier label
         * stays.
         */
        public void setOnPositiveClickListener(Object text, PositiveClickListener listener) {
            this.sPositiveListener = listener;
            if (text == null) {
                return;
            } else if (text instanceof String) {
                sPositiveBtnText = text.toString();
            } else if (text instanceof Integer) {
                sPositiveBtnText = sContext.getResources().getString((Integer) text);
            } else {
                sPositiveBtnText = null;
            }
        }

        public MPSCustom1BDialog create() {
            final MPSCustom1BDialog dialog = new MPSCustom1BDialog(sContext, sTitle,
                    sView, sPositiveBtnText, this.sPositiveListener);
            return dialog;
        }
    }

    private MPSCustom1BDialog(Context context, int theme, String title,
                             View view, String positiveBtnText,
                             PositiveClickListener positiveListener) {
        super(context, theme);
        this.mContext = context;
        this.mTitle = title;
        this.mView = view;
        this.mPositiveBtnText = positiveBtnText;
        this.mPositiveListener = positiveListener;
    }

    private MPSCustom1BDialog(Context context, String title, View view, String positiveBtnText,
                             PositiveClickListener listener) {
        super(context, R.style.MPS_AlertDialogTheme);
        this.mContext = context;
        this.mTitle = title;
        this.mView = view;
        this.mPositiveBtnText = positiveBtnText;
        this.mPositiveListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_custom_dialog_1b);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);

        final WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        // Dims the content behind the dialog to 30 percent; the attributes must be set back on the
        // window to apply.
        layoutParams.dimAmount = 0.3f;
        this.getWindow().setAttributes(layoutParams);
        int dialogWidthOffset = mContext.getResources().getDimensionPixelOffset(
                R.dimen.mps_alert_dialog_width_offset);
        // The cast requires an Activity context. For example, a 1080 px screen with a 120 px
        // offset gives a 960 px wide dialog.
        int screenWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        this.getWindow().getAttributes().width = screenWidth - dialogWidthOffset;

        mAlertTitle = (TextView) findViewById(R.id.custom_title);
        mCustomView = (LinearLayout) findViewById(R.id.custom_view);
        mAlertPositiveButton = (Button) findViewById(R.id.custom_btn_1x);

        if (TextUtils.isEmpty(mTitle)) {
            mAlertTitle.setVisibility(View.GONE);
        } else {
            mAlertTitle.setVisibility(View.VISIBLE);
            mAlertTitle.setText(mTitle);
        }

        // The view must not already have a parent, because addView then throws
        // IllegalStateException.
        if (mView != null) {
            mCustomView.addView(mView);
        }

        // A null label leaves an empty button that still responds to taps.
        if (mPositiveBtnText == null) {
            mAlertPositiveButton.setText("");
        } else {
            mAlertPositiveButton.setText(mPositiveBtnText);
        }

        mAlertPositiveButton.setOnClickListener(this);
    }

    /**
     * The height is in pixels and 0 is ignored; negative constants such as MATCH_PARENT (-1) pass
     * through. The cast requires the container's parent to be a LinearLayout, and mCustomView
     * stays null until onCreate has run.
     */
    public void setCustomViewHeight(int height) {
        if (height != 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCustomView.getLayoutParams();
            params.height = height;
            mCustomView.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the button's id does anything; clicks with any other id fall through.
        switch (v.getId()) {
            case R.id.custom_btn_1x:
                // The listener, or dismiss when there is none, runs 10 ms later on the shared
                // handler; the listener has to dismiss the dialog itself.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPositiveListener != null) {
                            mPositiveListener.onPositiveClick(MPSCustom1BDialog.this);
                        } else {
                            MPSCustom1BDialog.this.dismiss();
                        }
                    }
                }, 10);
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consuming the back key's release means back never cancels the dialog; the key press
        // returns false and passes on.
        return keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On every focus gain the width is applied again as screen width minus offset, with a
        // height that wraps the content.
        if (hasFocus) {
            int dialogWidthOffset = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.mps_alert_dialog_width_offset);
            int screenWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
            this.getWindow().setLayout(screenWidth - dialogWidthOffset,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
