/*
 * Shows a modal two-button alert built from values collected in Builder, and hands button clicks
 * back through PositiveClickListener and NegativeClickListener. Builder only stores texts, turning
 * resource ids into strings when they are set; create copies them into a new dialog. Nothing is
 * inflated until onCreate, which loads the layout, hides an empty title or message and wires both
 * buttons to onClick. onClick defers the chosen listener, or a plain dismiss, through the shared
 * static Handler. getDialogWidth supplies the width both in onCreate and on every focus gain in
 * onWindowFocusChanged.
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
import ralrano.core.component.MPSAlertInterface.NegativeClickListener;
import ralrano.core.component.MPSAlertInterface.PositiveClickListener;

/**
 * Alert dialog with an optional title, an optional message and two buttons (positive on
 * alert_btn_1x, negative on alert_btn_2x). Back and outside touches do not close it. Instances
 * come only from Builder.
 */
public class MPSAlert2BDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

    /**
     * The context given to Builder; getDialogWidth also measures the screen through it.
     */
    private Context mContext;
    private String mTitle;
    private String mMessage;
    private String mPositiveBtnText;
    private String mNegativeBtnText;
    /**
     * Null means the positive button only dismisses the dialog.
     */
    private PositiveClickListener mPositiveListener;
    /**
     * Null means the negative button only dismisses the dialog.
     */
    private NegativeClickListener mNegativeListener;
    /**
     * Looked up in onCreate; null until the dialog has been created.
     */
    private TextView mAlertTitle;
    private TextView mAlertMessage;
    private Button mAlertPositiveButton;
    private Button mAlertNegativeButton;
    /**
     * One Handler shared by every instance, bound to the thread that first loads this class.
     */
    private static Handler mHandler = new Handler();

    public static class Builder {

        private final Context sContext;
        private String sTitle;
        private String sMessage;
        private String sPositiveBtnText;
        private String sNegativeBtnText;
        private PositiveClickListener sPositiveListener;
        private NegativeClickListener sNegativeListener;

        /**
         * This context becomes the dialog's context and also resolves resource ids in toText, so
         * text resources follow its configuration.
         */
        public Builder(Context context) {
            this.sContext = context;
        }

        /**
         * Takes a String or a string resource id. Null leaves the earlier value unchanged; any
         * other type clears it.
         */
        public void setTitle(Object text) {
            if (text == null) {
                return;
            }
            // Resolved at once, so a resource id is read with the Builder's context when set, not
            // when the dialog shows.
            sTitle = toText(text);
        }

        /**
         * Same rules as setTitle: a String or a resource id, null keeps the earlier value, any
         * other type clears it.
         */
        public void setMessage(Object text) {
            if (text == null) {
                return;
            }
            sMessage = toText(text);
        }

        /**
         * The listener is stored even when the text is null, so a null text keeps the button label
         * set before. A null listener makes the button only dismiss the dialog.
         */
        public void setOnPositiveClickListener(Object text, PositiveClickListener listener) {
            this.sPositiveListener = listener;
            if (text == null) {
                return;
            }
            sPositiveBtnText = toText(text);
        }

        /**
         * Same rules as setOnPositiveClickListener, for the button on alert_btn_2x.
         */
        public void setOnNegativeClickListener(Object text, NegativeClickListener listener) {
            this.sNegativeListener = listener;
            if (text == null) {
                return;
            }
            sNegativeBtnText = toText(text);
        }

        /**
         * Each call builds a new dialog from the values set so far.
         */
        public MPSAlert2BDialog create() {
            // Dialogs created from the same Builder share the same listener objects.
            return new MPSAlert2BDialog(sContext, sTitle, sMessage, sPositiveBtnText,
                    sPositiveListener, sNegativeBtnText, sNegativeListener);
        }

        private String toText(Object text) {
            if (text instanceof String) {
                return text.toString();
            } else if (text instanceof Integer) {
                // The Integer is taken as a string resource id; an id that does not exist makes
                // getString throw.
                return sContext.getResources().getString((Integer) text);
            }
            // Any other type, for example a CharSequence that is not a String, gives null, which
            // clears the field.
            return null;
        }
    }

    private MPSAlert2BDialog(Context context, String title, String message,
                             String positiveBtnText, PositiveClickListener positiveListener,
                             String negativeBtnText, NegativeClickListener negativeListener) {
        super(context, R.style.MPS_AlertDialogTheme);
        this.mContext = context;
        this.mTitle = title;
        this.mMessage = message;
        this.mPositiveBtnText = positiveBtnText;
        this.mPositiveListener = positiveListener;
        this.mNegativeBtnText = negativeBtnText;
        this.mNegativeListener = negativeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_alert_dialog_2b);
        // Together with onKey, this leaves the two buttons, or a dismiss from code, as the only
        // ways to close the dialog.
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);

        final WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        // Dims the content behind the dialog to 30 %.
        layoutParams.dimAmount = 0.3f;
        this.getWindow().setAttributes(layoutParams);
        // Width is the screen width minus a fixed offset, as in the one-button dialog.
        this.getWindow().getAttributes().width = getDialogWidth();

        mAlertTitle = (TextView) findViewById(R.id.alert_title);
        mAlertMessage = (TextView) findViewById(R.id.alert_message);
        mAlertPositiveButton = (Button) findViewById(R.id.alert_btn_1x);
        mAlertNegativeButton = (Button) findViewById(R.id.alert_btn_2x);

        // TextUtils.isEmpty treats null and "" alike, so an unset or cleared title collapses its
        // view; the message follows the same rule below.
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

        // A null label shows as an empty button; both buttons stay visible and clickable.
        mAlertPositiveButton.setText(mPositiveBtnText == null ? "" : mPositiveBtnText);
        mAlertPositiveButton.setOnClickListener(this);
        mAlertNegativeButton.setText(mNegativeBtnText == null ? "" : mNegativeBtnText);
        mAlertNegativeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Runs the action 10 ms later, not inside the click. A listener replaces the default
        // dismiss, so it must dismiss the dialog itself.
        if (id == R.id.alert_btn_1x) {
            // The Runnable reads the listener field only when it runs and passes this dialog in,
            // so the listener can dismiss it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPositiveListener != null) {
                        mPositiveListener.onPositiveClick(MPSAlert2BDialog.this);
                    } else {
                        MPSAlert2BDialog.this.dismiss();
                    }
                }
            }, 10);
        } else if (id == R.id.alert_btn_2x) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mNegativeListener != null) {
                        mNegativeListener.onNegativeClick(MPSAlert2BDialog.this);
                    } else {
                        MPSAlert2BDialog.this.dismiss();
                    }
                }
            }, 10);
        }
    }

    /**
     * Registered in onCreate. Dialog handles BACK on key-up, so returning true for that event
     * keeps the back key from cancelling the dialog.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes BACK on key-up; other BACK events go on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Width set in onCreate may not stick, so it is applied again on each focus gain, with
            // height wrapping the content.
            this.getWindow().setLayout(getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Screen width minus R.dimen.mps_alert_dialog_width_offset. Uses the Activity's display when
     * the dialog was built with one, otherwise the display metrics of the resources.
     */
    private int getDialogWidth() {
        // Example: on a 1080 px wide screen with a 120 px offset the dialog is 960 px wide.
        int dialogWidthOffset = mContext.getResources().getDimensionPixelOffset(
                R.dimen.mps_alert_dialog_width_offset);
        int screenWidth;
        if (mContext instanceof Activity) {
            screenWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        } else {
            screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth - dialogWidthOffset;
    }
}
