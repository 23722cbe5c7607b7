/*
 * First step of composing a question: the user types a title into one edit box, which is limited
 * to 512 length units. ASCII characters count as half a unit and others as one. Every length
 * calculation also enables the next button only while the trimmed text is non-blank. The host
 * activity must implement SendQuestionCallback, which onAttach enforces. The host receives cancel
 * from the left button and a switch to fragment index 1 from the right button. The keyboard is
 * raised on each resume, and optional "keywords" arguments prefill the box.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrano.utils.GKUtils;

import ralrano.core.R;

import java.util.List;

import org.json.JSONObject;

public class MPSSendQuestionFragment1 extends Fragment implements View.OnClickListener
{ 
    public final static String TAG = MPSSendQuestionFragment1.class.getSimpleName();
     
    private ImageView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private EditText mInputEdit;
    private InputMethodManager mInputManager;
    private TextView mInputCountTips;
    private SendQuestionCallback mSendCallback;
    private String mKeyWords;
    
    /**
     * Measured in calculateLength units, not characters.
     */
    private final int MAX_TITLE_COUNT = 512;

    /**
     * Chars with codes 1 to 126 add 0.5 and all others add 1, then the total is floored: "ab中"
     * gives 0.5 + 0.5 + 1 = 2, and "abc" gives 1.5, which floors to 1. The method also sets the
     * next button's enabled state from the edit box's current trimmed text, not from c.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        int temp = 0;
        for (int i = 0; i < c.length(); i++) {
            temp = (int) c.charAt(i);
            if (temp > 0 && temp < 127) {
                len += 0.5;
            } else {
                len += 1;
            }
        }
        String str = mInputEdit.getText().toString().trim();
        if(str != null && str.trim().length() > 0) {
        	mTitleRightBtn.setEnabled(true);
        } else {
        	mTitleRightBtn.setEnabled(false);
        }
        return (long) Math.floor(len);
    }
    
    /**
     * Remaining units are 512 minus the input length; ten ASCII chars count as 5, so the format
     * string receives 507.
     */
    private void calculateLeftCount() {
        mInputCountTips.setText(String.format(
                getString(R.string.mps_qa_send_input),
                (MAX_TITLE_COUNT - calculateInputCount())));
    }
    
    private long calculateInputCount() {   
        return calculateLength(mInputEdit.getText().toString());
    }
    
    /**
     * Implemented by the host activity; this fragment calls only onSendCanceled and
     * onFragmentSwitch.
     */
    public interface SendQuestionCallback{
        public boolean isMavenExisted();
        public List<JSONObject> getSelectedMavens();
        public List<JSONObject> getSelectedGroups();
        public String getQuestionTitle();
        public void onSendCanceled();
        public void onSendCompleted();
        public void submitQuestionOrReply();
        public void onFragmentSwitch(int index);
    }
    
    @Override
    public void onAttach(Activity activity) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast runs before super.onAttach, so a host without the interface fails as soon
            // as the fragment attaches.
            mSendCallback = (SendQuestionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SendQuestionCallback");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputManager = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Optional prefill text, applied to the edit box in initViews.
            mKeyWords = bundle.getString("keywords");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Inflated without a parent, so the layout's root layout parameters are not applied
    	// against the container.
    	View view = inflater.inflate(com.galnotec.phone.lenovo.los.R.layout.v4_send_question_frg1, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeyboard();
    }
    
    /**
     * Returns the text with surrounding whitespace removed.
     */
    public String getQuestionTitle(){
        String title = mInputEdit.getText().toString();
        if (title == null) {
            return null;
        }
        return title.trim();
        
    }
    
    private void showKeyboard() {
        if (mInputEdit != null && mInputManager != null) {
            mInputEdit.requestFocus();
            // SHOW_FORCED asks the input method to show the keyboard even though the request was
            // not made by the user.
            mInputManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
        }
    }

    private void hiddleKeyboard() {
        if (mInputEdit != null && mInputManager != null) {
            mInputManager.hideSoftInputFromWindow(
                    mInputEdit.getWindowToken(), 0);
        }
    }
    protected void initViews() {
        mTitleLeftBtn = (ImageView)getView().findViewById(com.galnotec.phone.lenovo.los.R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView)getView().findViewById(com.galnotec.phone.lenovo.los.R.id.titlebar_right_btn);
        mInputCountTips = (TextView)getView().findViewById(com.galnotec.phone.lenovo.los.R.id.input_edit_count_tip);
        mInputCountTips.setVisibility(View.GONE);
        mInputEdit = (EditText)getView().findViewById(com.galnotec.phone.lenovo.los.R.id.question_input_edit);
        // The watcher is added after setText, so the prefilled keywords are not passed through the
        // trimming watcher.
        mInputEdit.setText(mKeyWords);
        mInputEdit.setLongClickable(false);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mInputEdit.addTextChangedListener(TitleTextWatcher);
        mInputEdit.setSelection(mInputEdit.length());
        // Also runs calculateLength once, which sets the next button's enabled state for the
        // prefilled text.
        calculateLeftCount();
    }
    
    @Override
    public void onClick(View v) {
        // Ignores a second tap in quick succession so the host is not asked to cancel or switch
        // twice.
        if(GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mTitleLeftBtn) {
            if (getActivity() != null) {
            	hiddleKeyboard();
                if (mSendCallback != null) {
                    mSendCallback.onSendCanceled();
                }
            }
        } else if (v == mTitleRightBtn) {
            if(mSendCallback != null) {
                // Asks the host to move to step index 1; this fragment does not validate the title
                // beyond the enabled state of the button.
                mSendCallback.onFragmentSwitch(1);
            }
        }
    }

    private TextWatcher TitleTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // The selection is captured before trimming so deletions start at the cursor.
            editStart = mInputEdit.getSelectionStart();
            editEnd = mInputEdit.getSelectionEnd();
    
            // Trim characters before the cursor until the text fits the limit
            mInputEdit.removeTextChangedListener(TitleTextWatcher);
            // Deletes one char before the cursor each loop until the text fits. It stops at the
            // start of the text, so text after the cursor may still be over the limit.
            while (calculateLength(s.toString()) > MAX_TITLE_COUNT && editStart > 0) {
                // With the cursor at the end and no selection, typing one non-ASCII char at 512
                // units gives 513, so one pass removes that char and the text is back to 512.
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Places the cursor where the trimming stopped.
            mInputEdit.setSelection(editStart);
            // The listener was detached during the deletes so s.delete did not re-enter this
            // method; it is re-attached here for the next edit.
            mInputEdit.addTextChangedListener(TitleTextWatcher);
        }
    };
    
}
