/*
 * Runs the main screen of a phone client that connects to a receiver device, browses local storage
 * by category, and hands files, mirroring and remote control to other screens. On creation it
 * opens the device picker for a result, and a returned choice runs ConnectTask. ConnectTask opens
 * a socket to the receiver and sends the auth message. On success it stores the device in default
 * preferences and hands the socket to the application object. Browsing relies on displayedFiles
 * and currentMode: each show or load method refills the list, sets the mode and posts that mode to
 * messageHandler, which swaps between the list and grid views. Bits parsed from the receiver's
 * feature string choose the password step, the monitor service and the mirror screen, and finish()
 * releases the file manager, services and socket.
 */
package com.zalletia.eshare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.control.CastControlManager;
import app.update.DeviceFeatureChecker;
import app.util.ConfigPrefs;
import app.util.PermissionUtils;
import com.baidu.mobstat.s;
import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.escreen.debug.FileManager;
import com.zalletia.escreen.debug.Logger;
import com.zalletia.eshare.tvremote.GestureEventDispatcher;
import com.zalletia.eshare.tvremote.NewRemoteMainActivity;
import com.zalletia.eshare.tvremote.RemoteMainActivity;
import com.zalletia.eshare.tvremote.RemoteMainActivityV2;
import com.eshare.donviewclient.R;
import com.eshare.mirror.AndroidMirrorScreenCaptureService;
import com.eshare.mirror.MirrorManager;
import app.update.UpdateChecker;
import com.eshare.util.ClickGuard;
import common.ui.dialog.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own item-click, long-click and view-click listener for the tabs, list and grid. It
 * is also the FileManager listener, so storage changes refresh the current category.
 */
public class MainActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener, FileManager.FileManagerListener {

    private static final String TAG = "MainActivity";
    private RelativeLayout directoryLayout, imageLayout, audioLayout, videoLayout, documentLayout, apkLayout, deviceListLayout;
    private LinearLayout wirelessEntertainmentLayout, mirrorTvLayout, keyMouseLayout, fileShareLayout, settingLayout, emyliveLayout, escreenLayout;

    private ListView listView;
    private GridView gridView;
    private ProgressDialog connectDialog;
    private GestureEventDispatcher remoteController;
    private FileListAdapter fileAdapter;
    private ImageGridAdapter gridAdapter;
    /**
     * Backing list for whichever view is shown. Show and load methods clear and refill it in
     * place, and openItem and onItemLongClick index it by the clicked position.
     */
    private ArrayList<File> displayedFiles = new ArrayList<>();
    /**
     * Mode codes shared by the handler, the tabs and the back key: 1 directory listing, 2 image
     * folders, 3 images of one folder, 4 audio, 5 video, 6 documents, 7 APKs.
     */
    private int currentMode;
    /**
     * Storage roots, fetched once by initFileManager and reused by every later return to the root.
     */
    private ArrayList<File> rootFiles;
    private FileManager fileManager;
    /**
     * Read in onResume from device_feature_pro; picks which cache intent action the grid folder
     * and camera folder requests use.
     */
    private boolean proDevice;
    private PowerManager.WakeLock wakeLock;

    /**
     * Set in onStart and cleared in onStop; read through isActivityStarted.
     */
    private boolean activityStarted;

    /**
     * Set when the web server binding connects. ConnectTask polls it for the port to announce, and
     * uses the application's listen port while it is still null.
     */
    private RemoteService remoteService;
    private TextView deviceNameView;

    private ContextApp app;
    private boolean pendingMirror = false;
    /**
     * Password exchange over the connect socket; ConnectTask gives it the socket before asking
     * whether a password is needed.
     */
    PasswordDialog authManager;
    private MirrorManager mirrorManager;
    private MediaProjectionManager projectionManager;
    SharedPreferences prefs;
    /**
     * Public and static, so any class can read it. openFile and openImage clear it and refill it
     * with the current list just before starting a player.
     */
    public static List<File> mediaPlaylist = new ArrayList<>();

