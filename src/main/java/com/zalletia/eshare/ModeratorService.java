/*
 * Runs a background service that keeps a TCP session open to the device whose IP comes from
 * ContextApp and acts on the commands the device sends back. onStart posts message 0 to the
 * handler, which connects, handshakes and then posts message 1 every second to send a heartbeat
 * and read the reply. Any non-empty reply is split into command lines by dispatchCommand, which
 * can toggle mirroring, switch server, update the device name or end the session. exitConnect and
 * reconnectByIp both end the session the same way: they set stopped, cancel pending messages, stop
 * the service and stop mirroring. onDestroy then closes the socket.
 */
package com.zalletia.eshare;

import android.annotation.SuppressLint;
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

import com.zalletia.eshare.tvremote.RemoteMainActivity;
import com.eshare.donviewclient.R;
import com.eshare.mirror.AndroidMirrorScreenCaptureService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

	public class ModeratorService extends Service
	{
	    private ContextApp appContext;
	    /**
	     * Holds the only connection; connectSocket replaces it and onDestroy closes it, while
	     * exitConnect leaves it open.
	     */
	    private Socket heartbeatSocket;
	    /**
	     * Starts true and is only cleared by onStart; while it is true, a heartbeat tick does not
	     * schedule the next tick.
	     */
	    private boolean stopped = true;
	    /**
	     * Counts ticks in a row with an empty reply; timeouts, re-handshake ticks and the first
	     * tick all count as misses.
	     */
	    private int missedHeartbeats = 0;
	    /**
	     * Zero means "no heartbeat sent yet in this session"; exitConnect and a successful
	     * handshake reset it to zero.
	     */
	    private long lastHeartbeatTime = 0L;
	    private Handler heartbeatHandler = new Handler()
	    {
	      @Override
	      public void handleMessage(Message msg)
	      {
	        // Message 0 connects and handshakes once; message 1 is one heartbeat tick that
	        // schedules the next while the session is live.
	        switch (msg.what)
	        {
	        case 0:
	          if (connectSocket() && handshake(getSocket())) {
	            sendEmptyMessageDelayed(1, 1000L);
	            // Reset after the handshake so the first tick only records the time rather than
	            // sending.
	            lastHeartbeatTime = 0;
	            return;
	          }
	          onConnectLost();
	          break;
	        case 1:
	          Log.e("ModeratorService", "handler Heartbeat!");
	          if (appContext == null || getSocket() == null) {
	            break;
	          }
	          String reply = "";
	          try
	          {
	            // Trace: the first tick only stores the time and counts as a miss (1). Ticks that
	            // arrive within 4 s of the previous one send a heartbeat. If the handler is
	            // delayed by more than 4 s, the tick sends a new handshake instead, and that tick
	            // also counts as a miss because reply stays empty.
	            if (lastHeartbeatTime == 0) {
	              // 首次只记录时间
	              lastHeartbeatTime = System.currentTimeMillis();
	            } else if (System.currentTimeMillis() - lastHeartbeatTime > 4 * 1000) {
	              // 间隔超过4秒，重新握手
	              handshake(getSocket());
	              lastHeartbeatTime = System.currentTimeMillis();
	            } else {
	              reply = sendHeartbeat(getSocket());
	              lastHeartbeatTime = System.currentTimeMillis();
	            }
	          }
	          catch (SocketTimeoutException e)
	          {
	            // A read timeout leaves reply empty, so it only adds a miss; the session
	            // continues.
	            e.printStackTrace();
	          }
	          catch (Exception e)
	          {
	            e.printStackTrace();
	            // Any other I/O failure ends the session; stopped is now true, so the block below
	            // does not reschedule.
	            exitConnect();
	          }

	          if (TextUtils.isEmpty(reply))
	          {
	            missedHeartbeats = missedHeartbeats + 1;
	          }
	          else
	          {
	            missedHeartbeats = 0;
	            dispatchCommand(reply);
	          }
	          // With 1 s ticks, about 11 empty replies in a row end the session.
	          if (missedHeartbeats > 10) {
	            removeMessages(1);
	            exitConnect();
	          } else if (!stopped) {
	            Log.e("ModeratorService", "handler sendEmptyMessageDelayed Int_Heartbeat!");
	            // Removed before posting so that only one pending tick ever exists.
	            removeMessages(1);
	            sendEmptyMessageDelayed(1, 1000L);
	          }
	          break;
	        default:
	          break;
	        }
	      }
	    };

	    /**
	     * Returns the id when a channel was registered (API 26+), otherwise an empty string.
	     * IMPORTANCE_NONE keeps the channel silent.
	     */
	    public static String createChannel(String channelId, String channelName, Context context)
	    {
	      if (Build.VERSION.SDK_INT >= 26)
	      {
	        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
	        channel.setLightColor(Color.BLUE);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        if (notificationManager != null)
	          notificationManager.createNotificationChannel(channel);
	        return channelId;
	      }
	      return "";
	    }

	    private void setControlState(boolean enabled)
	    {
	    	if (MainActivity.getInstance() != null)
	    	{
	    		MainActivity.getInstance().setRemoteEnabled(enabled);
	    	}
	    }
	    
	    
	    /**
	     * Sends the "/Connected" request with the client name and reads up to 1024 bytes. It
	     * succeeds only if that single read contains "success". If the stream has ended, read
	     * returns -1 and the String constructor throws, which is caught and reported as false.
	     */
	    private boolean handshake(Socket socket)
	    {
	        if (socket == null) {
	            return false;
	        }
	        try
	        {
	            String cmd = "/Connected\r\n" + appContext.getClientName() + "\r\n" + "2" + "\r\n\r\n";
	            socket.getOutputStream().write(cmd.getBytes());
	            socket.getOutputStream().flush();

	            byte buf[]=new byte[1024];
	            int bytesRead =socket.getInputStream().read(buf);
	            // Only one read is made, so a reply split across TCP segments is judged on its
	            // first part.
	            if((new String(buf, 0, bytesRead)).contains("success"))
	            {
	           	 return true;
	            }
	            return false;
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
			   return false;
	        } 
	    }
	
	    /**
	     * Hands the new IP to FindDeviceActivity and then shuts this session down exactly as
	     * exitConnect does, but without sending the disconnect request.
	     */
	    private void reconnectByIp(String ip)
	    {
	      Intent intent = new Intent(this, FindDeviceActivity.class);
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      intent.putExtra("isConnectByIp", true);
	      intent.putExtra("connect_ip", ip);
	      startActivity(intent);
	      stopped = true;
	      stopSelf();
	      this.heartbeatHandler.removeMessages(0);
	      this.heartbeatHandler.removeMessages(1);
	      stopMirror();
	      if (Build.VERSION.SDK_INT >= 21)
	    	  stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
	    }
	    
	    /**
	     * Failures are only logged, so exitConnect always goes on to stop the service.
	     */
	    private void sendDisconnect(Socket socket)
	    {
	      try
	      {
	        String request = "/disConnected\r\n" + this.appContext.getClientName() + "\r\n" + "\r\n";
	        socket.getOutputStream().write(request.getBytes());
	        socket.getOutputStream().flush();
	        return;
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }

	    /**
	     * A socket read timeout surfaces here as SocketTimeoutException, which the handler treats
	     * as a missed beat. The reply is whatever a single read returns, up to 1024 bytes.
	     */
	    private String sendHeartbeat(Socket socket)
	      throws IOException
	    {
	      String request = "/HeartBeat\r\n" + this.appContext.getClientName() + "\r\n" + "\r\n";
	      socket.getOutputStream().write(request.getBytes());
	      socket.getOutputStream().flush();
	      Log.i("com.eshare.businessclient", "HeartBeat");

	      byte[] buffer = new byte[1024];
	      return new String(buffer, 0, socket.getInputStream().read(buffer));
	    }
	    
	    /**
	     * Splits "k=v&k2=v2" on '&' and URL-decodes each side of the first '=', keeping insertion
	     * order; a later duplicate key overwrites the earlier value. A pair with no '=' makes
	     * substring throw.
	     */
	    public static Map<String, String> parseParams(String paramsText)
	    	      throws UnsupportedEncodingException
	    	    {
	    	      LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	    	      String[] pairs = paramsText.split("&");
	    	      int count = pairs.length;
	    	      for (int i = 0; i < count; i++)
	    	      {
	    	        String pair = pairs[i];
	    	        int separatorIndex = pair.indexOf("=");
	    	        params.put(URLDecoder.decode(pair.substring(0, separatorIndex), "UTF-8"), URLDecoder.decode(pair.substring(separatorIndex + 1), "UTF-8"));
	    	      }
	    	      return params;
	    	    }
	    /**
	     * The whole command line is parsed, so "server_name=Room%201" yields key server_name and
	     * value "Room 1". An empty value is ignored.
	     */
	    private void handleServerName(String paramsText)
	    {
	    	try
	    	{
		        Map<String, String> params = parseParams(paramsText);
				String serverName = params.get("server_name");
				if (!TextUtils.isEmpty(serverName))
				{
					MainActivity.getInstance().setDeviceName(serverName);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
	    }	    
	    private void startForegroundNotification() {
				// On API 26+ the service is promoted to foreground with a channel notification. On
				// API 16–25 it only posts an ordinary notification and stays a background service.
				if (Build.VERSION.SDK_INT >= 26) {
					try {
						String channelId = "Donview_channelId";
						String channelName = "Donview Channel Id";
						String notificationChannelId = createChannel(channelId, channelName, getApplicationContext());   //构造前台服务通知
						Intent notificationIntent = new Intent(this, MainActivity.class);
						PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplication(), 0, notificationIntent, 0);
						Notification notification = new Notification.Builder(this.getApplication(), notificationChannelId)
							.setAutoCancel(true)
							.setSmallIcon(R.drawable.icon_cast_notification_small)
							.setTicker(this.getString(R.string.notification_server_run))
							.setContentTitle(this.getString(R.string.notification_server_run))
							.setContentText(this.getString(R.string.notification_server_run))
							.setWhen(System.currentTimeMillis())
							.setContentIntent(pendingIntent)
							.build();
						this.startForeground(0x2001, notification);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (Build.VERSION.SDK_INT >= 16) {     //构造普通通知
					try {
						NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE); 
						   Notification notification = new Notification.Builder(this.getApplicationContext())
							.setSmallIcon(R.drawable.icon)
						   	.setContentTitle(this.getString(R.string.notification_server_run))
							.setContentText(this.getString(R.string.notification_server_run))
							.build(); 
						   notificationManager.notify(10086, notification);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
	    private void startMirror()
	    {
	    	// Mirroring can only start if RemoteMainActivity is live; otherwise the command is
	    	// dropped.
	    	if (Build.VERSION.SDK_INT >= 21 && RemoteMainActivity.getInstance() != null)
				RemoteMainActivity.getInstance().startMirror();
	    }
	    
	    private void stopMirror()
	    {
				// Broadcasts rather than calling the capture service directly, so any receiver for
				// that action can stop.
				if (Build.VERSION.SDK_INT >= 21)
					sendBroadcast(new Intent("com.eshare.mirror.stopmirror"));
	    }
	    
	    @SuppressLint("DefaultLocale")
		protected void dispatchCommand(String result)
	      {
	    	Log.e("ZDH","result:"+result);
	        // Each CRLF-separated line is one command, matched case-insensitively by prefix;
	        // several commands in one reply run in order.
	        String[] lines = result.split("\r\n");
	        int count = lines.length;
	        int index = 0;
	        for (;;)
	        {
	          if (index >= count)
	            return;
	          String command = lines[index];
						if (!TextUtils.isEmpty(command)) {
							if (command.toLowerCase().startsWith("disconnect")) {
								exitConnect();
							} else if (command.toLowerCase().startsWith("startmirror")) {
								startMirror();
							} else if (command.toLowerCase().startsWith("stopmirror")) {
								stopMirror();
							} else if (command.toLowerCase().startsWith("change_connect_server")) {
								String parts[] = command.split("=");
								if (parts.length > 1)
									reconnectByIp(parts[1]);
							}else if (command.toLowerCase().startsWith("controlstate")) {
								String parts[] = command.split("=");
								if (parts.length > 1)
								{
									// Any value containing "true" enables remote control; every
									// other value, including "True", disables it.
									if (parts[1].contains("true"))
									{
										setControlState(true);
									}else{
										setControlState(false);
									}
								}
							}else if (command.toLowerCase().startsWith("server_name")) {
								handleServerName(command);
							}
	            }
	          index += 1;
	        }
	      }

	    /**
	     * Returns false without touching the socket when there is no app context or no IP.
	     * Otherwise the old socket is closed first, so only one connection exists. Both the
	     * connect and every later read wait at most 1000 ms.
	     */
	    public boolean connectSocket()
	    {
	      if ((this.appContext == null) || (TextUtils.isEmpty(this.appContext.getDeviceIp())))
	        return false;
		  closeSocket();
		  this.heartbeatSocket = new Socket();
	      try {
	        this.heartbeatSocket.connect(new InetSocketAddress(InetAddress.getByName(this.appContext.getDeviceIp()), 52040), 1000);
	        this.heartbeatSocket.setSoTimeout(1000);
	        return true;
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	      return  false;

	    }

	    private void closeSocket()
	    {
	      if (this.heartbeatSocket != null)
	      {
	        try
	        {
	          this.heartbeatSocket.close();
	        }
	        catch (IOException e)
	        {
	          e.printStackTrace();
	        }
	      }
	    }

	    protected void onConnectLost()
	    {
	      exitConnect();
	    }
	    protected void exitConnect()
	    {
	      Log.e("ModeratorService", "exitConnect");
	      // Cleared so a later session starts with the record-only tick.
	      lastHeartbeatTime=0;
	      sendDisconnect(getSocket());
	      Intent intent = new Intent(this, MainActivity.class);
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      intent.putExtra("isReconnect", false);
	      startActivity(intent);
	      // May be null if the activity has not been created yet; the Intent above still brings it
	      // up.
	      if (MainActivity.getInstance() != null)
	      {
	        MainActivity.getInstance().openFindDevice();
	      }
	      stopped = true;
	      stopSelf();
	      this.heartbeatHandler.removeMessages(0);
	      this.heartbeatHandler.removeMessages(1);
	      stopMirror();
	      if (Build.VERSION.SDK_INT >= 21)
	    	  stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
	    }

	    public Socket getSocket()
	    {
	      return  heartbeatSocket;
	    }

	    public IBinder onBind(Intent intent)
	    {
	      return null;
	    }

	    public void onCreate()
	    {
			  Log.e("ZDH", "ModeratorService create");
	      super.onCreate();
	      // Socket I/O runs in handleMessage on the thread that built the Handler, which is the
	      // service's main thread; permitAll stops StrictMode from flagging that network access.
	      if (Build.VERSION.SDK_INT > 9) {
	    	  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    	  StrictMode.setThreadPolicy(policy);
	      }
	      startForegroundNotification();
	    }
	    
	    public void onDestroy()
	    {
	    	 Log.e("ZDH","Moderator Destroy!");
	       stopped = true;
	       this.heartbeatHandler.removeMessages(0);
	       this.heartbeatHandler.removeMessages(1);
	       closeSocket();
	       super.onDestroy();
	    }

	    /**
	     * Each start resets the session: messages 0 and 1 are cleared and message 0 runs at once.
	     * stopped is cleared before that, so ticks reschedule themselves.
	     */
	    public void onStart(Intent intent, int startId)
	    {
	      super.onStart(intent, startId);
	      this.appContext = ((ContextApp)getApplication());
	      stopped = false;
		  Log.e("ZDH", "ModeratorService start");
	      this.heartbeatHandler.removeMessages(0);
	      this.heartbeatHandler.sendEmptyMessageDelayed(0, 0);
	    
	    }
	  }
