/*
 * Lets the user browse images in a gallery and mirror each one on a remote receiver over the
 * application's shared socket, sending text commands for open, rotate, scale, translate, play and
 * finish. Each command is a header line, a command line and a blank line, all ending in CRLF. UI
 * callbacks and background threads post messages to messageHandler, which opens files and toggles
 * the play and stop buttons. A poller asks the receiver for its position about once a second, and
 * an auto-play thread advances every five seconds; both share plain fields such as playing,
 * finished, currentIndex and currentPosReply with the UI. onCreate must run initPlayback before
 * initViews, because the view setup and adapter read the application, intent flags and cache set
 * there.
 */
package com.zalletia.eshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import app.control.CastControlManager;

import com.baidu.mobstat.s;
import com.eshare.donviewclient.R;
import com.eshare.util.ClickGuard;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Also receives the gallery's gesture callbacks (long press, scale, transform, scaling change) and
 * forwards them to the receiver.
 */
@SuppressLint({"HandlerLeak", "NewApi"}) public class ImageControl extends Activity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, MyGallery.ScaleOrTranslateListener {
	private ContextApp app;
	private AlwaysMarqueeTextView titleView;
	private MyGallery gallery;
	private GalleryAdapter adapter;
	private LinearLayout leftButton;
	private LinearLayout upturnButton;
	private LinearLayout rightButton;
	private LinearLayout playButton;
	private LinearLayout stopButton;
	private LinearLayout closeButton;
	// Position in adapter.files of the image last opened on the receiver; set by selection and
	// advanced by message 2.
	private int currentIndex;
	private Thread autoPlayThread;
	// True while auto-play runs; stop, rotation, selection, gestures and finish clear it, and the
	// auto-play loop exits when it reads false.
	private boolean playing;
	private Thread positionThread;
	// Set by finish; ends the poller loop and skips the auto-play reply check.
	private boolean finished;
	private boolean userScrolling;
	// Written by the poller and read by the auto-play loop, which keeps going only while this
	// reply ends with a dollar sign.
	private String currentPosReply;
	// Neighbour paths sent with each Open command; empty at the ends of the list.
	private String nextPath = "";
	private String prevPath = "";
	// From the needCloseSocket extra; when true, finish closes the shared socket and the adapter
	// skips the media playlist.
	private boolean closeSocketOnExit;
	private WeakReference<Bitmap> currentBitmapRef;
	private boolean firstSelection = true;
	private ImageCompressor imageCache;
	// Set once the poller sees an @ reply; after that, rotation and selection also post message 1.
	private boolean updatePending;
	// Cleared when play is pressed, so from then on the poller ignores @ replies.
	private boolean reportEnabled = true;
	private boolean hasMedia = false;
	// Set by the stop listener so that finish does not send finish commands back.
	private boolean closedByServer = false;
	private String sdcardRoot = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	// Message 1 shows the play button and hides stop, 2 advances to the next image with wraparound
	// and opens it, 3 opens the image at currentIndex. Background threads post here so that view
	// changes run on the main thread.
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				stopButton.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				break;
			}

			case 2: {
				// With 3 files, index 2 wraps to 0 and index 0 becomes 1; a negative index is left
				// unchanged.
				if (currentIndex == adapter.files.size() - 1) {
					currentIndex = 0;
				} else if ((currentIndex < adapter.files.size() - 1)
						&& (currentIndex >= 0)) {
					currentIndex++;
				}
				// prevPath stays empty at position 0.
				if (currentIndex > 0) {
					File prevFile = (File) adapter.getItem(currentIndex - 1);
					prevPath = prevFile.getAbsolutePath();
				} else {
					prevPath = "";
				}

				if (currentIndex < adapter.files.size() - 1) {
					File nextFile = (File) adapter.getItem(currentIndex + 1);
					nextPath = nextFile.getAbsolutePath();

				} else {
					nextPath = "";
				}
				File file = (File) adapter.getItem(currentIndex);
				titleView.setText(file.getName());
				openFile(file);

				// Redraws the gallery; while playing, getView shows files[currentIndex] rather
				// than the requested position.
				adapter.notifyDataSetChanged();
				break;
			}

			case 3:
				File currFile = (File) adapter.getItem(currentIndex);
				titleView.setText(currFile.getName());
				openFile(currFile);
				break;
			}
		}
	};

	// For 90 degrees this sends "ImageControl\r\nrotate 90\r\n\r\n".
	private void rotateImage(int degrees) {
		String command = "ImageControl\r\n" + "rotate " + degrees + "\r\n\r\n";
		sendToSocket(command);
	}

	// Maps the image to its cached scaled copy: with root /sdcard, /sdcard/DCIM/Camera/a.jpg
	// becomes /sdcard/.esharecache/720p/$dcim$camera$a.jpg after the root is stripped, slashes
	// turn into $ and the camera folder is lowercased.
	private void openFile(File file) {
		String imagePath = file.getAbsolutePath();
		String outFilePath = sdcardRoot
				+ "/.esharecache/720p/"
				+ imagePath.replace(sdcardRoot, "").replace("/", "$")
						.replace("DCIM$Camera", "dcim$camera");
		File outFile = new File(outFilePath);
		Log.d("miao", "Imagecontrol openFile outFile = "+outFilePath);
		// When the cached copy exists, its path is sent; otherwise saveScaled720p is asked to make
		// one and the original path is sent.
		if (outFile.exists()) {
			file = outFile;
		} else {
			imageCache.saveScaled720p(file);
		}
		String sentPath = file.getAbsolutePath();
		Log.d("miao", "Imagecontrol openFile, fName="+sentPath);
		// Sends "Open <path> <mime> <prev> <next>", with each path passed through PathEncoder.
		String command = "Openfile\r\n" + "Open " + PathEncoder.encode(sentPath)
				+ " " + MimeTypes.getMimeType(sentPath)
				+" " + PathEncoder.encode(prevPath)+" "+PathEncoder.encode(nextPath)+"\r\n\r\n";
		sendToSocket(command);
	}

	private void sendCommand(String command) {
		// Unlike the other builders, this one adds a space before the terminator, as in
		// "ImageControl\r\nplay \r\n\r\n".
		command = "ImageControl\r\n" + command + " \r\n\r\n";
		sendToSocket(command);
	}

	// Writes the imagecurrentpos request, then does a single read of up to 2048 bytes, so a long
	// reply may come back cut short. Returns null when there is no socket. At end of stream, read
	// returns -1 and the String constructor throws, which the poller counts as a failure.
	private String readCurrentPos() throws IOException {
		String reply = null;
		if (app.getSocket() != null) {
			String command = "ImageControl\r\n" + "imagecurrentpos "
					+ "\r\n\r\n";
			app.getSocket().getOutputStream()
					.write(command.getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buffer = new byte[2048];
			int length = app.getSocket().getInputStream()
					.read(buffer);
			reply = new String(buffer, 0, length);
		}
		return reply;
	}

	// Fetches the application if it is not set yet and does nothing when there is no socket. Write
	// errors are printed and dropped, so callers never learn that a command failed.
	private void sendToSocket(String command) {
		if (app == null) {
			app = (ContextApp) getApplication();
		}
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void initPlayback() {
		// Keep the screen always on
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		imageCache = ImageCompressor.getInstance();
		app = (ContextApp) getApplication();
		// Both intent flags choose how GalleryAdapter builds its list, so they must be read before
		// initViews.
		closeSocketOnExit = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		if (app.getStorageDir() == null) {
			finish();
		}

		// Same loop as the thread that onClick starts for the play button: send play, advance,
		// wait five seconds, and continue only while the last position reply ends with $.
		autoPlayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (playing) {
					// Stop auto play while the user scales or scrolls the gallery
					if (gallery.isScaling || userScrolling) {
						messageHandler.sendEmptyMessage(1);
						playing = false;
						break;
					}

					try {
						sendCommand("play");
						messageHandler.sendEmptyMessage(2);
						Thread.sleep(5000);
						if (!finished) {
							((File) adapter.getItem(currentIndex)).getName();
							if (currentPosReply == null
									|| !currentPosReply.endsWith("$")) {
								messageHandler.sendEmptyMessage(1);
								playing = false;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// Sends "scale <scale> <leftRatio> <topRatio>".
	private void sendScale(float scale, float leftRatio, float topRatio) {
		String command = "ImageControl\r\n" + "scale " + scale +
				" " + leftRatio + " " + topRatio + "\r\n\r\n";
		sendToSocket(command);
	}

	private void initViews() {
		titleView = (AlwaysMarqueeTextView) findViewById(R.id.tv_image_title);
		// The storage entry gives the initial title, and indexOfFile uses it to pick the first
		// gallery selection.
		File file = app.getStorageDir();
		if (file != null) {
			titleView.setText(file.getName());
		}
		gallery = (MyGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		leftButton = (LinearLayout) findViewById(R.id.l_left);
		leftButton.setOnClickListener(this);
		upturnButton = (LinearLayout) findViewById(R.id.l_upturn);
		upturnButton.setOnClickListener(this);
		rightButton = (LinearLayout) findViewById(R.id.l_right);
		rightButton.setOnClickListener(this);
		playButton = (LinearLayout) findViewById(R.id.l_play);
		playButton.setOnClickListener(this);
		stopButton = (LinearLayout) findViewById(R.id.l_stop);
		stopButton.setOnClickListener(this);
		closeButton = (LinearLayout) findViewById(R.id.ll_close);
		closeButton.setOnClickListener(this);
		stopButton.setVisibility(View.GONE);
		adapter = new GalleryAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);
		gallery.setSelection(adapter.indexOfFile(file));
		// The poller starts here; pressing play starts a new one if this one has ended.
		positionThread = new Thread(new PositionPoller());
		positionThread.start();
	}

	private void sendTranslate(float scale, float leftRatio,
			float topRatio) {
		String command = "ImageControl\r\n" + "translate " + scale +
				" " + leftRatio + " " + topRatio + "\r\n\r\n";
		sendToSocket(command);
	}

	// Shown on long press; choosing yes sends the theme command.
	private void showDesktopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_warning).setTitle(R.string.tips)
				.setMessage(String.format(getString(R.string.photo_desktop)))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendCommand("theme");
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onLongPress() {
		showDesktopDialog();
	}

	@Override
	public void onTransform(float scale, float leftRatio,
			float topRatio) {
		sendTranslate(scale, leftRatio, topRatio);
	}

	@Override
	public void onScalingChanged(Boolean scaling) {
		messageHandler.sendEmptyMessage(1);
	}

	@Override
	public void onScale(float scale, float leftRatio, float topRatio) {
		sendScale(scale, leftRatio, topRatio);
	}

	@Override
	public void finish() {
		// Set before anything else so that the poller and auto-play checks stop on their next
		// pass.
		finished = true;
		if(CastControlManager.getInstance() != null) {
			CastControlManager.getInstance().stopWatch();
		}
		// Sends finish twice, 100 ms apart, unless the receiver ended the session itself.
		if (!closedByServer) {
			sendCommand("finish");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendCommand("finish");
		}

		playing = false;
		super.finish();
		// The socket is closed after super.finish and only when needCloseSocket was set; errors
		// while closing are ignored.
		if (closeSocketOnExit) {
			Socket socket = app.getSocket();
			if (socket != null) {
				try {
					socket.getInputStream().close();
					socket.getOutputStream().close();
					socket.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// A click that comes too soon after the previous one is ignored entirely.
		if (ClickGuard.isRapidClick()) {
            return;
        }
		// Play, stop and close leave degrees at 0, so only the three rotate buttons reach the
		// rotate block below.
		int degrees = 0;
		switch (view.getId()) {
		case R.id.l_left:
			degrees = 270;
			playing = false;
			if (updatePending) {
				messageHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.l_upturn:
			degrees = 180;
			playing = false;
			if (updatePending) {
				messageHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.l_right:
			degrees = 90;
			playing = false;
			if (updatePending) {
				messageHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.l_play:
			// Interrupting only cuts the old thread's sleep short; it stops once it reads playing
			// as false.
			if (autoPlayThread != null && autoPlayThread.isAlive()) {
				autoPlayThread.interrupt();
				autoPlayThread = null;
			}
			reportEnabled = false;
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			playing = true;

			// A new poller starts only once the last has ended; it runs until finished is set.
			if (!positionThread.isAlive()) {
				positionThread = new Thread(new PositionPoller());
				positionThread.start();
			}

			// Clearing the gesture flags keeps the new loop from stopping on its first check.
			gallery.isScaling = false;
			gallery.isScrolling = false;
			userScrolling = false;

			autoPlayThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass sends play, posts message 2 and sleeps five seconds. An interrupt
					// is caught and the loop continues, so it ends only when playing turns false,
					// a gesture flag is set, or the latest reply is null or does not end with $.
					while (playing) {
						if (gallery.isScaling || userScrolling) {
							messageHandler.sendEmptyMessage(1);
							playing = false;
							break;
						}

						try {
							sendCommand("play");
							messageHandler.sendEmptyMessage(2);
							Thread.sleep(5 * 1000);
							if (!finished) {
								((File) adapter.getItem(currentIndex)).getName();

								if (currentPosReply == null
										|| !currentPosReply.endsWith("$")) {
									messageHandler.sendEmptyMessage(1);
									playing = false;
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			autoPlayThread.start();
			break;
		case R.id.l_stop:
			playing = false;
			messageHandler.sendEmptyMessage(1);
			break;
		case R.id.ll_close:
			finish();
			break;
		}

		// Rotates the visible view locally, then tells the receiver the same angle.
		if (degrees > 0) {
			View selectedView = gallery.getSelectedView();
			if (selectedView instanceof RotatableImageView) {
				((RotatableImageView) selectedView).rotate(degrees);
			}
			rotateImage(degrees);
		}
		// Any click that leaves playing false shows the play button, while a play click keeps stop
		// visible.
		if (!playing) {
			messageHandler.sendEmptyMessage(1);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		// Permits all thread operations, so the socket writes made from click and handler code on
		// the main thread are not rejected by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		if(CastControlManager.getInstance() != null) {
			// When the receiver stops the cast, closedByServer is marked first so that finish
			// skips sending its own finish commands.
			CastControlManager.getInstance().setStopListener(new CastControlManager.StopListener() {
				@Override
				public void onStop() {
					closedByServer = true;
					finish();
				}
			});
		}
		setContentView(R.layout.imageview);
		// initPlayback sets app, imageCache and the intent flags, which initViews and the adapter
		// use.
		initPlayback();
		initViews();
	}

	protected void onDestroy() {
		super.onDestroy();

		// An interrupt ends the poller through its InterruptedException catch; the auto-play
		// thread ends only once playing is false.
		try {
			if (positionThread.isAlive()) {
				positionThread.interrupt();
			}
			positionThread = null;

			if (autoPlayThread != null && autoPlayThread.isAlive()) {
				autoPlayThread.interrupt();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		userScrolling = true;
		playing = false;
		if (updatePending) {
			messageHandler.sendEmptyMessage(1);
		}

		if (position > 0) {
			File prevFile = (File) adapter.getItem(position - 1);
			prevPath = prevFile.getAbsolutePath();
		} else {
			prevPath = "";
		}

		if (position < adapter.files.size() - 1) {
			File nextFile = (File) adapter.getItem(position + 1);
			nextPath = nextFile.getAbsolutePath();
		} else {
			nextPath = "";
		}

		currentIndex = position;
		// The first selection opens at once. Later ones are debounced: selecting positions 2 then
		// 3 within 550 ms removes the pending open, so only 3 is opened.
		if (firstSelection) {
			firstSelection = false;
			messageHandler.sendEmptyMessage(3);
		} else {
			messageHandler.removeMessages(3);
			messageHandler.sendEmptyMessageDelayed(3, 550);
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		s.a(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		s.b(this);
	}

	// Holds the files the gallery pages through; getView decodes each one's cached scaled copy
	// when that copy exists.
	private class GalleryAdapter extends BaseAdapter {
		private List<File> files = new ArrayList<File>();
		private Context context;
		private String storageRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		public GalleryAdapter(Context context) {
			this.context = context;
			File storageDir = app.getStorageDir();
			if (storageDir != null) {
				// The list comes from the media playlist when media was passed and the socket is
				// kept. Otherwise it holds the image files next to the storage entry, or the entry
				// alone when its folder lists nothing.
				if (hasMedia && !closeSocketOnExit) {
					files.addAll(MainActivity.mediaPlaylist);
				} else if ((storageDir.getParentFile().listFiles() != null) &&
						(storageDir.getParentFile().listFiles().length > 0)) {
					for (File file : storageDir.getParentFile().listFiles()) {
						// Only files whose MIME type contains "image" are kept, in whatever order
						// listFiles returns them.
						if (MimeTypes.getMimeType(file.getAbsolutePath()).contains("image")) {
							files.add(file);
						}
					}
				} else {
					files.add(storageDir);
				}
			}
		}

		/**
		 * Returns 0 when the target is null or not in the list, so the gallery falls back to the
		 * first image.
		 */
		public int indexOfFile(File targetFile) {
			int index = 0;
			if (targetFile != null) {
				for (int i = 0; i < files.size(); i++) {
					if (targetFile.equals(files.get(i))) {
						index = i;
						break;
					}
				}
			}
			return index;
		}

		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File picFile;
			// While playing, every call shows the image at currentIndex unless the gallery is
			// scrolling. isScrolling is then reset, so only the next call sees it.
			if (playing) {
				picFile = files.get(currentIndex);
				if (gallery.isScrolling) {
					picFile = files.get(position);
				}
			} else {
				picFile = files.get(position);
			}
			gallery.isScrolling = false;
			// Same cache naming as openFile, minus the lowercasing of the camera folder:
			// /sdcard/x/b.png maps to /sdcard/.esharecache/720p/$x$b.png.
			String thumbPath = storageRoot
					+ "/.esharecache/720p/"
					+ picFile.getAbsolutePath().replace(storageRoot, "")
							.replace("/", "$");
			File thumbFile = new File(thumbPath);
			if (thumbFile.exists()) {
				picFile = thumbFile;
			}
			Bitmap bm = imageCache.decodeScaled(picFile.getAbsolutePath());
			currentBitmapRef = new WeakReference<Bitmap>(bm);
			RotatableImageView imageView;
			// New views store themselves as their tag so that recycled views can be fetched back
			// through getTag.
			if (convertView == null) {
				imageView = new RotatableImageView(context);
				imageView.setTag(imageView);
				imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
			} else {
				imageView = (RotatableImageView) convertView.getTag();
			}
			imageView.setImageBitmap(currentBitmapRef.get());
			return imageView;
		}
	}

	private class PositionPoller implements Runnable {
		private PositionPoller() {
		}

		/**
		 * Polls the position about once a second until finished is set or the thread is
		 * interrupted. The failure count is never reset, so the sixth failure of the run ends
		 * polling.
		 */
		public void run() {
			int failCount = 0;
			while (!finished) {
				try {
					currentPosReply = readCurrentPos();
					// Until play is pressed, a reply containing @ sets updatePending and re-shows
					// the play button; the poller then stops unless auto-play is running.
					if (reportEnabled && currentPosReply != null && currentPosReply.contains("@")) {
						updatePending = true;
						messageHandler.sendEmptyMessage(1);
						if (!playing) {
							break;
						}
					}
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					// Any other exception, such as a closed socket, counts as a failure, while an
					// interrupt ends the loop at once.
					if (++failCount > 5) {
						break;
					}
				}
			}
		}
	}
}
