/*
 * Turns remote-control input into text messages on the receiver's control socket. Each message is
 * a command line, an argument line and a blank line, all ending in CRLF. send queues every write
 * on one static single-thread executor shared by all instances, so messages go out in call order
 * and the caller never blocks on the network. The socket is fetched from ContextApp at write time,
 * so a message queued with no connection is dropped, not held.
 */
package com.zalletia.eshare.tvremote;

import android.view.MotionEvent;

import com.zalletia.eshare.ContextApp;
import com.zalletia.eshare.MimeTypes;
import com.zalletia.eshare.PathEncoder;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carries touches, keys, the air mouse's cursor, typed text and file casts to the receiver over
 * the control socket. Messages are written in order off the main thread; none is written while
 * receiving is set (a screen is reading a reply on the same socket).
 */
public class GestureEventDispatcher {

    /**
     * Checked when the write runs, not when it is queued; messages dropped while it is set are
     * lost.
     */
    public static volatile boolean receiving = false;

    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    private final ContextApp app;
    /**
     * Touch position at the last sent move, in view pixels.
     */
    private float lastX, lastY;
    // A touch that moved the cursor or was long pressed is no tap.
    private boolean moved;

    public GestureEventDispatcher(ContextApp app) {
        this.app = app;
    }

    /**
     * Touch pad: a move sends the distance since the last one, a touch that did not move is a
     * click.
     */
    public void handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The cast truncates toward zero, so a move of 3.7 sends 3.
                int dx = (int) (event.getX() - lastX);
                int dy = (int) (event.getY() - lastY);
                if (dx != 0 || dy != 0) {
                    // The remainder below one pixel is kept for the next move.
                    lastX += dx;
                    lastY += dy;
                    moved = true;
                    send("MouseControl\r\nmove " + dx + " " + dy + "\r\n\r\n");
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    send("MouseControl\r\nclick\r\n\r\n");
                }
                break;
        }
    }

    public void handleLongPress(MotionEvent event) {
        // Marks the touch so that its ACTION_UP does not also send a click.
        moved = true;
        send("MouseControl\r\nlongpress\r\n\r\n");
    }

    public void sendKeyCode(int keyCode) {
        // The key code is written as a decimal number.
        send("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
    }

    /**
     * The receiver's volume as a percentage, from the remote's 0..100 volume bars.
     */
    public void setVolume(int volume) {
        send("VolumeControl\r\n" + volume + "\r\n\r\n");
    }

    public void startAirMouse(int mode) {
        send("AirMouse\r\nstart " + mode + "\r\n\r\n");
    }

    public void stopAirMouse(int mode) {
        send("AirMouse\r\nstop " + mode + "\r\n\r\n");
    }

    /**
     * The gyroscope cursor on the receiver's screen, with the touch action (-1 for none).
     */
    public void sendCursorPosition(float x, float y, int action) {
        // Floats are written with Java's default formatting, e.g. 0.5 or 1.0E-4.
        send("AirMouse\r\ncursor " + x + " " + y + " " + action + "\r\n\r\n");
    }

    /**
     * Smoothed accelerometer values, with the touch action (-1 for none).
     */
    public void sendSensorValues(float x, float y, int action) {
        send("AirMouse\r\nsensor " + x + " " + y + " " + action + "\r\n\r\n");
    }

    /**
     * The whole text of the phone's input field, for the receiver's focused text field.
     */
    public void sendText(String text) {
        try {
            // URLEncoder writes spaces as +, so they are turned into %20; a typed + is already
            // %2B. For example, "a b+c" becomes a%20b%2Bc.
            send("InputText\r\n" + URLEncoder.encode(text, "UTF-8").replace("+", "%20") + "\r\n\r\n");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    public void castFile(File file) {
        openFile(file);
    }

    /**
     * The receiver fetches the file from the phone's file server.
     */
    public void openFile(File file) {
        String path = file.getAbsolutePath();
        // The path is encoded so spaces in it do not split the space-separated fields.
        send("Openfile\r\nOpen " + PathEncoder.encode(path) + " " + MimeTypes.getMimeType(path) + "\r\n\r\n");
    }

    /**
     * Asks the receiver to keep a copy of the file, fetched from the phone's file server.
     */
    public void saveFile(File file) {
        send("Savefile\r\nSave " + PathEncoder.encode(file.getAbsolutePath()) + "\r\n\r\n");
    }

    private void send(final String message) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = app.getSocket();
                // With no connection the message is dropped without notice.
                if (receiving || socket == null) {
                    return;
                }
                try {
                    OutputStream out = socket.getOutputStream();
                    // Written in the platform default charset; sendText has already reduced its
                    // text to ASCII.
                    out.write(message.getBytes());
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
