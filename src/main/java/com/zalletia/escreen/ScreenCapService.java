/*
 * Captures the screen in a loop, encodes each frame and sends the packets over UDP to the device
 * address held by the application, while a pen overlay and an ongoing notification stay on screen.
 * startCapture sets up the overlay, the notification, the Wi-Fi receiver, a new
 * ScreenSocketSender, the UDP socket and a CaptureThread. The thread takes one request from
 * requestQueue per frame. stopCapture, the thread's own exit and onDestroy undo this setup,
 * posting the finish message, the sender close and the overlay removal to the handler. Control
 * arrives through the ScreenCapController binder, onStartCommand and the stop broadcast.
 */
package com.zalletia.escreen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalletia.escreen.connection.ScreenSocketSender;
import com.zalletia.escreen.debug.CaptureController;
import com.zalletia.escreen.debug.FrameEncoder;
import com.zalletia.escreen.debug.FrameRequestListener;
import com.zalletia.escreen.debug.WifiStateReceiver;
import com.zalletia.eshare.ContextApp;
import com.eshare.donviewclient.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@SuppressLint("HandlerLeak")
public class ScreenCapService extends Service implements CaptureController,
        FrameRequestListener {
    /**
     * Static, so startCapture on any instance finds and replaces the sender, thread and socket
     * left by an earlier one.
     */
    private static ScreenSocketSender sender;
    private static CaptureThread captureThread;
    private static DatagramSocket udpSocket;
    /**
     * Extra rotation in degrees from the base_rotate setting, added to the display rotation in
     * updateRotation.
     */
    public static int baseRotate;

    /**
     * Volatile because the capture thread sets it on exit while binder and main-thread code read
     * it; startCapture opens a new socket and thread only while it is true.
     */
    private volatile boolean stopped = true;
    /**
     * Start time of the last capture pass, used by CaptureThread to keep passes at least 50 ms
     * apart.
     */
    private long lastCaptureTime;
    private int quality = 75;

    /**
     * Flags handed to the encoder with every frame; startCapture changes them only when ScreenCap
     * reports alternate mode.
     */
    public static int captureFlags;
    private int rotation;
    private FrameEncoder encoder = new FrameEncoder();

    /**
     * Scratch buffer of FrameEncoder.PACKET_SIZE bytes, handed to the encoder for each frame.
     */
    private byte[] packetBuffer = new byte[FrameEncoder.PACKET_SIZE];

    private InetAddress remoteAddress;

    /**
     * Pending frame requests, bounded at 10 in onCreate; each entry lets CaptureThread capture one
     * frame.
     */
    private BlockingQueue<Integer> requestQueue;
    private ContextApp app;
    private PenOverlay penOverlay;
    private final String storageDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    private WifiStateReceiver wifiReceiver;

    /**
     * Does nothing while no sender has been created.
     */
    private void sendFinishMessage() {
        if (sender != null) {
            sender.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
        }
    }

    /**
     * getOrientation gives the display rotation as 0 to 3 quarter turns, so 1 with baseRotate 90
     * gives 90 + 90 = 180. The sum is not wrapped: 3 with baseRotate 90 gives 360.
     */
    private void updateRotation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        rotation = 90 * display.getOrientation() + ScreenCapService.baseRotate;
    }

    /**
     * Synchronized on the service, the same lock CaptureThread takes on exit. The overlay,
     * notification, receiver and sender are set up on every call, but the socket, address and
     * thread only while capture is stopped. A call while running therefore keeps the current
     * thread and gives it a new sender.
     */
    private synchronized void startCapture() {
        ScreenCap.init();
        penOverlay = PenOverlay.getInstance(this);
        // Message 3 posts the notifications on the handler's thread.
        handler.sendEmptyMessage(3);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, intentFilter);
        if (ScreenCap.isAlternateMode()) {
            ScreenCapService.captureFlags = 520516;
        }
        // Queues a first request, so the new thread captures at once instead of waiting on an
        // empty queue.
        requestFrame(0);
        // Drops the finish messages and the sender close that a stop just before may have queued,
        // so they do not reach the new sender.
        handler.removeMessages(5);
        handler.removeMessages(0);
        if (sender != null) {
            sender.close();
        }
        sender = new ScreenSocketSender(this, app);

        if (this.stopped) {
            if (udpSocket != null) {
                udpSocket.disconnect();
                udpSocket.close();
                udpSocket = null;
            }
            try {
                // If the socket cannot be created, udpSocket stays null and each packet send fails
                // and is dropped in the packet listener's catch.
                udpSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            try {
                // On failure the previous remoteAddress is kept.
                remoteAddress = InetAddress.getByName(app.getDeviceIp());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            this.stopped = false;
            // The leftover thread is told to stop before it is replaced; once captureThread points
            // at the new one, the old thread's exit block returns early.
            if (captureThread != null) {
                captureThread.requestStop();
                captureThread.interrupt();
                captureThread = null;
            }
            captureThread = new CaptureThread();
            captureThread.start();
        }
    }

    @Override
    public void stopCapture() {
        this.stopped = true;

        if (captureThread != null) {
            captureThread.requestStop();
            captureThread.interrupt();
            captureThread = null;
        }

        // The socket may be null or already closed; any exception here is only logged.
        try {
            udpSocket.disconnect();
            udpSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler.sendEmptyMessageDelayed(5, 100);
        handler.sendEmptyMessageDelayed(5, 500);
        handler.sendEmptyMessageDelayed(5, 1000);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void requestFrame(int flags) {
        this.requestQueue.offer(flags);
    }

    /**
     * Created without a Looper, so it runs on the thread that constructs the service, which for a
     * Service is the main thread. Message 0 closes the sender and removes the overlay, 3 posts the
     * notifications, 4 cancels them, 5 sends the finish message, 6 may request a frame and 10
     * captures to a file.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    sendFinishMessage();
                    break;

                case 10:
                    ScreenCap.ECloudCapScreen2File(null);
                    break;

                case 4:

                    NotificationManager manager = (NotificationManager) ScreenCapService.this
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(R.string.escreen);
                    manager.cancel(R.string.fix_rotate);
                    break;

                case 0:
                    if (ScreenCapService.sender != null) {
                        ScreenCapService.sender.close();
                    }
                    if (penOverlay != null) {
                        penOverlay.removeViews();
                    }
                    break;

                case 6:
                    // Adds a request only to an empty queue, so repeated 6 messages leave at most
                    // one request waiting.
                    if (requestQueue.isEmpty()) {
                        requestFrame(0);
                    }
                    break;

                case 3: {
                    NotificationManager notificationManager = (NotificationManager) ScreenCapService.this
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // Tapping the notification broadcasts the stop action, which
                    // StopServiceBroadcastReceiver turns into stopService.
                    PendingIntent pendingIntent = PendingIntent
                            .getBroadcast(
                                    ScreenCapService.this
                                            .getApplicationContext(),
                                    100,
                                    new Intent(
                                            "com.zalletia.escreen.STOP_SCREENCAPSERVICE"),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new Notification.Builder(
                            ScreenCapService.this.getApplicationContext())
                            .setAutoCancel(true)
                            .setContentTitle(
                                    getString(R.string.escreen))
                            .setContentText(
                                    getString(R.string.notification))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.escreen_icon)
                            .setWhen(System.currentTimeMillis()).build();

                    // Assigning replaces every flag with FLAG_ONGOING_EVENT, so the auto-cancel
                    // flag set by the builder is dropped and the notification stays until message
                    // 4 cancels it.
                    notification.flags = Notification.FLAG_ONGOING_EVENT;

                    notificationManager.notify(R.string.escreen, notification);

                    SharedPreferences settings = getSharedPreferences(
                            "settings", Context.MODE_PRIVATE);
                    // The rotation hint is posted unless the no_show_rotate setting is true; it
                    // opens RotateActivity in a new task and uses its own id, which message 4 also
                    // cancels.
                    if (!settings.getBoolean("no_show_rotate", false)) {
                        Intent intent = new Intent(ScreenCapService.this,
                                RotateActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        PendingIntent fixRotatePendingIntent = PendingIntent
                                .getActivity(
                                        ScreenCapService.this
                                                .getApplicationContext(),
                                        100, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification fixRotateNotification = new Notification.Builder(
                                ScreenCapService.this.getApplicationContext())
                                .setAutoCancel(true)
                                .setContentTitle(
                                        getString(R.string.escreen))
                                .setContentText(
                                        getString(R.string.fix_rotate))
                                .setContentIntent(fixRotatePendingIntent)
                                .setSmallIcon(R.drawable.escreen_icon)
                                .setWhen(System.currentTimeMillis()).build();

                        notificationManager.notify(R.string.fix_rotate,
                                fixRotateNotification);
                    }

                    break;
                }
            }
        }
    };

    /**
     * Remote side of the service: start and stop call the same methods as internal code, and
     * isRunning reports the inverse of stopped.
     */
    private ScreenCapController.ScreenCapControllerStub binder = new ScreenCapController.ScreenCapControllerStub() {
        @Override
        public void setQuality(int quality) {
            ScreenCapService.this.quality = quality;
        }

        @Override
        public int getQuality() {
            return ScreenCapService.this.quality;
        }

        @Override
        public boolean isRunning() {
            return !ScreenCapService.this.stopped;
        }

        @Override
        public void start() {
            ScreenCapService.this.startCapture();
        }

        @Override
        public void stop() {
            ScreenCapService.this.stopCapture();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Cancels any notifications with these ids, loads baseRotate and prepares ScreenCap, the
     * queue, the Wi-Fi receiver and the packet listener. It then starts capture unless neither a
     * device IP nor a saved server IP is known. With only a saved server IP, it asks the
     * application to connect and then starts anyway.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.app = (ContextApp) getApplication();
        this.handler.sendEmptyMessage(4);
        this.stopped = true;
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        baseRotate = sharedPreferences.getInt("base_rotate", 0);
        ScreenCap.init();
        this.requestQueue = new ArrayBlockingQueue<>(10);

        this.wifiReceiver = new WifiStateReceiver(this);
        this.encoder.setPacketListener(new FrameEncoder.PacketListener() {
            @Override
            public void onPacket(byte[] packetData) {
                // Each encoder packet is sent whole, PACKET_SIZE bytes, to remoteAddress on a
                // fixed port. Send errors, including those from a closed or missing socket, are
                // dropped so the encoder carries on.
                DatagramPacket packet = new DatagramPacket(
                        packetData, FrameEncoder.PACKET_SIZE,
                        ScreenCapService.this.remoteAddress, 48689);
                try {
                    ScreenCapService.udpSocket.send(packet);
                } catch (Exception ex) {
                    return;
                }
            }
        });
        // Creates the eshare_image folder that CaptureThread saves into, but only while external
        // storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(storageDir + "/eshare_image");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        if (this.app.getDeviceIp() == null) {
            if (TextUtils.isEmpty(this.app.getSavedServerIp())) {
                return;
            }
            app.connectToServer();
        }
        startCapture();
    }

    @Override
    public void onDestroy() {
        this.stopped = true;

        if (captureThread != null) {
            captureThread.requestStop();
            captureThread.interrupt();
            captureThread = null;
        }

        if (udpSocket != null) {
            udpSocket.disconnect();
            udpSocket.close();
            udpSocket = null;
        }

        try {
            // unregisterReceiver throws when the receiver is not registered, for example after the
            // thread's exit block already removed it, so the error is ignored.
            unregisterReceiver(this.wifiReceiver);
        } catch (Exception e) {

        }

        sendFinishMessage();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Share screen again on a running service whose capture has stopped: start it through the
        // binder, as its client would.
        if (!binder.isRunning() && app.getDeviceIp() != null) {
            binder.start();
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * Consumer of requestQueue; stopRequested is volatile because requestStop is called from other
     * threads.
     */
    class CaptureThread extends Thread {
        volatile boolean stopRequested;

        CaptureThread() {
        }

        void requestStop() {
            this.stopRequested = true;
        }

        @Override
        public void run() {
            long frameIndex = 0L;
            do {
                // Each requestStop call here is followed by interrupt. A thread blocked in take
                // therefore leaves through the catch, while one interrupted during the sleep
                // captures one last frame and exits at this check on the next pass.
                if (stopRequested)
                    break;
                try {
                    ScreenCapService.this.requestQueue.take();
                } catch (InterruptedException interruptedException) {
                    ScreenCapService.this.handler.sendEmptyMessage(4);
                    break;
                }
                // Keep at least 50 ms between two captures
                long sleepTime = 50L - (System.currentTimeMillis() - lastCaptureTime);
                // The time is stored before sleeping: if the last pass began 20 ms ago, the thread
                // sleeps 30 ms, and the next gap is measured from before that sleep.
                ScreenCapService.this.lastCaptureTime = System
                        .currentTimeMillis();
                if (sleepTime > 0L) {
                    System.out.println("will sleep:" + sleepTime);
                    try {
                        sleep(sleepTime);
                    } catch (InterruptedException interruptedException) {
                    }
                }
                updateRotation();
                // A null frame is skipped by the encoder step below but still advances frameIndex.
                byte[] frame = ScreenCap.ECloudCapScreen(0, 0,
                        quality);

                // A save request is served with the next captured frame. The bytes go to a
                // timestamped .jpg under eshare_image, and the path is shown in a toast posted to
                // the main looper, since the capture thread has no Looper.
                if (penOverlay != null && penOverlay.getSaveRequested()) {
                    penOverlay.setSaveRequested(false);
                    try {
                        final String path = storageDir + "/eshare_image/screencap-" + System.currentTimeMillis() + ".jpg";
                        FileOutputStream fos = new FileOutputStream(path);
                        try {
                            fos.write(frame);
                        } finally {
                            fos.close();
                        }
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), path, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                long timestamp = System.currentTimeMillis();
                if (frame != null)
                    ScreenCapService.this.encoder.encode(
                            ScreenCapService.captureFlags, timestamp, frameIndex,
                            ScreenCapService.this.rotation,
                            ScreenCapService.this.packetBuffer, frame);

                frameIndex += 1L;
            } while (true);
            // Reached on any loop exit. Unless a start has already replaced this thread, it marks
            // the service stopped and releases what startCapture set up; startCapture holds the
            // same lock, so a start cannot run halfway through either.
            synchronized (ScreenCapService.this) {
                if (captureThread != null && captureThread != this) {
                    return;
                }
                ScreenCapService.this.stopped = true;
                try {
                    ScreenCapService.this
                            .unregisterReceiver(ScreenCapService.this.wifiReceiver);
                } catch (Exception e) {
                }
                // The finish message is sent 400 ms later on the handler's thread, and message 4
                // clears the notifications.
                ScreenCapService.this.handler.sendEmptyMessageDelayed(5, 400L);
                ScreenCapService.this.handler.sendEmptyMessage(4);
                ScreenCap.ECloudEScreenDeinit();
            }
        }
    }
}
