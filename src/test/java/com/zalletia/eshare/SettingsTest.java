/*
 * Drives the settings menu, the about screen, the Wi-Fi setup for the receiver, the update check
 * and the crash handler on Robolectric, against the Receiver that TestApp keeps listening in this
 * JVM. Each test starts from setUp's reset of the app and the receiver, builds MainActivity, and
 * follows the activities it starts through open(), which clicks an entry and builds the activity
 * from the recorded intent. Results are read both from Android shadows (Wi-Fi manager, dialogs,
 * started intents) and from the lines the receiver prints, found with r.waitFor. tearDown clears
 * what the update tests leave in the shared receiver and in static state.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eshare.donviewclient.R;
import com.zalletia.remotedebug.CrashHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import receiver.Receiver;
import util.wifi.connect.WifiConnectHelper;

/** Settings, about, the receiver's Wi-Fi setup, the update check and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The same receiver serves every test in the JVM, so its lines and state are cleared in setUp
	 * and its update file is dropped in tearDown.
	 */
	private final Receiver r = TestApp.receiver();

	@Before
	public void setUp() {
		TestApp.reset();
		r.reset();
		TestApp.app().setFeatures("");
		// Makes Settings.canDrawOverlays answer true in every test of this class.
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void tearDown() {
		// reset() keeps the receiver's settings, so the update file a test served would still be
		// served to the next test; a path that is no file makes /update.xml answer 404.
		r.command("--update /nonexistent/update.xml");
		// A static field, so its value outlives the test unless cleared here.
		FindDeviceActivity.updateAvailable = false;
	}

	/**
	 * Clicks entry on from, expects that click to have started type for a result with request code
	 * 11, and returns that activity built from the same intent and taken through setup(). If the
	 * click started nothing, next is null and the test fails at next.intent.
	 */
	private static <T extends android.app.Activity> T open(android.app.Activity from, int entry, Class<T> type) {
		MirrorTest.sleep(600); // ClickGuard drops a tap within 500 ms of the last one
		from.findViewById(entry).performClick();
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		assertEquals(11, next.requestCode);
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	/**
	 * WifiConnectHelper reads the security from capabilities ("[ESS]" alone is open,
	 * "[WPA2-PSK-CCMP][ESS]" is PSK); level is in dBm, so -30 is stronger than -40 and -70.
	 */
	private static ScanResult scan(String ssid, String bssid, String capabilities, int level) {
		ScanResult s = new ScanResult();
		s.SSID = ssid;
		s.BSSID = bssid;
		s.capabilities = capabilities;
		s.level = level;
		return s;
	}

	@Test
	public void settingsOpenAboutWithNameAndVersion() {
		MainActivity main = TestApp.<MainActivity>start().get();
		// MainActivity asks for a device as soon as it starts; taking that request off the queue
		// leaves the settings click's intent next for open().
		shadowOf(main).getNextStartedActivityForResult(); // the device picker
		SettingsActivity settings = open(main, R.id.ll_setting, SettingsActivity.class);
		AboutActivity about = open(settings, R.id.settings_about, AboutActivity.class);
		assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_name)).getText().toString());
		assertEquals(about.getString(R.string.about_version, "1.0"), ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void wifiSetupListsScannedNetworksAndSendsControlWifiForChosenOne() {
		MainActivity main = TestApp.<MainActivity>start().get();
		// Answers the device picker with the receiver as "TV Box" and waits for the control
		// socket, which the ControlWifi message below travels on.
		TestApp.connect(main);
		WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -70),
				scan("Cafe", "02:00:00:00:00:02", "[ESS]", -40), scan("TV Box", "02:00:00:00:00:03", "[ESS]", -30)));
		SettingsActivity settings = open(main, R.id.ll_setting, SettingsActivity.class);
		// open() has just clicked, and ClickGuard would drop a second tap within 500 ms.
		MirrorTest.sleep(600);
		settings.findViewById(R.id.settings_wifi).performClick();
		ActivityController<AutoConnectWifiActivity> setup = Robolectric.buildActivity(AutoConnectWifiActivity.class,
				shadowOf(settings).getNextStartedActivityForResult().intent).setup();

		// The receiver's own network is left out; the strongest comes first
		ListView list = setup.get().findViewById(R.id.accesspointslist);
		// Three networks were scanned; "TV Box", the strongest at -30, has the name connect() gave
		// the device, so only Cafe (-40) and Home (-70) remain.
		assertEquals(2, list.getAdapter().getCount());
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.name);
		assertEquals("Cafe", name.getText().toString());
		// Cafe is open, so the tap connects at once, with no password dialog.
		list.getAdapter().getView(0, null, list).performClick();
		// The receiver prints its port, the header, then the five fields in order: BSSID, password
		// (the text null for this open network), SSID and two more values.
		assertNotNull(r.waitFor("2012 ControlWifi | 02:00:00:00:00:02 | null | Cafe | 1 | 0", 10000));
		// Besides telling the receiver, the phone joins Cafe itself through WifiManager.
		TestApp.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 5000);
		// Android keeps the SSID of a WifiConfiguration within double quotes.
		assertEquals("\"Cafe\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
		setup.destroy(); // ends the wait for the network
	}

	/**
	 * A completed association with an IPv4 address; setting it as the connection info is how these
	 * tests tell the app which network the phone is on.
	 */
	private static WifiInfo joined(String ssid, String bssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
		return info;
	}

	@Test
	public void wifiSetupWaitsForChosenNetworkNotThePreviousOne() throws Exception {
		TestApp.connect(TestApp.<MainActivity>start().get());
		WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(joined("Office", "02:00:00:00:00:09"));
		shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -70)));
		ActivityController<AutoConnectWifiActivity> setup = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup();
		ListView list = setup.get().findViewById(R.id.accesspointslist);
		// Home is WPA2-PSK, so the tap opens a dialog whose view is the password field.
		list.getAdapter().getView(0, null, list).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("secret12");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 10000);
		// Gives code that watches the connection time to act while the connection info still shows
		// Office.
		MirrorTest.sleep(300);
		// Still on the old network: nothing saved for Home yet
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setup.get());
		assertNull(prefs.getString("02:00:00:00:00:01", null));
		// Only now does the phone appear on Home's BSSID; the password is then expected under that
		// BSSID in the default preferences.
		shadowOf(wifi).setConnectionInfo(joined("Home", "02:00:00:00:00:01"));
		TestApp.waitFor(() -> "secret12".equals(prefs.getString("02:00:00:00:00:01", null)), 5000);
		setup.destroy();
	}

	@Test
	public void wifiHelperKeepsAtMostGivenOpenNetworksAndMatchesSecurity() {
		WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
		ScanResult home = scan("Home", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -70);
		// Saves Home as a PSK network; the last argument, 2, is the most open networks to keep.
		WifiConnectHelper.connectNetwork(TestApp.app(), wifi, home, "secret", 2);
		// Saved before: two open networks, the older with the lower priority
		for (String ssid : new String[] {"Newer", "Old"}) {
			WifiConfiguration saved = new WifiConfiguration();
			saved.SSID = "\"" + ssid + "\"";
			saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			saved.priority = ssid.equals("Old") ? 0 : 5;
			wifi.addNetwork(saved);
		}
		// Saving Cafe makes three open networks (Newer at priority 5, Old at 0, Cafe), one over
		// the limit of 2, so Old, the lowest priority, goes; Home is secured and not counted.
		WifiConnectHelper.connectNetwork(TestApp.app(), wifi, scan("Cafe", "02:00:00:00:00:02", "[ESS]", -40), null, 2);
		// Sorted so the check does not rest on the order WifiManager returns.
		List<String> saved = wifi.getConfiguredNetworks().stream().map(c -> c.SSID).sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList("\"Cafe\"", "\"Home\"", "\"Newer\""), saved);

		// The passphrase is stored within quotes, as Android keeps a PSK.
		WifiConfiguration config = WifiConnectHelper.findConfiguration(wifi, home, "PSK");
		assertEquals("\"secret\"", config.preSharedKey);
		// Home is saved as PSK, so a lookup as OPEN finds nothing.
		assertNull(WifiConnectHelper.findConfiguration(wifi, home, "OPEN"));
		assertEquals("WEP", WifiConnectHelper.ScanResultUtil.getSecurityKey(scan("a", "b", "[WEP][ESS]", 0)));
		assertEquals("EAP", WifiConnectHelper.ScanResultUtil.getSecurityKey(scan("a", "b", "[WPA2-EAP-CCMP]", 0)));
		// The exact key of an open network is not pinned here, only that it needs no key.
		String open = WifiConnectHelper.ScanResultUtil.getSecurityKey(scan("a", "b", "[ESS]", 0));
		assertTrue(WifiConnectHelper.ScanResultUtil.isNoKeyNeeded(open));
		assertFalse(WifiConnectHelper.ScanResultUtil.isNoKeyNeeded("PSK"));

		// A secured network that fails to authenticate is removed, and only that one
		new WifiConnector(TestApp.app(), null).connect(new ArrayList<>(Arrays.asList("02:00:00:00:00:04", "secret12", "Lab")), false, false);
		// Android reports a wrong password as a supplicant state change carrying
		// ERROR_AUTHENTICATING.
		TestApp.app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		shadowOf(Looper.getMainLooper()).idle();
		// Equal to the list from before Lab: Lab is gone, and Cafe, Home and Newer remain.
		assertEquals(saved, wifi.getConfiguredNetworks().stream().map(c -> c.SSID).sorted().collect(Collectors.toList()));
	}

	/**
	 * Serves an update file with the given version code and version name 2.0, naming a 5000-byte
	 * apk of zeros on the receiver's HTTP port; TestApp.launch points update_url at /update.xml
	 * there, so the next MainActivity start checks against this file.
	 */
	private void serveUpdate(String version) throws Exception {
		File dir = Files.createTempDirectory("update").toFile();
		File xml = new File(dir, "update.xml");
		Files.write(xml.toPath(), ("<update><version>" + version + "</version><versionName>2.0</versionName>"
				+ "<name>client.apk</name><url>http://127.0.0.1:8000/client.apk</url>"
				+ "<detail>Faster casting</detail></update>").getBytes(StandardCharsets.UTF_8));
		File apk = new File(dir, "client.apk");
		Files.write(apk.toPath(), new byte[5000]);
		r.command("--update " + xml);
		r.command("--apk " + apk);
	}

	private static AlertDialog waitUpdateDialog() {
		// Waiting for a title ending in the version name skips any other dialog that is latest for
		// a while.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).endsWith(" 2.0"), 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionShowsDialogWhoseUpdateDownloadsAndAsksToInstall() throws Exception {
		// The download needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serveUpdate("2");
		MainActivity main = TestApp.<MainActivity>start().get();
		AlertDialog dialog = waitUpdateDialog();
		assertEquals("Faster casting", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent[] install = new Intent[1];
		// Drains every activity started so far and keeps the last ACTION_VIEW, since the device
		// picker comes out of the same queue first; the one-element array lets the lambda set the
		// result.
		TestApp.waitFor(() -> {
			for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;) {
				install[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : install[0];
			}
			return install[0] != null;
		}, 10000);
		// Kept in the app's own folder, not the shared one any app may write
		assertFalse(new File(Environment.getExternalStorageDirectory(), "download/client.apk").exists());
		File apk = new File(main.getExternalFilesDir(null), "download/client.apk");
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(5000, apk.length());
		// Handed to the installer through the app's file provider: Android 7 on refuses a file:// link
		assertEquals("content", install[0].getData().getScheme());
		assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the provider must give all 5000 bytes of the downloaded apk.
		assertEquals(5000, main.getContentResolver().openInputStream(install[0].getData()).readAllBytes().length);
	}

	@Test
	public void laterClosesDialogAndSameOrUnreadableVersionShowsNothing() throws Exception {
		serveUpdate("2");
		TestApp.<MainActivity>start();
		AlertDialog dialog = waitUpdateDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.waitFor(() -> !dialog.isShowing(), 2000);

		// Version 1 is the app's own version code (the crash report sends version_code 1) and
		// "two" is no number; neither may show a dialog.
		for (String version : new String[] {"1", "two"}) {
			serveUpdate(version);
			// Clears the receiver's lines so waitFor sees only this start's request.
			r.reset();
			TestApp.<MainActivity>start();
			assertNotNull(r.waitFor("8000 GET /update.xml -> 200", 10000));
			// Time for a dialog to appear; the main looper then runs what was posted, and the
			// latest dialog must still be the one closed with Later.
			MirrorTest.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
		}
		// lines() holds only what was printed since the last reset, so this checks the round with
		// version "two".
		assertTrue(r.lines().stream().noneMatch(l -> l.contains("client.apk")));
	}

	@Test
	public void uncaughtExceptionWritesLogAndStartsRemoteServerWithReport() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashHandler);
		File logs = new File("/sdcard/.esharelog/");
		// Names already in the folder are kept so only the log this test writes is counted.
		List<String> before = logs.exists() ? Arrays.asList(logs.list()) : Arrays.asList();
		// uncaughtException ends the process after this step; the test runs the step itself
		Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
		handle.setAccessible(true);
		// The cause is nested so both messages must reach the log and the report's stack trace.
		handle.invoke(handler, new IllegalStateException("outer", new java.io.IOException("inner cause")));

		File[] written = logs.listFiles((d, n) -> !before.contains(n));
		assertEquals(1, written.length);
		String log = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
		written[0].delete();
		logs.delete(); // with its parent, only if this left them empty
		logs.getParentFile().delete();
		assertTrue(log.contains("outer") && log.contains("inner cause"));

		Intent report = MirrorTest.nextService(com.zalletia.remotedebug.RemoteServer.class);
		assertEquals("EShare", report.getStringExtra("apk_name"));
		assertEquals("1", report.getStringExtra("version_code"));
		assertEquals(TestApp.app().getPackageName(), report.getStringExtra("main_package"));
		assertTrue(report.getStringExtra("device_msg").contains(Build.MODEL));
		String trace = report.getStringExtra("stack_trace");
		assertTrue(trace.contains("java.lang.IllegalStateException: outer"));
		// The "Caused by:" line comes from the standard printStackTrace format, so the report
		// carries the whole chain.
		assertTrue(trace.contains("Caused by: java.io.IOException: inner cause"));
	}
}
