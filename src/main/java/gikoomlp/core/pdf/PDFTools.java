/*
 * Writes downloaded page bytes to files under SAVE_DIR and copies one chosen page to the fixed
 * temp path the viewer reads. saveBitmap first writes each page to a ".part" file and then renames
 * it into place, so the page's own name never holds half-written data. createTempBitmap overwrites
 * the temp file from a stored page, so a page must be saved before it can be shown. Both methods
 * log and swallow I/O errors and delete the file they were writing, so no partial output is left
 * behind.
 */
package gikoomlp.core.pdf;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local store of downloaded page images. Pages are kept under {@link #SAVE_DIR} by their file
 * name; the page being shown is copied to SAVE_DIR + "temp.pdf", the one file the viewer decodes.
 */
public final class PDFTools {

    private static final String TAG = "PDFTools";

    /** Folder of the stored pages, ending with a separator. */
    public static final String SAVE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/.pdfpages/";

    private static final String TEMP_NAME = "temp.pdf";

    private PDFTools() {
    }

    /** Stores a downloaded page under SAVE_DIR + fn, replacing an older copy. */
    public static void saveBitmap(byte[] data, String fn) {
        // A null page or name writes nothing and logs nothing.
        if (data == null || fn == null) {
            return;
        }
        File target = new File(SAVE_DIR + fn);
        File parent = target.getParentFile();
        // fn may name subfolders, which are made first; if that fails the page is not saved.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.w(TAG, "cannot create " + parent);
            return;
        }
        File tmp = new File(target.getPath() + ".part");
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // The older copy is deleted before the rename, since renaming onto an existing file
            // fails on some platforms.
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target);
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot rename " + tmp);
            }
        } catch (IOException e) {
            Log.w(TAG, "save page failed: " + e);
            // Removes the leftover part file; when the rename itself failed, the older copy is
            // already gone.
            tmp.delete();
        }
    }

    /**
     * Copies the stored page SAVE_DIR + fn to SAVE_DIR + "temp.pdf". When the page is missing the
     * temp file is removed, so no other page is shown in its place.
     */
    public static void createTempBitmap(String fn) {
        File temp = new File(SAVE_DIR + TEMP_NAME);
        File source = new File(SAVE_DIR + fn);
        if (!source.isFile()) {
            temp.delete();
            return;
        }
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // Copies in 8 KB chunks until read returns -1 at the end of the file.
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "temp page failed: " + e);
            // A half-written temp file is removed, so the viewer never decodes cut-off data.
            temp.delete();
        }
    }
}
