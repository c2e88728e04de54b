/*
 * Tests the file screen reached from the mirror screen, checking the commands the receiver logs.
 * Each test opens ProFileActivity from the mirror's file entry. The receiver's tools are asked for
 * once per receiver and kept across screens. Files written to external storage show in the tabs
 * and are saved or opened on the receiver. A silent receiver, or one that has closed the
 * connection, ends in the load-error dialog.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eshare.donviewclient.R;
import com.eshare.util.MsgPassService;
import com.zalletia.eshare.tvremote.RemoteMainActivity;
import com.zalletia.eshare.tvremote.TvRemoteInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import receiver.Receiver;

/** ProFileActivity, opened from the mirror screen: the receiver's tools and the file tabs. */
@RunWith(RobolectricTestRunner.class)
public class ProFileTest {
	private final Receiver receiver = TestApp.receiver();
	private RemoteMainActivity remote;
	/**
	 * Kept so further screens can be built for the same receiver, reusing its remembered tools.
	 */
	private Intent proIntent;

	@Before
	public void setUp() {
		TestApp.reset();
		// The silent-receiver test turns this on; resetting it here keeps it from leaking into the
		// next test.
		receiver.setToolsSilent(false);
		// The tools are kept for the process: forget those of earlier tests
		ReflectionHelpers.setStaticField(TvRemoteInfo.class, "hostAddress", null);
	}

	/** The app connected, its mirror screen's file entry (storage granted) opening ProFileActivity. */
	private ProFileActivity openProFile() {
		// Storage is granted first so the file entry opens ProFileActivity; setup runs the built
		// activity through create, start and resume.
		MainActivity main = MirrorTest.connectFound("");
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		remote = MirrorTest.<RemoteMainActivity>openMirror(main).get();
		remote.findViewById(R.id.btn_remote_files).performClick();
		proIntent = MirrorTest.nextStarted(remote, ProFileActivity.class);
		return Robolectric.buildActivity(ProFileActivity.class, proIntent).setup().get();
	}

	private long count(String text) {
		// Counts every line containing text, so each repeated send of one command adds one.
		return receiver.lines().stream().filter(l -> l.contains(text)).count();
	}

	/** The stand-in's line holding text, once the app has sent it (the main looper runs meanwhile). */
	private String sent(String text) {
		TestApp.waitFor(() -> count(text) > 0, 10000);
		return receiver.lines().stream().filter(l -> l.contains(text)).findFirst().get();
	}

	private static GridView showTools(ProFileActivity pro) {
		pro.findViewById(R.id.tv_file_tools).performClick();
		GridView tools = pro.findViewById(R.id.gv_tools_grid);
		// The receiver lists three tools, so a count of three means its reply has reached the
		// grid.
		TestApp.waitFor(() -> tools.getAdapter().getCount() == 3, 10000);
		return tools;
	}

	@Test
	public void toolsTabListsReceiversToolsOnceAndStartsOne() {
		ProFileActivity pro = openProFile();
		// The reply is read off the UI thread; only the UI thread changes what the grid shows
		assertNotNull(receiver.waitFor("GETAPPINFOSEVNET", 10000));
		// A second passes after the query and the grid is still empty: only showTools fills it.
		MirrorTest.sleep(1000);
		assertEquals(0, ((GridView) pro.findViewById(R.id.gv_tools_grid)).getAdapter().getCount());
		GridView tools = showTools(pro);
		View item = tools.getAdapter().getView(1, null, tools);
		assertEquals("Browser", ((TextView) item.findViewById(R.id.tv_tools_grid_item)).getText().toString());
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) item.findViewById(R.id.iv_tools_grid_item)).getDrawable();
		assertEquals(48, icon.getBitmap().getWidth());
		// Showing the tab sent no second query.
		assertEquals(1, count("GETAPPINFOSEVNET"));

		// A second screen for the same receiver shows them without asking again
		ProFileActivity again = Robolectric.buildActivity(ProFileActivity.class, proIntent).setup().get();
		tools = showTools(again);
		assertEquals(1, count("GETAPPINFOSEVNET"));

		tools.performItemClick(null, 1, 1);
		assertTrue(again.isFinishing());
		// Robolectric only records the service start, so the service is built and started by hand
		// before its command can reach the receiver.
		Robolectric.buildService(MsgPassService.class, MirrorTest.nextService(MsgPassService.class)).create().startCommand(0, 1);
		sent("STARTAPPEVNET | box.tools.browser");
	}

	@Test
	public void fileTabsListFilesAndCastThem() throws IOException {
		// Each file holds its own name as bytes: one music file, one text file and two images.
		File root = Environment.getExternalStorageDirectory();
		for (String name : new String[] { "a.jpg", "b.png", "notes.txt", "song.mp3" }) {
			try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
				out.write(name.getBytes());
			}
		}
		ProFileActivity pro = openProFile();
		showTools(pro); // the tools reply is read before anything is sent
		pro.findViewById(R.id.tv_file_music).performClick();
		ListView list = pro.findViewById(R.id.lv_file_list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
		assertEquals("song.mp3", ((File) list.getAdapter().getItem(0)).getName());

		pro.findViewById(R.id.tv_file_directory).performClick();
		// At least four, since the storage root may hold other entries.
		TestApp.waitFor(() -> list.getAdapter().getCount() >= 4, 10000);
		int image = position(list, "b.png"), text = position(list, "notes.txt");
		// A long press saves the file on the receiver
		list.getOnItemLongClickListener().onItemLongClick(list, null, text, text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		sent("Savefile | Save " + new File(root, "notes.txt"));
		assertNotNull(MirrorTest.nextStarted(pro, CopyFileActivity.class));

		list.performItemClick(null, text, text);
		sent("Openfile | Open " + new File(root, "notes.txt") + " text/plain");

		// A fresh screen for the same receiver; the index found in the first list is reused,
		// assuming both lists share one order.
		pro = Robolectric.buildActivity(ProFileActivity.class, proIntent).setup().get();
		ListView list2 = pro.findViewById(R.id.lv_file_list);
		TestApp.waitFor(() -> list2.getAdapter().getCount() >= 4, 10000);
		list2.performItemClick(null, image, image);
		String open = sent("OpenImages |");
		// The images go out together with the clicked one's index among them: a.jpg is 0 and b.png
		// is 1, hence the 1.
		assertTrue(open, open.contains(" | 1 | [a.jpg, b.png]"));
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void receiverThatNeverAnswersShowsLoadErrorAfterRetriesAndTouchesGoOn() {
		receiver.setToolsSilent(true);
		ProFileActivity pro = openProFile();
		pro.findViewById(R.id.tv_file_tools).performClick();
		String error = pro.getString(R.string.apps_load_error);
		// Matched by message, so only the load error ends the wait; forty seconds leaves room for
		// every retry.
		TestApp.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && error.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 40000);
		// The first query and five retries.
		assertEquals(6, count("GETAPPINFOSEVNET"));

		// The screen no longer holds the socket: the touch pad reaches the receiver again
		View pad = remote.findViewById(R.id.remote_paint_layer);
		// A down at 0 ms and an up at 40 ms at one point make a tap, which the pad sends as a
		// click.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 20, 20, 0));
		sent("MouseControl | click");

		// A connection the receiver has closed gives the same error
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Once the receiver has closed its end, a new screen's tool request fails, shown by a
		// dialog other than the one remembered above.
		receiver.command("closecontrol");
		Robolectric.buildActivity(ProFileActivity.class, proIntent).setup().get().findViewById(R.id.tv_file_tools).performClick();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown, 10000);
	}
}
