/*
 * Shows a modal wait dialog with a single message line. Four constructors cover a caller-given
 * theme or the module's wait theme, each taking the message as a String or a string resource id.
 * Resource ids are resolved at construction, not at show time. onCreate inflates the layout and
 * sets the text. Back release and outside touches do not close the dialog; when it is cancellable,
 * a tap on its root dismisses it and calls the cancel listener.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralrano.core.R;

public class MPSWaitDialog extends Dialog implements DialogInterface.OnKeyListener,
        View.OnClickListener {

    public static interface OnDialogCancelListener {
        void onCancel();
    }

    private String mMessage;

    private boolean mCanCancel;

    private OnDialogCancelListener mCancelListener;

    public MPSWaitDialog(Context context, int theme, String message, boolean canCancel,
            OnDialogCancelListener listener) {
        super(context, theme);
        mMessage = message;
        mCanCancel = canCancel;
        mCancelListener = listener;
    }

    public MPSWaitDialog(Context context, int theme, int messageId, boolean canCancel,
            OnDialogCancelListener listener) {
        super(context, theme);
        // Resolved now with the given context, so an unknown id throws here rather than later in
        // onCreate.
        mMessage = context.getResources().getString(messageId);
        mCanCancel = canCancel;
        mCancelListener = listener;
    }

    public MPSWaitDialog(Context context, String message, boolean canCancel,
            OnDialogCancelListener listener) {
        super(context, R.style.MPS_WaitDialogTheme);
        mMessage = message;
        mCanCancel = canCancel;
        mCancelListener = listener;
    }

    public MPSWaitDialog(Context context, int messageId, boolean canCancel,
            OnDialogCancelListener listener) {
        super(context, R.style.MPS_WaitDialogTheme);
        mMessage = context.getResources().getString(messageId);
        mCanCancel = canCancel;
        mCancelListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_wait_dialog);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.3f;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        
        LinearLayout dialogRoot = (LinearLayout) findViewById(R.id.wait_dialog_root);
        TextView textView = (TextView) findViewById(R.id.wait_dialog_text);
        
        dialogRoot.setOnClickListener(this);
        textView.setText(mMessage);
    }

    @Override
    public void onClick(View v) {
        // Dismiss comes first, then the listener. With canCancel false, the tap does nothing.
        if (mCanCancel) {
            dismiss();
            if (mCancelListener != null) {
                mCancelListener.onCancel();
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back release (action 1, ACTION_UP) is consumed so Back cannot cancel the dialog; other
        // keys pass through.
        return (KeyEvent.KEYCODE_BACK == keyCode) && (1 == event.getAction());
    }

}
