/*
 * Runs the same permission gates as the first main-screen helper, but for the second main screen:
 * the pen settings dialog needs draw-over-other-apps access, the live screen needs camera and
 * microphone, and the profile file view needs storage read access. Its request codes 16, 17 and 18
 * do not overlap the first helper's 13 to 15, so results from the two screens cannot be mistaken
 * for each other. Results must be routed back through handleOverlayResult and
 * handlePermissionResult.
 */
package com.zalletia.eshare.tvremote;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainV2PermissionHelper {

    private static final String[] overlayPermissions = {Manifest.permission.SYSTEM_ALERT_WINDOW};
    private static final String[] cameraAudioPermissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Both checks must fail before the system overlay settings screen is opened. Otherwise the
     * dialog is shown right away.
     */
    static void requestOverlayPermission(RemoteMainActivityV2 activity) {
        if (!PermissionUtils.hasSelfPermissions(activity, overlayPermissions) && !Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 16);
            return;
        }
        activity.showPenSettingsDialog();
    }

    /**
     * Only code 16 with access now held reopens the dialog; a refusal is silently ignored.
     */
    static void handleOverlayResult(RemoteMainActivityV2 activity, int requestCode) {
        if (requestCode == 16 && (PermissionUtils.hasSelfPermissions(activity, overlayPermissions)
                || Settings.canDrawOverlays(activity))) {
            activity.showPenSettingsDialog();
        }
    }

    static void handlePermissionResult(RemoteMainActivityV2 activity, int requestCode,
                                       int[] grantResults) {
        // A denied camera and microphone request (17) ends silently, while a denied storage
        // request (18) shows the storage rationale. Unknown codes fall through.
        switch (requestCode) {
            case 17:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openLiveActivity();
                }
                break;
            case 18:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openProFile();
                } else {
                    activity.showStorageRationale();
                }
                break;
        }
    }

    static void requestCameraAndAudio(RemoteMainActivityV2 activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraAudioPermissions)) {
            activity.openLiveActivity();
        } else {
            requestPermissions(activity, cameraAudioPermissions, 17);
        }
    }

    static void requestStorage(RemoteMainActivityV2 activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.openProFile();
        } else {
            requestPermissions(activity, storagePermissions, 18);
        }
    }

    private static void requestPermissions(RemoteMainActivityV2 activity,
                                           String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
