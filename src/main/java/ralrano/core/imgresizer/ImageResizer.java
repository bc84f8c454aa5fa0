/*
 * Decodes an image file in two passes, first reading only its bounds and then its pixels at a
 * power-of-two sample size, and scales the result to a size taken from one target side plus the
 * source aspect ratio. All three resize overloads share targetSize for the output dimensions and
 * scale for the final copy. Only the file path uses sampleSize, so the decoded bitmap is never
 * smaller than the target but may be far smaller than the source.
 */
package ralrano.core.imgresizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import ralrano.core.imgresizer.opers.ResizeMode;

/**
 * Scales images, keeping their aspect ratio: to the target width or to the target height. Image
 * files are decoded at a reduced sample size first, so large photos do not need their full size
 * in memory.
 */
public final class ImageResizer {

    private ImageResizer() {
    }

    /**
     * Decodes the image file and scales it by the given mode. Returns null when the file cannot be
     * decoded.
     */
    public static Bitmap resize(File original, int width, int height, ResizeMode mode) {
        // A missing path or a directory returns null before BitmapFactory is ever called.
        if (original == null || !original.isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass allocates no pixels and only fills outWidth and outHeight; a non-positive
        // value means the file could not be read as an image.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int[] size = targetSize(bounds.outWidth, bounds.outHeight, width, height, mode);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Example: a 4000x3000 source with FIT_TO_WIDTH 800 gives a target of 800x600 and sample
        // 4, so it decodes at 1000x750 and is then scaled down to 800x600.
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, size[0], size[1]);
        Bitmap decoded = BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        if (decoded == null) {
            return null;
        }
        Bitmap scaled = scale(decoded, size[0], size[1]);
        // scale returns decoded itself when it already has the target size; recycling it then
        // would destroy the result, so only a separate intermediate bitmap is recycled.
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * Decodes the image file and fits it into the box: a landscape (or square) image to the width,
     * a portrait one to the height. Returns null when the file cannot be decoded.
     */
    public static Bitmap resize(File original, int width, int height) {
        if (original == null || !original.isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // The >= sends square images to the width; the bounds are decoded here only to pick the
        // mode, and the four-argument overload reads them again.
        ResizeMode mode = bounds.outWidth >= bounds.outHeight
                ? ResizeMode.FIT_TO_WIDTH : ResizeMode.FIT_TO_HEIGHT;
        return resize(original, width, height, mode);
    }

    /**
     * Scales the bitmap by the given mode into a new bitmap (the original is left as it is, and is
     * returned itself when it already has the target size). Returns null for a null bitmap.
     */
    public static Bitmap resize(Bitmap original, int width, int height, ResizeMode mode) {
        if (original == null) {
            return null;
        }
        int[] size = targetSize(original.getWidth(), original.getHeight(), width, height, mode);
        return scale(original, size[0], size[1]);
    }

    /**
     * Only the side chosen by mode is used from the request. Example: FIT_TO_HEIGHT 300 on a
     * 1200x900 image gives round(1200*300/900) = 400, so 400x300. Any other mode, null included,
     * takes the width branch. The double product avoids int overflow, and the clamp to 1 keeps a
     * zero size away from createScaledBitmap.
     */
    private static int[] targetSize(int srcWidth, int srcHeight, int width, int height, ResizeMode mode) {
        int w;
        int h;
        if (mode == ResizeMode.FIT_TO_HEIGHT) {
            h = height;
            w = (int) Math.round((double) srcWidth * height / srcHeight);
        } else {
            w = width;
            h = (int) Math.round((double) srcHeight * width / srcWidth);
        }
        return new int[]{Math.max(1, w), Math.max(1, h)};
    }

    /** The largest power of two that still decodes the image at least as large as the target. */
    private static int sampleSize(int srcWidth, int srcHeight, int targetWidth, int targetHeight) {
        int sample = 1;
        // Each doubling is kept only if both halved sides stay at or above the target; a target
        // larger than the source leaves the sample at 1.
        while (srcWidth / (sample * 2) >= targetWidth && srcHeight / (sample * 2) >= targetHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scale(Bitmap bitmap, int width, int height) {
        // The identity return lets callers tell whether a new bitmap was made; filter=true asks
        // for smoothed scaling.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
