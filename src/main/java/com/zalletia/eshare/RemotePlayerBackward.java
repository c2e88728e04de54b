/*
 * Remotely controls media playing on a peer device and mirrors its state in a player screen.
 * Commands such as open, play, pause, seek, volume and finish are handed to MsgPassService as
 * intent extras. A background thread writes queries straight to the application's shared socket
 * and reads the replies. It stores position, duration and volume in fields and posts handler
 * messages 0, 1 and 2 so the main thread updates the seek bars and labels. For audio, a playlist
 * of sibling audio files or a passed-in playlist is shown, and the play mode decides which track
 * opens when the peer reports the end of a track. Finishing stops the poller, tells the peer to
 * finish unless the peer closed first, and closes the socket when the intent asked for it.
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
import android.widget.Toast;

import app.control.CastControlManager;
import com.zalletia.escreen.debug.Logger;
import com.eshare.donviewclient.R;
import com.eshare.util.ClickGuard;
import com.eshare.util.MsgPassService;
import common.ui.dialog.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemotePlayerBackward extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Created with the activity, so messages run on that thread's looper. What 0 redraws the
	 * position or acts on a status code, 1 redraws the volume bar, and 2 redraws the duration.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Negative positions are status codes, not times: -2 ends a track, -4 asks for the
			// previous one, and -3 or -1 close the screen.
			if (msg.what == 0) {
				if (currentPos > 0) {
					statusHandled = false;
					progressSeekBar.setProgress(currentPos);
					// The view is looked up again on each message, so the field is set before it
					// is used.
					currentTimeView = (TextView) findViewById(R.id.time_current);
					currentTimeView.setText(formatTime(currentPos));
				} else if (currentPos == -2 && adapter != null && !statusHandled) { // finish
					// Both queries of a poll report the status: it is acted on once, until a
					// position shows the next track playing. A video has no playlist to go on with.
					statusHandled = true;
					if (playMode == 1) {
						playNext();
					} else if (playMode == 0) {
						File file = (File) adapter.getItem(currentIndex);
						openFile(file);
						titleView.setText(file.getName());
						adapter.notifyDataSetChanged();

					} else if (playMode == 2) {
						Random random = new Random();
						// The draw covers the whole list, so the track that just ended can be
						// picked again.
						currentIndex = random.nextInt(adapter.files.size());
						File file = (File) adapter.getItem(currentIndex);
						openFile(file);
						titleView.setText(file.getName());
						adapter.notifyDataSetChanged();
					}
				} else if (currentPos == -4 && adapter != null && !statusHandled) { // prev
					statusHandled = true;
					playPrevious();
				} else if (currentPos == -3 || currentPos == -1) {
					// Exit waits out a 10 second grace period. For example, the first -3 arriving
					// at 1000 ms stores 1000, and each later poll before 11000 ms returns. A
					// positive position or a first -2 or -4 in between resets the timer to -1.
					if (-1 == exitTimer) {
						exitTimer = System.currentTimeMillis();
					}
					if (System.currentTimeMillis() - exitTimer < 10000) {
						return;
					}
					if (currentPos == -1) {
						DialogHelper.makeText(getApplicationContext(),
								getString(R.string.checkout), Toast.LENGTH_SHORT).show();
					}
					finish();
					return;
				} else {
					return;
				}
				// Only positive positions and a first -2 or -4 status reach this reset. Zero,
				// repeated statuses and unknown codes return early and leave a running exit timer
				// untouched.
				exitTimer = -1;
			} else if (msg.what == 1) {

				volumeSeekBar.setMax(maxVolume);
				volumeSeekBar.setProgress(volume);
			} else if (msg.what == 2) {
				// A zero duration, set by openFile or returned by a failed query, leaves the bar
				// and label as they are until the new track reports its length.
				if (lastDuration != duration && duration > 0) {
					progressSeekBar.setMax(duration);
					TextView timeView = (TextView) findViewById(R.id.time);
					timeView.setText(formatTime(duration));
				}
			}
		}
	};
	/**
	 * Length of the current media in milliseconds, written by the poller and by the piggybacked
	 * fields of several replies.
	 */
	private int duration;
	private int lastDuration;
	/**
	 * Set after a track change so the next poll queries the volume again even when the bar already
	 * has a range.
	 */
	protected volatile boolean forceRefresh;
	/**
	 * Last polled position in milliseconds, or a negative status code. It is written on the poller
	 * thread and read by the handler and the seek buttons.
	 */
	private int currentPos;
	private boolean statusHandled;
	private int volume;
	private int maxVolume;
	private TextView currentTimeView;
	/**
	 * Chosen once by the poller from the server version. It picks the tagged queries over the
	 * older plain-number ones.
	 */
	private volatile boolean newProtocol = true;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton backButton;
	private ImageButton loopButton;
	private ImageButton loopOneButton;
	private SeekBar volumeSeekBar;
	private SeekBar progressSeekBar;

	private TextView titleView;

	private Formatter timeFormatter;

	private StringBuilder timeBuilder;

	private ImageButton rewButton, ffwdButton, prevButton, nextButton,
			randomButton;

	private ListView musicList;
	private PlaylistAdapter adapter;
	private int currentIndex;

	/**
	 * 0 replays the same track, 1 steps through the list (the default), and 2 picks a random
	 * track.
	 */
	private int playMode = 1;

	private Thread playbackThread;

	/**
	 * Taken from the intent. When true, finish closes the shared socket, and the adapter ignores
	 * the passed-in playlist.
	 */
	private boolean needCloseSocket;

	/**
	 * Cleared while the user drags the progress bar, so polling does not move the thumb under the
	 * finger.
	 */
	private boolean allowProgressUpdate = true;

	private ContextApp app;

	/**
	 * -1 means no exit is pending. Otherwise it holds the wall-clock time of the first exit status
	 * seen.
	 */
	private long exitTimer = -1;

	/**
	 * Ends the poll loop. It is volatile because the main thread writes it and the poller reads
	 * it.
	 */
	private volatile boolean stopped;

	/**
	 * Set by the cast stop listener, so finish does not send finish back to a peer that has
	 * already stopped.
	 */
	private boolean closedRemotely = false;

	private WifiManager.WifiLock wifiLock;

	private void seekTo(final int milliseconds) {
		// The position is an absolute millisecond offset, sent as a MediaControl command.
		sendCommand("MediaControl\r\n" + "seekTo " + milliseconds + "\r\n\r\n");
	}

	private void openFile(File file) {
		// The duration is reset so that message 2 ignores any stale length until the new file
		// reports its own.
		duration = 0;
		handler.sendEmptyMessage(1);
		String filePath = file.getAbsolutePath();
		String mimeType = MimeTypes.getMimeType(filePath);
		// The command has the form "Openfile", then "Open <encoded path> <mime type>", ending with
		// a blank line.
		String command = "Openfile\r\n" + "Open "
				+ PathEncoder.encode(filePath) + " " + mimeType
				+ "\r\n\r\n";
		sendCommand(command);
	}

	private void sendControl(String command) {
		// The space before the line ends keeps the same shape as the polling queries.
		sendCommand("MediaControl\r\n" + command + " \r\n\r\n");
	}

	private void setVolume(int vol) {
		volume = vol;
		sendCommand("MediaControl\r\n" + "setVolume " + vol + "\r\n\r\n");
	}

	/**
	 * 发送反向命令
	 */
	private void sendCommand(String command) {
		Intent intent = new Intent(this,
				MsgPassService.class);
		intent.putExtra("command", command);
		startService(intent);
	}

	/**
	 * For example, 3725000 ms gives 3725 s, which is hour 1, minute 2 and second 5, so "01:02:05".
	 * 65000 ms has no hour and gives "01:05".
	 */
	private String formatTime(int time) {
		int second = (time / 1000) % 60;
		int minute = ((time / 1000) / 60) % 60;
		int hour = (time / 1000) / 3600;
		// The Formatter appends to the shared builder, so the builder is emptied first. This
		// relies on callers being on the main thread.
		timeBuilder.setLength(0);
		return (hour > 0 ? timeFormatter.format("%02d:%02d:%02d", hour,
				minute, second) : timeFormatter.format("%02d:%02d", minute,
				second)).toString();
	}

	/**
	 * All three mode buttons call this, so each press steps 0 to 1, 1 to 2 and 2 back to 0,
	 * whichever button is pressed.
	 */
	private void cycleMode() {
		playMode++;
		if (playMode > 2)
			playMode = 0;
		updateModeIcons(playMode);
	}

	/**
	 * Every change, including the first call from initViews, also shows a toast naming the new
	 * mode.
	 */
	private void updateModeIcons(int mode) {
		switch (mode) {
		case 0: // single
			randomButton.setImageResource(R.drawable.button_random_off);
			loopButton.setImageResource(R.drawable.button_single_on);
			DialogHelper.makeText(getApplicationContext(),
					getString(R.string.keep)).show();
			break;
		case 1: // sequence
			randomButton.setImageResource(R.drawable.button_random_off);
			loopButton.setImageResource(R.drawable.button_order_on);
			DialogHelper.makeText(getApplicationContext(),
					getString(R.string.goon)).show();
			break;
		case 2: // random
			loopButton.setImageResource(R.drawable.button_order_off);
			randomButton.setImageResource(R.drawable.button_random_on);
			DialogHelper.makeText(getApplicationContext(),
					getString(R.string.random)).show();
			break;
		}
	}

	/**
	 * 获取当前的播放进度，以调整进度条
	 */
	private int getCurrentPos() {
		int pos = 0;
		if (app.getSocket() == null) {
			return pos;
		}
		try {
			app.getSocket().getOutputStream().write(("MediaControl\r\n" + "getCurrentPos"
							+ " \r\n\r\n").getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buf = new byte[10];
			int read = app.getSocket().getInputStream().read(buf);
			String source = new String(buf, 0, read);
			pos = Integer.valueOf(source);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pos;
	}

	/**
	 * Newer protocol, where one read of up to 512 bytes holds tagged fields. For example,
	 * "CurrentPosition:-2 CurrentVolume:7/15 MediaDuration:180000" returns -2, stores volume 7 of
	 * 15 and duration 180000, and posts messages 1 and 2.
	 */
	private int getCurrentPosition() {
		int pos = 0;
		if (app.getSocket() == null) {
			return pos;
		}
		try {
			app.getSocket().getOutputStream()
					.write(("MediaControl\r\ngetCurrentPosition \r\n\r\n")
							.getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buf = new byte[512];
			int read = app.getSocket().getInputStream().read(buf);
			String source = new String(buf, 0, read);
			Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
			Matcher m = p.matcher(source);
			if (m.find()) {
				pos = Integer.valueOf(m.group(1));
			}

			p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
			m = p.matcher(source);
			if (m.find()) {

				int currentV = Integer.valueOf(m.group(1));
				int maxV = Integer.valueOf(m.group(2));

				volume = currentV;
				maxVolume = maxV;
				handler.sendEmptyMessage(1);
			}

			p = Pattern.compile("MediaDuration:(\\d+)");
			m = p.matcher(source);
			if (m.find()) {
				this.duration = Integer.valueOf(m.group(1));
				handler.sendEmptyMessage(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pos;

	}

	/**
	 * 获取媒体总时长
	 */
	private int getDuration() {
		int duration = 0;
		if (app.getSocket() == null) {
			return duration;
		}
		try {
			app.getSocket().getOutputStream().write(("MediaControl\r\ngetDuration"
							+ " \r\n\r\n").getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buf = new byte[10];
			int read = app.getSocket().getInputStream().read(buf);
			String source = new String(buf, 0, read);
			duration = Integer.valueOf(source);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duration;
	}

	/**
	 * 获取媒体总时长
	 */
	private int getMediaDuration() {
		int duration = 0;
		if (app.getSocket() == null) {
			return duration;
		}
		try {
			app.getSocket().getOutputStream()
					.write(("MediaControl\r\ngetMediaDuration \r\n\r\n")
							.getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buf = new byte[1024];
			int read = app.getSocket().getInputStream().read(buf);
			String source = new String(buf, 0, read);

			Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
			Matcher m = p.matcher(source);
			if (m.find()) {
				currentPos = Integer.valueOf(m.group(1));
				handler.sendEmptyMessage(0);
			}
			p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
			m = p.matcher(source);
			if (m.find()) {

				volume = Integer.valueOf(m.group(1));
				maxVolume = Integer.valueOf(m.group(2));
				handler.sendEmptyMessage(1);
			}

			p = Pattern.compile("MediaDuration:(\\d+)");
			m = p.matcher(source);
			if (m.find()) {
				duration = Integer.valueOf(m.group(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duration;
	}

	/**
	 * It returns 23 when there is no socket, no version tag or an error, so newProtocol becomes
	 * true in those cases. A reply of "version:22" selects the older queries.
	 */
	private int getServerVersion() {
		int version = 23;
		if (app.getSocket() == null) {
			return version;
		}
		try {
			app.getSocket().getOutputStream().write(("serverinfo\r\nserverinfo"
							+ " \r\n\r\n").getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buf = new byte[1024];
			int read = app.getSocket().getInputStream().read(buf);
			String source = new String(buf, 0, read);
			Pattern p = Pattern.compile("version:(\\d+)");
			Matcher m = p.matcher(source);
			if (m.find()) {
				version = Integer.valueOf(m.group(1));
			}
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * Must run after setContentView. The time formatter is built before the delayed messages 1 and
	 * 2 and the poller can use it.
	 */
	private void initViews() {

		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);

		pauseButton = (ImageButton) findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.play);
		playButton.setOnClickListener(this);

		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

		rewButton = (ImageButton) findViewById(R.id.rew);
		rewButton.setOnClickListener(this);
		ffwdButton = (ImageButton) findViewById(R.id.ffwd);
		ffwdButton.setOnClickListener(this);
		prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(this);

		musicList = (ListView) findViewById(R.id.listmusic);
		loopOneButton = (ImageButton) findViewById(R.id.music_loop_one);
		loopOneButton.setOnClickListener(this);

		loopButton = (ImageButton) findViewById(R.id.music_loop);
		loopButton.setOnClickListener(this);
		randomButton = (ImageButton) findViewById(R.id.music_random);
		randomButton.setOnClickListener(this);
		musicList.setOnItemClickListener(this);

		volumeSeekBar = (SeekBar) findViewById(R.id.volumn_progress);
		volumeSeekBar.setProgress(0);

		progressSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		progressSeekBar.setProgress(0);

		handler.sendEmptyMessageDelayed(1, 1000);

		updateModeIcons(playMode);

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setVolume(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {

			}
		});

		progressSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						seekTo(seekBar.getProgress());
						allowProgressUpdate = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

						allowProgressUpdate = false;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});

		// The poller thread runs until stopped is set. It shares the fields above with the
		// handler.
		playbackThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The fallback of 3000 ms is restored if reading the current timeout fails.
				int previousTimeout = 3000;
				if (app.getSocket() != null) {
					try {
						previousTimeout = app.getSocket().getSoTimeout();
						app.getSocket().setSoTimeout(500);
						// Stale bytes are drained first, so the version reply is not mixed with
						// leftovers. The version query then still runs under the 500 ms timeout.
						drainSocket();
					} catch (SocketException e) {
						e.printStackTrace();
					}

				}
				newProtocol = getServerVersion() > 22;
				if (app.getSocket() != null) {
					try {
						app.getSocket().setSoTimeout(previousTimeout);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				// This loop polls every 950 ms until finish() or onDestroy sets stopped. Each query sits
				// in its own try, so one bad reply does not skip the others.
				while (!stopped) {
					try {
						// An interrupt during the sleep only skips that round, and the loop goes
						// on until stopped.
						Thread.sleep(950);

						try {
							if (newProtocol) {
								duration = getMediaDuration();
							} else {
								duration = getDuration();
							}
							handler.sendEmptyMessage(2);
						} catch (Exception e) {
						}
						try {
							if (allowProgressUpdate) {

								if (newProtocol) {
									currentPos = getCurrentPosition();
								} else {
									currentPos = getCurrentPos();
								}
								handler.sendEmptyMessage(0);
							}
						} catch (Exception e) {
						}
						try {
							// Volume is only queried while the bar's range is below 10, such as
							// the initial unset bar, or after a track change. A reply of "7/15"
							// splits into volume 7 and maximum 15. An unparsable reply throws
							// before forceRefresh is cleared, so the query repeats on the next
							// round.
							if (volumeSeekBar.getMax() < 10 || forceRefresh) {
								String volumeInfo;
								if (newProtocol) {
									volumeInfo = getVolumeInfo();
									String[] infos = volumeInfo
											.split("/");
									volume = Integer.valueOf(infos[0]);
									maxVolume = Integer.valueOf(infos[1]);
									handler.sendEmptyMessage(1);
								} else {
									volumeInfo = getVolumeText();
									String[] infos = volumeInfo
											.split("/");
									volume = Integer.valueOf(infos[0]);
									maxVolume = Integer.valueOf(infos[1]);
									handler.sendEmptyMessage(1);
								}
								forceRefresh = false;
							}
						} catch (Exception e) {
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		playbackThread.start();

		handler.sendEmptyMessageDelayed(2, 1000);
	}

	/**
	 * In sequence mode, index 0 (or an index out of range) shows the first-track toast and returns
	 * without opening anything.
	 */
	private void playPrevious() {
		if (playMode == 0) {
			// Single mode plays the same track again.
		} else if (playMode == 2) {
			Random random = new Random();
			currentIndex = random.nextInt(adapter.files.size());
		} else {
			if (currentIndex <= adapter.files.size() - 1 && currentIndex >= 1) {
				currentIndex--;
			} else {
				DialogHelper.makeText(getApplicationContext(),
						getString(R.string.firstplay), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		File file = (File) adapter.getItem(currentIndex);
		openFile(file);
		titleView.setText(file.getName());
		adapter.notifyDataSetChanged();
		forceRefresh = true;
	}

	/**
	 * In sequence mode the list wraps around: with 3 files, index 2 goes to 0 and index 1 goes to
	 * 2.
	 */
	private void playNext() {
		if (playMode == 0) {
			// Single mode plays the same track again.
		} else if (playMode == 2) {
			Random random = new Random();
			currentIndex = random.nextInt(adapter.files.size());
		} else {
			if (currentIndex == adapter.files.size() - 1) {
				currentIndex = 0;
			} else if (currentIndex >= 0
					&& currentIndex < adapter.files.size() - 1) {
				currentIndex++;
			}
		}
		File file = (File) adapter.getItem(currentIndex);
		openFile(file);
		titleView.setText(file.getName());
		adapter.notifyDataSetChanged();
		forceRefresh = true;
	}

	/**
	 * This read loop ends when a read throws or the stream has ended. With the 500 ms timeout, it
	 * returns once the stream has been idle that long.
	 */
	void drainSocket() {
		if (app.getSocket() != null) {
			// The buffer is discarded. Only reaching a timeout or end of stream matters here.
			byte[] buf = new byte[1024];
			while (true) {
				try {
					app.getSocket().setSoTimeout(500);
					if (app.getSocket().getInputStream().read(buf) == -1)
						break;
				} catch (IOException e) {
					break;
				}
			}
		}
	}

	/**
	 * It returns "current/max" from the tag, the whole reply when the tag is absent, or "0/0"
	 * without a socket. A position and duration in the same reply are stored and posted as well.
	 */
	public String getVolumeInfo() {
		String volumeInfo = "0/0";
		if (app.getSocket() == null) {
			return volumeInfo;
		}
		try {
			app.getSocket().getOutputStream()
					.write(("MediaControl\r\ngetCurrentVolume" + " \r\n\r\n")
							.getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buf = new byte[1024];
			int read = app.getSocket().getInputStream().read(buf);
			String source = new String(buf, 0, read);
			Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
			Matcher m = p.matcher(source);
			if (m.find()) {
				currentPos = Integer.valueOf(m.group(1));
				handler.sendEmptyMessage(0);
			}
			p = Pattern.compile("MediaDuration:(\\d+)");
			m = p.matcher(source);
			if (m.find()) {
				duration = Integer.valueOf(m.group(1));
				handler.sendEmptyMessage(2);
			}
			p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
			m = p.matcher(source);
			volumeInfo = m.find() ? m.group(0).replace("CurrentVolume:", "")
					: source;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return volumeInfo;
	}

	/**
	 * Older protocol, where the reply is a bare "current/max" of up to 10 bytes. Without a socket
	 * or on error it returns "0/0".
	 */
	public String getVolumeText() {

		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write(("MediaControl\r\ngetVolume" + " \r\n\r\n").getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] buf = new byte[10];
				int read = app.getSocket().getInputStream().read(buf);
				return new String(buf, 0, read);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "0/0";
	}

	/**
	 * The list is built once. A passed-in playlist is used only when media was handed over and the
	 * socket is not to be closed. Otherwise the storage file's sibling audio files are used, or
	 * the file alone if its folder lists nothing. It reads hasMedia and needCloseSocket, so
	 * onCreate sets them before constructing it.
	 */
	class PlaylistAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<File> files;

		public PlaylistAdapter(Context context) {
			files = new ArrayList<File>();
			inflater = LayoutInflater.from(context);
			File file = app.getStorageDir();
			if (file != null) {
				if (hasMedia && !needCloseSocket) {
					files.addAll(MainActivity.mediaPlaylist);
				} else if (file.getParentFile().listFiles() == null
						|| file.getParentFile().listFiles().length <= 0) {
					files.add(file);
				} else {
					for (File f : file.getParentFile().listFiles()) {
						String mimeType = MimeTypes.getMimeType(f.getAbsolutePath());
						if (mimeType.contains("audio")) {
							files.add(f);
						}
					}
				}
			}
		}

		@Override
		public int getCount() {
			return files.size();
		}

		/**
		 * It returns 0 for null or for a file not in the list, so the first row becomes current.
		 */
		public int indexOf(File startingFile) {
			if (startingFile == null) {
				return 0;
			}
			for (int i = 0; i < files.size(); i++) {
				if (startingFile.equals(files.get(i))) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public Object getItem(int pos) {
			return files.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Rows are recycled through the view holder stored as the tag. Only the row at
		 * currentIndex shows the playing icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.play_item, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.iconView = (ImageView) convertView.findViewById(R.id.playicon);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.playname);
				convertView.setTag(viewHolder);
				viewHolder.playingIcon = (ImageView) convertView.findViewById(R.id.playing_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A name whose type is not audio keeps resource 0 and ends up with no image.
			int iconResId = 0;
			if (currentIndex == position) {
				viewHolder.playingIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.playingIcon.setVisibility(View.GONE);
			}
			String name = files.get(position).getName().toLowerCase();
			String mimeType = MimeTypes.getMimeType(name);
			if (mimeType.contains("audio")) {
				iconResId = R.drawable.audio_x_generic;
			}
			viewHolder.nameView.setText(files.get(position).getName());
			viewHolder.iconView.setImageResource(iconResId);
			viewHolder.playingIcon.setId(R.id.playing_icon);
			return convertView;
		}

		class ViewHolder {
			ImageView iconView;
			TextView nameView;
			ImageView playingIcon;
		}
	}

	/**
	 * The Wi-Fi lock is released first, and an error there (for example no lock was created) is
	 * swallowed. The poller and watch are then stopped. Unless the peer closed first, finish is
	 * sent twice 200 ms apart on this thread. The socket is closed last, and only when the intent
	 * asked for it.
	 */
	@Override
	public void finish() {
		try {
			wifiLock.release();
		} catch (Exception e) {
		}
		stopped = true;
		if (CastControlManager.getInstance() != null) {
			CastControlManager.getInstance().stopWatch();
		}
		if (!closedRemotely) {
			sendControl("finish");
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendControl("finish");
		}

		super.finish();
		if (needCloseSocket && app.getSocket() != null) {
			try {
				app.getSocket().getInputStream().close();
				app.getSocket().getOutputStream().close();
				app.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (ClickGuard.isRapidClick()) {
			return;
		}
		switch (view.getId()) {
		case R.id.pause:
			sendControl("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.play:
			sendControl("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;
		case R.id.rew:
			// Seeks are relative to the last polled position, with a step of 5000 ms either way.
			seekTo(currentPos - 5000);
			break;
		case R.id.ffwd:
			seekTo(currentPos + 5000);
			break;
		case R.id.prev:
			playPrevious();
			break;
		case R.id.next:
			playNext();
			break;
		case R.id.music_loop:
			cycleMode();
			break;
		case R.id.music_loop_one:
			cycleMode();
			break;
		case R.id.music_random:
			cycleMode();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// permitAll allows socket I/O on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
		super.onCreate(savedInstanceState);
		if (CastControlManager.getInstance() != null) {
			CastControlManager.getInstance().setStopListener(new CastControlManager.StopListener() {

				@Override
				public void onStop() {
					closedRemotely = true;
					finish();
				}
			});
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiLock = wifiManager
					.createWifiLock("remote player");
			wifiLock.acquire();
		}

		setContentView(R.layout.remoteplayer);
		app = (ContextApp) getApplication();
		File storageDir = app.getStorageDir();
		needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		// Used only to scroll the list when a playlist was passed in.
		musicPosition = getIntent().getIntExtra("musicPosition", 0);
		Logger.debug("music position is " + musicPosition);
		titleView = (TextView) findViewById(R.id.musictitle);
		if (storageDir != null) {
			titleView.setText(storageDir.getName());
		}
		initViews();
		if (storageDir != null
				&& MimeTypes.getMimeType(storageDir.getName()).contains("audio")) {
			this.adapter = new PlaylistAdapter(this);
			musicList.setAdapter(adapter);
			if (hasMedia) {
				musicList.setSelection(musicPosition);
			}
			// The highlight starts on the storage file itself, or on row 0 if it is not in the
			// list.
			currentIndex = adapter.indexOf(storageDir);
		}
		if (storageDir != null
				&& MimeTypes.getMimeType(storageDir.getName()).contains("video")) {
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			loopButton.setVisibility(View.GONE);
			loopOneButton.setVisibility(View.GONE);
			randomButton.setVisibility(View.GONE);
			musicList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		currentIndex = position;
		File file = (File) adapter.getItem(position);
		adapter.notifyDataSetChanged();
		openFile(file);
		titleView.setText(file.getName());
		forceRefresh = true;
	}

	private boolean hasMedia = false;

	private int musicPosition = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volume--;
			if (volume <= 0) {
				volume = 0;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volume++;
			if (volume > maxVolume) {
				volume = maxVolume;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		volumeSeekBar.setProgress(volume);
		setVolume(volume);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Destroyed without finish (a turn of the screen): this instance's poller ends too.
		stopped = true;
		super.onDestroy();
	}

}
