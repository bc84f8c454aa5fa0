/*
 * Plain holder with no setters, shaped for the Gson parse that HttpUtils.get does with a type,
 * which fills fields by name. It and its nested classes are Serializable, so the whole tree can be
 * serialized together.
 */
package gikoomlp.core.pdf;

import java.io.Serializable;
import java.util.List;

/**
 * The ".gkp" description of a document converted to page images, as the server sends it:
 * {"gkp": {"pre": "http://host/dir", "detail": [{"fn": "p1.jpg"}, ...]}}. Page i is at
 * pre + "/" + detail[i].fn.
 */
public class PDFGkp implements Serializable {

    /**
     * Fixed so serialized copies stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Gkp gkp;

    public Gkp getGkp() {
        return gkp;
    }

    /** The page list and the URL prefix they share. */
    public static class Gkp implements Serializable {

        private static final long serialVersionUID = 1L;

        private String pre;
        /**
         * May be null when the JSON has no "detail" key.
         */
        private List<PdfUrl> detail;

        public String getPre() {
            return pre;
        }

        public List<PdfUrl> getDetail() {
            return detail;
        }
    }

    /** One page image. */
    public static class PdfUrl implements Serializable {

        private static final long serialVersionUID = 1L;

        private String fn;

        /** The page image's file name, relative to the prefix. */
        public String getFn() {
            return fn;
        }
    }
}
