/*
 * Edits one survey question: its type, a title held to 50 weighted characters, and, for single- or
 * multi-choice questions, a list of answer options labelled A, B, C and so on. The fragment can
 * restore a question from JSON passed in its arguments. Every change to the title, the options or
 * the type re-runs isNextAndPushButtonEnable and reports the result to the host activity through
 * OnCreateSurveyAndExamListener. The host sets the type with setQuestionType and reads the result
 * back through getQuestionType, getQuestionContent and getOptionContainer. Options exist only as
 * child views of mOptionContainer, so their count, order and text are read from those views each
 * time.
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
 * 问卷调查内容编辑界面Fragment 针对单选/多选/问答题型
 */
public class SuperCreateSurveyEditFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = SuperCreateSurveyEditFragment.class.getSimpleName();

    private OnCreateSurveyAndExamListener mCreateListener;

    private RelativeLayout mAddContentLayout;
    private EditText mContentEdit;
    private TextView mContentCountTip;
    private RelativeLayout mAddOptionLayout;
    private ImageView mAddOptionBtn;
    private LinearLayout mOptionContainer;

    private QuestionType mQuestionType = QuestionType.None;

    /**
     * Checked against calculateLength's weighting, not the raw character count, for the title and
     * for each option. Up to 101 ASCII characters fit (50.5, rounded down to 50), but only 50
     * other characters.
     */
    private final int MAX_CONTENT_COUNT = 50; // 题目最大50个字

    /**
     * Question to restore in onViewCreated. It stays null when the arguments are absent or cannot
     * be parsed, and the form then starts empty.
     */
    private JSONObject mCacheJsonData = null; //本地保存数据

    @Override
    public void onAttach(Activity activity) {
        try {
            // The host activity must implement the listener; any other host fails here with a
            // ClassCastException that names the activity.
            mCreateListener = (OnCreateSurveyAndExamListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCreateSurveyAndExamListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //bundle bean data init
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // Expects the keys that setReviewLayout reads (question_type, text, candidates). A
                // missing or malformed string is printed and leaves mCacheJsonData null.
                mCacheJsonData = new JSONObject(bundle.getString("cache_json_data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v4_super_create_survey_edit_frg, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //views init
        initViews();

        //edit text watcher init
        initEditTextWatcher();

        //restore (default do nothing)
        if (mCacheJsonData != null) {
            // Runs after the watcher is installed, so restored text goes through the same
            // truncation, count and visibility updates as typed text.
            setReviewLayout(mCacheJsonData);
        }

        if(mCreateListener != null) {
            // Reports the starting state even for a fresh fragment; with an empty title that state
            // is disabled.
            mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
        }
    }

    /**
     * 初始化界面
     */
    protected void initViews() {
        // Views are looked up through getView(), so this must run only after onCreateView has
        // returned.
        mAddContentLayout = (RelativeLayout) getView().findViewById(R.id.survey_add_content_layout);
        mContentEdit = (EditText) getView().findViewById(R.id.survey_content_edit);
        mContentCountTip = (TextView) getView().findViewById(R.id.survey_title_count_tip);
        mAddOptionLayout = (RelativeLayout) getView().findViewById(R.id.survey_add_option_layout);
        mAddOptionBtn = (ImageView) getView().findViewById(R.id.survey_add_option_btn);
        mOptionContainer = (LinearLayout) getView().findViewById(R.id.survey_option_container);

        // Only the add-option button is routed through this fragment's onClick; each option's
        // reset button gets its own listener in createOptionItemView.
        mAddOptionBtn.setOnClickListener(this);
    }

    /**
     * 初始化输入框总字数监听器
     */
    private void initEditTextWatcher() {
        mContentEdit.addTextChangedListener(new TextWatcher() {
            private int editStart;
            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deletes the character before the cursor, one at a time, until the weighted
                // length is within MAX_CONTENT_COUNT. For example, a paste that brings the title
                // to 52 CJK characters loses the last two pasted characters.
                editStart = mContentEdit.getSelectionStart();
                editEnd = mContentEdit.getSelectionEnd();
                // The watcher is detached while deleting, so these edits do not re-enter
                // afterTextChanged; it is reattached once the cursor is placed.
                mContentEdit.removeTextChangedListener(this);
                while (calculateLength(s.toString()) > MAX_CONTENT_COUNT) { //超出字数则删除
                    s.delete(editStart - 1, editEnd);
                    editStart--;
                    editEnd--;
                }
                mContentEdit.setSelection(editStart);
                mContentEdit.addTextChangedListener(this);
                long count = calculateLength(mContentEdit.getText().toString());
                // Shows the remaining weight. For example, 24 ASCII characters weigh 12, so the
                // hint shows 50 - 12 = 38.
                mContentCountTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), (MAX_CONTENT_COUNT - count)));

                //动态显示 添加/移除选项卡
                if (mContentEdit.getText().toString().trim().length() > 0) {
                    // The option area appears once the title has non-blank text, except for open
                    // questions, which take no options. Clearing the title hides the area only
                    // when no options exist, so existing options stay reachable.
                    if(mQuestionType != QuestionType.Open) {
                        mAddOptionLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mOptionContainer.getChildCount() == 0) {
                        mAddOptionLayout.setVisibility(View.GONE);
                    }
                }

                //按下一步按钮状态改变回调
                if(mCreateListener != null) {
                    mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                }
            }

        });
        mContentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The count hint is shown only while the title has focus.
                if (hasFocus) {
                    mContentCountTip.setVisibility(View.VISIBLE);
                } else {
                    mContentCountTip.setVisibility(View.GONE);
                }
            }
        });

        // Places the cursor at the end and sets the hint for any text already in the box, because
        // the watcher fires only on later changes.
        mContentEdit.setSelection(mContentEdit.length()); //光标 调整至末尾
        long count = calculateLength(mContentEdit.getText().toString());
        mContentCountTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), (MAX_CONTENT_COUNT - count)));
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeat taps, and taps after the activity is gone or finishing, because
        // createOptionItemView inflates through getActivity().
        if (GKUtils.isFastDoubleClick() || getActivity() == null || getActivity().isFinishing())
            return;

        if (v == mAddOptionBtn) { // 添加答案选项
            View optionView = createOptionItemView();
            // createOptionItemView picks the letter from the current child count, so each new view
            // must be added right after it is created for the letters to stay in order.
            mOptionContainer.addView(optionView);

            //设置焦点，并抬高键盘
            optionView.requestFocus();

            // A new empty option disables the add button until it is filled in.
            mAddOptionBtn.setEnabled(isAddOptionEnable());

            //按下一步按钮状态改变回调
            if(mCreateListener != null) {
                mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
            }
        }
    }

    //设置类型，显示相应区域
    public void setQuestionType(QuestionType questionType) {
        // Touches mAddContentLayout and mContentEdit directly, so the host must call this only
        // after the views exist. The option area's visibility is not changed here; it follows the
        // next title edit.
        mQuestionType = questionType;

        //显示区域
        mAddContentLayout.setVisibility(View.VISIBLE);

        //标题框获取焦点
        mContentEdit.requestFocus();

        //按下一步按钮状态改变回调
        if(mCreateListener != null) {
            mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
        }
    }

    public int getQuestionType() {
        // Uses the same codes that setReviewLayout reads from question_type: Single 1, Multi 2,
        // Open 3. None yields 0.
        int type = 0;
        if (mQuestionType == QuestionType.Single) {
            type = 1;
        } else if (mQuestionType == QuestionType.Multi) {
            type = 2;
        } else if (mQuestionType == QuestionType.Open) {
            type = 3;
        }
        return type;
    }

    public String getQuestionContent() {
        // Trimmed, so a title made only of spaces comes back as an empty string.
        return mContentEdit.getText().toString().trim();
    }

    public LinearLayout getOptionContainer() {
        // Returns the live container. Each child is an option item whose text sits in its
        // option_edit view, in display order.
        return mOptionContainer;
    }

    /**
     * 计算输入字符的长度
     *
     * @param text 输入的字符
     */
    private long calculateLength(CharSequence text) {
        // Characters with codes 1 to 126 weigh half; all others, including 0 and 127, weigh one.
        // The sum is rounded down: "ab中" gives 0.5 + 0.5 + 1 = 2, and "abc" gives 1.5, so 1.
        double len = 0;
        for (int i = 0; i < text.length(); i++) {
            int tmp = text.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return (long) Math.floor(len);
    }

    /**
     * 是否能添加更多的选项
     *
     * @return 最大是10个选项, 并且已有选项都编写完毕.
     */
    private boolean isAddOptionEnable() {
        boolean enableNext = false;
        // True only with fewer than 10 options and none of them blank. With no options it returns
        // true; it returns false at the first blank option.
        if (mOptionContainer.getChildCount() < 10) {
            for (int i = 0; i < mOptionContainer.getChildCount(); i++) {
                View v = mOptionContainer.getChildAt(i);
                EditText inputEt = (EditText) v.findViewById(R.id.option_edit);
                if (inputEt.getText().toString().trim().length() == 0) {
                    return enableNext;
                }
            }
            enableNext = true;
        }
        return enableNext;
    }

    /**
     * 输入框是否为空
     *
     * @param inputEt 输入框
     */
    private boolean isEmptyInput(EditText inputEt) {
        // Null, empty and whitespace-only input all count as empty.
        if (inputEt == null || inputEt.length() == 0) {
            return true;
        }
        String s = inputEt.getText().toString();
        if (s == null || s.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 选项是否输入满足条件<br>
     * 1). 单/多选题， 选项>=2, 无空白输入<br>
     * 2). 其他类型，无空白输入即可
     */
    public boolean isNextAndPushButtonEnable() {
        try {
            // A title is required for every type, including None.
            if (isEmptyInput(mContentEdit)) {
                return false;
            }

            // Only choice questions need options: every option must be non-blank and there must be
            // at least two. Open and None pass with a title alone. For example, a single-choice
            // question with options "Yes" and "" stays disabled.
            if (mQuestionType == QuestionType.Single || mQuestionType == QuestionType.Multi) {
                for (int i = 0; i < mOptionContainer.getChildCount(); i++) {
                    View v = mOptionContainer.getChildAt(i);
                    EditText inputEt = (EditText) v.findViewById(R.id.option_edit);
                    if (isEmptyInput(inputEt)) {
                        return false;
                    }
                }

                if (mOptionContainer.getChildCount() < 2) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 重置选项ABC序号
     */
    private void resetOptionViewIndex() {
        // Relabels by position after a removal. Code 65 is 'A', so the third child becomes "C.".
        // The 10-option cap on the add button keeps those labels within A to J.
        int childCount = mOptionContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = mOptionContainer.getChildAt(i);
            TextView indexTv = (TextView) v.findViewById(R.id.option_index);
            indexTv.setText(String.valueOf((char) (65 + i)) + ".");
        }

        //设置焦点
        if (childCount > 0) {
            View firstOptionView = mOptionContainer.getChildAt(0);
            EditText inputEt = (EditText) firstOptionView.findViewById(R.id.option_edit);
            inputEt.requestFocus();
        } else {
            mContentEdit.requestFocus();
        }
    }

    /**
     * 创建选项布局
     */
    private View createOptionItemView() {
        // Inflates through the activity, so getActivity() must be non-null; onClick checks this
        // first. The letter label set below uses the count before this view is added, so with two
        // options present it becomes "C.".
        final View optionView = getActivity().getLayoutInflater().inflate(R.layout.v4_super_create_survey_option_item, null);
        TextView indexTv = (TextView) optionView.findViewById(R.id.option_index);
        final EditText inputEt = (EditText) optionView.findViewById(R.id.option_edit);
        final TextView countTip = (TextView) optionView.findViewById(R.id.option_tip);
        final ImageView resetBtn = (ImageView) optionView.findViewById(R.id.option_edit_reset);

        //text change
        inputEt.addTextChangedListener(new TextWatcher() {
            private int editStart;
            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Applies the same truncation and count update as the title watcher to this
                // option's box. Option text affects both buttons, so it then re-checks the add
                // button and the next button.
                editStart = inputEt.getSelectionStart();
                editEnd = inputEt.getSelectionEnd();
                inputEt.removeTextChangedListener(this);
                while (calculateLength(s.toString()) > MAX_CONTENT_COUNT) { //超出字数则删除
                    s.delete(editStart - 1, editEnd);
                    editStart--;
                    editEnd--;
                }
                inputEt.setSelection(editStart);
                inputEt.addTextChangedListener(this);
                long count = calculateLength(inputEt.getText().toString());
                countTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), (MAX_CONTENT_COUNT - count)));

                mAddOptionBtn.setEnabled(isAddOptionEnable());

                //按下一步按钮状态改变回调
                if(mCreateListener != null) {
                    mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                }
            }
        });
        inputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The reset button and count hint are shown only on the focused option.
                if (hasFocus) {
                    resetBtn.setVisibility(View.VISIBLE);
                    countTip.setVisibility(View.VISIBLE);
                } else {
                    resetBtn.setVisibility(View.GONE);
                    countTip.setVisibility(View.GONE);
                }
            }
        });

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GKUtils.isFastDoubleClick()) return;
                // Resets in two steps. A tap on a non-empty option clears its text, which runs the
                // watcher; a tap on an empty option removes it, relabels the rest and re-checks
                // both buttons.
                if (inputEt.length() > 0) {
                    inputEt.setText(null);
                } else {
                    mOptionContainer.removeView(optionView);
                    resetOptionViewIndex(); //重置ABC..编号，如果控件全部删除，则需要获取输入焦点
                    mAddOptionBtn.setEnabled(isAddOptionEnable());

                    //按下一步按钮状态改变回调
                    if(mCreateListener != null) {
                        mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                    }
                }
            }
        });

        //default set
        indexTv.setText(String.valueOf((char) (65 + mOptionContainer.getChildCount())) + ".");
        // The hint starts at the full 50 for an empty option; the hint and reset button stay
        // hidden until the box gains focus.
        long count = calculateLength(inputEt.getText().toString());
        countTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), (MAX_CONTENT_COUNT - count)));
        countTip.setVisibility(View.GONE);
        resetBtn.setVisibility(View.GONE);

        return optionView;
    }

    //restore original selected type and set showing
    private void setReviewLayout(JSONObject bean) {
        if (bean != null) {
            try {
                //题型
                int type = bean.optInt("question_type");
                // Same codes as getQuestionType. Any other value leaves the type unchanged, which
                // is None for a new fragment.
                if (type == 1) {
                    mQuestionType = QuestionType.Single;
                } else if (type == 2) {
                    mQuestionType = QuestionType.Multi;
                } else if (type == 3) {
                    mQuestionType = QuestionType.Open;
                }

                //添加标题
                mAddContentLayout.setVisibility(View.VISIBLE);
                // setText fires the title watcher, which trims an over-long title and shows the
                // option area for non-open types.
                mContentEdit.setText(bean.optString("text"));

                //添加多个选项
                if (mQuestionType != QuestionType.Open) {
                    mAddOptionLayout.setVisibility(View.VISIBLE);
                    JSONArray array = bean.optJSONArray("candidates");
                    for (int i = 0; i < array.length(); i++) {
                        String candicate = array.optString(i);
                        View optionView = createOptionItemView();
                        EditText inputEt = (EditText) optionView.findViewById(R.id.option_edit);
                        // Text is set before addView, so the option's watcher runs while the
                        // option is not yet in the container.
                        inputEt.setText(candicate);
                        mOptionContainer.addView(optionView);
                    }
                }

                //按下一步按钮状态改变回调
                if(mCreateListener != null) {
                    // Reported again once all options are in place, since each option's watcher
                    // ran before that option joined the container.
                    mCreateListener.onNextAndPushButtonStatusChanged(isNextAndPushButtonEnable());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * None until setQuestionType or a restore sets a type.
     */
    public enum QuestionType {
        None, // 初始默认值
        Single, // 单选
        Multi, //多选
        Open //开放问答
    }
}
