/*
 * A full-screen, focusable popup that offers two choices, adding a user or adding a group, and
 * passes the choice to a listener supplied by the caller. The constructor sets up the window and
 * inflates its content before looking up the two buttons inside that content. Every click closes
 * the popup. A tap outside both buttons lands on the root view and only closes it.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galnotec.phone.lenovo.los.R;

public class SuperUsersCreateView extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private LinearLayout mAddUserBtn, mAddGroupBtn;
    private OnItemSelectedListener mListener;

    public SuperUsersCreateView(Context context, OnItemSelectedListener listener) {
        super(context);

        mContext = context;
        mListener = listener;

        // initViews reads getContentView(), so it must run after initPopWindow has set the
        // content.
        initPopWindow();
        initViews();
    }

    private void initPopWindow() {

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_users_create_view, null);
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Being focusable lets the popup take key events, so the back key can close it.
        setFocusable(true);

        ColorDrawable dw = new ColorDrawable(Color.parseColor("#80000000"));
        setBackgroundDrawable(dw);
        setAnimationStyle(R.style.AddUserAndGroupAnimator);
    }


    private void initViews() {

        mAddUserBtn = (LinearLayout) getContentView().findViewById(R.id.super_add_user_btn);
        mAddGroupBtn = (LinearLayout) getContentView().findViewById(R.id.super_add_group_btn);

        mAddUserBtn.setOnClickListener(this);
        mAddGroupBtn.setOnClickListener(this);
        // The root also gets this listener, so a tap on the area around the buttons works as a
        // cancel.
        getContentView().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch dismisses before calling back. With a null listener the click still closes
        // the popup.
        if (v == mAddUserBtn) {
            dismiss();
            if (mListener != null) {
              mListener.doAddUser();
            }
        } else if (v == mAddGroupBtn) {
            dismiss();
            if (mListener != null) {
                mListener.doAddGroup();
            }
        } else if (v == getContentView()) {
            dismiss();
        }
    }

    public interface OnItemSelectedListener {
        void doAddUser();
        void doAddGroup();
    }

}
