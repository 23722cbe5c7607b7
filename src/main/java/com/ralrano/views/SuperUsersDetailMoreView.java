/*
 * A full-screen popup menu with edit, delete and cancel entries; the first two are forwarded to a
 * listener. The window is configured and its layout inflated first, and then the three text views
 * are found and given the popup itself as their click handler. Clicks are throttled by a shared
 * fast-double-click check. Every accepted click dismisses the popup, while cancel and taps on the
 * background do nothing else.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;

public class SuperUsersDetailMoreView extends PopupWindow implements View.OnClickListener {

	private Context mContext;
	private OnItemSelectedListener mListener;
	private TextView deleteTv,editTv,cancelTv;


	public SuperUsersDetailMoreView(Context context, OnItemSelectedListener listener) {
      super(context);
      mContext = context;
      mListener = listener;
      initPopWindow();
      initViews();
   }

   private void initPopWindow() {

      View contentView = LayoutInflater.from(mContext).inflate(R.layout.v4_popupwindow_user_detaile_more, null);
      setContentView(contentView);

      setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
      setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
      setFocusable(true);

      ColorDrawable dw = new ColorDrawable(Color.parseColor("#80000000"));
      setBackgroundDrawable(dw);
      setAnimationStyle(R.style.AddUserAndGroupAnimator);
      update();


   }


   private void initViews() {

      deleteTv = (TextView) getContentView().findViewById(R.id.delete);
      editTv = (TextView) getContentView().findViewById(R.id.edit_group);
      cancelTv = (TextView) getContentView().findViewById(R.id.cancel);

      deleteTv.setOnClickListener(this);
      editTv.setOnClickListener(this);
      cancelTv.setOnClickListener(this);
      // Listening on the root turns a tap outside the three entries into a dismissal.
      getContentView().setOnClickListener(this);

   }

   @Override
   public void onClick(View v) {
      // A click rejected as too fast returns before any branch runs, so the popup stays open and
      // no callback fires.
      if (GKUtils.isFastDoubleClick()) {
         return;
      }
      // Views are matched by identity against the fields set in initViews. A view that matches
      // none of them falls through with no effect.
      if (v == editTv) {
         dismiss();
         if (mListener != null) {
           mListener.edit();
         }
      } else if (v == deleteTv) {
         dismiss();
         if (mListener != null) {
            mListener.delete();
         }

      } else if (v == cancelTv) {
         dismiss();
      } else if (v == getContentView()) {
         dismiss();
      }
   }

   public interface OnItemSelectedListener {
      void edit();
      void delete();
   }

}
