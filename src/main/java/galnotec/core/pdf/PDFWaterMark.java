/*
 * Draws the watermark text in a grid of rows turned by ROTATE_DEGREES around the view centre, and
 * redraws whenever setMarkText changes the text. Sizes come from display metrics, so the text is
 * 16sp and the gaps are 60dp across and 90dp down on any screen. Nothing is drawn while the text
 * is null or empty, or before layout has given the view a size.
 */
package galnotec.core.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * Transparent overlay that repeats a text (the reader's name) in slanted rows over the pages
 * below it. It does not take touches, so the pages keep working.
 */
public class PDFWaterMark extends View {
    private static final float ROTATE_DEGREES = -30f;
    private static final int MARK_COLOR = 0x30808080;// 半透明灰色

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mGapX;
    private final float mGapY;
    private String mMarkText;

    public PDFWaterMark(Context context) {
        super(context);
        mPaint.setColor(MARK_COLOR);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        mGapX = dp(60);
        mGapY = dp(90);
    }

    public void setMarkText(String text) {
        mMarkText = text;
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMarkText == null || mMarkText.length() == 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        // The horizontal step is the text width plus the gap, so even a long name never overlaps
        // the next mark in its row.
        float stepX = mPaint.measureText(mMarkText) + mGapX;
        float stepY = mGapY;
        // The rotated rows must still cover the corners, so fill a square as wide as the diagonal.
        float half = (float) Math.sqrt(w * w + h * h) / 2f;
        float cx = w / 2f;
        float cy = h / 2f;
        // save and restore keep the rotation from affecting anything drawn on this canvas
        // afterwards.
        canvas.save();
        canvas.rotate(ROTATE_DEGREES, cx, cy);
        int row = 0;
        // Rows span half a diagonal on each side of the centre. For a 1080x1920 view, half is
        // about 1101, so y runs from 960-1101 to 960+1101 in 90dp steps.
        for (float y = cy - half; y <= cy + half; y += stepY, row++) {
            // Every other row is shifted by half a step so the marks are staggered.
            float startX = cx - half - ((row % 2 == 0) ? 0 : stepX / 2f);
            for (float x = startX; x <= cx + half; x += stepX) {
                canvas.drawText(mMarkText, x, y, mPaint);
            }
        }
        canvas.restore();
    }
}
