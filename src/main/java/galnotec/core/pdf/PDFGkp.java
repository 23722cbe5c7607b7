/*
 * Holds the parsed page description as a small tree: the outer object wraps one Gkp, which pairs
 * the shared prefix with the page list in page order. No setters or constructors are declared, so
 * the fields can only be filled by field-level deserialization, and renaming a field breaks its
 * match with the key. The nested classes are static, so serializing them needs no outer instance.
 */
package galnotec.core.pdf;

import java.io.Serializable;
import java.util.List;

/**
 * Description of a document converted to page images, read from the course's ".gkp" file:
 * {"gkp": {"pre": "...", "detail": [{"fn": "..."}, ...]}}. Page i is fetched from pre + "/" + fn.
 * Passed to the image pager as a Serializable extra.
 */
public class PDFGkp implements Serializable {
    private static final long serialVersionUID = 4310877212907245611L;

    /**
     * Readers reach the pages through getGkp().getDetail().
     */
    private Gkp gkp;

    public Gkp getGkp() {
        return gkp;
    }

    /**
     * Page list and the address prefix shared by all pages.
     */
    public static class Gkp implements Serializable {
        private static final long serialVersionUID = -2637519940156783902L;

        private String pre;// 图片地址前缀
        private List<PdfUrl> detail;// 按页序排列的图片

        public String getPre() {
            return pre;
        }

        public List<PdfUrl> getDetail() {
            return detail;
        }
    }

    /**
     * One page image; fn is its file name under pre, also used as the local cache name.
     */
    public static class PdfUrl implements Serializable {
        private static final long serialVersionUID = 8825164006930437716L;

        private String fn;

        public String getFn() {
            return fn;
        }
    }
}
