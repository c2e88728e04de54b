/*
 * Helpers every test calls: receiver() keeps a single Receiver listening per JVM, launch() stores
 * the discovery and update addresses in the settings preferences before building MainActivity,
 * connect() answers the device picker that MainActivity opens, and waitFor() lets the main looper
 * run until a condition holds. Call start() or launch() before connect(), which takes the next
 * activity-for-result request from that activity.
 */
package com.zalletia.eshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import receiver.Receiver;

/** Starts the app as StartApp does, with the receiver stand-in in the same process. */
public final class TestApp {
	private static Receiver receiver;

	private TestApp() {
	}

	public static synchronized Receiver receiver() {
		// One stand-in per JVM: a test class with its own sandbox (its own shadows or graphics mode)
		// has its own copy of these classes, so it stops the running one, found in the system
		// properties, and starts its own.
		Object running = System.getProperties().get("receiver.running");
		if (receiver == null || running != receiver) {
			if (running != null) {
				try {
					// Called reflectively: the running object's class may come from another class
					// loader, so a cast to Receiver would fail.
					running.getClass().getMethod("stop").invoke(running);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
			// Receiver.start binds fixed ports and throws if one is taken, which is why the old
			// one is stopped first.
			receiver = Receiver.start();
			System.getProperties().put("receiver.running", receiver);
		}
		return receiver;
	}

	public static void reset() {
		Receiver r = receiver();
		r.reset();
		r.setPassword(null);
		r.setFeatures("");
		r.setDeny(false);
		app().setFeatures("");
	}

	public static ContextApp app() {
		return (ContextApp) RuntimeEnvironment.getApplication();
	}

	/** MainActivity, the manifest's launcher, set up, with discovery pointed at this machine. */
	public static ActivityController<MainActivity> start() {
		receiver();
		return launch();
	}

	/** As start, without the in-process stand-in: StartApp's way. */
	public static ActivityController<MainActivity> launch() {
		ContextApp app = app();
		// commit() writes at once, so MainActivity reads these values during setup().
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("discovery_address", "127.0.0.1")
				.putString("update_url", "http://127.0.0.1:8000/update.xml").commit();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/** Answers the device picker (request 10) with the stand-in and waits for the control socket. */
	public static void connect(Activity a) {
		ShadowActivity shadow = shadowOf(a);
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		Intent data = new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", 2012)
				.putExtra("deviceName", "TV Box").putExtra("speakerPort", 25123);
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, data);
		// Fails with an AssertionError if the socket is not there within 15 s.
		waitFor(() -> app().getSocket() != null, 15000);
	}

	/** Runs the main looper, its clock going with real time, until cond holds. */
	public static void waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Advances the looper's clock 20 ms and then really sleeps 20 ms, so delayed messages
			// fire at about real speed while network threads get time to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last idle runs what was posted for now when the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
