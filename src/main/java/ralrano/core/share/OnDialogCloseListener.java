package ralrano.core.share;

import android.app.Dialog;

/**
 * Told when the user presses the close button of a share dialog; the listener decides when the
 * dialog is dismissed.
 */
public interface OnDialogCloseListener {

    /**
     * @param dialog the share dialog whose close button was pressed
     */
    void onClose(Dialog dialog);
}
