/*
 * Covers small rules apart from any screen: MsgPassService handing a command to the control
 * socket, ClickGuard's tap interval, MimeTypes' fallback and PathEncoder's round trip.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.eshare.util.ClickGuard;
import com.eshare.util.MsgPassService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;

/** Small rules: the tap guard, MIME types, path encoding and MsgPassService. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
	@Before
	public void setUp() {
		TestApp.reset();
	}

	@Test
	public void msgPassServiceWritesCommandToControlSocket() {
		MainActivity main = TestApp.<MainActivity>start().get();
		TestApp.connect(main);
		// A whole control message: header, one field, and the empty line that ends it, which the
		// receiver reads before it prints the message.
		Intent i = new Intent(main, MsgPassService.class).putExtra("command", "MediaControl\r\nseekTo 4321\r\n\r\n");
		Robolectric.buildService(MsgPassService.class, i).create().startCommand(0, 1);
		assertNotNull(TestApp.receiver().waitFor("seekTo 4321", 5000));
	}

	@Test
	public void secondTapWithinIntervalIsDropped() throws Exception {
		// ClickGuard is checked through a static method, so a tap from an earlier test could still
		// fall within its interval.
		Thread.sleep(600);
		assertFalse(ClickGuard.isRapidClick());
		assertTrue(ClickGuard.isRapidClick());
		Thread.sleep(600);
		assertFalse(ClickGuard.isRapidClick());
	}

	@Test
	public void mimeTypeByExtensionNeverNull() {
		assertEquals("audio/mpeg", MimeTypes.getMimeType("/sdcard/Music/Song.MP3"));
		assertTrue(MimeTypes.getMimeType("clip.mkv").contains("video"));
		assertTrue(MimeTypes.getMimeType("a.b/photo.jpeg").contains("image"));
		assertEquals("*/*", MimeTypes.getMimeType("/sdcard/README"));
		assertEquals("*/*", MimeTypes.getMimeType("notes.xyz"));
	}

	@Test
	public void encodedPathDecodesBack() throws Exception {
		String path = "/storage/emulated/0/My Music/a+b & 歌.mp3";
		String encoded = PathEncoder.encode(path);
		assertFalse(encoded.contains(" "));
		assertTrue(encoded.startsWith("/storage/emulated/0/"));
		// URLDecoder turns + into a space, so getting the path back shows a literal + was encoded;
		// the slashes stay as they are.
		assertEquals(path, URLDecoder.decode(encoded, "UTF-8"));
		assertEquals("", PathEncoder.encode(""));
	}
}