    /**
     * onServiceDisconnected leaves remoteService as it was.
     */
    private final ServiceConnection webServerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = RemoteService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };
    /**
     * 是否已经加载过文件。
     */
    private boolean filesLoaded = false;
    /**
     * Time of the last back press that showed the exit hint, in milliseconds; zero until the first
     * press.
     */
    private long lastBackTime = 0L;
    /**
     * Set at the end of onCreate and returned by getInstance.
     */
    public static MainActivity instance = null;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity. View
     * updates posted by the show methods therefore run on the main thread after the current call
     * returns.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Flips to true the first time any mode delivers at least one file and is never reset
            // in this class. The tab clicks use it to choose between showing a category and asking
            // for file access again.
            if (displayedFiles.size() >= 1) {
                filesLoaded = true;
            }
            switch (msg.what) {
                // Directory listings and the non-image categories all use the list view.
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    fileAdapter.setFiles(displayedFiles);
                    break;
                case 2:
                    // Mode 2 shows image folders in two columns; mode 3 shows one folder's images
                    // in three.
                    gridView.setNumColumns(2);
                    gridView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    gridAdapter.setFiles(displayedFiles);
                    break;
                case 3:
                    gridView.setNumColumns(3);
                    gridView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    gridAdapter.setFiles(displayedFiles);
            }
        }

    };

    /**
     * Stored as device_network_id after a successful connect; reads the current Wi-Fi connection's
     * id from the application-level WifiManager.
     */
    private int getWifiNetworkId() {
        WifiManager wifiManager=(WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getNetworkId();
    }

    /**
     * Must run before initViews and onResume, which use prefs, app and the controllers created
     * here. Below Android M the overlay grant is not checked; from M on, a missing grant opens the
     * explanation dialog at once.
     */
    private void initServices() {
        s.b(this);
        app = (ContextApp) getApplication();
        remoteController = new GestureEventDispatcher(app);
        authManager = new PasswordDialog(this);

        displayedFiles = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                showOverlayPermissionDialog();
            }
        }
    }

    /**
     * 初始化界面。
     */
    private void initViews() {
        // The live entry always stays visible. The screen-share entry below is hidden before
        // Lollipop or when the projection service lookup throws.
        emyliveLayout = (LinearLayout) this.findViewById(R.id.layout_emylive);
        emyliveLayout.setOnClickListener(this);

        escreenLayout = (LinearLayout) this.findViewById(R.id.layout_escreen);
        escreenLayout.setOnClickListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            escreenLayout.setVisibility(View.GONE);
        } else {
            try {
                MediaProjectionManager projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            } catch (Exception ex) {
                escreenLayout.setVisibility(View.GONE);
                ex.printStackTrace();
            }
        }

        // The wireless entertainment entry is registered for clicks but hidden, and its click case
        // does nothing.
        wirelessEntertainmentLayout = (LinearLayout) this.findViewById(R.id.layout_wuxianyule);
        wirelessEntertainmentLayout.setOnClickListener(this);
        wirelessEntertainmentLayout.setVisibility(View.GONE);

        keyMouseLayout = (LinearLayout) this.findViewById(R.id.layout_key_mouse);
        keyMouseLayout.setOnClickListener(this);

        mirrorTvLayout = (LinearLayout) this.findViewById(R.id.layout_mirror_tv);
        mirrorTvLayout.setOnClickListener(this);
        mirrorTvLayout.setVisibility(View.VISIBLE);

        deviceListLayout = (RelativeLayout) this.findViewById(R.id.ll_devicelist);
        deviceListLayout.setOnClickListener(this);

        settingLayout = (LinearLayout) this.findViewById(R.id.ll_setting);
        settingLayout.setOnClickListener(this);

        ImageView arrow = (ImageView) this.findViewById(R.id.arrow);
        directoryLayout = (RelativeLayout) this.findViewById(R.id.layout_directory);
        // The directory tab starts selected before any mode has been set.
        directoryLayout.setSelected(true);
        listView = (ListView) this.findViewById(R.id.file_list);
        gridView = (GridView) this.findViewById(R.id.gridview);
        fileAdapter = new FileListAdapter(this);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        gridAdapter = new ImageGridAdapter(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setAdapter(gridAdapter);

        fileShareLayout = (LinearLayout) this.findViewById(R.id.ll_file_share);
        fileShareLayout.setOnClickListener(this);

        directoryLayout = (RelativeLayout) this.findViewById(R.id.layout_directory);
        directoryLayout.setOnClickListener(this);
        imageLayout = (RelativeLayout) this.findViewById(R.id.layout_image);
        imageLayout.setOnClickListener(this);
        audioLayout = (RelativeLayout) this.findViewById(R.id.layout_audio);
        audioLayout.setOnClickListener(this);
        videoLayout = (RelativeLayout) this.findViewById(R.id.layout_video);
        videoLayout.setOnClickListener(this);
        documentLayout = (RelativeLayout) this.findViewById(R.id.layout_document);
        documentLayout.setOnClickListener(this);
        apkLayout = (RelativeLayout) this.findViewById(R.id.layout_apk);
        apkLayout.setOnClickListener(this);
        // The APK tab is hidden, though its click case stays wired to showApks.
        apkLayout.setVisibility(View.GONE);


        deviceNameView = (TextView) this.findViewById(R.id.tv_curdevice);

    }

    /**
     * A QR-started connection skips the password check. Otherwise the hex after "sn=0x" in the
     * feature string is parsed and bit 6 tested: "sn=0x40" gives 64, and 64 >> 6 = 1, so true;
     * "sn=0x3F" gives 63, whose bit 6 is 0, so false. Empty feature text or no match returns
     * false. A value above 7FFFFFFF, or a word character that isn't hex, makes Integer.valueOf
     * throw NumberFormatException.
     */
    private boolean hasPasswordFeature() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        boolean fromQr = sp.getBoolean("come_from_qr", false);
        if (fromQr)
            return false;

        if (app == null) {
            app = (ContextApp) this.getApplication();
        }

        String supportString = app.getFeatures();
        if (!TextUtils.isEmpty(supportString)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher m = pattern.matcher(supportString);

            if (m.find()) {
                String snString = m.group(1);

                Log.e("eshare","feature is "+snString);
                int sn = Integer.valueOf(snString, 16);
                // Shift binds tighter than &, so this is (sn >> 6) & 1.
                int bit6 = sn >> 6 & 1;
                if (bit6 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bit 9 makes startModeratorService use ModeratorService instead of AndroidMoniterService.
     * Same parse as hasPasswordFeature without the QR check; app must already be set.
     */
    private boolean isServerWindowVersion() {
        String supportString = app.getFeatures();
        if (!TextUtils.isEmpty(supportString)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher m = pattern.matcher(supportString);

            if (m.find()) {
                String snString = m.group(1);

                Log.e("eshare","feature is "+snString);
                int sn = Integer.valueOf(snString, 16);
                // Example: "sn=0x200" is 512, and 512 >> 9 = 1, so ModeratorService is chosen.
                int bit9 = sn >> 9 & 1;
                if (bit9 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only while the most recently created instance is between onStart and onStop; false
     * before any onCreate.
     */
    public static boolean isActivityStarted() {
        return instance!=null && instance.activityStarted;
    }

    /**
     * Bit 21 selects RemoteMainActivityV2 in openMirrorTv: "sn=0x200000" is 2097152, which shifted
     * right 21 gives 1. It reads app directly, so initServices must have run.
     */
    private boolean hasMirrorV2Feature() {
        String supportString = app.getFeatures();
        if (!TextUtils.isEmpty(supportString)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher m = pattern.matcher(supportString);

            if (m.find()) {
                String snString = m.group(1);

                Log.e("eshare","feature is "+snString);
                int sn = Integer.valueOf(snString, 16);
                int bit21 = sn >> 21 & 1;
                if (bit21 == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sent from onResume on Lollipop and later, so a mirror session is told to stop whenever this
     * screen comes back.
     */
    private void stopMirrorBroadcast(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            sendBroadcast(new Intent("com.eshare.mirror.stopmirror"));
        }
    }

    /**
     * show overlay request
     */
    private void showOverlayPermissionDialog() {
        // The dialog is shown before its window attributes are changed, so the size below applies
        // to the visible window. Width is the screen width less a sixth: 1080 px gives 1080 - 180
        // = 900.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.eshare_permission_request, null);
        dialog.setView(view, 0, 0, 0, 0);

        dialog.show();
        int width = getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width - width / 6;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        // The allow button closes the dialog and opens this package's overlay settings page. It is
        // started without a request code, so no result returns here.
        view.findViewById(R.id.eshar_tv_per_request_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each category method follows the same order: set the mode, refill displayedFiles from
     * FileManager, then post the mode so the handler swaps views with the new list.
     */
    private void showApks() {
        currentMode = 7;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.getApks());
        messageHandler.sendEmptyMessage(7);
    }

    private void showAudios() {
        currentMode = 4;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.getAudios());
        messageHandler.sendEmptyMessage(4);
        Logger.log("show audios " + displayedFiles.size());
    }

    private void showDocuments() {
        currentMode = 6;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.getDocuments());
        messageHandler.sendEmptyMessage(6);
    }

    private void showImages() {
        currentMode = 2;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.getImages());
        messageHandler.sendEmptyMessage(2);
    }

    /**
     * Needs rootFiles from initFileManager. A single root is opened directly into its contents;
     * two or more roots are listed as mode 1.
     */
    private void showStorageRoot() {
        if (rootFiles.size() == 1) {
            loadDirectory(rootFiles.get(0));
        } else {
            currentMode = 1;
            displayedFiles.clear();
            displayedFiles.addAll(rootFiles);
            messageHandler.sendEmptyMessage(1);
        }
    }

    private void showVideos() {
        currentMode = 5;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.getVideos());
        messageHandler.sendEmptyMessage(5);
    }

    /**
     * The service class follows bit 9 of the feature word. stopModeratorService stops both
     * classes, whichever one was started.
     */
    private void startModeratorService() {
        Intent intent = null;
        Log.e("MainActivity","startModeratorService");
        if (isServerWindowVersion()){
            intent = new Intent(getApplicationContext(), ModeratorService.class);
        }else{
            Log.e("MainActivity","is not ServerWindowVersion !");
            intent = new Intent(getApplicationContext(), AndroidMoniterService.class);
        }

        startService(intent);
    }

    private void openKeyMouseRemote() {
        Intent intent = new Intent(this, NewRemoteMainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Both mirror screens get the startMirror extra. The animation override follows startActivity
     * so it applies to that transition.
     */
    private void openMirrorTv() {
        Intent intent = null;
        if (hasMirrorV2Feature()){
            intent = new Intent(this, RemoteMainActivityV2.class);
        }else{
            intent = new Intent(this, RemoteMainActivity.class);
        }
        intent.putExtra("startMirror", true);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Request code 11 lets onActivityResult reopen the picker on RESULT_FIRST_USER, or connect on
     * RESULT_OK.
     */
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        this.startActivityForResult(intent, 11);
    }

    /**
     * The upload screen receives the application's listen port as a string extra.
     */
    private void openUpload() {
        Intent intent = new Intent(this, UploadActivity.class);

        intent.putExtra("port", String.valueOf(app.getListenPort()));
        this.startActivity(intent);
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; webServerConnection then fills
     * remoteService.
     */
    private void bindWebServer() {
        Intent intent = new Intent(this, WebServer.class);
        this.bindService(intent, webServerConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Both monitor service classes are stopped, because which one started depends on the feature
     * bit at connect time.
     */
    private void stopModeratorService() {
        Log.e("MainActivity","stopModeratorService");
        Intent intent = new Intent(getApplicationContext(), ModeratorService.class);
        this.stopService(intent);

        intent = new Intent(getApplicationContext(), AndroidMoniterService.class);
        this.stopService(intent);
    }

    private void stopMirrorService(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(this, AndroidMirrorScreenCaptureService.class);
            this.stopService(intent);
        }
    }

    private void closeFileManager() {
        if (fileManager != null) {
            fileManager.release();
        }
    }

    /**
     * unbindService throws IllegalArgumentException when not bound; that and any other error are
     * ignored so the stopService call still runs.
     */
    private void unbindWebServer() {
        Intent intent = new Intent(this, WebServer.class);
        try {
        this.unbindService(webServerConnection);
        } catch (Exception e) {
        }
        this.stopService(intent);
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every path waits for CastControlManager's request to the current device IP to succeed. A
     * file deleted since it was listed stops there. Audio opened from the audio tab (mode 4)
     * passes the whole list and the tapped position. Video from the video tab (mode 5) passes the
     * list without a position. The same files opened from a directory listing get no playlist.
     */
    private void openFile(final int position, final File file) {
        Log.e(TAG, "ip::" + app.getDeviceIp());
        new CastControlManager(this).startRequest(app.getDeviceIp(), new CastControlManager.SuccessListener() {
            @Override
            public void onSuccess() {
                if (!file.exists()) {
                    return;
                }
                app.setStorageDir(file);
                String type = MimeTypes.getMimeType(file.getAbsolutePath());
                // Mime checks are substring tests, so a type such as audio/mpeg matches "audio".
                // Non-image files are cast here, while images are left to ImageControl.
                if (!type.contains("image")) {
                    remoteController.castFile(file);
                }
                // Cleared on every open, so a player started without hasmedia finds an empty list.
                mediaPlaylist.clear();
                Intent intent;
                if (type.contains("audio")) {
                    intent = new Intent(MainActivity.this, RemotePlayer.class);
                    if (currentMode == 4) {
                        mediaPlaylist.addAll(fileAdapter.getFiles());
                        intent.putExtra("hasmedia", true);
                        intent.putExtra("musicPosition", position);
                    }
                } else if (type.contains("video")) {
                    intent = new Intent(MainActivity.this, VideoPlayerActivity.class);
                    if (currentMode == 5) {
                        mediaPlaylist.addAll(fileAdapter.getFiles());
                        intent.putExtra("hasmedia", true);
                    }
                } else if (type.contains("image")) {
                    intent = new Intent(MainActivity.this, ImageControl.class);
                } else {
                    intent = new Intent(MainActivity.this, NewRemoteMainActivity.class);
                }
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
            }
        });

    }

    /**
     * Not cancelable, so only the two buttons close it. Yes asks the remote controller to save the
     * file and then opens CopyFileActivity with the file's path.
     */
    private void showSaveFileDialog(final File file) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.tips);
        dialogBuilder.setMessage(getString(R.string.save_file) + " " + file.getName() + "?");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                remoteController.saveFile(file);

                Intent intent = new Intent(MainActivity.this, CopyFileActivity.class);
                intent.putExtra("saveFile", file.getPath());
                MainActivity.this.startActivity(intent);
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        AlertDialog saveDialog = dialogBuilder.create();
        saveDialog.show();
    }

    /**
     * Called after a successful connect, so the name shown is the one ConnectTask has just
     * written. It also starts the file access and camera folder permission requests through
     * PermissionHelper.
     */
    private void updateDeviceName() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceName = sp.getString("device_name", "");
        deviceNameView.setText(deviceName);

        PermissionHelper.requestFileAccess(this);
        PermissionHelper.requestCameraDir(this);
    }

    /**
     * An entry named .# (any case) stands for the parent folder: openItem and the back key both go
     * up through openParentDirectory when they meet it.
     */
    private boolean isSpecialFile(File f) {
        return f.getName().equalsIgnoreCase(".#");
    }

    /**
     * 根据mode更新tab选中状态。
     */
    private void updateTabSelection() {
        // All six tabs are cleared first, then the one matching currentMode is selected; modes 2
        // and 3 share the image tab.
        audioLayout.setSelected(false);
        videoLayout.setSelected(false);
        documentLayout.setSelected(false);
        imageLayout.setSelected(false);
        directoryLayout.setSelected(false);
        apkLayout.setSelected(false);
        if (currentMode == 4) {
            audioLayout.setSelected(true);
        }
        if (currentMode == 5) {
            videoLayout.setSelected(true);
        }
        if (currentMode == 6) {
            documentLayout.setSelected(true);
        }
        if (currentMode == 3 || currentMode == 2) {
            imageLayout.setSelected(true);
        }
        if (currentMode == 1) {
            directoryLayout.setSelected(true);
        }
        if (currentMode == 7) {
            apkLayout.setSelected(true);
        }
    }

    /**
     * Goes to the parent of the .# entry. Reaching a storage root shows the root list, or the
     * single root's contents, instead of listing the root as an ordinary folder.
     */
    private void openParentDirectory(File specialFile) {
        File parent = specialFile.getParentFile();
        if (fileManager.isRootDirectory(parent)) {
            showStorageRoot();
        } else {
            loadDirectory(parent);
        }
    }

    /**
     * After the cast request succeeds, the grid's current list becomes the playlist; no position
     * extra is sent.
     */
    private void openImage(final File file) {
        new CastControlManager(this).startRequest(app.getDeviceIp(), new CastControlManager.SuccessListener() {
            @Override
            public void onSuccess() {
                app.setStorageDir(file);
                mediaPlaylist.clear();
                mediaPlaylist.addAll(gridAdapter.getFiles());

                Intent intent = new Intent(MainActivity.this, ImageControl.class);
                intent.putExtra("hasmedia", true);
                MainActivity.this.startActivity(intent);

                Logger.log("open it " + file.getAbsolutePath());
            }
        });
    }

    private void loadDirectory(File directory) {
        currentMode = 1;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.listDirectory(directory));
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * Mode 3 lists images of one folder for the three-column grid; the back key returns from it to
     * mode 2.
     */
    private void loadThumbnailDirectory(File directory) {
        currentMode = 3;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.listImageDirectory(directory));
        messageHandler.sendEmptyMessage(3);
    }


/**
 * 返回键处理。
 */
    private void handleBackPress() {
        // Two presses within 2000 ms finish the activity. A press at 10000 ms shows the hint and
        // stores 10000. A press at 11500 ms differs by 1500 and finishes. One at 12500 ms differs
        // by 2500 and shows the hint again.
        Logger.log("OnKeyBackAction ");
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            DialogHelper.makeText(getApplicationContext(),
                    getString(R.string.outapp), Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            Logger.log("keyDownTime " + lastBackTime);
            finish();
        }
    }

    /**
     * Null until onCreate has run.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Called after connect to turn the key and mouse controls on; needs initViews to have run.
     */
    public void setRemoteEnabled(boolean enabled) {
        keyMouseLayout.setEnabled(enabled);
        findViewById(R.id.mouse).setEnabled(enabled);
    }
    /**
     * 根据用户选择，设备名称。
     *
     * @param deviceName 设备名称
     */
    public void setDeviceName(String deviceName) {
        if (deviceNameView != null) {
            deviceNameView.setText(deviceName);
        }
    }

    /**
     * 根据用户点击打开文件夹、图片、音乐、视频等。
     *
     * @param position 点击项
     */
    public void openItem(int position) {
        // Rapid taps are dropped before the position is read.
        if (ClickGuard.isRapidClick()) {
            return;
        }
        // The position indexes displayedFiles, which the handler gave to the list adapter.
        File file = displayedFiles.get(position);
        Logger.log("onclick " + file.getAbsolutePath() + " " + position);
        if (isSpecialFile(file)) {
            openParentDirectory(file);

        } else if (file.isDirectory()) {
            loadDirectory(file);

        } else {
            openFile(position, file);
        }
    }

    @Override
    public void onFilesChanged() {
        // Only the category modes 2, 4, 5, 6 and 7 are reloaded from the file manager. A directory
        // listing (1) or a single image folder (3) stays as shown.
        switch (currentMode) {
            case 4: {
                showAudios();
                break;
            }
            case 2: {
                showImages();
                break;
            }
            case 5: {
                showVideos();
                break;
            }
            case 6: {
                showDocuments();
                break;
            }
            case 7: {
                showApks();
                break;
            }
        }
    }

    @Override
    public void finish() {
        // Teardown runs from finish, so it follows a double back press or a cancelled first picker
        // with no device. onDestroy only dismisses the dialog and stops the monitor services.
        super.finish();

        Log.d("miao", "MainActivity finish...");
        closeFileManager();
        releaseWakeLock();
        stopMirrorService();
        unbindWebServer();
        // The socket is closed last, after the web server is unbound and stopped.
        destroySocket();
    }

    /**
     * Called first in onCreate with request code 10; it stops any running monitor service because
     * a device is being chosen again.
     */
    public void startFindDevice() {
        Intent intent = new Intent(this,FindDeviceActivity.class);
        this.startActivityForResult(intent, 10);

        stopModeratorService();
    }

    /**
     * From Android Q on, a missing record-audio permission shows a rationale once, controlled by
     * RECORD_AUDIO_TIP_SHOW, which the acknowledge button sets to false. Either way the request
     * then goes through PermissionHelper.requestScreenMirror. Older versions start mirroring
     * directly.
     */
    public void checkAudioPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            boolean tipShow = ConfigPrefs.getBoolean(this,"RECORD_AUDIO_TIP_SHOW",true);
            if (!PermissionUtils.hasAudioPermission(this) && tipShow){
                new AlertDialog.Builder(this).setMessage(R.string.permission_audio_record_rationale).setPositiveButton(R.string.dialog_tv_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConfigPrefs.putBoolean(MainActivity.this,"RECORD_AUDIO_TIP_SHOW",false);
                        PermissionHelper.requestScreenMirror(MainActivity.this);
                    }
                }).show();
            } else {
                PermissionHelper.requestScreenMirror(MainActivity.this);
            }
        }else{
            startScreenMirror();
        }
    }

    /**
     * Runs when request 10 or 11 returns RESULT_OK, with the device described by the intent
     * extras. The background part connects and announces. onPostExecute then either reopens the
     * picker or completes the handover, possibly after a password prompt.
     */
    class ConnectTask extends AsyncTask<Intent, Void, Integer> {

        /**
         * Kept after doInBackground so onPostExecute can hand the same connection to the app and
         * the password dialog.
         */
        private Socket socket;

        private int devicePort;

        private String deviceIp;

        private String deviceName = "";

        /**
         * Stored on the app as its secondary port before the auth message is sent.
         */
        private int speakerPort;

        private boolean connected;

        /**
         * Starts as the bit 6 feature result and is replaced by the receiver's answer once a
         * socket is up.
         */
        private boolean needsPassword;

        /**
         * A null socket sends nothing.
         */
        private void sendAuth(Socket socket, int port, String name) throws IOException {
            if (socket != null) {
                try {
                    // Message: "auth", CRLF, then "<external storage path> <port> <name>" and a
                    // blank line that ends it. With port 8080 the second line reads "<path> 8080
                    // onelong". I/O errors are logged here and passed to the caller, whose attempt
                    // then fails.
                    String authString = "auth" + "\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + name + "\r\n\r\n";
                    socket.getOutputStream().write(authString.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        @Override
        protected Integer doInBackground(Intent... params) {
            // Missing extras default to 2012 for the device port and 25123 for the speaker port.
            devicePort = params[0].getIntExtra("devicePort", 2012);
            deviceName = params[0].getStringExtra("deviceName");
            deviceIp = params[0].getStringExtra("deviceIp");
            speakerPort = params[0].getIntExtra("speakerPort", 25123);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // device_config is cleared before trying, so a failed or cancelled attempt never
            // leaves an older device marked as configured.
            sp.edit().putBoolean("device_config", false).apply();
            connected = false;
            int remotePort = 0;

            // With bit 6 of the feature word set, the receiver is asked whether a password dialog
            // follows the connect. A connection flagged come_from_qr never asks.
            needsPassword = hasPasswordFeature();

            // Any socket the app still holds is closed. Each stream and the socket sit in separate
            // try blocks so one failure does not skip the rest; this task does not clear the app's
            // reference.
            socket = app.getSocket();
            if (socket != null) {
                try {
                    socket.getOutputStream().close();
                } catch (Exception ex) {
                }
                try {
                    socket.getInputStream().close();
                } catch (Exception ex) {
                }

                try {
                    socket.close();
                } catch (Exception ex) {
                }
            }

            // Up to four attempts (i = 0 to 3), each after a 1 s pause with a 1 s connect timeout.
            // Cancellation is checked at the start of each attempt. An empty IP runs the loop
            // without trying and leaves connected false.
            for (int i = 0; i <= 3; i += 1) {
                if (isCancelled()) {
                    break;
                }

                if (!TextUtils.isEmpty(deviceIp)) {
                    try {
                        Thread.sleep(1000);
                        socket = new Socket();

                        socket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 1000);
                        // Reads on this socket, including the password query, time out after 500
                        // ms.
                        socket.setSoTimeout(500);
                        app.setSecondaryPort(speakerPort);
                        if (remoteService == null) {
                            remotePort = app.getListenPort();
                        } else {
                            // Polls the bound service for up to 2000 ms until it reports a
                            // positive port. A binder error closes the socket and moves on to the
                            // next attempt. If the 2000 ms run out, the last non-positive value is
                            // still sent in the auth message.
                            long pollStart = System.currentTimeMillis();
                            try {
                                do {
                                    remotePort = remoteService.getPort();
                                } while (remotePort <= 0 && System.currentTimeMillis() - pollStart < 2000);
                            } catch (Exception e) {
                                try {
                                    socket.close();
                                } catch (Exception ex) {
                                }
                                continue;
                            }
                        }

                        app.setSecondaryPort(speakerPort);
                        // Only receivers with bit 6 set are asked over this socket whether a
                        // password is required.
                        if (needsPassword) {
                            authManager.setSocket(socket);
                            needsPassword = authManager.needsPassword();
                        }
                        sendAuth(socket, remotePort, "onelong");
                        connected = true;
                        break;
                    } catch (Exception e) {
                        Log.e("ecloud", "the exception is:" + e.getMessage());
                        try {
                            socket.close();
                        } catch (Exception ex) {
                        }
                        continue;
                    }
                }
            }
            // Each value is written with its own apply; device_network_id comes from the current
            // Wi-Fi connection.
            if (connected) {
                sp.edit().putString("device_ip", deviceIp).apply();
                sp.edit().putString("device_name", deviceName).apply();
                sp.edit().putInt("device_port", devicePort).apply();
                sp.edit().putInt("device_speaker_port", speakerPort).apply();
                sp.edit().putBoolean("device_config", true).apply();
                sp.edit().putInt("device_network_id", getWifiNetworkId()).apply();
            } else {
                sp.edit().putBoolean("device_config", false).apply();
            }
            // 1 for connected and 0 otherwise; onPostExecute branches on it.
            return connected ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A failure reopens the picker and shows a retry hint.
            if (result == 0) {
                openFindDevice();
                DialogHelper.makeText(MainActivity.this.getApplicationContext(),
                        MainActivity.this.getString(R.string.connect_err_try_again),
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.i("ecloud", "this is sucessful connected");
                updateDeviceName();
                // With a password, attaching the socket and starting the monitor service wait for
                // the password listener. Without one they happen now, followed by a hello on the
                // same socket and a reset of come_from_qr, so the next connect tests bit 6 again.
                if (needsPassword) {
                    authManager.setSocket(socket);
                    authManager.setSuccessListener(new PasswordDialog.SuccessListener() {

                        @Override
                        public void onSuccess() {
                            app.attachSocketWithKey(socket, deviceIp, deviceName, devicePort);
                            Log.d("eshare", "auth password success");
                            startModeratorService();
                        }
                    });
                    authManager.showPasswordPrompt(deviceName);
                } else {
                    app.attachSocketWithKey(socket, deviceIp, deviceName, devicePort);
                    startModeratorService();
                    authManager.setSocket(socket);
                    authManager.sendHello();
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                            .edit().putBoolean("come_from_qr", false).apply();
                }
                // The remote controls are enabled even while a password prompt is still open.
                setRemoteEnabled(true);
            }
            // The dialog is dismissed only if it is still showing and the activity is not
            // finishing.
            if (connectDialog != null && connectDialog.isShowing() && !isFinishing()) {
                connectDialog.dismiss();
                connectDialog = null;
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Cancelable, so the back key can close the dialog while the task runs.
            connectDialog = new ProgressDialog(MainActivity.this);
            connectDialog.setTitle(getResources().getString(R.string.connecting));
            connectDialog.setMessage(getResources().getString(R.string.pleasewait));
            connectDialog.setCancelable(true);
            connectDialog.setIndeterminate(true);
            connectDialog.show();
            super.onPreExecute();
        }

    }

    void showCameraRationale() {
        DialogHelper.makeInfo(this, getString(R.string.permission_camera_rationale)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PermissionHelper sees every result first, before the request-specific branches below.
        PermissionHelper.onActivityResult(this, requestCode);
        // Settings returning RESULT_FIRST_USER reopens the picker. RESULT_OK from either screen
        // carries the extras ConnectTask reads.
        if (resultCode == RESULT_FIRST_USER && requestCode == 11) {
            this.openFindDevice();
        }else if (resultCode == RESULT_OK && (requestCode == 10 || requestCode == 11)) {
            new ConnectTask().execute(data);
        } else if (resultCode == RESULT_CANCELED && requestCode == 10) {
            if (TextUtils.isEmpty(app.getDeviceIp())) {
                this.finish();
            }
        }else if (requestCode == 100){
            if (resultCode != RESULT_OK) {
                return;
            }
            Intent intent = new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class);
            // From Q on, the result code and data go to the capture service, started in the
            // foreground. Earlier versions build the projection here, hand it to MirrorManager,
            // then start the service normally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                intent.putExtra("code",resultCode);
                intent.putExtra("data",data);
                startForegroundService(intent);
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mirrorManager.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
                }
                startService(intent);
            }
        }
    }

    /**
     * Differs from startFindDevice by the isResancontrol extra, the custom action and the zoom
     * animation.
     */
    public void openFindDevice() {
        Intent intent = new Intent(MainActivity.this, FindDeviceActivity.class);
        intent.putExtra("isResancontrol", true);
        intent.setAction("com.zalletia.IP_VIEW");
        this.startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        stopModeratorService();
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.isRapidClick()) {
            return;
        }
        // The live and screen-share entries first need the cast request to the current device IP
        // to succeed, then continue through PermissionHelper.
        switch (v.getId()) {
            case R.id.layout_emylive:
                new CastControlManager(this).startRequest(app.getDeviceIp(), new CastControlManager.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        PermissionHelper.requestLiveCamera(MainActivity.this);
                    }
                });
                break;
            case R.id.layout_escreen:
                new CastControlManager(this).startRequest(app.getDeviceIp(), new CastControlManager.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        PermissionHelper.requestScreenShare(MainActivity.this);
                    }
                });
                break;
            case R.id.layout_wuxianyule:

                break;
            case R.id.layout_key_mouse:
                openKeyMouseRemote();
                break;
            case R.id.layout_mirror_tv:
                openMirrorTv();
                break;
            case R.id.ll_devicelist:
                openFindDevice();
                break;
            case R.id.ll_setting:
                openSettings();
                break;
            case R.id.ll_file_share:
                openUpload();
                break;
            // 文件尚未加载时重新请求加载
            case R.id.layout_directory:
                if (filesLoaded) {
                    showStorageRoot();
                } else {
                    PermissionHelper.requestFileAccess(this);
                }
                break;
            case R.id.layout_image:
                if (filesLoaded) {
                    showImages();
                } else {
                    PermissionHelper.requestFileAccess(this);
                }
                break;
            case R.id.layout_audio:
                if (filesLoaded) {
                    showAudios();
                } else {
                    PermissionHelper.requestFileAccess(this);
                }
                break;
            case R.id.layout_video:
                if (filesLoaded) {
                    showVideos();
                } else {
                    PermissionHelper.requestFileAccess(this);
                }
                break;
            case R.id.layout_document:
                if (filesLoaded) {
                    showDocuments();
                } else {
                    PermissionHelper.requestFileAccess(this);
                }
                break;
            case R.id.layout_apk:
                if (filesLoaded) {
                    showApks();
                } else {
                    PermissionHelper.requestFileAccess(this);
                }
        }

        // Runs after any handled click, including entries that change no mode; only rapid clicks
        // skip it.
        updateTabSelection();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (android.os.Build.VERSION.SDK_INT > 9) {
            // permitAll lifts StrictMode's thread checks, so network calls made on the main thread
            // do not raise policy violations.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }
        // The picker starts before the layout is set; its result comes back through
        // onActivityResult after onCreate returns.
        this.startFindDevice();
        setContentView(R.layout.main);
        initServices();
        initViews();
        bindWebServer();

        checkUpdate();
        // instance is published last, after the views and services exist.
        instance = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the dialog and the monitor services are handled here; the socket and web server are
        // released in finish.
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
            connectDialog = null;
        }

        stopModeratorService();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List taps go through openItem; grid taps read the grid adapter's own item.
        switch (parent.getId()) {
            case R.id.file_list: {
                openItem(position);

            }
            break;
            case R.id.gridview: {
                File file = (File) gridAdapter.getItem(position);
                // A folder tapped in the grid switches to mode 3 and asks the cache service for
                // that folder, using the action chosen by proDevice.
                if (file.isDirectory()) {
                    loadThumbnailDirectory(file);
                    Intent intent = new Intent(proDevice?"com.zalletia.eshare.intent.CACHE_1920X1080":"com.zalletia.eshare.intent.CACHE_480X320");
                    intent.setPackage(getPackageName());
                    intent.putExtra("dir", file.getAbsolutePath());
                    startService(intent);
                    Log.e("Lee","startService: MainActivity1 = " + file.getAbsolutePath());
                } else {
                    openImage(file);
                }
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Both views index displayedFiles here. Directories are ignored, and the long press is
        // always consumed.
        File file = displayedFiles.get(position);
        if (!file.isDirectory()) {
            showSaveFileDialog(file);

        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from one image folder (mode 3) returns to the image folders. In a directory listing
        // whose first entry is .#, back goes up one level. Everything else, including an empty
        // listing, goes to the double-press exit, and the key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentMode == 3) {
                currentMode = 2;
                displayedFiles.clear();
                displayedFiles.addAll(fileManager.getImages());
                messageHandler.sendEmptyMessage(2);
            } else {
                if (currentMode == 1) {
                    if (displayedFiles.size() < 1) {
                        handleBackPress();
                        return true;
                    }
                    File file = displayedFiles.get(0);
                    if (file != null && isSpecialFile(file)) {
                        openParentDirectory(file);
                        return true;
                    }
                }
                handleBackPress();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The rescan item reopens the device picker.
        if (item.getItemId() == R.id.rescancontrol)
            this.openFindDevice();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        s.a(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are forwarded to PermissionHelper, which handles them.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("MainActivity", "onResume");
        stopMirrorBroadcast();
        s.b(this);
        // Refreshed on every resume, so later grid and camera folder requests follow the current
        // preference.
        proDevice = prefs.getBoolean("device_feature_pro", false);

        // INVISIBLE hides the file share entry but keeps its space in the layout.
        if(DeviceFeatureChecker.isFileShareDisabled(this)){
            fileShareLayout.setVisibility(View.INVISIBLE);
        }else{
            fileShareLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityStarted = false;
    }

    void showStorageRationale() {
        DialogHelper.makeInfo(this, getString(R.string.permission_storage_rationale)).show();
    }

    void showOverlayRationale() {
        DialogHelper.makeInfo(this, getString(R.string.permission_system_alert_rationale)).show();
    }

    /**
     * Picks the camera folder in order: /storage/sdcard1/DCIM/Camera, then external_sd/DCIM/Camera
     * under external storage, then DCIM/Camera under it. A candidate counts only if it exists, is
     * a directory and reports a positive length. The chosen path is sent lowercased to the cache
     * service.
     */
    public void startCameraDir() {
        String cacheDir = "/storage/sdcard1/DCIM/Camera";
        File dir = new File(cacheDir);
        if (!dir.exists() || !dir.isDirectory() || dir.length() <= 0) {
            dir = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera");
            if (dir.exists() && dir.isDirectory() && dir.length() > 0) {
                cacheDir = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
            } else {
                cacheDir = Environment.getExternalStorageDirectory().toString()
                        + "/DCIM/Camera";
            }
        }

        Intent intent = new Intent(proDevice?"com.zalletia.eshare.intent.CACHE_1920X1080":"com.zalletia.eshare.intent.CACHE_480X320");
        intent.setPackage(getPackageName());
        intent.putExtra("dir", cacheDir.toLowerCase());
        startService(intent);
        Log.e("Lee","startService: MainActivity2 = " + cacheDir);
    }

    /**
     * The animation override runs even when the version check skips the launch.
     */
    public void openEMyLive(){
        if(android.os.Build.VERSION.SDK_INT>8){
            Intent intent = new Intent(this,EMyLiveActivity9.class);
            this.startActivity(intent);
        }
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Works on Lollipop and later only. A running MirrorManager just gets a start broadcast;
     * otherwise the system consent screen opens with request code 100. Any exception is logged and
     * ignored.
     */
    public void startScreenMirror(){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mirrorManager = MirrorManager.getInstance();
                if (mirrorManager.isRunning()) {
                    Logger.log("service already start");
                    sendBroadcast(new Intent("com.eshare.mirror.startmirror"));
                } else {
                    Intent captureIntent = projectionManager.createScreenCaptureIntent();
                    startActivityForResult(captureIntent, 100);
                }
            }
        }catch(Exception e){
            Log.d("miao","start screen mirror error,msg=" + e.getMessage());
        }
    }

    /**
     * 初始化文件管理器。
     */
    public void initFileManager() {
        // Repeat calls reuse the manager and the root list fetched the first time. The listener
        // registration, root view and tab selection are redone on every call.
        if (fileManager == null) {
            fileManager = FileManager.getInstance(this);
        }
        if (rootFiles == null) {
            rootFiles = fileManager.getRootDirectories();
        }
        fileManager.setListener(MainActivity.this);
        showStorageRoot();
        updateTabSelection();
    }

    /**
     * 检查升级信息。
     */
    private void checkUpdate() {
        // Any failure, such as an unreadable raw resource, is printed and ignored so onCreate
        // continues.
        try {
            // The address comes from raw/update unless the update_url setting overrides it.
            String updateUrl = ConfigReader.load(getResources().openRawResource(R.raw.update)).getUpdateUrl();
            new UpdateChecker(this, getSharedPreferences("settings", Context.MODE_PRIVATE).getString("update_url", updateUrl), getPackageName()).checkForUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three closes share one try block, so an IOException from an earlier close skips the
     * later ones. The app's socket, IP and port are then reset and its storage directory cleared,
     * whether or not closing worked.
     */
    private void destroySocket() {
        Log.d("miao","MainActivity destorySocket----");
		Socket socket = app.getSocket();
		if(socket != null){
			try {
				socket.getInputStream().close();
				socket.getOutputStream().close();
				socket.close();
			} catch (IOException e) {
				
			}
		}
        app.attachSocket(null, null, 0);
        app.setStorageDir(null);
    }
}
