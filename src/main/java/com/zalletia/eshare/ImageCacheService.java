/*
 * A queued service: each intent walks the image folder listing from FileManager and writes scaled
 * copies through the shared ImageCompressor, finishing one folder before the next intent starts.
 */
package com.zalletia.eshare;

import android.app.IntentService;
import android.content.Intent;

import com.zalletia.escreen.debug.FileManager;

import java.io.File;

/**
 * Makes the scaled copies of the images in the folder of the "dir" extra, one request at a time
 * off the main thread: the 720p copy ImageControl sends for either action, and for CACHE_1920X1080
 * a 1080p copy as well.
 */
public class ImageCacheService extends IntentService {
    public static final String ACTION_CACHE_1080P = "com.zalletia.eshare.intent.CACHE_1920X1080";

    public ImageCacheService() {
        super("ImageCacheService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String dir = intent.getStringExtra("dir");
        if (dir == null) {
            // Without a folder, the intent is dropped silently.
            return;
        }
        ImageCompressor compressor = ImageCompressor.getInstance();
        for (File image : FileManager.getInstance(this).listImageDirectory(new File(dir))) {
            // Any action other than the 1080p one, including none, makes only the 720p copy; with
            // the 1080p action, the 1080p copy is made first.
            if (ACTION_CACHE_1080P.equals(intent.getAction())) {
                compressor.saveScaled1080p(image);
            }
            compressor.saveScaled720p(image);
        }
    }
}
