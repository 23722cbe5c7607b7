/*
 * Shows a modal alert with an optional title, an optional message and a single button. The nested
 * Builder collects text as strings or string resource ids, plus a listener. create passes these to
 * a private constructor that applies the MPS alert theme. onCreate inflates the layout, sizes the
 * window to the screen width minus a dimension offset, hides empty text views and wires the
 * button. Neither the back key nor an outside touch closes the dialog; a button tap runs the
 * listener shortly afterwards, or dismisses the dialog when there is no listener.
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

public class MPSAlert1BDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

    private String mTitle;
    private String mMessage;
    private String mBtnText;
    private Context mContext;
    private TextView mAlertTitle;
    private TextView mAlertMessage;
    private Button mAlertPositiveButton;
    private PositiveClickListener mListener;
    /**
     * Static, so every instance posts to one handler, bound to the looper of the thread that first
     * loads this class.
     */
    private static Handler mHandler = new Handler();

    public static class Builder {

        private final Context sContext;
        private String sTitle;
        private String sMessage;
        private String sBtnText;
        private PositiveClickListener slistener;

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

        public void setMessage(Object text) {
            if (text == null) {
                return;
            } else if (text instanceof String) {
                sMessage = text.toString();
            } else if (text instanceof Integer) {
                sMessage = sContext.getResources().getString((Integer) text);
            } else {
                sMessage = null;
            }
        }

        /**
         * The listener is stored even when the label is null, and in that case the earlier label
         * stays.
         */
        public void setOnPositiveClickListener(Object text, PositiveClickListener listener) {
            this.slistener = listener;
            if (text == null) {
                return;
            } else if (text instanceof String) {
                sBtnText = text.toString();
            } else if (text instanceof Integer) {
                sBtnText = sContext.getResources().getString((Integer) text);
            } else {
                sBtnText = null;
            }
        }

        /**
         * Each call makes a new dialog from the values set so far; the builder keeps them, so it
         * can build again.
         */
        public MPSAlert1BDialog create() {
            final MPSAlert1BDialog dialog = new MPSAlert1BDialog(sContext, sTitle, sMessage, sBtnText,
                    this.slistener);
            return dialog;
        }
    }

    private MPSAlert1BDialog(Context context, int theme, String title, String message,
                             String btnText, PositiveClickListener listener) {
        super(context, theme);
        this.mContext = context;
        this.mTitle = title;
        this.mMessage = message;
        this.mBtnText = btnText;
        this.mListener = listener;
    }

    private MPSAlert1BDialog(Context context, String title, String message, String btnText,
                             PositiveClickListener listener) {
        super(context, R.style.MPS_AlertDialogTheme);
        this.mContext = context;
        this.mTitle = title;
        this.mMessage = message;
        this.mBtnText = btnText;
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_alert_dialog_1b);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);

        final WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        // Dims the content behind the dialog to 30 percent; the changed attributes only take
        // effect once they are set back on the window.
        layoutParams.dimAmount = 0.3f;
        this.getWindow().setAttributes(layoutParams);
        int dialogWidthOffset = mContext.getResources().getDimensionPixelOffset(
                R.dimen.mps_alert_dialog_width_offset);
        // The cast requires an Activity context, otherwise ClassCastException is thrown. For
        // example, a 1080 px screen with a 120 px offset gives a 960 px wide dialog.
        int screenWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        this.getWindow().getAttributes().width = screenWidth - dialogWidthOffset;

        mAlertTitle = (TextView) findViewById(R.id.alert_title);
        mAlertMessage = (TextView) findViewById(R.id.alert_message);
        mAlertPositiveButton = (Button) findViewById(R.id.alert_btn_1x);

        // isEmpty covers both null and "", so a missing title removes the view and its space from
        // the layout.
        if (TextUtils.isEmpty(mTitle)) {
            mAlertTitle.setVisibility(View.GONE);
        } else {
            mAlertTitle.setVisibility(View.VISIBLE);
            mAlertTitle.setText(mTitle);
        }

        if (TextUtils.isEmpty(mMessage)) {
            mAlertMessage.setVisibility(View.GONE);
        } else {
            mAlertMessage.setVisibility(View.VISIBLE);
            mAlertMessage.setText(mMessage);
        }

        // A null label leaves an empty button that still responds to taps.
        if (mBtnText == null) {
            mAlertPositiveButton.setText("");
        } else {
            mAlertPositiveButton.setText(mBtnText);
        }

        mAlertPositiveButton.setOnClickListener(this);
    }

    /**
     * The listener receives this dialog and has to dismiss it itself; the dialog closes on its own
     * only when no listener was given.
     */
    @Override
    public void onClick(View v) {
        // The listener or dismiss runs 10 ms later on the shared handler, not inside the click
        // callback.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPositiveClick(MPSAlert1BDialog.this);
                } else {
                    MPSAlert1BDialog.this.dismiss();
                }
            }
        }, 10);
    }


    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true for the back key's release consumes it, so back never cancels the dialog;
        // the key press returns false and passes on.
        return keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each time the window gains focus, the screen-minus-offset width is applied again through
        // setLayout, with a height that wraps the content.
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
