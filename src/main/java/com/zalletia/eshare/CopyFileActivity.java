/*
 * A dialog-style screen shown while the receiver saves a file: onCreate shows the file name and
 * starts a reader thread on the application's shared control socket. The thread reports 1 for
 * success or 0 for failure through the handler, which toasts the result and finishes. onDestroy
 * sets closed so the thread stops without reporting.
 */
package com.zalletia.eshare;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.eshare.donviewclient.R;
import common.ui.dialog.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Shows the file of the "saveFile" extra being saved on the receiver, until the receiver answers
 * the save on the control socket: "Savefile", then "success" once it keeps the copy.
 */
public class CopyFileActivity extends Activity {
    /**
     * Written on the main thread and read by ReplyReader, hence volatile.
     */
    private volatile boolean closed;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DialogHelper.makeText(getApplicationContext(),
                    getString(msg.what == 1 ? R.string.copy_file_done : R.string.copy_file_failed), Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.copy_file);
        // Touching outside must not dismiss the screen before the answer arrives.
        setFinishOnTouchOutside(false);
        File file = new File(getIntent().getStringExtra("saveFile"));
        TextView nameView = (TextView) findViewById(R.id.copy_file_name);
        nameView.setText(getString(R.string.copy_file_saving, file.getName()));
        new ReplyReader(((ContextApp) getApplication()).getSocket()).start();
    }

    @Override
    protected void onDestroy() {
        closed = true;
        super.onDestroy();
    }

    /**
     * Reads the control socket until the receiver's answer to the save is whole; the socket's read
     * timeout only lets it look at closed again.
     */
    private class ReplyReader extends Thread {
        private final Socket socket;

        ReplyReader(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // Collects every read, since the answer can arrive split across several reads.
            StringBuilder reply = new StringBuilder();
            byte[] buffer = new byte[1024];
            while (!closed && socket != null) {
                try {
                    int read = socket.getInputStream().read(buffer);
                    if (read < 0) {
                        break;
                    }
                    reply.append(new String(buffer, 0, read));
                    int start = reply.indexOf("Savefile");
                    // The answer is whole once a blank line follows Savefile. success is looked
                    // for only after Savefile, so a success earlier in the stream does not count.
                    if (start >= 0 && reply.indexOf("\r\n\r\n", start) > 0) {
                        handler.sendEmptyMessage(reply.indexOf("success", start) > 0 ? 1 : 0);
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    // Still saving.
                } catch (IOException e) {
                    break;
                }
            }
            // End of stream, an I/O error or a missing socket all end as failure, unless the
            // screen is already gone.
            if (!closed) {
                handler.sendEmptyMessage(0);
            }
        }
    }
}
