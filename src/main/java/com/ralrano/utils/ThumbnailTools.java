/*
 * loadImageThumbnail returns a cache hit at once. On a miss it queues makeThumbnail on a
 * two-thread daemon pool, which decodes, rotates and crops the file; the result is cached and
 * posted to the callback through a main-looper Handler. One lazily created shared instance owns
 * the cache and the pool, so every screen sees the same cached thumbnails. The rotate and save
 * methods pass straight through to GKImageUtils.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Thumbnails of the pictures and videos on the device, for the pickers: made off the main thread,
 * kept in a memory cache, handed back on the main thread. Also the rotate-and-save step of picture
 * uploads.
 */
public class ThumbnailTools {

    public enum ThumbnailType {
        Image, Video
    }

    /** Gets the thumbnail once it is made; bitmap is null when the file gives none. */
    public interface LoadThumbnailCallBack {
        void onLoad(Bitmap bitmap, String url);
    }

    private static ThumbnailTools sInstance;

    /**
     * Keyed by type, size and path, and bounded in kilobytes by sizeOf, so the largest total of
     * cached pixels is evicted least recently used first.
     */
    private final LruCache<String, Bitmap> mCache;
    /**
     * Two daemon workers, so at most two thumbnails are made at the same time and later requests
     * wait in order.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ThumbnailTools");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ThumbnailTools() {
        // An eighth of the memory this process may use, counted in kilobytes.
        int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Size in whole kilobytes. For example, a 200x200 ARGB_8888 bitmap has 800 row
                // bytes, and 800 × 200 / 1024 gives 156.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    public static synchronized ThumbnailTools getInstance() {
        if (sInstance == null) {
            sInstance = new ThumbnailTools();
        }
        return sInstance;
    }

    /**
     * The thumbnail of the file, width x height pixels at most. Returns it at once when it is
     * cached; otherwise returns null and hands it to the callback later.
     */
    public Bitmap loadImageThumbnail(final ThumbnailType type, final String path, final int width,
            final int height, final LoadThumbnailCallBack callBack) {
        // A null path returns null and never calls the callback.
        if (path == null) {
            return null;
        }
        // The same file at two sizes gives two entries, for example "Image:96x96:/x.jpg" and
        // "Image:48x48:/x.jpg".
        final String key = type + ":" + width + "x" + height + ":" + path;
        Bitmap cached = mCache.get(key);
        if (cached != null) {
            return cached;
        }
        // Two calls for the same key before the first finishes both queue work, and the later put
        // replaces the earlier bitmap.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = makeThumbnail(type, path, width, height);
                // A failed thumbnail is not cached, so the next request for it tries again.
                if (bitmap != null) {
                    mCache.put(key, bitmap);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the call only fills the cache.
                        if (callBack != null) {
                            callBack.onLoad(bitmap, path);
                        }
                    }
                });
            }
        });
        return null;
    }

    public int getImageRoateDegree(String path) {
        return GKImageUtils.getImageRoateDegree(path);
    }

    public Bitmap rotateImage(int angle, Bitmap bitmap) {
        return GKImageUtils.rotateImage(angle, bitmap);
    }

    /**
     * Saves the bitmap as a JPEG under the app's picture directory on the external storage and
     * returns its path, or null when it could not be written.
     */
    public String saveBitmap(Bitmap bitmap, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), "gikoo/images");
        return GKImageUtils.saveBitmap(bitmap, dir.getAbsolutePath(), fileName);
    }

    private static Bitmap makeThumbnail(ThumbnailType type, String path, int width, int height) {
        try {
            Bitmap source;
            if (type == ThumbnailType.Video) {
                source = ThumbnailUtils.createVideoThumbnail(path,
                        MediaStore.Images.Thumbnails.MINI_KIND);
            } else {
                // Pictures are decoded at a reduced size and then rotated by the degree
                // GKImageUtils gives for the path, so the crop below works on the turned image.
                source = decodeSampled(path, width, height);
                if (source != null) {
                    source = GKImageUtils.rotateImage(GKImageUtils.getImageRoateDegree(path),
                            source);
                }
            }
            if (source == null) {
                return null;
            }
            // Scales and center-crops to exactly width x height. OPTIONS_RECYCLE_INPUT recycles
            // the source when a new bitmap is made.
            return ThumbnailUtils.extractThumbnail(source, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The picture decoded at the largest power-of-two reduction still covering the size. */
    private static Bitmap decodeSampled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // For a 4000x3000 picture and 200x200: 2 gives 2000x1500 and 4 gives 1000x750, both large
        // enough, and 8 gives 500x375; 16 would give 250x187, below 200, so the loop stops at 8.
        while (options.outWidth / (sample * 2) >= width
                && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
