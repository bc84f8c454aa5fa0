/*
 * Each public call builds its options with options() and passes the url and view through display()
 * to the application's shared loader. The sized variant instead wraps the view in
 * SizedImageViewAware to fix the decode size. An empty url is passed on as null, so the loader
 * shows the empty-url placeholder instead of making a request. Null views are ignored, and options
 * are built anew on each call, with no other state kept.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.ralrano.app.MPSApplication;

/**
 * Shows pictures from the web in ImageViews through the application's universal-image-loader
 * (MPSApplication.getImageLoader()), cached in memory and on disk. showHttpImage fades the picture
 * in; showHttpImageNotAnim sets it at once, for list rows that rebind often. While loading, and
 * when the load fails, a placeholder is shown (the small one unless a call asks otherwise).
 */
public class MPSImageLoader {

    /** Fade-in length of showHttpImage, in milliseconds. */
    private static final int FADE_IN_MS = 300;

    private MPSImageLoader() {
    }

    public static void showHttpImage(String url, ImageView imageView) {
        showHttpImage(url, imageView, false);
    }

    /** With {@code largePlaceholder} the large loading picture stands in (covers, banners). */
    public static void showHttpImage(String url, ImageView imageView, boolean largePlaceholder) {
        // Loading and an empty url show the same placeholder; only a failed load shows the error
        // picture.
        int loading = largePlaceholder ? R.drawable.display_image_onloading_large
                : R.drawable.display_image_onloading_small;
        display(url, imageView, options(loading, loading, R.drawable.display_image_onerror, true));
    }

    /** The placeholders given: while loading, for an empty url and when the load fails. */
    public static void showHttpImage(String url, ImageView imageView, int loadingResId,
            int emptyResId, int failResId) {
        display(url, imageView, options(loadingResId, emptyResId, failResId, true));
    }

    /**
     * The picture decoded for the given size in pixels (its memory cache key follows the size), so
     * a large original does not fill memory for a small view.
     */
    public static void showHttpImage(String url, ImageView imageView, int width, int height) {
        if (imageView == null) {
            return;
        }
        DisplayImageOptions options = options(R.drawable.display_image_onloading_small,
                R.drawable.display_image_onloading_small, R.drawable.display_image_onerror, true);
        // This path skips display(), so it repeats the null-view check and the empty-url-to-null
        // mapping itself.
        MPSApplication.getImageLoader().displayImage(GeneralTools.isEmpty(url) ? null : url,
                new SizedImageViewAware(imageView, new ImageSize(width, height)), options);
    }

    public static void showHttpImageNotAnim(String url, ImageView imageView) {
        display(url, imageView, options(R.drawable.display_image_onloading_small,
                R.drawable.display_image_onloading_small, R.drawable.display_image_onerror, false));
    }

    /** The given picture while loading, for an empty url and when the load fails. */
    public static void showHttpImageNotAnim(String url, ImageView imageView, int defaultResId) {
        // One picture serves all three states, for rows that should never show the generic loading
        // or error pictures.
        display(url, imageView, options(defaultResId, defaultResId, defaultResId, false));
    }

    private static void display(String url, ImageView imageView, DisplayImageOptions options) {
        if (imageView == null) {
            return;
        }
        MPSApplication.getImageLoader().displayImage(GeneralTools.isEmpty(url) ? null : url,
                imageView, options);
    }

    /**
     * Every call caches in memory and on disk, respects EXIF orientation and decodes at a
     * power-of-two fraction (half, a quarter and so on) close to the target size. RGB_565 uses 2
     * bytes a pixel and drops transparency, so a 1000x1000 picture takes 2,000,000 bytes instead
     * of 4,000,000.
     */
    private static DisplayImageOptions options(int loadingResId, int emptyResId, int failResId,
            boolean fadeIn) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingResId)
                .showImageForEmptyUri(emptyResId)
                .showImageOnFail(failResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565);
        // Without a fade displayer, the loader's default shows the bitmap at once.
        if (fadeIn) {
            builder.displayer(new FadeInBitmapDisplayer(FADE_IN_MS));
        }
        return builder.build();
    }

    /** An ImageView target that reports a fixed decode size instead of the view's own. */
    private static class SizedImageViewAware extends ImageViewAware {
        /**
         * The size given by the caller, in pixels; it never changes after construction.
         */
        private final ImageSize mSize;

        SizedImageViewAware(ImageView imageView, ImageSize size) {
            super(imageView);
            mSize = size;
        }

        /**
         * The loader asks the target for its size when it picks the decode scale, so these
         * overrides make it use mSize instead of the view's measured size.
         */
        @Override
        public int getWidth() {
            return mSize.getWidth();
        }

        @Override
        public int getHeight() {
            return mSize.getHeight();
        }
    }
}
