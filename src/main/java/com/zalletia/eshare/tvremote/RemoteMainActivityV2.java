/*
 * Sets up the shared mirror screen like the other mirror activity and also shows the receiver's
 * own screen in a TextureView. A StreamClient thread connects to the receiver on STREAM_PORT,
 * splits the stream into NAL units and feeds them to a VideoDecoder, which renders onto the
 * texture's surface while that surface exists. Broadcasts about the picture show or hide a failure
 * message over it. Everything started in onCreate is stopped in onDestroy, with the stream closed
 * first. Pen, live and files buttons go through MainV2PermissionHelper.
 */
package com.zalletia.eshare.tvremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.eshare.donviewclient.R;
import com.zalletia.eshare.core.stream.FrameData;
import com.zalletia.eshare.core.stream.WorkerThread;
import com.zalletia.eshare.tvmirror.decoder.VideoDecoder;

import common.ui.dialog.DialogHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The mirror screen of receivers with feature bit 21: it also shows the receiver's own screen,
 * read from its picture stream, under the touch pad.
 */
public class RemoteMainActivityV2 extends MirrorScreenActivity {

    /**
     * The receiver's picture stream: each NAL unit (no start code) after its 4-byte big-endian
     * length, the SPS and PPS first.
     */
    public static final int STREAM_PORT = 51030;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points here.
     */
    private static RemoteMainActivityV2 instance;

    /** While set, TouchHandler keeps touches from the receiver and they draw here. */
    public boolean paintEnabled;

    private TextView pictureState;
    private VideoDecoder decoder;
    private StreamClient streamClient;

    public static RemoteMainActivityV2 getInstance() {
        return instance;
    }

    /**
     * Any action but the failed one hides the message; the filter admits only the failed and
     * success actions.
     */
    private final BroadcastReceiver pictureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.eshare.tvmirror.ACTION_FAILED".equals(intent.getAction())) {
                pictureState.setText(R.string.mirror_picture_failed);
                pictureState.setVisibility(View.VISIBLE);
            } else {
                pictureState.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setUp(R.layout.remote_main_v2);
        pictureState = (TextView) findViewById(R.id.remote_picture_state);

        IntentFilter filter = new IntentFilter("com.eshare.tvmirror.ACTION_FAILED");
        filter.addAction("com.eshare.tvmirror.ACTION_SUCCESS");
        // Unregistered in onDestroy; the two calls must stay paired or the receiver outlives the
        // screen.
        registerReceiver(pictureReceiver, filter);

        decoder = new VideoDecoder(this);
        ((TextureView) findViewById(R.id.remote_screen)).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The decoder gets a new surface over the texture each time one becomes available.
                decoder.setSurface(new Surface(texture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // The surface is taken away before returning true, which lets the TextureView
                // release the texture, so the decoder is not left holding a surface over a
                // released one.
                decoder.setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        // Started before the stream thread, so the first SPS and PPS go to a running decoder.
        decoder.startDecoder();
        streamClient = new StreamClient();
        streamClient.startThread();

        if (getIntent().getBooleanExtra("startMirror", false)) {
            startMirror();
        }
    }

    @Override
    boolean isPenOn() {
        return paintEnabled;
    }

    @Override
    void setPenOn(boolean on) {
        paintEnabled = on;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_remote_pen:
                MainV2PermissionHelper.requestOverlayPermission(this);
                break;
            case R.id.btn_remote_live:
                MainV2PermissionHelper.requestCameraAndAudio(this);
                break;
            case R.id.btn_remote_files:
                MainV2PermissionHelper.requestStorage(this);
                break;
            default:
                super.onClick(v);
        }
    }

    /** The pen colours, as on the other mirror screen. */
    void showPenSettingsDialog() {
        showPenSettings();
    }

    void showStorageRationale() {
        DialogHelper.makeInfo(this, getString(R.string.permission_storage_rationale)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainV2PermissionHelper.handleOverlayResult(this, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainV2PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Closing the socket makes the stream thread's blocked read fail, so it stops queueing
        // frames.
        streamClient.close();
        decoder.stopDecoder();
        unregisterReceiver(pictureReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Reads the receiver's picture stream into the decoder. */
    private class StreamClient extends WorkerThread {
        /**
         * Volatile because close() runs on the main thread while threadLoop assigns the socket on
         * the stream thread.
         */
        private volatile Socket socket;

        @Override
        protected void threadLoop() {
            // Frame timestamps are milliseconds since this connection attempt began.
            long start = System.currentTimeMillis();
            byte[] sps = null;
            try {
                socket = new Socket(app.getDeviceIp(), STREAM_PORT);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (isRunning()) {
                    // readFully blocks until the whole unit has arrived, or throws at the end of
                    // the stream.
                    byte[] nal = new byte[in.readInt()];
                    in.readFully(nal);
                    // The low five bits of the first byte are the H.264 NAL unit type: 7 is an SPS
                    // and 8 a PPS.
                    int type = nal[0] & 0x1f;
                    // An SPS is held until a PPS arrives, and then both go to the decoder
                    // together; every other unit is queued as a frame.
                    if (type == 7) {
                        sps = nal;
                    } else if (type == 8 && sps != null) {
                        decoder.setSpsPps(sps, nal);
                    } else {
                        // The decoder takes Annex B frames: a start code, then the NAL unit.
                        byte[] frame = new byte[4 + nal.length];
                        // Bytes 0 to 2 stay zero, so a 5-byte unit becomes 00 00 00 01 followed by
                        // those 5 bytes, 9 in all.
                        frame[3] = 1;
                        System.arraycopy(nal, 0, frame, 4, nal.length);
                        decoder.queueFrame(new FrameData(frame, frame.length, System.currentTimeMillis() - start));
                    }
                }
            } catch (IOException e) {
                // Also reached when close() shuts the socket from onDestroy.
                Log.e("eshare", "picture stream ended: " + e);
            }
            // Runs however the loop ended, so the thread is stopped and the socket closed after an
            // error too.
            close();
        }

        void close() {
            // Stops the loop first; closing the socket then releases any read blocked on it.
            stopThread();
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
