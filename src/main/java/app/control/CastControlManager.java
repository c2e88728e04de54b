/*
 * Runs a permission handshake with a remote receiver over TCP before casting, then keeps a second
 * connection open to answer the receiver's own permission prompts. startRequest shows a progress
 * dialog and starts mRequestThread, which sends a "Connected" request, waits for a reply and posts
 * a result code to the main-thread handler. Code 1 calls the SuccessListener and starts
 * mWatchThread, which reads receiver messages, shows an allow/deny dialog for "askPermission" and
 * closes it on cancel messages. Only the last constructed instance is kept in a static field.
 * stopWatch sets the shared volatile stopped flag and closes the watch socket.
 */
package app.control;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalletia.eshare.ContextApp;
import com.eshare.donviewclient.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class CastControlManager
{
	/**
	 * Receives the local user's choice from the request dialog: true when Allow was pressed, false
	 * for Deny.
	 */
	public interface PermissionListener 
    {
        void onResult(boolean granted);
    }
    
    /**
     * Notified when the receiver withdraws permission with "cancelAllowed", or after the user
     * allows another client's request.
     */
    public interface StopListener 
    {
        void onStop();
    }
    
    /**
     * Called once the receiver answers "allowed", or at once when ContextApp.isSupported() is
     * false so casting goes ahead without a handshake.
     */
    public interface SuccessListener 
    {
        void onSuccess();
    }

    /**
     * Most recently constructed instance; replaced in the constructor and returned by getInstance,
     * null until the first construction.
     */
    private static CastControlManager mInstance;
    
    private ContextApp app;
    private String ipAddress;
    private StopListener mStopListener;
    private SuccessListener mSuccessListener;
    private ProgressDialog mProgressDialog;
    private AlertDialog mRequestDialog;
    /**
     * Volatile because stopWatch, running on the caller's thread, closes the socket that
     * mWatchThread opened; closing it makes the blocked read throw, so the loop exits.
     */
    private volatile Socket mWatchSocket;
    /**
     * Read by the watch loop and by posted request runnables; once set it is never reset, so a
     * stopped instance never shows a request dialog again.
     */
    private volatile boolean stopped = false;
    
    static
    {
        if (!TextUtils.isEmpty(Build.MODEL))
        {
            String model = Build.MODEL;
        }
    }
    
    /**
     * Bound to the main looper so dialogs and toasts are touched on the UI thread whichever thread
     * sends the message. what 1 shows the progress dialog; what 2 carries an Integer result code
     * in obj.
     */
    private Handler handler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                showProgress(R.string.control_title, R.string.control_message);
            }
            else if (msg.what == 2)
            {
                // Result codes: 1 allowed, 2 denied, 3 timeout, 5 error. Code 4 comes from
                // sendCancel and matches no case, so it only closes the progress dialog.
                int permission = (Integer)msg.obj;
                dismissProgress();

                switch (permission)
                {
                    // Only the allowed result goes on: the caller is told, and the watch thread
                    // begins listening on a new connection to the same address.
                    case 1:
                        mSuccessListener.onSuccess();
                        mWatchThread.start();
                        break;
                    case 5:
                        Toast.makeText(app, R.string.control_result_error, Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(app, R.string.control_result_deny, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(app, R.string.control_result_timeout, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    /**
     * Runs the one-shot handshake. The message starts as code 5 (error) and is only changed when a
     * known reply or a timeout is seen, so any unknown reply text also ends as an error toast.
     */
    private Thread mRequestThread = new Thread("[RequestThread]")
    {
        public void run()
        {
            Log.v("castclient", "mRequestThread ==========> start");
            
            Message message = handler.obtainMessage(2, 5);
            Socket socket = null;
            try
            {
                socket = new Socket(ipAddress, 53000);
                // A 12000 ms read timeout limits how long the receiver may take to answer; when it
                // runs out the read throws SocketTimeoutException, which maps to code 3 below.
                socket.setSoTimeout(12000);
            }
            catch (Exception initError)
            {
                Log.w("castclient", "mRequestThread - initError");
                message.obj = 5;
            }
            
            if (socket != null)
            {
                try
                {
                    String name = app.getClientName();
                    // The request is three CRLF-terminated lines: the keyword, this client's name
                    // and the constant 1, e.g. "Connected\r\nPhone\r\n1\r\n".
                    String data = String.format("Connected\r\n%1$s\r\n%2$d\r\n", name, 1);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    writer.write(data);
                    writer.flush();
                }
                catch (IOException writeError)
                {
                    Log.d("castclient", "mRequestThread - writeError");
                    message.obj = 5;
                }
                
                try
                {
                    Log.d("castclient", "mRequestThread - readBegin");
                    BufferedInputStream reader = new BufferedInputStream(socket.getInputStream());
                    byte[] buffer = new byte[1024];
                    // A single read of at most 1024 bytes is taken as the whole reply. A return of
                    // -1 at end of stream leaves content empty, which matches no keyword and keeps
                    // code 5.
                    int length = reader.read(buffer, 0, 1024);
                    String content = "";
                    if (length > 0)
                        content = new String(buffer, 0, length);
                    Log.d("castclient", "mRequestThread - readEnd");
                    
                    // The keywords are tested in this order with contains, so a reply that holds
                    // several of them resolves to the first match.
                    if (content.contains("allowed"))
                    {
                        message.obj = 1;
                    }
                    else if (content.contains("Denyed"))
                    {
                        message.obj = 2;
                    }
                    else if (content.contains("timeout"))
                    {
                        message.obj = 3;
                    }
                }
                catch (IOException readError)
                {
                    Log.w("castclient", "mRequestThread - readError");
                    // Any other read error keeps code 5.
                    if (readError instanceof SocketTimeoutException)
                    {
                        message.obj = 3;
                    }
                }
                finally
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException closeError)
                    {
                        closeError.printStackTrace();
                    }
                }
            }
            
            // sendCancel interrupts this thread and posts its own code 4. Skipping the send here
            // stops a late reply from overriding that cancel result.
            if (!isInterrupted())
            {
                handler.sendMessage(message);
            }
            
            Log.v("castclient", "mRequestThread ==========> stop");
        }
    };
    
    /**
     * Listens on a separate connection for messages the receiver starts. It runs until stopped,
     * end of stream or a read error. A timeout of 0 makes the read block with no limit, so
     * stopWatch has to close the socket to end it.
     */
    private Thread mWatchThread = new Thread("[WatchThread]")
    {
        public void run()
        {
            Log.v("castclient", "mWatchThread ==========> start");
            
            Socket socket = null;
            try
            {
                // Stored in both places so stopWatch can reach the socket from another thread.
                socket = mWatchSocket = new Socket(ipAddress, 53000);
                socket.setSoTimeout(0);
            }
            catch (Exception initError)
            {
                Log.w("castclient", "mWatchThread - initError");
            }
            
            while (!stopped && socket != null)
            {
                try
                {
                    Log.d("castclient", "mWatchThread - readBegin");
                    
                    BufferedInputStream reader = new BufferedInputStream(socket.getInputStream());
                    byte[] buffer = new byte[1024];
                    // Each read of up to 1024 bytes is handled as one message; -1 means the
                    // receiver closed the connection.
                    int length = reader.read(buffer, 0, 1024);
                    if (length < 0)
                        break;
                    String content = "";
                    if (length > 0)
                        content = new String(buffer, 0, length);
                    
                    if (content.contains("askPermission"))
                    {
                        String name = "Others";
                        // The requester's name is the second CRLF line, e.g.
                        // "askPermission\r\nTablet\r\n" gives "Tablet". A one-line message falls
                        // back to "Others".
                        String[] lines = content.split("\r\n");
                        if ((lines != null) && (lines.length >= 2))
                        {
                            name = lines[1];
                        }
                        handleRequest(name, socket);
                    }
                    else if (content.contains("cancelAllowed"))
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                dismissRequestDialog();
                                if (mStopListener != null)
                                {
                                    mStopListener.onStop();
                                }
                            }
                        });
                    }
                    else if (content.contains("cancel"))
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                dismissRequestDialog();
                            }
                        });
                    }
                }
                catch (IOException readError)
                {
                    Log.w("castclient", "mWatchThread - readError");
                    break;
                }
            }
            
            // Reached on stop, end of stream or read error. Closing a socket that stopWatch has
            // already closed has no further effect.
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException closeError)
                {
                    closeError.printStackTrace();
                }
            }
            
            Log.v("castclient", "mWatchThread ==========> stop");
        }
    };

    /**
     * Stops the previous instance's watcher before taking over the static slot, so only one watch
     * connection runs at a time. The application context must be a ContextApp, or the cast throws
     * ClassCastException.
     */
    public CastControlManager(Context context)
    {
        if (mInstance != null)
        {
            mInstance.stopWatch();
        }
        mInstance = this;
        this.app = ((ContextApp)context.getApplicationContext());
    }

    /**
     * Reuses a visible progress dialog by changing its text. Otherwise it builds a new one whose
     * Cancel button sends the disconnect request.
     */
    @SuppressLint("NewApi")
    private void showProgress(int titleId, int messageId)
    {
        if ((mProgressDialog != null) && (mProgressDialog.isShowing()))
        {
            mProgressDialog.setTitle(titleId);
            mProgressDialog.setMessage(this.app.getString(messageId));
        }
        else
        {
            // Built on the application context rather than an activity, which is why it needs an
            // overlay window type before it can be shown.
            mProgressDialog = new ProgressDialog(app, R.style.CustomDialog);
            mProgressDialog.setTitle(titleId);
            mProgressDialog.setMessage(this.app.getString(messageId));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.app.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                	sendCancel();
                }
            });
            
            // On API 23+ without overlay permission the dialog is built but never shown.
            // mProgressDialog still holds it, and dismissProgress skips it because isShowing is
            // false.
            if ((Build.VERSION.SDK_INT >= 23) && (!Settings.canDrawOverlays(this.app)))
            {
                return;
            }
            // TYPE_APPLICATION_OVERLAY takes the place of TYPE_SYSTEM_ALERT for apps from API 26.
            if(Build.VERSION.SDK_INT >= 26)
                mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            else
                mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            
            mProgressDialog.show();
        }
    }

    /**
     * Shows at most one allow/deny prompt at a time. A request that arrives while one is visible,
     * or when overlay permission is missing on API 23+, is dropped and never gets a reply.
     */
    private void showRequestDialog(final String name,
    		                       final PermissionListener listener)
    {
        if ((mRequestDialog != null) && (mRequestDialog.isShowing()))
        {
            return;
        }
        if ((Build.VERSION.SDK_INT >= 23) && (!Settings.canDrawOverlays(this.app)))
        {
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(app, R.style.CustomDialog);
        builder.setTitle(R.string.control_request_title);
        builder.setMessage(app.getString(R.string.control_request_message, name));
        builder.setPositiveButton(R.string.control_request_allow, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onResult(true);
                }
            }
        });
        builder.setNegativeButton(R.string.control_request_deny, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onResult(false);
                }
            }
        });
        
        mRequestDialog = builder.create();
        
        if(Build.VERSION.SDK_INT >= 26)
            mRequestDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else
            mRequestDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        
        mRequestDialog.setCanceledOnTouchOutside(false);
        mRequestDialog.show();
    }

    /**
     * Called on the watch thread; it posts to the main looper because dialogs must be shown there.
     * The answer is written back on the same watch socket the request came in on.
     */
    private void handleRequest(final String name, final Socket socket)    
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                // stopWatch may have run between the read and the moment this post is handled.
                if (stopped)
                {
                    return;
                }
                showRequestDialog(name, new PermissionListener()
                {
                    public void onResult(boolean granted)
                    {
                        try
                        {
                            String clientName = app.getClientName();
                            // The reply mirrors the request format: keyword, this client's name,
                            // then 1, which %2$s formats as the text "1".
                            String replyFormat = granted ? "allowed\r\n%1$s\r\n%2$s\r\n" : "Denyed\r\n%1$s\r\n%2$s\r\n";
                            String reply = String.format(replyFormat, clientName, 1);
                            
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                            writer.write(reply);
                            writer.flush();
                        }
                        catch (IOException writeError)
                        {
                            Log.w("castclient", "mWatchThread - writeError");
                        }
                        
                        // Allowing another client means this one ends its own cast, so the
                        // StopListener is told.
                        if ((granted) && (mStopListener != null))
                        {
                            mStopListener.onStop();
                        }
                    }
                });
            }
        });
    }

    /**
     * Dropping the reference after cancelling makes the next showProgress build a fresh dialog
     * instead of relabelling a closed one.
     */
    private void dismissProgress()
    {
        if ((mProgressDialog != null) && (mProgressDialog.isShowing()))
        {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }
    
    /**
     * Withdraws a pending request. It interrupts the request thread so that thread's result is
     * discarded, sends "disConnected" on a fresh connection, then posts code 4, which only closes
     * the progress dialog. It does nothing when ContextApp.isSupported() is false, since
     * startRequest never starts the handshake in that case.
     */
    private void sendCancel()    
    {
        if (!ContextApp.isSupported())
            return;
        
        mRequestThread.interrupt();
        
        Socket socket = null;
        try
        {
            socket = new Socket(ipAddress, 53000);
            socket.setSoTimeout(12000);
        }
        catch (Exception initError)
        {
            Log.w("castclient", "cancelRequest - initError");
        }
        
        if (socket != null)
        {
            try
            {
                String clientName = app.getClientName();
                String data = String.format("disConnected\r\n%1$s\r\n%2$d\r\n", clientName, 1);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                writer.write(data);
                writer.flush();
            }
            catch (IOException writeError)
            {
                writeError.printStackTrace();
            }
            finally
            {
                try
                {
                    socket.close();
                }
                catch (IOException closeError)
                {
                    closeError.printStackTrace();
                }
            }
        }

        Message msg = handler.obtainMessage(2);
        msg.obj = 4;
        handler.sendMessage(msg);
    }

    /**
     * The null reset lets showRequestDialog build the next prompt; without it the visibility check
     * there would look at a stale dialog.
     */
    private void dismissRequestDialog()
    {
        if ((mRequestDialog != null) && (mRequestDialog.isShowing()))
        {
            mRequestDialog.cancel();
            mRequestDialog = null;
        }
    }
    
    /**
     * Returns null before any instance has been constructed.
     */
    public static CastControlManager getInstance()
    {
        return mInstance;
    }
    
    /**
     * The listener is cleared first, so a "cancelAllowed" runnable that is already posted finds it
     * null and calls nothing. Closing the socket is what ends the watch thread's blocking read;
     * the interrupt alone does not end a socket read.
     */
    public void stopWatch()    
    {
        Log.d("castclient", "stopWatch");
        mStopListener = null;
        dismissRequestDialog();
        stopped = true;
        mWatchThread.interrupt();
        // Null when the watch thread never started or failed to connect.
        if (mWatchSocket != null)
        {
            try
            {
                mWatchSocket.close();
            }
            catch (IOException closeError)
            {
                closeError.printStackTrace();
            }
        }
    }

    public void setStopListener(StopListener listener) 
    {
        mStopListener = listener;
    }

    /**
     * Stores the address used by every later connection, including the watch and cancel sockets.
     * When ContextApp.isSupported() is false the handshake is skipped and the listener is called
     * at once on the caller's thread.
     */
    public void startRequest(String ip, SuccessListener listener)    
    {
    	Log.e("QXW","ipAddress:"+ip);
        ipAddress = ip;
        mSuccessListener = listener;
        
        if (ContextApp.isSupported())
        {
            Log.e("QXW","isEnableAllowCastFeature true");
            // The show message is queued before the thread starts. The thread's result goes onto
            // the same main-looper queue, so it is handled after the dialog has been shown.
            handler.sendEmptyMessage(1);
            mRequestThread.start();
        }
        else
        {
            Log.e("QXW","isEnableAllowCastFeature false");
            if (mSuccessListener != null)
            {
                mSuccessListener.onSuccess();
            }
        }
    }
}
