/*
 * Holds, for the whole application, the single control socket to the device, together with its
 * address, ports, device key and feature string; activities reach it through getApplication().
 * attachSocket replaces the socket, first closing any earlier open one. It stores the address and
 * port both in fields and in the "settings" preferences, so that connectToServer can later
 * reconnect to the last saved address. The client name is also kept in the same preferences file.
 */
package com.zalletia.eshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.zalletia.remotedebug.DebugApplication;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ContextApp extends DebugApplication {
	private Socket socket;
	/**
	 * Overwritten on every attachSocket; the one-argument attachSocket reuses the current value.
	 */
	private String deviceIp = "00000";
	private File storageDir;
	private int serverPort;
	private int secondaryPort;
	/**
	 * Stays 8888 until setListenPort changes it.
	 */
	private int listenPort = 8888;
	private static String features = "";
	/**
	 * Static, so it keeps the last attached address across every reference to this class.
	 */
	public static String lastDeviceIp;
	
	private String deviceKey = "";

	public static boolean isSupported() {
		return true;
	}
	
	/**
	 * Returns the saved Client_Name, else the device model, else a fixed fallback name.
	 */
	public String getClientName() {
		String name = android.os.Build.MODEL;
		if (name == null) {
			name = "AndroidClient";
		}
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		return prefs.getString("Client_Name", name);
	}
	
	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}
	
	public void setStorageDir(File dir) {
		storageDir = dir;
	}
	
	public void setClientName(String clientName) {
		SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		prefs.edit().putString("Client_Name", clientName).commit();
	}

	public void attachSocket(Socket socket) {
		attachSocket(socket, deviceIp, this.serverPort);
	}

	/**
	 * Closes the previous socket if it is still open, printing and ignoring errors, so this holder
	 * never keeps two control connections. Passing null still closes the old socket and stores
	 * null. The address and port are persisted even then.
	 */
	public void attachSocket(Socket socket, String ip, int port) {
		if (this.socket != null && !this.socket.isClosed()) {
			try {
				this.socket.getInputStream().close();
				this.socket.getOutputStream().close();
				this.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.socket = socket;
		this.deviceIp = ip;
		Log.e("ZDH", "mIp::" + ip);
		lastDeviceIp = ip;
		this.serverPort = port;
		saveServerIp(ip);
		saveServerPort(port);

		if (this.socket != null) {
			try {
				this.socket.setTcpNoDelay(true);
				this.socket.setTrafficClass(0x14);
				// Reads on the control socket give up after 500 ms.
				this.socket.setSoTimeout(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The key is set before attaching. AutoConnectWifiActivity compares SSIDs and discovery
	 * replies against it.
	 */
	public void attachSocketWithKey(Socket socket, String ip, String deviceKey, int port) {
		this.deviceKey = deviceKey;
    	attachSocket(socket, ip, port);
    }
	
	public String getDeviceKey() {
		return deviceKey;
	}
	
	public void setSecondaryPort(int secondaryPort) {
		this.secondaryPort = secondaryPort;
	}
	
	
	/**
	 * Static, so the feature string is shared across instances of this class.
	 */
	public void setFeatures(String featureString) {
        Log.e("ZDH", "mFeatures:" + featureString);
        features = featureString;
    }

    public String getFeatures() {
        return features;
    }
	
	public File getStorageDir() {
		return storageDir;
	}

	public int getListenPort() {
		return listenPort;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public String getSavedServerIp() {
		return this.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server_ip", null);
	}

	public Socket getSocket() {
		return socket;
	}
	
	public int getServerPort() {
		return serverPort;
	}
	
	public int getSecondaryPort() {
		return secondaryPort;
	}
	
	private void saveServerPort(int port) {
		this.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("server_port", port).commit();
	}
	
	private void saveServerIp(String ip) {
		this.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server_ip", ip).commit();
	}
	
	/**
	 * Returns 0 when no port has been saved.
	 */
	private int loadServerPort() {
		return this.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("server_port", 0);
	}
	
	/**
	 * Reconnects to the last saved address and port with a 3-second connect timeout. On any
	 * failure it prints the error and leaves the current socket unchanged.
	 */
	public void connectToServer() {
		String ip = getSavedServerIp();
		int port = this.loadServerPort();
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
			socket.setSoTimeout(500);
			this.attachSocket(socket, ip, port);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
