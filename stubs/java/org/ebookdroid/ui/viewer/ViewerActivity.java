package org.ebookdroid.ui.viewer;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.ebookdroid.core.PageIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the EBookDroid PDF viewer's ViewerActivity, the base class of the program's PDF
 * screens. It renders nothing: it opens the local PDF file named by the intent's data, counts its
 * pages, and shows the document name and "page/count" in a plain text view inside
 * {@link #frameLayout} (where subclasses add their overlays). A tap on the right half goes to the
 * next page, on the left half to the previous one; past the last or before the first page it
 * calls {@link #jumpToNextSection()} or {@link #jumpToPreviousSection()}. Every page change is
 * reported to {@link #currentPageChanged}. A file that is missing or no PDF goes to
 * {@link #handleOpenException()}; a remote (http) document to {@link #handleOpenHttpException()},
 * since this stand-in fetches nothing. The lifecycle hooks are onCreateImpl, onPauseImpl and
 * onDestroyImpl.
 */
public class ViewerActivity extends Activity {
    private static final String TAG = "ViewerActivity";
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern PAGE_COUNT = Pattern.compile("/Count\\s+(\\d+)");

    /** The viewer's root view; subclasses add overlays (watermark, buttons) to it. */
    protected FrameLayout frameLayout;

    private TextView mPageView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final DocumentController mController = new DocumentController();

    private final Runnable mOpen = new Runnable() {
        @Override
        public void run() {
            mController.open(getIntent().getData());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.WHITE);
        mPageView = new TextView(this);
        mPageView.setGravity(Gravity.CENTER);
        mPageView.setTextColor(Color.DKGRAY);
        mPageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() < v.getWidth() / 2f) {
                        mController.previousPage();
                    } else {
                        mController.nextPage();
                    }
                }
                return true;
            }
        });
        frameLayout.addView(mPageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frameLayout);

        onCreateImpl(savedInstanceState);
        // Opened after the subclass has set its start page, as the real viewer decodes later.
        mHandler.post(mOpen);
    }

    /** Called at the end of onCreate, before the document is opened. */
    protected void onCreateImpl(Bundle savedInstanceState) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseImpl(isFinishing());
    }

    /** Called when the viewer goes to the back. */
    protected void onPauseImpl(boolean finishing) {
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mOpen);
        onDestroyImpl(isFinishing());
        super.onDestroy();
    }

    /** Called when the viewer is destroyed. */
    protected void onDestroyImpl(boolean finishing) {
    }

    /** The controller of the open document. */
    public DocumentController getController() {
        return mController;
    }

    /**
     * Told of every page change: from and to which page, the "page/count" text, the document's
     * name and the new page's number counted from 1.
     */
    public void currentPageChanged(PageIndex oldIndex, PageIndex newIndex, String pageText, String bookTitle,
            int singlePageNum) {
        mPageView.setText(bookTitle + "\n" + pageText);
    }

    /** The reader went past the last page. */
    protected void jumpToNextSection() {
    }

    /** The reader went back before the first page. */
    protected void jumpToPreviousSection() {
    }

    /** The document could not be opened (missing, unreadable or no PDF). */
    protected void handleOpenException() {
        mPageView.setText("Cannot open " + mController.mTitle);
    }

    /** The document is remote, and this viewer fetches nothing. */
    protected void handleOpenHttpException() {
        mPageView.setText("Cannot fetch " + mController.mTitle);
    }

    /** Keeps the open document's page count and current page. */
    public class DocumentController {
        private String mTitle;
        private int mPageCount;
        private int mCurrentPage = -1;
        private int mCachePage;

        /** The page (from 0) to show when the document opens; at once if it is open already. */
        public void setCachePage(int page) {
            mCachePage = page;
            if (mPageCount > 0) {
                goToPage(page);
            }
        }

        private void open(Uri uri) {
            mTitle = uri == null ? null : uri.getLastPathSegment();
            if (uri == null) {
                Log.w(TAG, "no document given");
                handleOpenException();
                return;
            }
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                Log.w(TAG, "remote document not fetched: " + uri);
                handleOpenHttpException();
                return;
            }
            int pages;
            try {
                // The whole file is read into memory and its pages are found by pattern matching
                // on the raw bytes. EBookDroid instead opens the document through its native
                // decoding library and takes the count from the parsed page tree.
                pages = countPages(readAll(uri));
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + uri, e);
                pages = 0;
            } catch (SecurityException e) {
                Log.w(TAG, "cannot read " + uri, e);
                pages = 0;
            }
            if (pages <= 0) {
                handleOpenException();
                return;
            }
            mPageCount = pages;
            goToPage(mCachePage);
            // After sliding into this document, start from its near end.
            if (PDFConfig.currentSlideMode == PDFConfig.Direct.ToNext) {
                goToPage(0);
            } else if (PDFConfig.currentSlideMode == PDFConfig.Direct.ToPrevious) {
                goToPage(mPageCount - 1);
            }
        }

        private byte[] readAll(Uri uri) throws IOException {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("no stream for " + uri);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        }

        /** Page objects of a PDF, or its largest page-tree count when they are compressed; 0 if no PDF. */
        private int countPages(byte[] data) {
            String text = new String(data, StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF-")) {
                return 0;
            }
            int pages = 0;
            Matcher m = PAGE_OBJECT.matcher(text);
            while (m.find()) {
                pages++;
            }
            if (pages == 0) {
                Matcher c = PAGE_COUNT.matcher(text);
                while (c.find()) {
                    pages = Math.max(pages, Integer.parseInt(c.group(1)));
                }
            }
            // pages is 0 here when the file has the PDF header but neither pattern matched. For
            // example, a file whose page objects and page-tree counts sit only in compressed
            // object streams. The stub then opens it as a single page, while EBookDroid's decoder
            // would read the real number of pages from the page tree.
            return pages == 0 ? 1 : pages;
        }

        private void goToPage(int page) {
            int target = Math.max(0, Math.min(page, mPageCount - 1));
            if (target == mCurrentPage) {
                return;
            }
            int old = mCurrentPage;
            mCurrentPage = target;
            currentPageChanged(new PageIndex(old, old), new PageIndex(target, target),
                    (target + 1) + "/" + mPageCount, mTitle, target + 1);
        }

        private void nextPage() {
            if (mPageCount == 0) {
                return;
            }
            if (mCurrentPage + 1 < mPageCount) {
                goToPage(mCurrentPage + 1);
            } else {
                jumpToNextSection();
            }
        }

        private void previousPage() {
            if (mPageCount == 0) {
                return;
            }
            if (mCurrentPage > 0) {
                goToPage(mCurrentPage - 1);
            } else {
                jumpToPreviousSection();
            }
        }
    }
}
