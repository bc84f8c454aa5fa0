package org.ebookdroid.ui.viewer;

/**
 * Stand-in for the PDF viewer's PDFConfig: the direction in which the reader slid into the
 * document now opening (a segment of a longer book). ViewerActivity reads it when a document
 * opens: after sliding forward it moves to the first page, after sliding back to the last.
 */
public class PDFConfig {

    public enum Direct {
        None,
        ToPrevious,
        ToNext
    }

    public static Direct currentSlideMode = Direct.None;

    private PDFConfig() {
    }
}
