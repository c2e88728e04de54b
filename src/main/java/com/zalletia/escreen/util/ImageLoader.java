/*
 * A process-wide singleton that decodes thumbnails on one background thread and posts each result
 * back to the main thread. displayImage tags and clears the view at once, queues the decode, and
 * applies the bitmap only if the view's tag still names the same path. decodeThumbnail first reads
 * just the image bounds to choose a power-of-two sample size.
 */
package com.zalletia.escreen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows image files as thumbnails, decoded scaled down off the main thread.
 */
public class ImageLoader {
    private static final int THUMB_SIZE = 128;
    private static ImageLoader instance;

    /**
     * One thread, so decodes run one at a time in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * The view is tagged with the path, so a view reused for another file meanwhile keeps that one.
     */
    public void displayImage(final ImageView view, Uri uri) {
        final String path = uri.getPath();
        view.setTag(path);
        view.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeThumbnail(path);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while both sides would stay at least 128: a 1000x800 image goes from
        // 1 to 2 to 4, then 125 is too small, so it is decoded at about 250x200. An image under
        // 256 on either side stays at sample 1.
        while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
