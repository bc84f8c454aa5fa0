package org.ebookdroid.core;

/**
 * Stand-in for the EBookDroid PDF viewer's PageIndex: the position of a page in the document
 * and in the viewer. The viewer stand-in shows one page per document page, so both are equal;
 * -1 means no page yet. Its text form is "[document:view]", e.g. "[-1:-1]" or "[2:2]", which the
 * program's page listeners compare.
 */
public class PageIndex {
    private final int mDocIndex;
    private final int mViewIndex;

    public PageIndex(int docIndex, int viewIndex) {
        mDocIndex = docIndex;
        mViewIndex = viewIndex;
    }

    @Override
    public String toString() {
        return "[" + mDocIndex + ":" + mViewIndex + "]";
    }
}
