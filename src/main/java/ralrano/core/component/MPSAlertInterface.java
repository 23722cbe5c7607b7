/*
 * Callback interfaces that hand the dialog to handlers for negative and positive button clicks.
 */
package ralrano.core.component;

import android.app.Dialog;

public class MPSAlertInterface {
	
	public interface NegativeClickListener {
		void onNegativeClick(Dialog dialog);
	}
	
    public interface PositiveClickListener {
        void onPositiveClick(Dialog dialog);
    }
}
