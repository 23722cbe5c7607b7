/*
 * Robolectric tests that drive the admin workspace's team tab against the backend store. They
 * cover finding and viewing members, moving them between groups, deleting them, adding them by
 * form or from the phone's contacts, and finding, filling, creating and deleting groups. Screens
 * that return results are followed with open, which records each child's starting intent in
 * mRequests. They are closed with back, which hands the child's result to its parent under that
 * intent. Each step that loads data waits on the store or the rendered rows.
 */
package com.ralrano.model.admin.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.ReadOnlyProvider;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;

import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** Members (list, search, detail, groups, delete, add and invite) and groups of the admin's team tab. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();
    /**
     * Maps each screen followed through open to the intent its parent started it with; back looks
     * the request up here.
     */
    private final Map<Activity, Intent> mRequests = new HashMap<Activity, Intent>();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    /** Logs the admin in, opens the admin workspace from Mine and its team tab; returns the workspace. */
    private Activity team() throws Exception {
        Activity main = mApp.logIn("admin", "Admin2024!");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "admin_switch");
        Activity admin = mApp.next(main);
        // The team tab is the fourth radio button; the store holds four members, so the wait ends
        // once all of them show.
        tap(((RadioGroup) AppDriver.view(admin, "super_tabs")).getChildAt(3));
        AppDriver.waitFor("the members", () -> rows(admin, "super_user_member_refresh_list").size() == 4);
        return admin;
    }

    private static void tap(View v) {
        // Pauses before and after the click so that pending work settles around it.
        AppDriver.pass(600);
        v.performClick();
        AppDriver.pass(100);
    }

    private static ListView list(Activity a, String id) {
        View v = AppDriver.view(a, id);
        // Pull-to-refresh lists wrap the real ListView; plain lists are returned as they are.
        return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
    }

    /** The names (real_name, else name) of the records a list shows. */
    private static List<String> rows(Activity a, String id) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list(a, id).getAdapter();
        // A missing adapter yields no rows, so waitFor polls can run before the list is filled.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only JSONObject items count as records, so header rows and other items are skipped.
            if (adapter.getItem(i) instanceof JSONObject) {
                JSONObject row = (JSONObject) adapter.getItem(i);
                // Members carry real_name and groups only name, so one helper reads both kinds of
                // list.
                names.add(row.has("real_name") ? row.optString("real_name") : row.optString("name"));
            }
        }
        return names;
    }

    private static void tapRow(Activity a, String id, String name) {
        ListView list = list(a, id);
        // The click position adds the header rows to the record's index, so the name must be among
        // the shown records.
        int position = list.getHeaderViewsCount() + rows(a, id).indexOf(name);
        AppDriver.pass(600);
        list.performItemClick(null, position, position);
        AppDriver.pass(100);
    }

    private static String text(Activity a, String id) {
        return ((TextView) AppDriver.view(a, id)).getText().toString();
    }

    private static void tapInDialog(String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialog view ids are given as strings and resolved by name in the application's package.
        tap(dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id",
                RuntimeEnvironment.getApplication().getPackageName())));
    }

    /** Follows the screen the given one started, keeping the request for its result. */
    private Activity open(Activity from) throws Exception {
        // The intent is read before mApp.next follows it, so the request that started the child is
        // kept.
        Intent request = shadowOf(from).peekNextStartedActivity();
        Activity next = mApp.next(from);
        mRequests.put(next, request);
        return next;
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    private void back(Activity child, Activity parent) {
        // A result is only handed on from a child that has finished, which this assert checks.
        assertTrue(child.isFinishing());
        // receiveResult replays onActivityResult on the parent with the request recorded by open;
        // a child not opened through open has no entry, and get returns null.
        shadowOf(parent).receiveResult(mRequests.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        AppDriver.pass(100);
    }

    /** A member's score: the sum of the points the store keeps for them. */
    private int pointsOf(String uId) throws Exception {
        // Example: a single row for user "103" with 12 points gives 12, which the detail screen
        // shows as "12.0".
        int sum = 0;
        for (int i = 0; i < mStore.table("points").length(); i++) {
            JSONObject p = mStore.table("points").getJSONObject(i);
            // Rows of other users add 0, and every row of the table is scanned.
            sum += uId.equals(p.optString("user")) ? p.optInt("point") : 0;
        }
        return sum;
    }

    @Test
    public void aMemberIsFoundAndShownWithGroupsPointsAndTasks() throws Exception {
        // what the task and light-app endpoints keep for Mia: one task finished, one expired, one open
        JSONObject done = TaskApi.addTask(mStore, new JSONObject().put("title", "Done").put("recipients", new JSONArray().put("103")));
        // Ratio 100 finishes member 103's copy of the "Done" task.
        TaskApi.setRatio(mStore, TaskApi.itemRow(mStore, done, "103", -1), 100);
        // A deadline in the past makes "Late" expired; "Open" has none, so it stays unfinished.
        TaskApi.addTask(mStore, new JSONObject().put("title", "Late").put("expired_time", "2020-01-01 00:00:00")
                .put("recipients", new JSONArray().put("103")));
        TaskApi.addTask(mStore, new JSONObject().put("title", "Open").put("recipients", new JSONArray().put("103")));
        mStore.table("points").put(new JSONObject().put("user", "103").put("point", 12));

        Activity admin = team();
        assertTrue(rows(admin, "super_user_member_refresh_list").containsAll(
                java.util.Arrays.asList("Lee Learner", "Ada Admin", "Mia Meyer", "Liam Lopez")));
        // The count label only has to contain the total of four.
        assertTrue(text(admin, "super_user_member_count_tv").contains("4"));

        AppDriver.click(admin, "super_user_member_search_layout");
        Activity search = mApp.next(admin);
        // The lowercase query still finds the one member whose name is capitalised; the search is
        // done once the result count label becomes visible.
        AppDriver.type(search, "titlebar_input_edit", "mia");
        AppDriver.click(search, "titlebar_right_btn");
        AppDriver.waitFor("the search", () -> AppDriver.view(search, "search_count_tv").getVisibility() == View.VISIBLE);
        assertEquals(java.util.Arrays.asList("Mia Meyer"), rows(search, "matrial_list"));

        tapRow(search, "matrial_list", "Mia Meyer");
        Activity detail = mApp.next(search);
        // The detail loads the member's group and points separately, so each has its own wait.
        AppDriver.waitFor("the member", () -> "Service desk".equals(text(detail, "group_tv")));
        AppDriver.waitFor("the points", () -> text(detail, "gei_score_tv").length() > 0);
        assertEquals("Mia Meyer", text(detail, "name_tv"));
        assertEquals("13900000001", text(detail, "phone_tv"));
        assertEquals(pointsOf("103") + ".0", text(detail, "gei_score_tv"));
        // Each counter shows 1 of three tasks, so finished is 1/3, shown as 33.3%.
        assertEquals("1", text(detail, "finished_size_tv"));
        assertEquals("1", text(detail, "expried_size_tv"));
        assertEquals("1", text(detail, "un_finished_size_tv"));
        assertEquals("33.3%", text(detail, "finished_percent_tv"));
    }

    @Test
    public void anAdminMovesAMemberBetweenGroupsAndDeletesTheMember() throws Exception {
        Activity admin = team();
        // The member with id 204 starts in group 301, "Sales leads".
        tapRow(admin, "super_user_member_refresh_list", "Liam Lopez");
        Activity detail = open(admin);
        AppDriver.waitFor("the member", () -> "Sales leads".equals(text(detail, "group_tv")));

        // title_right opens a menu dialog whose edit_group entry starts the group picker.
        AppDriver.click(detail, "title_right");
        tapInDialog("edit_group");
        Activity groups = open(detail);
        AppDriver.waitFor("the groups", () -> rows(groups, "super_user_group_refresh_list").size() == 2);
        // Tapping a group toggles the member's place in it: the other group adds id 204 to 302,
        // and the current one then removes it from 301.
        tapRow(groups, "super_user_group_refresh_list", "Service desk");
        AppDriver.waitFor("the member added", () -> mStore.find("groups", "id", 302).getJSONArray("users").toString().contains("204"));
        tapRow(groups, "super_user_group_refresh_list", "Sales leads");
        AppDriver.waitFor("the member removed", () -> !mStore.find("groups", "id", 301).getJSONArray("users").toString().contains("204"));
        // back_imv finishes the picker; back passes its result so the detail screen reloads its
        // group label.
        AppDriver.click(groups, "back_imv");
        back(groups, detail);
        AppDriver.waitFor("the new groups", () -> "Service desk".equals(text(detail, "group_tv")));

        // Deleting takes the menu's delete entry and then the confirm button; the screen finishes
        // once the store has dropped the user and removed the id from its group.
        AppDriver.click(detail, "title_right");
        tapInDialog("delete");
        tapInDialog("alert_btn_1x");
        AppDriver.waitFor("the deletion", () -> detail.isFinishing());
        assertNull(mStore.user("liam"));
        assertFalse(mStore.find("groups", "id", 302).getJSONArray("users").toString().contains("204"));
        // The detail screen's result makes the team list reload, now with three members.
        back(detail, admin);
        AppDriver.waitFor("the list without Liam", () -> rows(admin, "super_user_member_refresh_list").size() == 3);
    }

    @Test
    public void anAdminWhoDeletesHimselfIsToldItFailed() throws Exception {
        Activity admin = team();
        // The logged-in admin's own record.
        tapRow(admin, "super_user_member_refresh_list", "Ada Admin");
        Activity detail = open(admin);
        AppDriver.waitFor("the member", () -> "Ada Admin".equals(text(detail, "name_tv")));
        AppDriver.click(detail, "title_right");
        tapInDialog("delete");
        tapInDialog("alert_btn_1x");
        // The failure comes as a toast, and the detail screen stays open.
        AppDriver.waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Failed to remove the member", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
    }

    /** Fills in the add-member form: name and phone, organisation "Service", Region "India"; then "Done". */
    private Activity addMember(Activity admin, String name, String phone) throws Exception {
        // The form is the screen that the add dialog started.
        Activity form = open(admin);
        // The form is ready once its attribute list shows its one group.
        AppDriver.waitFor("the attributes", () -> expandable(form).getExpandableListAdapter().getGroupCount() == 1);
        // A null name leaves the fields as filled earlier, as when a contact was picked.
        if (name != null) {
            AppDriver.type(form, "user_add_member_name_edt", name);
            AppDriver.type(form, "user_add_member_phone_edt", phone);
        }
        AppDriver.click(form, "user_add_member_org_layout");
        Activity orgs = open(form);
        AppDriver.waitFor("the organisation", () -> orgRow(orgs, "Lenovo International") != null);
        // The picker opens on the top organisation; orga_next_layout shows its units, and
        // orga_check_img selects "Service".
        tap(orgRow(orgs, "Lenovo International").findViewById(com.galnotec.phone.lenovo.los.R.id.orga_next_layout));
        AppDriver.waitFor("its units", () -> orgRow(orgs, "Service") != null);
        tap(orgRow(orgs, "Service").findViewById(com.galnotec.phone.lenovo.los.R.id.orga_check_img));
        AppDriver.click(orgs, "titlebar_right_btn");
        // The picked organisation returns to the form as a result, so back must run before the
        // attributes are set.
        back(orgs, form);

        ExpandableListView attrs = expandable(form);
        AppDriver.pass(600);
        // Clicking the group view at the header position expands attribute group 0, so its options
        // become child rows.
        attrs.performItemClick(attrs.getExpandableListAdapter().getGroupView(0, false, null, attrs),
                attrs.getHeaderViewsCount(), 0);
        // Child 1 of group 0 is the "India" option; its filter_option_layout selects it.
        View india = attrs.getExpandableListAdapter().getChildView(0, 1, false, null, attrs);
        tap(india.findViewById(com.galnotec.phone.lenovo.los.R.id.filter_option_layout));
        // Done saves; the calling test then waits for the form to finish or for a refusal.
        AppDriver.click(form, "titlebar_right_btn");
        return form;
    }

    private static ExpandableListView expandable(Activity a) {
        return ((PullToRefreshExpandableListView) AppDriver.view(a, "filter_attr_refresh_expand_list")).getRefreshableView();
    }

    /** The row of an organisation on the current level of the picker (null while not shown). */
    private static View orgRow(Activity a, String name) {
        // Every ListView in the window is searched, but only shown ones answer, so the picker's
        // current level is used rather than a hidden one.
        for (ListView level : lists(a.getWindow().getDecorView(), new ArrayList<ListView>())) {
            for (int i = 0; level.isShown() && i < level.getAdapter().getCount(); i++) {
                // Picker items are JSONObject records matched on their name.
                if (name.equals(((JSONObject) level.getAdapter().getItem(i)).optString("name"))) {
                    // The row is built afresh by the adapter, not taken from the screen.
                    return level.getAdapter().getView(i, null, level);
                }
            }
        }
        // Null until a shown list holds the name; the callers' waits poll on this.
        return null;
    }

    private static List<ListView> lists(View v, List<ListView> out) {
        // A ListView is collected without looking into its children; other view groups are walked
        // depth first.
        if (v instanceof ListView) {
            out.add((ListView) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                lists(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void aNewMemberIsStoredWithOrganisationAndAttributesAndInvitedBySms() throws Exception {
        Activity admin = team();
        AppDriver.click(admin, "super_user_member_add_layout");
        // add_from_add_contact leads to the add form.
        tapInDialog("add_from_add_contact");
        Activity form = addMember(admin, "Nora Novak", "13700000002");
        AppDriver.waitFor("the invitation", () -> form.isFinishing());

        // The store keys the new user by phone; "12" is the stored org of the chosen "Service"
        // unit.
        JSONObject nora = mStore.user("13700000002");
        assertEquals("Nora Novak", nora.getString("real_name"));
        assertEquals("12", nora.getString("org"));
        assertEquals("India", nora.getJSONArray("attributes").getJSONObject(0).getString("text"));
        // After saving, the form starts an SMS to the new phone whose body carries the generated
        // password.
        Intent sms = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13700000002", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(nora.getString("password")));

        // Handing the form's result back makes the list reload with the new member.
        back(form, admin);
        AppDriver.waitFor("the list with Nora", () -> rows(admin, "super_user_member_refresh_list").contains("Nora Novak"));
    }

    /** The phone's contacts as the contacts provider gives them. */
    public static class Contacts extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so the row's four values must match four
            // columns in order, and MatrixCursor throws otherwise; uri, selection and order are
            // ignored, so every query gets this one contact.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {7L, "Mia Meyer", "+86 139-0000-0001", 0L});
            return cursor;
        }
    }

    @Test
    public void aContactWhoIsAMemberAlreadyIsRefusedWithTheCodesMessage() throws Exception {
        // The contact picker needs this permission to query contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers Contacts under ContactsContract.AUTHORITY, so the app's contact queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity admin = team();
        AppDriver.click(admin, "super_user_member_add_layout");
        tapInDialog("add_from_contact_tv");
        Activity contacts = open(admin);
        AppDriver.waitFor("the contacts", () -> list(contacts, "sms_invite_contact_list").getAdapter().getCount() == 1);
        AppDriver.pass(600);
        // The contact list has no header, so position 0 is the only contact.
        list(contacts, "sms_invite_contact_list").performItemClick(null, 0, 0);
        back(contacts, admin);

        // A null name and phone keep what the picked contact filled in; the phone field shows the
        // formatted number reduced to its digits, without the country code.
        Activity form = addMember(admin, null, null);
        assertEquals("Mia Meyer", text(form, "user_add_member_name_edt"));
        assertEquals("13900000001", text(form, "user_add_member_phone_edt"));
        // The contact's phone already belongs to a member, so saving shows an alert with
        // invite_member_has_exist2, keeps the form open and adds no user.
        AppDriver.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof ralrano.core.component.MPSAlert1BDialog);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_message)).getText()
                .toString().equals(form.getString(ralrano.core.R.string.invite_member_has_exist2)));
        assertFalse(form.isFinishing());
        assertEquals(4, mStore.users.length());
    }

    /** Opens the group tab of the team screen. */
    private Activity groups() throws Exception {
        Activity admin = team();
        // super_group_switch_btn switches the team tab from members to groups, of which the store
        // holds two.
        tap(AppDriver.view(admin, "super_group_switch_btn"));
        AppDriver.waitFor("the groups", () -> rows(admin, "super_user_group_refresh_list").size() == 2);
        return admin;
    }

    @Test
    public void aGroupIsFoundAndMembersFromOutsideItAreAdded() throws Exception {
        Activity admin = groups();
        assertTrue(text(admin, "super_user_group_count_tv").contains("2"));

        AppDriver.click(admin, "super_user_group_search_layout");
        Activity search = mApp.next(admin);
        // "desk" matches one group name.
        AppDriver.type(search, "titlebar_input_edit", "desk");
        AppDriver.click(search, "titlebar_right_btn");
        AppDriver.waitFor("the search", () -> rows(search, "matrial_list").size() == 1);
        tapRow(search, "matrial_list", "Service desk");
        Activity group = open(search);
        AppDriver.waitFor("its members", () -> rows(group, "super_user_member_refresh_list").size() == 1);
        assertEquals("Mia Meyer", rows(group, "super_user_member_refresh_list").get(0));

        // On this screen the menu entry with id delete starts SuperCreateAddMemberPager, the
        // picker for adding members.
        AppDriver.click(group, "title_right");
        tapInDialog("delete");
        Activity picker = open(group);
        assertTrue(picker instanceof SuperCreateAddMemberPager);
        // The picker lists only the three members outside the group.
        AppDriver.waitFor("the members outside", () -> rows(picker, "super_user_member_refresh_list").size() == 3);
        assertFalse(rows(picker, "super_user_member_refresh_list").contains("Mia Meyer"));
        tapRow(picker, "super_user_member_refresh_list", "Liam Lopez");
        // Completing the choice finishes the picker; its result makes the group screen reload with
        // two members, and the store adds id 204 to group 302.
        AppDriver.click(picker, "member_select_complete_btn");
        back(picker, group);
        AppDriver.waitFor("the new member", () -> rows(group, "super_user_member_refresh_list").size() == 2);
        assertTrue(mStore.find("groups", "id", 302).getJSONArray("users").toString().contains("204"));
    }

    @Test
    public void aNewGroupNeedsMembersAndItsOwnNameAndCanBeDeleted() throws Exception {
        Activity admin = groups();
        AppDriver.click(admin, "super_user_group_add_layout");
        Activity create = open(admin);
        AppDriver.type(create, "group_name_edit", "Trainers");
        // Resetting the toast record means the next read sees only this click's toast.
        ShadowToast.reset();
        // A name without members is refused with super_user_group_add_empty.
        AppDriver.click(create, "titlebar_right_btn");
        assertEquals(create.getString(ralrano.core.R.string.super_user_group_add_empty), ShadowToast.getTextOfLatestToast());

        AppDriver.click(create, "super_user_group_add_member_layout");
        Activity picker = open(create);
        AppDriver.waitFor("the members", () -> rows(picker, "super_user_member_refresh_list").size() == 4);
        tapRow(picker, "super_user_member_refresh_list", "Lee Learner");
        AppDriver.click(picker, "member_select_complete_btn");
        back(picker, create);
        // With a member chosen, the name of an existing group is refused with group_create_exists.
        AppDriver.type(create, "group_name_edit", "Sales leads");
        AppDriver.click(create, "titlebar_right_btn");
        assertEquals(create.getString(ralrano.core.R.string.group_create_exists), ShadowToast.getTextOfLatestToast());

        // A new name creates the group with only the chosen member, id 201, and finishes the
        // screen.
        AppDriver.type(create, "group_name_edit", "Trainers");
        AppDriver.click(create, "titlebar_right_btn");
        AppDriver.waitFor("the new group", () -> create.isFinishing());
        assertEquals("[\"201\"]", mStore.find("groups", "name", "Trainers").getJSONArray("users").toString());
        back(create, admin);
        AppDriver.waitFor("the list with it", () -> rows(admin, "super_user_group_refresh_list").contains("Trainers"));

        tapRow(admin, "super_user_group_refresh_list", "Trainers");
        Activity group = open(admin);
        AppDriver.waitFor("its member", () -> rows(group, "super_user_member_refresh_list").size() == 1);
        AppDriver.click(group, "title_right");
        // On a group's screen the menu's edit_group entry leads to a confirm dialog whose
        // alert_btn_1x deletes the group.
        tapInDialog("edit_group");
        tapInDialog("alert_btn_1x");
        AppDriver.waitFor("the deletion", () -> group.isFinishing());
        assertNull(mStore.find("groups", "name", "Trainers"));
        back(group, admin);
        // After the deletion the list is back to the two seeded groups.
        AppDriver.waitFor("the list without it", () -> rows(admin, "super_user_group_refresh_list").size() == 2);
    }
}
