/*
 * Shows a file browser and a tool grid on one screen and sends what the user picks to a receiver
 * over the socket held by ContextApp. Tab and file clicks refill currentFiles from FileManager,
 * store a mode number in currentMode, and post the same number to messageHandler, which chooses
 * which of the list, image grid and tool grid is visible. The tool list is fetched on a
 * ToolsInfoThread, parsed into tvRemoteInfo and shown through ToolsAdapter, with failed fetches
 * retried through handler messages. Opening an image or another file first waits for a
 * CastControlManager request to succeed, then writes a chunked command to the socket or hands the
 * file to GestureEventDispatcher, and the screen closes.
 */
package com.zalletia.eshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.control.CastControlManager;
import com.eshare.donviewclient.R;
import com.eshare.util.MsgPassService;
import com.zalletia.eshare.tvremote.GestureEventDispatcher;
import com.zalletia.eshare.tvremote.TvRemoteInfo;
import com.zalletia.eshare.tvremote.TvRemoteInfo.ToolItem;
import common.ui.dialog.DialogHelper;
import com.zalletia.escreen.debug.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class ProFileActivity extends Activity implements OnItemClickListener, OnClickListener,
        OnItemLongClickListener, FileManager.FileManagerListener {

    /**
     * Holds the files last sent for display; it is cleared and refilled inside the cast success
     * callbacks. Being public and static, it outlives this activity instance.
     */
    public static List<File> fileList = new ArrayList<File>();

    /**
     * Obtained in initFileManager and released in finish(). The category and directory loaders
     * call it directly, so they depend on initFileManager having run first.
     */
    FileManager fileManager;
    /**
     * Set when the WebServer binding connects; a disconnect leaves the old value in place.
     */
    RemoteService remoteService;

    /**
     * Top-level directories from FileManager, read once and kept across later initFileManager
     * calls.
     */
    ArrayList<File> rootFiles;
    /**
     * Backs whichever of the list or image grid is visible; positions from clicks and long clicks
     * in both views index into it.
     */
    private ArrayList<File> currentFiles;

    private TextView documentTab;
    private TextView photoTab;
    private TextView musicTab;
    private TextView directoryTab;
    private TextView videoTab;
    private TextView toolsTab;

    private ListView fileListView;
    private FileListAdapter fileListAdapter;

    private GridView fileGrid;
    private GridView toolsGrid;

    private ImageGridAdapter fileGridAdapter;
    private ToolsAdapter toolsAdapter;

    private ContextApp appContext;
    /**
     * Set true by messageHandler the first time currentFiles is non-empty and never cleared; until
     * then the file tabs request the storage permission instead of loading.
     */
    private boolean hasFiles = false;
    /**
     * Reused for every tools reply: reset rather than reallocated.
     */
    private ByteArrayOutputStream responseBuffer;

    /**
     * Holds the parsed device info and tool list; its tools list is the same object ToolsAdapter
     * shows.
     */
    private TvRemoteInfo tvRemoteInfo = new TvRemoteInfo();
    private ProgressBar loadingProgress;

    private GestureEventDispatcher tvRemoteManager;

    /**
     * Set by message 8, so later showTools calls no longer show the spinner.
     */
    private boolean toolsLoaded = false;
    /**
     * Set once retries are exhausted; from then on every showTools posts the error message 11
     * after one second.
     */
    private boolean connectFailed = false;

    /**
     * True while the tools tab is the last one chosen: showTools sets it and every onClick clears
     * it first. Message 9 shows the error only while it is set, and updateTabStyles hides the
     * spinner when it is not.
     */
    private boolean toolsPending = false;

    /**
     * Failed tool fetches in a row; reset to 0 by message 8.
     */
    private int retryCount = 0;

    /**
     * 1 directory list, 2 all images, 3 one image directory, 4 audio, 5 video, 6 documents, 7
     * tools; read by updateTabStyles, onFilesChanged and the back key.
     */
    private int currentMode;

    /**
     * Runs on the main thread. Message numbers 1 to 7 match the currentMode values, while 8 to 11
     * drive the tool fetch and its error handling.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Reads currentFiles, so initServices must have created it before any message is
            // posted.
            if (currentFiles.size() >= 1) {
                hasFiles = true;
            }
            // Codes 1 and 4 to 6 show the list view, 2 and 3 the image grid, and 7 and 10 the tool
            // grid.
            switch (msg.what) {
                case 1:
                case 4:
                case 5:
                case 6: {
                    fileGrid.setVisibility(View.GONE);
                    fileListView.setVisibility(View.VISIBLE);

                    fileListAdapter.setFiles(currentFiles);
                    toolsGrid.setVisibility(View.GONE);
                    break;
                }
                case 2:
                case 3: {
                    // Message 3 (a single image directory) uses three columns; message 2 (all
                    // images) uses two.
                    fileGrid.setNumColumns(msg.what == 3 ? 3 : 2);
                    fileGrid.setVisibility(View.VISIBLE);
                    fileListView.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.GONE);
                    fileGridAdapter.setFiles(currentFiles);
                    break;
                }
                case 7: {
                    fileGrid.setVisibility(View.GONE);
                    fileListView.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.VISIBLE);
                    break;
                }
                case 8: {
                    // The tool list was already refilled on the UI thread before this message
                    // arrives, so only a redraw is needed.
                    toolsLoaded = true;
                    loadingProgress.setVisibility(View.GONE);
                    retryCount = 0;
                    toolsAdapter.notifyDataSetChanged();
                    break;
                }
                case 9: {
                    // Each failure triggers an immediate new fetch until the count passes 5:
                    // failures 1 to 5 each retry, and the sixth stops the loop.
                    retryCount++;
                    if (retryCount > 5) {
                        // The error dialog appears only if the tools tab is still the one chosen;
                        // otherwise the failure is only recorded in connectFailed.
                        if (toolsPending) {
                            sendEmptyMessage(11);
                        }
                        connectFailed = true;
                    } else {
                        connectToServer();
                    }
                    break;
                }
                case 10: {
                    // Reattaching the adapter makes the grid rebuild from the current tool list.
                    toolsAdapter.notifyDataSetInvalidated();
                    fileListView.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.VISIBLE);
                    toolsGrid.setAdapter(toolsAdapter);
                    break;
                }
                case 11: {
                    // Skipped while finishing, since the dialog needs a live window.
                    if (!isFinishing()) {
                        loadingProgress.setVisibility(View.GONE);
                        DialogHelper.makeInfo(ProFileActivity.this, getText(R.string.apps_load_error)).show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Returns null for an empty icon array without calling the decoder; BitmapFactory also returns
     * null for bytes it cannot decode.
     */
    private Bitmap decodeBitmap(byte[] bytes) {
        Bitmap bmp = null;
        if (bytes.length != 0) {
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bmp;
    }

    /**
     * On yes, hands the file to GestureEventDispatcher.saveFile and opens CopyFileActivity with
     * the path in the saveFile extra. The dialog cannot be dismissed by back or by touching
     * outside it.
     */
    private void showSaveDialog(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips)
                .setMessage(getString(R.string.save_file) + " " + file.getName() + "?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tvRemoteManager.saveFile(file);
                        Intent intent = new Intent(ProFileActivity.this, CopyFileActivity.class);
                        intent.putExtra("saveFile", file.getPath());
                        startActivity(intent);

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Once the cast request to the device IP succeeds, sends every file in the image grid, using
     * the tapped grid position as the start index. The parent path is read from the first grid
     * entry, so the grid must hold at least one file.
     */
    private void openImagesFrom(final File file, final int position) {
        CastControlManager castControlManager = new CastControlManager(this);

        castControlManager.startRequest(appContext.getDeviceIp(), new CastControlManager.SuccessListener() {
            @Override
            public void onSuccess() {
                appContext.setStorageDir(file);

                fileList.clear();

                fileList.addAll(fileGridAdapter.getFiles());

                List<String> names = new ArrayList<String>();
                String parentDir = fileList.get(0).getParent();
                for (File f : fileList) {
                    names.add(f.getName());
                }

                sendOpenImages(parentDir, names, position);

            }
        });
    }

    /**
     * Passes a text command to MsgPassService through the command extra instead of writing to the
     * socket here.
     */
    private void startCommandService(String command) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", command);
        startService(intent);
    }

    /**
     * Builds a four-line body: the encoded parent path, the encoded external storage path, the
     * start index and the encoded list text, ended by a blank line. Nothing is sent when
     * ContextApp has no socket, and write errors are only logged.
     */
    private void sendOpenImages(String parent, List<String> files, int position) {
        Socket socket = appContext.getSocket();
        if (socket == null) {
            return;
        }
        try {
            String sendMsg = PathEncoder.encode(parent) + "\r\n" +
                    PathEncoder.encode(StoragePaths.externalStoragePath) + "\r\n" +
                    position + "\r\n" +
                    PathEncoder.encode(files.toString()) + "\r\n\r\n";

            // The message is sent in 1024-character pieces, each prefixed with its index and the piece count
            int pieceCount = sendMsg.length() / 1024 + 1;
            // For example, a 2500-character body gives 2500 / 1024 + 1 = 3 pieces covering
            // 0..1023, 1024..2047 and 2048..2499. A body of exactly 2048 characters also gives 3
            // pieces, the last of them empty.
            for (int i = 0; i < pieceCount; i++) {
                // The last piece gets no terminator because the body already ends with a blank
                // line; each earlier piece appends its own.
                if (i == pieceCount - 1) {
                    socket.getOutputStream().write(("OpenImages" + "\r\n" + i + "\r\n" +
                            +pieceCount + "\r\n" + sendMsg.substring(i * 1024, sendMsg.length())).getBytes());
                    socket.getOutputStream().flush();
                } else {
                    socket.getOutputStream().write(("OpenImages" + "\r\n" + i + "\r\n" +
                            +pieceCount + "\r\n" + sendMsg.substring(i * 1024, (i + 1) * 1024) + "\r\n\r\n").getBytes());
                    socket.getOutputStream().flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like openImagesFrom but for the list view, which mixes file types. Only images are
     * sent, so the tapped list position is mapped to an index among them. Example: for the list
     * [a.txt, b.jpg, c.png] and position 2, one image has been collected when i = 2, so
     * actualPosition is 1.
     */
    private void openImageAt(final File file, final int position) {

        CastControlManager castControlManager = new CastControlManager(this);

        castControlManager.startRequest(appContext.getDeviceIp(), new CastControlManager.SuccessListener() {
            @Override
            public void onSuccess() {

                appContext.setStorageDir(file);

                fileList.clear();

                List<File> files = fileListAdapter.getFiles();
                List<String> names = new ArrayList<String>();

                int actualPosition = 0;

                for (int i = 0; i < files.size(); i++) {
                    if (position == i) {
                        // Taken before the tapped file is added, so it equals the number of images
                        // that come before it.
                        actualPosition = fileList.size();
                    }

                    File f = files.get(i);
                    String mimeType = MimeTypes.getMimeType(f.getAbsolutePath());

                    if (mimeType.contains("image")) {
                        fileList.add(f);
                        names.add(f.getName());
                    }
                }

                sendOpenImages(file.getParent(), names, actualPosition);
            }
        });
    }

    /**
     * Sends the chosen tool's package name as a text command, followed by a blank-line terminator.
     */
    private void sendStartAppEvent(String packageName) {
        String sendMsg = "STARTAPPEVNET" + "\r\n" +
                packageName + "\r\n" + "\r\n";
        startCommandService(sendMsg);
    }

    /**
     * An entry named .# (in any case) means going up a level rather than a real file.
     */
    private boolean isHiddenMarker(File file) {
        return file.getName().equalsIgnoreCase(".#");
    }

    /**
     * Loads the directory that contains the marker, or the root listing when FileManager reports
     * that directory as a root.
     */
    private void navigateUp(File marker) {
        File parent = marker.getParentFile();
        if (fileManager.isRootDirectory(parent)) {
            showRootFiles();
        } else {
            loadDirectory(parent);
        }
    }

    /**
     * After the cast request succeeds, records the file's directory in ContextApp and hands the
     * file to GestureEventDispatcher.openFile.
     */
    private void saveFileRemotely(final File file) {
        CastControlManager castControlManager = new CastControlManager(this);

        castControlManager.startRequest(appContext.getDeviceIp(),
                new CastControlManager.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        appContext.setStorageDir(file);
                        tvRemoteManager.openFile(file);
                    }
                });
    }

    /**
     * Mode and message 1 show the directory in the list view.
     */
    private void loadDirectory(File dir) {
        currentMode = 1;
        currentFiles.clear();
        currentFiles.addAll(fileManager.listDirectory(dir));
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * Mode and message 3 keep the image grid, now with three columns, for the chosen directory.
     */
    private void loadSubdirectory(File dir) {
        currentMode = 3;
        currentFiles.clear();
        currentFiles.addAll(fileManager.listImageDirectory(dir));
        messageHandler.sendEmptyMessage(3);
    }

    private void exitActivity() {
        finish();
    }

    /**
     * Starts a background tool fetch; if starting the thread throws, a network message is shown.
     * With a null socket the thread starts but sends nothing and posts no result.
     */
    private void connectToServer() {
        Socket socket = appContext.getSocket();

        try {
            new ToolsInfoThread(socket).start();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.makeText(this, getText(R.string.network_unavailable),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts success at once when isToolsReady accepts the cached data; otherwise fetches over the
     * socket.
     */
    private void connectIfReady() {
        if (isToolsReady()) {
            messageHandler.sendEmptyMessage(8);
        } else {
            connectToServer();
        }
    }

    /**
     * Must run before any handler message, because it creates currentFiles, which handleMessage
     * reads.
     */
    private void initServices() {
        appContext = (ContextApp) getApplication();
        tvRemoteManager = new GestureEventDispatcher(appContext);

        currentFiles = new ArrayList<>();
    }

    /**
     * Both file views report to this activity's item and long-click listeners, and the screen
     * starts with the directory tab selected.
     */
    private void initViews() {
        directoryTab = (TextView) findViewById(R.id.tv_file_directory);
        directoryTab.setSelected(true);
        fileListView = (ListView) findViewById(R.id.lv_file_list);
        fileGrid = (GridView) findViewById(R.id.gv_file_grid);
        fileListAdapter = new FileListAdapter(this);
        fileListView.setAdapter(fileListAdapter);
        fileListView.setOnItemClickListener(this);
        fileListView.setOnItemLongClickListener(this);
        fileGridAdapter = new ImageGridAdapter(this);
        fileGrid.setOnItemClickListener(this);
        fileGrid.setOnItemLongClickListener(this);
        fileGrid.setAdapter(fileGridAdapter);

        toolsGrid = (GridView) findViewById(R.id.gv_tools_grid);
        loadingProgress = (ProgressBar) findViewById(R.id.pb_tools_loading);
        toolsAdapter = new ToolsAdapter(tvRemoteInfo, this);
        toolsGrid.setAdapter(toolsAdapter);
        toolsGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tool tap sends that tool's package name and then closes the screen.
                sendStartAppEvent(tvRemoteInfo.tools.get(position).packageName);
                finish();
            }
        });

        directoryTab.setOnClickListener(this);
        photoTab = (TextView) findViewById(R.id.tv_file_photo);
        photoTab.setOnClickListener(this);
        musicTab = (TextView) findViewById(R.id.tv_file_music);
        musicTab.setOnClickListener(this);
        videoTab = (TextView) findViewById(R.id.tv_file_video);
        videoTab.setOnClickListener(this);
        documentTab = (TextView) findViewById(R.id.tv_file_document);
        documentTab.setOnClickListener(this);

        toolsTab = (TextView) findViewById(R.id.tv_file_tools);
        toolsTab.setOnClickListener(this);
    }

    /**
     * Shows the tool grid through message 10 and starts no new fetch. The spinner appears only
     * until a fetch has succeeded, and once retries are exhausted the error is posted again after
     * one second.
     */
    private void showTools() {
        currentMode = 7;

        if (!toolsLoaded) {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        if (connectFailed) {
            messageHandler.sendEmptyMessageDelayed(11, 1000);
        }

        messageHandler.sendEmptyMessage(10);

        // Set last so that updateTabStyles, which onClick calls next, leaves the spinner visible.
        toolsPending = true;

    }

    private void showMusic() {
        currentMode = 4;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getAudios());
        messageHandler.sendEmptyMessage(4);
    }

    private void showDocuments() {
        currentMode = 6;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getDocuments());
        messageHandler.sendEmptyMessage(6);
    }

    private void showPhotos() {
        currentMode = 2;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getImages());
        messageHandler.sendEmptyMessage(2);
    }

    /**
     * A single root is opened directly rather than listed as one entry; several roots are listed
     * as they are.
     */
    private void showRootFiles() {
        if (rootFiles.size() == 1) {
            loadDirectory(rootFiles.get(0));
        } else {
            currentMode = 1;
            currentFiles.clear();
            currentFiles.addAll(rootFiles);
            messageHandler.sendEmptyMessage(1);
        }
    }

    private void showVideos() {
        currentMode = 5;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getVideos());
        messageHandler.sendEmptyMessage(5);
    }

    /**
     * The connection stores the proxy in remoteService; onDestroy unbinds it.
     */
    private void bindWebServer() {
        Intent intent = new Intent(this, WebServer.class);

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * fileManager stays null until initFileManager runs, so finish() may be called before the
     * permission is granted.
     */
    private void releaseFileManager() {
        if (fileManager != null) {
            fileManager.release();
        }
    }

    /**
     * Resets every tab to 0.6 alpha and the normal size, then highlights the tab for currentMode;
     * modes 2 and 3 both highlight the photo tab.
     */
    private void updateTabStyles() {
        musicTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        videoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        documentTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        photoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        directoryTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        toolsTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));

        musicTab.setAlpha(0.6f);
        videoTab.setAlpha(0.6f);
        documentTab.setAlpha(0.6f);
        photoTab.setAlpha(0.6f);
        directoryTab.setAlpha(0.6f);
        toolsTab.setAlpha(0.6f);

        if (currentMode == 4) {
            musicTab.setAlpha(1f);
            musicTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }

        if (currentMode == 5) {
            videoTab.setAlpha(1f);
            videoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }

        if (currentMode == 6) {
            documentTab.setAlpha(1f);
            documentTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }

        if (currentMode == 3 || currentMode == 2) {
            photoTab.setAlpha(1f);
            photoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }

        if (currentMode == 1) {
            directoryTab.setAlpha(1f);
            directoryTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }

        if (currentMode == 7) {
            toolsTab.setAlpha(1f);
            toolsTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }

        // Hides the spinner when another tab was chosen, since onClick has already cleared
        // toolsPending.
        if (!toolsPending) {
            loadingProgress.setVisibility(View.GONE);
        }

    }

    // Reads and discards pending input until a read times out or the stream ends
    void drainSocket() {
        // Each read waits at most 500 ms, and a timeout ends the loop because it arrives as an
        // IOException. A peer that keeps sending keeps the loop running. The 500 ms timeout
        // remains set afterwards.
        if (appContext.getSocket() != null) {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    appContext.getSocket().setSoTimeout(500);
                    if (appContext.getSocket().getInputStream().read(buffer) == -1) {
                        break;
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }
    }

    /**
     * A tap on .# goes up, a tap on a directory opens it in place, and any other file is sent
     * before the screen closes. finish() is called right after the cast request starts, without
     * waiting for its callback.
     */
    public void onFileClicked(int position) {
        File file = currentFiles.get(position);

        if (isHiddenMarker(file)) {
            navigateUp(file);
            return;
        }

        if (file.isDirectory()) {
            loadDirectory(file);
        } else {
            String mimeType = MimeTypes.getMimeType(file.getAbsolutePath());

            if (!mimeType.contains("image")) {
                saveFileRemotely(file);
            } else {
                openImageAt(file, position);
            }

            finish();
        }
    }

    /**
     * Keeps the proxy from the WebServer binding in remoteService; a disconnect changes nothing.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = RemoteService.Stub.asInterface(service);
        }
    };

    /**
     * Runs on ToolsInfoThread. It reads until the byte count reaches the length that
     * TvRemoteInfo.readLength derives from the bytes gathered so far, or until the stream ends.
     * Any exception, including a read timeout, makes it return false.
     * GestureEventDispatcher.receiving stays true during the read and is cleared on every return
     * path.
     */
    boolean receiveToolsInfo(Socket socket) {
        GestureEventDispatcher.receiving = true;
        boolean receivedSuccess = false;
        byte[] buffer = new byte[4096];

        // The host address stored later comes from ContextApp's socket, not necessarily from the
        // socket passed in.
        Socket currentSocket = appContext.getSocket();
        if (responseBuffer == null) {
            responseBuffer = new ByteArrayOutputStream();
        } else {
            responseBuffer.reset();
        }
        int totalRead = 0;
        int read = 0;
        try {
            do {
                read = socket.getInputStream().read(buffer);
                if (read != -1) {
                    responseBuffer.write(buffer, 0, read);
                    totalRead += read;
                } else {
                    break;
                }
            } while (totalRead < TvRemoteInfo.readLength(responseBuffer.toByteArray(), 0));
        } catch (Exception e) {
            e.printStackTrace();
            GestureEventDispatcher.receiving = false;
            return false;
        }
        // Invalid data makes the method return false, which the thread turns into message 9 and a
        // retry.
        boolean isValid = tvRemoteInfo.isValid(responseBuffer.toByteArray());
        if (isValid) {
            final byte[] data = responseBuffer.toByteArray();
            // tools is the same list object the ToolsAdapter shows, so it is emptied in place, never
            // replaced. Replacing it would leave the adapter showing the old list. It is changed on
            // the UI thread, before message 8 notifies the adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvRemoteInfo.tools.clear();
                    tvRemoteInfo.parseTools(data);
                }
            });
            // Device info is parsed here on the worker thread, unlike the tool list.
            tvRemoteInfo.parseDeviceInfo(responseBuffer.toByteArray());
            tvRemoteInfo.setHostAddress(currentSocket.getInetAddress().getHostAddress().getBytes());
            receivedSuccess = true;
        }
        GestureEventDispatcher.receiving = false;
        return receivedSuccess;
    }

    /**
     * Accepts cached tool data only when it was recorded for the host of the current socket; a
     * valid cached payload is parsed into the tool list and true is returned. Once device info
     * exists, ContextApp must hold a non-null socket.
     */
    boolean isToolsReady() {
        byte[] deviceIpBytes = tvRemoteInfo.getDeviceIp();
        if (deviceIpBytes != null) {
            String targetDeviceIp = new String(deviceIpBytes);
            if (!appContext.getSocket().getInetAddress().getHostAddress().equalsIgnoreCase(targetDeviceIp)) {
                return false;
            }
            byte[] payload = tvRemoteInfo.getPayload();
            if (payload != null) {
                if (tvRemoteInfo.isValid(payload)) {
                    tvRemoteInfo.parseTools(payload);
                    return true;
                }
            }

        }
        return false;
    }

    void showPermissionRationale() {
        DialogHelper.makeInfo(this, getString(R.string.permission_storage_rationale)).show();
    }

    /**
     * FileManager change callback that reloads the category on screen. Modes 1 and 3 are not
     * reloaded, and the tool grid is rebuilt only when the two list sizes differ.
     */
    @Override
    public void onFilesChanged() {
        switch (currentMode) {
            case 2:
                showPhotos();
                break;
            case 4:
                showMusic();
                break;
            case 5:
                showVideos();
                break;
            case 6:
                showDocuments();
                break;
            case 7:
                if (tvRemoteInfo.tools.size() != toolsAdapter.items.size()) {
                    showTools();
                }
        }
    }

    /**
     * Picks a camera folder for this app's caching service. It uses the fixed removable path if
     * that is a directory with length above 0, otherwise external_sd/DCIM/Camera under external
     * storage if that qualifies, otherwise DCIM/Camera there. The path is lowercased before it is
     * sent.
     */
    public void startCameraCache() {

        String sdDirectory = "/storage/sdcard1/DCIM/Camera";


        File sdcardDir = new File("/storage/sdcard1/DCIM/Camera");
        if (!sdcardDir.exists() || !sdcardDir.isDirectory() || sdcardDir.length() <= 0) {
            File externalSdDir = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera");
            if (externalSdDir.exists() && externalSdDir.isDirectory() && externalSdDir.length() > 0) {
                sdDirectory = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
            } else {
                sdDirectory = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
            }
        }

        final Intent intent = new Intent("com.zalletia.eshare.intent.CACHE_1920X1080");
        intent.setPackage(getPackageName());
        intent.putExtra("dir", sdDirectory.toLowerCase());
        startService(intent);
        Log.e("Lee", "startService: ProFileActivity2 = " + sdDirectory);
    }

    /**
     * Later calls reuse the FileManager singleton and the root list; each call registers for
     * change callbacks and shows the roots.
     */
    public void initFileManager() {
        if (fileManager == null) {
            fileManager = FileManager.getInstance(this);
        }
        if (rootFiles == null) {
            rootFiles = fileManager.getRootDirectories();
        }
        fileManager.setListener(this);
        showRootFiles();
        updateTabStyles();
    }

    /**
     * The file manager is released on every finish, including those right after a file is sent.
     */
    @Override
    public void finish() {
        super.finish();
        releaseFileManager();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result for request code 10 closes this screen as well.
        if (resultCode == RESULT_CANCELED && requestCode == 10) {
            finish();
        }
    }

    /**
     * File tabs load only once hasFiles is true and request the permission again until then; the
     * tools tab needs no permission.
     */
    @Override
    public void onClick(View view) {

        toolsPending = false;

        switch (view.getId()) {
            case R.id.tv_file_directory: {
                if (hasFiles) {
                    showRootFiles();
                } else {
                    PermissionChecker.request(this);
                }
                break;
            }
            case R.id.tv_file_document: {
                if (hasFiles) {
                    showDocuments();
                } else {
                    PermissionChecker.request(this);
                }
                break;
            }
            case R.id.tv_file_music: {
                if (hasFiles) {
                    showMusic();
                } else {
                    PermissionChecker.request(this);
                }
                break;
            }
            case R.id.tv_file_photo: {
                if (hasFiles) {
                    showPhotos();
                } else {
                    PermissionChecker.request(this);
                }
                break;
            }
            case R.id.tv_file_tools: {
                showTools();
                break;
            }
            case R.id.tv_file_video: {
                if (hasFiles) {
                    showVideos();
                } else {
                    PermissionChecker.request(this);
                }
                break;
            }
        }
        updateTabStyles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Allows disk and network calls on the main thread before anything else runs.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                .build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pro_file);
        setFinishOnTouchOutside(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initServices();
        initViews();
        // Starts the tool fetch at once so the list can be ready before the tools tab is opened;
        // the permission request and the WebServer binding follow.
        connectIfReady();
        PermissionChecker.request(this);
        bindWebServer();
        PermissionChecker.check(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A grid directory opens in place and its path goes to the caching service; a grid file
        // sends the whole grid starting at that position and then closes the screen.
        switch (parent.getId()) {

            case R.id.lv_file_list: {
                onFileClicked(position);
                break;
            }
            case R.id.gv_file_grid: {
                File file = (File) fileGridAdapter.getItem(position);

                if (file.isDirectory()) {
                    loadSubdirectory(file);

                    final Intent intent = new Intent("com.zalletia.eshare.intent.CACHE_1920X1080");
                    intent.setPackage(ProFileActivity.this.getPackageName());
                    intent.putExtra("dir", file.getAbsolutePath());
                    ProFileActivity.this.startService(intent);
                    Log.e("Lee", "startService: ProFileActivity1 = " + file.getAbsolutePath());

                } else {
                    openImagesFrom(file, position);
                    finish();
                }

                break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Both file views index currentFiles, so the position is valid for either view.
        showSaveDialog(currentFiles.get(position));
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. From an image directory it returns to all images; in the
        // directory list it goes up when the first entry is the .# marker; otherwise, including an
        // empty list, the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentMode == 3) {
                currentMode = 2;
                currentFiles.clear();
                currentFiles.addAll(fileManager.getImages());
                messageHandler.sendEmptyMessage(2);
            } else if (currentMode == 1) {
                if (currentFiles.size() < 1) {
                    exitActivity();
                } else {
                    File dir = currentFiles.get(0);
                    if (dir != null && isHiddenMarker(dir)) {
                        navigateUp(dir);
                    } else {
                        exitActivity();
                    }
                }
            } else {
                exitActivity();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionChecker.onResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindWebServer in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Fetch sequence: discard stale input, write the request with a 3000 ms timeout, read the
     * reply, post 8 on success or 9 on failure, then set the timeout back to 500 ms. A failed
     * write is only logged, and the read still runs.
     */
    private class ToolsInfoThread extends Thread {
        Socket socket;

        ToolsInfoThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            drainSocket();
            if (socket != null) {
                try {
                    socket.setSoTimeout(3000);
                    socket.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                boolean received = receiveToolsInfo(socket);

                if (received) {
                    messageHandler.sendEmptyMessage(8);
                } else {
                    messageHandler.sendEmptyMessage(9);
                }

                try {
                    socket.setSoTimeout(500);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows tool icons and labels. items is the TvRemoteInfo tools list itself, so changes to that
     * list appear after a notify call.
     */
    private class ToolsAdapter extends BaseAdapter {
        class ViewHolder {
            ImageView icon;
            TextView label;
        }

        private LayoutInflater inflater;
        private ArrayList<ToolItem> items;
        private Context context;

        ToolsAdapter(TvRemoteInfo info, Context context) {

            this.context = context;
            this.items = info.tools;
            inflater = LayoutInflater.from(ProFileActivity.this);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through the ViewHolder tag and decodes the icon on every bind; an empty icon
         * array yields a drawable with no bitmap.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.tools_grid_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_tools_grid_item);
                holder.label = (TextView) convertView.findViewById(R.id.tv_tools_grid_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), decodeBitmap(items.get(position).icon));
            holder.icon.setImageDrawable(drawable);
            holder.label.setText(items.get(position).label);
            return convertView;

        }
    }
}
