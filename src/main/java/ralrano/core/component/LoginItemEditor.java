/*
 * Builds an input row from the login_item_editor layout: a left icon, a text field, a clear icon
 * on the right and a divider line. XML attributes pick one of three editor styles, the hint and
 * whether the divider shows. The attributes are read before initViews runs because initViews uses
 * them. A text watcher shows the clear icon while the field has text, and tapping that icon
 * empties the field. Callers then read or fill the field through getContent and setContent.
 */
package ralrano.core.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ralrano.core.R;

public class LoginItemEditor extends RelativeLayout {

    private ImageView mLeftIcon, mRightIcon;
    private EditText mEditor;
    /**
     * 0 gives the username icon, 1 a password field and 2 no left icon; any other value leaves the
     * inflated defaults untouched.
     */
    private int mEditorType = 0;
    private String mEditorHint = "";
    private View mGapLine;
    private boolean mShowGap;

    /**
     * No attributes are read here, so the type stays 0, the hint stays empty and mShowGap keeps
     * its default false, which hides the divider.
     */
    public LoginItemEditor(Context context) {
        super(context);
        initViews(context);
    }

    public LoginItemEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.LoginItemEditor);
        mEditorHint = styledAttributes.getString(R.styleable.LoginItemEditor_editor_hint);
        mEditorType = styledAttributes.getInt(R.styleable.LoginItemEditor_editor_type, 0);
        mShowGap = styledAttributes.getBoolean(R.styleable.LoginItemEditor_editor_showgap, true);
        styledAttributes.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.login_item_editor, this, true);
        mLeftIcon = (ImageView) findViewById(R.id.login_left_icon);
        mRightIcon = (ImageView) findViewById(R.id.login_right_icon);
        mEditor = (EditText) findViewById(R.id.login_input);
        mGapLine = findViewById(R.id.login_editor_gapline);

        if (mEditorType == 0) {
            mLeftIcon.setImageResource(R.drawable.login_username_icon);
        } else if (mEditorType == 1) {
            mLeftIcon.setImageResource(R.drawable.login_password_icon);
            // The text class combined with the password variation masks the input; the typeface is
            // reset afterwards because password input types switch the field to a monospace face.
            mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mEditor.setTypeface(Typeface.DEFAULT);
        } else if (mEditorType == 2) {
            mLeftIcon.setVisibility(View.GONE);
            // Padding is in pixels, so with the icon gone the text starts 8 px from the left edge.
            mEditor.setPadding(8, 0, 0, 0);
        }

        if (mShowGap) {
            mGapLine.setVisibility(View.VISIBLE);
        } else {
            mGapLine.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mEditorHint)) {
            mEditor.setHint(mEditorHint);
        } else {
            // getString returns null for a missing attribute, and isEmpty treats that like "", so
            // the hint is cleared.
            mEditor.setHint("");
        }
        mEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including setContent and the clear tap, so the clear icon
                // always tracks whether any text remains.
                if (s != null) {
                    if (s.length() > 0) {
                        mRightIcon.setVisibility(View.VISIBLE);
                    } else {
                        mRightIcon.setVisibility(View.GONE);
                    }
                }
            }
        });
        mRightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setText("");
            }
        });
    }

    /**
     * Hiding also sets the same 8 px left padding as type 2; showing only changes the icon's
     * visibility.
     */
    public void setIconVisibility(boolean isVisibility) {
        if (isVisibility) {
            mLeftIcon.setVisibility(View.VISIBLE);
        } else {
            mLeftIcon.setVisibility(View.GONE);
            mEditor.setPadding(8, 0, 0, 0);
        }
    }

    public void setIconRes(int resId) {
        mLeftIcon.setImageResource(resId);
    }

    public void setGapLineVisibility(boolean isVisibility) {
        if (isVisibility) {
            mGapLine.setVisibility(View.VISIBLE);
        } else {
            mGapLine.setVisibility(View.GONE);
        }
    }

    /**
     * Leading and trailing whitespace is removed, so "  bob " gives "bob" and a blank field gives
     * "".
     */
    public String getContent() {
        return mEditor == null ? null : mEditor.getText().toString().trim();
    }

    /**
     * null becomes "" so the field is cleared, which also hides the clear icon through the
     * watcher.
     */
    public void setContent(String content) {
        if (content == null) {
            content = "";
        }
        mEditor.setText(content);
    }

}
