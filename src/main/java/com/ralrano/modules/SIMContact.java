/*
 * Holds one address-book contact for a contact list: name, grouping letter, photo Uri and phone
 * numbers. It has only getters.
 */
package com.ralrano.modules;

import android.net.Uri;

import java.util.List;

/**
 * 通讯录联系人实体.
 */
public class SIMContact {
    private String name;
    /**
     * Section letter the list is grouped by.
     */
    private String firstSpell;
    /**
     * Contact photo, null when the contact has none.
     */
    private Uri photoUri;
    /**
     * A contact may have several numbers, so they are kept as a list.
     */
    private List<String> phones;

    public String getName() {
        return name;
    }

    public String getFirstSpell() {
        return firstSpell;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public List<String> getPhones() {
        return phones;
    }
}
