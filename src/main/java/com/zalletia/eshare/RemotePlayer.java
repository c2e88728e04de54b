package com.zalletia.eshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eshare.donviewclient.R;
import com.eshare.util.MsgPassService;
import com.zalletia.escreen.debug.Logger;

import common.ui.dialog.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives the remote player over the shared socket and shows its state. A background poller feeds
 * the UI through the handler, and the UI sends commands back.
 */
@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private SeekBar seekbar, volume;
	private ImageButton pre, next, mControl, mPause, mBack, quickrew, quickff,
			loopone, loop, random;
	private ListView mMusicList;
	private boolean isPlaying;

	private TextView mTitle, mTotalTime, mCurrentTime;
	private int currentIndex;
	private int duration, position, volumeMax, volumeLevel;
	private boolean seeking = false;
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

	private ContextApp app;
	PlaybackPoller pollThread;
	private FileAdapter adapter;
	private static final int PLAY_SEQ = 0;
	private static final int PLAY_LOOPED = 1;
	private static final int PLAY_RANDOM = 2;
	private int playMode = 1;// default 1, loop mode
	private boolean closeSocketOnExit;

	private long backPressTime = -1;
	/**
	 * The poller thread writes the playback fields, and this handler reads them on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Position codes from the remote: 0 or more is a normal update, -2 means the track
			// finished, -4 means go to the previous track, and -1 or -3 closes the player.
			case 0:
				// Controls the user is dragging are left alone, so a poll does not yank the thumb
				// away.
				if (position >= 0) {
					if (!volume.isPressed()) {
						volume.setMax(volumeMax);
						volume.setProgress(volumeLevel);
					}
					if (!seekbar.isPressed()) {
						// While a seek is pending, the old polled position would snap the thumb
						// back.
						if (!seeking)
							seekbar.setProgress(position);
						seekbar.setMax(duration);
						mCurrentTime.setText(formatTime(position));
						mTotalTime.setText(formatTime(duration));
					}
					// A video has no playlist: its title stays the one onCreate set, and -2 and -4
					// are ignored.
					if (adapter != null) {
						File f = (File) adapter.getItem(currentIndex);
						mTitle.setText(f.getName());
					}
				} else if (position == -2 && adapter != null) {// finished
					stopPolling();
					if (playMode == PLAY_LOOPED || playMode == PLAY_SEQ) {
						playNext();
					} else if (playMode == PLAY_RANDOM) {
						Random r = new Random();
						currentIndex = r.nextInt(adapter.getCount());
						File f = (File) adapter.getItem(currentIndex);
						openFile(f);
						startPolling();
						adapter.notifyDataSetChanged();
					}
				} else if (position == -4 && adapter != null) {
					playPrevious();
				} else if (position == -3 || position == -1) {
					finish();
					if (backPressTime == -1)
						backPressTime = System.currentTimeMillis();
					if (System.currentTimeMillis() - backPressTime >= 3000)
						finish();
					return;
				}else{
					return;
				}
				backPressTime = -1;
				break;
			case 2:
				Log.e("msg", "isPlaying::" + isPlaying);
				if (isPlaying) {
					mControl.setVisibility(View.GONE);
					mPause.setVisibility(View.VISIBLE);
				} else {
					mControl.setVisibility(View.VISIBLE);
					mPause.setVisibility(View.GONE);
				}
				break;
			// Sent 2 s after a seek is released, so the remote has time to report the new
			// position.
			case 3:
				seeking = false;
				break;
			}
		}

	};

	private void openFile(File f) {
		duration =0;
		seeking = false;
		String path= f.getAbsolutePath();
		Logger.debug("audio open file++++++++");
		// Format: "Openfile\r\nOpen <encoded path> <mime>\r\n\r\n", sent through MsgPassService.
		sendCommand("Openfile\r\nOpen "+PathEncoder.encode(path)+" "+MimeTypes.getMimeType(path)+"\r\n\r\n");
	}

	private void sendControl(String control) {
		sendCommand("MediaControl\r\n"+control+" \r\n\r\n");
	}

	private void sendCommand(String msg) {
		Intent i = new Intent(this, MsgPassService.class);
		i.putExtra("command", msg);
		startService(i);
	}
	/**
	 * Cycles 0, 1, 2, then back to 0. From PLAY_RANDOM (2) it goes to 3, which wraps to PLAY_SEQ.
	 */
	private void changePlayType() {
		playMode++;
		if (playMode > PLAY_RANDOM) {
			playMode = PLAY_SEQ;
		}
		applyPlayMode(playMode);
	}

	private void seekTo(int i) {
        // Negative targets become 0. For example, rewinding at position 3000 sends seekTo 0.
        if (i < 0) i =0;
		sendCommand("MediaControl\r\nseekTo "+i+"\r\n\r\n");
	}

	private void bindViews() {
		mBack = (ImageButton) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mCurrentTime = (TextView) findViewById(R.id.time_current);
		mTotalTime = (TextView) findViewById(R.id.time);
		mPause = (ImageButton) findViewById(R.id.pause);
		mPause.setOnClickListener(this);
		mControl = (ImageButton) findViewById(R.id.play);
		mControl.setOnClickListener(this);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		quickrew = (ImageButton) findViewById(R.id.rew);
		quickrew.setOnClickListener(this);
		quickff = (ImageButton) findViewById(R.id.ffwd);
		quickff.setOnClickListener(this);
		pre = (ImageButton) findViewById(R.id.prev);
		pre.setOnClickListener(this);
		next = (ImageButton) findViewById(R.id.next);
		next.setOnClickListener(this);
		mMusicList = (ListView) findViewById(R.id.listmusic);
		loopone = (ImageButton) findViewById(R.id.music_loop_one);
		loopone.setOnClickListener(this);
		loop = (ImageButton) findViewById(R.id.music_loop);
		loop.setOnClickListener(this);
		random = (ImageButton) findViewById(R.id.music_random);
		random.setOnClickListener(this);
		mMusicList.setOnItemClickListener(this);
		volume = (SeekBar) findViewById(R.id.volumn_progress);
		volume.setProgress(0);
		seekbar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		seekbar.setProgress(0);

		applyPlayMode(playMode);
		handler.sendEmptyMessageDelayed(1, 1000);
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				setVolume(arg0.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			}
		});
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				seekTo(arg0.getProgress());
				sendControl("play");
				seeking = true;
				mControl.setVisibility(View.GONE);
				mPause.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(3, 2000);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				seeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				mCurrentTime.setText(formatTime(arg1));
			}
		});
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	private void setVolume(int volume) {
		// Writes straight to the shared socket instead of going through MsgPassService.
		if (app.getSocket() != null) {
			try {
				String get = "MediaControl\r\nsetVolume " + volume + "\r\n\r\n";
				app.getSocket().getOutputStream().write(get.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Example: 3725000 ms gives 01:02:05, and 65000 ms gives 01:05. mFormatBuilder is reused, so
	 * this is called only from the UI thread.
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		return (hours > 0 ? mFormatter.format("%02d:%02d:%02d", hours, minutes,
				seconds) : mFormatter.format("%02d:%02d", minutes, seconds))
				.toString();
	}

	private void playPrevious() {
		// PLAY_SEQ keeps the same index, so the current track plays again.
		if(playMode == PLAY_SEQ) {
			//do nothing
		}else if (playMode == PLAY_RANDOM) {
			Random r = new Random();
			// nextInt needs a positive count. An empty list throws here.
			currentIndex = r.nextInt(adapter.getCount());
		} else {
			currentIndex -=1;
			// Loop mode wraps from the first track to the last.
			if(currentIndex < 0) {
				currentIndex = adapter.getCount()-1;
			}
		}
		
		playIndex(currentIndex);
	}
	private void playNext() {
		if(playMode == PLAY_SEQ) {
			//do nothing
		}else if (playMode == PLAY_RANDOM) {
			Random r = new Random();
			currentIndex = r.nextInt(adapter.getCount());
		} else {
			// An index outside 0..count-1 is left unchanged.
			if(currentIndex == adapter.getCount()-1) {
				currentIndex = 0;
			}else if (currentIndex < adapter.getCount() -1 && currentIndex >= 0) {
				currentIndex += 1;
			}
			
		}
		playIndex(currentIndex);
		
	}
	private void applyPlayMode(int playType) {
		switch (playType) {
		case PLAY_SEQ:
			random.setImageResource(R.drawable.button_random_off);
			loop.setImageResource(R.drawable.button_single_on);
			DialogHelper.makeText(getApplicationContext(), getString(R.string.keep)).show();
			break;
		case PLAY_LOOPED:
			loop.setImageResource(R.drawable.button_order_on);
			DialogHelper.makeText(getApplicationContext(), getString(R.string.goon)).show();
			break;
		case PLAY_RANDOM:
			DialogHelper.makeText(getApplicationContext(), getString(R.string.random)).show();
			loop.setImageResource(R.drawable.button_order_off);
			random.setImageResource(R.drawable.button_random_on);
			break;
		}
	}
	private void stopPolling() {
		if (pollThread != null) {
			pollThread.stopPolling();
			pollThread = null;
		}
	}

	/**
	 * At most one poller runs at a time. A fresh Thread is created each time because a Thread
	 * cannot be started twice.
	 */
	private void startPolling() {
		stopPolling();
		pollThread = new PlaybackPoller();
		pollThread.startPolling();
	}
	
	/**
	 * Polls the remote once a second and parses the reply's integers in order: duration, position,
	 * volume, max volume, and an optional playing flag (1 means playing).
	 */
	private class PlaybackPoller extends Thread {
		private volatile boolean run = false;
		private List<String> ms = new ArrayList<String>();
		public void startPolling() {
			run = true;
			start();
		}
		public void stopPolling(){
			run =false;
			// interrupt wakes the sleep, so the loop sees run == false without waiting out the
			// second.
			this.interrupt();
		}

		@Override
		public void run() {
            // Discards replies still queued on the socket, so the next read belongs to this
            // poller's request.
            drainSocket();
			while (run) {
				try {
					sleep(1000);
					String result = getPlayingInfo();
					ms.clear();
					if (result != null) {
						Log.e("msg:", result);
						Logger.info("msg "+ result);
						Pattern p = Pattern.compile("-?\\d+");
						Matcher m = p.matcher(result);
						while (m.find()) {
							ms.add(m.group(0));
						}
						
						// For example, a reply holding 180000, 5000, 7, 15, 1 sets duration
						// 180000, position 5000, volume 7 of 15, and playing.
						if (ms != null && ms.size() >= 4) {
							duration = Integer.valueOf(ms.get(0));
							position = Integer.valueOf(ms.get(1));
							volumeLevel = Integer.valueOf(ms.get(2));
							volumeMax = Integer.valueOf(ms.get(3));
							if(ms.size() >= 5) {
								if(Integer.valueOf(ms.get(4)) == 1)
									isPlaying =true;
								else 
									isPlaying =false;
								handler.sendEmptyMessage(2);
							}
							handler.sendEmptyMessage(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Logger.info("update thread is exit");
		}
	}

	private int musicPosition =0;
	private boolean hasMedia = false;
	/**
	 * Reads until a read throws, normally the 500 ms timeout, or the stream ends. The timeout stays
	 * set, so later reads on this socket also give up after 500 ms.
	 */
	void drainSocket() {
  		if (app.getSocket() != null) {
  			byte[] data = new byte[1024];
  			try {
  				while(true) {
  					app.getSocket().setSoTimeout(500);
  					if (app.getSocket().getInputStream().read(data) == -1)
  						break;
  				}
			} catch (IOException e) {
				//now clean
			}
  		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lets socket writes and the sleep in finish() run on the UI thread.
		StrictMode.setThreadPolicy(
				new StrictMode.ThreadPolicy.Builder().permitAll().build());
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager w = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (w != null) {
			wifiLock = w.createWifiLock("remote player");
			// Keeps Wi-Fi awake while the remote is being controlled.
			wifiLock.acquire();
		}
		setContentView(R.layout.remoteplayer);
		app = (ContextApp) getApplication();
		File f = app.getStorageDir();
		closeSocketOnExit = getIntent().getBooleanExtra("needCloseSocket",
				false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		musicPosition = getIntent().getIntExtra("musicPosition", 0);
		Logger.info("music position is "+ musicPosition);
		mTitle = (TextView) findViewById(R.id.musictitle);
		if (f != null) {
			mTitle.setText(f.getName());
		}
		// Views must be bound before the playlist is set up, because applyPlayMode touches the
		// loop and random buttons.
		bindViews();
		if (f!=null&&MimeTypes.getMimeType(f.getName()).contains("audio")) {
			adapter = new FileAdapter(this);
			mMusicList.setAdapter(adapter);
			if (hasMedia) {
				mMusicList.setSelection(musicPosition);
			}
			// Falls back to 0 when the file is not in the list.
			currentIndex = adapter.indexOf(f);
		}

		// Video has no playlist, so the track and mode controls are hidden.
		if (f!=null&&MimeTypes.getMimeType(f.getName()).contains("video")) {
			pre.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
			loop.setVisibility(View.GONE);
			loopone.setVisibility(View.GONE);
			random.setVisibility(View.GONE);
			mMusicList.setVisibility(View.GONE);
		}
		Log.d("onCreate","oncreate");
	}

	@Override
	public void finish() {
		// wifiLock is null when there was no WifiManager, and finish() can run more than once.
		try{
			wifiLock.release();
		}catch(Exception ex){
			
		}
		// "finish" is sent twice, 200 ms apart.
		sendControl("finish");
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		sendControl("finish");
		super.finish();
		// Closes the shared socket only when the caller asked for it.
		if (closeSocketOnExit) {
			if (app.getSocket() != null) {
				try {
					app.getSocket().getInputStream().close();
					app.getSocket().getOutputStream().close();
					app.getSocket().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.pause:
			sendControl("pause");
			mControl.setVisibility(View.VISIBLE);
			mPause.setVisibility(View.GONE);
			break;
		case R.id.play:
			sendControl("play");
			mControl.setVisibility(View.GONE);
			mPause.setVisibility(View.VISIBLE);
			break;
		case R.id.music_loop:
		case R.id.music_loop_one:
		case R.id.music_random:
			changePlayType();
			break;
		case R.id.prev:
			playPrevious();
			break;
		case R.id.next:
			playNext();
			break;
		case R.id.rew:
			// Steps 5 s from the last polled position.
			seekTo(position - 5000);
			break;
		case R.id.ffwd:
			seekTo(position + 5000);
			break;
		}

	}

	/**
	 * currentIndex is set even when out of range, and polling restarts either way.
	 */
	public void playIndex(int index) {
		currentIndex = index;
		if(index< adapter.getCount()) {
			File f = (File) adapter.getItem(index);
			openFile(f);
			adapter.notifyDataSetChanged();
			mControl.setVisibility(View.GONE);
			mPause.setVisibility(View.VISIBLE);
			Logger.info("play file "+f.getName());
		}else{
			Log.e("eshare", "the song index is not right");
		}
		startPolling();
	}

	public String getPlayingInfo() {
		if (app.getSocket() != null) {
			try {
				String get = "MediaControl\r\ngetPlayingInfo \r\n\r\n";
				app.getSocket().getOutputStream().write(get.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] data = new byte[256];
				// One read of up to 256 bytes is taken as the whole reply. If len is -1, the
				// String constructor throws, and the method returns null.
				int len =app.getSocket().getInputStream().read(data);
				String reponse = new String(data,0,len);
				return reponse;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	public void sendKeyEvent(final int key) {
		sendCommand("KEYEVENT\r\n"+key+"\r\n\r\n");
	}

	@Override
	public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
							final int paramInt, long paramLong) {
		playIndex(paramInt);
	}

	/**
	 * List source: the shared playlist when hasMedia is set and the socket is kept, otherwise the
	 * audio files beside the storage file, otherwise that file alone.
	 */
	class FileAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<File> files = new ArrayList<File>();

		public FileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			File f =app.getStorageDir();
			if (f != null) {
				if(hasMedia && !closeSocketOnExit) {
					files.addAll(MainActivity.mediaPlaylist);
				}else if (f.getParentFile().listFiles() != null
						&& f.getParentFile().listFiles().length > 0) {

					for (File p : f.getParentFile().listFiles()) {
						if (MimeTypes.getMimeType(p.getAbsolutePath()).contains("audio")) {
							files.add(p);
						}
					}
				} else {
					files.add(f);
				}
			}
		}

		public int indexOf(File f) {
			if (f != null) {
				for (int index = 0; index < files.size(); index++) {
					if (f.equals(files.get(index)))
						return index;
				}
			}
			// Returns 0 when the file is not found or f is null.
			return 0;
		}

		public int getCount() {
			return files.size();
		}

		public Object getItem(int paramInt) {
			return files.get(paramInt);
		}

		public long getItemId(int paramInt) {
			return paramInt;
		}

		public View getView(int paramInt, View paramView,
				ViewGroup paramViewGroup) {
			String mime = "";
			int path_icon_resId = 0;
			ViewHolder holder;
			if (paramView == null) {
				paramView = mInflater.inflate(R.layout.play_item, paramViewGroup,
						false);
				holder = new ViewHolder();
				holder.iconView = (ImageView) paramView
						.findViewById(R.id.playicon);
				holder.nameView = (TextView) paramView.findViewById(R.id.playname);
				paramView.setTag(holder);
				holder.playing_icon= (ImageView) paramView.findViewById(R.id.playing_icon);
				paramView.setTag(holder);
			} else {
				holder = ((ViewHolder) paramView.getTag());
			}
			// Marks the row that is currently playing.
			if(currentIndex ==paramInt) {
				holder.playing_icon.setVisibility(View.VISIBLE);
			}else{
				holder.playing_icon.setVisibility(View.GONE);
			}
			String fileName = files.get(paramInt).getName().toLowerCase();
			mime =MimeTypes.getMimeType(fileName);
			// Files that are not audio get resource 0, so no icon is shown.
			if (mime.contains("audio")) {
				path_icon_resId = R.drawable.audio_x_generic;
			} 
			holder.nameView.setText(files.get(paramInt).getName());
			holder.iconView.setImageResource(path_icon_resId);
			holder.playing_icon.setId(R.id.playing_icon);
			return paramView;
		}

		class ViewHolder {
			TextView nameView;
			ImageView playing_icon;
			ImageView iconView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling runs only while the activity is in the foreground.
		stopPolling();
	}

	private WifiManager.WifiLock wifiLock;
	@Override
	protected void onResume() {
		super.onResume();
		startPolling();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go to the remote and are consumed, so the phone's own volume stays
		// unchanged.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
