/*
 * Stand-in for the viewer activity of the app's copy of EBookDroid
 * (org.ebookdroid.ui.viewer.ViewerActivity): shows the PDF file given as the Intent's data, one page
 * at a time, drawn with the platform's PdfRenderer into an ImageView at the bottom of frameLayout.
 * Tapping the right half or swiping left turns to the next page, tapping the left half or swiping
 * right to the previous one; turning past the last or first page asks for the next or previous
 * section instead. The lifecycle goes to the Impl methods as in EBookDroid: onCreate calls
 * onCreateImpl, onPause calls onPauseImpl, onDestroy calls onDestroyImpl.
 */
package org.ebookdroid.ui.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import org.ebookdroid.core.PageIndex;

public class ViewerActivity extends Activity {

    /** Root view; the page is at the bottom, subclasses add their own views on top of it. */
    protected FrameLayout frameLayout;

    private final ViewerActivityController mController = new ViewerActivityController();

    private ImageView mPageView;
    private Bitmap mPageBitmap;

    private ParcelFileDescriptor mFile;
    private PdfRenderer mRenderer;
    private String mTitle;

    /** Zero-based page on screen, or -1 before the first page is shown. */
    private int mCurrentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.DKGRAY);
        mPageView = new ImageView(this);
        mPageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frameLayout.addView(mPageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final GestureDetector detector = new GestureDetector(this, new PageGestureListener());
        mPageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        setContentView(frameLayout);

        onCreateImpl(savedInstanceState);
        // After onCreateImpl, so a start page the subclass sets on the controller is used.
        openDocument();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseImpl(isFinishing());
    }

    @Override
    protected void onDestroy() {
        onDestroyImpl(isFinishing());
        closeDocument();
        super.onDestroy();
    }

    /** Called from onCreate once frameLayout is the content view, before the document opens. */
    protected void onCreateImpl(Bundle savedInstanceState) {
    }

    /** Called from onPause; finishing tells whether the activity is closing. */
    protected void onPauseImpl(boolean finishing) {
    }

    /** Called from onDestroy, before the document is closed. */
    protected void onDestroyImpl(boolean finishing) {
    }

    public ViewerActivityController getController() {
        return mController;
    }

    /**
     * Called after a page is shown. pageText is "current/total" (one-based), title the document's
     * file name, singlePageNum the one-based number of the new page. oldIndex is PageIndex.NULL for
     * the first page shown.
     */
    public void currentPageChanged(PageIndex oldIndex, PageIndex newIndex, String pageText,
            String title, int singlePageNum) {
    }

    /** Called when the reader turns past the last page; the viewer itself has nothing after it. */
    protected void jumpToNextSection() {
    }

    /** Called when the reader turns back past the first page; the viewer has nothing before it. */
    protected void jumpToPreviousSection() {
    }

    /** Called when the document cannot be opened (no data, unreadable, not a PDF, no pages). */
    protected void handleOpenException() {
    }

    /** Called when the document is given by a web address; the viewer only opens local files. */
    protected void handleOpenHttpException() {
    }

    private void openDocument() {
        Uri uri = getIntent().getData();
        if (uri == null) {
            handleOpenException();
            return;
        }
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            handleOpenHttpException();
            return;
        }
        try {
            mFile = getContentResolver().openFileDescriptor(uri, "r");
            if (mFile == null) {
                throw new IOException("no file for " + uri);
            }
            mRenderer = new PdfRenderer(mFile);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            closeDocument();
            handleOpenException();
            return;
        }
        int pageCount = mRenderer.getPageCount();
        if (pageCount == 0) {
            closeDocument();
            handleOpenException();
            return;
        }
        mTitle = uri.getLastPathSegment();

        int startPage;
        if (PDFConfig.currentSlideMode == PDFConfig.Direct.ToNext) {
            startPage = 0;
        } else if (PDFConfig.currentSlideMode == PDFConfig.Direct.ToPrevious) {
            startPage = pageCount - 1;
        } else {
            startPage = Math.max(0, Math.min(mController.getCachePage(), pageCount - 1));
        }
        showPage(startPage);
    }

    /** Turns delta pages; past either end the next or previous section is asked for. */
    private void turnPage(int delta) {
        if (mRenderer == null) {
            return;
        }
        int target = mCurrentPage + delta;
        if (target >= mRenderer.getPageCount()) {
            jumpToNextSection();
        } else if (target < 0) {
            jumpToPreviousSection();
        } else {
            showPage(target);
        }
    }

    /** Draws the page to fit the screen and reports the change. */
    private void showPage(int index) {
        PdfRenderer.Page page = mRenderer.openPage(index);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = Math.min((float) metrics.widthPixels / page.getWidth(),
                (float) metrics.heightPixels / page.getHeight());
        int width = Math.max(1, Math.round(page.getWidth() * scale));
        int height = Math.max(1, Math.round(page.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // PdfRenderer leaves the paper transparent.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();

        mPageView.setImageBitmap(bitmap);
        if (mPageBitmap != null) {
            mPageBitmap.recycle();
        }
        mPageBitmap = bitmap;

        PageIndex oldIndex = mCurrentPage < 0 ? PageIndex.NULL : new PageIndex(mCurrentPage, mCurrentPage);
        mCurrentPage = index;
        int pageCount = mRenderer.getPageCount();
        currentPageChanged(oldIndex, new PageIndex(index, index), (index + 1) + "/" + pageCount,
                mTitle, index + 1);
    }

    private void closeDocument() {
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFile = null;
        }
    }

    private class PageGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            turnPage(e.getX() > mPageView.getWidth() / 2f ? 1 : -1);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                turnPage(velocityX < 0 ? 1 : -1);
                return true;
            }
            return false;
        }
    }
}
