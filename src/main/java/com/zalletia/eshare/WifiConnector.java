/*
 * Joins a Wi-Fi network given by a BSSID, password and SSID, and reports when the phone is on that
 * exact access point. connect builds a WifiConfiguration for an open, WEP or WPA network, adds and
 * enables it, registers the receiver and sets connecting. The receiver then watches supplicant and
 * connectivity broadcasts. A supplicant error removes the network, while a connected state with
 * the matching BSSID shows a toast and calls the callback. Either outcome unregisters the
 * receiver, clears connecting and dismisses the progress dialog.
 */
package com.zalletia.eshare;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.eshare.donviewclient.R;

import java.util.ArrayList;

public class WifiConnector {
	private String ssid;
	private int networkId;
	private WifiManager wifiManager;
	private WifiConfiguration config;
	private BroadcastReceiver receiver;
	private IntentFilter filter;
	private String connectedMessage;
	private boolean connecting;
	private Context context;
	private ProgressDialog progressDialog;
	private ConnectionCallback callback;
	private String password = "";

	public interface ConnectionCallback {
		public boolean onConnected();
	}

	/**
	 * Scans every character, and an empty string returns true, though isValidWepKey calls it only
	 * for lengths 10, 26 and 58.
	 */
	private static boolean isHexString(String s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Accepts keys written as 10, 26 or 58 hex digits. "0123456789" passes, while "secret" fails
	 * and is later quoted as an ASCII key.
	 */
	private static boolean isValidWepKey(String key) {
		int length = key.length();
		if (length == 10 || length == 26 || length == 58) {
			return isHexString(key);
		}
		return false;
	}

	public WifiConnector(Context context, final ProgressDialog progress) {
		this.context = context;
		this.progressDialog = progress;
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					// Only errors during an attempt count, and the connecting check also keeps the
					// receiver from being unregistered twice.
					if (!intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR) || !connecting) {
						return;
					}
					Toast.makeText(WifiConnector.this.context, ssid, Toast.LENGTH_SHORT).show();
					wifiManager.removeNetwork(networkId);
					WifiConnector.this.context.unregisterReceiver(receiver);
					connecting = false;
				} else {
					intent.getStringExtra("reason");
					ConnectivityManager conn = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo.State wifiState = conn.getNetworkInfo(
							ConnectivityManager.TYPE_WIFI).getState();
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// When the supplicant connection changes and the network is not connected, the
					// target network is enabled again.
					if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
						if (NetworkInfo.State.CONNECTED != wifiState) {
							wifiManager.enableNetwork(networkId, true);
						}
					}
					// Success needs a connected network, an active attempt and the BSSID passed to
					// connect; while on another access point, the receiver keeps waiting.
					if (NetworkInfo.State.CONNECTED != wifiState || !connecting
							|| wifiInfo.getBSSID() == null || !wifiInfo.getBSSID().equals(config.BSSID)) {
						return;
					}
					if (wifiInfo.getSSID() != null) {
						Toast.makeText(WifiConnector.this.context,
								connectedMessage + wifiInfo.getSSID(), Toast.LENGTH_SHORT).show();
					}
					WifiConnector.this.context.unregisterReceiver(receiver);
					connecting = false;
					if (callback != null) {
						callback.onConnected();
					}
				}
				dismissProgress();
			}
		};
		connectedMessage = context.getResources().getString(R.string.wificonnected);
		connecting = false;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			Log.e("janedoe", "dissmiss the progress");
		}
	}

	public void connectNetwork(WifiConfiguration configuration) {
		if (configuration != null) {
			// addNetwork's id is written back into the configuration so connect can read it as
			// networkId.
			configuration.networkId = wifiManager.addNetwork(configuration);
			wifiManager.enableNetwork(configuration.networkId, true);
		}
	}

	public void setCallback(ConnectionCallback callback) {
		this.callback = callback;
	}

	public void connect(ArrayList<String> results, boolean isOpen, boolean useWep) {
		String bssid, ssid;
		// results must hold at least three entries in the order BSSID, password, SSID. The SSID is
		// wrapped in quotes, the WifiConfiguration form for a plain name.
		bssid = results.get(0);
		password = results.get(1);
		ssid = results.get(2);
		this.ssid = ssid;
		if (isOpen) {
			config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			config.BSSID = bssid;
			config.status = WifiConfiguration.Status.ENABLED;
			config.priority = 1;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

			showProgress();
			networkId = wifiManager.addNetwork(config);

			wifiManager.enableNetwork(networkId, true);

			context.registerReceiver(receiver, filter);
			connecting = true;
		} else {
			// Then set properties in WifiConfiguration
			config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			config.BSSID = bssid;

			if (useWep) {
				// Hex keys are passed as they are; anything else is quoted so it is taken as an
				// ASCII key.
				if (isValidWepKey(password)) {
					Log.d("xxx", "HEX = True!");
					config.wepKeys[0] = password;
				} else {
					Log.d("xxx", "HEX = False!");
					config.wepKeys[0] = "\"" + password + "\"";
				}
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				config.priority = 1;
			} else {
				// A WPA passphrase shorter than 8 characters is refused with a toast before
				// anything is added or registered, and no progress is shown.
				if (password == null || password.length() < 8) {
					Toast.makeText(context, context.getResources().getString(R.string.wifidisconnected3),
							Toast.LENGTH_SHORT).show();
					return;
				}
				config.preSharedKey = "\"" + password + "\"";
			}

			connectNetwork(config);
			networkId = config.networkId;
			// The receiver is registered only after the network is added, and it acts only once
			// connecting is true.
			context.registerReceiver(receiver, filter);
			connecting = true;
			showProgress();
		}
	}

	void showProgress() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
}
