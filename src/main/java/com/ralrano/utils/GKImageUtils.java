/*
 * Three separate steps meant to chain: read the EXIF angle from the photo file, turn the decoded
 * bitmap by it, then write the result as a JPEG. Each step meets null input, and the failures it
 * catches, by passing its input through or by returning 0 or null. The caller learns whether the
 * save worked from the returned path.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Picture helpers for uploads: the rotation a photo's EXIF data asks for, turning a bitmap, and
 * saving a bitmap as a JPEG file.
 */
public class GKImageUtils {

    private static final String TAG = "GKImageUtils";

    /** JPEG quality of saved pictures. */
    private static final int JPEG_QUALITY = 90;

    private GKImageUtils() {
    }

    /** 0, 90, 180 or 270: how far the photo must be turned clockwise to stand upright. */
    public static int getImageRoateDegree(String path) {
        // A null path, or a file without readable EXIF, counts as upright; mirrored and other
        // orientations also give 0.
        if (path == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "no exif data in " + path + ": " + e);
            return 0;
        }
    }

    /** The bitmap turned clockwise by the angle; the bitmap itself when nothing is to be done. */
    public static Bitmap rotateImage(int angle, Bitmap bitmap) {
        // Any multiple of 360, e.g. 360 or -720, returns the input object itself, while 90 or -270
        // go on to make a new bitmap.
        if (bitmap == null || angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            // createBitmap leaves the input untouched; for 90 or 270 the result has its width and
            // height swapped.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        } catch (OutOfMemoryError e) {
            // When memory runs out, the unturned input is returned, so the result alone does not
            // show whether the turn happened.
            Log.w(TAG, "no memory to rotate the picture");
            return bitmap;
        }
    }

    /**
     * Saves the bitmap as a JPEG named fileName in the directory (created when missing) and
     * returns the file's path, or null when it could not be written.
     */
    public static String saveBitmap(Bitmap bitmap, String dirPath, String fileName) {
        if (bitmap == null || dirPath == null || fileName == null) {
            return null;
        }
        File dir = new File(dirPath);
        // An existing directory is used as it is. If a file of that name exists, or mkdirs fails,
        // the save ends with null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
            return null;
        }
        // An existing file of the same name is overwritten.
        File file = new File(dir, fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 of 100. A failed compress gives null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                return null;
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "cannot save " + file + ": " + e);
            return null;
        } finally {
            // The stream is closed on every path, including the early return after a failed
            // compress.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the data is written or the error already reported
                }
            }
        }
    }
}
