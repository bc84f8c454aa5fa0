/*
 * Keeps a single instance that forwards each request to ThumbnailTools as an image thumbnail.
 * Whatever bitmap comes back, either returned at once or passed to the callback later, is wrapped
 * in a ThumbEntity. The caller must handle both a null return and a later callback for the same
 * request.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;

/**
 * Thumbnails for the mobile-task editor, as entities; the work is ThumbnailTools'.
 */
public class GKThumbUtils {

    public enum ThumbType {
        Image
    }

    /** Gets the thumbnail once it is made; entity is null when the file gives none. */
    public interface OnThumbLoadListener {
        void onThumbLoad(ThumbEntity entity, String path);
    }

    /** A made thumbnail. */
    public static class ThumbEntity {
        private final Bitmap mBitmap;

        /**
         * Package-private, so entities are made only here, and always around a non-null bitmap.
         */
        ThumbEntity(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    private static GKThumbUtils sInstance;

    private GKThumbUtils() {
    }

    /**
     * Synchronized, so concurrent first calls still make a single instance.
     */
    public static synchronized GKThumbUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GKThumbUtils();
        }
        return sInstance;
    }

    /**
     * The thumbnail of the file, width x height pixels at most: at once when it is cached,
     * otherwise null now and the listener later (on the main thread).
     */
    public ThumbEntity getThumbnail(ThumbType type, String path, int width, int height,
            final OnThumbLoadListener listener) {
        Bitmap cached = ThumbnailTools.getInstance().loadImageThumbnail(
                ThumbnailTools.ThumbnailType.Image, path, width, height,
                new ThumbnailTools.LoadThumbnailCallBack() {
                    @Override
                    public void onLoad(Bitmap bitmap, String url) {
                        if (listener != null) {
                            // A null bitmap reaches the listener as a null entity, together with
                            // the path that ThumbnailTools reports.
                            listener.onThumbLoad(bitmap == null ? null : new ThumbEntity(bitmap), url);
                        }
                    }
                });
        // A cached bitmap is wrapped and returned at once.
        return cached == null ? null : new ThumbEntity(cached);
    }
}
