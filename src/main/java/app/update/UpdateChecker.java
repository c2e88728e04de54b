/*
 * Reads a remote XML description of the newest build of a given package and, if it is newer,
 * offers to download and install it. checkForUpdate fetches and parses the XML on a background
 * thread, compares its "version" with the installed versionCode and posts message 3 to show the
 * update dialog. Choosing update shows a progress dialog and starts ApkDownloadThread. That thread
 * streams the APK into the app's external files directory, posting 1 for progress and 2 to launch
 * the installer. versionInfo, progress, cancelled and downloadDir are shared between the
 * background threads and the handler.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.zalletia.eshare.FindDeviceActivity;
import com.eshare.donviewclient.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class UpdateChecker
{
    private Activity activity = null;
    private String updateUrl = null;
    private String packageName = null;
    
    private String downloadDir = null;
    private int progress = 0;
    /**
     * Set by the progress dialog's cancel button and read by the download loop, which stops at its
     * next condition check.
     */
    private boolean cancelled = false;
    /**
     * Filled by UpdateInfoParser with the keys version, versionName, name, url and detail; any of
     * them may be missing.
     */
    HashMap<String, String> versionInfo;
    
    private Dialog updateDialog;
    private ProgressBar progressBar;

    /**
     * context must be an Activity, or the cast throws ClassCastException; the dialogs need an
     * activity window.
     */
    public UpdateChecker(Context context, String url, String name)
    {    
        activity = (Activity)context;
        updateUrl = url;
        packageName = name;
    }
    
    /**
     * Returns 0 when the package is not installed, so any positive remote version counts as newer.
     */
    private int getVersionCode(Context context) 
    {
        int versionCode = 0;
        
        try 
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    private void startDownload() 
    {
        new ApkDownloadThread().start();  
    }    
    
    private void installApk()
    {
        File apkFile = new File(downloadDir, versionInfo.get("name"));
        if (!apkFile.exists())
        {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(activity, "com.eshare.donviewclient.update", apkFile)
                : Uri.parse("file://" + apkFile.toString());
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive"); 
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
    
    /**
     * Does network I/O, so it runs on a background thread. Returns true only when the server's
     * version parses as an integer greater than the local versionCode, e.g. remote 42 against
     * installed 41. Connection errors, a null map or a non-numeric version all give false.
     */
    private boolean hasNewVersion()
    {
        int newVersionCode = 0;
        int localVersionCode = getVersionCode(activity);
        InputStream inputStream = null;

        try
        {
            URL url = new URL(updateUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();  
			connection.connect();
            inputStream = connection.getInputStream();
        }
        catch (MalformedURLException e) 
        {
            return false;  
        }
        catch (IOException e)
        {
            return false;
        }

        UpdateInfoParser parser = new UpdateInfoParser(); 
        try
        {  
            versionInfo = parser.parse(inputStream);
            inputStream.close();
        }
        catch (Exception e)
        {
            // The parser itself returns null on errors inside its loop; that case is handled just
            // below.
            return false;
        }
        
        if (null == versionInfo)
        {
            return false;
        }

        try
        {  
            // A missing "version" key passes null to Integer.valueOf, which throws
            // NumberFormatException and takes the false branch.
            String versionCode = versionInfo.get("version");              
            newVersionCode = Integer.valueOf(versionCode);
        }  
        catch (NumberFormatException e) 
        {     
            return false;  
        }
        
        if (newVersionCode > localVersionCode)
        {
            return true;
        }
        else
        {
            return false;  
        }          
    }
 
    
    /**
     * With no looper argument the handler binds to the thread that creates this object, which must
     * have a Looper. Message 1 updates progress, 2 installs and 3 shows the update dialog.
     */
    private Handler handler = new Handler()
    {  
        @Override
        public void handleMessage(Message msg) 
        {  
            switch (msg.what)
            {
                case 1:
                    // progressBar stays null until showProgressDialog inflates its layout, and a
                    // finishing activity must not have its views updated.
                    if (activity.isFinishing() || progressBar == null)
                    {
                        break;
                    }
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    installApk();
                    break;
                case 3:
                    try{
                        if (activity.isFinishing())
                        {
                            break;
                        }
                        showUpdateDialog();
                    }catch(Exception exception){
                        exception.printStackTrace();
                    }
                    
                    break;
            }
        };
    };
    
    
    /**
     * The download starts only after the dialog and progressBar exist, so progress messages always
     * have a bar to update.
     */
    private void showProgressDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.soft_updating);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.softupdate_progress, null);
        progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
        builder.setView(view);
     
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                cancelled = true;
            }
        });
        
        updateDialog = builder.create();
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
        
        startDownload();  
    }
    
    /**
     * The title joins the localized heading with versionName and the message shows detail. "Later"
     * only closes the dialog and records nothing.
     */
    private void showUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.soft_update_title) + " " + versionInfo.get("versionName"));
        builder.setMessage(versionInfo.get("detail"));
        builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                try
                {
                    if (activity.isFinishing())
                        return;
                    showProgressDialog();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        
        builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss(); 
            }
        });
        
        Dialog noticeDialog = builder.create();
        noticeDialog.setCanceledOnTouchOutside(false);
        noticeDialog.show();
    }

    /**
     * Sets FindDeviceActivity.updateAvailable and posts message 3 only when a newer version
     * exists; otherwise nothing happens.
     */
    public void checkForUpdate()
    {
        new Thread(new Runnable() {
            public void run()
            {
                if (hasNewVersion()) 
                {                  
                    FindDeviceActivity.updateAvailable = true;
                    handler.sendEmptyMessage(3); 
                }
            }
        }).start();
    }
    
    /**
     * Downloads only when external storage is mounted; in every case the progress dialog is
     * dismissed at the end.
     */
    private class ApkDownloadThread extends Thread
    {
        @Override
        public void run()
        {   
            try
            {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    String sdPath = activity.getExternalFilesDir(null) + "/";
                    // The APK goes to <external files dir>/download/<name>, the same path
                    // installApk reads.
                    downloadDir = sdPath + "download";
                    URL url = new URL(versionInfo.get("url"));
                    
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();  
                    connection.connect();
                    // Progress is the percentage of this content length, e.g. 500 of 2000 bytes
                    // gives 500/2000*100 = 25.
                    int length = connection.getContentLength();  
                    InputStream inputStream = connection.getInputStream();
                    
                    File file = new File(downloadDir);  
                    if (!file.exists())
                    {
                        file.mkdir();  
                    }
                    File apkFile = new File(downloadDir, versionInfo.get("name"));
                    FileOutputStream fos = new FileOutputStream(apkFile);  
                    int count = 0;  
                    byte[] buffer = new byte[1024];  
                    
                    do
                    {  
                        int bytesRead = inputStream.read(buffer);
                        count += bytesRead;  
                        progress = (int) (((float) count / length) * 100);
                        handler.sendEmptyMessage(1);      
                        // End of stream triggers the install message; the progress step above has
                        // already run for that final read.
                        if (bytesRead <= 0)
                        {  
                            handler.sendEmptyMessage(2);
                            break;  
                        }
                        fos.write(buffer, 0, bytesRead);    
                    } while (!cancelled);
                    
                    // After a cancel the partial file stays on disk and no install message is
                    // sent.
                    fos.close();  
                    inputStream.close();
                }  
            } 
            catch (MalformedURLException e)
            {  
                e.printStackTrace();
            } 
            catch(IOException e)
            {  
                e.printStackTrace();
            }  
            // Runs on this background thread after success, cancel or error.
            updateDialog.dismiss();    
        }
    }
}
