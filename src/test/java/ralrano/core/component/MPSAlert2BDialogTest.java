/*
 * Builds an MPSAlert2BDialog with a message and two buttons: a positive one whose listener records
 * the click and dismisses, and a negative one with only a label. It clicks each button in turn and
 * checks which listener ran and that the dialog closed. The same dialog is shown twice, so it must
 * work again after being dismissed.
 */
package ralrano.core.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ralrano.core.R;

@RunWith(RobolectricTestRunner.class)
public class MPSAlert2BDialogTest {

    @Test
    public void eachButtonRunsItsOwnListenerOrJustCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> clicks = new ArrayList<String>();
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(activity);
        builder.setMessage("Leave the exam?");
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                clicks.add("ok");
                // Dismissing here makes the later isShowing check pass whether or not the dialog
                // also closes itself after a positive click.
                dialog.dismiss();
            }
        });
        // With a null listener, a click on this button must still close the dialog, as the checks
        // after the click require.
        builder.setOnNegativeClickListener("Stay", null);
        MPSAlert2BDialog dialog = builder.create();
        dialog.show();

        assertEquals("Leave the exam?", ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        assertEquals("Stay", ((TextView) dialog.findViewById(R.id.alert_btn_2x)).getText().toString());
        dialog.findViewById(R.id.alert_btn_2x).performClick();
        // Runs tasks posted up to 50 ms ahead, so a dismissal that is posted or briefly delayed
        // happens before the check.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertTrue(clicks.isEmpty());

        dialog.show();
        dialog.findViewById(R.id.alert_btn_1x).performClick();
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("[ok]", clicks.toString());
        assertFalse(dialog.isShowing());
    }
}
