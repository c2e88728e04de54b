/*
 * Installs itself as the process-wide handler for uncaught exceptions. When one arrives, it logs
 * it, writes the full cause chain to a timestamped file, shows a toast, and starts the
 * RemoteServer service with the report fields as extras, then ends the process. init must run once
 * before any crash. It records the context, names and version data the handler later reads, and
 * keeps the previous default handler.
 */
package com.zalletia.remotedebug;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = null;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private String packageName;
	private String versionCode;
	private String versionName;
	private String apkName;
	private Context context;

	private CrashHandler() {
		
	}
	
	/**
	 * Returns 0 when no package is found under packageName, so packageName must be set first, as
	 * init does.
	 */
	private int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	private String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return true;
		}

		Log.e("eshare", "UncaughtException", ex);
		saveLog(ex);
		// A Toast needs a thread with a Looper; this worker prepares one and loops so the toast
		// can appear during the three-second wait in uncaughtException.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(context, "Error!", Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		
		// version_code goes out as the string built in init, not as an int.
		Intent intent = new Intent(context, RemoteServer.class);
		intent.putExtra("apk_name", apkName);
		intent.putExtra("version_code", versionCode);
		intent.putExtra("version_name", versionName);
		intent.putExtra("apk_name", apkName);
		intent.putExtra("main_package", packageName);
		intent.putExtra("device_msg", DeviceInfo.getDeviceMessage(context));
		intent.putExtra("stack_trace", DeviceInfo.getStackTrace(ex));
		context.startService(intent);
		// Returns true on every path, including a null ex.
		return true;
	}

	public void init(Context context, String apkName, String packageName) {
		this.context = context;
		this.apkName = apkName;
		this.packageName = packageName;
		// Stored as text: version code 42 becomes "42", or "0" when the lookup fails.
		versionCode = getVersionCode(context) + "";
		versionName = getVersionName(context);
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	protected void saveLog(Throwable ex) {
		StringWriter info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);

		// Prints the throwable and then each cause in turn. printStackTrace already includes
		// "Caused by" sections, so each cause's trace appears again on its own.
		do {
			ex.printStackTrace(printWriter);
			ex = ex.getCause();
		} while (ex != null);

		String result = info.toString();
		printWriter.close();

		try {
			long timestamp = System.currentTimeMillis();
			String time = new SimpleDateFormat("yyyyMMdd-HHmmss",
					Locale.getDefault()).format(new Date(timestamp));
			// Names follow log + yyyyMMdd-HHmmss + .log, so two crashes in the same second share a
			// name and the later write replaces the earlier file.
			String fileName = "log" + time + ".log";
			File dir = new File("/sdcard/.esharelog/");
			if (!dir.exists())
				dir.mkdirs();
			try (FileOutputStream fos = new FileOutputStream("/sdcard/.esharelog/"
					+ "/" + fileName)) {
				fos.write(result.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns true, so this branch always goes to the else part, which waits
		// three seconds and then kills the process.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			// The exit with status 10 is reached only if killProcess has not already ended the
			// process.
			System.exit(10);
		}
	}
}
