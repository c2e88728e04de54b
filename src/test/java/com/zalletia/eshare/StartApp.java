/*
 * Walks the app's opening screens for inspection: TestApp.launch builds MainActivity without
 * starting the receiver, then the loop saves each activity's window as a PNG under target/ and
 * builds the activity it recorded as started next, stopping at the first that started none. NATIVE
 * graphics mode makes the drawn pictures real.
 */
package com.zalletia.eshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric (the host here): ContextApp, the manifest's launcher activity,
 * and each activity started for a result, printing each one and saving its screen as a PNG.
 * Run: mvn -q test -Dtest=StartApp. The TV receiver is the stand-in in stubs/receiver, started
 * apart (see README); the screen grabber and the usage statistics are the stand-ins in stubs/java.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity activity = TestApp.launch().get();
		while (activity != null) {
			String name = activity.getClass().getSimpleName();
			System.out.println("opened " + activity.getClass().getName());
			save(activity.getWindow().getDecorView(), "target/start-" + name + ".png");
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = next == null ? null
					: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void save(View view, String path) throws Exception {
		// createBitmap throws on a zero width or height, which a view never laid out reports, so
		// each side is at least one pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless; Android ignores the quality for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + path);
	}
}
