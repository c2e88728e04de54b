package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.eshare.donviewclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import receiver.Receiver;

/** The phone's file server, the port auth tells the receiver, and the Wi-Fi share screen. */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
	private Receiver r;
	/**
	 * Held so that tearDown destroys the same instance, and so the first test can register its
	 * onBind result as the bound service.
	 */
	private ServiceController<WebServer> web;

	@Before
	public void setUp() {
		TestApp.reset();
		r = TestApp.receiver();
		r.reset();
		// Android creates the WebServer MainActivity binds; on Robolectric the run does.
		web = Robolectric.buildService(WebServer.class).create();
	}

	@After
	public void tearDown() {
		web.destroy();
	}

	@Test
	public void authCarriesServerPortAndReceiverFetchesCastFile() throws Exception {
		ContextApp app = TestApp.app();
		// Bound: ConnectTask asks the binder for the port.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class),
				web.get().onBind(null));
		// Storage read access is granted before MainActivity starts, so that its file list can
		// include the file written below.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File file = new File(Environment.getExternalStorageDirectory(), "notes for tv.txt");
		// "twelve bytes" is exactly 12 bytes, which is the size the receiver's fetch line must
		// report on the last line of this test.
		Files.write(file.toPath(), "twelve bytes".getBytes());
		// The port is read before the connect because the auth line the receiver logs must contain
		// it.
		int port = app.getListenPort();

		MainActivity main = TestApp.<MainActivity>start().get();
		TestApp.connect(main);
		// The receiver logs the auth with the port followed by "onelong". A null after 5000 ms
		// means the port never reached it.
		assertNotNull(r.waitFor(" " + port + " onelong", 5000));

		ListView list = main.findViewById(R.id.file_list);
		// The list fills asynchronously, and position returns -1 until the adapter holds the file.
		TestApp.waitFor(() -> position(list, file) >= 0, 5000);
		// Lets the tap guard's interval pass after the connect's own taps, so the item click is
		// not dropped.
		pause(600);
		list.performItemClick(null, position(list, file), 0);
		// Uses a long wait because the receiver fetches the file over a real socket from the
		// server's thread.
		TestApp.waitFor(() -> r.lines().contains("2012 fetched " + file.getAbsolutePath() + " HTTP 200 12 bytes"), 20000);
	}

	@Test
	public void uploadShowsAddressAndSwitchOpensServerToOtherClients() throws Exception {
		ContextApp app = TestApp.app();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		File dir = new File(Environment.getExternalStorageDirectory(), "Holiday pics");
		dir.mkdirs();
		Files.write(new File(dir, "beach day.jpg").toPath(), "jpeg".getBytes());
		int port = app.getListenPort();

		MainActivity main = TestApp.<MainActivity>start().get();
		TestApp.connect(main);
		// Not bound: ConnectTask falls back to the port WebServer stored.
		assertNotNull(r.waitFor(" " + port + " onelong", 5000));
		pause(600);
		main.findViewById(R.id.ll_file_share).performClick();
		// On Robolectric the file-share tap only records the intent, so the screen is built by
		// hand from the intent that started() picks out.
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, started(main, UploadActivity.class))
				.setup().get();
		Button sw = upload.findViewById(R.id.btn_local_server_switch);
		TextView text = upload.findViewById(R.id.textip);
		assertEquals(upload.getString(R.string.str_open_local_server), sw.getText().toString());

		// get() strips the host "x", so only the encoded path is sent. Encoding turns the space in
		// "Holiday pics" into %20.
		String folder = "http://x" + PathEncoder.encode(dir.getAbsolutePath()) + "/";
		assertTrue(get(port, folder).startsWith("HTTP/1.1 403"));

		pause(600);
		sw.performClick();
		// Runs the click's pending main-thread work before the address text and button label are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text.getText().toString().endsWith("http://192.168.1.23:" + port));
		assertEquals(upload.getString(R.string.str_close_local_server), sw.getText().toString());
		String listing = get(port, folder);
		assertTrue(listing.startsWith("HTTP/1.1 200"));
		// Captures the listing's href that ends in the encoded name "beach%20day.jpg", so the link
		// can be requested as given.
		Matcher link = Pattern.compile("href=\"([^\"]*beach%20day\\.jpg)\"").matcher(listing);
		assertTrue(listing, link.find());
		// The body after the blank line must be exactly the four bytes written to the file at the
		// start of this test.
		assertTrue(get(port, link.group(1)).endsWith("\r\n\r\njpeg"));
		assertTrue(get(port, link.group(1) + "x").startsWith("HTTP/1.1 404"));
	}

	/** A plain HTTP client on another address than the receiver's (127.0.0.1). */
	private static String get(int port, String url) throws IOException {
		String path = url.replaceFirst("^http://[^/]*", "");
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			// readAllBytes returns only once the server closes the socket, so headers and body
			// come back together as one string.
			return new String(s.getInputStream().readAllBytes(), "UTF-8");
		}
	}

	private static int position(ListView list, File file) {
		// The adapter is checked on every pass because it may not be set yet. In that case the
		// loop ends and -1 is returned.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (file.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Lets the tap guard's interval pass, on the looper's clock and the wall clock. */
	static void pause(long ms) throws InterruptedException {
		// idleFor advances Robolectric's looper clock, and the sleep advances the wall clock, so a
		// guard reading either one sees the interval pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(ms);
	}

	/** The next activity started of the given class, skipping others; null if none. */
	static Intent started(Activity a, Class<?> type) {
		Intent i;
		// getNextStartedActivity removes each intent it returns, so skipped intents are gone for
		// later calls.
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				return i;
			}
		}
		return null;
	}
}
