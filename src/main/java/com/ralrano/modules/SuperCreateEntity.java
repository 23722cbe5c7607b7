/*
 * Pairs a question's title text with the fragment that edits it, so that reordering the list also
 * reorders the fragments.
 */
package com.ralrano.modules;

import android.support.v4.app.Fragment;

/**
 * 创建题目排序项: a question's title shown in the sort list, and the edit fragment it belongs to.
 */
public class SuperCreateEntity {
    private String content;
    /**
     * Holds the fragment object itself.
     */
    private Fragment fragment;

    public SuperCreateEntity(String content, Fragment fragment) {
        this.content = content;
        this.fragment = fragment;
    }

    public String getContent() {
        return content;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
