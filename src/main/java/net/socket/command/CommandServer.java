/*
 * start binds the port and runs an accept thread that gives each connection its own reader thread;
 * stop closes the listening socket, which ends the accept loop. A reader collects bytes until it
 * sees CRLF CRLF, delivers that message, and goes on to the next one on the same connection until
 * the peer closes. The listener is called on those reader threads, so several calls may run at
 * once.
 */
package net.socket.command;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP server on the phone for the receiver's commands. Each message, up to its blank line or the
 * end of the connection, goes to the listener as one CommandPacket.
 */
public class CommandServer {

    public interface CommandListener {
        void onCommand(CommandPacket cmd);
    }

    private final int port;
    private final String name;
    private CommandListener listener;
    private ServerSocket serverSocket;

    public CommandServer(int port, String name) {
        this.port = port;
        this.name = name;
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        try {
            serverSocket = new ServerSocket();
            // Address reuse lets a restart bind the port again while earlier connections on it are
            // still closing.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            Log.e(name, "listen on " + port + " failed: " + e.getMessage());
            // On failure no thread starts; serverSocket still holds the unbound socket, which stop
            // closes.
            return;
        }
        // The loop keeps its own reference, so stop setting serverSocket to null does not affect
        // it; closing the socket makes accept throw and the loop end.
        final ServerSocket listening = serverSocket;
        new Thread(name) {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket client = listening.accept();
                        new Thread(name + "-client") {
                            @Override
                            public void run() {
                                read(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        // Any accept failure, including the close from stop, ends accepting.
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * A second call finds serverSocket null and does nothing.
     */
    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
    }

    private void read(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int b;
            // Reading one byte at a time finds each blank line where it ends: "1536\r\n\r\n1537"
            // followed by the end of the stream gives the packets "1536\r\n\r\n" and "1537".
            while ((b = in.read()) != -1) {
                message.write(b);
                if (endsWithBlankLine(message.toByteArray())) {
                    deliver(message);
                }
            }
            // At the end of the stream whatever follows the last blank line is sent too; deliver
            // skips an empty buffer, so a message already sent is not repeated.
            deliver(message);
        } catch (IOException e) {
            // A read error drops any partial message; the socket is still closed below.
            Log.e(name, "read failed: " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean endsWithBlankLine(byte[] data) {
        int n = data.length;
        // Fewer than four bytes cannot end in a blank line.
        return n >= 4 && data[n - 4] == '\r' && data[n - 3] == '\n' && data[n - 2] == '\r' && data[n - 1] == '\n';
    }

    private void deliver(ByteArrayOutputStream message) {
        // With no listener set the message is dropped, but reset still clears the buffer for the
        // next one.
        if (message.size() > 0 && listener != null) {
            listener.onCommand(new CommandPacket(message.toByteArray()));
        }
        message.reset();
    }
}
