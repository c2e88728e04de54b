/*
 * Lists nearby Wi-Fi access points, hands the chosen network to the connected device, joins that
 * network itself, and then looks for the device on it over UDP. A row click leads to
 * connectToNetwork, which stores the target and password in fields that ScanConnectTask reads on
 * its background thread. The task sends a ControlWifi command over the socket held by ContextApp,
 * removes any saved system configuration, joins the network, waits up to 60 seconds for the link
 * and then runs discoverDevice. When discovery succeeds the activity returns RESULT_OK with the
 * device's address and ports; otherwise it shows a toast and finishes with result code 1. The
 * open-AP path first asks the device to open its own access point and scans for an SSID equal to
 * the device key. The destroyed flag, set in onDestroy, ends every polling loop.
 */
package com.zalletia.eshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.s;
import com.eshare.donviewclient.R;

import util.wifi.connect.WifiConnectHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AutoConnectWifiActivity extends Activity{
	
	/**
	 * Passed to setImageState on each row's lock icon: the encrypted attribute when the
	 * capabilities mention WEP or WPA, and the empty state for open networks.
	 */
	private static final int[] ENCRYPTED_STATE = {R.attr.state_encrypted};
    private static final int[] EMPTY_STATE = {};
    
	private ListView accessPointList;
	private WifiManager wifiManager;
	private SimpleAdapter adapter;
	private HashMap<String, Object> itemMap = new HashMap<String, Object>();
	/**
	 * Backing list of the adapter, so it is cleared and refilled in place rather than replaced;
	 * notifyDataSetChanged only reflects changes made to this same list object.
	 */
	private ArrayList<HashMap<String, ?>> itemList = new ArrayList<HashMap<String, ?>>();
	/**
	 * Sent as the last ControlWifi field, as 1 or 0.
	 */
	public boolean autoReconnect = false;
	/**
	 * Kept from the last refresh so that a row click can find the full ScanResult by its BSSID.
	 */
	private List<ScanResult> scanResults;
	
	private String connectedPrefix;
	private String connectedSuffix;
	private String pleaseWaitText;
	private String connectText;
	private String enterPasswordText;
	private String cancelText;
	private String signalStrengthText;
	private String connectingTitle;
	private String alreadyConfiguredText;
	private String deleteText;
	
	ContextApp appContext;
	private boolean connecting;
	/**
	 * Set on the UI thread by connectToNetwork, or by the open-AP scan, and read by
	 * ScanConnectTask; a null value means the task skips the handover and only waits for a
	 * connection.
	 */
	private ScanResult targetResult;
	private String password = "";
	private ImageButton backButton;
	private TextView openApView;
	private LinearLayout backLayout;
	
	/**
	 * Volatile because onDestroy writes it on the UI thread while discoverDevice and
	 * ScanConnectTask read it on a background thread.
	 */
	private volatile boolean destroyed;
	
	/**
	 * Colon-separated keywords from the raw config. If the current SSID contains any of them, the
	 * open-AP option is hidden.
	 */
	private String excludedSsidKeywords;
	
	public AutoConnectWifiActivity() {
		new Handler();
	}
	
	/**
	 * Passwords live in the default shared preferences, keyed by BSSID. Returns null when nothing
	 * is saved for that access point, and the row click then asks for a password.
	 */
	private String loadPassword(String bssid){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(bssid, null);		
	}
	
	/**
	 * Looks up the system's saved configuration by scan result and security type, then removes it
	 * and persists the removal. Does nothing when no configuration matches.
	 */
	private void removeSavedNetwork(ScanResult scanResult){
		String security = WifiConnectHelper.ScanResultUtil.getSecurityKey(scanResult);
		WifiConfiguration configuration = WifiConnectHelper.findConfiguration(wifiManager, scanResult, security);
		if (configuration != null){
			wifiManager.removeNetwork(configuration.networkId);
			wifiManager.saveConfiguration();
		}
	}
	
	/**
	 * commit writes synchronously. Storing null, as the delete button does, removes the key, so
	 * loadPassword returns null afterwards.
	 */
	private void savePassword(String bssid, String password){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString(bssid, password).commit();
	}
	
	// 50-byte packet: five big-endian ints (the fourth is the query length) followed by the query
	static void sendDiscoveryPacket(DatagramSocket socket, InetAddress addr) throws IOException {
		// The query string occupies bytes 20 to 32 and the rest of the 50 bytes stay zero. The
		// packet goes to UDP port 48689, the same port discoverDevice binds and listens on.
		byte query[] = "FindECloudBox".getBytes();
		byte buffer[] = new byte[50];
		writeIntBigEndian(buffer, 0, 0);
		writeIntBigEndian(buffer, 4, 0);
		writeIntBigEndian(buffer, 8, 0);
		writeIntBigEndian(buffer, 12, query.length);
		writeIntBigEndian(buffer, 16, 0);
		System.arraycopy(query, 0, buffer, 20, query.length);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, addr, 48689);
		socket.send(packet);
	}
	
	/**
	 * Writes v most significant byte first. For example, 13 becomes 00 00 00 0D at offset through
	 * offset + 3.
	 */
	private static void writeIntBigEndian(byte[] b, int offset, int v) {
		b[offset] = (byte) ((v >> 24) & 0xff);
		b[offset + 1] = (byte) ((v >> 16) & 0xff);
		b[offset + 2] = (byte) ((v >> 8) & 0xff);
		b[offset + 3] = (byte) (v & 0xff);
	}
	
	/**
	 * Returns true only when a reply names the current device key; it then sets the activity
	 * result and finishes. Returns false if the port cannot be bound, if the first send fails,
	 * after about 26 seconds of silence, or when the activity is destroyed.
	 */
	private boolean discoverDevice(){
		int retryCount = 0;
		boolean bound = false;
		DatagramSocket socket = null;
		do {
			try {
				// Binds the fixed discovery port so replies arrive on a known port. A failed bind
				// is retried every 500 ms, and the method gives up after the seventh failure,
				// because retryCount++ > 5 is first true when retryCount is 6.
				socket = new DatagramSocket(48689);
				socket.setReuseAddress(true);
				bound = true;
			} catch (SocketException e) {
				try {
					Thread.sleep(500);
					if (retryCount++ > 5) return false;
				} catch (Exception e2) {
				}
			}
		} while (!bound);
		InetAddress addr = null;
		try {
			// The discovery address is a setting (FindDeviceActivity reads the same one).
			addr = InetAddress.getByName(getSharedPreferences("settings", MODE_PRIVATE).getString("discovery_address", "255.255.255.255"));
			sendDiscoveryPacket(socket, addr);
			socket.setBroadcast(true);
			// Each receive waits at most 500 ms, so the loop regularly rechecks destroyed and
			// resends the query.
			socket.setSoTimeout(500);
		} catch (Exception e) {
			socket.close();
			return false;
		}
		int retry = 0;
		boolean timeout = false;
		while (!destroyed) {
			byte buf[] = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				byte[] data = packet.getData();
				// Copies only the received length, because the 1024-byte buffer also holds
				// leftover zeros.
				byte[] realData = new byte[packet.getLength()];
				for (int i = 0; i < realData.length; i++)
					realData[i] = data[i]; 
				String response = new String(realData);
				String responseIp = null;	
				// reply format: ECloudBox:<name>:<port>:<speaker port>
				if (response.startsWith("ECloudBox")) {
					responseIp = packet.getAddress().getHostAddress();
					String parts[] = response.split(":");
					String name = parts[1];
					// Ignores replies from other devices and keeps listening. For example,
					// "ECloudBox:Room1:8000:8001" is accepted only when the device key equals
					// Room1 in any case, and then gives devicePort 8000 and speakerPort 8001.
					if (!this.appContext.getDeviceKey().equalsIgnoreCase(name)) continue;
					socket.disconnect();
					socket.close();
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("deviceIp", responseIp);
					intent.putExtra("devicePort", Integer.valueOf(parts[2]));
					intent.putExtra("deviceName", name);
					intent.putExtra("speakerPort",Integer.parseInt(parts[3]));
					this.setResult(RESULT_OK, intent);
					finish();
					return true;
				}
			} catch(SocketTimeoutException e){
				// The counter is checked before it is incremented, so timeouts 1 to 51 each resend
				// the query and the 52nd ends the loop, roughly 26 seconds at 500 ms each.
				if (retry > 50) {
					timeout = true;
					break;
				}
				try {
					sendDiscoveryPacket(socket, addr);
				}
				catch(Exception e2){
				}
				retry++;
			}
			catch (IOException e) {}
		}if (timeout || destroyed) {
			socket.disconnect();
			socket.close();
		}
		return false;
	}
	
	/**
	 * Integer.MAX_VALUE means no reading and maps to -1. Other RSSI values map to buckets 0 to 3;
	 * for example, -55 dBm or stronger gives 3 and -100 dBm gives 0.
	 */
	int toSignalLevel(int level) {
		if (level == Integer.MAX_VALUE) return -1;
		return WifiManager.calculateSignalLevel(level, 4);
	}
	
	void refreshIfWifiEnabled(){
		if (wifiManager.isWifiEnabled()) refreshAccessPoints();
	}
	
	/**
	 * The positive button reconnects with the saved password. The negative button only forgets the
	 * saved password and leaves the system's network configuration untouched.
	 */
	public void showAlreadyConfiguredDialog(final ScanResult scanResult, final String password){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
	    alertBuilder.setMessage(alreadyConfiguredText)
	           .setTitle(R.string.tips)
	           .setCancelable(true)
	           .setPositiveButton(connectText, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   connectToNetwork(scanResult, password);
	               }
	           });
	    
	    alertBuilder.setNegativeButton(deleteText, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   savePassword(scanResult.BSSID, null);
               }
           });
	    AlertDialog alert = alertBuilder.create();
	    alert.show();
	}
	
	/**
	 * Builds one CRLF-separated text message: command name, BSSID, password, SSID, open flag and
	 * auto flag, ended by an empty line. A null password is appended as the text "null". Returns
	 * false only if the write fails; with no socket it sends nothing and returns true.
	 */
	boolean sendControlWifi(String bssid, String password, String ssid, int noKeyNeeded, int autoConnect) {
		Socket socket = appContext.getSocket();
	    if(socket != null) {
				StringBuffer sb = new StringBuffer();
				String command = "ControlWifi\r\n";
				sb.append(command);
				sb.append(bssid+"\r\n");
				sb.append(password+"\r\n");
				sb.append(ssid+"\r\n");
				sb.append(noKeyNeeded+"\r\n");
				sb.append(autoConnect+"\r\n");
				sb.append("\r\n");
				try {
					socket.getOutputStream().write(sb.toString().getBytes());
					socket.getOutputStream().flush();
				} catch (IOException e) {
					return false;
				}
					
		    }
	    return true;
	}
	
	/**
	 * Rebuilds the rows from the latest scan. It skips the device's own access point (SSID equal
	 * to the device key), the currently connected BSSID and empty SSIDs, then sorts the rows
	 * strongest first.
	 */
	public void refreshAccessPoints() {
		itemList.clear();
		itemMap.clear();
		scanResults = wifiManager.getScanResults();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (scanResults != null) {
			Iterator<ScanResult> it = scanResults.iterator();
		    while (it.hasNext()) {
		    	ScanResult result = it.next();
		    	// && binds tighter than ||, so the BSSID checks apply only to the second
		    	// alternative.
		    	if (result.SSID.equalsIgnoreCase(appContext.getDeviceKey()) || wifiInfo != null &&
						wifiInfo.getBSSID() != null && wifiInfo.getBSSID().equals(result.BSSID)) {
		    		continue;
		    	}
		    	if (result.SSID != null && (result.SSID==null||result.SSID.length()>0)) {
		    		itemMap = new HashMap<String, Object>();
	    			itemMap.put("Id", result.BSSID);
		    		itemMap.put("Name", result.SSID);
		    		itemMap.put("BSSID", result.BSSID);
		    		itemMap.put("Signal", signalStrengthText+result.level+"dBm");
		    		itemMap.put("level", result.level);
		    		itemMap.put("capabilites", result.capabilities);
		    		
		    		// WEP is tested before WPA, and anything else counts as open. The row click
		    		// later compares Type with wifi_open to decide whether to skip the password
		    		// prompt.
		    		if(result.capabilities.contains("WEP")){
		    			itemMap.put("Type", R.drawable.wifi_wep);
		    		}else if(result.capabilities.contains("WPA")){
		    			itemMap.put("Type", R.drawable.wifi_wpa);
		    		}else{
		    			itemMap.put("Type", R.drawable.wifi_open);
		    		}
		    		itemMap.put("Button", R.drawable.connect);
		    		itemList.add(itemMap);
				}
		    }					
		}
		Collections.sort(itemList,
				new Comparator<Object>() {
					@Override
					public int compare(Object first, Object second) {
						int firstLevel = (Integer) ((HashMap<String, ?>) first).get("level");
						int secondLevel = (Integer) ((HashMap<String, ?>) second).get("level");
						// Levels are negative dBm, so second minus first sorts descending: -40
						// comes before -70. These values are far too small to overflow.
						return secondLevel - firstLevel;
					}
				});
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Stores the target and password in fields for the task's background thread; both must be set
	 * before execute.
	 */
	public void connectToNetwork(ScanResult scanResult, String password){
		targetResult = scanResult;
		this.password = password;
		new ScanConnectTask().execute();
	}
	
	/**
	 * Sends OpenWifiAP with argument 1 and ignores write errors. With no socket it does nothing.
	 */
	void openWifiAp(){
		Socket socket = appContext.getSocket();
	    if(socket != null) {
		    if(socket!=null){
					StringBuffer sb = new StringBuffer();
					String command = "OpenWifiAP\r\n";
					sb.append(command);
					sb.append("1\r\n");
					sb.append("\r\n");
					try {
						socket.getOutputStream().write(sb.toString().getBytes());
						socket.getOutputStream().flush();
					} catch (IOException e) {
					}
	    	}
		}
	}
	
	@Override
    public void onBackPressed() {
		// RESULT_CANCELED separates a back press from result code 1, which ScanConnectTask uses
		// for failure.
		this.setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_connect_wifi);
		appContext = (ContextApp)getApplication();
		
		// On any failure here, excludedSsidKeywords stays null.
		try{
			InputStream inputStream = getResources().openRawResource(R.raw.update);
			excludedSsidKeywords = ConfigReader.load(inputStream).getExcludedSsidKeywords();
			inputStream.close();
		}catch (Exception e){
			
		}
		
		getResources().getString(R.string.statusconnected2); 
		connectedSuffix = getResources().getString(R.string.statusconnected3);
		String statusText =  getResources().getString(R.string.status);
		connectedPrefix = getResources().getString(R.string.wificonnected);
		String disconnectedText = getResources().getString(R.string.wifidisconnected);
		String searchingText = getResources().getString(R.string.wifidisconnected2);
		String passwordTooShortText = getResources().getString(R.string.wifidisconnected3);
		String waitForWifiText = getResources().getString(R.string.pleasewaitwifi);
		pleaseWaitText = getResources().getString(R.string.pleasewait);
		String enableWifiText =  getResources().getString(R.string.pleaseenablewifi);
		String connectToText =  getResources().getString(R.string.connectto);
		connectText =  getResources().getString(R.string.connect);
		enterPasswordText = getResources().getString(R.string.enterpassword);
		cancelText = getResources().getString(R.string.cancel);
		signalStrengthText = getResources().getString(R.string.signalstrength);
		connectingTitle = getResources().getString(R.string.connecting);
		alreadyConfiguredText = getResources().getString(R.string.alreadyconfigured);
		deleteText = getResources().getString(R.string.delete);
		
		backButton = (ImageButton)findViewById(R.id.wifi_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		backLayout = (LinearLayout) findViewById(R.id.ll_wifiback);
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		openApView = (TextView)findViewById(R.id.open_ap);
		openApView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ScanConnectTask(true).execute();
			}
		});
		appContext = (ContextApp)getApplication();
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if(wifiInfo.getBSSID() != null) {
			TextView status = (TextView) findViewById(R.id.status);
			status.setText(connectedPrefix+" "+wifiInfo.getSSID()+connectedSuffix+" "+wifiInfo.getLinkSpeed()+"MBps");
			// WifiInfo.getSSID may return the name in quotes, but contains still matches keywords
			// inside it.
			for (String keyword : excludedSsidKeywords.split(":")) {
				if (wifiInfo.getSSID().contains(keyword)) {
					openApView.setVisibility(View.GONE);
					break;
				}
			}
		}
		accessPointList = (ListView) findViewById(R.id.accesspointslist);
		accessPointList.setTextFilterEnabled(true);
		// Only five view ids are given, so the Button entry is not bound; the connect icon is set
		// by hand in getView.
		adapter = new SimpleAdapter(this, itemList, R.layout.listitem,
				new String[] { "Id", "Name", "BSSID", "Signal", "Type", "Button" },
				new int[] { R.id.apID, R.id.name, R.id.bssid, R.id.signal, R.id.wifitype}) {
			// Sets the signal and lock icons and the click listener on the recycled or new row,
			// then lets SimpleAdapter bind the text fields into that same view.
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.listitem, null);
				}
				ImageView connectImageView = (ImageView) convertView.findViewById(R.id.connect);
				ImageView lockImageView = (ImageView)convertView.findViewById(R.id.lock);
				int level = Integer.parseInt(itemList.get(position).get("level").toString());
				String capabilities = itemList.get(position).get("capabilites").toString();
				connectImageView.setImageLevel(toSignalLevel(level));
				connectImageView.setImageResource(R.drawable.wifi_signal_open);
				lockImageView.setImageResource(R.drawable.wifi_signal);
				if(capabilities.contains("WEP") || capabilities.contains("WPA")){
					lockImageView.setImageState(ENCRYPTED_STATE, true);
				}else{
					lockImageView.setImageState(EMPTY_STATE, true);
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Finds the row's ScanResult in the last scan by BSSID; if several match,
						// the last one wins. If the access point is no longer listed, the click
						// does nothing.
						String bssid = itemList.get(position).get("BSSID").toString();
						final String savedPassword = loadPassword(bssid);
						ScanResult clickedResult = null;
						for(ScanResult scanResult : scanResults){
			    			if(scanResult.BSSID.equals(bssid)){
			    				clickedResult = scanResult;
			    			}
			    		}
						
						if(clickedResult == null){
							return;
						}
						
						// Open networks connect with a null password. Secured ones offer the saved
						// password through the confirm dialog, or prompt for one.
						if(itemList.get(position).get("Type").equals(R.drawable.wifi_open)){
							connectToNetwork(clickedResult, null);
						}else{
							if(savedPassword != null){
								showAlreadyConfiguredDialog(clickedResult, savedPassword);
							}else{
								AlertDialog.Builder builder = new AlertDialog.Builder(AutoConnectWifiActivity.this);  
						        builder.setTitle(itemList.get(position).get("Name").toString());
						        builder.setMessage(enterPasswordText);  
						        final EditText passwordInput = new EditText(AutoConnectWifiActivity.this);
						        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						        builder.setView(passwordInput);  
						        final ScanResult scanResult = clickedResult;
						        builder.setPositiveButton(connectText,  
						                new DialogInterface.OnClickListener() {  
						                    @Override
											public void onClick(DialogInterface dialog, int which) {  
						                    	Editable password = passwordInput.getText();
						                    	connectToNetwork(scanResult, password.toString());	
						                    	dialog.dismiss();
						                    }  
						                });  
						        builder.setNegativeButton(cancelText,  
						                new DialogInterface.OnClickListener() {  
						                    @Override
											public void onClick(DialogInterface dialog, int which) {  
						                        dialog.cancel();  
						                    }  
						                });  
						        builder.show();  
							}
						}
					}
				});  
				return super.getView(position, convertView, parent);
			}
		};
		accessPointList.setAdapter(adapter);
		refreshIfWifiEnabled();
	}
	
	/**
	 * Runs the handover and connect on a background thread behind a progress dialog. deviceFound
	 * records whether discovery succeeded, so onPostExecute can choose success or failure.
	 */
	public class ScanConnectTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		private boolean deviceFound;
		private boolean openApMode = false;

		public ScanConnectTask() {
			this.openApMode = false;
		}
		
		public ScanConnectTask(boolean openApMode) {
			this.openApMode = openApMode;
		}

		@Override
		protected String doInBackground(String... params) {
			if (openApMode) {
				openWifiAp();
				long beginScanTime = System.currentTimeMillis();
				while (true) {
					// Restarts the scan on every pass, with no pause, until the device's access
					// point shows up, 20 seconds pass or the activity is destroyed.
					if (System.currentTimeMillis() - beginScanTime >= 20000 || destroyed) break;
					wifiManager.startScan();
					boolean hasApDevice = false;
					List<ScanResult> scanResults = wifiManager.getScanResults();
					if (scanResults != null) {
						for (ScanResult scanResult : scanResults) {
							// The device's own access point is recognised by an SSID equal to the
							// device key, ignoring case. It then becomes the target, and the
							// password entered for the previous target is reused.
							if (scanResult.SSID.equalsIgnoreCase(appContext.getDeviceKey())) {
								hasApDevice = true;
								targetResult = scanResult;
								break;
							}
						}
					}
					if (hasApDevice) {
						break;
					}
				}
			}
			if (targetResult != null) {
				// The number of open networks to keep comes from the system setting, defaulting to
				// 10, and is passed on to the connect helper.
				int networkCount = Settings.Secure.getInt(getContentResolver(),
					    Settings.Secure.WIFI_NUM_OPEN_NETWORKS_KEPT, 10);
				String security = WifiConnectHelper.ScanResultUtil.getSecurityKey(targetResult);
				boolean isNoKeyNeeded = WifiConnectHelper.ScanResultUtil.isNoKeyNeeded(security);
				// The device receives the network details before the phone changes networks. If
				// the write fails, the task returns early with deviceFound false, so onPostExecute
				// reports that no device was found.
				if (!sendControlWifi(targetResult.BSSID, password, targetResult.SSID, isNoKeyNeeded ? 1 : 0, autoReconnect ? 1 : 0)) {
					return "";
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				removeSavedNetwork(targetResult);
				
				WifiConnectHelper.connectNetwork(AutoConnectWifiActivity.this, wifiManager, targetResult, 
						isNoKeyNeeded ? null : password, networkCount);
			}
			long beginTime = System.currentTimeMillis();
			while (true) {
				// Polls without pausing for up to 60 seconds, or until the activity is destroyed.
				if (System.currentTimeMillis() - beginTime < 60000 && !destroyed) {
					boolean isWifiConnected = false;
					WifiInfo info = wifiManager.getConnectionInfo();
					// getSSID returns the name wrapped in quotes, so the target SSID is quoted
					// before comparing. With no target, any network counts.
					if (info != null && (targetResult == null || ("\"" + targetResult.SSID + "\"").equals(info.getSSID()))) {
						final DetailedState detailedState = WifiInfo.getDetailedStateOf(info.getSupplicantState());
						// Counts as connected when fully connected, or while obtaining an address
						// once a non-zero IP is already present.
						if ((detailedState == DetailedState.CONNECTED) ||
								((detailedState == DetailedState.OBTAINING_IPADDR) && info.getIpAddress() != 0)) {							
							if (targetResult != null) {
								// The password is saved only after a successful connection, keyed
								// by BSSID. For open networks it is null, which removes any
								// earlier entry.
								savePassword(targetResult.BSSID, password);
							}
							isWifiConnected = true;
						}
					}
					if (isWifiConnected) {
						// Discovery runs here on the background thread and finishes the activity
						// itself on success.
						deviceFound = discoverDevice();
						break;
					}
				} else {
					break;
				}
			}
			return "";
		}

		/**
		 * Runs on the UI thread. On failure it shows a toast, sets result code 1 and finishes.
		 * Exceptions, such as dismissing a dialog whose window is gone, are swallowed.
		 */
		public void onPostExecute(String result) {
			try {
				dialog.dismiss();
				if (!this.deviceFound) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodevices),
							Toast.LENGTH_LONG).show();
					AutoConnectWifiActivity.this.setResult(1);
					AutoConnectWifiActivity.this.finish();
				}
			} catch (Exception e) {

			}
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(AutoConnectWifiActivity.this);
			dialog.setTitle(connectingTitle);
			dialog.setMessage(pleaseWaitText);
			dialog.setCancelable(true);
			dialog.setIndeterminate(true);
			// Resets the flag so every run starts as a failure until discovery succeeds.
			deviceFound = false;
			connecting = false;
			try {
				dialog.show();
			} catch (Exception e) {
			}

		}
	}
	
	@Override
	protected void onDestroy() {
		// Tells the background loops in discoverDevice and ScanConnectTask to stop at their next
		// check.
		destroyed = true;
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        super.onPause();
        s.a(this);
    }

    @Override
    protected void onResume() {
        // Stops HeartBeatServer every time this screen comes to the foreground.
        Intent heartBeatIntent = new Intent(getApplicationContext(), HeartBeatServer.class);
        stopService(heartBeatIntent);
        super.onResume();
        s.b(this);
    }
}
