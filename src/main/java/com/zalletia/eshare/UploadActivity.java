/*
 * Shows whether the local file server is open and lets the user switch it. The on/off flag lives
 * in the private local_server_prefer preferences under file_accessible, the port comes from the
 * intent extra, and the address comes from the current Wi-Fi connection. Each change posts message
 * 0, and the handler shows either the http URL with a close button or the off text with an open
 * button; with no Wi-Fi address or no port, it shows a toast and closes.
 */
package com.zalletia.eshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eshare.donviewclient.R;
import com.eshare.util.ClickGuard;

public class UploadActivity extends AppCompatActivity implements View.OnClickListener {
	private TextView ipText;
	private Button switchButton, backButton;
	private boolean accept;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private String wifiIp, port;

	private static String intToIp(int i) {

		// The low byte comes first; for example 0x0100A8C0 becomes 192.168.0.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!wifiIp.equals("0.0.0.0") && port != null) {
					if (accept) {
						ipText
								.setText(getString(R.string.wifi_tip)
										+ "\n\nhttp://"
										+ wifiIp
										+ ":"
										+ port);
						switchButton
								.setText(R.string.str_close_local_server);
					} else {
						ipText.setText(getString(R.string.str_local_server_tip));
						switchButton.setText(getString(R.string.str_open_local_server));
					}
				} else {
					Toast.makeText(UploadActivity.this, R.string.snapstop,
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}

		}
	};

	private void bindViews() {
		ipText = (TextView) findViewById(R.id.textip);
		backButton =  (Button) findViewById(R.id.re_back);
		backButton.setOnClickListener(this);
		switchButton = (Button) findViewById(R.id.btn_local_server_switch);
		switchButton.setOnClickListener(this);
	}

	private void initState() {
		prefs = getSharedPreferences("local_server_prefer", MODE_PRIVATE);
		editor = prefs.edit();
		accept = prefs.getBoolean("file_accessible", false);
		port = getIntent().getStringExtra("port");
		wifiIp = getWifiIp();
		handler.sendEmptyMessage(0);
	}

	public String getWifiIp() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		String ip = "0.0.0.0";
		try {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			ip = intToIp(ipAddress);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ip;
	}

	@Override
	public void onClick(View v) {
		if (ClickGuard.isRapidClick()){
			return;
		}
		int id = v.getId();
		switch (id) {
		case R.id.btn_local_server_switch:
			accept = !accept;
			editor.putBoolean("file_accessible", accept);
			// commit writes to disk before returning, so the new state is saved before the screen
			// is redrawn.
			editor.commit();
			handler.sendEmptyMessage(0);
			break;
		case R.id.re_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		bindViews();
		// Must follow bindViews, because the message it posts updates those views.
		initState();
	}

}
