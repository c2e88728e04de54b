package com.zalletia.eshare;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
	    private Socket heartbeatSocket;
	    private boolean stopped = true;
	    private int missedHeartbeats = 0;
	    private long lastHeartbeatTime = 0L;
	    private Handler heartbeatHandler = new Handler()
	    {
	      @Override
	      public void handleMessage(Message paramAnonymousMessage)
	      {
	        switch (paramAnonymousMessage.what)
	        {
	        case 0:
	          if (connectSocket() && handshake(getSocket())) {
	            sendEmptyMessageDelayed(1, 1000L);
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
	          String str = "";
	          try
	          {
	            if (lastHeartbeatTime == 0) {
	              // 首次只记录时间
	              lastHeartbeatTime = System.currentTimeMillis();
	            } else if (System.currentTimeMillis() - lastHeartbeatTime > 4 * 1000) {
	              // 间隔超过4秒，重新握手
	              handshake(getSocket());
	              lastHeartbeatTime = System.currentTimeMillis();
	            } else {
	              str = sendHeartbeat(getSocket());
	              lastHeartbeatTime = System.currentTimeMillis();
	            }
	          }
	          catch (SocketTimeoutException localSocketTimeoutException)
	          {
	            localSocketTimeoutException.printStackTrace();
	          }
	          catch (Exception localException)
	          {
	            localException.printStackTrace();
	            exitConnect();
	          }

	          if (TextUtils.isEmpty(str))
	          {
	            missedHeartbeats = missedHeartbeats + 1;
	          }
	          else
	          {
	            missedHeartbeats = 0;
	            dispatchCommand(str);
	          }
	          if (missedHeartbeats > 10) {
	            removeMessages(1);
	            exitConnect();
	          } else if (!stopped) {
	            Log.e("ModeratorService", "handler sendEmptyMessageDelayed Int_Heartbeat!");
	            removeMessages(1);
	            sendEmptyMessageDelayed(1, 1000L);
	          }
	          break;
	        default:
	          break;
	        }
	      }
	    };

	    public static String createChannel(String paramString1, String paramString2, Context paramContext)
	    {
	      if (Build.VERSION.SDK_INT >= 26)
	      {
	        NotificationChannel localNotificationChannel = new NotificationChannel(paramString1, paramString2, 0);
	        localNotificationChannel.setLightColor(-16776961);
	        localNotificationChannel.setLockscreenVisibility(0);
	        NotificationManager localNotificationManager = (NotificationManager)paramContext.getSystemService("notification");
	        if (localNotificationManager != null)
	          localNotificationManager.createNotificationChannel(localNotificationChannel);
	        return paramString1;
	      }
	      return "";
	    }

	    private void setControlState(boolean paramBoolean)
	    {
	    	if (MainActivity.getInstance() != null)
	    	{
	    		MainActivity.getInstance().setRemoteEnabled(paramBoolean);
	    	}
	    }
	    
	    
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
	
	    private void reconnectByIp(String paramString)
	    {
	      Intent localIntent = new Intent(this, FindDeviceActivity.class);
	      localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      localIntent.putExtra("isConnectByIp", true);
	      localIntent.putExtra("connect_ip", paramString);
	      startActivity(localIntent);
	      stopped = true;
	      stopSelf();
	      this.heartbeatHandler.removeMessages(0);
	      this.heartbeatHandler.removeMessages(1);
	      stopMirror();
	      if (Build.VERSION.SDK_INT >= 21)
	    	  stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
	    }
	    
	    private void sendDisconnect(Socket paramSocket)
	    {
	      try
	      {
	        String str = "/disConnected\r\n" + this.appContext.getClientName() + "\r\n" + "\r\n";
	        paramSocket.getOutputStream().write(str.getBytes());
	        paramSocket.getOutputStream().flush();
	        return;
	      }
	      catch (Exception localException)
	      {
	        localException.printStackTrace();
	      }
	    }

	    private String sendHeartbeat(Socket paramSocket)
	      throws IOException
	    {
	      String str1 = "/HeartBeat\r\n" + this.appContext.getClientName() + "\r\n" + "\r\n";
	      paramSocket.getOutputStream().write(str1.getBytes());
	      paramSocket.getOutputStream().flush();
	      Log.i("com.eshare.businessclient", "HeartBeat");

	      byte[] arrayOfByte = new byte[1024];
	      String str2 = new String(arrayOfByte, 0, paramSocket.getInputStream().read(arrayOfByte));
	      return str2;
	    }
	    
	    public static Map<String, String> parseParams(String strParams)
	    	      throws UnsupportedEncodingException
	    	    {
	    	      LinkedHashMap localLinkedHashMap = new LinkedHashMap();
	    	      String[] arrayOfString = strParams.split("&");
	    	      int i = arrayOfString.length;
	    	      for (int j = 0; j < i; j++)
	    	      {
	    	        String str = arrayOfString[j];
	    	        int k = str.indexOf("=");
	    	        localLinkedHashMap.put(URLDecoder.decode(str.substring(0, k), "UTF-8"), URLDecoder.decode(str.substring(k + 1), "UTF-8"));
	    	      }
	    	      return localLinkedHashMap;
	    	    }
	    private void handleServerName(String strParams)
	    {
	    	try
	    	{
		        Map strParam = parseParams(strParams);
				String serverName = (String) strParam.get("server_name");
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
				if (Build.VERSION.SDK_INT >= 26) {
					try {
						String CHANNEL_ONE_ID = "Donview_channelId";
						String CHANNEL_ONE_NAME = "Donview Channel Id";
						String notifiID = this.createChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, getApplicationContext());   //构造前台服务通知
						Intent notificationIntent = new Intent(this, MainActivity.class);
						PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplication(), 0, notificationIntent, 0);
						Notification notification = new Notification.Builder(this.getApplication(), notifiID)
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
						NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE); 
						   Notification notify2 = new Notification.Builder(this.getApplicationContext())
							.setSmallIcon(R.drawable.icon)
						   	.setContentTitle(this.getString(R.string.notification_server_run))
							.setContentText(this.getString(R.string.notification_server_run))
							.build(); 
						   nm.notify(10086, notify2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
	    private void startMirror()
	    {
	    	if (Build.VERSION.SDK_INT >= 21 && RemoteMainActivity.getInstance() != null)
				RemoteMainActivity.getInstance().startMirror();
	    }
	    
	    private void stopMirror()
	    {
				if (Build.VERSION.SDK_INT >= 21)
					sendBroadcast(new Intent("com.eshare.mirror.stopmirror"));
	    }
	    
	    @SuppressLint("DefaultLocale")
		protected void dispatchCommand(String result)
	      {
	    	Log.e("ZDH","result:"+result);
	        String[] arrayOfString = result.split("\r\n");
	        int i = arrayOfString.length;
	        int j = 0;
	        for (;;)
	        {
	          if (j >= i)
	            return;
	          String commond = arrayOfString[j];
						if (!TextUtils.isEmpty(commond)) {
							if (commond.toLowerCase().startsWith("disconnect")) {
								exitConnect();
							} else if (commond.toLowerCase().startsWith("startmirror")) {
								startMirror();
							} else if (commond.toLowerCase().startsWith("stopmirror")) {
								stopMirror();
							} else if (commond.toLowerCase().startsWith("change_connect_server")) {
								String temp[] = commond.split("=");
								if (temp.length > 1)
									reconnectByIp(temp[1]);
							}else if (commond.toLowerCase().startsWith("controlstate")) {
								String temp[] = commond.split("=");
								if (temp.length > 1)
								{
									if (temp[1].contains("true"))
									{
										setControlState(true);
									}else{
										setControlState(false);
									}
								}
							}else if (commond.toLowerCase().startsWith("server_name")) {
								handleServerName(commond);
							}
	            }
	          j += 1;
	        }
	      }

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
	      catch (Exception localException)
	      {
	        localException.printStackTrace();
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
	        catch (IOException localIOException)
	        {
	          localIOException.printStackTrace();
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
	      lastHeartbeatTime=0;
	      sendDisconnect(getSocket());
	      Intent localIntent = new Intent(this, MainActivity.class);
	      localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      localIntent.putExtra("isReconnect", false);
	      startActivity(localIntent);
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

	    public IBinder onBind(Intent paramIntent)
	    {
	      return null;
	    }

	    public void onCreate()
	    {
			  Log.e("ZDH", "ModeratorService create");
	      super.onCreate();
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

	    public void onStart(Intent paramIntent, int paramInt)
	    {
	      super.onStart(paramIntent, paramInt);
	      this.appContext = ((ContextApp)getApplication());
	      stopped = false;
		  Log.e("ZDH", "ModeratorService start");
	      this.heartbeatHandler.removeMessages(0);
	      this.heartbeatHandler.sendEmptyMessageDelayed(0, 0);
	    
	    }
	  }
