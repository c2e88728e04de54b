/*
 * A lazily created, process-wide singleton. The capture service writes the running flag, which is
 * volatile so that readers on other threads see the latest value. The projection is set by other
 * code and is read and cleared only by the capture service.
 */
package com.eshare.mirror;

import android.media.projection.MediaProjection;

/**
 * Holds the projection granted below Android 10 until the capture service takes it, and whether
 * that service is mirroring.
 */
public class MirrorManager {
    private static MirrorManager instance;
    private MediaProjection mediaProjection;
    private volatile boolean running;

    public static synchronized MirrorManager getInstance() {
        if (instance == null) {
            instance = new MirrorManager();
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    MediaProjection getMediaProjection() {
        return mediaProjection;
    }
}
