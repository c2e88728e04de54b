/*
 * Made by the capture service, it starts a thread that connects to the app's device IP and server
 * port, sends the opening message, and then reads lines and turns them into service calls until
 * the stream ends. send and close share this object's lock with the connect step, so a close
 * before the connect finishes makes the new socket close at once.
 */
package com.zalletia.escreen.connection;

import com.zalletia.escreen.ScreenCapService;
import com.zalletia.eshare.ContextApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The screen share's TCP channel to the receiver, on its control port. It opens with
 * "ScreenCap\r\nstart\r\n\r\n"; the receiver answers in the same style, a "request" field asking
 * for one frame and a "stop" field ending the capture.
 */
public class ScreenSocketSender {
    private final ScreenCapService service;
    private final ContextApp app;
    private Socket socket;
    /**
     * Set by close, so a connect that finishes later discards its socket instead of publishing it.
     */
    private boolean closed;

    public ScreenSocketSender(ScreenCapService service, ContextApp app) {
        this.service = service;
        this.app = app;
        // Connecting is network I/O, so it runs on its own thread, which then reads the requests.
        new Thread() {
            @Override
            public void run() {
                receive();
            }
        }.start();
    }

    private void receive() {
        Socket s = new Socket();
        try {
            // Connect timeout of 3 s. A failure ends the thread with socket still null, so send
            // drops everything.
            s.connect(new InetSocketAddress(app.getDeviceIp(), app.getServerPort()), 3000);
            synchronized (this) {
                if (closed) {
                    s.close();
                    return;
                }
                socket = s;
            }
            send("ScreenCap\r\nstart\r\n\r\n".getBytes());
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            // readLine returns null when the receiver closes; close() from another thread makes it
            // throw instead, and both end the loop.
            while ((line = reader.readLine()) != null) {
                // Lines are matched exactly, so blank lines, the "ScreenCap" header and anything
                // else are ignored.
                if (line.equals("request")) {
                    service.requestFrame(0);
                } else if (line.equals("stop")) {
                    service.stopCapture();
                }
            }
        } catch (IOException e) {
            // Closed by close(), or the receiver went away: the channel just ends.
        }
    }

    /**
     * Writes from any thread are serialized by the object's lock; before connect or after close
     * the data is silently dropped.
     */
    public synchronized void send(byte[] data) {
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void close() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
