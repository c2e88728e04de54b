/*
 * Streams the back camera from this activity, driven by the surface callbacks. surfaceCreated
 * makes the sender, opens camera 0, starts a send thread and then the preview. Each preview frame
 * passes through a one-slot queue to that thread, which encodes the NV21 bytes to JPEG and sends
 * them with the camera's mounting rotation. onPause or surfaceDestroyed stops the camera,
 * interrupts the thread and closes the sender.
 */
package com.zalletia.emylive;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.eshare.donviewclient.R;
import com.zalletia.escreen.debug.FrameSender;
import com.zalletia.eshare.ContextApp;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Live camera: the camera's preview, each frame as a JPEG in FrameEncoder datagrams to the
 * receiver's port 48689, until the user leaves the screen.
 */
public class EMyLiveActivity9 extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * The sensor's mounting angle from CameraInfo, sent unchanged with every frame.
     */
    private int rotation;
    private FrameSender sender;
    /** One frame waits at most; preview frames arriving while it is taken are dropped. */
    private final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(1);
    private Thread sendThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emylive);
        SurfaceView preview = (SurfaceView) findViewById(R.id.live_preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            sender = new FrameSender(((ContextApp) getApplication()).getDeviceIp());
            // Camera 0 is opened by index; any failure here, including no camera or the sender
            // failing, closes the screen.
            camera = Camera.open(0);
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        rotation = info.orientation;
        // The preview size is read from the current parameters, not set, so sendFrame's dimensions
        // match what the camera delivers.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        sendThread = new Thread() {
            @Override
            public void run() {
                // The counter lives on the send thread, so numbering restarts at 0 with each new
                // surface.
                long frameIndex = 0;
                try {
                    while (!isInterrupted()) {
                        // take blocks until a frame arrives. An interrupt while waiting throws and
                        // ends the loop; one that lands during sendFrame ends it at the next
                        // isInterrupted check.
                        sendFrame(frames.take(), frameIndex++);
                    }
                } catch (InterruptedException e) {
                    // Left the screen.
                }
            }
        };
        sendThread.start();
        // Set after the send thread starts, so frames always have a consumer. With no buffers
        // supplied, the camera hands each callback a fresh array, so a queued frame isn't
        // overwritten.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopLive();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Runs on the main thread, where the camera was opened. offer never blocks it, and its
        // false result is ignored.
        frames.offer(data);
    }

    private void sendFrame(byte[] nv21, long frameIndex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The preview format isn't set, so the bytes are read as NV21, the camera's default;
        // 640x480, for example, gives 460800 bytes (width × height × 1.5).
        new YuvImage(nv21, ImageFormat.NV21, previewWidth, previewHeight, null)
                .compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 70, out);
        sender.send(frameIndex, rotation, out.toByteArray());
    }

    private void stopLive() {
        if (camera != null) {
            // The callback is removed first, so nothing is queued once the camera starts shutting
            // down.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (sendThread != null) {
            // Interrupting wakes a blocked take; a frame already being encoded finishes first.
            sendThread.interrupt();
            sendThread = null;
        }
        if (sender != null) {
            // Kept for the send thread: a frame it still sends fails on the closed socket.
            sender.close();
        }
    }

    @Override
    protected void onPause() {
        // When the surface is destroyed afterwards, stopLive runs again and finds the camera and
        // thread already cleared.
        super.onPause();
        // Leaving the screen ends the live session.
        stopLive();
        finish();
    }
}
