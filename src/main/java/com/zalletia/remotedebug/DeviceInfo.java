/*
 * Formats the device fields and the stack trace of a crash report as plain strings.
 */
package com.zalletia.remotedebug;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The device and stack-trace fields of a crash report.
 */
public class DeviceInfo {

	/** The device's model, maker and Android version. */
	public static String getDeviceMessage(Context context) {
		// Gives for example "model=X, manufacturer=Y, android=R (sdk N)" from the Build constants;
		// context is not read.
		return "model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER
				+ ", android=" + Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")";
	}

	/** The whole trace; printStackTrace includes each cause as "Caused by:". */
	public static String getStackTrace(Throwable ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		// Closing flushes the printed trace into the StringWriter before it is read.
		printWriter.close();
		return writer.toString();
	}
}
