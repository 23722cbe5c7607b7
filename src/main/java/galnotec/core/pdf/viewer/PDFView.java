/*
 * Creates its PDFViewAttacher in the constructor and forwards every change to the fitted geometry
 * to update(): a new drawable, a new resource or a new size. Each of these resets any zoom, so
 * replacing the image while zoomed shows the new page fitted.
 */
package galnotec.core.pdf.viewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView for one document page: fits the page into the view, zooms with two fingers, pans
 * while zoomed and reports taps. The work is done by its PDFViewAttacher.
 */
public class PDFView extends ImageView {
    private final PDFViewAttacher mAttacher;

    public PDFView(Context context) {
        super(context);
        mAttacher = new PDFViewAttacher(this);
    }

    /**
     * The listener is stored by the attacher, which also owns this view's touch listener.
     */
    public void setOnViewTapListener(PDFViewAttacher.OnViewTapListener listener) {
        mAttacher.setOnViewTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from the super constructor before the attacher exists.
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mAttacher.update();
    }
}
