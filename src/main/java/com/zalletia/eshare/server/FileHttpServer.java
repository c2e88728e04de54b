/*
 * Serves files over HTTP, one request per connection. start opens a listening socket and an accept
 * thread that spawns one thread per client. serve reads the request line, checks who may be
 * answered, and maps the URL path under root. It then replies with the file, a generated folder
 * page or an error. stop closes the socket, which makes the blocked accept throw and ends the
 * accept loop.
 */
package com.zalletia.eshare.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalletia.eshare.ContextApp;
import com.zalletia.eshare.MimeTypes;
import com.zalletia.eshare.PathEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Arrays;

/**
 * HTTP server on a free port for the files under a root folder; a folder answers with a listing
 * of links. While "file_accessible" of local_server_prefer is off, only the connected receiver
 * (ContextApp's device address) is answered.
 */
public class FileHttpServer {
    private static final String TAG = "FileHttpServer";

    private final Context context;
    private File root;
    private ServerSocket serverSocket;

    public FileHttpServer(Context context) {
        this.context = context;
    }

    public synchronized void start(File root) {
        this.root = root;
        try {
            // Port 0 lets the system pick a free port; getPort reports which one.
            serverSocket = new ServerSocket(0);
        } catch (IOException e) {
            Log.e(TAG, "start failed: " + e.getMessage());
            return;
        }
        // The loop keeps its own reference, so a later start or stop replacing the field does not
        // change the socket it watches.
        final ServerSocket listener = serverSocket;
        new Thread(TAG) {
            @Override
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        final Socket client = listener.accept();
                        new Thread(TAG + "-client") {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        // Any accept failure ends the loop, including the one caused by stop
                        // closing the socket.
                        break;
                    }
                }
            }
        }.start();
    }

    public synchronized void stop() {
        try {
            // Must follow a successful start; otherwise serverSocket is null here.
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverSocket = null;
    }

    public synchronized boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    public synchronized int getPort() {
        return serverSocket == null ? 0 : serverSocket.getLocalPort();
    }

    private boolean isAllowed(Socket client) {
        // Read on every request, so a change to the preference applies from the next connection
        // on.
        if (context.getSharedPreferences("local_server_prefer", Context.MODE_PRIVATE).getBoolean("file_accessible", false)) {
            return true;
        }
        String deviceIp = ((ContextApp) context.getApplicationContext()).getDeviceIp();
        // Compares dotted address strings; if getDeviceIp returns null, no client matches.
        return client.getInetAddress().getHostAddress().equals(deviceIp);
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String request = in.readLine();
            // The headers are not used.
            String header;
            // Reads up to the blank line that ends the headers, or until the stream ends.
            do {
                header = in.readLine();
            } while (header != null && !header.isEmpty());
            OutputStream out = client.getOutputStream();
            // A client that closed without sending a request line gets no reply.
            if (request == null) {
                return;
            }
            if (!isAllowed(client)) {
                reply(out, "403 Forbidden", "text/plain", "Forbidden".getBytes());
                return;
            }
            // "GET /some%20dir/file HTTP/1.1"
            String[] parts = request.split(" ");
            // A request line without a target is treated as the root.
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            // The query is cut off before decoding, so an encoded ? stays part of the name.
            // URLDecoder also turns + into a space.
            path = URLDecoder.decode(path, "UTF-8");
            File file = new File(root, path);
            // Canonical paths resolve .. and links, so a path such as /../x that leaves root gets
            // the same 404 as a missing file.
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.exists()) {
                reply(out, "404 Not Found", "text/plain", "Not Found".getBytes());
            } else if (file.isDirectory()) {
                // The decoded URL path, not the file path, goes to listing, so its links stay
                // relative to the server root.
                reply(out, "200 OK", "text/html; charset=utf-8", listing(path, file).getBytes("UTF-8"));
            } else {
                sendFile(out, file);
            }
        } catch (IOException e) {
            Log.e(TAG, "serve failed: " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
        // Content-Length must count body bytes, which is why callers encode the body before
        // passing it. The header itself uses the platform default charset.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes());
        out.write(body);
        out.flush();
    }

    private static void sendFile(OutputStream out, File file) throws IOException {
        // The length is taken before reading. The body then streams in 8 KB chunks, so a file is
        // never held in memory whole.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + MimeTypes.getMimeType(file.getName())
                + "\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n").getBytes());
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        out.flush();
    }

    private static String listing(String path, File dir) throws IOException {
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(TextUtils.htmlEncode(path)).append("</title></head><body><h1>")
                .append(TextUtils.htmlEncode(path)).append("</h1><ul>");
        if (!path.equals("/")) {
            // Cuts back to the slash before the trailing one. For example, /a/b/ searches from
            // index 3, finds / at 2 and gives /a/.
            String parent = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
            html.append("<li><a href=\"").append(PathEncoder.encode(parent)).append("\">..</a></li>");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            // File sorts by path name, so entries come out alphabetically and case-sensitively.
            Arrays.sort(files);
            for (File f : files) {
                // Folder links end in /, so the parent computation above also works on the page
                // they open.
                String name = f.isDirectory() ? f.getName() + "/" : f.getName();
                html.append("<li><a href=\"").append(PathEncoder.encode(path + name)).append("\">")
                        .append(TextUtils.htmlEncode(name)).append("</a></li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }
}
