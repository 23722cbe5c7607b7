/*
 * Drives the profile screen end to end under Robolectric, with a fresh backend per test. Every
 * test takes the same path through the helpers. profile logs the learner in, opens the profile
 * from the Mine tab, and waits until the attribute rows are drawn and the attribute request has
 * been answered. enter fills and confirms the latest edit dialog, then waits for a named server
 * call and for the dialog that replaces the edit dialog. message reads that answering dialog's
 * text. After each change the assertions look in three places: the Store on the server side, the
 * text on screen, and the values kept in Preferences.
 */
package com.ralrano.model.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.utils.Preferences;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import standin.BackendServer;
import standin.Store;

/** The profile page: e-mail and phone with the uniqueness check, attributes, password. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {

    /**
     * Replaced before every test by startServer. Tests read its tables and its calls list, whose
     * entries read as METHOD version path status, for example GET v1
     * user/attribute/user_modifible/ 200.
     */
    private Store mStore;
    /**
     * Used by profile to log in and to follow the chain of started activities from the main screen
     * to the profile.
     */
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        // Each test gets its own Store from this start, so changes made by one test are not read
        // by the next.
        mStore = BackendServer.start();
    }

    /** Logs in as the learner and opens the profile from the Mine tab's edit icon. */
    private Activity profile() throws Exception {
        Activity main = mApp.logIn("learner", "Learn2024!");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "user_edit");
        Activity profile = mApp.next(main);
        // Fails early if the edit icon opened any screen other than MPSUserSettingPager.
        assertTrue(profile instanceof MPSUserSettingPager);
        // Neither condition is enough alone. The tests pick attribute rows by position (row 0 is
        // the region, row 3 the job title), and they compare the row count with the server's
        // attribute table, so all rows and the answered call must both be present first.
        AppDriver.waitFor("the attributes", () -> ((ViewGroup) AppDriver.view(profile, "user_attr_append_layout"))
                .getChildCount() > 0 && mStore.calls.contains("GET v1 user/attribute/user_modifible/ 200"));
        return profile;
    }

    /**
     * Looks the view up by id name through AppDriver.view and reads its text. The cast fails if
     * the id belongs to a view that is not a TextView.
     */
    private static String shown(Activity activity, String id) {
        return ((TextView) AppDriver.view(activity, id)).getText().toString();
    }

    /**
     * Searches by resource id inside one given view, such as an attribute row or a dialog. Every
     * attribute row repeats the same ids, so the search must stay within one row.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into the open edit dialog and confirms it; returns the dialog that answers. */
    private Dialog enter(String value, String answerCall) throws Exception {
        // Relies on the click just before the call having opened the edit dialog, so the latest
        // dialog is that one.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(com.galnotec.phone.lenovo.los.R.id.change_user_name)).setText(value);
        AppDriver.pass(600);
        // custom_btn_1x is the dialog's confirming button.
        edit.findViewById(ralrano.core.R.id.custom_btn_1x).performClick();
        AppDriver.pass(100);
        // Three things must hold before the answer is taken: the expected call is in the log, a
        // newer dialog has replaced the edit dialog, and that newer dialog is not a MPSWaitDialog
        // that is still showing. Without the last check, the wait dialog itself would be returned
        // as the answer.
        AppDriver.waitFor(answerCall, () -> mStore.calls.contains(answerCall) && ShadowDialog.getLatestDialog() != edit
                && !(ShadowDialog.getLatestDialog() instanceof MPSWaitDialog && ShadowDialog.getLatestDialog().isShowing()));
        // For an e-mail change this is the success alert that follows the update. For a phone
        // change the awaited call is only the uniqueness check, so this is whatever dialog is
        // showing after the check.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads alert_message from the dialog's decor view, the id the result alerts use for their
     * text.
     */
    private static String message(Dialog alert) {
        return text(alert.getWindow().getDecorView(), ralrano.core.R.id.alert_message);
    }

    @Test
    public void theProfileShowsTheAccountAndItsAttributes() throws Exception {
        Activity profile = profile();
        // These expected values are the seeded learner's account name, real name and department.
        assertEquals("learner", shown(profile, "setting_account"));
        assertEquals("Lee Learner", shown(profile, "setting_realname"));
        assertEquals("Sales", shown(profile, "setting_department"));
        ViewGroup rows = (ViewGroup) AppDriver.view(profile, "user_attr_append_layout");
        // The screen draws one row per entry of the server's attributes table. The next test taps
        // row 3, so the seed holds at least four.
        assertEquals(mStore.table("attributes").length(), rows.getChildCount());
        View region = rows.getChildAt(0);
        assertEquals("Region", text(region, com.galnotec.phone.lenovo.los.R.id.setting_append_name));
        assertEquals("Europe", text(region, com.galnotec.phone.lenovo.los.R.id.setting_append_content));
        // the region is the company's to set: no arrow, no dialog
        assertEquals(View.GONE, region.findViewById(com.galnotec.phone.lenovo.los.R.id.setting_arrow).getVisibility());
        assertFalse(region.hasOnClickListeners());
    }

    @Test
    public void eMailPhoneAndATextAttributeAreChangedOnTheServer() throws Exception {
        // Three changes run in a fixed order on one screen: e-mail, then phone, then a text
        // attribute. Each waits for its own server call before the next dialog is opened.
        Activity profile = profile();
        AppDriver.click(profile, "setting_email_layout");
        // For e-mail the awaited call is the update PUT v1 user/account/flat/201/, so the returned
        // dialog is the success alert.
        Dialog done = enter("lee@lenovo-international.example", "PUT v1 user/account/flat/201/ 200");
        assertEquals(profile.getString(ralrano.core.R.string.change_email_success), message(done));
        assertEquals("lee@lenovo-international.example", mStore.user("learner").getString("email"));
        assertEquals("lee@lenovo-international.example", shown(profile, "setting_email"));
        // Besides the server and the screen, the new address is also written to Preferences under
        // the email key.
        assertEquals("lee@lenovo-international.example", Preferences.getString("email", null));

        AppDriver.click(profile, "setting_mobile_layout");
        // Here the helper waits only for the uniqueness check. The phone update comes after the
        // check, so the Store's phone field is polled separately below.
        enter("13900000009", "GET v1 user/userex/check/ 200");
        AppDriver.waitFor("the phone", () -> "13900000009".equals(mStore.user("learner").getString("phone")));

        ViewGroup rows = (ViewGroup) AppDriver.view(profile, "user_attr_append_layout");
        // Row 3 is the job title, a text attribute that opens the edit dialog when tapped. Row 0,
        // the region, does not.
        View jobTitle = rows.getChildAt(3);
        AppDriver.pass(600);
        jobTitle.performClick();
        enter("Store manager", "POST v1 user/account/user/item/modify/ 200");
        AppDriver.pass(100);
        // Once the modify call succeeds, the row's content text is updated in place.
        assertEquals("Store manager", text(jobTitle, com.galnotec.phone.lenovo.los.R.id.setting_append_content));
        // The stored attributes are an array of objects with name and text fields. The loop ORs
        // over every entry, so the position of the job title in the array does not matter.
        JSONArray values = mStore.user("learner").getJSONArray("attributes");
        boolean stored = false;
        for (int i = 0; i < values.length(); i++) {
            stored |= "Job title".equals(values.getJSONObject(i).getString("name"))
                    && "Store manager".equals(values.getJSONObject(i).getString("text"));
        }
        assertTrue(stored);
    }

    @Test
    public void anEMailOrPhoneOfAnotherMemberIsRefused() throws Exception {
        // Both refusals come from the uniqueness check, so enter waits for the check call and not
        // for an update.
        Activity profile = profile();
        AppDriver.click(profile, "setting_email_layout");
        Dialog refused = enter("ADMIN@lenovo-international.example", "GET v1 user/userex/check/ 200");
        assertEquals(profile.getString(ralrano.core.R.string.edit_user_email_exist), message(refused));

        AppDriver.click(profile, "setting_mobile_layout");
        // The e-mail check has already put an identical GET v1 user/userex/check/ 200 entry in the
        // log. Without clearing it, enter would return at once on that old entry instead of the
        // phone check's.
        mStore.calls.clear();
        refused = enter("13800000000", "GET v1 user/userex/check/ 200");
        assertEquals(profile.getString(ralrano.core.R.string.edit_user_phone_exist), message(refused));

        // The refusals changed nothing: e-mail and phone keep their seeded values, and the update
        // call was never made.
        assertEquals("learner@lenovo-international.example", mStore.user("learner").getString("email"));
        assertEquals("", mStore.user("learner").getString("phone"));
        assertFalse(mStore.calls.contains("PUT v1 user/account/flat/201/ 200"));
    }

    @Test
    public void aNewStrongPasswordReplacesTheOldOne() throws Exception {
        Activity profile = profile();
        AppDriver.click(profile, "setting_password_layout");
        // The password dialog has three fields: old password, new password, and the new one typed
        // again in re_pwd.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(com.galnotec.phone.lenovo.los.R.id.old_pwd)).setText("Learn2024!");
        ((TextView) edit.findViewById(com.galnotec.phone.lenovo.los.R.id.new_pwd)).setText("Better#2025");
        ((TextView) edit.findViewById(com.galnotec.phone.lenovo.los.R.id.re_pwd)).setText("Better#2025");
        AppDriver.pass(600);
        edit.findViewById(ralrano.core.R.id.custom_btn_1x).performClick();
        AppDriver.pass(100);
        // No result dialog is awaited here; success is judged by the Store's password field alone.
        AppDriver.waitFor("the new password", () -> "Better#2025".equals(mStore.user("learner").getString("password")));
    }

    @Test
    public void aPickedAndCroppedPhotoIsUploadedAndBecomesTheAvatar() throws Exception {
        // Avatar path: a chooser dialog, then a gallery pick, then a crop, then an upload and an
        // update of the user's icon.
        Activity profile = profile();
        AppDriver.click(profile, "setting_head_layout");
        AppDriver.pass(600);
        ShadowDialog.getLatestDialog().findViewById(com.galnotec.phone.lenovo.los.R.id.from_gallery_btn).performClick();
        // Robolectric records activities started for a result instead of launching them. This
        // takes the pick intent so a result can be handed back against it.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning a content URI from the pick makes the screen start the crop step, which is the
        // next recorded intent.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries a 64 by 64 bitmap in the data extra. Those pixels are what gets
        // uploaded.
        Bitmap face = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", face));

        AppDriver.waitFor("the new avatar", () -> mStore.user("learner").has("icon"));
        // The upload key is the MD5 string of the learner's token followed by .jpg, so the key
        // depends only on the token.
        String key = EncryptUtil.getMD5String(mStore.tokenOf("learner")) + ".jpg";
        assertEquals("http://media-bucket.example/" + key, mStore.user("learner").getString("icon"));
        // A size above zero in the uploads table shows that the image bytes actually reached the
        // server.
        assertTrue(mStore.find("uploads", "key", key).getInt("size") > 0);
        // Preferences receives the same icon address as the server, but possibly later, hence a
        // second wait after the first.
        AppDriver.waitFor("the stored address", () -> mStore.user("learner").getString("icon")
                .equals(Preferences.getString("icon", null)));
    }
}
