/*
 * Turns the phone into a remote pointer for a device reached through the application's shared
 * socket. Sensor events drive it: once any gyroscope event arrives, rotation rates move a local
 * cursor clamped to the device screen and cursor positions are sent; until then, smoothed
 * accelerometer values are sent. Touches on the pad add DOWN, MOVE and UP actions to those sends,
 * and the buttons send key codes. One factor from a seek bar, kept in preferences, sets both
 * sensitivity and send rate. It also listens on a local port for commands that open or close the
 * keyboard screen, and when launched from the launcher it first asks for a device and connects to
 * it.
 */
package com.zalletia.eshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.eshare.tvremote.GestureEventDispatcher;
import com.zalletia.eshare.tvremote.KeyboardActivity;
import com.zalletia.eshare.tvremote.NewRemoteMainActivity;
import com.eshare.donviewclient.R;

import net.socket.command.CommandPacket;
import net.socket.command.CommandParser;
import net.socket.command.CommandServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AirMouseActivity extends Activity implements SensorEventListener, View.OnTouchListener {

	private ImageView touchPad;
	private TextView tipText;
	private ImageButton homeButton;
	private ImageButton keyboardButton;
	private ImageButton backButton;
	private ImageButton calibrateButton;
	private ContextApp app;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor gyroscope;
	private SeekBar factorSeekBar;
	/**
	 * -1 marks that no accelerometer baseline has been taken; the first accelerometer event only
	 * records one.
	 */
	private float lastX = -1;
	private float lastY = -1;
	private int sampleIndex = 0;
	/**
	 * Ring buffers of the last ten accelerometer readings per axis, negated, written at
	 * sampleIndex and smoothed by trimmedAverage.
	 */
	private float xSamples[] = new float[10];
	private float ySamples[]=new float[10];
	private float zSamples[]=new float[10];
	/**
	 * Sensitivity from 0 to 1; the sensor code uses 1 - factor, so a higher value means smaller
	 * thresholds and bigger cursor steps.
	 */
	private float factor = 0.85f;

	private Vibrator vibrator;

	/**
	 * Set by the first gyroscope event and cleared only in initSensors; while true, accelerometer
	 * events are ignored and touches send cursor positions.
	 */
	boolean gyroActive = false;

	/**
	 * Volatile because touch handling writes it and sensor sends read it; -1 means there is no
	 * touch action to report.
	 */
	private volatile int touchAction = -1;

	private CommandServer keyboardListener;

	/**
	 * Time of the last sensor send in milliseconds, shared by both sensor paths to throttle sends.
	 */
	private long lastSendTime = -1l;

	GestureEventDispatcher remoteController = null;

	// 排序后去掉最大和最小各两个值再求平均
	private float trimmedAverage(float source[]) {
		// Sorts a copy so the ring buffer order kept by onSensorChanged is untouched. For ten
		// samples, indices 2 to 7 are summed and divided by 6, which drops the two lowest and two
		// highest values; the input needs at least five values.
		float[] clone = source.clone();
		Arrays.sort(clone);
		float sum = 0;
		for (int i = 2; i < source.length - 2; i++) {
			sum += clone[i];
		}
		return sum / (source.length - 4);
	}

	private void saveFactor(float f) {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		preferences.edit().putFloat("DELTA_ACCELEROMETER", f).apply();
	}

	@SuppressLint("DefaultLocale")
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.airmouse);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		app = (ContextApp) getApplication();

		remoteController = new GestureEventDispatcher(app);

		// Only a launch as the main entry opens the device finder; its result comes back in
		// onActivityResult under request code 20.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			Intent findDeviceIntent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
			findDeviceIntent.setClass(this, FindDeviceActivity.class);
			startActivityForResult(findDeviceIntent, 20);
		}

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		initSensors();

		touchPad = (ImageView) findViewById(R.id.full_touchPad_mouse);
		touchPad.setOnTouchListener(this);

		calibrateButton = (ImageButton) findViewById(R.id.calibrate);
		calibrateButton.setOnTouchListener(this);
		homeButton = (ImageButton) findViewById(R.id.home);
		homeButton.setOnTouchListener(this);
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnTouchListener(this);
		keyboardButton = (ImageButton) findViewById(R.id.keyboard);
		keyboardButton.setOnTouchListener(this);

		tipText = (TextView) findViewById(R.id.tiptext);
		// The stored factor sets both the label and the seek bar position, so 0.85 shows as
		// progress 85.
		factor = loadFactor();
		tipText.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), factor));

		factorSeekBar = (SeekBar) findViewById(R.id.seekfactor);// 用Seekbar调节移动灵敏度系数
		factorSeekBar.setProgress((int) (factor * 100));
		factorSeekBar.setThumb(null);
		factorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress maps straight to the factor, so 85 gives 0.85, and the value is saved
				// on every change.
				factor = progress * 1.0f / 100;
				tipText.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), factor));
				saveFactor(factor);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		SeekBar volumeSeekBar = (SeekBar) findViewById(R.id.vol_progresss);
		volumeSeekBar.setThumb(null);
		volumeSeekBar.setProgress(NewRemoteMainActivity.volume);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Volume is sent only when the user lets go of the bar, not on each step.
				remoteController.setVolume(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		// Asks the device for its screen size over the shared socket, off the UI thread. The reply
		// is split on CRLF, with width on the first line and height on the second; until it
		// arrives the cursor uses the 1280 by 720 defaults.
		final Thread getScreenResolution = new Thread() {

			@Override
			public void run() {
				try {
					Socket socket = app.getSocket();
					if (socket != null) {
						socket.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
						socket.getOutputStream().flush();
						byte[] infoBuffer = new byte[64];
						int read = socket.getInputStream().read(infoBuffer);

						if (read > 0) {
							String[] infos = new String(infoBuffer).split("\r\n");
							try {
								// An empty first line also matches isNumeric, but parseInt then
								// throws and the catch below drops the reply.
								if (isNumeric(infos[0])) {
									final int width = Integer.parseInt(infos[0]);
									final int height = Integer.parseInt(infos[1]);
									// The sensor events move the cursor on the UI thread, so the size
									// is handed to it there.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											screenWidth = width;
											screenHeight = height;
											updateCursorCenter();
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		getScreenResolution.start();

		startKeyboardListener();
		// Centers the cursor on the default size; the resolution reply centers it again on the
		// real size.
		updateCursorCenter();

	}

	private float loadFactor() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		return preferences.getFloat("DELTA_ACCELEROMETER", 0.85f);
	}

	protected void onPause() {
		// Both sensor streams stop and the device leaves air-mouse mode until onResume starts them
		// again.
		sensorManager.unregisterListener(this);
		remoteController.stopAirMouse(0);
		super.onPause();
	}

	protected void onResume() {
		if (accelerometer != null) {
			// Only sensors found by initSensors are registered, so a phone without a gyroscope
			// stays in accelerometer mode.
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
		}
		if (gyroscope != null) {
			sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
		}
		remoteController.startAirMouse(0);
		super.onResume();

	}

	private void initSensors() {

		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroActive = false;

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private float lastGyroX = 0;
	private float lastGyroY = 0;

	private float cursorX = 0;
	private float cursorY = 0;

	/**
	 * Cursor bounds in device pixels, replaced by the size read in onCreate.
	 */
	private float screenWidth = 1280, screenHeight = 720;

	/**
	 * Created on the UI thread, so runnables posted by the keyboard listener run there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onSensorChanged(SensorEvent event) {

		// With the default factor 0.85 this is 0.15, which serves as the gyroscope divisor, the
		// send interval and the accelerometer threshold.
		float usedFactor = 1 - factor;

		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

			// Rates are scaled by 30 and truncated, so jitter under 1/30 rad/s gives 0 and no
			// movement. Example: a z rate of 0.5 gives -15, and with usedFactor 0.15 the cursor
			// moves -15 / 15 = -1 pixel. The z axis drives X and the x axis drives Y.
			float nowX = -(int) (event.values[2] * 30);
			float nowY = -(int) (event.values[0] * 30);

			gyroActive = true;

			if (nowX != lastGyroX || nowY != lastGyroY) {
				// A factor of 1 or more would make the divisor zero or negative, so it is floored
				// to 0.01, a divisor of 1.
				if (usedFactor <= 0) {
					usedFactor = 0.01f;
				}
				lastGyroX = nowX;
				lastGyroY = nowY;
				cursorX += nowX / (usedFactor * 100);
				cursorY += nowY / (usedFactor * 100);

				if (cursorX > screenWidth) {
					cursorX = screenWidth;
				} else if (cursorX < 0) {
					cursorX = 0;
				}

				if (cursorY > screenHeight) {
					cursorY = screenHeight;
				} else if (cursorY < 0) {
					cursorY = 0;
				}
			}

			long currentTimeMillis = System.currentTimeMillis();
			// Sends at most once per usedFactor * 100 ms (15 ms by default), even when the cursor
			// did not move, so a pending touchAction still goes out.
			if (currentTimeMillis - lastSendTime > (usedFactor) * 100) {
				lastSendTime = currentTimeMillis;
				remoteController.sendCursorPosition(cursorX, cursorY, touchAction);
			}
			return;
		} else {
			if (gyroActive)
				return;
		}

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// The index moves before the write, so the first reading lands at index 1 and index 0 is
		// filled only after wrapping; slots not yet written stay 0 and count in the average.
		if (sampleIndex == 9)
			sampleIndex = 0;
		else
			sampleIndex++;

		xSamples[sampleIndex] = -x;
		ySamples[sampleIndex] = -y;
		zSamples[sampleIndex] = -z;

		boolean action = false;

		float nowX = -x;
		float nowY = -y;

		if (lastX != -1 && lastY != -1) {
			// An axis counts as moved only when it differs by more than usedFactor from its last
			// accepted value, 0.15 m/s² by default; only that axis's baseline is updated.
			if (Math.abs(nowX - lastX) > usedFactor) {
				lastX = nowX;
				action = true;
			}
			if (Math.abs(nowY - lastY) > usedFactor) {
				lastY = nowY;
				action = true;
			}
			if (action) {
				long currentTimeMillis = System.currentTimeMillis();
				// Limits sends to one per millisecond; the values sent are the trimmed averages,
				// not the current reading.
				if (currentTimeMillis - lastSendTime > 0) {
					lastSendTime = currentTimeMillis;
					if (remoteController != null) {
						remoteController.sendSensorValues(trimmedAverage(xSamples), trimmedAverage(ySamples), touchAction);
					}
				}
			}
		} else {
			lastX = nowX;
			lastY = nowY;
		}
	}

	void startKeyboardListener() {

		// Handling of each received packet is posted to the UI thread because it starts and
		// finishes activities.
		keyboardListener = new CommandServer(12305, "keyBoardListenerSocket");
		keyboardListener.setCommandListener(new CommandServer.CommandListener() {

			@Override
			public void onCommand(final CommandPacket cmd) {
				CommandParser parser = new CommandParser(cmd);
				final int command = parser.getCommandCode();
				handler.post(new Runnable() {

					@Override
					public void run() {
						// 1536: 打开键盘，其他命令关闭键盘
						if (command == 1536) {
							startActivityReorderToFront(KeyboardActivity.class);
						} else if (KeyboardActivity.instance != null) {
							KeyboardActivity.instance.finish();
							KeyboardActivity.instance = null;
						}
					}
				});
			}
		});
		keyboardListener.start();
	}

	protected void startActivityReorderToFront(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		// CLEAR_TOP reuses the keyboard activity when it is already in the stack and closes
		// activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	void updateCursorCenter() {
		cursorX = screenWidth / 2;
		cursorY = screenHeight / 2;
	}

	public boolean isNumeric(String str) {
		// The pattern allows zero digits, so an empty string counts as numeric.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.full_touchPad_mouse:
			// In gyroscope mode DOWN and UP are sent at once as cursor positions and touchAction
			// is reset to -1; any other action leaves MOVE to ride on the next throttled gyroscope
			// send.
			if (gyroActive) {
				touchAction = event.getAction();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					remoteController.sendCursorPosition(cursorX, cursorY, MotionEvent.ACTION_UP);
					touchAction = -1;
					vibrator.vibrate(100);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					remoteController.sendCursorPosition(cursorX, cursorY, MotionEvent.ACTION_DOWN);
					touchAction = -1;
				} else {
					touchAction = MotionEvent.ACTION_MOVE;
				}
				// Returning true keeps the pad receiving the later MOVE and UP events of the
				// gesture.
				return true;
			}

			// As in gyroscope mode, DOWN and UP go out at once and touchAction is reset to -1, so
			// later sensor sends do not repeat them.
			touchAction = event.getAction();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteController.sendSensorValues(trimmedAverage(xSamples), trimmedAverage(ySamples), MotionEvent.ACTION_UP);
				touchAction = -1;
				vibrator.vibrate(100);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				remoteController.sendSensorValues(trimmedAverage(xSamples), trimmedAverage(ySamples), MotionEvent.ACTION_DOWN);
				touchAction = -1;
			} else {
				touchAction = MotionEvent.ACTION_MOVE;
			}
			return true;

		case R.id.calibrate:
			// Calibration re-centers only the local cursor; the device sees the new position on
			// the next gyroscope send.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				updateCursorCenter();
				vibrator.vibrate(100);
				return false;
			}
			return false;

		case R.id.keyboard:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Intent keyboardActivityIntent = new Intent(this, KeyboardActivity.class);
				startActivity(keyboardActivityIntent);
			}
			// Buttons act only on UP; returning false passes every event on to the button's own
			// touch handling.
			return false;

		case R.id.back:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteController.sendKeyCode(KeyEvent.KEYCODE_BACK);
				vibrator.vibrate(100);
			}
			return false;

		case R.id.home:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteController.sendKeyCode(KeyEvent.KEYCODE_HOME);
				vibrator.vibrate(100);
			}
			return false;
		}
		return false;
	}

	public void finish() {
		// Air-mouse mode is stopped before and after a 100 ms pause, with the keyboard listener
		// closed in between; these sleeps block the UI thread.
		remoteController.stopAirMouse(0);
		if (keyboardListener != null) {
			keyboardListener.stop();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		remoteController.stopAirMouse(0);
		// Only a launcher start opened its own connection, so only then does it wait 500 ms more
		// and pass null to attachSocket and setStorageDir.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			app.attachSocket(null, null, 0);
			app.setStorageDir((File) null);
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 20 && resultCode == RESULT_OK) {
			// The finder returns the chosen device's address; a missing port defaults to 2012.
			final int devicePort = data.getIntExtra("devicePort", 2012);
			final String deviceIp = data.getStringExtra("deviceIp");
			// Each close has its own try so one failure does not keep the others from running.
			Socket old = app.getSocket();
			if (old != null) {
				try {
					old.getOutputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					old.getInputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					old.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(deviceIp)) {
				// Looking up the host and connecting are network work, so they run on their own thread.
				new Thread() {

					@Override
					public void run() {
						Socket realSocket;
						try {
							realSocket = new Socket();
							// Connect gives up after 3000 ms, and reads then time out after 6500
							// ms. On success the app holds the new socket and a fresh dispatcher
							// replaces remoteController; a timeout is dropped silently and the old
							// dispatcher stays.
							realSocket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 3000);
							realSocket.setSoTimeout(3000 * 2 + 500);
							app.attachSocket(realSocket, deviceIp, devicePort);
							remoteController = new GestureEventDispatcher(app);
							remoteController.startAirMouse(0);
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (SocketTimeoutException e) {
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		} else if (requestCode == 20 && resultCode == RESULT_CANCELED) {
			// Cancelling the finder ends the air mouse, since there is no device to control.
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Destroyed without finish (a turn of the screen): the recreated activity listens on 12305
		// again.
		if (keyboardListener != null) {
			keyboardListener.stop();
		}
		super.onDestroy();
	}

	public void onClickClose(View v) {
		// Goes through finish so its air-mouse stop, listener shutdown and socket release run.
		finish();
	}
}
