/*
 * Runs the password step of a connection to a server, over a socket handed in by setSocket.
 * needsPassword asks the server whether a password is set, and showPasswordPrompt shows the input
 * dialog. The connect button starts a background thread that sends the password and posts what
 * codes 1 to 4 to a main-looper handler. The handler shows or hides the prompt and the progress
 * dialog, calls the SuccessListener, sends the hello command and shows a toast. All socket methods
 * block and share one socket and its read timeout.
 */
package com.zalletia.eshare;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eshare.donviewclient.R;

import java.io.IOException;
import java.net.Socket;

/**
 * 这个类是c和s连接的时候设置的密码请求。 提供成功失败的回调。
 */
@SuppressLint("NewApi")
public class PasswordDialog {

	private Dialog dialog;
	private EditText passwordInput;
	private TextView titleView;
	private MainActivity activity;
	private Thread connectThread;
	public Handler handler = null;
	private Socket socket; // 中间需要传递的socket
	private SuccessListener successListener;// 成功连接的监听
	private ProgressDialog progressDialog;

	public PasswordDialog(MainActivity context) {
		// Message codes: 1 success, 2 wrong password, 3 show progress, 4 hide progress. The
		// handler reads dialog, progressDialog and activity, which are set later in this
		// constructor; messages come only after a click, so those fields are set by then.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (successListener != null) {
						successListener.onSuccess();
					}
					// The hello command is sent only after a successful check, on the same socket.
					sendHello();
					common.ui.dialog.DialogHelper.makeText(activity.getApplicationContext(),
							activity.getString(R.string.str_password_success),
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					// On failure the prompt is shown again, because cancelConnect hid it when the
					// attempt started.
					if (!dialog.isShowing()) {
						dialog.show();
					}
					common.ui.dialog.DialogHelper.makeText(activity.getApplicationContext(),
							activity.getString(R.string.str_password_failed),
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
					break;
				case 4:
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		activity = context;
		WindowManager windowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
		LinearLayout backgroundLayout = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		passwordInput = (EditText) view.findViewById(R.id.txt_password);
		titleView = (TextView) view.findViewById(R.id.txt_title);
		Button connectButton = (Button) view.findViewById(R.id.btn_connect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordInput.getText().toString();
				verifyPassword(password);
			}
		});
		passwordInput.requestFocus();
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the prompt sends the user back to device search through the activity.
				activity.openFindDevice();
			}
		});
		Window window = dialog.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// 设置显示宽度为屏幕的85%
		backgroundLayout.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getString(R.string.str_password_checking));
	}

	/**
	 * Posts 3 first, then 1 or 2 depending on whether the reply contains "success", then 4. The
	 * one-second sleep after the reply keeps the progress dialog up before the result is shown.
	 */
	private void verifyPassword(final String password) {
		// Interrupts any earlier attempt and hides both dialogs before a new thread starts.
		cancelConnect();
		connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.sendEmptyMessage(3);
					String result = sendPassword(password);
					Thread.sleep(1000);
					if (result != null && result.contains("success")) {
						Log.e("eshare", "success");
						handler.sendEmptyMessage(1);
					} else {
						Log.e("eshare", "failed");
						handler.sendEmptyMessage(2);
					}
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		connectThread.start();
	}

	// 连接中需要取消的进行中的操作
	private void cancelConnect() {
		if (connectThread != null) {
			connectThread.interrupt();
			connectThread = null;
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void setSuccessListener(SuccessListener successListener) {
		this.successListener = successListener;
	}

	public void showPasswordPrompt(String title) {
		if (title != null) {
			String info = activity.getString(R.string.str_input_password);
			info = String.format(info, title);
			titleView.setText(info);
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Drains stale input, then sends GETPASSWORDCONFIG and waits up to 2 seconds for a reply. A
	 * reply containing "password" in any case means a password is needed. A null socket, a timeout
	 * or any other error yields false, and the timeout is set back to 500 ms either way.
	 */
	public boolean needsPassword() {
		boolean needPassword = false;
		drainInput();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// One-shot QR shortcut: if the come_from_qr flag is set, it is cleared and false is
		// returned without asking the server.
		boolean comeFromQr = prefs.getBoolean("come_from_qr", false);
		if (comeFromQr) {
			prefs.edit().putBoolean("come_from_qr", false).apply();
			return false;
		}
		if (socket != null) {
			try {
				String cmd = "GETPASSWORDCONFIG\r\neshare\r\n\r\n";
				socket.getOutputStream().write(cmd.getBytes());
				socket.getOutputStream().flush();
				byte[] bytes = new byte[256];
				socket.setSoTimeout(2000);
				socket.getInputStream().read(bytes);
				String reply = new String(bytes);
				reply = reply.toLowerCase();
				needPassword = reply.contains("password");
				return needPassword;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("eshare", "checkpassword exception");
			} finally {
				try {
					socket.setSoTimeout(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return needPassword;
	}

	public String sendPassword(String password) {
		drainInput();
		String reply = "";
		int tries = 0;
		// Makes up to three attempts, each resending the command and waiting 500 ms. A timeout or
		// other exception moves on to the next attempt, and the first bytes read are returned at
		// once. End of stream (-1) stops with an empty reply, and with a null socket the loop runs
		// out and returns "".
		while (tries++ < 3) {
			if (socket != null) {
				try {
					String cmd = "CHECKPASSWORD" + "\r\n"
							+ password + "\r\n\r\n";
					socket.getOutputStream().write(cmd.getBytes());
					socket.getOutputStream().flush();
					byte[] bytes = new byte[256];
					socket.setSoTimeout(500);
					int count = socket.getInputStream().read(bytes);
					if (count < 0)
						break;
					reply = new String(bytes, 0, count);
					return reply;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("eshare", "auth exception");
				} finally {
					try {
						socket.setSoTimeout(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return reply;
	}

	/**
	 * Discards bytes already waiting on the socket so the next read sees only the reply to the
	 * next command. It does one read of at most 1024 bytes, waits up to 500 ms, and ignores a
	 * timeout.
	 */
	void drainInput() {
		if (socket != null) {
			byte[] bytes = new byte[1024];
			try {
				socket.setSoTimeout(500);
				socket.getInputStream().read(bytes);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Announces this client's name taken from ContextApp; write errors are only printed.
	 */
	public void sendHello() {
		if (socket != null) {
			try {
				String name = ((ContextApp) activity.getApplicationContext()).getClientName();
				String cmd = "sayHello" + "\r\n" + name + "\r\n\r\n";
				socket.getOutputStream().write(cmd.getBytes());
				socket.getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public interface SuccessListener {
		void onSuccess();
	}
}
