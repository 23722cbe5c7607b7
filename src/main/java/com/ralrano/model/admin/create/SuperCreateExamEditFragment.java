/*
 * Lets an admin compose one exam question: choose single or multiple choice, type the question
 * text, and add input rows for correct options and for other options. The question text and each
 * option's text are capped at 50 units. Every edit, add click or row removal re-runs helper
 * checks. These checks show or hide sections and enable or disable the add buttons, then tell the
 * host activity through the listener whether its next/push action may be enabled. Cached JSON
 * passed in the arguments is parsed in onCreate and rebuilt into the layout in onViewCreated,
 * after the views exist. Callers read the result through getQuestionType, getQuestionContent and
 * the two option containers.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.OnCreateSurveyAndExamListener;
import com.ralrano.utils.GKUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each child of the two option containers is an inflated row that holds an EditText with id
 * option_edit. Every check in this class finds a row's text through that id.
 */
public class SuperCreateExamEditFragment extends Fragment implements View.OnClickListener{

    /**
     * The limit is measured in calculateLength units, where ASCII characters count half. For
     * example, 100 ASCII letters make 50 units, and 50 non-ASCII characters also make 50. It
     * applies to the question text and to each option row.
     */
    private final int MAX_CONTENT_COUNT = 50;
    /**
     * Stays None until setQuestionType runs or cached JSON carries type 1 or 2. While None, the
     * option rules in isNextAndPushButtonEnable are skipped and only the question text is
     * required.
     */
    private QuestionType mQuestionType = QuestionType.None;
    private EditText mContentEdit;
    private TextView mContentCountTip;
    private RelativeLayout mAddContentLayout, mCorrectOptionLayout, mOtherOptionLayout;
    private LinearLayout mCorrectOptionContainer, mOtherOptionContainer;
    private ImageView mAddCorrectOptionBtn, mAddOtherOptionBtn;
    private TextView mCorrectOptionDes, mOtherOptionDes;
    /**
     * Filled from the "cache_json_data" argument in onCreate. It remains null when there are no
     * arguments or when parsing throws.
     */
    private JSONObject mCacheJsonData = null;
    /**
     * Assigned in onAttach. Each state change reports isNextAndPushButtonEnable() through it.
     */
    private OnCreateSurveyAndExamListener mCreateListener;
    
    /**
     * getQuestionType maps these values to 0, 1 and 2. setReviewLayout maps JSON type 1 and 2 back
     * to Single and Multi.
     */
    public enum QuestionType {
        None, 
        Single,
        Multi
    }
    
    public static final String TAG = SuperCreateExamEditFragment.class.getSimpleName();
    
