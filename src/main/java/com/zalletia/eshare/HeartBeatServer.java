/*
 * A service with no work of its own.
 */
package com.zalletia.eshare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stopped by AutoConnectWifiActivity; nothing starts it, so it holds no work.
 */
public class HeartBeatServer extends Service {

	/**
	 * A bind gets no binder back.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
