package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.eshare.donviewclient.R;
import com.eshare.mirror.AndroidMirrorScreenCaptureService;
import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.eshare.core.stream.FrameData;
import com.zalletia.eshare.core.stream.FrameQueue;
import com.zalletia.eshare.core.util.H264Parser;
import com.zalletia.eshare.tvremote.RemoteMainActivity;
import com.zalletia.eshare.tvremote.RemoteMainActivityV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
	private final Receiver receiver = TestApp.receiver();

	@Before
	public void setUp() {
		TestApp.reset();
	}

	/** The main screen connected to the stand-in found by discovery with the given features. */
	static MainActivity connectFound(String features) {
		TestApp.receiver().setFeatures(features);
		// Compared by identity further down, so the wait ends only on a socket made by this
		// connect.
		Object old = TestApp.app().getSocket(); // a second connect in one test waits for its own socket
		MainActivity main = TestApp.<MainActivity>start().get();
		// When not yet connected, MainActivity starts the device picker for result as it opens.
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		// Location access is granted just before the picker is built.
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		FindDeviceActivity find = Robolectric.buildActivity(FindDeviceActivity.class, picker).setup().get();
		ListView list = find.findViewById(R.id.find_device_list);
		TestApp.waitFor(() -> list.getAdapter().getCount() > 0, 10000);
		list.performItemClick(null, 0, 0);
		// The picker's result is handed back by hand, because Robolectric does not deliver it.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, shadowOf(find).getResultIntent());
		TestApp.waitFor(() -> TestApp.app().getSocket() != old, 15000);
		return main;
	}

	/** Taps the main screen's mirror entry and opens the screen it starts. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> openMirror(MainActivity main) {
		sleep(600); // ClickGuard drops a tap within 500 ms of the last one
		main.findViewById(R.id.layout_mirror_tv).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The mirror entry must ask the screen to start mirroring at once.
		assertTrue(intent.getBooleanExtra("startMirror", false));
		try {
			// The class comes from the intent, so the caller's T must match the screen the
			// features choose. Otherwise the cast fails when the caller reads the activity.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Intent nextService(Class<?> type) {
		// Each call consumes the started-service records it skips.
		for (Intent i; (i = shadowOf(TestApp.app()).getNextStartedService()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				return i;
			}
		}
		return null;
	}

	/** The next activity started for the given request code, skipping others. */
	static Intent nextForResult(Activity a, int requestCode) {
		for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null;) {
			if (i.requestCode == requestCode) {
				return i.intent;
			}
		}
		return null;
	}

	/** The next started activity of the given type, skipping others. */
	static Intent nextStarted(Activity a, Class<?> type) {
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				return i;
			}
		}
		return null;
	}

	private static void tap(View v) {
		// A touch down at 0 ms and up at 40 ms on the same point (20, 20), so it reads as a click
		// with no movement.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	private long count(String text) {
		// Counts matching lines across the receiver's whole log so far.
		return receiver.lines().stream().filter(l -> l.contains(text)).count();
	}

	@Test
	public void mirrorEntryWithoutBit21StartsMirrorAndReceiverStartsAndStopsIt() {
		// 0x200 is bit 9 and leaves bit 21 clear, so the V1 screen opens.
		MainActivity main = connectFound("sn=0x200");
		// The connect only recorded the ModeratorService start, so the test creates and starts the
		// service itself.
		Robolectric.buildService(ModeratorService.class, nextService(ModeratorService.class)).create().startCommand(0, 1);
		RemoteMainActivity remote = MirrorTest.<RemoteMainActivity>openMirror(main).get();

		// Request code 100 is the screen-capture consent the mirror screen asks for.
		Intent consent = nextForResult(remote, 100);
		shadowOf(remote).receiveResult(consent, Activity.RESULT_OK, new Intent());
		Intent service = nextService(AndroidMirrorScreenCaptureService.class);
		assertNotNull(service);
		// The consent's result code reaches the capture service as its "code" extra.
		assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));

		// The receiver's startmirror asks for the same consent on the open mirror screen
		receiver.command("startmirror");
		// The receiver's startmirror makes the open screen ask for consent again with code 100.
		TestApp.waitFor(() -> nextForResult(remote, 100) != null, 10000);
		receiver.command("stopmirror");
		// stopmirror must lead to a broadcast with the stopmirror action.
		TestApp.waitFor(() -> shadowOf(TestApp.app()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.eshare.mirror.stopmirror".equals(i.getAction())), 10000);
	}

	@Test
	public void mirrorEntryWithBit21ShowsReceiversPictureAtItsSpsSize() {
		AtomicReference<MediaFormat> configured = new AtomicReference<>();
		AtomicInteger frames = new AtomicInteger();
		// A fake AVC decoder with 65536-byte buffers. It copies each input to output, counts
		// frames, and keeps the format it is configured with.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						if (frames.incrementAndGet() == 2) {
							// Only the second frame fails. The test still waits for more than 4
							// frames, so decoding has to resume after the failure.
							throw new IllegalStateException("codec failed mid-stream"); // decoding starts again
						}
						out.put(in);
					}

					@Override
					public void onConfigured(MediaFormat format, android.view.Surface surface,
							android.media.MediaCrypto crypto, int flags) {
						configured.set(format);
					}
				}));
		MainActivity main = connectFound("sn=0x200000");
		ActivityController<RemoteMainActivityV2> c = openMirror(main);
		RemoteMainActivityV2 v2 = c.get();
		// The receiver logs the picture stream as started before any surface exists.
		assertNotNull(receiver.waitFor("51030 picture stream", 5000));
		TextureView screen = v2.findViewById(R.id.remote_screen);
		// The surface is handed over by hand, at 100 by 60.
		screen.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 60);

		TestApp.waitFor(() -> configured.get() != null && frames.get() > 4, 15000);
		assertEquals(100, configured.get().getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(60, configured.get().getInteger(MediaFormat.KEY_HEIGHT));
		// The picture-state text is hidden once decoding runs.
		assertEquals(View.GONE, v2.findViewById(R.id.remote_picture_state).getVisibility());
		c.pause().stop().destroy();
	}

	@Test
	public void receiversPictureThatNeverStartsIsReportedOnScreen() {
		ActivityController<RemoteMainActivityV2> c = openMirror(connectFound("sn=0x200000"));
		TextView state = c.get().findViewById(R.id.remote_picture_state);
		// No surface ever comes, so no decoder starts within its 6 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		TestApp.waitFor(() -> state.getText().toString().equals(c.get().getString(R.string.mirror_picture_failed)), 5000);
		assertEquals(View.VISIBLE, state.getVisibility());
		c.pause().stop().destroy();
	}

	/** The pen flag TouchHandler reads: penActive on V1, paintEnabled on V2. */
	private static boolean pen(Activity a) {
		return a instanceof RemoteMainActivityV2 ? ((RemoteMainActivityV2) a).paintEnabled : ((RemoteMainActivity) a).penActive;
	}

	/** The first request code of the screen's permission helper: 13 (V1) or 16 (V2). */
	private static int codes(Activity a) {
		return a instanceof RemoteMainActivityV2 ? 16 : 13;
	}

	@Test
	public void touchesReachReceiverButNotWhilePenDraws() {
		// Empty features leave bit 21 clear, so the loop runs once on V1 and once on V2.
		for (String features : new String[] { "", "sn=0x200000" }) { // V1, then V2
			ActivityController<Activity> c = openMirror(connectFound(features));
			Activity remote = c.get();
			View pad = remote.findViewById(R.id.remote_paint_layer);
			// The log already holds clicks from earlier runs, so later counts are compared against
			// this one.
			long clicks = count("MouseControl | click");
			tap(pad);
			TestApp.waitFor(() -> count("MouseControl | click") > clicks, 5000);

			// The pen is offered on return from the overlay settings once they allow it
			ShadowSettings.setCanDrawOverlays(false);
			remote.findViewById(R.id.btn_remote_pen).performClick();
			Intent settings = nextForResult(remote, codes(remote));
			ShadowSettings.setCanDrawOverlays(true);
			// The result is CANCELED, but overlays are now allowed. The pen choice must still be
			// offered.
			shadowOf(remote).receiveResult(settings, Activity.RESULT_CANCELED, null);
			// Item 0 of the offered dialog turns the pen on.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertTrue(pen(remote));
			tap(pad); // draws, nothing sent

			// The floating icon turns the pen off
			WindowManager wm = (WindowManager) remote.getSystemService(Context.WINDOW_SERVICE);
			List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
			// The floating icon is the window added last.
			windows.get(windows.size() - 1).performClick();
			assertTrue(!pen(remote));
			tap(pad);
			TestApp.waitFor(() -> count("MouseControl | click") > clicks + 1, 5000);
			sleep(300);
			// After a 300 ms wait for any late click, exactly two clicks were added, which shows
			// the tap made while drawing sent nothing.
			assertEquals(clicks + 2, count("MouseControl | click"));
			c.pause().stop().destroy();
		}
	}

	@Test
	public void whiteboardListsShowsAndDownloadsReceiversPages() throws Exception {
		File dir = Files.createTempDirectory("pages").toFile();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a.png"));
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "b.png"));
		receiver.command("--pages " + dir);
		MainActivity main = connectFound("");
		RemoteMainActivity remote = MirrorTest.<RemoteMainActivity>openMirror(main).get();

		remote.findViewById(R.id.btn_remote_whiteboard).performClick();
		GridView grid = remote.findViewById(R.id.gridview);
		// The pages are fetched off the UI thread; only the UI thread changes what the grid shows
		assertNotNull(receiver.waitFor("8000 GET /getPages", 10000));
		sleep(1000);
		// One second after the request is logged, the grid is still empty. The pages appear only
		// when the UI thread applies them.
		assertEquals(0, grid.getAdapter().getCount());
		TestApp.waitFor(() -> grid.getAdapter().getCount() == 2, 10000);
		assertNotNull(receiver.waitFor("8000 GET /getPages", 1000));

		grid.performItemClick(null, 1, 1);
		// Tapping page 1 (b.png) shows the single-page view and fetches that page.
		assertEquals(View.VISIBLE, remote.findViewById(R.id.layout_show_signal).getVisibility());
		assertNotNull(receiver.waitFor("8000 GET /pages/b.png", 10000));

		remote.findViewById(R.id.btn_return_all).performClick();
		// The first download press selects pages, the item tap marks page 0, and the second press
		// saves it.
		remote.findViewById(R.id.btn_download).performClick();
		grid.performItemClick(null, 0, 0);
		remote.findViewById(R.id.btn_download).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "AcmeBoard");
		String done = remote.getString(R.string.download_finish_msg, "AcmeBoard");
		TestApp.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10000);
		// One selected page gives exactly one saved file.
		assertEquals(1, saved.listFiles().length);

		// A folder that cannot be written: the user is not told the pages were saved
		saved.listFiles()[0].delete();
		saved.delete();
		// A plain file now takes the folder's name, so the pages cannot be saved there.
		assertTrue(saved.createNewFile());
		remote.findViewById(R.id.btn_download).performClick();
		grid.performItemClick(null, 0, 0);
		remote.findViewById(R.id.btn_download).performClick();
		String failed = remote.getString(R.string.download_save_failed_msg, "AcmeBoard");
		TestApp.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void liveAndFileEntriesAskTheirPermissions() {
		for (String features : new String[] { "", "sn=0x200000" }) { // V1, then V2
			// Storage read is denied before each run, so the files entry has to ask for it.
			shadowOf(TestApp.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
			ActivityController<Activity> c = openMirror(connectFound(features));
			Activity remote = c.get();

			remote.findViewById(R.id.btn_remote_live).performClick();
			assertEquals(codes(remote) + 1, shadowOf(remote).getLastRequestedPermission().requestCode);
			// Two grants of 0 (PERMISSION_GRANTED) on the live request's code let the live screen
			// start.
			remote.onRequestPermissionsResult(codes(remote) + 1, new String[0], new int[] { 0, 0 });
			assertNotNull(nextStarted(remote, EMyLiveActivity9.class));

			remote.findViewById(R.id.btn_remote_files).performClick();
			assertEquals(codes(remote) + 2, shadowOf(remote).getLastRequestedPermission().requestCode);
			// A -1 (PERMISSION_DENIED) result on the files request brings up the storage rationale
			// dialog.
			remote.onRequestPermissionsResult(codes(remote) + 2, new String[0], new int[] { -1 });
			AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(remote.getString(R.string.permission_storage_rationale), shadowOf(rationale).getMessage().toString());
			shadowOf(TestApp.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
			// Once storage is granted, the files entry starts ProFileActivity without asking
			// again.
			remote.findViewById(R.id.btn_remote_files).performClick();
			assertNotNull(nextStarted(remote, ProFileActivity.class));
			c.pause().stop().destroy();
		}
	}

	@Test
	public void spsSizeIsCroppedAndUnescaped() {
		// One-element arrays that parseResolution writes the width and height into.
		int[] w = new int[1], h = new int[1];
		// Baseline, crop offsets 4095 and 4095: the zero run needed an emulation-prevention byte
		H264Parser.parseResolution(hex("000000016742c028da00101bc00200000301000d"), w, h);
		assertEquals(100, w[0]);
		assertEquals(16, h[0]);
		// High 4:2:2 (rows crop by 1), no start code
		H264Parser.parseResolution(hex("677a0028bcd940780227a8bc044000000300400000030283c60c6580"), w, h);
		assertEquals(1918, w[0]);
		assertEquals(1078, h[0]);
		// High 4:2:0, field coded (map units of two macroblock rows), 3-byte start code
		H264Parser.parseResolution(hex("00000167640016acd940b820f11118088000000300800000050f8a14cb"), w, h);
		assertEquals(722, w[0]);
		assertEquals(484, h[0]);
	}

	private static byte[] hex(String s) {
		// Each byte comes from two hex digits. A trailing odd digit is ignored.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void frameQueueWaitsWhenFullAndPollTimesOut() throws Exception {
		// A capacity of 1, so a second put has to wait.
		FrameQueue queue = new FrameQueue(1);
		FrameData first = new FrameData(new byte[1], 1, 1);
		queue.put(first);
		Thread producer = new Thread(() -> {
			try {
				queue.put(new FrameData(new byte[1], 1, 2));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		producer.start();
		producer.join(200);
		// The second put is still blocked 200 ms later because the queue is full.
		assertTrue(producer.isAlive());
		// Taking the first frame frees the slot, so the blocked put can finish.
		assertEquals(first, queue.poll(10));
		producer.join(2000);
		// The third constructor argument is read back as the timestamp, so 2 identifies the
		// producer's frame.
		assertEquals(2, queue.poll(10).getTimestamp());
		long start = System.nanoTime();
		assertNull(queue.poll(100));
		// On an empty queue, poll waits out the whole 100 ms before returning null.
		assertTrue(System.nanoTime() - start >= 100_000_000L);
		queue.put(first);
		queue.clear();
		// clear drops the queued frame, so a zero-timeout poll returns null at once.
		assertNull(queue.poll(0));
	}
}
