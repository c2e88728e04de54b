/*
 * Each start queues its own task on one static worker thread shared by every instance. That task
 * writes the command to the app's socket and then stops the service for its own start id.
 */
package com.eshare.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalletia.eshare.ContextApp;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Writes each intent's "command" extra to the control socket, in order, off the main thread. */
public class MsgPassService extends Service {
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Read on the main thread, since the intent isn't kept. A null intent or a missing extra
		// still queues a task, which only stops the service.
		final String command = intent == null ? null : intent.getStringExtra("command");
		final ContextApp app = (ContextApp) getApplication();
		writer.execute(new Runnable() {
			@Override
			public void run() {
				Socket socket = app.getSocket();
				if (command != null && socket != null) {
					try {
						OutputStream out = socket.getOutputStream();
						// getBytes uses the platform default charset, and no terminator is added,
						// so the command string must carry its own framing.
						out.write(command.getBytes());
						out.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// stopSelf with a start id does nothing when a later start has arrived, so the
				// service stays up while further commands are queued.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
