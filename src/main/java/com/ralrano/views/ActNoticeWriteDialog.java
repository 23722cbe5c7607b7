/*
 * Shows a dialog with a title, a hinted text box capped at 140 weighted characters, a close button
 * and a done button. The constructor stores the title, the hint and the listeners. onCreate
 * inflates the layout, sizes the window and wires the buttons and a text watcher. The watcher
 * trims input that is over the limit, updates the remaining-count label and enables done only for
 * non-blank text. Clicks go to the listeners, and the dialog dismisses itself only when the
 * matching listener is null.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;

/**
 * 弹出框的对话框
 */
public class ActNoticeWriteDialog extends Dialog implements DialogInterface.OnKeyListener,
        View.OnClickListener {

    private TextView feedBackTitleTv;
    private ImageView mCloseBtn;
    private ImageView mDoneBtn;
    private EditText mInputEdit;
    private TextView mInputCountTip;

    private Context mContext;

    public static interface OnCloseListener {
        public void close(Dialog dialog);
    }

    /**
     * Receives the dialog and the trimmed input; when this listener is set, the dialog does not
     * dismiss itself, so the listener must do it.
     */
    public static interface OnDoneListener {
        public void done(Dialog dialog, String input);
    }

    private OnCloseListener mCloseListener;
    private OnDoneListener mDoneListener;
    private String mDialogTitle;
    private String mHintText;

    /**
     * Static, so all instances share it; it is used only to delay the close callback by 10 ms.
     */
    private static Handler mHandler = new Handler();
    /**
     * Counted in calculateLength's weighted units, not chars: 140 units allow up to 280 ASCII
     * characters or 140 other characters.
     */
    private final int MAX_COUNT = 140;

    /**
     * 构造函数,创建对话框
     * 
     * @param context 上下文
     * @param closeListener 取消点击监听
     * @param doneListener 确认点击监听
     * @param title 对话框主信息
     */
    public ActNoticeWriteDialog(Context context, OnCloseListener closeListener,
            OnDoneListener doneListener, Object title, Object hint) {
        // title and hint may each be a string resource id (Integer) or a String; null or any other
        // type leaves the field null, and that null is later passed to the views.
        super(context, R.style.MPS_AlertDialogTheme);

        mContext = context;

        if (title != null) {
            if (title instanceof Integer) {
                mDialogTitle = context.getResources().getString((Integer) title);
            } else if (title instanceof String) {
                mDialogTitle = (String) title;
            }
        }
        if (hint != null) {
            if (hint instanceof Integer) {
                mHintText = context.getResources().getString((Integer) hint);
            } else if (hint instanceof String) {
                mHintText = (String) hint;
            }
        }

        mCloseListener = closeListener;
        mDoneListener = doneListener;
    }

    /**
     * Codes 1 through 126 count half a unit and every other char (0, 127, CJK) counts one, then
     * the sum is floored. Example: "ab中" gives 0.5 + 0.5 + 1 = 2, and "abc" gives 1.5, floored to
     * 1.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int) c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return (long) Math.floor(len);
    }

    /**
     * Shows MAX_COUNT minus the weighted length, e.g. 140 - 2 = 138 after typing "ab中".
     */
    private void calculateLeftCount() {
        mInputCountTip.setText(String.valueOf(MAX_COUNT - calculateInputCount()));
    }

    private long calculateInputCount() {
        return calculateLength(mInputEdit.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice_dialog);

        // 设置点击Dialog之外区域是否取消Dialog
        setCanceledOnTouchOutside(false);
        
        setOnKeyListener(this);

        // 获得窗体的属性
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims what lies behind the dialog at 30 percent.
        lp.dimAmount = 0.3f;
        getWindow().setAttributes(lp);

        // 设置宽度（预留出2边的空间）
        int mpsAlertDialogWidthOffset = mContext.getResources().getDimensionPixelOffset(
                R.dimen.mps_alert_dialog_width_offset);
        // 从系统中获取屏幕的宽和高
        int screenWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        // The context must be an Activity or the cast above throws ClassCastException; the width
        // is the screen width minus the side offset, e.g. 1080 - 60 = 1020 px.
        getWindow().getAttributes().width = screenWidth - mpsAlertDialogWidthOffset;

        mCloseBtn = (ImageView) findViewById(R.id.dialog_close_btn);
        mDoneBtn = (ImageView) findViewById(R.id.dialog_done_btn);
        mInputEdit = (EditText) findViewById(R.id.dialog_input_edit);
        mInputCountTip = (TextView) findViewById(R.id.dialog_input_count_tip);
        feedBackTitleTv = (TextView) findViewById(R.id.feedback_title_tv);

        // 监听按钮的点击事件
        mCloseBtn.setOnClickListener(this);
        mDoneBtn.setOnClickListener(this);
        // Done starts disabled with the idle image because the box starts empty; the watcher later
        // switches the enabled state and the image together.
        mDoneBtn.setEnabled(false);
        mDoneBtn.setImageResource(R.drawable.act_notice_dialog_normal);
        // 监听输入框的事件
        mInputEdit.addTextChangedListener(mTextWatcher);
        mInputEdit.setSelection(mInputEdit.length());

        // Fills the counter before any typing; with empty text it shows 140.
        calculateLeftCount();

        feedBackTitleTv.setText(mDialogTitle);
        mInputEdit.setHint(mHintText);
    }

    @Override
    public void onClick(View v) {
        // A tap is ignored whenever GKUtils.isFastDoubleClick returns true.
        if (GKUtils.isFastDoubleClick())
            return;
        if (v == mCloseBtn) {
            // 延迟回调关闭监听器
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mCloseListener != null) {
                        mCloseListener.close(ActNoticeWriteDialog.this);
                    } else {
                        dismiss();
                    }

                }
            }, 10);

        } else if (v == mDoneBtn) {
            // Leading and trailing whitespace is trimmed before the text is handed over.
            if (mDoneListener != null) {
                mDoneListener.done(ActNoticeWriteDialog.this, mInputEdit.getText().toString()
                        .trim());
            } else {
                dismiss();
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consuming the back key's release stops the dialog's default back handling, so back does
        // not close it; every other key event passes through.
        if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
            return true;
        } else {
            return false;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        // The selection bounds are captured before any edit, because the deletes below shift the
        // text.
        public void afterTextChanged(Editable s) {
            editStart = mInputEdit.getSelectionStart();
            editEnd = mInputEdit.getSelectionEnd();
            // Detaching the watcher first keeps s.delete from re-entering this method.
            mInputEdit.removeTextChangedListener(mTextWatcher);
            // While the weighted length is over 140, this deletes from one char before the
            // selection start to the selection end and steps both back, trimming text just before
            // the caret.
            while (calculateLength(s.toString()) > MAX_COUNT) {
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // The caret goes where trimming stopped. The watcher is then re-attached so later
            // edits are checked.
            mInputEdit.setSelection(editStart);
            mInputEdit.addTextChangedListener(mTextWatcher);
            calculateLeftCount();
            // Whitespace-only input counts as empty and keeps done disabled.
            if (s.toString().trim().length() == 0) {
                mDoneBtn.setEnabled(false);
                mDoneBtn.setImageResource(R.drawable.act_notice_dialog_normal);
            } else {
                mDoneBtn.setEnabled(true);
                mDoneBtn.setImageResource(R.drawable.act_notice_dialog_active);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
}
