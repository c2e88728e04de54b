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
import com.zalletia.escreen.debug.FrameEncoder;
import com.zalletia.eshare.ContextApp;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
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
    private int rotation;
    private DatagramSocket udpSocket;
    private InetAddress remoteAddress;
    private final FrameEncoder encoder = new FrameEncoder();
    private final byte[] packetBuffer = new byte[1450];
    /** One frame waits at most; preview frames arriving while it is taken are dropped. */
    private final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(1);
    private Thread sendThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emylive);
        SurfaceView preview = (SurfaceView) findViewById(R.id.live_preview);
        preview.getHolder().addCallback(this);
        encoder.setPacketListener(new FrameEncoder.PacketListener() {
            @Override
            public void onPacket(byte[] packetData) {
                try {
                    udpSocket.send(new DatagramPacket(packetData, 1450, remoteAddress, 48689));
                } catch (Exception e) {
                    // A lost datagram only drops its frame.
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            udpSocket = new DatagramSocket();
            remoteAddress = InetAddress.getByName(((ContextApp) getApplication()).getDeviceIp());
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
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        sendThread = new Thread() {
            @Override
            public void run() {
                long frameIndex = 0;
                try {
                    while (!isInterrupted()) {
                        sendFrame(frames.take(), frameIndex++);
                    }
                } catch (InterruptedException e) {
                    // Left the screen.
                }
            }
        };
        sendThread.start();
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
        frames.offer(data);
    }

    private void sendFrame(byte[] nv21, long frameIndex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, previewWidth, previewHeight, null)
                .compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 70, out);
        encoder.encode(0, System.currentTimeMillis(), frameIndex, rotation, packetBuffer, out.toByteArray());
    }

    private void stopLive() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the live session.
        stopLive();
        finish();
    }
}
