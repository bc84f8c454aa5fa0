/*
 * Holds the segment list of a split PDF as plain fields that Gson fills by name, so each field
 * must keep the exact spelling of its JSON key; there are no setters, so values come only from
 * parsing.
 */
package com.ralrano.model.media;

import java.io.Serializable;
import java.util.List;

/**
 * The ".manlist" of a split PDF, parsed with Gson from the JSON the server keeps beside the
 * document: "pre" is the base URL of the segment files, "detail" the segment file names in order,
 * "pdf_count" the number of segments and "total_pages" the page count of the whole document.
 * Serializable because it travels inside PDFParams.
 */
public class PDFManlist implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pre;
    private List<String> detail;
    private int pdf_count;
    private int total_pages;

    public String getPre() {
        return pre;
    }

    public List<String> getDetail() {
        return detail;
    }

    public int getPdf_count() {
        return pdf_count;
    }

    public int getTotal_pages() {
        return total_pages;
    }
}
