/*
 * Drives the app's casting screens under Robolectric and checks each action through the text lines
 * the receiver records. setUp prepares the test storage, points ImageCompressor's static root at
 * it, and binds a freshly created WebServer so the receiver can fetch files. tearDown shuts down
 * every player opened through open, then the WebServer. Screens send through MsgPassService, whose
 * queued starts runServices executes, and line polls those starts and the receiver's lines
 * together, so waiting for a line also drives the sending. Tests note the receiver's line count
 * before an action and search from there, so older lines cannot match.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zalletia.eshare.FilesTest.click;
import static com.zalletia.eshare.FilesTest.file;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.eshare.donviewclient.R;
import com.eshare.util.MsgPassService;
import com.zalletia.eshare.tvremote.NewRemoteMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import receiver.Receiver;

/** Casting the phone's files from the main screen: images, audio, video, other files, saving. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
	/**
	 * The receiver for this run; its lines() list grows with each command it gets, and tests index
	 * into it by position.
	 */
	private Receiver r;
	private ServiceController<WebServer> web;

	@Before
	public void setUp() throws Exception {
		new FilesTest().setUp();
		// Robolectric keeps static fields from test to test: ImageCompressor's root is this test's storage
		Field storageRoot = ImageCompressor.class.getDeclaredField("storageRoot");
		storageRoot.setAccessible(true);
		storageRoot.set(null, FilesTest.root.getAbsolutePath());
		r = TestApp.receiver();
		// Android creates the WebServer MainActivity binds, whose files the receiver fetches; here the run does.
		web = Robolectric.buildService(WebServer.class).create();
		// Registers the created service's binder for WebServer's component, so the app's
		// bindService gets this instance rather than nothing.
		shadowOf(TestApp.app()).setComponentNameAndServiceForBindService(
				new ComponentName(TestApp.app(), WebServer.class), web.get().onBind(null));
	}

	@After
	public void tearDown() {
		// Paused and gone, the players stop polling (their pollers would outlive the test)
		for (ActivityController<?> c : players) {
			// Each controller goes through pause, stop and destroy in the order the lifecycle
			// needs.
			c.pause().stop().destroy();
		}
		// Destroyed after the players, which may still be bound to it.
		web.destroy();
	}

	/**
	 * Controllers of every activity open started, in start order; a test that destroys one early
	 * removes it first, so tearDown does not run its lifecycle twice.
	 */
	private final List<ActivityController<?>> players = new ArrayList<>();

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume before the test touches its
		// views.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		players.add(c);
		return c.get();
	}

	/** Runs the MsgPassService requests the screens made (Android would start the service). */
	static void runServices() {
		Intent i;
		// Drains the app's queue of started services; intents for any other service are discarded,
		// not kept for later calls.
		while ((i = shadowOf(TestApp.app()).getNextStartedService()) != null) {
			if (i.getComponent() != null && MsgPassService.class.getName().equals(i.getComponent().getClassName())) {
				// Flags 0 and start id 1; each queued request gets its own service instance.
				Robolectric.buildService(MsgPassService.class, i).create().startCommand(0, 1);
			}
		}
	}

	/** The first line the stand-in printed, from line number from on, that holds text. */
	String line(int from, String text) {
		// A one-element array, because the lambda may only capture effectively final locals yet
		// must hand back the match.
		String[] found = {null};
		TestApp.waitFor(() -> {
			// Each poll first runs pending MsgPassService starts, since the command behind the
			// awaited line may still be queued.
			runServices();
			List<String> lines = r.lines();
			// The loop ends at the first hit: the ternary writes null for each non-matching line,
			// and the condition stops once found[0] is set. With no match, found[0] stays null.
			for (int n = from; n < lines.size() && found[0] == null; n++) {
				found[0] = lines.get(n).contains(text) ? lines.get(n) : null;
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	/** Clicks the view, then waits for the stand-in's line from line number from on. */
	private void clickThen(Activity a, int id, int from, String text) throws InterruptedException {
		// Search starts at from, which callers take before the click, so a line from an earlier
		// action cannot satisfy it.
		click(a, id);
		line(from, text);
	}

	static Intent started(Activity a, Class<?> type) {
		Intent[] found = {null};
		TestApp.waitFor(() -> {
			Intent i;
			// Consumes started activities in order; ones of other types ahead of the match are
			// dropped, so a later call cannot find them.
			while (found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	/** The main screen on a tab, waiting until the scan has filled it. */
	static MainActivity onTab(int tab, int count) throws InterruptedException {
		MainActivity main = FilesTest.startConnected();
		click(main, tab);
		ListView list = main.findViewById(R.id.file_list);
		// FileManager is one for the process: the scan of this test's storage has to come in
		TestApp.waitFor(() -> list.getAdapter().getCount() == count
				&& ((File) list.getAdapter().getItem(0)).getPath().startsWith(path("")), 10000);
		return main;
	}

	static String path(String name) {
		// path("") is the storage root itself, which onTab and the image test use as a prefix to
		// tell this run's files from a list left by another test.
		return new File(FilesTest.root, name).getAbsolutePath();
	}

	@Test
	public void imageFromGridGoesToImageControl() throws Exception {
		// Added beside the storage's other files; Openfile later names x.jpg as y's previous
		// image, so the folder sorts x, y, z.
		file("Pictures/y.jpg");
		file("Pictures/z.jpg");
		MainActivity main = FilesTest.startConnected();
		click(main, R.id.layout_image);
		GridView grid = main.findViewById(R.id.gridview);
		// Waits for two entries that come from this run's root, not a list left from an earlier
		// scan.
		TestApp.waitFor(() -> grid.getAdapter().getCount() == 2
				&& ((File) grid.getAdapter().getItem(0)).getPath().startsWith(path("")), 10000);
		FilesTest.clickItem(grid, 1); // Pictures, whose cache is asked for
		Intent cache;
		// Skips other started services until the one whose dir extra is this folder.
		do {
			cache = shadowOf(TestApp.app()).getNextStartedService();
		} while (!path("Pictures").equals(cache.getStringExtra("dir")));
		// handleIntent runs the cache work on the test thread, so the 720p copies exist before the
		// image is clicked.
		Robolectric.buildIntentService(ImageCacheService.class, cache).create().handleIntent();
		FilesTest.clickItem(grid, 1); // y.jpg
		Intent intent = started(main, ImageControl.class);
		assertTrue(intent.getBooleanExtra("hasmedia", false));
		// Threads alive before the control opens; the play check below counts only threads not in
		// this set.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ImageControl control = open(ImageControl.class, intent);
		// Openfile: the image's 720p copy, its MIME type, then the previous and next images
		line(0, "Openfile | Open " + path(".esharecache/720p/$Pictures$y.jpg") + " image/jpeg "
				+ path("Pictures/x.jpg") + " " + path("Pictures/z.jpg"));
		line(0, "imagecurrentpos");

		// Both rotations are searched from the same n, so their order is not checked; the left
		// button reports 270.
		int n = r.lines().size();
		clickThen(control, R.id.l_right, n, "ImageControl | rotate 90");
		clickThen(control, R.id.l_left, n, "ImageControl | rotate 270");

		// Two fingers apart on the picture zoom it on the receiver
		MyGallery gallery = control.findViewById(R.id.gallery);
		// The pointers start 100 px apart and the last move spreads them to 200, so the receiver
		// should get scale 200 / 100 = 2.0.
		pinch(gallery, MotionEvent.ACTION_DOWN, 100);
		pinch(gallery, MotionEvent.ACTION_MOVE, 100);
		pinch(gallery, MotionEvent.ACTION_MOVE, 200);
		String scale = line(n, "ImageControl | scale ");
		assertTrue(scale, scale.contains("scale 2.0 "));

		// The slideshow: play, then the next image with its neighbours, until stopped
		n = r.lines().size();
		clickThen(control, R.id.l_play, n, "ImageControl | play");
		// Play goes on with the screen's one position poller
		assertEquals(1, Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey())
				&& Arrays.toString(e.getValue()).contains("PositionPoller")).count());
		// z.jpg is the last image, so only its previous one, y.jpg, follows the MIME type.
		line(n, "Openfile | Open " + path(".esharecache/720p/$Pictures$z.jpg") + " image/jpeg " + path("Pictures/y.jpg"));
		click(control, R.id.l_stop);
		clickThen(control, R.id.ll_close, n, "ImageControl | finish");
		assertTrue(control.isFinishing());
	}

	private static void pinch(MyGallery gallery, int action, float distance) {
		// Two pointers: id 0 by default, id 1 set below.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 100;
		coords[0].y = 100;
		// Pointer 1 sits distance px right of pointer 0 on the same row, so distance is the spread
		// the gallery measures.
		coords[1].x = 100 + distance;
		coords[1].y = 100;
		long t = SystemClock.uptimeMillis();
		// After the coords come meta state 0, button state 0, x and y precision 1, device id 0,
		// edge flags 0, source 0 and flags 0; down and event time are both now.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		TestApp.waitFor(() -> true, 50);
	}

	@Test
	public void audioGoesToRemotePlayer() throws Exception {
		// Two tracks, A.ogg and b.mp3 by the later checks, with b.mp3 at index 1.
		MainActivity main = onTab(R.id.layout_audio, 2);
		FilesTest.clickItem((ListView) main.findViewById(R.id.file_list), 1); // b.mp3
		line(0, "Openfile | Open " + path("Music/b.mp3") + " audio/mpeg");
		Intent intent = started(main, RemotePlayer.class);
		// The clicked index travels as musicPosition; the -1 default exposes a missing extra.
		assertEquals(1, intent.getIntExtra("musicPosition", -1));
		RemotePlayer player = open(RemotePlayer.class, intent);
		line(0, "MediaControl | getPlayingInfo");
		int n = r.lines().size();
		clickThen(player, R.id.play, n, "MediaControl | play");
		clickThen(player, R.id.pause, n, "MediaControl | pause");
		clickThen(player, R.id.ffwd, n, "MediaControl | seekTo ");
		SeekBar volume = player.findViewById(R.id.volumn_progress);
		volume.setProgress(9);
		// setProgress alone does not call onStopTrackingTouch, which is where the player sends
		// setVolume, so the listener is called by hand.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		line(n, "MediaControl | setVolume 9");
		// Loop mode (the default): next wraps to the first track, previous comes back
		clickThen(player, R.id.next, n, "Open " + path("Music/A.ogg"));
		// A fresh n, so the Open of b.mp3 sent when the player first opened cannot satisfy prev's
		// check.
		n = r.lines().size();
		clickThen(player, R.id.prev, n, "Open " + path("Music/b.mp3"));
		// Random, then single: next plays the same track again
		click(player, R.id.music_loop);
		click(player, R.id.music_loop);
		// Fresh n again, so the Open from prev cannot stand in for next's.
		n = r.lines().size();
		clickThen(player, R.id.next, n, "Open " + path("Music/b.mp3"));
		clickThen(player, R.id.back, n, "MediaControl | finish");
	}

	@Test
	public void videoGoesToVideoPlayer() throws Exception {
		file("Movies/dino.mp4");
		MainActivity main = onTab(R.id.layout_video, 2);
		// dino.mp4 was just added; clip.mp4 sorts first at index 0.
		FilesTest.clickItem((ListView) main.findViewById(R.id.file_list), 0); // clip.mp4
		line(0, "Openfile | Open " + path("Movies/clip.mp4") + " video/mp4");
		Intent intent = started(main, VideoPlayerActivity.class);
		VideoPlayerActivity player = open(VideoPlayerActivity.class, intent);
		line(0, "serverinfo");
		line(0, "MediaControl | getPlayingInfo");
		int n = r.lines().size();
		clickThen(player, R.id.ibutn_play, n, "MediaControl | play");
		clickThen(player, R.id.ibutn_pause, n, "MediaControl | pause");
		SeekBar seek = player.findViewById(R.id.sb_duration);
		// Waits for a poll to set the bar's length: SeekBar clamps progress to its max, so 60000
		// set earlier could be cut down.
		TestApp.waitFor(() -> seek.getMax() > 0, 10000);
		seek.setProgress(60000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		line(n, "MediaControl | seekTo 60000");
		// 24 is Android's KEYCODE_VOLUME_UP.
		clickThen(player, R.id.ibutn_volup, n, "KEYEVENT | 24");
		clickThen(player, R.id.ibutn_nextitem, n, "Open " + path("Movies/dino.mp4"));
		n = r.lines().size();
		clickThen(player, R.id.ibutn_lastitem, n, "Open " + path("Movies/clip.mp4"));
		clickThen(player, R.id.video_back, n, "MediaControl | finish");
	}

	@Test
	public void backwardPlayerPlaysAnAudioFile() throws Exception {
		file("Podcast/one.mp3");
		FilesTest.startConnected();
		// Started with an audio file as the current one; the audio of its folder is the playlist
		TestApp.app().setStorageDir(new File(path("Podcast/one.mp3")));
		RemotePlayerBackward player = open(RemotePlayerBackward.class, new Intent());
		line(0, "serverinfo");
		line(0, "MediaControl | getMediaDuration");
		// next before any play: sequence mode on a one-track list opens that track.
		click(player, R.id.next); // sequence mode wraps to the one track
		line(0, "Open " + path("Podcast/one.mp3") + " audio/mpeg");
		int n = r.lines().size();
		clickThen(player, R.id.play, n, "MediaControl | play");
		// The track's end, which both queries of a poll report, plays the next track once
		seekNearEnd(player);
		// lastIndexOf finds the Openfile line the end caused; searching from the line after it
		// shows polling goes on after the new track opens.
		line(r.lines().lastIndexOf(line(n, "Openfile")) + 1, "MediaControl | getMediaDuration");
		// Counts Openfile lines since n: one, though the end was reported more than once.
		assertEquals(1, r.lines().subList(n, r.lines().size()).stream().filter(l -> l.contains("Openfile")).count());
		n = r.lines().size();
		clickThen(player, R.id.pause, n, "MediaControl | pause");
		clickThen(player, R.id.ffwd, n, "MediaControl | seekTo ");
		line(n, "MediaControl | getCurrentPosition");
		// Random mode on a one-track list plays that track, next or previous
		click(player, R.id.music_random);
		n = r.lines().size();
		clickThen(player, R.id.prev, n, "Open " + path("Podcast/one.mp3"));
		n = r.lines().size();
		clickThen(player, R.id.next, n, "Open " + path("Podcast/one.mp3"));
		clickThen(player, R.id.back, n, "MediaControl | finish");
	}

	/** Drags the player's progress bar to a second before the end, once a poll has set its length. */
	private static void seekNearEnd(Activity player) {
		SeekBar seek = player.findViewById(R.id.mediacontroller_progress);
		// The length is 180000 ms from the receiver's replies, so 179000 leaves one second.
		TestApp.waitFor(() -> seek.getMax() == 180000, 10000);
		seek.setProgress(179000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
	}

	@Test
	public void audioPlayersOpenedOnAVideoShowItsPositionAndEnd() throws Exception {
		// Only clip.mp4 is on the video tab here.
		MainActivity main = onTab(R.id.layout_video, 1);
		FilesTest.clickItem((ListView) main.findViewById(R.id.file_list), 0); // clip.mp4
		line(0, "Openfile | Open " + path("Movies/clip.mp4") + " video/mp4");
		// No playlist: the polled position shows, and the end (-2) leaves the player on the video
		seekNearEnd(open(RemotePlayer.class, new Intent()));
		// Finds the reply carrying position 180000 and -2, then waits for a later getPlayingInfo:
		// the player keeps polling instead of moving on.
		line(r.lines().indexOf(line(0, "-> 180000 -2 ")) + 1, "MediaControl | getPlayingInfo");
		// The RemotePlayer is players' only entry, so index 0 is it.
		players.remove(0).pause().stop().destroy(); // its poller stops
		Activity backward = open(RemotePlayerBackward.class, new Intent());
		// Searching from the current size looks only at lines still to come, so each of these two
		// waits needs a fresh poll.
		line(r.lines().size(), "getMediaDuration  -> CurrentPosition:-2 "); // the video has ended
		line(r.lines().size(), "getMediaDuration  -> CurrentPosition:-2 "); // and the next poll
		click(backward, R.id.back); // its poller stops
	}

	@Test
	public void playersPollOnAfterTheReceiverEndsTheStream() throws Exception {
		TestApp.app().setStorageDir(file("Podcast/one.mp3"));
		// Port 0 takes any free port; backlog 1 on the loopback address.
		try (ServerSocket box = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TestApp.app().attachSocket(new Socket(box.getInetAddress(), box.getLocalPort()));
			Socket s = box.accept();
			// With the timeout, sent's read throws after 10 s without data instead of blocking the
			// test.
			s.setSoTimeout(10000);
			s.shutdownOutput(); // the receiver's side ends: each read gives -1
			open(RemotePlayer.class, new Intent());
			// The poll's request arrives though every reply the app reads is end of stream.
			sent(s, "getPlayingInfo");
			players.remove(0).pause().stop().destroy(); // its poller stops
			Activity video = open(VideoPlayerActivity.class, new Intent());
			sent(s, "serverinfo");
			sent(s, "getPlayingInfo");
			click(video, R.id.video_back);
			Activity backward = open(RemotePlayerBackward.class, new Intent());
			sent(s, "getMediaDuration");
			click(backward, R.id.back);
		}
	}

	/** Reads what the app sent until it holds text. */
	private static void sent(Socket s, String text) throws IOException {
		StringBuilder b = new StringBuilder();
		// Reads one byte at a time until text appears or the stream ends (-1); each byte becomes
		// one char, which fits ASCII commands.
		for (int c; b.indexOf(text) < 0 && (c = s.getInputStream().read()) != -1;) {
			b.append((char) c);
		}
		// On failure the message is the text that never came.
		assertTrue(text, b.indexOf(text) >= 0);
	}

	@Test
	public void otherFileIsCastAndLongPressSavesIt() throws Exception {
		// Three documents; report.pdf at index 1, and the long press below takes index 0,
		// notes.txt.
		MainActivity main = onTab(R.id.layout_document, 3);
		ListView list = main.findViewById(R.id.file_list);
		FilesTest.clickItem(list, 1); // report.pdf
		line(0, "Openfile | Open " + path("Docs/report.pdf") + " application/pdf");
		// The receiver downloaded the file from the WebServer bound in setUp.
		line(0, "fetched " + path("Docs/report.pdf") + " HTTP 200");
		assertNotNull(started(main, NewRemoteMainActivity.class));

		// A long press asks, then saves on the receiver and shows the save until it is done
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button confirms the save.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		line(0, "Savefile | Save " + path("Docs/notes.txt"));
		Intent intent = started(main, CopyFileActivity.class);
		assertEquals(path("Docs/notes.txt"), intent.getStringExtra("saveFile"));
		CopyFileActivity copy = open(CopyFileActivity.class, intent);
		// The copy screen finishes itself when done, leaving the copy_file_done toast.
		TestApp.waitFor(copy::isFinishing, 10000);
		assertEquals(copy.getString(R.string.copy_file_done), ShadowToast.getTextOfLatestToast());
		line(0, "fetched " + path("Docs/notes.txt") + " HTTP 200");
	}
}
