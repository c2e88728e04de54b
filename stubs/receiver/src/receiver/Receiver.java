/*
 * Plain stand-in for the TV receiver box the app drives (a device, not rebuilt here). JDK only,
 * listening on 127.0.0.1. It answers each message as the app's code parses it, from a small state
 * it keeps, and prints one line for each request it receives: "<port> <header> | <field> | ..."
 * (URL-encoded paths decoded), with " -> <reply>" when it answers.
 *
 * Start: java -cp <classes> receiver.Receiver [--name "TV Box"] [--port 2012] [--speaker-port 25123]
 *   [--features sn=0x240] [--password pw] [--deny] [--pages dir] [--update file.xml] [--apk file.apk]
 *   [--duration ms]; then type commands on stdin, one a line (see command()).
 * Ports: UDP 48689 (discovery, screen-share datagrams); TCP control port, 8121 and 52040
 * (heartbeats), 53000 (cast permission); HTTP 8000; 51030 (picture stream).
 * The speaker port is only reported.
 *
 * Formats assumed where the app leaves them open:
 * - Screen-share datagram, 1450 bytes, big-endian: int flags, long timestamp, long frameIndex,
 *   int rotation, int frameSize, int packetIndex, int packetCount, int payloadLength, then up to
 *   1410 payload bytes (the frame's slice at packetIndex * 1410).
 * - Screen-share channel (ScreenSocketSender, a connection of its own to the control port): the phone
 *   opens it with "ScreenCap\r\nstart\r\n\r\n" and ends with "ScreenCap\r\nfinish\r\n\r\n"; the
 *   receiver asks for one frame with "ScreenCap\r\nrequest\r\n\r\n", stops it with "ScreenCap\r\nstop...".
 * - Phone's port 12305: "<code>\r\n\r\n" on a connection of its own.
 * - The remote's messages on the control port, printed without a reply: "MouseControl" (move <dx> <dy>,
 *   click, longpress), "AirMouse" (start|stop <n>, cursor|sensor <x> <y> <action>), "VolumeControl"
 *   (<percent>), "InputText" (<encoded text>); "Savefile" (Save <encoded path>) fetches the file and
 *   answers "Savefile\r\nsuccess\r\n\r\n" (or failed) once it has it.
 * - GETAPPINFOSEVNET reply: int whole length, int tool count, per tool (int length + UTF-8 label,
 *   int length + UTF-8 package, int length + PNG icon), then int length + UTF-8 device name.
 * - Picture stream (TCP 51030, the box's own screen): each H.264 NAL unit, without start code, after
 *   its int length; SPS and PPS first, then IDR pictures of one colour each (I_PCM macroblocks).
 */
