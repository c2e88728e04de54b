/*
 * Maps scan results and saved configurations onto the same four security keys so they can be
 * compared, then uses those keys to find a saved network or add a new one. connectNetwork reads
 * the saved networks once to get the highest priority and the open ones, trims saved open networks
 * when the new one is open, then builds a configuration for the scanned security, adds it, saves
 * and enables it. SSIDs and passwords are wrapped in double quotes, the form WifiConfiguration
 * uses for text values.
 */
package util.wifi.connect;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Saved-network lookups and joining a scanned network. Security is one of the keys OPEN, WEP,
 * PSK and EAP, for scan results and saved networks alike.
 */
public class WifiConnectHelper {
	public static final String OPEN = "OPEN";
	public static final String WEP = "WEP";
	public static final String PSK = "PSK";
	public static final String EAP = "EAP";

	public static class ScanResultUtil {

		public static String getSecurityKey(ScanResult scanResult) {
			String capabilities = scanResult.capabilities;
			// The order settles mixed capability strings: WEP wins over PSK and PSK over EAP, so
			// "[WPA2-PSK-CCMP][ESS]" gives PSK, and a string naming none of them gives OPEN.
			if (capabilities.contains(WEP)) {
				return WEP;
			} else if (capabilities.contains(PSK)) {
				return PSK;
			} else if (capabilities.contains(EAP)) {
				return EAP;
			}
			return OPEN;
		}

		public static boolean isNoKeyNeeded(String security) {
			return OPEN.equals(security);
		}
	}

	static String getSecurityKey(WifiConfiguration config) {
		// PSK is checked before EAP or 802.1X; WEP is chosen only when neither is set, by whether
		// key 0 is present.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return PSK;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return EAP;
		}
		return config.wepKeys[0] != null ? WEP : OPEN;
	}

	/** The saved network with the scan result's SSID and the given security, or null. */
	public static WifiConfiguration findConfiguration(WifiManager wifiManager, ScanResult scanResult, String security) {
		// getConfiguredNetworks may return null, and then nothing is found.
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		if (configurations == null) {
			return null;
		}
		// Saved SSIDs carry quotes, so the scanned name is quoted before comparing; a network
		// saved with another security does not match.
		String ssid = "\"" + scanResult.SSID + "\"";
		for (WifiConfiguration config : configurations) {
			if (ssid.equals(config.SSID) && security.equals(getSecurityKey(config))) {
				return config;
			}
		}
		return null;
	}

	/**
	 * Adds the network and enables it. Joining an open one first drops the oldest saved open
	 * networks (lowest priority), so at most maxOpenNetworks stay saved with it.
	 */
	public static boolean connectNetwork(Context context, WifiManager wifiManager, ScanResult scanResult,
			String password, int maxOpenNetworks) {
		String security = ScanResultUtil.getSecurityKey(scanResult);
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		// Starting at 0 and taking the maximum, saved priorities 3 and 7 give 7, so the new
		// network gets 8 and ranks above every saved one; with none saved it gets 1.
		int priority = 0;
		List<WifiConfiguration> openNetworks = new ArrayList<WifiConfiguration>();
		if (configurations != null) {
			for (WifiConfiguration config : configurations) {
				priority = Math.max(priority, config.priority);
				if (OPEN.equals(getSecurityKey(config))) {
					openNetworks.add(config);
				}
			}
		}
		if (ScanResultUtil.isNoKeyNeeded(security)) {
			Collections.sort(openNetworks, new Comparator<WifiConfiguration>() {
				@Override
				public int compare(WifiConfiguration a, WifiConfiguration b) {
					return a.priority - b.priority;
				}
			});
			// Removes the lowest priority first until fewer than maxOpenNetworks remain. With a
			// limit of 3 and open networks at priorities 1, 2, 5 and 9, those at 1 and 2 go,
			// leaving 5 and 9 plus the new one. A limit of 0 or less removes every saved open
			// network.
			while (!openNetworks.isEmpty() && openNetworks.size() >= maxOpenNetworks) {
				wifiManager.removeNetwork(openNetworks.remove(0).networkId);
			}
		}

		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + scanResult.SSID + "\"";
		config.priority = priority + 1;
		if (WEP.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			// Key 0 is the only WEP key set and the one used to transmit.
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
		} else if (PSK.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + password + "\"";
		} else if (EAP.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			// The password goes to the enterprise config unquoted, unlike the WEP and PSK keys.
			config.enterpriseConfig.setPassword(password);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int networkId = wifiManager.addNetwork(config);
		// addNetwork returns -1 when the system rejects the configuration; nothing is saved or
		// enabled then.
		if (networkId == -1) {
			return false;
		}
		wifiManager.saveConfiguration();
		// The true argument disables the other saved networks so the device moves to this one; the
		// result is whether the enable was accepted.
		return wifiManager.enableNetwork(networkId, true);
	}
}

