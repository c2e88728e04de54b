/*
 * Decodes image files at reduced resolution and caches JPEG copies of them on external storage.
 * decodeScaled and decodeScaledTo first read only the image bounds, derive a sampling factor from
 * a target size, then decode again with that factor. saveScaled1080p and saveScaled720p build a
 * cache file name from the source path and return at once if that file exists. Otherwise they
 * decode through decodeScaledTo and write through writeCompressed. One lazily created instance is
 * shared through getInstance.
 */
package com.zalletia.eshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zalletia.escreen.debug.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {
    private static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static ImageCompressor instance;

    private ImageCompressor() {

    }

    public static ImageCompressor getInstance() {
        if (instance == null) {
            instance = new ImageCompressor();
        }
        return instance;
    }

    /**
     * Targets 1280x720 and uses the larger of the rounded-up height and width ratios. A 4000x3000
     * photo gives ceil(3000/720)=5 and ceil(4000/1280)=4, so it is decoded with inSampleSize 5; an
     * image within 1280x720 keeps 1.
     */
    public Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // first decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // Calculate inSampleSize
        options.inSampleSize = 1;

        // With inJustDecodeBounds set, this call fills only outWidth and outHeight, so no pixel
        // memory is used before the factor is known.
        BitmapFactory.decodeFile(path, options);
        // Raw height and width of image
        int imgHeight = options.outHeight;
        int imgWidth = options.outWidth;
        int height = 720;
        int width = 1280;
        int inSampleSize = 1;

        int scaleH = (int) Math.ceil((double) imgHeight / height);
        int scaleW = (int) Math.ceil((double) imgWidth / width);
        if (scaleH > 1 || scaleW > 1) {
            inSampleSize = scaleH > scaleW ? scaleH : scaleW;
        }
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Uses the same calculation as decodeScaled against the given size, but applies the factor
     * only when the file is larger than 640*1024 = 655360 bytes. Smaller files decode at full
     * resolution whatever their dimensions.
     */
    public Bitmap decodeScaledTo(String path, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // first decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // Calculate inSampleSize
        options.inSampleSize = 1;

        BitmapFactory.decodeFile(path, options);
        // Raw height and width of image
        int imgHeight = options.outHeight;
        int imgWidth = options.outWidth;
        int height = targetHeight;
        int width = targetWidth;
        int inSampleSize = 1;

        int scaleH = (int) Math.ceil((double) imgHeight / height);
        int scaleW = (int) Math.ceil((double) imgWidth / width);
        if (scaleH > 1 || scaleW > 1) {
            inSampleSize = scaleH > scaleW ? scaleH : scaleW;
        }
        File file = new File(path);
        if (file.length() > 640 * 1024) {// 若图片长度大于640K，则压缩
            options.inSampleSize = inSampleSize;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public void saveScaled1080p(File target) {
        File directory = new File(storageRoot + "/.esharecache/1080p/");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // The cache name is the whole absolute path with every slash turned into $, so
        // /a/DCIM/b.jpg becomes $a$DCIM$b.jpg. The existence check below turns an earlier output
        // into a cache hit.
        File compressed = new File(storageRoot + "/.esharecache/1080p/" + target.getAbsolutePath().replace("/", "$"));
        if (compressed.exists()) {
            return;
        }
        Bitmap bitmap = decodeScaledTo(target.getAbsolutePath(), 1920, 1080);
        String targetNameLowerCase = target.getName().toLowerCase();
        Bitmap.CompressFormat format = null;
        try {
            // Only jpg, jpeg and png names are written, all as JPEG. For other names nothing is
            // saved, so each later call decodes the file again.
            if (targetNameLowerCase.endsWith("jpg") || targetNameLowerCase.endsWith("jpeg") || targetNameLowerCase.endsWith("png")) {
                format = Bitmap.CompressFormat.JPEG;
            }
            if (bitmap != null && format != null) {
                writeCompressed(bitmap, format, compressed);
            }
        } catch (Exception e) {
            // Removes a partly written file so a failed write is not later taken as a finished
            // cache entry.
            compressed.delete();
            e.printStackTrace();
        } finally {
            // The bitmap is only needed for writing, so it is recycled whether or not the write
            // succeeded.
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    public void saveScaled720p(File target) {
        File directory = new File(storageRoot + "/.esharecache/720p/");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // Unlike the 1080p cache, the storage root is stripped first, so <root>/DCIM/b.jpg becomes
        // $DCIM$b.jpg; every file type is written as JPEG.
        File compressed = new File(storageRoot + "/.esharecache/720p/" + target.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
        if (compressed.exists()) {
            return;
        }
        Bitmap bitmap = decodeScaledTo(target.getAbsolutePath(), 1280, 720);
        Bitmap.CompressFormat format = null;
        try {
            format = Bitmap.CompressFormat.JPEG;
            if (bitmap != null && format != null) {
                writeCompressed(bitmap, format, compressed);
            }
            Logger.log("compress finish--------");
        } catch (Exception e) {
            compressed.delete();
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    private static void writeCompressed(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 85 of 100. The stream is closed in finally even if compress or flush throws,
            // and the exception still reaches the caller's catch.
            bitmap.compress(format, 85, out);
            out.flush();
        } finally {
            out.close();
        }
    }
}
