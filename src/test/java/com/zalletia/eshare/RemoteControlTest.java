/*
 * Tests the key-and-mouse remote, the keyboard and the air mouse against the receiver, which logs
 * each message with the port it came in on. Tests open the remote from a connected MainActivity
 * and drive its views with touch and click events. The logged lines are compared in order through
 * sent, which keeps only control-port lines with chosen headers. The last test sends commands from
 * the receiver to port 12305 and checks that the air mouse screen reacts only while it lives.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.eshare.donviewclient.R;
import com.zalletia.eshare.tvremote.GestureEventDispatcher;
import com.zalletia.eshare.tvremote.KeyboardActivity;
import com.zalletia.eshare.tvremote.NewRemoteMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import receiver.Receiver;

/** The key-and-mouse remote, the keyboard, the air mouse and the receiver's commands. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
	private Receiver r;
	/**
	 * Set on each ACTION_DOWN by touch and reused for the moves and the up that follow, so they
	 * form one gesture.
	 */
	private long downTime;

	@Before
	public void setUp() {
		TestApp.reset();
		r = TestApp.receiver();
		r.reset();
	}

	@Test
	public void keyMouseEntryTouchPadKeysAndVolumeReachReceiver() throws Exception {
		NewRemoteMainActivity remote = openRemote();
		View pad = remote.findViewById(R.id.remote_touchpad);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
		// The two moves add up to 21 by 15: the first goes out as 20 15 and the second, only half
		// a pixel, as 1 0, so the dropped half pixel is not lost.
		touch(pad, MotionEvent.ACTION_MOVE, 30.5f, 25);
		touch(pad, MotionEvent.ACTION_MOVE, 31, 25);
		touch(pad, MotionEvent.ACTION_UP, 31, 25);
		// A down and up at once is a click; the next press, held for a second of looper time, is a
		// long press.
		touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
		touch(pad, MotionEvent.ACTION_UP, 50, 50);
		touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(pad, MotionEvent.ACTION_UP, 50, 50);
		remote.findViewById(R.id.remote_back).performClick();
		remote.findViewById(R.id.remote_home).performClick();
		remote.findViewById(R.id.remote_menu).performClick();
		// Waiting for the last key makes sure all three went out before the flag below is set.
		assertNotNull(r.waitFor("2012 KEYEVENT | 82", 5000));
		// While a screen reads a reply on the control socket, nothing is written.
		GestureEventDispatcher.receiving = true;
		remote.findViewById(R.id.remote_home).performClick();
		// Time for a home send to happen; the expected list holds only one KEYEVENT | 3.
		Thread.sleep(500);
		GestureEventDispatcher.receiving = false;
		SeekBar volume = remote.findViewById(R.id.remote_volume);
		volume.setProgress(30);
		// The volume goes out when tracking stops, not on setProgress, and is also kept in the
		// static volume.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);

		assertNotNull(r.waitFor("2012 VolumeControl | 30", 5000));
		assertEquals(30, NewRemoteMainActivity.volume);
		assertEquals(Arrays.asList("MouseControl | move 20 15", "MouseControl | move 1 0", "MouseControl | click",
				"MouseControl | longpress", "KEYEVENT | 4", "KEYEVENT | 3", "KEYEVENT | 82", "VolumeControl | 30"),
				sent("MouseControl", "KEYEVENT", "VolumeControl"));
	}

	@Test
	public void typingOnKeyboardReachesReceiver() throws Exception {
		NewRemoteMainActivity remote = openRemote();
		remote.findViewById(R.id.remote_keyboard).performClick();
		KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class,
				FileServerTest.started(remote, KeyboardActivity.class)).setup().get();
		// The keyboard screen registers itself in the static instance while open.
		assertSame(keyboard, KeyboardActivity.instance);
		EditText input = keyboard.findViewById(R.id.remote_input);
		input.append("hello");
		// Each change sends the whole text, so the two appends give "hello", then "hello tv".
		input.append(" tv");
		assertNotNull(r.waitFor("2012 InputText | hello tv", 5000));
		assertEquals(Arrays.asList("InputText | hello", "InputText | hello tv"), sent("InputText"));
	}

	@Test
	public void airMouseFromItsLauncherMovesCursorWithSensorsAndSendsButtons() throws Exception {
		// Sensors are added before the activity is built so it finds them when it registers.
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) TestApp.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(gyroscope);
		shadowOf(sensors).addSensor(accelerometer);

		// Opened from its own launcher entry it has no device yet, so it asks FindDeviceActivity
		// for one.
		AirMouseActivity air = Robolectric.buildActivity(AirMouseActivity.class, launcher(AirMouseActivity.class)).setup().get();
		try {
			ShadowActivity.IntentForResult picker = shadowOf(air).getNextStartedActivityForResult();
			assertEquals(FindDeviceActivity.class.getName(), picker.intent.getComponent().getClassName());
			// The chosen device is the receiver on the local address and control port 2012.
			shadowOf(air).receiveResult(picker.intent, Activity.RESULT_OK,
					new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", 2012));
			assertNotNull(r.waitFor("2012 AirMouse | start 0", 5000));

			// Until the gyroscope reports, the accelerometer's trimmed averages go out.
			for (int i = 0; i <= 4; i++) {
				Thread.sleep(5);
				// Five samples with x = 2i, y = i and z = 9.8 for i from 0 to 4.
				sensors(sensors, accelerometer, 2 * i, i, 9.8f);
			}
			assertNotNull(r.waitFor("2012 AirMouse | sensor -1.0 -0.5 -1", 5000));
			// A click there goes out once: later sensor sends carry no button
			View pad = air.findViewById(R.id.full_touchPad_mouse);
			// n marks where the lines caused by the tap begin.
			int n = sent("AirMouse").size();
			touch(pad, MotionEvent.ACTION_DOWN, 5, 5);
			touch(pad, MotionEvent.ACTION_UP, 5, 5);
			Thread.sleep(5);
			sensors(sensors, accelerometer, 30, 30, 9.8f);
			TestApp.waitFor(() -> sent("AirMouse").size() == n + 3, 5000);
			// Only the last field of each line is compared: 0, 1 and then -1.
			assertEquals(Arrays.asList("0", "1", "-1"), sent("AirMouse").subList(n, n + 3).stream()
					.map(l -> l.substring(l.lastIndexOf(' ') + 1)).collect(Collectors.toList()));
			Thread.sleep(20);
			sensors(sensors, gyroscope, 0.5f, 0, 0.5f);
			// Split on spaces, "2012 AirMouse | cursor x y b" puts x at index 4 and y at 5; this
			// first reading must stay short of 640 and 360.
			String[] cursor = r.waitFor("2012 AirMouse | cursor", 5000).split(" ");
			assertTrue(Float.parseFloat(cursor[4]) < 640 && Float.parseFloat(cursor[5]) < 360);
			sensors(sensors, accelerometer, 20, 20, 9.8f);

			touch(pad, MotionEvent.ACTION_DOWN, 5, 5);
			touch(pad, MotionEvent.ACTION_UP, 5, 5);
			// Calibrate returns the cursor to 640.0 360.0, which the next gyroscope send reports.
			touch(air.findViewById(R.id.calibrate), MotionEvent.ACTION_UP, 5, 5);
			Thread.sleep(20);
			sensors(sensors, gyroscope, 0.5f, 0, 0.5f);
			assertNotNull(r.waitFor("2012 AirMouse | cursor 640.0 360.0 -1", 5000));
			touch(air.findViewById(R.id.home), MotionEvent.ACTION_UP, 5, 5);
			touch(air.findViewById(R.id.back), MotionEvent.ACTION_UP, 5, 5);
			assertNotNull(r.waitFor("2012 KEYEVENT | 4", 5000));
			List<String> sent = sent("AirMouse", "KEYEVENT");
			String at = "AirMouse | cursor " + cursor[4] + " " + cursor[5];
			// From the first cursor reading on: the tap at that same position as 0 then 1, the
			// calibrated cursor, then home and back.
			assertEquals(Arrays.asList(at + " -1", at + " 0", at + " 1", "AirMouse | cursor 640.0 360.0 -1",
					"KEYEVENT | 3", "KEYEVENT | 4"), sent.subList(sent.indexOf(at + " -1"), sent.size()));

			touch(air.findViewById(R.id.keyboard), MotionEvent.ACTION_UP, 5, 5);
			assertNotNull(FileServerTest.started(air, KeyboardActivity.class));
		} finally {
			// Finished in finally so the activity ends even when an assertion fails.
			air.finish();
		}
	}

	@Test
	public void receiverCommand1536OpensKeyboardAndAnotherClosesIt() throws Exception {
		NewRemoteMainActivity remote = openRemote();
		remote.findViewById(R.id.remote_airmouse).performClick();
		// Turning the screen destroys it without finish; the new one listens on 12305 in its place
		AirMouseActivity air = Robolectric.buildActivity(AirMouseActivity.class,
				FileServerTest.started(remote, AirMouseActivity.class)).setup().recreate().get();
		try {
			// The receiver sends 1536 to port 12305 and logs whether the send went through.
			r.command("send12305 1536");
			assertNotNull(r.waitFor("12305 sent 1536", 5000));
			// A one-slot array lets the lambda hand back the intent it found.
			Intent[] open = new Intent[1];
			TestApp.waitFor(() -> (open[0] = FileServerTest.started(air, KeyboardActivity.class)) != null, 5000);
			KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, open[0]).setup().get();

			r.command("send12305 1537");
			TestApp.waitFor(keyboard::isFinishing, 5000);
			// Closing the keyboard clears the static instance.
			assertNull(KeyboardActivity.instance);
			// Once it is finished, nothing of it listens any more
			air.finish();
			r.command("send12305 1536");
			// With the screen finished nothing listens on the port, so the send fails.
			assertNotNull(r.waitFor("12305 failed 1536", 5000));
		} finally {
			air.finish();
		}
	}

	/** MainActivity, connected, through its key-and-mouse entry. */
	private NewRemoteMainActivity openRemote() throws Exception {
		MainActivity main = TestApp.<MainActivity>start().get();
		TestApp.connect(main);
		FileServerTest.pause(600);
		main.findViewById(R.id.layout_key_mouse).performClick();
		return Robolectric.buildActivity(NewRemoteMainActivity.class,
				FileServerTest.started(main, NewRemoteMainActivity.class)).setup().get();
	}

	/** The manifest's launcher entry for the activity. */
	private static Intent launcher(Class<?> type) {
		// Looks up the package's launcher activities and returns an intent aimed at the one named,
		// failing if type has no launcher entry.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(TestApp.app().getPackageName());
		for (ResolveInfo ri : TestApp.app().getPackageManager().queryIntentActivities(main, 0)) {
			if (ri.activityInfo.name.equals(type.getName())) {
				return new Intent(main).setClassName(TestApp.app(), ri.activityInfo.name);
			}
		}
		throw new AssertionError("no launcher entry for " + type.getName());
	}

	/** What the stand-in printed for the control port's messages with these headers. */
	private List<String> sent(String... headers) {
		// A line such as "2012 KEYEVENT | 4" matches header KEYEVENT and is returned without its
		// five-character port prefix; the trailing space keeps a header from matching a longer
		// word.
		return r.lines().stream().filter(l -> Arrays.stream(headers).anyMatch(h -> l.startsWith("2012 " + h + " ")))
				.map(l -> l.substring(5)).collect(Collectors.toList());
	}

	private void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		v.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
	}

	private static void sensors(SensorManager sensors, Sensor sensor, float... values) {
		// The event is stamped with the current elapsed time and delivered to every listener
		// registered for the sensor.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}
}