package receiver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Receiver {
	static final String HOST = "127.0.0.1";
	static final int DISCOVERY_PORT = 48689, MONITOR_PORT = 8121, MODERATOR_PORT = 52040,
			CAST_PORT = 53000, HTTP_PORT = 8000, COMMAND_PORT = 12305, PICTURE_PORT = 51030;
	static final int PICTURE_WIDTH = 100, PICTURE_HEIGHT = 60;
	static final int HEADER = 40, PAYLOAD = 1410;
	static final int WIDTH = 1920, HEIGHT = 1080, VERSION = 23, MAX_VOLUME = 15;
	static final int IDLE = 0, PLAYING = 1, STOPPED = 2;
	static final String[][] TOOLS = { { "Whiteboard", "box.tools.whiteboard", "3366cc" },
			{ "Browser", "box.tools.browser", "33aa55" }, { "Settings", "box.tools.settings", "cc6633" } };

	// Settings, from the command line or command("--option value")
	private String name = "TV Box";
	private int port = 2012, speakerPort = 25123, duration = 180000;
	private String features = "";
	private String password;
	private boolean deny, toolsSilent;
	private File pages, update, apk;

	// State
	private final List<String> lines = new ArrayList<>();
	private final List<String> pending = new ArrayList<>();
	private final List<Closeable> open = new CopyOnWriteArrayList<>();
	private final List<Socket> watchers = new CopyOnWriteArrayList<>(), screens = new CopyOnWriteArrayList<>();
	private final Map<Long, Frame> frames = new HashMap<>();
	private final Timer timer = new Timer("receiver-timer", true);
	private volatile boolean stopped;
	private String client, currentFile, runningApp;
	private int rotation, imagePlay;
	private String scale = "1.0";
	private String mediaPath;
	private long mediaPos, mediaSince;
	private boolean mediaPlaying;
	private int volume = 7;

	private interface Handler {
		void handle(Socket s, Wire in) throws IOException;
	}

	/** One control connection: the phone's address and the file server port it told in auth. */
	private static final class Conn {
		final Socket socket;
		final String ip;
		int filePort;
		final ByteArrayOutputStream pieces = new ByteArrayOutputStream();

		Conn(Socket s) {
			socket = s;
			ip = s.getInetAddress().getHostAddress();
		}
	}

	private static final class Frame {
		final int rotation;
		final byte[][] parts;
		int got;

		Frame(int rotation, int count) {
			this.rotation = rotation;
			parts = new byte[count][];
		}
	}

	/** Reads the app's messages: CRLF lines, a blank line ending each. */
	private static final class Wire {
		private final InputStream in;

		Wire(InputStream in) {
			this.in = new BufferedInputStream(in);
		}

		/** One line without its CRLF, null at the end of the stream. */
		String line() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				b.write(c);
			}
			if (c == -1 && b.size() == 0) {
				return null;
			}
			String s = b.toString(UTF_8);
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}

		/** The next header line, skipping blank lines left between messages. */
		String header() throws IOException {
			String h;
			while ((h = line()) != null && h.isEmpty()) {
			}
			return h;
		}

		/** The fields up to the blank line. */
		List<String> fields() throws IOException {
			List<String> f = new ArrayList<>();
			String l;
			while ((l = line()) != null && !l.isEmpty()) {
				f.add(l);
			}
			return f;
		}

		byte[] bytes(int n) throws IOException {
			return in.readNBytes(n);
		}

		/** Raw bytes up to and including the next "\r\n\r\n". */
		byte[] untilBlank() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c, tail = 0;
			while ((c = in.read()) != -1) {
				b.write(c);
				tail = (tail << 8 | c) & 0xffffffff;
				if (tail == 0x0d0a0d0a) {
					break;
				}
			}
			return b.toByteArray();
		}
	}

	public static void main(String[] args) throws Exception {
		Receiver r = start(args);
		System.out.println("receiver \"" + r.name + "\" on " + HOST + ": control " + r.port + ", UDP " + DISCOVERY_PORT + ", " + MONITOR_PORT + ", " + MODERATOR_PORT + ", "
				+ CAST_PORT + ", HTTP " + HTTP_PORT + ", picture " + PICTURE_PORT + "; commands on stdin, one a line");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String l; (l = in.readLine()) != null;) {
			r.command(l);
		}
		// Keeps serving after stdin ends (for instance when started with </dev/null)
		Thread.currentThread().join();
	}

	/** Starts the stand-in with the command line's options; it serves until stop(). */
	public static Receiver start(String... args) {
		Receiver r = new Receiver();
		r.options(args);
		try {
			DatagramSocket udp = new DatagramSocket(null);
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(HOST, DISCOVERY_PORT));
			r.open.add(udp);
			r.daemon(() -> r.udp(udp));
			r.server(r.port, r::control);
			r.server(MONITOR_PORT, r::monitor);
			r.server(MODERATOR_PORT, r::moderator);
			r.server(CAST_PORT, r::cast);
			r.server(HTTP_PORT, r::http);
			r.server(PICTURE_PORT, r::picture);
		} catch (IOException e) {
			r.stop();
			throw new IllegalStateException("receiver stand-in cannot listen: " + e, e);
		}
		return r;
	}

	public void stop() {
		stopped = true;
		timer.cancel();
		for (Closeable c : open) {
			close(c);
		}
		open.clear();
	}

	/** Every line printed so far. */
	public synchronized List<String> lines() {
		return new ArrayList<>(lines);
	}

	/** The first printed line containing text, waiting up to ms for it; null on timeout. */
	public synchronized String waitFor(String text, long ms) {
		long end = now() + ms;
		int seen = 0;
		while (true) {
			for (; seen < lines.size(); seen++) {
				if (lines.get(seen).contains(text)) {
					return lines.get(seen);
				}
			}
			long left = end - now();
			if (left <= 0) {
				return null;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	/** Forgets the printed lines, the queued commands and what plays; keeps the settings. */
	public synchronized void reset() {
		lines.clear();
		pending.clear();
		currentFile = runningApp = mediaPath = null;
		rotation = imagePlay = 0;
		scale = "1.0";
		mediaPlaying = false;
		volume = 7;
		synchronized (frames) {
			frames.clear();
		}
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized void setFeatures(String features) {
		this.features = features == null ? "" : features;
	}

	public synchronized void setDeny(boolean deny) {
		this.deny = deny;
	}

	/** While set, GETAPPINFOSEVNET gets no answer. */
	public synchronized void setToolsSilent(boolean silent) {
		this.toolsSilent = silent;
	}

	/**
	 * A line as typed on stdin: "send12305 <code>" sends a command to the phone's port 12305;
	 * "stopcapture" stops the screen share; "closecontrol" closes the phone's connections to the
	 * control port from this side; "askPermission <name>", "cancelAllowed" and "cancel" go
	 * to the phone's 53000 watch connections; "--option value" changes a setting; any other line
	 * (server_name=Living room, controlstate=false, disconnect, startmirror, stopmirror,
	 * change_connect_server=127.0.0.1) goes to the phone in the next /HeartBeat reply.
	 */
	public void command(String line) {
		String l = line.trim();
		if (l.isEmpty()) {
			return;
		}
		if (l.startsWith("--")) {
			int sp = l.indexOf(' ');
			options(sp < 0 ? new String[] { l } : new String[] { l.substring(0, sp), l.substring(sp + 1).trim() });
		} else if (l.startsWith("send12305")) {
			send12305(l.substring(9).trim());
		} else if (l.equals("stopcapture")) {
			for (Socket s : screens) {
				write(s, bytes("ScreenCap\r\nstop\r\n\r\n"));
			}
			print(port + " sent ScreenCap | stop to " + screens.size() + " screen channel(s)");
		} else if (l.equals("closecontrol")) {
			for (Closeable c : open) {
				if (c instanceof Socket && ((Socket) c).getLocalPort() == port) {
					close(c);
				}
			}
			print(port + " closed the control connections");
		} else if (l.startsWith("askPermission") || l.equals("cancelAllowed") || l.equals("cancel")) {
			String[] p = l.split(" ", 2);
			String msg = p[0] + "\r\n" + (p.length > 1 ? p[1] + "\r\n" : "") + "\r\n";
			for (Socket s : watchers) {
				write(s, msg.getBytes(UTF_8));
			}
			print(CAST_PORT + " sent " + l + " to " + watchers.size() + " connection(s)");
		} else {
			if (l.startsWith("server_name=")) {
				l = "server_name=" + URLEncoder.encode(l.substring(12), UTF_8);
			}
			synchronized (this) {
				pending.add(l);
			}
		}
	}

	private void options(String[] a) {
		for (int i = 0; i < a.length; i++) {
			switch (a[i]) {
			case "--name": name = a[++i]; break;
			case "--port": port = Integer.parseInt(a[++i]); break;
			case "--speaker-port": speakerPort = Integer.parseInt(a[++i]); break;
			case "--features": setFeatures(a[++i]); break;
			case "--password": setPassword(a[++i]); break;
			case "--deny": setDeny(true); break;
			case "--pages": pages = new File(a[++i]); break;
			case "--update": update = new File(a[++i]); break;
			case "--apk": apk = new File(a[++i]); break;
			case "--duration": duration = Integer.parseInt(a[++i]); break;
			default: throw new IllegalArgumentException("unknown option " + a[i]);
			}
		}
	}

	// ---- Discovery and screen-share datagrams (UDP 48689)

	/** The feature string the box reports; a password sets bit 6 (the app's prompt). */
	private synchronized String advertised() {
		if (password == null) {
			return features;
		}
		Matcher m = Pattern.compile("sn=0x(\\w+)").matcher(features);
		if (!m.find()) {
			return features.isEmpty() ? "sn=0x40" : features + " sn=0x40";
		}
		int sn = Integer.parseInt(m.group(1), 16) | 0x40;
		return features.substring(0, m.start(1)) + Integer.toHexString(sn) + features.substring(m.end(1));
	}

	private void udp(DatagramSocket udp) {
		byte[] buf = new byte[2048];
		while (!stopped) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
				int n = p.getLength();
				if (n >= 33 && new String(buf, 20, 13, US_ASCII).equals("FindECloudBox")) {
					String f = advertised();
					String reply = "ECloudBox:" + name + ":" + port + ":" + speakerPort + (f.isEmpty() ? "" : ":" + f);
					byte[] r = reply.getBytes(UTF_8);
					print(DISCOVERY_PORT + " FindECloudBox from " + p.getAddress().getHostAddress() + ":" + p.getPort()
							+ " -> " + reply);
					udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
				} else if (n >= HEADER) {
					datagram(ByteBuffer.wrap(Arrays.copyOf(buf, n)));
				} else {
					print(DISCOVERY_PORT + " datagram of " + n + " bytes");
				}
			} catch (IOException e) {
				if (stopped) {
					return;
				}
			} catch (RuntimeException e) {
				print(DISCOVERY_PORT + " bad datagram: " + e);
			}
		}
	}

	/** Puts a frame together from its datagrams; one line for each whole frame. */
	private void datagram(ByteBuffer b) {
		b.getInt(); // flags
		b.getLong(); // timestamp
		long index = b.getLong();
		int rot = b.getInt(), size = b.getInt(), part = b.getInt(), count = b.getInt(), len = b.getInt();
		byte[] whole = null;
		Frame f;
		synchronized (frames) {
			f = frames.computeIfAbsent(index, k -> new Frame(rot, count));
			if (f.parts[part] == null) {
				f.parts[part] = Arrays.copyOfRange(b.array(), HEADER, HEADER + Math.min(len, PAYLOAD));
				f.got++;
			}
			if (f.got == f.parts.length) {
				frames.keySet().removeIf(k -> k <= index);
				ByteArrayOutputStream out = new ByteArrayOutputStream(size);
				for (byte[] p : f.parts) {
					out.writeBytes(p);
				}
				whole = out.toByteArray();
			}
		}
		if (whole != null) {
			print(DISCOVERY_PORT + " frame size=" + whole.length + " rotation=" + f.rotation + " index=" + index);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					for (Socket s : screens) {
						write(s, bytes("ScreenCap\r\nrequest\r\n\r\n"));
					}
				}
			}, 200);
		}
	}

	// ---- The control connection

	private void control(Socket s, Wire in) throws IOException {
		Conn c = new Conn(s);
		try {
			control(c, in);
		} finally {
			screens.remove(s);
		}
	}

	private void control(Conn c, Wire in) throws IOException {
		Socket s = c.socket;
		String h;
		while ((h = in.header()) != null) {
			List<String> f;
			if (h.equals("OpenImages")) {
				openImages(c, in);
				continue;
			} else if (h.equals("ControlWifi")) {
				// Five fields; an open network's empty password would end it early otherwise
				f = new ArrayList<>();
				for (int i = 0; i < 5; i++) {
					f.add(in.line());
				}
				in.line();
			} else {
				f = in.fields();
			}
			byte[] reply = answer(c, h, f);
			print(port + " " + show(h, f) + (reply == null ? ""
					: " -> " + (h.equals("GETAPPINFOSEVNET") ? reply.length + " bytes" : text(reply))));
			if (reply != null) {
				write(s, reply);
			}
			if (h.equals("Openfile") && !f.isEmpty()) {
				openFile(c, f.get(0).trim());
			}
			if (h.equals("Savefile") && !f.isEmpty()) {
				// "Save <encoded path>": the box keeps a copy, fetched from the phone's file server,
				// then answers "Savefile" with success or failed (CopyFileActivity waits for it)
				fetch(c, f.get(0).trim().split(" ")[1], true);
			}
		}
	}

	private byte[] answer(Conn c, String h, List<String> f) {
		String first = f.isEmpty() ? "" : f.get(0);
		String a = first.trim();
		switch (h) {
		case "auth": {
			// "<storage path> <file server port> <name>"
			String[] p = a.split(" ");
			if (p.length >= 2) {
				c.filePort = Integer.parseInt(p[p.length - 2]);
			}
			return null;
		}
		case "GETPASSWORDCONFIG":
			return passwordConfig();
		case "CHECKPASSWORD":
			synchronized (this) {
				return bytes(password == null || password.equals(first) ? "success\r\n" : "failed\r\n");
			}
		case "sayHello":
			client = a;
			return null;
		case "ImageControl":
			return image(a);
		case "MediaControl":
			return media(a);
		case "serverinfo":
			return bytes("version:" + VERSION + "\r\n");
		case "KEYEVENT":
			key(a);
			return null;
		case "GETFBINFO":
			return bytes(WIDTH + "\r\n" + HEIGHT + "\r\n");
		case "GETAPPINFOSEVNET":
			synchronized (this) {
				return toolsSilent ? null : tools();
			}
		case "STARTAPPEVNET":
			runningApp = a;
			return null;
		case "VolumeControl":
			// "<percent>" of the box's volume, from the remote's volume bars
			synchronized (this) {
				volume = Math.max(0, Math.min(Integer.parseInt(a) * MAX_VOLUME / 100, MAX_VOLUME));
			}
			return null;
		case "ScreenCap":
			// "start" opens the screen share's channel: ask for a first frame
			if (a.equals("start")) {
				screens.add(c.socket);
				return bytes("ScreenCap\r\nrequest\r\n\r\n");
			}
			return null;
		default:
			// ControlWifi, OpenWifiAP and the rest are printed only
			return null;
		}
	}

	private synchronized byte[] passwordConfig() {
		return bytes(password == null ? "none\r\n" : "password\r\n");
	}

	/** "Open <encoded path> <mime> [<encoded previous> <encoded next>]": the file becomes current. */
	private void openFile(Conn c, String a) {
		String[] p = a.split(" ", -1);
		if (p.length < 2) {
			return;
		}
		String mime = p.length > 2 ? p[2] : "";
		synchronized (this) {
			currentFile = decode(p[1]);
			if (mime.startsWith("audio") || mime.startsWith("video")) {
				mediaPath = currentFile;
				mediaPos = 0;
				mediaSince = now();
				mediaPlaying = true;
				imagePlay = IDLE;
			} else {
				mediaPath = null;
				mediaPlaying = false;
				rotation = 0;
				scale = "1.0";
				// A slideshow goes on from image to image
				if (!mime.startsWith("image")) {
					imagePlay = IDLE;
				}
			}
		}
		fetch(c, p[1]);
	}

	/** OpenImages comes in 1024-character pieces: "<index>", "<count>", then the piece. */
	private void openImages(Conn c, Wire in) throws IOException {
		int i = Integer.parseInt(in.line().trim()), n = Integer.parseInt(in.line().trim());
		if (i == 0) {
			c.pieces.reset();
		}
		if (i < n - 1) {
			c.pieces.writeBytes(in.bytes(1024));
			in.line();
			in.line();
			return;
		}
		c.pieces.writeBytes(in.untilBlank());
		// parent, storage root, position, [names]
		String[] f = c.pieces.toString(UTF_8).split("\r\n");
		c.pieces.reset();
		String parent = decode(f[0]), names = decode(f[3]);
		int pos = Integer.parseInt(f[2].trim());
		String[] list = names.substring(1, names.length() - 1).split(", ");
		print(port + " OpenImages | " + parent + " | " + decode(f[1]) + " | " + pos + " | " + names + " (" + n
				+ " pieces)");
		String path = parent + "/" + list[pos];
		synchronized (this) {
			currentFile = path;
			mediaPath = null;
			rotation = 0;
			scale = "1.0";
		}
		fetch(c, encode(path));
	}

	/** Fetches the current file from the phone's file server, as the box would to show it. */
	private void fetch(Conn c, String encodedPath) {
		fetch(c, encodedPath, false);
	}

	private void fetch(Conn c, String encodedPath, boolean save) {
		String path = decode(encodedPath);
		if (c.filePort <= 0) {
			print(port + " fetch skipped " + path + ": no file server port in auth");
			if (save) {
				write(c.socket, bytes("Savefile\r\nfailed\r\n\r\n"));
			}
			return;
		}
		daemon(() -> {
			String url = "http://" + c.ip + ":" + c.filePort + (encodedPath.startsWith("/") ? "" : "/") + encodedPath;
			try {
				HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
				h.setConnectTimeout(5000);
				h.setReadTimeout(5000);
				int code = h.getResponseCode();
				long n = 0;
				if (code == 200) {
					try (InputStream body = h.getInputStream()) {
						n = body.transferTo(OutputStream.nullOutputStream());
					}
				}
				print(port + " fetched " + path + " HTTP " + code + " " + n + " bytes");
				if (save) {
					write(c.socket, bytes("Savefile\r\n" + (code == 200 ? "success" : "failed") + "\r\n\r\n"));
				}
			} catch (IOException e) {
				print(port + " fetch failed " + path + ": " + e);
				if (save) {
					write(c.socket, bytes("Savefile\r\nfailed\r\n\r\n"));
				}
			}
		});
	}

	/** rotate, scale, translate, play, finish, theme; imagecurrentpos answers with the state. */
	private synchronized byte[] image(String a) {
		String[] p = a.split(" ");
		boolean stops = false;
		switch (p[0]) {
		case "rotate":
			rotation = (rotation + Integer.parseInt(p[1])) % 360;
			stops = true;
			break;
		case "scale":
			scale = p[1];
			stops = true;
			break;
		case "translate":
			stops = true;
			break;
		case "play":
			imagePlay = PLAYING;
			break;
		case "finish":
			stops = true;
			currentFile = null;
			break;
		case "imagecurrentpos":
			// Ends in "$" while the slideshow plays, holds "@" once it stopped
			return bytes("rotation:" + rotation + " scale:" + scale
					+ (imagePlay == PLAYING ? "$" : imagePlay == STOPPED ? "@" : ""));
		default:
			break;
		}
		if (stops && imagePlay == PLAYING) {
			imagePlay = STOPPED;
		}
		return null;
	}

	/** Position in ms; -1 with no media open, -2 once it has played to its end. */
	private synchronized long position() {
		if (mediaPath == null) {
			return -1;
		}
		long pos = mediaPos + (mediaPlaying ? now() - mediaSince : 0);
		if (pos >= duration) {
			mediaPos = duration;
			mediaPlaying = false;
			return -2;
		}
		return pos;
	}

	private synchronized byte[] media(String a) {
		String[] p = a.split(" ");
		long pos = position();
		int dur = mediaPath == null ? 0 : duration;
		switch (p[0]) {
		case "play":
			if (mediaPath != null && !mediaPlaying) {
				mediaPos = pos < 0 ? 0 : pos;
				mediaSince = now();
				mediaPlaying = true;
			}
			return null;
		case "pause":
			if (pos >= 0) {
				mediaPos = pos;
			}
			mediaPlaying = false;
			return null;
		case "seekTo":
			mediaPos = Math.max(0, Math.min(Long.parseLong(p[1]), duration - 1));
			mediaSince = now();
			return null;
		case "setVolume":
			volume = Math.max(0, Math.min(Integer.parseInt(p[1]), MAX_VOLUME));
			return null;
		case "finish":
			mediaPath = null;
			mediaPlaying = false;
			return null;
		case "getPlayingInfo":
			return bytes(dur + " " + pos + " " + volume + " " + MAX_VOLUME + " " + (mediaPlaying ? 1 : 0));
		case "getCurrentPosition":
		case "getMediaDuration":
		case "getCurrentVolume":
			return bytes("CurrentPosition:" + pos + " CurrentVolume:" + volume + "/" + MAX_VOLUME + " MediaDuration:" + dur);
		case "getCurrentPos":
			return bytes(String.valueOf(pos));
		case "getDuration":
			return bytes(String.valueOf(dur));
		case "getVolume":
			return bytes(volume + "/" + MAX_VOLUME);
		default:
			return null;
		}
	}

	/** Android's volume keys (24 up, 25 down) change the box's volume. */
	private synchronized void key(String a) {
		int k = Integer.parseInt(a);
		if (k == 24 || k == 25) {
			volume = Math.max(0, Math.min(volume + (k == 24 ? 1 : -1), MAX_VOLUME));
		}
	}

	/** The tools payload (see the top of this file). */
	private byte[] tools() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0);
			d.writeInt(TOOLS.length);
			for (String[] t : TOOLS) {
				lengthPrefixed(d, t[0].getBytes(UTF_8));
				lengthPrefixed(d, t[1].getBytes(UTF_8));
				lengthPrefixed(d, png(Integer.parseInt(t[2], 16), 48));
			}
			lengthPrefixed(d, name.getBytes(UTF_8));
			byte[] r = b.toByteArray();
			ByteBuffer.wrap(r).putInt(r.length);
			return r;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void lengthPrefixed(DataOutputStream d, byte[] v) throws IOException {
		d.writeInt(v.length);
		d.write(v);
	}

	/** A square PNG of one colour. */
	static byte[] png(int rgb, int size) throws IOException {
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int o = y * (1 + size * 3) + 1 + x * 3;
				raw[o] = (byte) (rgb >> 16);
				raw[o + 1] = (byte) (rgb >> 8);
				raw[o + 2] = (byte) rgb;
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
		chunk(d, "IDAT", z.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- Other ports

	/** 8121: GETPASSWORDCONFIG once a second is the heartbeat. */
	private void monitor(Socket s, Wire in) throws IOException {
		for (String h; (h = in.header()) != null;) {
			List<String> f = in.fields();
			byte[] reply = h.equals("GETPASSWORDCONFIG") ? passwordConfig() : null;
			print(MONITOR_PORT + " " + show(h, f) + (reply == null ? "" : " -> " + text(reply)));
			if (reply != null) {
				write(s, reply);
			}
		}
	}

	/** 52040: /Connected, /HeartBeat (its reply carries the queued commands), /disConnected. */
	private void moderator(Socket s, Wire in) throws IOException {
		for (String h; (h = in.header()) != null;) {
			List<String> f = in.fields();
			String reply = null;
			if (h.equals("/Connected")) {
				reply = "success\r\n";
			} else if (h.equals("/HeartBeat")) {
				synchronized (this) {
					reply = "success\r\n" + (pending.isEmpty() ? "" : String.join("\r\n", pending) + "\r\n");
					pending.clear();
				}
			}
			print(MODERATOR_PORT + " " + show(h, f) + (reply == null ? "" : " -> " + text(bytes(reply))));
			if (reply != null) {
				write(s, bytes(reply));
			}
		}
	}

	/** 53000: "Connected\r\n<name>\r\n1\r\n" asks to cast; a connection that sends nothing watches. */
	private void cast(Socket s, Wire in) throws IOException {
		watchers.add(s);
		try {
			for (String h; (h = in.header()) != null;) {
				List<String> f = Arrays.asList(in.line(), in.line());
				String reply = null;
				if (h.equals("Connected")) {
					synchronized (this) {
						reply = deny ? "Denyed\r\n" : "allowed\r\n";
					}
				}
				print(CAST_PORT + " " + show(h, f) + (reply == null ? "" : " -> " + text(bytes(reply))));
				if (reply != null) {
					write(s, bytes(reply));
				}
			}
		} finally {
			watchers.remove(s);
		}
	}

	/** HTTP 8000: /getPages, the pages' images, and the update file and apk by their names (any folder). */
	private void http(Socket s, Wire in) throws IOException {
		String req = in.line();
		if (req == null) {
			return;
		}
		String host = HOST + ":" + HTTP_PORT;
		for (String l; (l = in.line()) != null && !l.isEmpty();) {
			if (l.toLowerCase().startsWith("host:")) {
				host = l.substring(5).trim();
			}
		}
		String[] p = req.split(" ");
		String path = decode(p.length > 1 ? p[1].split("\\?")[0] : "/");
		int code = 200;
		String type = "application/octet-stream";
		byte[] body = null;
		File f = null;
		if (path.equals("/getPages")) {
			body = bytes(pagesJson(host));
			type = "application/json";
		} else if (path.startsWith("/pages/")) {
			for (File page : pageFiles()) {
				if (page.getName().equals(path.substring(7))) {
					f = page;
					type = page.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
				}
			}
		} else if (update != null && path.endsWith("/" + update.getName())) {
			f = update;
			type = "text/xml";
		} else if (apk != null && path.endsWith("/" + apk.getName())) {
			f = apk;
			type = "application/vnd.android.package-archive";
		}
		if (f != null && f.isFile()) {
			body = Files.readAllBytes(f.toPath());
		} else if (body == null) {
			code = 404;
			body = bytes("not found\n");
			type = "text/plain";
		}
		print(HTTP_PORT + " " + p[0] + " " + path + " -> " + code + " " + body.length + " bytes");
		String head = "HTTP/1.0 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		s.getOutputStream().write(head.getBytes(US_ASCII));
		s.getOutputStream().write(body);
		s.getOutputStream().flush();
	}

	/** The images of the pages folder, by name. */
	private List<File> pageFiles() {
		List<File> r = new ArrayList<>();
		File[] all = pages == null ? null : pages.listFiles();
		if (all != null) {
			for (File f : all) {
				if (f.isFile() && f.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp|webp)")) {
					r.add(f);
				}
			}
		}
		r.sort(null);
		return r;
	}

	private String pagesJson(String host) {
		List<File> files = pageFiles();
		StringBuilder b = new StringBuilder("{\"board_page_count\":" + files.size() + ",\"board_pages\":[");
		for (int i = 0; i < files.size(); i++) {
			String url = "http://" + host + "/pages/" + URLEncoder.encode(files.get(i).getName(), UTF_8).replace("+", "%20");
			b.append(i > 0 ? "," : "").append("{\"board_page_url\":\"").append(url).append("\"}");
		}
		long time = pages != null && pages.exists() ? pages.lastModified() : now();
		return b.append("],\"board_time\":\"").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)))
				.append("\"}").toString();
	}

	/** 51030: the box's screen as H.264, a picture of the next colour every 200 ms. */
	private void picture(Socket s, Wire in) throws IOException {
		print(PICTURE_PORT + " picture stream " + PICTURE_WIDTH + "x" + PICTURE_HEIGHT + " to "
				+ s.getInetAddress().getHostAddress());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		int[][] colours = { { 81, 90, 240 }, { 145, 54, 34 }, { 41, 240, 110 } }; // Y Cb Cr: red, green, blue
		byte[][] units = { sps(), pps() };
		for (int i = 0; !stopped; i++) {
			for (byte[] u : units) {
				out.writeInt(u.length);
				out.write(u);
			}
			out.flush();
			int[] c = colours[i % colours.length];
			units = new byte[][] { idr(i, c[0], c[1], c[2]) };
			sleep(200);
		}
	}

	/** Bits of one NAL unit; nal() adds the header byte, the stop bit and emulation prevention. */
	private static final class Bits {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int cur, count;

		Bits u(int bits, int value) {
			for (int i = bits - 1; i >= 0; i--) {
				cur = cur << 1 | (value >> i & 1);
				if (++count == 8) {
					out.write(cur);
					cur = count = 0;
				}
			}
			return this;
		}

		/** Exp-Golomb; se(0) is ue(0). */
		Bits ue(int value) {
			int len = 32 - Integer.numberOfLeadingZeros(value + 1);
			return u(len - 1, 0).u(len, value + 1);
		}

		Bits align() {
			while (count != 0) {
				u(1, 0);
			}
			return this;
		}

		byte[] nal(int header) {
			u(1, 1).align();
			ByteArrayOutputStream nal = new ByteArrayOutputStream();
			nal.write(header);
			int zeros = 0;
			for (byte b : out.toByteArray()) {
				if (zeros == 2 && (b & 0xff) <= 3) {
					nal.write(3);
					zeros = 0;
				}
				nal.write(b);
				zeros = b == 0 ? zeros + 1 : 0;
			}
			return nal.toByteArray();
		}
	}

	/** Baseline SPS: whole macroblocks, cropped to the picture's size. */
	static byte[] sps() {
		int mbsWide = (PICTURE_WIDTH + 15) / 16, mbsHigh = (PICTURE_HEIGHT + 15) / 16;
		int cropRight = (mbsWide * 16 - PICTURE_WIDTH) / 2, cropBottom = (mbsHigh * 16 - PICTURE_HEIGHT) / 2;
		// profile 66, constraint_set0/1, level 3.0, sps 0, frame_num 4 bits, POC type 2, 1 ref frame
		Bits b = new Bits().u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0)
				.ue(mbsWide - 1).ue(mbsHigh - 1).u(1, 1).u(1, 1);
		if (cropRight + cropBottom > 0) {
			b.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
		} else {
			b.u(1, 0);
		}
		return b.u(1, 0).nal(0x67);
	}

	/** CAVLC, one slice group, QP 26, deblocking control present. */
	static byte[] pps() {
		return new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).ue(0).ue(0).ue(0)
				.u(1, 1).u(1, 0).u(1, 0).nal(0x68);
	}

	/** An IDR picture of one colour: every macroblock I_PCM; idr_pic_id alternates. */
	static byte[] idr(int index, int y, int cb, int cr) {
		int mbs = ((PICTURE_WIDTH + 15) / 16) * ((PICTURE_HEIGHT + 15) / 16);
		// first_mb 0, slice_type I, pps 0, frame_num 0, idr_pic_id, marking flags, qp delta 0, no deblocking
		Bits b = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(index & 1).u(1, 0).u(1, 0).ue(0).ue(1);
		for (int mb = 0; mb < mbs; mb++) {
			b.ue(25).align();
			for (int i = 0; i < 384; i++) {
				b.u(8, i < 256 ? y : i < 320 ? cb : cr);
			}
		}
		return b.nal(0x65);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sends a command to the phone's CommandServer on port 12305. */
	private void send12305(String code) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(HOST, COMMAND_PORT), 1000);
			s.getOutputStream().write(bytes(code + "\r\n\r\n"));
			s.getOutputStream().flush();
			print(COMMAND_PORT + " sent " + code);
		} catch (IOException e) {
			print(COMMAND_PORT + " failed " + code + ": " + e);
		}
	}

	// ---- Helpers

	private void server(int p, Handler h) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		try {
			ss.bind(new InetSocketAddress(HOST, p));
		} catch (IOException e) {
			ss.close();
			throw new IOException("port " + p + ": " + e.getMessage(), e);
		}
		open.add(ss);
		daemon(() -> {
			while (!stopped) {
				try {
					Socket s = ss.accept();
					open.add(s);
					daemon(() -> {
						try {
							h.handle(s, new Wire(s.getInputStream()));
						} catch (IOException | RuntimeException e) {
							if (!stopped && !(e instanceof java.net.SocketException)) {
								print(p + " error: " + e);
							}
						} finally {
							close(s);
							open.remove(s);
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private void daemon(Runnable r) {
		Thread t = new Thread(r, "receiver");
		t.setDaemon(true);
		t.start();
	}

	private void print(String line) {
		System.out.println(line);
		synchronized (this) {
			lines.add(line);
			notifyAll();
		}
	}

	private static void write(Socket s, byte[] b) {
		synchronized (s) {
			try {
				s.getOutputStream().write(b);
				s.getOutputStream().flush();
			} catch (IOException e) {
				// The phone has gone; its reader ends the connection
			}
		}
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// Closing anyway
		}
	}

	/** Wall time: stays real where a test sandbox fakes System.currentTimeMillis. */
	private static long now() {
		return Instant.now().toEpochMilli();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(UTF_8);
	}

	private static String text(byte[] b) {
		return new String(b, UTF_8).trim().replace("\r\n", " / ");
	}

	/** "header | field | field", URL-encoded words decoded. */
	private static String show(String h, List<String> f) {
		StringBuilder b = new StringBuilder(h);
		for (String field : f) {
			b.append(" |");
			for (String w : String.valueOf(field).split(" ", -1)) {
				b.append(' ').append(w.indexOf('%') >= 0 ? decode(w) : w);
			}
		}
		return b.toString();
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Encodes each name of a path, keeping the slashes, as the app's PathEncoder does. */
	static String encode(String path) {
		List<String> names = new ArrayList<>();
		for (String n : path.split("/", -1)) {
			names.add(URLEncoder.encode(n, UTF_8).replace("+", "%20"));
		}
		return String.join("/", names);
	}
}
