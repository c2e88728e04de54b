/*
 * Exercises how the app finds and connects to a receiver, the heartbeat services started after
 * connecting, and the consent request before a cast. Each test resets TestApp and the receiver,
 * then starts MainActivity, which asks for a picker through startActivityForResult. The helpers
 * build that picker from the request, answer its permission requests the way the system dialog
 * would, and hand its result back to MainActivity. Outcomes are checked through the receiver's
 * recorded lines, the app's socket, toasts, dialogs, and the activities and services the app
 * started, which helpers drain from Robolectric's queues.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.control.CastControlManager;

import com.eshare.donviewclient.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.escreen.ScreenCapService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

import receiver.Receiver;

/** Finding and connecting to a receiver, its password, heartbeats and cast consent. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	/**
	 * Shared receiver for the run; reset in setUp so lines and settings from a previous test
	 * cannot leak.
	 */
	private Receiver r;

	@Before
	public void setUp() {
		// TestApp is reset before the receiver is fetched, then the receiver itself, and the app's
		// features are emptied so each test starts without any.
		TestApp.reset();
		r = TestApp.receiver();
		r.reset();
		TestApp.app().setFeatures("");
	}

	@Test
	public void discoveredReceiverConnectsWithItsFeatures() {
		// The features the receiver advertises; after the pick the app must hold the same string.
		r.setFeatures("sn=0x1");
		MainActivity main = TestApp.<MainActivity>start().get();
		FindDeviceActivity picker = pickFirst(main);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("TV Box", result.getStringExtra("deviceName"));
		assertEquals("127.0.0.1", result.getStringExtra("deviceIp"));
		assertEquals(2012, result.getIntExtra("devicePort", 0));
		assertEquals(25123, result.getIntExtra("speakerPort", 0));
		assertEquals("sn=0x1", TestApp.app().getFeatures());
		// The socket is made on another thread after the result reaches MainActivity, hence the
		// wait.
		TestApp.waitFor(() -> TestApp.app().getSocket() != null, 15000);
		// Receiver lines start with the port the command arrived on.
		assertNotNull(r.waitFor("2012 auth", 5000));
		assertNotNull(r.waitFor("2012 sayHello", 5000));
		assertEquals("TV Box", ((TextView) main.findViewById(R.id.tv_curdevice)).getText().toString());
	}

	@Test
	public void typedAddressAsksLocationThenConnectsOnDefaultPorts() {
		MainActivity main = TestApp.<MainActivity>start().get();
		// The picker MainActivity requested on start; it is built from that same intent so
		// receiveResult can match the request.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class, request.intent).setup().get();
		((EditText) picker.findViewById(R.id.find_device_address)).setText(" 127.0.0.1 ");
		picker.findViewById(R.id.find_device_connect).performClick();
		// Denied: a toast shows and the picker stays open, so the user can try again.
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, answerPermission(picker, PackageManager.PERMISSION_DENIED));
		assertEquals(picker.getString(R.string.find_device_location_denied), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		picker.findViewById(R.id.find_device_connect).performClick();
		answerPermission(picker, PackageManager.PERMISSION_GRANTED);
		Intent result = shadowOf(picker).getResultIntent();
		// The typed address had spaces around it, and no ports were typed, yet the result carries
		// the trimmed address and ports 2012 and 25123.
		assertEquals("127.0.0.1", result.getStringExtra("deviceIp"));
		assertEquals(2012, result.getIntExtra("devicePort", 0));
		assertEquals(25123, result.getIntExtra("speakerPort", 0));
		shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), result);
		TestApp.waitFor(() -> TestApp.app().getSocket() != null, 15000);
		assertNotNull(r.waitFor("2012 auth", 5000));
	}

	@Test
	public void qrCodeConnectsWithoutPasswordPrompt() throws Exception {
		// The receiver wants a password, and the app's features are set before MainActivity
		// starts.
		r.setPassword("1234");
		TestApp.app().setFeatures("sn=0x40");
		MainActivity main = TestApp.<MainActivity>start().get();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class, request.intent).setup().get();
		picker.findViewById(R.id.find_device_scan).performClick();
		assertEquals(Manifest.permission.CAMERA, answerPermission(picker, PackageManager.PERMISSION_DENIED));
		assertEquals(picker.getString(R.string.find_device_camera_denied), ShadowToast.getTextOfLatestToast());

		// Location is granted beforehand; the scan's next request is then answered with a grant.
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		picker.findViewById(R.id.find_device_scan).performClick();
		answerPermission(picker, PackageManager.PERMISSION_GRANTED);
		ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A blank 120×120 picture has no code: a no_qr toast shows and the picker stays open.
		Bitmap blank = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", blank));
		assertEquals(picker.getString(R.string.find_device_no_qr), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", qrPicture("127.0.0.1")));
		// Scanning a code for the address stores come_from_qr as true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(picker).getBoolean("come_from_qr", false));
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("127.0.0.1", result.getStringExtra("deviceIp"));
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		TestApp.waitFor(() -> TestApp.app().getSocket() != null, 15000);
		assertNotNull(r.waitFor("2012 sayHello", 5000));
		// No password query within 100 ms, though the receiver has one.
		assertNull(r.waitFor("2012 GETPASSWORDCONFIG", 100));
		// The default of true makes this pass only if the app stored false after connecting.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(picker).getBoolean("come_from_qr", true));
	}

	@Test
	public void passwordIsAskedAgainUntilRight() {
		r.setPassword("1234");
		MainActivity main = TestApp.<MainActivity>start().get();
		pickFirst(main);
		// The prompt is recognised by its txt_password field on the latest dialog.
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txt_password) != null, 15000);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertNotNull(r.waitFor("2012 GETPASSWORDCONFIG", 100));
		// While the prompt waits, no socket is attached.
		assertNull(TestApp.app().getSocket());

		((EditText) prompt.findViewById(R.id.txt_password)).setText("0000");
		prompt.findViewById(R.id.btn_connect).performClick();
		String failed = main.getString(R.string.str_password_failed);
		// A wrong password shows the failure toast and leaves the prompt up with no socket.
		TestApp.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(prompt.isShowing());
		assertNull(TestApp.app().getSocket());

		((EditText) prompt.findViewById(R.id.txt_password)).setText("1234");
		prompt.findViewById(R.id.btn_connect).performClick();
		TestApp.waitFor(() -> TestApp.app().getSocket() != null, 10000);
		assertFalse(prompt.isShowing());
		// The password sent is the one typed.
		assertNotNull(r.waitFor("2012 CHECKPASSWORD | 1234", 100));
		assertNotNull(r.waitFor("2012 sayHello", 5000));
	}

	@Test
	public void moderatorHeartbeatsCarryTheReceiversCommands() {
		r.setFeatures("sn=0x200");
		MainActivity main = TestApp.<MainActivity>start().get();
		pickFirst(main);
		TestApp.waitFor(() -> TestApp.app().getSocket() != null, 15000);
		// ModeratorService is taken from the services MainActivity started after connecting.
		startService(ModeratorService.class);
		// r.waitFor with 0 checks once; TestApp.waitFor repeats that check for up to 10 s.
		TestApp.waitFor(() -> r.waitFor("52040 /HeartBeat", 0) != null, 10000);

		r.command("server_name=Living room");
		TextView name = main.findViewById(R.id.tv_curdevice);
		TestApp.waitFor(() -> "Living room".equals(name.getText().toString()), 10000);
		r.command("controlstate=false");
		TestApp.waitFor(() -> !main.findViewById(R.id.layout_key_mouse).isEnabled(), 10000);
		// After disconnect the app reports it to the receiver and asks for the picker again.
		r.command("disconnect");
		TestApp.waitFor(() -> r.waitFor("52040 /disConnected", 0) != null, 10000);
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.zalletia.IP_VIEW", picker.intent.getAction());
		// The new picker request uses action com.zalletia.IP_VIEW and request code 10.
		assertEquals(10, picker.requestCode);
	}

	@Test
	public void changeConnectServerReconnectsThroughThePicker() {
		r.setFeatures("sn=0x200");
		MainActivity main = TestApp.<MainActivity>start().get();
		pickFirst(main);
		TestApp.waitFor(() -> TestApp.app().getSocket() != null, 15000);
		startService(ModeratorService.class);
		r.command("change_connect_server=127.0.0.1");
		Intent[] reconnect = new Intent[1];
		// Each poll drains the application's started activities until it gets one whose
		// isConnectByIp is true.
		TestApp.waitFor(() -> (reconnect[0] = started(shadowOf(TestApp.app()), FindDeviceActivity.class)) != null
				&& reconnect[0].getBooleanExtra("isConnectByIp", false), 10000);
		assertEquals("127.0.0.1", reconnect[0].getStringExtra("connect_ip"));
		// Cleared so the lines awaited below come from the reconnect only.
		r.reset();
		// Granted so the picker connects without stopping at a permission request.
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.buildActivity(FindDeviceActivity.class, reconnect[0]).setup();
		TestApp.waitFor(() -> r.waitFor("2012 sayHello", 0) != null, 15000);
		assertNotNull(r.waitFor("2012 auth", 0));
	}

	@Test
	public void androidMoniterServiceHeartbeatsWithoutBit9() {
		MainActivity main = TestApp.<MainActivity>start().get();
		TestApp.connect(main);
		ServiceController<AndroidMoniterService> s = startService(AndroidMoniterService.class);
		TestApp.waitFor(() -> r.waitFor("8121 GETPASSWORDCONFIG", 0) != null, 10000);
		Socket first = s.get().getSocket();
		// A second start (id 2) gives the service a new socket and closes the first.
		s.startCommand(0, 2);
		TestApp.waitFor(() -> s.get().getSocket() != first, 5000);
		assertTrue(first.isClosed());
		s.destroy();
		// destroy closes the socket current at that time.
		assertTrue(s.get().getSocket().isClosed());
	}

	@Test
	public void castAsksTheReceiverFirst() throws Exception {
		MainActivity main = TestApp.<MainActivity>start().get();
		TestApp.connect(main);
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA);
		// While set, the receiver refuses casts.
		r.setDeny(true);
		main.findViewById(R.id.layout_emylive).performClick();
		String denied = main.getString(R.string.control_result_deny);
		TestApp.waitFor(() -> denied.equals(ShadowToast.getTextOfLatestToast()), 10000);
		// This started does not wait, so it also drops anything else queued.
		assertNull(started(shadowOf(main), EMyLiveActivity9.class));

		r.setDeny(false);
		Thread.sleep(600);
		main.findViewById(R.id.layout_emylive).performClick();
		TestApp.waitFor(() -> started(shadowOf(main), EMyLiveActivity9.class) != null, 10000);
		// Once the receiver allows, it records a connection on port 53000.
		assertNotNull(r.waitFor("53000 Connected", 100));
	}

	@Test
	public void castRequestEndsOnSilenceCancelAndClosedWatch() throws Exception {
		MainActivity main = TestApp.<MainActivity>start().get();
		ShadowSettings.setCanDrawOverlays(true);
		boolean[] success = new boolean[1];
		try (ServerSocket box = new ServerSocket(53000, 5, InetAddress.getByName("127.0.0.2"))) {
			// A box that closes without a reply ends the request with an error.
			new CastControlManager(main).startRequest("127.0.0.2", () -> success[0] = true);
			box.accept().close();
			String error = main.getString(R.string.control_result_error);
			TestApp.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000);

			// A reply after the user cancelled starts nothing.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			new CastControlManager(main).startRequest("127.0.0.2", () -> success[0] = true);
			Socket request = box.accept();
			Thread requester = newThread(before, "[RequestThread]");
			TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
					&& ShadowDialog.getLatestDialog().isShowing(), 5000);
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive button on the progress dialog cancels, and the dialog closes.
			TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
			// Accepts the next connection made to the box and closes it.
			box.accept().close();
			// The allowed reply reaches the original request's socket only after the cancel.
			request.getOutputStream().write("allowed\r\n".getBytes());
			requester.join(5000);
			TestApp.waitFor(() -> true, 0);
			// success stays false: a reply after the cancel starts nothing.
			assertFalse(success[0]);

			// The watch ends when the box closes its connection.
			before = Thread.getAllStackTraces().keySet();
			new CastControlManager(main).startRequest("127.0.0.2", () -> success[0] = true);
			// This time allowed comes at once, so success turns true.
			box.accept().getOutputStream().write("allowed\r\n".getBytes());
			TestApp.waitFor(() -> success[0], 10000);
			// After allowing, the app opens another connection, handled by WatchThread.
			Socket watch = box.accept();
			Thread watcher = newThread(before, "[WatchThread]");
			watch.close();
			watcher.join(5000);
			// Closing the box side ends the watch thread within the 5 s join.
			assertFalse(watcher.isAlive());
		}
	}

	/** The live thread of that name that was not among before. */
	private static Thread newThread(Set<Thread> before, String name) {
		// Checks every live thread; a name match alone is not enough, since an older thread of
		// that name may still exist.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (name.equals(t.getName()) && !before.contains(t)) {
				return t;
			}
		}
		throw new AssertionError(name + " not running");
	}

	@Test
	public void mainPermissionDenialsShowRationaleAndOverlayGatesScreenShare() {
		MainActivity main = TestApp.<MainActivity>start().get();
		// The audio tab needs storage, so the click asks for READ_EXTERNAL_STORAGE.
		main.findViewById(R.id.layout_audio).performClick();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answerPermission(main, PackageManager.PERMISSION_DENIED));
		assertEquals(main.getString(R.string.permission_storage_rationale), rationale());
		PermissionHelper.requestLiveCamera(main);
		assertEquals(Manifest.permission.CAMERA, answerPermission(main, PackageManager.PERMISSION_DENIED));
		assertEquals(main.getString(R.string.permission_camera_rationale), rationale());

		PermissionHelper.requestScreenShare(main);
		ShadowActivity.IntentForResult overlay = shadowOf(main).getNextStartedActivityForResult();
		// Other requests may come first; they are skipped until the overlay settings screen.
		while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(overlay.intent.getAction())) {
			overlay = shadowOf(main).getNextStartedActivityForResult();
		}
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
		// Cancelled while overlays are still not allowed: the rationale shows.
		main.onActivityResult(overlay.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.permission_system_alert_rationale), rationale());
		ShadowSettings.setCanDrawOverlays(true);
		// The same cancelled result now starts ScreenCapService, so the screen goes by the overlay
		// setting, not the result code.
		main.onActivityResult(overlay.requestCode, Activity.RESULT_CANCELED, null);
		Intent service;
		// Drains started services until ScreenCapService; null means it never started.
		while ((service = shadowOf(main).getNextStartedService()) != null
				&& !ScreenCapService.class.getName().equals(service.getComponent().getClassName())) {
		}
		assertNotNull(service);
	}

	/** Answers the activity's permission request as the system's dialog does; gives the permission asked. */
	private static String answerPermission(Activity a, int result) {
		// Robolectric turns requestPermissions into an activity start with this action; other
		// starts before it are skipped.
		ShadowActivity.IntentForResult dialog = shadowOf(a).getNextStartedActivityForResult();
		while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction())) {
			dialog = shadowOf(a).getNextStartedActivityForResult();
		}
		String[] names = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		if (result == PackageManager.PERMISSION_GRANTED) {
			// Only a grant changes the app's permissions; a denial just reports the result.
			shadowOf(TestApp.app()).grantPermissions(names);
		}
		// The results array holds one entry, so this answers one permission per request, and
		// names[0] is the one returned.
		shadowOf(a).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
		return names[0];
	}

	/** The next started activity of that type, dropping the others before it; null if none. */
	private static Intent started(ShadowContextWrapper s, Class<?> type) {
		// Does not wait: only activities already queued are looked at, and non-matching ones are
		// consumed.
		for (Intent i; (i = s.getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	private static String rationale() {
		// The message of the latest AlertDialog, which the rationale tests compare with the
		// expected string.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Answers MainActivity's picker with the first receiver discovery lists; gives the picker. */
	private static FindDeviceActivity pickFirst(MainActivity main) {
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class, request.intent).setup().get();
		ListView list = picker.findViewById(R.id.find_device_list);
		// Discovery fills the list in the background; up to 5 s is allowed.
		TestApp.waitFor(() -> list.getCount() > 0, 5000);
		// Granted before the click so the pick does not stop at a location request.
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		list.performItemClick(null, 0, 0);
		// Passes the picker's code and result back, as the system does when the picker finishes.
		shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return picker;
	}

	/** Runs the heartbeat service MainActivity started after the connect. */
	private static <T extends Service> ServiceController<T> startService(Class<T> type) {
		// Started services ahead of the wanted type are dropped; with none left, the test fails.
		for (Intent i; (i = shadowOf(TestApp.app()).getNextStartedService()) != null;) {
			if (type.getName().equals(i.getComponent().getClassName())) {
				return Robolectric.buildService(type, i).create().startCommand(0, 1);
			}
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	private static Bitmap qrPicture(String text) throws Exception {
		// Encodes the text as a 160×160 QR matrix.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
		int[] pixels = new int[160 * 160];
		for (int y = 0; y < 160; y++) {
			for (int x = 0; x < 160; x++) {
				// Row-major index y * 160 + x: set modules become opaque black, others opaque
				// white.
				pixels[y * 160 + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return Bitmap.createBitmap(pixels, 160, 160, Bitmap.Config.ARGB_8888);
	}
}
