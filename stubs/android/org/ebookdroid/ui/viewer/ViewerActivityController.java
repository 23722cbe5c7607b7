/*
 * Stand-in for EBookDroid's org.ebookdroid.ui.viewer.ViewerActivityController: the viewer's
 * controller. Only the start page request the app makes is here; ViewerActivity reads it when it
 * opens the document.
 */
package org.ebookdroid.ui.viewer;

public class ViewerActivityController {

    /** Zero-based page to open the document at, or -1 for the first page. */
    private int mCachePage = -1;

    /** Opens the document at this zero-based page (used to restore the last read position). */
    public void setCachePage(int page) {
        mCachePage = page;
    }

    int getCachePage() {
        return mCachePage;
    }
}
