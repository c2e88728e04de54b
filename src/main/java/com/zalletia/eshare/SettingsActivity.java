/*
 * Settings menu: the back row and back button close it, and the about row opens AboutActivity; the
 * Wi-Fi row is wired up but hidden in onCreate. Every click first passes through ClickGuard, so
 * rapid repeat taps are dropped.
 */
package com.zalletia.eshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.eshare.donviewclient.R;
import com.eshare.util.ClickGuard;

public class SettingsActivity extends Activity implements View.OnClickListener {

	private LinearLayout wifiLayout;
	private LinearLayout aboutLayout;
	private LinearLayout llSettingsBack;
	private ImageButton settingsBack;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Drops a tap that ClickGuard treats as too quick after the previous one.
		if (ClickGuard.isRapidClick()){
			return;
		}

		Intent intent =null;

		switch(v.getId()) {
		case R.id.ll_settingsback:
		case R.id.settings_back:
			finish() ;
			break;
		case R.id.settings_wifi:
			intent = new Intent(SettingsActivity.this,AutoConnectWifiActivity.class);
			// Both sub-screens use request code 11, and onActivityResult only passes results to
			// the superclass.
			startActivityForResult(intent,11);
			break;
		case R.id.settings_about:
			intent = new Intent(SettingsActivity.this,AboutActivity.class);
			startActivityForResult(intent,11);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		wifiLayout = (LinearLayout)findViewById(R.id.settings_wifi);
		wifiLayout.setOnClickListener(this);
		// Hidden, so its click case cannot be reached from the screen.
		wifiLayout.setVisibility(View.GONE);

		aboutLayout = (LinearLayout)findViewById(R.id.settings_about);
		aboutLayout.setOnClickListener(this);

		llSettingsBack = (LinearLayout)findViewById(R.id.ll_settingsback);
		llSettingsBack.setOnClickListener(this);
		settingsBack = (ImageButton) findViewById(R.id.settings_back);
		settingsBack.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
