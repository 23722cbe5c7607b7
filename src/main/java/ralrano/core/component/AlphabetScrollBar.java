/*
 * Maps a vertical touch position onto one of 26 equal letter cells and repaints the bar around
 * that choice. onTouchEvent turns each down or move into an index through letterIndexAt and stores
 * it in mTouchedIndex. Only when the index changes does it update the TextView, call the listener
 * and invalidate. onDraw reads the same field to tint the bar and the touched letter. Up or cancel
 * resets the index to -1, which hides the TextView and makes the next press report its letter even
 * if it lands on the previous one. onDraw and letterIndexAt split the padded height the same way,
 * so drawn cells and hit areas line up.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical A-Z index bar. Touching or sliding over it reports the letter under the finger to the
 * OnTouchBarListener (once per letter change) and shows that letter in the TextView given by
 * setTextView; the TextView is hidden again when the finger lifts.
 */
public class AlphabetScrollBar extends View {

    /** Gets the letter the user touched on the bar. */
    public interface OnTouchBarListener {
        /**
         * Called each time the finger reaches a different letter, including the first letter of
         * every press, and never again while the finger stays within one cell.
         */
        void onTouch(String letter);
    }

    private static final String[] LETTERS = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };

    private static final int COLOR_TEXT = Color.parseColor("#8A8A8A");
    private static final int COLOR_TEXT_TOUCHED = Color.parseColor("#147FA5");
    private static final int COLOR_BAR_TOUCHED = Color.parseColor("#22000000");

    private OnTouchBarListener mListener;

    private TextView mTextView;

    /** Index of the letter under the finger, -1 when not touched. */
    private int mTouchedIndex = -1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AlphabetScrollBar(Context context) {
        this(context, null);
    }

    public AlphabetScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The size is 12 sp converted to px, so it follows the font scale as well as screen
        // density.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setOnTouchBarListener(OnTouchBarListener listener) {
        mListener = listener;
    }

    /**
     * TextView that shows the touched letter while the bar is pressed.
     */
    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content width fits one letter plus padding.
        int width = (int) (mPaint.measureText("W") * 2) + getPaddingLeft() + getPaddingRight();
        // Height is not derived from the letters: getDefaultSize returns the full height the
        // parent offers for both wrap_content and match_parent, so the 26 cells stretch over
        // whatever space the layout allows.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTouchedIndex >= 0) {
            canvas.drawColor(COLOR_BAR_TOUCHED);
        }
        int top = getPaddingTop();
        // Example: a 520 px view with 10 px padding at top and bottom gives 500 / 26 ≈ 19.2 px per
        // letter.
        float cellHeight = (float) (getHeight() - top - getPaddingBottom()) / LETTERS.length;
        // Zero or negative when the padding fills the view; nothing but the touched tint is drawn
        // then.
        if (cellHeight <= 0) {
            return;
        }
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // ascent is negative and descent positive, so this moves the baseline down by half the
        // glyph height and puts each letter's visual centre on the middle of its cell.
        float textOffset = -(fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mTouchedIndex ? COLOR_TEXT_TOUCHED : COLOR_TEXT);
            float y = top + cellHeight * i + cellHeight / 2f + textOffset;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returning true for ACTION_DOWN is what makes the view receive the move and up events
            // that follow.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Keep the list from taking over the gesture while the finger slides on the bar.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                int index = letterIndexAt(event.getY());
                // Skips repeat work while the finger stays inside one cell, so the listener does
                // not get the same letter over and over.
                if (index != mTouchedIndex) {
                    mTouchedIndex = index;
                    String letter = LETTERS[index];
                    if (mTextView != null) {
                        mTextView.setText(letter);
                        mTextView.setVisibility(View.VISIBLE);
                    }
                    if (mListener != null) {
                        mListener.onTouch(letter);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchedIndex = -1;
                if (mTextView != null) {
                    mTextView.setVisibility(View.GONE);
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private int letterIndexAt(float y) {
        int top = getPaddingTop();
        int height = getHeight() - top - getPaddingBottom();
        // With no content height the division would give infinity or NaN; index 0 is returned
        // instead, so a touch on a collapsed bar reports "A".
        if (height <= 0) {
            return 0;
        }
        // Same cell split as onDraw. Example: with top padding 10 and content height 500, y = 100
        // gives (90 / 500) * 26 = 4.68, truncated to 4, which is "E".
        int index = (int) ((y - top) / height * LETTERS.length);
        // A finger dragged above or below the bar gives an index below 0 or above 25; the clamp
        // turns it into "A" or "Z", so LETTERS is never indexed out of range.
        return Math.max(0, Math.min(LETTERS.length - 1, index));
    }
}
