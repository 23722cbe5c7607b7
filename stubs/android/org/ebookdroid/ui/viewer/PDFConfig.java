/*
 * Stand-in for the PDF settings class of the app's copy of EBookDroid
 * (org.ebookdroid.ui.viewer.PDFConfig): which way the reader last moved between the sections
 * (separately downloaded parts) of a document.
 */
package org.ebookdroid.ui.viewer;

public class PDFConfig {

    /**
     * Direction of the section change that opened the current viewer: ToNext opens the new section
     * at its first page, ToPrevious at its last page, None at the requested (cached) page.
     */
    public static Direct currentSlideMode = Direct.None;

    public enum Direct {
        None, ToNext, ToPrevious
    }
}
