/*
 * Remote control for media that plays on another device: commands go out as CRLF-framed text,
 * either through MsgPassService or written straight to the app's shared socket. A PlaybackPoller
 * thread asks for playing info about once a second over that socket, pulls the integers out of the
 * reply into shared fields and posts messages to the handler, which updates the bars, times, title
 * and play/pause icons on the UI thread. Negative positions in a reply are signals: -2 ends the
 * track, -4 steps back, and -1 or -3 close the screen. For audio, a FileAdapter holds the playlist
 * and currentIndex picks the track; for video the playlist controls are hidden. Polling starts in
 * onResume and stops in onPause.
 */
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
 * HandlerLeak is suppressed for the anonymous Handler field below, which holds a reference to this
 * activity.
 */
@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private SeekBar seekbar, volume;
	private ImageButton prev, next, mPlay, mPause, mBack, quickrew, quickff,
			loopone, loop, random;
	private ListView mMusicList;
	private boolean isPlaying;

	private TextView mTitle, mTotalTime, mCurrentTime;
	/**
	 * Index into the adapter of the track being played; getView also uses it to mark the playing
	 * row.
	 */
	private int currentIndex;
	/**
	 * Written by the poller thread and read by the handler; duration and position are in
	 * milliseconds, and a negative position is a signal rather than a time.
	 */
	private int duration, position, volumeMax, volumeLevel;
	/**
	 * True while the user drags the seek bar and for two seconds after release, so polled
	 * positions do not pull the bar back.
	 */
	private boolean seeking = false;
	/**
	 * Shared buffer for formatTime, which clears it before each use.
	 */
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

	private ContextApp app;
	PlaybackPoller pollThread;
	private FileAdapter adapter;
	private static final int PLAY_SEQ = 0;
	private static final int PLAY_LOOPED = 1;
	private static final int PLAY_RANDOM = 2;
	/**
	 * changePlayType cycles these values in the order 0, 1, 2, 0.
	 */
	private int playMode = PLAY_LOOPED;// default: loop mode
	/**
	 * From the needCloseSocket extra; it decides whether finish closes the socket and where
	 * FileAdapter takes its list from.
	 */
	private boolean closeSocketOnExit;

	private long backPressTime = -1;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 0 carries a new poll result, 2 refreshes the play/pause icons from
			// isPlaying, and 3 ends the post-seek hold.
			switch (msg.what) {
			case 0:
				if (position >= 0) {
					// A bar the user is pressing is left alone so the drag is not overwritten.
					if (!volume.isPressed()) {
						volume.setMax(volumeMax);
						volume.setProgress(volumeLevel);
					}
					if (!seekbar.isPressed()) {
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
						// nextInt(count) gives 0 to count-1, so the same track can be picked
						// again.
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
					// -3 and -1 close the screen; the return also skips the backPressTime reset at
					// the end.
					finish();
					if (backPressTime == -1)
						backPressTime = System.currentTimeMillis();
					if (System.currentTimeMillis() - backPressTime >= 3000)
						finish();
					return;
				}else{
					// Any other negative value is dropped.
					return;
				}
				backPressTime = -1;
				break;
			case 2:
				Log.e("msg", "isPlaying::" + isPlaying);
				if (isPlaying) {
					mPlay.setVisibility(View.GONE);
					mPause.setVisibility(View.VISIBLE);
				} else {
					mPlay.setVisibility(View.VISIBLE);
					mPause.setVisibility(View.GONE);
				}
				break;
			case 3:
				// Posted two seconds after the seek bar is released.
				seeking = false;
				break;
			}
		}

	};

	/**
	 * duration is zeroed and seeking is cleared so nothing from the previous track carries over
	 * before the first poll of the new one.
	 */
	private void openFile(File f) {
		duration =0;
		seeking = false;
		String path= f.getAbsolutePath();
		Logger.debug("audio open file++++++++");
		// Command is the path after PathEncoder, a space, its MIME type, and a blank line to end
		// it.
		sendCommand("Openfile\r\nOpen "+PathEncoder.encode(path)+" "+MimeTypes.getMimeType(path)+"\r\n\r\n");
	}

	private void sendControl(String control) {
		// For example "pause" is sent as the line "pause " under the MediaControl header.
		sendCommand("MediaControl\r\n"+control+" \r\n\r\n");
	}

	/**
	 * Each command starts MsgPassService with its own intent, so it is handed off without
	 * blocking, unlike setVolume and getPlayingInfo, which write the socket on the calling thread.
	 */
	private void sendCommand(String msg) {
		Intent i = new Intent(this, MsgPassService.class);
		i.putExtra("command", msg);
		startService(i);
	}
	private void changePlayType() {
		// Example: from PLAY_RANDOM (2) it becomes 3, which is past the end, so it wraps to
		// PLAY_SEQ (0).
		playMode++;
		if (playMode > PLAY_RANDOM) {
			playMode = PLAY_SEQ;
		}
		applyPlayMode(playMode);
	}

	private void seekTo(int positionMs) {
        // Rewinding at 3000 ms gives -2000, which is sent as 0; there is no upper bound.
        if (positionMs < 0) positionMs =0;
		sendCommand("MediaControl\r\nseekTo "+positionMs+"\r\n\r\n");
	}

	private void bindViews() {
		mBack = (ImageButton) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mCurrentTime = (TextView) findViewById(R.id.time_current);
		mTotalTime = (TextView) findViewById(R.id.time);
		mPause = (ImageButton) findViewById(R.id.pause);
		mPause.setOnClickListener(this);
		mPlay = (ImageButton) findViewById(R.id.play);
		mPlay.setOnClickListener(this);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		quickrew = (ImageButton) findViewById(R.id.rew);
		quickrew.setOnClickListener(this);
		quickff = (ImageButton) findViewById(R.id.ffwd);
		quickff.setOnClickListener(this);
		prev = (ImageButton) findViewById(R.id.prev);
		prev.setOnClickListener(this);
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

		// Sets the mode icons and shows the mode toast once at startup.
		applyPlayMode(playMode);
		handler.sendEmptyMessageDelayed(1, 1000);
		// Volume is sent only when the drag ends, not for every step.
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				setVolume(bar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}
		});
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// After a seek, playback resumes and seeking stays true until message 3 arrives
				// two seconds later, so a poll taken before the seek took effect cannot move the
				// bar back.
				seekTo(bar.getProgress());
				sendControl("play");
				seeking = true;
				mPlay.setVisibility(View.GONE);
				mPause.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(3, 2000);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				seeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Fires for the handler's setProgress calls too, so the time text follows both
				// drags and polls.
				mCurrentTime.setText(formatTime(progress));
			}
		});
		// Sets the play/pause icons from isPlaying a second after startup.
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	private void setVolume(int volume) {
		// Runs on the UI thread; the permitAll thread policy from onCreate lets this socket write
		// go through there.
		if (app.getSocket() != null) {
			try {
				String command = "MediaControl\r\nsetVolume " + volume + "\r\n\r\n";
				app.getSocket().getOutputStream().write(command.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Example: 3725000 ms is 3725 s, giving 01:02:05; 65000 ms has no hours and gives 01:05.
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

	/**
	 * In PLAY_SEQ the index is kept, so the same track reopens; in loop mode index 0 wraps to the
	 * last entry.
	 */
	private void playPrevious() {
		if(playMode == PLAY_SEQ) {
			//do nothing
		}else if (playMode == PLAY_RANDOM) {
			Random r = new Random();
			currentIndex = r.nextInt(adapter.getCount());
		} else {
			currentIndex -=1;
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
			// Last entry wraps to 0; an index outside the list is left as it is.
			if(currentIndex == adapter.getCount()-1) {
				currentIndex = 0;
			}else if (currentIndex < adapter.getCount() -1 && currentIndex >= 0) {
				currentIndex += 1;
			}
			
		}
		playIndex(currentIndex);
		
	}
	/**
	 * PLAY_LOOPED sets only the loop icon and leaves the random icon as it was.
	 */
	private void applyPlayMode(int mode) {
		switch (mode) {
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
	 * A Thread cannot be started twice, so each start makes a new poller after stopping the old
	 * one; at most one runs at a time.
	 */
	private void startPolling() {
		stopPolling();
		pollThread = new PlaybackPoller();
		pollThread.startPolling();
	}
	
	private class PlaybackPoller extends Thread {
		private volatile boolean running = false;
		private List<String> numbers = new ArrayList<String>();
		public void startPolling() {
			running = true;
			start();
		}
		public void stopPolling(){
			running =false;
			// interrupt wakes the sleep, so the loop sees running == false without waiting out the
			// second.
			this.interrupt();
		}

		@Override
		public void run() {
            // Discards bytes already waiting on the socket, so the first reply read belongs to
            // this poller's request; it also sets the 500 ms read timeout.
            drainSocket();
			while (running) {
				try {
					// stopPolling's interrupt throws out of sleep into the catch, and the loop
					// then rechecks running.
					sleep(1000);
					String result = getPlayingInfo();
					numbers.clear();
					if (result != null) {
						Log.e("msg:", result);
						Logger.info("msg "+ result);
						// Takes each signed integer in order; for a reply whose numbers are 180000
						// 45000 7 15 1, duration is 180000, position 45000, volume 7 of 15, and
						// the track is playing.
						Pattern p = Pattern.compile("-?\\d+");
						Matcher m = p.matcher(result);
						while (m.find()) {
							numbers.add(m.group(0));
						}
						
						// A reply with fewer than four numbers leaves every field unchanged.
						if (numbers != null && numbers.size() >= 4) {
							duration = Integer.valueOf(numbers.get(0));
							position = Integer.valueOf(numbers.get(1));
							volumeLevel = Integer.valueOf(numbers.get(2));
							volumeMax = Integer.valueOf(numbers.get(3));
							// The fifth number is optional: 1 means playing, and any other value
							// means paused.
							if(numbers.size() >= 5) {
								if(Integer.valueOf(numbers.get(4)) == 1)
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

	/**
	 * List position from the musicPosition extra; it scrolls the list only when hasMedia is set.
	 */
	private int musicPosition =0;
	/**
	 * From the hasmedia extra; with closeSocketOnExit false, FileAdapter uses
	 * MainActivity.mediaPlaylist.
	 */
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
		// Allows network I/O on the main thread, where setVolume, getPlayingInfo callers and
		// finish touch the socket.
		StrictMode.setThreadPolicy(
				new StrictMode.ThreadPolicy.Builder().permitAll().build());
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The Wi-Fi lock is held while this screen is open and released in finish.
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiLock = wifiManager.createWifiLock("remote player");
			wifiLock.acquire();
		}
		setContentView(R.layout.remoteplayer);
		app = (ContextApp) getApplication();
		// This file gives the title, its MIME type picks the audio or video layout, and
		// FileAdapter builds the list from it.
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
		// Runs before the adapter exists, so the handler's null checks cover the first polls; for
		// video, adapter stays null.
		bindViews();
		if (f!=null&&MimeTypes.getMimeType(f.getName()).contains("audio")) {
			adapter = new FileAdapter(this);
			mMusicList.setAdapter(adapter);
			if (hasMedia) {
				mMusicList.setSelection(musicPosition);
			}
			// indexOf returns 0 when the file is not in the list.
			currentIndex = adapter.indexOf(f);
		}

		if (f!=null&&MimeTypes.getMimeType(f.getName()).contains("video")) {
			prev.setVisibility(View.GONE);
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
		try{
			// wifiLock is null when no WifiManager was found; the catch absorbs that.
			wifiLock.release();
		}catch(Exception ex){
			
		}
		// The finish control is sent twice, 200 ms apart, and the caller blocks for that time.
		sendControl("finish");
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendControl("finish");
		super.finish();
		// Input and output streams are closed before the socket, and only when the intent asked
		// for it.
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
			mPlay.setVisibility(View.VISIBLE);
			mPause.setVisibility(View.GONE);
			break;
		case R.id.play:
			sendControl("play");
			mPlay.setVisibility(View.GONE);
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
			// Skips 5 s from the last polled position, not from the bar.
			seekTo(position - 5000);
			break;
		case R.id.ffwd:
			seekTo(position + 5000);
			break;
		}

	}

	/**
	 * Needs adapter, which exists only for audio; the prev and next buttons are hidden for video.
	 * An out-of-range index is only logged, and polling still restarts.
	 */
	public void playIndex(int index) {
		currentIndex = index;
		if(index< adapter.getCount()) {
			File f = (File) adapter.getItem(index);
			openFile(f);
			adapter.notifyDataSetChanged();
			mPlay.setVisibility(View.GONE);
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
				String command = "MediaControl\r\ngetPlayingInfo \r\n\r\n";
				app.getSocket().getOutputStream().write(command.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] data = new byte[256];
				// One read of up to 256 bytes, with the 500 ms timeout set by drainSocket; at end
				// of stream len is -1, the String constructor throws, and null is returned.
				int len =app.getSocket().getInputStream().read(data);
				return new String(data,0,len);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	public void sendKeyEvent(final int key) {
		// The Android key code is sent as a decimal number.
		sendCommand("KEYEVENT\r\n"+key+"\r\n\r\n");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
							final int index, long id) {
		playIndex(index);
	}

	class FileAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<File> files = new ArrayList<File>();

		/**
		 * Source order: the shared media playlist when hasMedia is set and the socket is kept;
		 * otherwise the audio files beside f; and only f when that folder lists nothing.
		 */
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
					// File.equals compares paths, so only the same path matches.
					if (f.equals(files.get(index)))
						return index;
				}
			}
			return 0;
		}

		public int getCount() {
			return files.size();
		}

		public Object getItem(int index) {
			return files.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View convertView,
				ViewGroup parent) {
			String mime = "";
			int iconResId = 0;
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.play_item, parent,
						false);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.playicon);
				holder.nameView = (TextView) convertView.findViewById(R.id.playname);
				convertView.setTag(holder);
				holder.playingIcon= (ImageView) convertView.findViewById(R.id.playing_icon);
				convertView.setTag(holder);
			} else {
				holder = ((ViewHolder) convertView.getTag());
			}
			// Rows are recycled, so the playing marker is set or cleared on every bind.
			if(currentIndex ==index) {
				holder.playingIcon.setVisibility(View.VISIBLE);
			}else{
				holder.playingIcon.setVisibility(View.GONE);
			}
			String fileName = files.get(index).getName().toLowerCase();
			mime =MimeTypes.getMimeType(fileName);
			// Non-audio names keep iconResId 0, which clears the icon.
			if (mime.contains("audio")) {
				iconResId = R.drawable.audio_x_generic;
			} 
			holder.nameView.setText(files.get(index).getName());
			holder.iconView.setImageResource(iconResId);
			holder.playingIcon.setId(R.id.playing_icon);
			return convertView;
		}

		class ViewHolder {
			TextView nameView;
			ImageView playingIcon;
			ImageView iconView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops while the screen is not in front and starts again in onResume.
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
		// Volume keys go to the remote device and are consumed, so local volume does not change.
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
