/*
 * Shows a modal progress dialog with a bar and a text tip, both reset to zero in onCreate. Callers
 * update them through setMax, setProgress and setProgressTip, which use views found in onCreate
 * and so require the dialog to be shown first. Back release and outside touches are blocked. When
 * built as cancellable, a tap on the dialog's root view dismisses it and then calls the cancel
 * listener.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ralrano.core.R;

public class MPSProgressDialog extends Dialog implements DialogInterface.OnKeyListener,
        View.OnClickListener {

    public static interface OnDialogCancelListener {
        void onCancel();
    }

    private boolean mCanCancel;

    private OnDialogCancelListener mCancelListener;

    private ProgressBar mProgressBar;
    
    private TextView mProgressTip;

    public MPSProgressDialog(Context context, int theme, boolean canCancel,
            OnDialogCancelListener listener) {
        super(context, theme);
        mCanCancel = canCancel;
        mCancelListener = listener;
    }

    public MPSProgressDialog(Context context, boolean canCancel,
            OnDialogCancelListener listener) {
        super(context, R.style.MPS_WaitDialogTheme);
        mCanCancel = canCancel;
        mCancelListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_progress_dialog);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.3f;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        LinearLayout dialogRoot = (LinearLayout) findViewById(R.id.progress_dialog_root);
        dialogRoot.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_dialog_bar);
        // The default range is 0 to 100, matching the initial "0%" tip. setProgress does not
        // update the tip, so callers set both.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mProgressTip = (TextView) findViewById(R.id.progress_dialog_text);
        mProgressTip.setText("0%");
        Log.v("sample", "init progress dialog");
    }

    public void setMax(int maxValue) {
        mProgressBar.setMax(maxValue);
    }

    public void setProgress(int progressValue) {
        mProgressBar.setProgress(progressValue);
    }

    public void setProgressTip(String tip) {
        mProgressTip.setText(tip);
    }

    @Override
    public void onClick(View v) {
        // If the dialog is not cancellable, the tap is ignored. Otherwise the listener runs after
        // dismiss(), so it sees the dialog already closed.
        if (mCanCancel) {
            dismiss();
            if (mCancelListener != null) {
                mCancelListener.onCancel();
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes the release of Back (action 1, ACTION_UP), so Back never cancels this dialog.
        return (KeyEvent.KEYCODE_BACK == keyCode) && (1 == event.getAction());
    }

}
