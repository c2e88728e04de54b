/*
 * Drives a remote-control screen for a video playing on a receiver that is reached through the
 * app's shared socket. Button and key presses become text commands, which are passed as the
 * "command" extra to MsgPassService through startService. A background thread started in initViews
 * polls the same socket about once a second. It parses duration, position, play state and volume
 * into fields and posts numbered messages to the main-thread handler, which updates the seek bar,
 * time labels and play/pause buttons. finish() ends the poller through the volatile finished flag,
 * may tell the receiver to stop, releases the Wi-Fi lock and may close the socket.
 */
package com.zalletia.eshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.control.CastControlManager;
import com.zalletia.escreen.debug.Logger;
import com.eshare.donviewclient.R;
import com.eshare.util.ClickGuard;
import com.eshare.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPlayerActivity extends Activity implements OnClickListener
{
    private List<File> playlist = null;
    private TextView durationView, titleView, currentTimeView;
    private TextView playInBackgroundView;
    private LinearLayout backLayout;
    private ImageButton backButton;
    private ImageButton volUpButton, volDownButton;
    private ImageButton lastItemButton, nextItemButton;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
	private Thread updateThread;
	private WifiManager.WifiLock wifiLock;
	
    /**
     * Set by playPrevious and playNext. The poller then fetches the volume and clears this only
     * after the reply parses, so a failed fetch is retried on the next tick.
     */
    protected volatile boolean refreshPending; 
    private boolean progressUpdatesEnabled = true;
    private boolean playInBackground = false;
    private int duration, lastDuration, currentPosition, maxVolume, currentVolume;
    /**
     * Chosen once by the poller from getServerVersion: above 22 uses getVolumeInfo, otherwise
     * getVolume. It is volatile because it is written off the main thread.
     */
    private volatile boolean useVolumeQuery = true;
    private boolean onlineVideo = false;
    private Vibrator vibrator;
    /**
     * Loop condition of the poller thread; set by finish and onDestroy.
     */
    private volatile boolean finished;
    /**
     * Taken from the "needCloseSocket" intent extra; when true, finish closes the shared socket's
     * streams and the socket itself.
     */
    private boolean closeSocketOnExit;

    private StringBuilder formatBuilder;
    private Formatter formatter;
    private int playlistIndex;
	private ContextApp app;
	private boolean isPlaying;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// permitAll lets this thread do any blocking work without a StrictMode penalty, including
		// the socket close done in finish.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy); 
		super.onCreate(savedInstanceState);
		
		if (CastControlManager.getInstance()!=null)
		{
			// A stop from CastControlManager marks closedByService first, so finish skips the
			// "finish" command and the 200 ms wait.
			CastControlManager.getInstance().setStopListener(new CastControlManager.StopListener()
			{
				@Override
				public void onStop() 
				{
					closedByService = true;
					finish();
				}
			});
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) 
		{
			// Reference-counted, acquired once here and released once in finish, so the counts
			// balance.
			wifiLock = wifiManager.createWifiLock("remote player video");
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}
		vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		setContentView(R.layout.remoteplayer_video);
		app = (ContextApp) getApplication();
		File file = app.getStorageDir();
		closeSocketOnExit = getIntent().getBooleanExtra("needCloseSocket", false);
		titleView = (TextView) findViewById(R.id.videotitle);
        if (file != null) titleView.setText(file.getName());
        initViews();
        // indexOf gives -1 when the opened file is not in the list. playNext then moves to 0, and
        // playPrevious goes to -2 and wraps to size-1.
        playlist = MainActivity.mediaPlaylist;
        if (playlist != null) 
        {
            playlistIndex = playlist.indexOf(file);
        }
        // For online video the title comes from the "Title" extra, and the playlist is dropped so
        // previous/next return false without doing anything.
        onlineVideo = getIntent().getBooleanExtra("online_video", false);
		if(onlineVideo)
		{
			titleView.setText(getIntent().getStringExtra("Title"));
			playlist = null;
		}
	}
		
	private void openFile(File file) 
	{
        // Reset so the handler's duration > 0 check keeps the old seek bar max until the new file
        // reports a real duration.
        duration = 0;
        handler.sendEmptyMessage(1);
        String path = file.getAbsolutePath();
        String mimeType = MimeTypes.getMimeType(path);
		// The path is encoded by PathEncoder and followed by a space and the MIME type looked up
		// from the path, inside an "Openfile" block ended by a blank line.
		sendCommand("Openfile\r\nOpen " + PathEncoder.encode(path) + " " + mimeType + "\r\n\r\n");	
	}
	
	private void sendMediaCommand(String command)
	{
		// A space is appended before the line end, so "play" goes out as "MediaControl\r\nplay
		// \r\n\r\n".
		sendCommand("MediaControl\r\n"+command+" \r\n\r\n");
	}
	
	private void adjustVolume(boolean louder)
	{
		// Volume changes go out as key events rather than MediaControl commands.
		sendKeyEvent(louder ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
	}
	
	private void seekTo(int msec) 
	{
	    // msec is in the same units as the seek bar, whose max is the reported duration.
	    sendCommand("MediaControl\r\nseekTo "+msec+"\r\n\r\n");		
	}
	
	private void sendCommand(String command) 
	{
		Intent serviceIntent = new Intent(this, MsgPassService.class);
		serviceIntent.putExtra("command", command);
		startService(serviceIntent);
	}
	
	/**
	 * Example: 3725000 ms gives 1 h 2 min 5 s and prints "01:02:05", while 65000 prints "01:05".
	 * setLength(0) empties the shared builder so earlier text is not prepended. It is called only
	 * from the handler, on the main thread.
	 */
	private String formatTime(int timeMs) {
		int seconds = timeMs / 1000 % 60;
		int minutes = timeMs / 1000 / 60 % 60;
		int hours = timeMs / 1000 / 60 / 60;

		formatBuilder.setLength(0);

		String text = "";
		if (hours > 0)
			text = formatter.format("%02d:%02d:%02d", hours, minutes, seconds)
					.toString();
		else
			text = formatter.format("%02d:%02d", minutes, seconds).toString();

		return text;
	}

	
	/**
	 * Signed integers pulled from the latest playing-info reply, cleared every tick and touched
	 * only by the poller.
	 */
	private List<String> numbers = new ArrayList<String>();

	/**
	 * Sends "serverinfo" and does a single read of up to 1024 bytes, then looks for "version:N".
	 * It returns 23 when there is no socket, no match, or any exception. A read of -1 makes the
	 * String constructor throw, which also lands on 23.
	 */
	private int getServerVersion() {
		int version = 23;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] reply = new byte[1024];
				int n = app.getSocket().getInputStream().read(reply);
				String result = new String(reply, 0, n);
				Pattern pattern = Pattern.compile("version:(\\d+)");
				Matcher m = pattern.matcher(result);
				if (m.find()) {
					version = Integer.valueOf(m.group(1));
				}

			} catch (Exception e) {
				// ignore
			}
		}
		return version;
	}

	private void initViews()
	{
		pauseButton = (ImageButton) findViewById(R.id.ibutn_pause);
		pauseButton.setOnClickListener(this);
		
		playButton = (ImageButton) findViewById(R.id.ibutn_play);
		playButton.setOnClickListener(this);
		
		formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
		lastItemButton = (ImageButton) findViewById(R.id.ibutn_lastitem);
		lastItemButton.setOnClickListener(this);

		nextItemButton = (ImageButton) findViewById(R.id.ibutn_nextitem);
		nextItemButton.setOnClickListener(this);
		
		volUpButton = (ImageButton) findViewById(R.id.ibutn_volup);
		volUpButton.setOnClickListener(this);
		
		volDownButton = (ImageButton) findViewById(R.id.ibutn_voldown);
		volDownButton.setOnClickListener(this);
		
		backButton = (ImageButton) findViewById(R.id.video_back); 
		backButton.setOnClickListener(this);
		
		backLayout = (LinearLayout) findViewById(R.id.ll_videoback);
		backLayout.setOnClickListener(this);
		
		playInBackgroundView = (TextView) findViewById(R.id.playinbackground);
		playInBackgroundView.setOnClickListener(this);
		
		currentTimeView = (TextView) findViewById(R.id.tv_current);
		durationView = (TextView) findViewById(R.id.tv_max);

		seekBar = (SeekBar) findViewById(R.id.sb_duration);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			    progressUpdatesEnabled = false;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				seekTo(seekBar.getProgress());
			    progressUpdatesEnabled = true;	
				sendMediaCommand("play");
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			}
		});

		// The poller first drains stale bytes with a 500 ms timeout, asks for the server version,
		// then restores the earlier timeout. After that it loops until finished.
		updateThread = new Thread(new Runnable()
		{
			public void run() 
			{
	            int oldTimeout = 3000;
		        if (app.getSocket()!=null)
		        {
					try 
					{
						oldTimeout = app.getSocket().getSoTimeout();
						app.getSocket().setSoTimeout(500);
						// Draining first keeps leftover bytes from being read as the serverinfo
						// reply.
						drainSocket();
					} 
					catch (SocketException e) 
					{
						e.printStackTrace();
					}
		        }
		        // Runs after the drain and while the 500 ms timeout still holds, so a silent
		        // server yields the default version 23 within that time.
		        useVolumeQuery = getServerVersion()>22;
		        if (app.getSocket()!=null)
		        {
					try 
					{
						app.getSocket().setSoTimeout(oldTimeout);
					} 
					catch (SocketException e) 
					{
						e.printStackTrace();
					}
		        }

				while (!finished) 
				{
					try {

						Thread.sleep(950);
						String info = getPlayingInfo();
						numbers.clear();
						if (null != info) 
						{
							Logger.log("msg " + info);

							// The integers are used in order: the first is the duration, the
							// second the position, and the fifth the play flag. For example,
							// numbers 120000, 3000, 0, 0, 1 set duration 120000, position 3000 and
							// isPlaying true.
							Pattern p = Pattern.compile("-?\\d+");
							Matcher m = p.matcher(info);
							while (m.find()) {
								numbers.add(m.group(0));
							}
							if(numbers.size() >= 4) 
							{
								duration = Integer.valueOf(numbers.get(0));
								currentPosition = Integer.valueOf(numbers.get(1));
								handler.sendEmptyMessage(2);
								// No progress is posted while the user drags the seek bar, so the
								// thumb is not pulled back under the finger.
								if (progressUpdatesEnabled)handler.sendEmptyMessage(0);
								
								if(numbers.size() >= 5) 
								{
									int flag = Integer.valueOf(numbers.get(4));
									if(flag == 1)
									{
										isPlaying = true;
									}else {
										isPlaying = false;
									}
									handler.sendEmptyMessage(1001);
								}
							}							
						}
						//volume
						if (refreshPending && useVolumeQuery)
						{
							try
							{
								// The volume arrives as "current/max" after the prefix is
								// stripped. If it does not split and parse, the catch leaves
								// refreshPending set.
								String volumeInfo = getVolumeInfo();
				        		String[] parts=volumeInfo.split("/");
				        		currentVolume = Integer.valueOf(parts[0]);
				        		maxVolume = Integer.valueOf(parts[1]);
								handler.sendEmptyMessage(1);
			        			refreshPending = false;
							} catch (Exception e)
							{
							}
							
						}else if (refreshPending)
						{
							try
							{
		        				// For older servers, getVolume reads at most 10 bytes and expects
		        				// the bare "current/max" text.
		        				String volumeInfo=getVolume();
		        				String[] parts=volumeInfo.split("/");
		        				currentVolume = Integer.valueOf(parts[0]);
	        				maxVolume = Integer.valueOf(parts[1]);
							handler.sendEmptyMessage(1);
		        			refreshPending = false;
		        		} catch (Exception e)
						{
		        			
		        		}
						}
						}catch (InterruptedException e)
					{
						// The interrupt from finish lands here during the sleep. The loop then
						// stops because finish set finished before interrupting.
						e.printStackTrace();
					}
				}
			}
		});
		
		updateThread.start();
		
		// Requests a first duration refresh about one second after the views are built.
		handler.sendEmptyMessageDelayed(2, 1000);
	}
	
	/**
	 * Created as a field while the activity is constructed, so it runs on the main looper. Code 0
	 * is progress, 2 is duration, 1001 is play state, and 1 has no action here.
	 */
	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 1: // volume refresh
			
				break;
			
			case 1001: // play/pause state
				Log.e("msg", "isPlaying::"+isPlaying);	
				if (isPlaying)
				{
					playButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.VISIBLE);
				} else
				{
					playButton.setVisibility(View.VISIBLE);
					pauseButton.setVisibility(View.GONE);
				}
				break;
				
			case 2: // duration
				// duration > 0 prevents setting a zero max after openFile resets it.
				if (lastDuration != duration && duration > 0) 
				{
					seekBar.setMax(duration);
					durationView.setText(formatTime(duration));
				}
				break;
			case 0: // playback progress
				// Positive values move the seek bar, -4 changes nothing, and -1, -2 or -3 close
				// the screen.
				if (currentPosition > 0) 
				{
					seekBar.setProgress(currentPosition);
					currentTimeView.setText(formatTime(currentPosition));
				} else if (currentPosition == -4) 
				{
				} else if (currentPosition == -1 || currentPosition == -3
						|| currentPosition == -2) 
				{
					finish();
				}
			}
		}
	};
	
	/**
	 * Steps back with wraparound: with 3 items and index 0 it opens index 2. It returns false
	 * without touching the UI when there is no playlist.
	 */
	private boolean playPrevious() 
	{
		if (playlist == null || playlist.size() == 0)
			return false;
		playlistIndex--;
		if (playlistIndex < 0) 
		{
			playlistIndex = playlist.size() - 1;
		}
		
		File file = playlist.get(playlistIndex);
		openFile(file);
		titleView.setText(file.getName());
		currentTimeView.setText("00:00");
		durationView.setText("00:00");
		seekBar.setProgress(0);
		// Asks the poller to refresh the volume once for the new item.
		refreshPending = true;
		return true;
	}
	
	private boolean playNext() 
	{
		if (playlist == null || playlist.size() == 0)
			return false;
		playlistIndex++;
		if (playlistIndex >= playlist.size()) 
		{
			playlistIndex = 0;
		}
		
		File file = playlist.get(playlistIndex);
		openFile(file);
		titleView.setText(file.getName());
		currentTimeView.setText("00:00");
		durationView.setText("00:00");
		seekBar.setProgress(0);
		refreshPending = true;
		return true;
	}
	
    /**
     * Reads until end of stream or until a 500 ms read times out, so it returns about 500 ms after
     * the last byte arrives. It leaves the 500 ms timeout in place for the caller to restore.
     */
    void drainSocket()
    {
        if (app.getSocket() != null)
 		{
 			byte[] buf = new byte[1024];
 			try
 			{
 				while (true)
 				{
 					app.getSocket().setSoTimeout(500);
 					if (app.getSocket().getInputStream().read(buf) == -1) break;
 				}
 			} catch (IOException e)
 			{
 			}
 		}
    }
    

    public void sendKeyEvent(int keyCode)
    {	
            sendCommand("KEYEVENT\r\n"+keyCode+"\r\n\r\n");
    }

	/**
	 * A single reply may also carry CurrentPosition and MediaDuration, which are stored and posted
	 * to the handler as they are found. It returns "current/max" when the volume pattern matches,
	 * the whole reply when it does not, and "0/0" with no socket or when the read fails before
	 * assignment.
	 */
	public String getVolumeInfo() 
	{
		String volumeInfo = "0/0";
		if (app.getSocket() != null) 
		{
			try 
			{
				app.getSocket().getOutputStream().write("MediaControl\r\ngetCurrentVolume \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] reply = new byte[1024];
				int n = app.getSocket().getInputStream().read(reply);
				volumeInfo = new String(reply, 0, n);
	
				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(volumeInfo);
				if (m.find()) 
				{				
					currentPosition = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(0);
				}
				
				p = Pattern.compile("MediaDuration:(\\d+)");
				m = p.matcher(volumeInfo);
				if (m.find())
				{			
					duration = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(2);
				}
				
				p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				m = p.matcher(volumeInfo);
				if (m.find()) 
				{
					volumeInfo = m.group(0).replace("CurrentVolume:", "");
				}
	
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return volumeInfo;
	}
    

	/**
	 * Does a single read of up to 256 bytes; it returns null with no socket or on any exception.
	 */
	public String getPlayingInfo() 
	{
		if (app.getSocket() != null) {
			try {
				app.getSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetPlayingInfo \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] reply = new byte[256];
				int n = app.getSocket().getInputStream().read(reply);
				return new String(reply, 0, n);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}
    
	public String getVolume() 
	{
		if (app.getSocket() != null) {
			try {
				app.getSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetVolume \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] reply = new byte[10];
				int n = app.getSocket().getInputStream().read(reply);
				return new String(reply, 0, n);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return "0/0";
	}

	private boolean closedByService = false;
	
@Override	
public void finish()
{
	 // Set first so the poller stops at its next check, even if the interrupt below lands outside
	 // its sleep.
	 finished = true;
	if (CastControlManager.getInstance()!=null)
	{
		CastControlManager.getInstance().stopWatch();
	}
	if (!closedByService)
	{
		// In background mode no "finish" is sent, so the receiver keeps playing after this screen
		// closes.
		if (!playInBackground) sendMediaCommand("finish");
		try
		{
			TimeUnit.MILLISECONDS.sleep(200);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	if (updateThread!=null && updateThread.isAlive()) 
	{
		updateThread.interrupt();
	}
	super.finish();
	try {
		if (wifiLock!=null) wifiLock.release();
	} catch (Exception e) {
	}
	// Closes the streams before the socket, and only when the launching intent asked for it.
	if (closeSocketOnExit && app.getSocket()!=null)
	{
		try 
		{
			app.getSocket().getInputStream().close();
			app.getSocket().getOutputStream().close();
			app.getSocket().close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
}

@Override
public void onClick(View v) 
{
	// Clicks that ClickGuard judges too rapid are dropped entirely, with no vibration.
	if (ClickGuard.isRapidClick())
	{
		return;
	}
	switch (v.getId())
	{
	// Returns rather than breaking, so leaving the screen skips the vibration given to the other
	// buttons.
	case R.id.playinbackground:
		playInBackground = true;
		Log.e("devuser", "click playi background.........");
		finish();
		return;
	case R.id.ibutn_lastitem:
		playPrevious();
		break;
		
	case R.id.ibutn_nextitem:
		playNext();
		break;
		
	case R.id.ibutn_pause:
		sendMediaCommand("pause");
		playButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		break;
		
	case R.id.ibutn_play:
		sendMediaCommand("play");
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);
		break;
	
	case R.id.video_back:
	case R.id.ll_videoback:
		finish();
			
	return;
		
	case R.id.ibutn_voldown:
		adjustVolume(false);
		break;
	case R.id.ibutn_volup:
		adjustVolume(true);
		break;
	default:
		return;
	}
	vibrator.vibrate(100);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) 
{
	// The hardware volume keys are forwarded to the receiver and return true, so the phone's own
	// volume does not change.
	if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
	{
		sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
		return true;
	} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
	{
		sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);	
		return true;
	}else
	{
		return super.onKeyDown(keyCode, event);
	}
}

@Override
protected void onDestroy()
{
	// Destroyed without finish (a turn of the screen): this instance's poller ends too.
	finished = true;
	super.onDestroy();
}

}
