/*
 * Stand-in for EBookDroid's org.ebookdroid.core.PageIndex: the position of a page, as its index in
 * the document and its index in the view (the same unless pages are split), both zero-based.
 */
package org.ebookdroid.core;

public class PageIndex {

    /** No page: the position before the first page change of a document. */
    public static final PageIndex NULL = new PageIndex(-1, -1);

    private final int mDocIndex;
    private final int mViewIndex;

    public PageIndex(int docIndex, int viewIndex) {
        mDocIndex = docIndex;
        mViewIndex = viewIndex;
    }

    /** "[docIndex:viewIndex]", for example "[0:0]" for the first page and "[-1:-1]" for NULL. */
    @Override
    public String toString() {
        return "[" + mDocIndex + ":" + mViewIndex + "]";
    }
}
