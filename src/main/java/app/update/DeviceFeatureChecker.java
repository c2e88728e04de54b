/*
 * Answers two yes/no questions about the device: whether its hotspot is on, found through
 * reflection on WifiManager, and whether the bundled update settings turn file sharing off. Every
 * failure in either check answers false.
 */
package app.update;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.eshare.donviewclient.R;
import com.zalletia.eshare.ConfigReader;

import java.io.InputStream;

public class DeviceFeatureChecker
{
    /**
     * The phone's own hotspot is on. WifiManager keeps isWifiApEnabled hidden, so it is called by
     * name; where it is missing the answer is false.
     */
    public static boolean isWifiApEnabled(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try
        {
            // The reflected call returns a boxed Boolean that is unboxed here, so a missing
            // method, denied access or null result all end in the catch.
            return (Boolean) wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * File sharing is off when the settings file raw/update says so.
     */
    public static boolean isFileShareDisabled(Context context)
    {
        try
        {
            // An exception from opening, parsing or closing the resource reads as sharing enabled.
            InputStream inputStream = context.getResources().openRawResource(R.raw.update);
            boolean disabled = ConfigReader.load(inputStream).isFileShareDisabled();
            inputStream.close();
            return disabled;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
