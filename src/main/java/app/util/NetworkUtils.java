/*
 * Static helpers for the device's Wi-Fi identity: the stored client name, the MAC address and the
 * IPv4 address.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.update.DeviceFeatureChecker;

public class NetworkUtils
{
	/**
	 * WifiInfo stores the address with the first octet in the low byte, so octets are taken from
	 * low to high; e.g. 0x0100A8C0 becomes 192.168.0.1.
	 */
	private static String intToIp(int ipAddress) 
	{
		return (ipAddress & 0xFF) + "." + 
			   ((ipAddress >> 8) & 0xFF) + "." + 
			   ((ipAddress >> 16) & 0xFF) + "." + 
			   (ipAddress >> 24 & 0xFF);
	}
	
    public static String getDeviceName(Context context)
    {
    	// A "Client_Name" entry in the "settings" preferences overrides the default, which is
    	// Build.MODEL, or "AndroidClient" when that is null.
    	String defaultValue = Build.MODEL == null ? "AndroidClient" : Build.MODEL;
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return preferences.getString("Client_Name", defaultValue);
    }
    
    public static String getMacAddress(Context context) 
	{  
		WifiInfo info = null;
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null)
		{
			info = wifiManager.getConnectionInfo();
		}
    	
        String macAddress = info.getMacAddress();
        // A null MAC is returned as the text "null" rather than as null.
        if(macAddress != null)
            macAddress = info.getMacAddress();
        else 
            macAddress = "null";
        return macAddress;   
    } 

    public static String getWifiIpAddress(Context context) 
    {
    	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    	if (!wifiManager.isWifiEnabled() && !DeviceFeatureChecker.isWifiApEnabled(context))
    	{
    	    wifiManager.setWifiEnabled(true);
    	}
    	
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return intToIp(wifiInfo.getIpAddress());
    }  
}
