/*
 * A broadcast receiver that turns Wi-Fi state and network state broadcasts into stopCapture calls
 * on the controller it was given. It must be registered for both actions to see both cases.
 */
package com.zalletia.escreen.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Stops the capture when Wi-Fi is turned off or its network is lost.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private final CaptureController controller;

    public WifiStateReceiver(CaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registering replays the last state; only a later change counts as losing Wi-Fi.
        if (isInitialStickyBroadcast()) {
            return;
        }
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Stops as soon as Wi-Fi starts switching off, not only once it is off.
            if (state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED) {
                controller.stopCapture();
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only a finished disconnect counts; connecting or disconnecting states leave the
            // capture running, and one loss can reach stopCapture from both actions.
            if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED) {
                controller.stopCapture();
            }
        }
    }
}
