/*
 * Tests screen share, the pen overlay, the phone-screen mirror and the live camera by what the
 * receiver logs: control messages on port 2012 and frames on 48689. The three shadow classes play
 * the device's part. They grant a projection without a system dialog, provide a virtual display
 * that paints one blue picture into its surface, and supply a JPEG encoder for camera frames.
 * Services are built by hand from the intents the app starts, and are listed so tearDown destroys
 * them. Native graphics mode gives bitmaps real pixels, which the pen checks read. The last test
 * checks FrameEncoder's packet layout directly.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.eshare.donviewclient.R;
import com.eshare.mirror.AndroidMirrorScreenCaptureService;
import com.eshare.mirror.MirrorManager;
import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.escreen.AndroidMirrorPaintView;
import com.zalletia.escreen.PenOverlay;
import com.zalletia.escreen.RotateActivity;
import com.zalletia.escreen.ScreenCapController;
import com.zalletia.escreen.ScreenCapService;
import com.zalletia.escreen.debug.FrameEncoder;
import com.zalletia.eshare.tvremote.RemoteMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import receiver.Receiver;

/** Screen share, its pen overlay, the phone-screen mirror and the live camera, as frames to the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreenShareTest.HostProjectionManager.class, ScreenShareTest.HostProjection.class,
		ScreenShareTest.HostJpegEncoder.class})
public class ScreenShareTest {
	private final Receiver r = TestApp.receiver();
	/** Services a test built; a failed test must not leave a capture running into the next. */
	private final List<ServiceController<?>> services = new ArrayList<>();

	/** The host's part: the system grants a projection ... */
	@Implements(MediaProjectionManager.class)
	public static class HostProjectionManager {
		@Implementation
		protected MediaProjection getMediaProjection(int resultCode, Intent data) {
			// Any result code and data yield a projection.
			return Shadow.newInstanceOf(MediaProjection.class);
		}
	}

	/** ... which renders one picture of the screen into the display's surface ... */
	@Implements(MediaProjection.class)
	public static class HostProjection {
		@Implementation
		protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
				Surface surface, VirtualDisplay.Callback callback, Handler handler) {
			// Draws once and returns no display, so only this one picture is ever rendered into
			// the surface.
			Canvas canvas = surface.lockCanvas(null);
			canvas.drawColor(Color.BLUE);
			surface.unlockCanvasAndPost(canvas);
			return null;
		}

		/**
		 * Stopping has nothing to release.
		 */
		@Implementation
		protected void stop() {
		}
	}

	/** ... and the device's JPEG encoder compresses camera frames. */
	@Implements(YuvImage.class)
	public static class HostJpegEncoder {
		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			// The YUV bytes are ignored: a blank bitmap of the rectangle's size is compressed at
			// the asked quality, so the stream still gets a real JPEG of the right dimensions.
			return Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	@Before
	public void setUp() {
		TestApp.reset();
		r.reset();
		TestApp.app().setFeatures("");
		// Mounted storage is needed for the pen's save.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// One pen overlay per process, holding the window manager of the test that made it
		ReflectionHelpers.setStaticField(PenOverlay.class, "instance", null);
	}

	@After
	public void tearDown() {
		// Destroys every service a test built, so a failed test leaves no capture running.
		for (ServiceController<?> c : services) {
			c.destroy();
		}
	}

	private static void tap(View v) {
		MirrorTest.sleep(600); // ClickGuard drops a tap within 500 ms of the last one
		v.performClick();
	}

	private static Intent waitService(Class<?> type) {
		Intent[] found = new Intent[1];
		// Polls for up to ten seconds; the one-slot array carries the found intent out of the
		// lambda.
		TestApp.waitFor(() -> (found[0] = MirrorTest.nextService(type)) != null, 10000);
		return found[0];
	}

	private static void stroke(View v, float x, float y) {
		// A horizontal line from x to x + 120 at height y: stroke(paint, 20, 50) covers 20 to 140,
		// so pixel (80, 50) lies on it.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 60, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 120, y, 0));
	}

	private long count(String text) {
		return r.lines().stream().filter(l -> l.contains(text)).count();
	}

	// Kept so a test can tap screen share again on the same screen.
	private MainActivity main;

	private ServiceController<ScreenCapService> startScreenShare() {
		main = TestApp.<MainActivity>start().get();
		TestApp.connect(main);
		// Allows the overlay windows: the pen menu and its drawing surface.
		ShadowSettings.setCanDrawOverlays(true);
		tap(main.findViewById(R.id.layout_escreen));
		ServiceController<ScreenCapService> c = Robolectric.buildService(ScreenCapService.class,
				waitService(ScreenCapService.class)).create().startCommand(0, 1);
		services.add(c);
		assertNotNull(r.waitFor("2012 ScreenCap | start", 10000));
		// Share counts as started once the control port logs the start and a frame reaches 48689.
		assertNotNull(r.waitFor("48689 frame size=", 10000));
		return c;
	}

	@Test
	public void screenShareSendsFramesPenDrawsAndSavesAndNotificationStopEndsIt() {
		ServiceController<ScreenCapService> service = startScreenShare();

		WindowManager wm = (WindowManager) TestApp.app().getSystemService(Context.WINDOW_SERVICE);
		View menu = null;
		AndroidMirrorPaintView paint = null;
		// The overlay windows are found among the window manager's views: the one holding the pen
		// button is the menu, and the paint view is taken from wherever it sits.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			menu = v.findViewById(R.id.pen) != null ? v : menu;
			paint = v.findViewById(R.id.paint_view) != null ? v.findViewById(R.id.paint_view) : paint;
		}
		menu.findViewById(R.id.pen).performClick(); // opens the drawing surface in red
		AndroidMirrorPaintView surface = paint;
		// Wider than 200 pixels, so both strokes, reaching x = 140, land on the surface.
		TestApp.waitFor(() -> surface.getVisibility() == View.VISIBLE && surface.getWidth() > 200, 5000);
		stroke(paint, 20, 50);
		assertEquals(View.GONE, menu.findViewById(R.id.red).getVisibility()); // a finished stroke folds the colours
		menu.findViewById(R.id.change_color).performClick();
		menu.findViewById(R.id.blue).performClick();
		stroke(paint, 20, 120);
		Bitmap drawn = Bitmap.createBitmap(paint.getWidth(), paint.getHeight(), Bitmap.Config.ARGB_8888);
		paint.draw(new Canvas(drawn));
		// The first stroke stays red after the colour change; the second is blue.
		assertEquals(Color.RED, drawn.getPixel(80, 50));
		assertEquals(-16727297, drawn.getPixel(80, 120)); // PenOverlay's blue

		menu.findViewById(R.id.save).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "eshare_image");
		// The save writes exactly one image into eshare_image.
		TestApp.waitFor(() -> saved.list() != null && saved.list().length == 1, 10000);

		// The notification's stop reaches StopServiceBroadcastReceiver, which stops the running service
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(TestApp.app(), ScreenCapService.class);
		// ScreenCapService is listed as running, so the stop receiver has a running service to
		// stop.
		shadowOf((ActivityManager) TestApp.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(R.string.escreen);
		try {
			notification.contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		TestApp.waitFor(() -> {
			Intent stopped = shadowOf(TestApp.app()).getNextStoppedService();
			return stopped != null && stopped.getComponent().getClassName().equals(ScreenCapService.class.getName());
		}, 5000);
		// Robolectric only records the stop, so the service is taken off the teardown list and
		// destroyed here; the finish message follows.
		services.remove(service);
		service.destroy();
		assertNotNull(r.waitFor("2012 ScreenCap | finish", 5000));
	}

	@Test
	public void rotationChoiceTurnsFramesReceiverStopEndsCaptureShareAgainRestartsItLostWifiEndsIt() {
		ServiceController<ScreenCapService> service = startScreenShare();
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The rotation notification's saved intent opens RotateActivity.
		Intent fix = shadowOf(shadowOf(nm).getNotification(R.string.fix_rotate).contentIntent).getSavedIntent();
		Robolectric.buildActivity(RotateActivity.class, fix).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 chooses 180 degrees, saved as base_rotate and carried in later frames.
		shadowOf(dialog).clickOnItem(2);
		assertEquals(180, TestApp.app().getSharedPreferences("settings", 0).getInt("base_rotate", 0));
		assertNotNull(r.waitFor("rotation=180", 10000));

		Robolectric.buildActivity(RotateActivity.class, fix).setup();
		// The negative button sets no_show_rotate.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.waitFor(() -> TestApp.app().getSharedPreferences("settings", 0).getBoolean("no_show_rotate", false), 2000);

		// The binder the service returns is its ScreenCapController.
		ScreenCapController controller = (ScreenCapController) service.get().onBind(null);
		WindowManager wm = (WindowManager) TestApp.app().getSystemService(Context.WINDOW_SERVICE);
		java.util.function.BooleanSupplier penShown = () -> ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()
				.stream().anyMatch(v -> v.findViewById(R.id.pen) != null);
		r.command("stopcapture");
		// The receiver's stopcapture ends the capture, sends finish and removes the pen menu.
		TestApp.waitFor(() -> !controller.isRunning() && count("ScreenCap | finish") > 0 && !penShown.getAsBoolean(), 10000);
		// Share screen again on the running service: frames and the pen come back ...
		long frames = count("48689 frame size=");
		tap(main.findViewById(R.id.layout_escreen));
		waitService(ScreenCapService.class);
		// The same service gets a second start command, startId 2, and must bring back frames and
		// the pen.
		service.startCommand(0, 2);
		TestApp.waitFor(() -> count("48689 frame size=") > frames, 10000);
		assertTrue(penShown.getAsBoolean());
		// ... and it stops again when Wi-Fi goes away
		long finished = count("ScreenCap | finish");
		TestApp.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		// A Wi-Fi disabled broadcast stops the capture and sends another finish.
		TestApp.waitFor(() -> !controller.isRunning() && count("ScreenCap | finish") > finished, 10000);
	}

	@Test
	public void stopThenStartAtOnceKeepsTheNewCaptureGoing() {
		ScreenCapController controller = (ScreenCapController) startScreenShare().get().onBind(null);
		controller.stop();
		controller.start();
		// Waits past the work the stop left delayed; the capture started after it must still be
		// running and keep sending frames.
		long end = SystemClock.uptimeMillis() + 1500; // past the stop's delayed finish and close
		TestApp.waitFor(() -> SystemClock.uptimeMillis() > end, 10000);
		assertTrue(controller.isRunning());
		long frames = count("48689 frame size=");
		// More than two new frames show the capture goes on.
		TestApp.waitFor(() -> count("48689 frame size=") > frames + 2, 10000);
	}

	@Test
	public void mirrorConsentStartsMirrorServiceWhoseFramesArriveUntilStopmirror() {
		MainActivity main = MirrorTest.connectFound("sn=0x200");
		// ModeratorService is started by hand from the intent that connecting recorded.
		services.add(Robolectric.buildService(ModeratorService.class, MirrorTest.nextService(ModeratorService.class))
				.create().startCommand(0, 1));
		RemoteMainActivity remote = MirrorTest.<RemoteMainActivity>openMirror(main).get();
		Intent consent = shadowOf(remote).getNextStartedActivityForResult().intent;
		// Granting the projection consent starts the mirror service, built here from its intent.
		shadowOf(remote).receiveResult(consent, Activity.RESULT_OK, new Intent());
		ServiceController<AndroidMirrorScreenCaptureService> mirror = Robolectric.buildService(
				AndroidMirrorScreenCaptureService.class, waitService(AndroidMirrorScreenCaptureService.class))
				.create().startCommand(0, 1);
		services.add(mirror);
		assertTrue(MirrorManager.getInstance().isRunning());
		// The mirror runs in the foreground with a notification.
		assertNotNull(shadowOf(mirror.get()).getLastForegroundNotification());
		assertNotNull(r.waitFor("48689 frame size=", 10000));

		r.command("stopmirror");
		// stopmirror from the receiver makes the service stop itself and MirrorManager stop
		// running.
		TestApp.waitFor(() -> shadowOf(mirror.get()).isStoppedBySelf(), 10000);
		assertFalse(MirrorManager.getInstance().isRunning());
	}

	@Test
	public void liveCameraSendsPreviewFramesUntilUserLeaves() {
		MainActivity main = TestApp.<MainActivity>start().get();
		TestApp.connect(main);
		// Camera permission is granted so the live entry starts its activity.
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA);
		tap(main.findViewById(R.id.layout_emylive));
		TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		// Registered before setup so the activity reads orientation 90, which its frames carry as
		// rotation=90.
		ShadowCamera.addCameraInfo(0, info);
		ActivityController<EMyLiveActivity9> live = Robolectric.buildActivity(EMyLiveActivity9.class,
				shadowOf(main).getNextStartedActivity()).setup();
		SurfaceView preview = live.get().findViewById(R.id.live_preview);
		SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		// The fake holder never creates a surface on its own, so each callback is told by hand;
		// the list is copied so a callback changing it cannot disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(live.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// One preview frame sized at 1.5 bytes per pixel, a full luma plane plus chroma at quarter
		// resolution; for example 640 by 480 gives 460800 bytes.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertNotNull(r.waitFor("rotation=90", 10000));

		live.pause();
		// Leaving pauses the activity, which releases the camera and finishes.
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(live.get().isFinishing());
	}

	@Test
	public void frameEncoderSplitsOneFrameIntoFixedSizeDatagrams() {
		FrameEncoder encoder = new FrameEncoder();
		List<byte[]> packets = new ArrayList<>();
		// Packets are cloned because the encoder reuses the buffer it passes on.
		encoder.setPacketListener(p -> packets.add(p.clone()));
		// 2825 bytes make two full payloads of 1410 and a remainder of 5; values i % 251 + 1 run
		// from 1 to 251 and are never zero.
		byte[] frame = new byte[1410 * 2 + 5];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (i % 251 + 1);
		}
		byte[] buffer = new byte[1450];
		// Filled with 9 so bytes left over from earlier use would show.
		java.util.Arrays.fill(buffer, (byte) 9);
		encoder.encode(3, 1234567890123L, 42L, 450, buffer, frame);

		// The header is an int, a long, a long, an int, the frame length, the packet index, the
		// packet count and the payload length. That is 4 + 8 + 8 + 4 + 4 + 4 + 4 + 4 = 40 bytes,
		// leaving 1410 bytes of payload in each 1450-byte packet.
		assertEquals(3, packets.size());
		ByteBuffer joined = ByteBuffer.allocate(frame.length);
		for (int i = 0; i < packets.size(); i++) {
			ByteBuffer p = ByteBuffer.wrap(packets.get(i));
			assertEquals(1450, p.capacity());
			assertEquals(3, p.getInt());
			assertEquals(1234567890123L, p.getLong());
			assertEquals(42L, p.getLong());
			assertEquals(450, p.getInt());
			assertEquals(frame.length, p.getInt());
			assertEquals(i, p.getInt());
			assertEquals(3, p.getInt());
			int length = p.getInt();
			assertEquals(i < 2 ? 1410 : 5, length);
			// The payload starts at offset 40, right after the header.
			joined.put(packets.get(i), 40, length);
		}
		assertTrue(java.util.Arrays.equals(frame, joined.array()));
		// The last packet's 5 payload bytes end at offset 45; byte 45 is zero, not the 9 left in
		// the buffer.
		assertEquals(0, packets.get(2)[45]); // the reused buffer's old bytes are cleared

		packets.clear();
		// Exactly one payload's worth makes one packet; an empty frame makes none.
		encoder.encode(0, 0, 0, 0, buffer, new byte[1410]);
		assertEquals(1, packets.size());
		packets.clear();
		encoder.encode(0, 0, 0, 0, buffer, new byte[0]);
		assertEquals(0, packets.size());
	}
}
