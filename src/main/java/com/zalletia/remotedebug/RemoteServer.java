/*
 * Each start gets its own thread, which submits that start's report and then stops the service for
 * that start id.
 */
package com.zalletia.remotedebug;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sends the crash report CrashHandler hands it (the extras named as BugReporter's form fields)
 * off the main thread, then stops.
 */
public class RemoteServer extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// A null intent carries no report, so the start is ended at once.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			@Override
			public void run() {
				BugReporter.submitReport(intent.getStringExtra("apk_name"),
						intent.getStringExtra("version_code"),
						intent.getStringExtra("main_package"),
						intent.getStringExtra("device_msg"),
						intent.getStringExtra("stack_trace"));
				// stopSelf with this start id leaves the service running while a later start is
				// still pending, so each report can finish.
				stopSelf(startId);
			}
		}.start();
		// The system does not restart the service to send a report again after it is killed.
		return START_NOT_STICKY;
	}
}
