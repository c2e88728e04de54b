/*
 * Keeps a heartbeat with the chosen device while running as a foreground service. Starting it
 * schedules a connect on a main-thread handler. Once connected, the handler sends a request every
 * second over its own socket on port 8121 and counts empty replies. A failed connect, an I/O error
 * or more than six failures in a row stops the service, sends the user back to MainActivity to
 * find a device, and stops screen mirroring.
 */
package com.zalletia.eshare;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.eshare.donviewclient.R;
import com.eshare.mirror.AndroidMirrorScreenCaptureService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class AndroidMoniterService extends Service {
	private static final String TAG = "AndroidMoniterService";
	private Socket socket;
	/**
	 * False from onStart until disconnect or onDestroy; while it is true no new heartbeat is
	 * scheduled.
	 */
	private boolean stopped = true;
	/**
	 * 心跳连续失败次数
	 **/
	private int heartbeatFailures = 0;
	/**
	 * 0 means the next heartbeat only stamps the time; later ticks send the request.
	 */
	private long lastHeartbeatTime = 0;
	private ContextApp appContext;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("ZDH", "ModeratorService create");
		super.onCreate();
		if (Build.VERSION.SDK_INT > 9) {
			// The heartbeat handler does socket I/O on the main thread, which this policy permits.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}
		startForegroundNotification();
	}


	@Override
	public void onDestroy() {
		Log.e("ZDH", "Moderator Destroy!");
		stopped = true;
		heartbeatHandler.removeMessages(0);
		heartbeatHandler.removeMessages(1);
		closeSocket();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		appContext = (ContextApp) getApplication();
		stopped = false;
		Log.e("ZDH", "ModeratorService start");
		heartbeatHandler.removeMessages(0);
		// Message 0 connects and message 1 is the heartbeat; removing pending connects first keeps
		// a repeated start from queueing two.
		heartbeatHandler.sendEmptyMessageDelayed(0, 0);
	}

	/**
	 * Closes the previous socket and opens a new one on every call, with a 1 s timeout for connect
	 * and for reads. Returns false when there is no device IP or the connect fails.
	 */
	public boolean connectSocket() {
		if (appContext != null && !TextUtils.isEmpty(appContext.getDeviceIp())) {
			closeSocket();
			socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(InetAddress.getByName(appContext.getDeviceIp()), 8121), 1000);
				socket.setSoTimeout(1000);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}

	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String fetchPasswordConfig(Socket socket) throws IOException {
		String request = "GETPASSWORDCONFIG\r\n" + "eshare" + "\r\n\r\n";
		socket.getOutputStream().write(request.getBytes());
		socket.getOutputStream().flush();
		byte[] buffer = new byte[1024];
		int count = socket.getInputStream().read(buffer);
		// read returns -1 at end of stream, which makes this constructor throw, so a closed
		// connection reaches the heartbeat's general catch and disconnects; a slow reply throws
		// SocketTimeoutException instead.
		return new String(buffer, 0, count);

	}

	private Handler heartbeatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				if (connectSocket()) {
					// The first heartbeat comes one second after connecting.
					heartbeatHandler.sendEmptyMessageDelayed(1, 1000);
					lastHeartbeatTime = 0;
					return;
				}
				handleDisconnect();
				break;
			case 1:
				Log.e(TAG, "handler Heartbeat!");
				if (appContext != null && getSocket() != null) {
					String heartbeatTag = "";
					try {
						// The first tick after a connect sends nothing, so its empty tag counts as
						// one failure.
						if (lastHeartbeatTime == 0) {
							lastHeartbeatTime = System.currentTimeMillis();
						} else {
							heartbeatTag = fetchPasswordConfig(getSocket());
							lastHeartbeatTime = System.currentTimeMillis();
						}
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						disconnect();
					}

					if (TextUtils.isEmpty(heartbeatTag)) {
						heartbeatFailures++;
					} else {
						heartbeatFailures = 0;
					}

					// The seventh empty result in a row ends the connection; any non-empty reply
					// resets the count.
					if (heartbeatFailures > 6) {// 超过6次心跳没反应就退出login
						removeMessages(1);
						disconnect();
					} else {
						// After a disconnect from the catch above, stopped is true, so nothing is
						// rescheduled.
						if (!stopped) {
							Log.e(TAG, "handler sendEmptyMessageDelayed Int_Heartbeat!");
							removeMessages(1);
							sendEmptyMessageDelayed(1, 1000);// 每秒发送一次心跳
						}
					}

				}
			}
		}

	};

	protected void handleDisconnect() {
		disconnect();
	}

	protected void disconnect() {
		Log.e(TAG, "exitConnect");
		lastHeartbeatTime = 0;
		// NEW_TASK is required to start an activity from a service; CLEAR_TOP brings MainActivity
		// back with isReconnect false.
		Intent restartIntent = new Intent(this, MainActivity.class);
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		restartIntent.putExtra("isReconnect", false);
		startActivity(restartIntent);
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().openFindDevice();
		}
		stopped = true;
		stopSelf();
		// Queued messages are removed after stopSelf so that no further connect or heartbeat tick
		// runs.
		heartbeatHandler.removeMessages(0);
		heartbeatHandler.removeMessages(1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
		}
	}

	public Socket getSocket() {
		return socket;
	}

	private void startForegroundNotification() {
		// From Android O a channel is created and the service enters the foreground with id 8194;
		// from Jelly Bean up to O it only posts a notification with id 10010 and does not enter
		// the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				String id = createNotificationChannel("Donview_channelId_Android", "Donview Channel Id", getApplicationContext());
				Notification notification = null;
				Intent mainIntent = new Intent(this, MainActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this.getApplication(), 0, mainIntent, 0);
				Notification.Builder builder = new Notification.Builder(this.getApplication(), id).setAutoCancel(true).setSmallIcon(R.drawable.icon_cast_notification_small)
						.setTicker(getString(R.string.notification_server_run)).setContentTitle(getString(R.string.notification_server_run)).setContentText(getString(R.string.notification_server_run))
						.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent);
				notification = builder.build();
				startForeground(8194, notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.notification_server_run))
						.setContentText(getString(R.string.notification_server_run)).build();
				notificationManager.notify(10010, notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static String createNotificationChannel(String channelId, String channelName, Context context) {
		// Below O nothing is created and an empty string is returned; from O the channel has
		// IMPORTANCE_NONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.createNotificationChannel(channel);
			}
			return channelId;
		} else {
			return "";
		}
	}

}
