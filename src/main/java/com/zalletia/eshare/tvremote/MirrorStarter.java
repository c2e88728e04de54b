package com.zalletia.eshare.tvremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.eshare.mirror.AndroidMirrorScreenCaptureService;
import com.eshare.mirror.MirrorManager;

/**
 * Starts the phone's screen mirror from the mirror screens, as MainActivity does: a running
 * mirror gets the start broadcast, otherwise the capture consent is asked with code 100.
 */
final class MirrorStarter {

    static final int REQUEST_CONSENT = 100;

    static void start(Activity activity) {
        if (MirrorManager.getInstance().isRunning()) {
            activity.sendBroadcast(new Intent("com.eshare.mirror.startmirror"));
        } else {
            MediaProjectionManager projectionManager = (MediaProjectionManager) activity
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CONSENT);
        }
    }

    /** The consent's result starts the capture service. */
    static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CONSENT || resultCode != Activity.RESULT_OK) {
            return;
        }
        Intent intent = new Intent(activity.getApplicationContext(), AndroidMirrorScreenCaptureService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.putExtra("code", resultCode);
            intent.putExtra("data", data);
            activity.startForegroundService(intent);
        } else {
            MediaProjectionManager projectionManager = (MediaProjectionManager) activity
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            MirrorManager.getInstance().setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
            activity.startService(intent);
        }
    }
}
