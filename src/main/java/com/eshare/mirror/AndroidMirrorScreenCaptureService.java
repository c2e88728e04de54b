/*
 * Mirrors the screen as a started service. onStartCommand gets a projection, and startMirror
 * builds a capture thread, an ImageReader on that thread and a virtual display that draws into the
 * reader. For each new image, sendImage runs on the capture thread and turns it into a JPEG for
 * the FrameSender. stopMirror tears these down in reverse order of their use and keeps
 * MirrorManager's running flag and projection in step, so a later start begins from nothing.
 */
package com.eshare.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.eshare.donviewclient.R;
import com.zalletia.escreen.debug.FrameSender;
import com.zalletia.eshare.ContextApp;

import java.io.ByteArrayOutputStream;

/**
 * Mirrors the phone's screen to the receiver: the projection renders into an ImageReader, and
 * each image goes out as a JPEG in FrameEncoder datagrams to the receiver's port 48689. From
 * Android 10 it runs in the foreground and makes the projection from the consent's code and data;
 * before that it takes the one MirrorManager holds. The stopmirror broadcast ends it.
 */
public class AndroidMirrorScreenCaptureService extends Service {
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private HandlerThread captureThread;
    private FrameSender sender;
    /**
     * Counts frames over the service's whole life and is only incremented on the capture thread;
     * stopping a mirror doesn't reset it.
     */
    private long frameIndex;

    /**
     * Runs on the main thread. After stopSelf, onDestroy calls stopMirror again; every field is
     * then null, so that call only clears the running flag.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopMirror();
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's whole life, so the stop broadcast also ends a service that
        // never got to mirror.
        registerReceiver(stopReceiver, new IntentFilter("com.eshare.mirror.stopmirror"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 10 and up the projection is made from the consent result passed as the "code"
        // and "data" extras, after startForeground has made this a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("mirror",
                    getString(R.string.mirror_notification), NotificationManager.IMPORTANCE_LOW));
            startForeground(R.string.mirror_notification, new Notification.Builder(this, "mirror")
                    .setContentTitle(getString(R.string.mirror_notification))
                    .setSmallIcon(R.drawable.escreen_icon)
                    .build());
            // A restart with a null intent, or a second start while a projection is held, keeps
            // the current projection; startMirror then sees the existing reader and does nothing.
            if (intent != null && projection == null) {
                MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                projection = projectionManager.getMediaProjection(intent.getIntExtra("code", 0),
                        (Intent) intent.getParcelableExtra("data"));
            }
        } else if (projection == null) {
            projection = MirrorManager.getInstance().getMediaProjection();
        }
        startMirror();
        return START_NOT_STICKY;
    }

    private void startMirror() {
        // Without a projection there is nothing to mirror, and a non-null reader means a mirror is
        // already set up, so repeated starts build nothing twice.
        if (projection == null || imageReader != null) {
            return;
        }
        try {
            // Nothing else has been created yet, so returning here leaves the service idle with
            // the running flag unchanged.
            sender = new FrameSender(((ContextApp) getApplication()).getDeviceIp());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The virtual display takes the real screen's pixel size and density, so frames come at
        // full resolution, e.g. 1080x2340.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // Image callbacks and display events run on this thread, so JPEG encoding and sending stay
        // off the main thread.
        captureThread = new HandlerThread("mirror");
        captureThread.start();
        Handler handler = new Handler(captureThread.getLooper());
        // At most two images are held at once; sendImage closes each one before encoding, so the
        // reader can deliver the next.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                sendImage(reader, width, height);
            }
        }, handler);
        virtualDisplay = projection.createVirtualDisplay("mirror", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
        // Set only once the display exists, so isRunning turns true only after the capture is
        // fully set up.
        MirrorManager.getInstance().setRunning(true);
    }

    private void sendImage(ImageReader reader, int width, int height) {
        // acquireNextImage can return null when no new image is ready, and that callback is then
        // skipped.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        // Plane 0 holds all the RGBA pixels. For example, width 1080 with row stride 4352 and
        // pixel stride 4 gives a 1088-pixel-wide bitmap, and the crop below keeps the left 1080
        // columns.
        Image.Plane plane = image.getPlanes()[0];
        // Rows may be padded past the width; the padding is cut off after the copy.
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height,
                Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(plane.getBuffer());
        // The pixels are already copied into the bitmap, so the image goes back to the reader
        // before the slower compression.
        image.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(bitmap, 0, 0, width, height).compress(Bitmap.CompressFormat.JPEG, 60, out);
        // Rotation is sent as 0, and the index increments per frame, so the receiver sees 0, 1, 2,
        // and so on.
        sender.send(frameIndex++, 0, out.toByteArray());
    }

    private void stopMirror() {
        // Cleared first, so other code stops treating the mirror as live while teardown proceeds.
        MirrorManager.getInstance().setRunning(false);
        // Releasing the display first stops new frames from reaching the reader.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (captureThread != null) {
            // The image in hand is sent before the reader closes under it.
            captureThread.quitSafely();
            try {
                // Waiting for the thread to end means no callback uses the reader or sender after
                // they are closed below; an interrupt skips the wait.
                captureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            captureThread = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (projection != null) {
            // A projection is good for one session only; the next mirror asks for consent again.
            projection.stop();
            projection = null;
            // Also drops the copy MirrorManager holds below Android 10, so a later start can't
            // pick up the stopped projection.
            MirrorManager.getInstance().setMediaProjection(null);
        }
        if (sender != null) {
            sender.close();
            sender = null;
        }
    }

    @Override
    public void onDestroy() {
        // stopMirror here also ends a capture when the service is destroyed without the stop
        // broadcast.
        unregisterReceiver(stopReceiver);
        stopMirror();
        super.onDestroy();
    }
}
