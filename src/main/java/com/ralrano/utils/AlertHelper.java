/*
 * Static shortcuts that build and show one-button and two-button alert dialogs. Each shorter
 * overload fills its missing arguments with null and delegates to the longest overload of its
 * family. That overload returns without doing anything when the context is null, swaps a null
 * title or button label for a default string resource, configures a builder and shows the dialog
 * it creates. Message, title and labels are typed as Object and handed to the builder unchanged,
 * so the builder decides which value types it accepts.
 */
package com.ralrano.utils;

import android.content.Context;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

public class AlertHelper {

    public static void show1BAlert(Context context, Object msg){
        show1BAlert(context, msg, null, null, null);
    }

    public static void show1BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener posClick){
        show1BAlert(context, msg, posClick, null, null);
    }

    public static void show1BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener posClick, Object positiveBtn){
        show1BAlert(context, msg, posClick, positiveBtn, null);
    }

    public static void show1BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener posClick, Object positiveBtn, Object title){
        // A null context means nothing is built or shown, and the caller gets no error or return
        // value to detect it.
        if(null == context)return;

        // Only null triggers a default; an empty string is passed through as given.
        if(null == title) title = R.string.dialog_general_title;
        if(null == positiveBtn) positiveBtn = R.string.dialog_btn_confirm;

        final MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        // posClick may be null here; it is handed to the builder unchanged together with the
        // label.
        builder.setOnPositiveClickListener(positiveBtn, posClick);
        final MPSAlert1BDialog dialog = builder.create();
        dialog.show();
    }

    public static void show2BAlert(Context context, Object msg){
        show2BAlert(context, msg, null, null, null, null, null);
    }

    public static void show2BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener posClick){
        show2BAlert(context, msg, posClick, null, null, null, null);
    }

    public static void show2BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener posClick, Object positiveBtn){
        show2BAlert(context, msg, posClick, positiveBtn, null, null, null);
    }

    public static void show2BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener posClick, Object positiveBtn, MPSAlertInterface.NegativeClickListener negClick){
        show2BAlert(context, msg, posClick, positiveBtn, negClick, null, null);
    }

    public static void show2BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener posClick, Object positiveBtn, MPSAlertInterface.NegativeClickListener negClick, Object negativeBtn){
        show2BAlert(context, msg, posClick, positiveBtn, negClick, negativeBtn, null);
    }

    /**
     * With a literal null as the fifth argument, Java picks the NegativeClickListener overload
     * above because it is more specific. This overload is reached only with a non-listener value
     * or a cast.
     */
    public static void show2BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener posClick, Object positiveBtn, Object negativeBtn){
        show2BAlert(context, msg, posClick, positiveBtn, null, negativeBtn, null);
    }

    /**
     * Unlike the other overloads, this one takes no positive listener, and positiveBtn sits in the
     * third slot, before negClick.
     */
    public static void show2BAlert(Context context, Object msg, Object positiveBtn, MPSAlertInterface.NegativeClickListener negClick, Object negativeBtn, Object title){
        show2BAlert(context, msg, null, positiveBtn, negClick, negativeBtn, title);
    }

    public static void show2BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener posClick, Object positiveBtn, MPSAlertInterface.NegativeClickListener negClick, Object negativeBtn, Object title){
        if(null == context)return;

        if(null == title) title = R.string.dialog_general_title;
        if(null == positiveBtn) positiveBtn = R.string.dialog_btn_confirm;
        // Each label defaults on its own, so a caller that gives only a positive label still gets
        // the standard cancel text on the negative button.
        if(null == negativeBtn) negativeBtn = R.string.dialog_btn_cancel;

        final MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setOnPositiveClickListener(positiveBtn, posClick);
        builder.setOnNegativeClickListener(negativeBtn, negClick);
        final MPSAlert2BDialog dialog = builder.create();
        dialog.show();
    }

}
