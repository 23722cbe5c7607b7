/*
 * Lets the user pick one phone contact and one of its numbers to invite. onCreate asks for
 * READ_CONTACTS when it is missing. Once the permission is granted, loadContacts reads the
 * contacts provider on an AsyncTask, and readContacts merges the provider's rows into one
 * PhoneContact per contact id. The result is sorted by first letter into mContacts, which the
 * adapter and the letter bar both index. A tap normalizes the number and finishes with the result.
 * The empty text tells a denied permission or a failed read apart from an address book with no
 * numbers.
 */
package com.ralrano.model.admin.member;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SIMContactAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SIMContact;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.AlphabetScrollBar;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.PinYin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @Description 超级后台——团队管理——从通讯录邀请
 * Lists the phone's contacts by first letter. Picking one (and one of its numbers when it has
 * several) returns "name" and "phone" with RESULT_OK; SuperUserMemberFragment then opens the
 * add-member screen with them.
 */
public class SuperNewSMSInvitePager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SuperNewSMSInvitePager.class.getSimpleName();
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 1;

    private View mBackBtn;
    private ListView mContactList;
    private TextView mEmptyTv;
    private AlphabetScrollBar mLetterBar;
    private TextView mLetterTv;
    private MPSWaitDialog mDialog;

    /**
     * Shared by the adapter and the letter bar, so index i means the same row in both. It is only
     * ever cleared and refilled, never reassigned.
     */
    private List<SIMContact> mContacts = new ArrayList<SIMContact>();
    private SIMContactAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_invite_pager);
        initViews();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            // With the permission already granted, loading starts at once. Otherwise it waits for
            // the permission callback.
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_CONTACTS_PERMISSION);
        }
    }

    private void initViews() {
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, null);
        mBackBtn = findViewById(R.id.titlebar_left_btn);
        mContactList = (ListView) findViewById(R.id.sms_invite_contact_list);
        mEmptyTv = (TextView) findViewById(R.id.empty_tv);
        mLetterBar = (AlphabetScrollBar) findViewById(R.id.sms_invite_letter_bar);
        mLetterTv = (TextView) findViewById(R.id.members_letter);

        mAdapter = new SIMContactAdapter(this, mContacts);
        mContactList.setAdapter(mAdapter);
        // The empty text stays hidden until the first load has finished.
        mEmptyTv.setVisibility(View.GONE);

        mBackBtn.setOnClickListener(this);
        mLetterBar.setTextView(mLetterTv);
        mLetterBar.setOnTouchBarListener(new AlphabetScrollBar.OnTouchBarListener() {
            @Override
            public void onTouch(String letter) {
                // Jumps to the first contact of that letter; letters without contacts do nothing.
                for (int i = 0; i < mContacts.size(); i++) {
                    // Depends on mContacts being sorted by letter, so the first match is where
                    // that section starts. For example, touching "C" with the letters A, A, B, C
                    // selects position 3.
                    if (letter.equals(mContacts.get(i).getFirstSpell())) {
                        mContactList.setSelection(i);
                        break;
                    }
                }
            }
        });

        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (GKUtils.isFastDoubleClick()) {
                    return;
                }
                final SIMContact contact = mAdapter.getItem(position);
                final List<String> phones = contact.getPhones();
                // readContacts adds only non-empty numbers, so every listed contact has at least
                // one. A single number is returned without asking.
                if (phones.size() == 1) {
                    returnContact(contact.getName(), phones.get(0));
                } else {
                    // A contact with several numbers asks which one to invite.
                    new AlertDialog.Builder(SuperNewSMSInvitePager.this)
                            .setTitle(ralrano.core.R.string.invite_choose_phone)
                            .setItems(phones.toArray(new String[phones.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // which indexes phones in the same order as the array given to
                                    // setItems.
                                    returnContact(contact.getName(), phones.get(which));
                                }
                            })
                            .setNegativeButton(ralrano.core.R.string.dialog_btn_cancel, null)
                            .show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CONTACTS_PERMISSION) {
            // An empty grantResults array is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                // When the permission is denied, nothing is loaded and the failed text is shown in
                // place of the list.
                mEmptyTv.setText(ralrano.core.R.string.get_contact_failed);
                mEmptyTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /** 读取通讯录，在后台线程查询，结果按首字母排序 **/
    private void loadContacts() {
        mDialog.show();
        new AsyncTask<Void, Void, List<SIMContact>>() {
            @Override
            protected List<SIMContact> doInBackground(Void... params) {
                try {
                    // Any exception from the provider becomes null, which onPostExecute shows as
                    // the failed text.
                    return readContacts();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<SIMContact> result) {
                // The dialog is dismissed even when the screen is finishing, before the early
                // return.
                mDialog.dismiss();
                if (isFinishing()) {
                    return;
                }
                mContacts.clear();
                if (result != null) {
                    mContacts.addAll(result);
                }
                mAdapter.notifyDataSetChanged();
                if (mContacts.size() == 0) {
                    // A null result means the read failed. An empty list means the address book
                    // has no numbers, which shows the no-results text.
                    mEmptyTv.setText(result == null ? ralrano.core.R.string.get_contact_failed
                            : ralrano.core.R.string.user_search_empty);
                    mEmptyTv.setVisibility(View.VISIBLE);
                } else {
                    mEmptyTv.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * One entry per contact with all of its numbers, in the order the provider returns them. A
     * contact without a name is shown under its first number.
     */
    private List<SIMContact> readContacts() {
        // Keyed by contact id so that the provider's one row per number merges into one entry.
        // LinkedHashMap keeps first-seen order until the sort.
        Map<Long, PhoneContact> contacts = new LinkedHashMap<Long, PhoneContact>();
        // The order matters: the columns are read below by index 0 to 3.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
        // No selection and no sort order, so every phone row of every contact comes back.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(0);
                    String name = cursor.getString(1);
                    String number = cursor.getString(2);
                    // Rows with an empty number are skipped. A contact whose numbers are all empty
                    // therefore never gets an entry.
                    if (GeneralTools.isEmpty(number)) {
                        continue;
                    }
                    // Trimmed before the duplicate check, so " 123" and "123" count as one number.
                    number = number.trim();
                    // The name and photo are taken from the first row seen for each contact.
                    PhoneContact contact = contacts.get(contactId);
                    if (contact == null) {
                        if (GeneralTools.isEmpty(name)) {
                            name = number;
                        }
                        // The adapter opens the photo through the contact's own uri, so that is
                        // what is kept, and only when the contact has a photo.
                        Uri photoUri = cursor.getLong(3) > 0
                                ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                                : null;
                        contact = new PhoneContact(name.trim(), getFirstSpell(name.trim()), photoUri);
                        contacts.put(contactId, contact);
                    }
                    // The comparison is exact, so the same number written two different ways stays
                    // as two entries.
                    if (!contact.getPhones().contains(number)) {
                        contact.getPhones().add(number);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even when a row read throws.
                cursor.close();
            }
        }

        List<SIMContact> list = new ArrayList<SIMContact>(contacts.values());
        // Sorted by letter with "#" last, then by the pinyin of the whole name, so the adapter's
        // section letters group correctly.
        Collections.sort(list, new Comparator<SIMContact>() {
            @Override
            public int compare(SIMContact lhs, SIMContact rhs) {
                String s1 = lhs.getFirstSpell();
                String s2 = rhs.getFirstSpell();
                // When the letters differ, "#" always sorts after any letter and letters compare
                // as strings. For example, "#" against "A" puts the "#" contact later.
                if (!s1.equals(s2)) {
                    if ("#".equals(s1)) {
                        return 1;
                    }
                    if ("#".equals(s2)) {
                        return -1;
                    }
                    return s1.compareTo(s2);
                }
                return PinYin.getPinYin(lhs.getName()).compareToIgnoreCase(PinYin.getPinYin(rhs.getName()));
            }
        });
        return list;
    }

    /**
     * Upper-case pinyin initial of the name, or "#" when it does not start with a letter.
     */
    private String getFirstSpell(String name) {
        // An empty name has no initial to convert, so it goes under "#".
        if (GeneralTools.isEmpty(name)) {
            return "#";
        }
        // Only the first character is converted and upper-cased. Any first letter outside A to Z
        // after that maps to "#".
        String pinyin = PinYin.getPinYin(name.substring(0, 1)).toUpperCase(Locale.getDefault());
        if (pinyin.length() > 0 && pinyin.charAt(0) >= 'A' && pinyin.charAt(0) <= 'Z') {
            return pinyin.substring(0, 1);
        }
        return "#";
    }

    /**
     * Hands the contact back. Spaces and hyphens are removed and a leading +86/0086 dropped, so
     * the number fits the 11-digit phone field of the add-member screen.
     */
    private void returnContact(String name, String phone) {
        // For example, "+86 138-0000-1111" becomes "+8613800001111" once spaces and hyphens are
        // gone, and then "13800001111".
        String formatPhone = phone.replaceAll("[\\s-]", "");
        if (formatPhone.startsWith("+86")) {
            formatPhone = formatPhone.substring(3);
        } else if (formatPhone.startsWith("0086")) {
            formatPhone = formatPhone.substring(4);
        }
        Intent data = new Intent();
        data.putExtra("name", name);
        data.putExtra("phone", formatPhone);
        // RESULT_OK is set only here. Leaving by back sets no result.
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View v) {
        // The title-bar back button is the only view this listener handles.
        if (!GKUtils.isFastDoubleClick() && v == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    /**
     * A contact read from the phone. SIMContact only offers getters, so the values are held here
     * and returned through them.
     */
    private static class PhoneContact extends SIMContact {
        private final String mName;
        private final String mFirstSpell;
        private final Uri mPhotoUri;
        /**
         * Filled by readContacts after construction. getPhones returns this same mutable list, and
         * readContacts appends to it through that getter.
         */
        private final List<String> mPhones = new ArrayList<String>();

        PhoneContact(String name, String firstSpell, Uri photoUri) {
            mName = name;
            mFirstSpell = firstSpell;
            mPhotoUri = photoUri;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getFirstSpell() {
            return mFirstSpell;
        }

        @Override
        public Uri getPhotoUri() {
            return mPhotoUri;
        }

        @Override
        public List<String> getPhones() {
            return mPhones;
        }
    }
}
