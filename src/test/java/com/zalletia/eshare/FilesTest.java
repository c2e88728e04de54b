/*
 * Tests the main screen's file browsing and the FileManager behind it, against a fixed tree
 * written to the emulated external storage before each test. setUp resets TestApp, writes twelve
 * small files (one inside a hidden folder), and grants read and write storage permissions.
 * startConnected starts MainActivity, connects, and waits until the file list has entries; the
 * browse and tab tests begin from there. The click helpers sleep 600 ms first so the tap guard
 * accepts each tap. The tests check list order, the ".#" up entry, Back handling, the category
 * tabs, the image cache service, and when FileManager's scan calls its listener.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;

import com.eshare.donviewclient.R;
import com.zalletia.escreen.debug.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browsing the phone's files on the main screen, and FileManager's rules. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/**
	 * Static so that file() can build paths under it. It is reassigned in every setUp, and file()
	 * must not be called before that.
	 */
	static File root;

	@Before
	public void setUp() throws IOException {
		TestApp.reset();
		root = Environment.getExternalStorageDirectory();
		file("Music/b.mp3");
		file("Music/A.ogg");
		file("Movies/clip.mp4");
		file("Docs/report.pdf");
		file("Docs/notes.txt");
		file("Download/app.apk");
		file("DCIM/Camera/p1.jpg");
		file("DCIM/Camera/p2.png");
		file("DCIM/Camera/p3.jpg");
		file("Pictures/x.jpg");
		// Lies in a hidden folder. The browse list leaves it out, and the audio tab still counts
		// only the two Music files.
		file(".hidden/secret.mp3");
		// A file at the root. It is listed after all the root's folders, and it is also counted as
		// a document.
		file("zeta.txt");
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static File file(String path) throws IOException {
		File f = new File(root, path);
		// Creates any missing parent folders. The result is ignored because the folders may
		// already exist from an earlier file.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Every file gets non-empty content unique to its path.
			out.write(("data of " + path).getBytes());
		}
		return f;
	}

	static List<String> names(List<File> files) {
		List<String> names = new ArrayList<>();
		for (File f : files) {
			names.add(f.getName());
		}
		return names;
	}

	/** The app started, connected, with the storage read (file access is asked for after the connect). */
	static MainActivity startConnected() {
		MainActivity main = TestApp.<MainActivity>start().get();
		TestApp.connect(main);
		ListView list = main.findViewById(R.id.file_list);
		// Reading storage is asked for only after the connect, so the list stays empty until then.
		// This waits up to 10 s for it to fill.
		TestApp.waitFor(() -> list.getAdapter().getCount() > 0, 10000);
		return main;
	}

	static void click(android.app.Activity a, int id) throws InterruptedException {
		Thread.sleep(600); // ClickGuard drops taps closer than 500 ms
		a.findViewById(id).performClick();
		TestApp.waitFor(() -> true, 50);
	}

	static void back(MainActivity main) {
		// Calls onKeyDown directly, so the activity's own Back handling runs without a window
		// dispatching the key.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestApp.waitFor(() -> true, 100);
	}

	static void clickItem(android.widget.AbsListView view, int position) throws InterruptedException {
		Thread.sleep(600);
		// The position is also passed as the item id.
		view.performItemClick(null, position, position);
		TestApp.waitFor(() -> true, 100);
	}

	@Test
	public void browseFoldersAndBackUp() throws Exception {
		MainActivity main = startConnected();
		ListView list = main.findViewById(R.id.file_list);
		FileListAdapter adapter = (FileListAdapter) list.getAdapter();
		// A single storage root opens directly: its folders, then files, hidden ones left out
		assertEquals(Arrays.asList("DCIM", "Docs", "Download", "Movies", "Music", "Pictures", "zeta.txt"),
				names(adapter.getFiles()));
		// Index 1 of the root listing asserted just above is "Docs".
		clickItem(list, 1); // Docs
		assertEquals(Arrays.asList(".#", "notes.txt", "report.pdf"), names(adapter.getFiles()));
		clickItem(list, 0); // up through ".#"
		assertEquals("DCIM", adapter.getFiles().get(0).getName());
		clickItem(list, 0); // DCIM
		// Inside DCIM, index 0 is the ".#" up entry, so index 1 is Camera.
		clickItem(list, 1); // Camera
		assertEquals(Arrays.asList(".#", "p1.jpg", "p2.png", "p3.jpg"), names(adapter.getFiles()));
		// Back goes up one level at a time, then stays on the root (the exit hint)
		back(main);
		assertEquals(Arrays.asList(".#", "Camera"), names(adapter.getFiles()));
		back(main);
		assertEquals("DCIM", adapter.getFiles().get(0).getName());
		back(main);
		// A Back on the root leaves the activity running rather than finishing it.
		assertFalse(main.isFinishing());
	}

	@Test
	public void eachTabListsItsFiles() throws Exception {
		MainActivity main = startConnected();
		ListView list = main.findViewById(R.id.file_list);
		GridView grid = main.findViewById(R.id.gridview);
		FileListAdapter listAdapter = (FileListAdapter) list.getAdapter();
		ImageGridAdapter gridAdapter = (ImageGridAdapter) grid.getAdapter();
		click(main, R.id.layout_audio);
		// The scan runs off the main thread; its results reach the open tab
		TestApp.waitFor(() -> listAdapter.getCount() == 2, 10000);
		assertEquals(Arrays.asList("A.ogg", "b.mp3"), names(listAdapter.getFiles()));
		assertTrue(main.findViewById(R.id.layout_audio).isSelected());
		click(main, R.id.layout_video);
		assertEquals(Arrays.asList("clip.mp4"), names(listAdapter.getFiles()));
		click(main, R.id.layout_document);
		// Documents come from both Docs and the root, while app.apk is kept out of this tab.
		assertEquals(Arrays.asList("notes.txt", "report.pdf", "zeta.txt"), names(listAdapter.getFiles()));
		click(main, R.id.layout_image);
		assertEquals(android.view.View.VISIBLE, grid.getVisibility());
		// The image tab lists the folders that directly hold images, Camera and Pictures, not DCIM
		// itself.
		assertEquals(Arrays.asList("Camera", "Pictures"), names(gridAdapter.getFiles()));
		clickItem(grid, 0); // a folder opens as thumbnails
		assertEquals(Arrays.asList("p1.jpg", "p2.png", "p3.jpg"), names(gridAdapter.getFiles()));
		back(main);
		// Back from the thumbnails returns the grid to its folder list rather than leaving the
		// tab.
		assertEquals(Arrays.asList("Camera", "Pictures"), names(gridAdapter.getFiles()));
		click(main, R.id.layout_directory);
		// The directory tab shows the root listing again, starting with DCIM.
		assertEquals("DCIM", listAdapter.getFiles().get(0).getName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cacheServiceMakesTheCopyImageControlSends() throws Exception {
		File camera = new File(root, "DCIM/Camera");
		// Overwrites every Camera file with a real 64x48 PNG, keeping the .jpg and .png names, so
		// the service has images it can decode.
		for (String name : camera.list()) { // small photos, decoded as they are
			try (FileOutputStream out = new FileOutputStream(new File(camera, name))) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// The "dir" extra names the folder whose images are cached. The action chooses the size.
		Intent i = new Intent("com.zalletia.eshare.intent.CACHE_480X320").putExtra("dir", camera.getAbsolutePath());
		// handleIntent runs the service's work on the test thread, so its files exist as soon as
		// the call returns.
		Robolectric.buildIntentService(ImageCacheService.class, i).create().handleIntent();
		// The 480X320 action writes under "720p". The cached name is the path below the root with
		// each separator turned into "$".
		assertTrue(new File(root, ".esharecache/720p/$DCIM$Camera$p1.jpg").exists());
		assertFalse(new File(root, ".esharecache/1080p").exists());
		i.setAction("com.zalletia.eshare.intent.CACHE_1920X1080");
		Robolectric.buildIntentService(ImageCacheService.class, i).create().handleIntent();
		// The 1080X1080 action caches all three Camera images.
		assertTrue(new File(root, ".esharecache/1080p").list().length == 3);
	}

	@Test
	public void fileManagerRules() throws Exception {
		FileManager fm = FileManager.getInstance(TestApp.app());
		// With no removable card present, the storage root is the only root.
		assertEquals(Arrays.asList(root), fm.getRootDirectories());
		assertTrue(fm.isRootDirectory(root));
		File music = new File(root, "Music");
		assertFalse(fm.isRootDirectory(music));
		// ".#" lies in the folder going up opens; a single root has no way up
		assertEquals(new File(root, ".#"), fm.listDirectory(music).get(0));
		assertEquals("DCIM", fm.listDirectory(root).get(0).getName());
		// A removable card is a second root, and each root's ".#" leads to the root list
		File card = TestApp.app().getExternalFilesDirs(null)[0];
		ShadowEnvironment.setExternalStorageRemovable(card, true);
		// The card's root is its files-dir path cut just before "/Android/data/".
		File cardRoot = new File(card.getPath().substring(0, card.getPath().indexOf("/Android/data/")));
		assertEquals(Arrays.asList(root, cardRoot), fm.getRootDirectories());
		assertEquals(new File(root, ".#"), fm.listDirectory(root).get(0));
		// Marked non-removable again, so the rest of the test sees a single root.
		ShadowEnvironment.setExternalStorageRemovable(card, false);
		assertEquals(Arrays.asList("p1.jpg", "p2.png", "p3.jpg"), names(fm.listImageDirectory(new File(root, "DCIM/Camera"))));
		// The extension check ignores letter case, so "a.JPG" counts as an image.
		assertTrue(fm.isImage(new File("a.JPG")));
		assertFalse(fm.isImage(new File("a.mp4")));

		// A one-element array, so the lambda can change the count.
		int[] calls = {0};
		FileManager.FileManagerListener listener = () -> calls[0]++;
		fm.setListener(listener);
		// setListener starts a scan that calls the listener once when it finds files.
		TestApp.waitFor(() -> calls[0] == 1, 10000);
		assertEquals(Arrays.asList("A.ogg", "b.mp3"), names(fm.getAudios()));
		assertEquals(Arrays.asList("clip.mp4"), names(fm.getVideos()));
		assertEquals(Arrays.asList("app.apk"), names(fm.getApks()));
		assertEquals(Arrays.asList("notes.txt", "report.pdf", "zeta.txt"), names(fm.getDocuments()));
		assertEquals(Arrays.asList("Camera", "Pictures"), names(fm.getImages()));
		// A scan that finds the same files calls nobody; a new file is news
		fm.setListener(listener);
		// Leaves time for that scan to finish. The count staying at 1 shows that an unchanged
		// result is not reported.
		Thread.sleep(500);
		TestApp.waitFor(() -> true, 100);
		assertEquals(1, calls[0]);
		file("Music/c.mp3");
		fm.setListener(listener);
		TestApp.waitFor(() -> calls[0] == 2, 10000);
		// c.mp3 was written before the third scan, so audio now holds three files.
		assertEquals(3, fm.getAudios().size());
		// Released, its scan tells nobody
		file("Music/d.mp3");
		fm.setListener(listener);
		// Released right after the scan starts. The new d.mp3 must not cause a third call.
		fm.release();
		Thread.sleep(500);
		TestApp.waitFor(() -> true, 100);
		assertEquals(2, calls[0]);
	}
}