    @Override
    public void onAttach(Activity activity) {
        // A host activity that lacks the listener interface fails here at once, with a message
        // naming the activity, rather than failing at a later callback.
        try {
            mCreateListener = (OnCreateSurveyAndExamListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCreateSurveyAndExamListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        if(args != null){
            // Any exception from parsing is caught and logged, so a bad cache just leaves
            // mCacheJsonData null and the fragment starts empty.
            try {
                mCacheJsonData = new JSONObject(args.getString("cache_json_data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up later in initViews through getView(), which only returns this
        // view after onCreateView has returned.
        return inflater.inflate(R.layout.v4_super_create_exam_edit_frg, null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. initViews must run first because the watcher setup uses mContentEdit.
        // setReviewLayout runs after the watcher is attached, so that setting the cached title
        // updates the count tip and the correct-option section.
        initViews();
        initEditTextWatcher();
        
        //Modify cache data
        if(mCacheJsonData!=null){
            setReviewLayout(mCacheJsonData);
        }
        // Reports the initial state even when there is no cached data, so the host's button starts
        // out correct.
        if(mCreateListener != null){
            mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
        }
    }

    /**
     * Relies on getView(), so it is only valid after onCreateView has returned. The add buttons
     * share this fragment's onClick.
     */
    protected void initViews() {
        mAddContentLayout = (RelativeLayout) getView().findViewById(R.id.exam_add_content_layout);
        mContentEdit = (EditText) getView().findViewById(R.id.exam_content_edit);
        mContentCountTip = (TextView) getView().findViewById(R.id.exam_title_count_tip);
        mCorrectOptionLayout = (RelativeLayout) getView().findViewById(R.id.exam_correct_option_layout);
        mCorrectOptionDes = (TextView) getView().findViewById(R.id.exam_correct_option_des);
        mAddCorrectOptionBtn = (ImageView) getView().findViewById(R.id.exam_add_correct_option_btn);
        mCorrectOptionContainer = (LinearLayout) getView().findViewById(R.id.exam_correct_option_container);
        mOtherOptionLayout = (RelativeLayout) getView().findViewById(R.id.exam_other_option_layout);
        mOtherOptionDes = (TextView) getView().findViewById(R.id.exam_other_option_des);
        mAddOtherOptionBtn = (ImageView) getView().findViewById(R.id.exam_add_other_option_btn);
        mOtherOptionContainer = (LinearLayout) getView().findViewById(R.id.exam_other_option_container);
        
        mAddCorrectOptionBtn.setOnClickListener(this);
        mAddOtherOptionBtn.setOnClickListener(this);
    }

    /**
     * Sets up length trimming and the remaining-count tip for the question text, plus tip
     * visibility on focus. It finishes by moving the cursor to the end and showing the starting
     * count; an empty field shows 50.
     */
    private void initEditTextWatcher() {
        mContentEdit.addTextChangedListener(new TextWatcher() {
            private int editStart;
            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                editStart = mContentEdit.getSelectionStart();
                editEnd = mContentEdit.getSelectionEnd();
                // The listener is removed while trimming so that its own deletions do not re-enter
                // afterTextChanged. It is re-added after the cursor is placed.
                mContentEdit.removeTextChangedListener(this);
                // Deletes the character before the cursor until the text fits. For example, at 49
                // units, pasting two non-ASCII characters gives 51 > 50, so one is removed and 50
                // remain. 101 ASCII characters give 50.5, which is floored to 50 and kept.
                while (calculateLength(s.toString()) > MAX_CONTENT_COUNT) {
                    s.delete(editStart - 1, editEnd);
                    editStart--;
                    editEnd--;
                }
                mContentEdit.setSelection(editStart);
                mContentEdit.addTextChangedListener(this);
                long count = calculateLength(mContentEdit.getText().toString());
                // Shows the remaining units, MAX_CONTENT_COUNT minus the current length, through
                // the format string.
                mContentCountTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), MAX_CONTENT_COUNT - count));
                // The correct-option section appears once the text is not blank. When the text is
                // blank it is hidden only if it has no rows, so existing rows never disappear.
                if(mContentEdit.getText().toString().trim().length() > 0){
                    mCorrectOptionLayout.setVisibility(View.VISIBLE);
                }else{
                    if(mCorrectOptionContainer.getChildCount() == 0){
                        mCorrectOptionLayout.setVisibility(View.GONE);
                    }
                }
                if(mCreateListener != null){
                    mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                }
            }
        });
        mContentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The count tip is visible only while the question field has focus.
                if(hasFocus){
                    mContentCountTip.setVisibility(View.VISIBLE);
                }else{
                    mContentCountTip.setVisibility(View.GONE);
                }
            }
        });
        mContentEdit.setSelection(mContentEdit.length());
        long count = calculateLength(mContentEdit.getText().toString());
        mContentCountTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), MAX_CONTENT_COUNT - count));
    }
    
    @Override
    public void onClick(View v) {
        // Debounced through GKUtils. A rapid second tap adds nothing and reports nothing.
        if(GKUtils.isFastDoubleClick()) return;
        if(v == mAddCorrectOptionBtn){
            View optionView = createCorrectOptionItemView();
            mCorrectOptionContainer.addView(optionView);
            // The new row is empty. In Multi, isAddCorrectOptionEnable therefore returns false and
            // the button stays disabled until the row has text. In Single it hides the add button
            // once a row exists. Because of &&, isMoreThanMaxCount and its side effects run only
            // when the first check returns true.
            optionView.requestFocus();
            mAddCorrectOptionBtn.setEnabled(isAddCorrectOptionEnable() && !isMoreThanMaxCount());
        }else if(v == mAddOtherOptionBtn){
            View optionView = createOtherOptionItemView();
            mOtherOptionContainer.addView(optionView);
            optionView.requestFocus();
            // A new empty other row makes isAddOtherOptionEnable false, so the button stays
            // disabled until every other row has text.
            mAddOtherOptionBtn.setEnabled(isAddOtherOptionEnable() && !isMoreThanMaxCount());
        }
        if(mCreateListener != null){
            mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
        }
    }
    
    /**
     * Must be called after the view is created, since it touches views. None leaves the labels as
     * they were. Rows created afterwards take their icons from the new type.
     */
    public void setQuestionType(QuestionType type){
        mQuestionType = type;
        mAddContentLayout.setVisibility(View.VISIBLE);
        mContentEdit.requestFocus();
        if (mQuestionType == QuestionType.Single) {
            mCorrectOptionDes.setText(getString(ralrano.core.R.string.exam_single_correct_option));
            mOtherOptionDes.setText(getString(ralrano.core.R.string.exam_single_other_option));
        }else if(mQuestionType == QuestionType.Multi){
            mCorrectOptionDes.setText(getString(ralrano.core.R.string.exam_multi_correct_option));
            mOtherOptionDes.setText(getString(ralrano.core.R.string.exam_multi_other_option));
        }
        if(mCreateListener != null){
            mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
        }
    }
    
    public int getQuestionType(){
        // 1 for Single, 2 for Multi and 0 otherwise, matching the JSON "type" read in
        // setReviewLayout.
        return mQuestionType == QuestionType.Single ? 1 : (mQuestionType == QuestionType.Multi ? 2 : 0);
    }
    
    public String getQuestionContent(){
        // Returned trimmed, so leading and trailing spaces are dropped from the saved question.
        return mContentEdit.getText().toString().trim();
    }
    
    /**
     * Exposes the live containers so a caller can read each row's option_edit text directly.
     */
    public LinearLayout getCorrentOptionContainer(){
        return mCorrectOptionContainer;
    }
    
    public LinearLayout getOtherOptionContainer(){
        return mOtherOptionContainer;
    }
    
    /**
     * Characters with codes 1 to 126 count 0.5 each. Every other char counts 1, including code 0,
     * 127 and above, and each half of a surrogate pair. For example, "abc" is 1.5 and returns 1,
     * and "ab" followed by one CJK character is 2.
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
        // 返回的长度为多少个汉字等价的长度（向下取整）
        return (long) Math.floor(len);
    }
    
    /**
     * Returns whether the add-correct button may be enabled, and also changes visibility as a side
     * effect. With no type set it simply returns true.
     */
    private boolean isAddCorrectOptionEnable(){
        if(mQuestionType == QuestionType.Single){
            // In Single, once one correct row exists the add button is hidden and false is
            // returned. The other-option section is shown only when all correct rows have text.
            if(mCorrectOptionContainer.getChildCount() >= 1){
                mAddCorrectOptionBtn.setVisibility(View.GONE);
                boolean isEditFinish = true;
                for(int i = 0; i < mCorrectOptionContainer.getChildCount(); i ++){
                    View view = mCorrectOptionContainer.getChildAt(i);
                    EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
                    if(inputEt.getText().toString().trim().length() == 0){
                        isEditFinish = false;
                        break;
                    }
                }
                if(isEditFinish){
                    mOtherOptionLayout.setVisibility(View.VISIBLE);
                    return false;
                }else {
                    mOtherOptionLayout.setVisibility(View.GONE);
                    return false;
                }
            }else if(mCorrectOptionContainer.getChildCount() == 0){
                // In Single with no correct rows, the add button comes back and true is returned.
                // The other section is hidden unless it already holds rows.
                mAddCorrectOptionBtn.setVisibility(View.VISIBLE);
                if(mOtherOptionContainer.getChildCount() == 0){
                    mOtherOptionLayout.setVisibility(View.GONE);
                }
                return true;
            }
        }else if(mQuestionType == QuestionType.Multi){
            // In Multi, two correct rows are the minimum that reveals the other section. Its add
            // button is enabled only when every correct row has text.
            if(mCorrectOptionContainer.getChildCount() >= 2){
                mOtherOptionLayout.setVisibility(View.VISIBLE);
                boolean isEditFinish = true;
                for(int i = 0; i < mCorrectOptionContainer.getChildCount(); i ++){
                    View view = mCorrectOptionContainer.getChildAt(i);
                    EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
                    if(inputEt.getText().toString().trim().length() == 0){
                        isEditFinish = false;
                        break;
                    }
                }
                if(isEditFinish){
                    mAddOtherOptionBtn.setEnabled(true);
                }else {
                    mAddOtherOptionBtn.setEnabled(false);
                }
            }else if(mCorrectOptionContainer.getChildCount() == 0){
                if(mOtherOptionContainer.getChildCount() == 0){
                    mOtherOptionLayout.setVisibility(View.GONE);
                }
            }
            // In Multi, any blank correct row disables adding another. With zero rows this loop is
            // skipped and true is returned.
            for(int i = 0; i < mCorrectOptionContainer.getChildCount(); i ++){
                View view = mCorrectOptionContainer.getChildAt(i);
                EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
                if(inputEt.getText().toString().trim().length() == 0){
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Caps correct and other rows together at 10; for example, 6 + 4 = 10 returns true. At the
     * cap, both add buttons are disabled and an empty other section is hidden.
     */
    private boolean isMoreThanMaxCount(){
        boolean result = false;
        int correntOptionCount = mCorrectOptionContainer.getChildCount();
        int otherOptionCount = mOtherOptionContainer.getChildCount();
        if(correntOptionCount + otherOptionCount >= 10){
            result = true;
            mAddCorrectOptionBtn.setEnabled(false);
            mAddOtherOptionBtn.setEnabled(false);
            if(mOtherOptionContainer.getChildCount() == 0){
                mOtherOptionLayout.setVisibility(View.GONE);
            }
        }
        return result;
    }
    
    /**
     * True when there are no other rows or when every other row has non-blank text.
     */
    private boolean isAddOtherOptionEnable(){
        for(int i = 0; i < mOtherOptionContainer.getChildCount(); i ++){
            View view = mOtherOptionContainer.getChildAt(i);
            EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
            if(inputEt.getText().toString().trim().length() == 0){
                return false;
            }
        }
        return true;
    }
    
    /**
     * A missing EditText counts as empty, as does text that is only whitespace.
     */
    private boolean isEmptyInput(EditText inputEt){
        if (inputEt != null) {
            if (inputEt.length() == 0) { return true; }
            String s = inputEt.getText().toString();
            if (s == null || s.trim().length() == 0) { return true; }
            return false;
        }
        return true;
    }
    
    /**
     * Rules for the host's next/push action. The question text must have length above 0. Single
     * needs at least one correct and one other row. Multi needs at least two correct rows, and its
     * other rows are optional. In both types every present row must be non-blank. Any exception is
     * logged and the method falls through to true.
     */
    public boolean isNextAndPushButtonEnable(){
        try {
            if(mContentEdit.length()==0){
                return false;
            }
            //Single choice
            if(mQuestionType==QuestionType.Single){
                if((mCorrectOptionContainer.getChildCount() == 0) 
                        || (mOtherOptionContainer.getChildCount() == 0)){
                    return false;
                }
                for(int i = 0; i < mCorrectOptionContainer.getChildCount(); i ++){
                    View view = mCorrectOptionContainer.getChildAt(i);
                    EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
                    if(isEmptyInput(inputEt)){
                        return false;
                    }
                }
                for(int i = 0; i < mOtherOptionContainer.getChildCount(); i ++){
                    View view = mOtherOptionContainer.getChildAt(i);
                    EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
                    if(isEmptyInput(inputEt)){
                        return false;
                    }
                }
            //Multi choice
            }else if(mQuestionType==QuestionType.Multi){
                if(mCorrectOptionContainer.getChildCount() < 2){
                    return false;
                }
                for(int i = 0; i < mCorrectOptionContainer.getChildCount(); i ++){
                    View view = mCorrectOptionContainer.getChildAt(i);
                    EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
                    if(isEmptyInput(inputEt)){
                        return false;
                    }
                }
                for(int i = 0; i < mOtherOptionContainer.getChildCount(); i ++){
                    View view = mOtherOptionContainer.getChildAt(i);
                    EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
                    if(isEmptyInput(inputEt)){
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // 空指针异常不考虑
            e.printStackTrace();
        }

        return true;
    }
    
    /**
     * Builds a correct-option row with the checked icon for the current type, but does not add it;
     * the caller adds it to mCorrectOptionContainer. The reset button and the count tip are shown
     * only while the row's field has focus.
     */
    private View createCorrectOptionItemView(){
        final View optionView = getActivity().getLayoutInflater().inflate(R.layout.v4_super_create_exam_correct_option_item, null);
        ImageView optionIcon = (ImageView) optionView.findViewById(R.id.option_icon);
        if(mQuestionType == QuestionType.Single){
            optionIcon.setImageResource(R.drawable.ic_v4_single_choose_checked);
        }else if(mQuestionType == QuestionType.Multi){
            optionIcon.setImageResource(R.drawable.ic_v4_multi_choose_checked);
        }
        final EditText inputEt = (EditText) optionView.findViewById(R.id.option_edit); 
        final TextView countTip = (TextView) optionView.findViewById(R.id.option_tip);
        final ImageView resetBtn = (ImageView) optionView.findViewById(R.id.option_edit_reset);
        inputEt.addTextChangedListener(new TextWatcher() {
            private int editStart;
            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                editStart = inputEt.getSelectionStart();
                editEnd = inputEt.getSelectionEnd();
                // Same trimming scheme as the question text. The listener is detached during
                // deletion so that trimming does not trigger itself.
                inputEt.removeTextChangedListener(this);
                while (calculateLength(s.toString()) > MAX_CONTENT_COUNT) {
                    s.delete(editStart - 1, editEnd);
                    editStart--;
                    editEnd--;
                }
                inputEt.setSelection(editStart);
                inputEt.addTextChangedListener(this);
                long count = calculateLength(inputEt.getText().toString());
                countTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), MAX_CONTENT_COUNT - count));

                // Each edit re-evaluates the correct add button and the visibility side effects of
                // isAddCorrectOptionEnable. For example, filling the last blank row in Single
                // reveals the other-option section.
                mAddCorrectOptionBtn.setEnabled(isAddCorrectOptionEnable() && !isMoreThanMaxCount());
                
                if(mCreateListener != null){
                    mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                }
            }
        });
        inputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    resetBtn.setVisibility(View.VISIBLE);
                    countTip.setVisibility(View.VISIBLE);
                }else{
                    resetBtn.setVisibility(View.GONE);
                    countTip.setVisibility(View.GONE);
                }
            }
        });
        resetBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(GKUtils.isFastDoubleClick()) return;
                // First tap on reset clears the text; setText(null) fires the watcher, which
                // refreshes the state. A tap on an already empty row removes the row.
                if(inputEt.length() > 0){
                    inputEt.setText(null);
                }else{
                    mCorrectOptionContainer.removeView(optionView);
                    // After removal, focus moves to the first remaining correct row, or to the
                    // question field when none remain. The add button and the host status are then
                    // recomputed.
                    if(mCorrectOptionContainer.getChildCount() > 0){
                        View view = mCorrectOptionContainer.getChildAt(0);
                        EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
                        inputEt.requestFocus();
                    }else{
                        mContentEdit.requestFocus();
                    }
                    mAddCorrectOptionBtn.setEnabled(isAddCorrectOptionEnable() && !isMoreThanMaxCount());
                    if(mCreateListener != null){
                        mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                    }
                }

            }
        });
        // Sets the starting tip and hides the tip and reset button, since a new row has no focus
        // yet.
        long count = calculateLength(inputEt.getText().toString());
        countTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), MAX_CONTENT_COUNT - count));
        countTip.setVisibility(View.GONE);
        resetBtn.setVisibility(View.GONE);
        return optionView;
    }
    
    /**
     * Builds an other-option row with the unchecked icon for the current type, again without
     * adding it. Its reset and trimming behave as for correct rows but update mAddOtherOptionBtn
     * and mOtherOptionContainer.
     */
    private View createOtherOptionItemView(){
        final View optionView = getActivity().getLayoutInflater().inflate(R.layout.v4_super_create_exam_other_option_item, null);
        ImageView optionIcon = (ImageView) optionView.findViewById(R.id.option_icon);
        if(mQuestionType == QuestionType.Single){
            optionIcon.setImageResource(R.drawable.ic_v4_single_choose_normal);
        }else if(mQuestionType == QuestionType.Multi){
            optionIcon.setImageResource(R.drawable.ic_v4_multi_choose_normal);
        }
        final EditText inputEt = (EditText) optionView.findViewById(R.id.option_edit); 
        final TextView countTip = (TextView) optionView.findViewById(R.id.option_tip);
        final ImageView resetBtn = (ImageView) optionView.findViewById(R.id.option_edit_reset);
        
        inputEt.addTextChangedListener(new TextWatcher() {
            private int editStart;
            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                editStart = inputEt.getSelectionStart();
                editEnd = inputEt.getSelectionEnd();
                inputEt.removeTextChangedListener(this);
                while (calculateLength(s.toString()) > MAX_CONTENT_COUNT) {
                    s.delete(editStart - 1, editEnd);
                    editStart--;
                    editEnd--;
                }
                inputEt.setSelection(editStart);
                inputEt.addTextChangedListener(this);
                long count = calculateLength(inputEt.getText().toString());
                countTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), MAX_CONTENT_COUNT - count));
                
                // The other add button is enabled only when every other row has text and the
                // 10-row cap is not reached.
                mAddOtherOptionBtn.setEnabled(isAddOtherOptionEnable() && !isMoreThanMaxCount());
                if(mCreateListener != null){
                    mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                }
            }
        });
        
        inputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    resetBtn.setVisibility(View.VISIBLE);
                    countTip.setVisibility(View.VISIBLE);
                }else{
                    resetBtn.setVisibility(View.GONE);
                    countTip.setVisibility(View.GONE);
                }
            }
        });
        resetBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(GKUtils.isFastDoubleClick()) return;
                if(inputEt.length() > 0){
                    inputEt.setText(null);
                }else{
                    // Focus falls back to the first remaining other row, or to the question field
                    // when the container is empty.
                    mOtherOptionContainer.removeView(optionView);
                    if(mOtherOptionContainer.getChildCount() > 0){
                        View view = mOtherOptionContainer.getChildAt(0);
                        EditText inputEt = (EditText) view.findViewById(R.id.option_edit); 
                        inputEt.requestFocus();
                    }else{
                        mContentEdit.requestFocus();
                    }
                    mAddOtherOptionBtn.setEnabled(isAddOtherOptionEnable() && !isMoreThanMaxCount());
                    if(mCreateListener != null){
                        mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                    }
                }

            }
        });
        long count = calculateLength(inputEt.getText().toString());
        countTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), MAX_CONTENT_COUNT - count));
        countTip.setVisibility(View.GONE);
        resetBtn.setVisibility(View.GONE);
        return optionView;
    }
    
    /**
     * Expects "type" (1 or 2), "title", and a "candidate" array of objects with "is_correct" and
     * "text". Any other type keeps the current mQuestionType.
     */
    private void setReviewLayout(JSONObject jsonObj){
        if(jsonObj != null){
            try {
                int type = jsonObj.optInt("type");
                if(type == 1){
                    mQuestionType = QuestionType.Single;
                    mCorrectOptionDes.setText(getString(ralrano.core.R.string.exam_single_correct_option));
                    mOtherOptionDes.setText(getString(ralrano.core.R.string.exam_single_other_option));
                }else if(type == 2){
                    mQuestionType = QuestionType.Multi;
                    mCorrectOptionDes.setText(getString(ralrano.core.R.string.exam_multi_correct_option));
                    mOtherOptionDes.setText(getString(ralrano.core.R.string.exam_multi_other_option));
                }
                mAddContentLayout.setVisibility(View.VISIBLE);
                // Setting the title fires the question watcher, which trims it to the limit,
                // updates the tip and reveals the correct section when the title is not blank.
                mContentEdit.setText(jsonObj.optString("title"));
                JSONArray candidates = jsonObj.optJSONArray("candidate");
                if(candidates != null && candidates.length() > 0){
                    for(int i=0; i< candidates.length(); i++){
                        // A non-object entry yields null here, and the exception this causes is
                        // caught below, so the rows after it are not built.
                        JSONObject candidate = candidates.optJSONObject(i);
                        boolean isCorrect = candidate.optBoolean("is_correct");
                        String content = candidate.optString("text");
                        if(isCorrect){
                            mCorrectOptionLayout.setVisibility(View.VISIBLE);
                            View correctView = createCorrectOptionItemView();
                            EditText inputEt = (EditText) correctView.findViewById(R.id.option_edit);
                            // Text is set before the row is attached. The row's watcher still runs
                            // and trims overlong cached text to the limit.
                            inputEt.setText(content);
                            mCorrectOptionContainer.addView(correctView);
                        }else{
                            mOtherOptionLayout.setVisibility(View.VISIBLE);
                            View otherView = createOtherOptionItemView();
                            EditText inputEt = (EditText) otherView.findViewById(R.id.option_edit);
                            inputEt.setText(content);
                            mOtherOptionContainer.addView(otherView);
                        }
                    }
                    // Button states are computed once, after all rows exist. This way the Single
                    // and Multi visibility rules and the 10-row cap see the full set of rows.
                    mAddCorrectOptionBtn.setEnabled(isAddCorrectOptionEnable() && !isMoreThanMaxCount());
                    mAddOtherOptionBtn.setEnabled(isAddOtherOptionEnable() && !isMoreThanMaxCount());
                }
                // Reported whether or not candidates existed, so a cache with only a title still
                // updates the host's button.
                if(mCreateListener != null){
                    mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}
