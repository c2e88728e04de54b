/*
 * Gates three features of the main remote screen behind Android permissions: pen settings need
 * draw-over-other-apps access, the live screen needs camera plus microphone, and the profile file
 * view needs storage read access. Each request method opens the feature at once when access is
 * already held. Otherwise it starts a system request tagged with a request code. The screen must
 * pass its activity result to handleOverlayResult and its runtime permission result to
 * handlePermissionResult, which match those codes and finish the flow.
 */
package com.zalletia.eshare.tvremote;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainPermissionHelper {

    private static final String[] overlayPermissions = {Manifest.permission.SYSTEM_ALERT_WINDOW};
    private static final String[] cameraAudioPermissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The overlay settings screen for this package opens only when neither the manifest permission
     * check nor canDrawOverlays reports access. Request code 13 ties its return to
     * handleOverlayResult.
     */
    static void requestOverlayPermission(RemoteMainActivity activity) {
        if (!PermissionUtils.hasSelfPermissions(activity, overlayPermissions) && !Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 13);
            return;
        }
        activity.showPenSettings();
    }

    /**
     * Any other request code is ignored, and a user who comes back without granting access gets no
     * feedback.
     */
    static void handleOverlayResult(RemoteMainActivity activity, int requestCode) {
        if (requestCode == 13 && (PermissionUtils.hasSelfPermissions(activity, overlayPermissions)
                || Settings.canDrawOverlays(activity))) {
            activity.showPenSettings();
        }
    }

    static void handlePermissionResult(RemoteMainActivity activity, int requestCode,
                                       int[] grantResults) {
        // Code 14 comes from requestCameraAndAudio and 15 from requestStorage. A denied camera or
        // microphone request does nothing, while a denied storage request shows a rationale.
        // Unknown codes fall through untouched.
        switch (requestCode) {
            case 14:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openLiveActivity();
                }
                break;
            case 15:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openProFile();
                } else {
                    activity.showPermissionRationale();
                }
                break;
        }
    }

    static void requestCameraAndAudio(RemoteMainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraAudioPermissions)) {
            activity.openLiveActivity();
        } else {
            requestPermissions(activity, cameraAudioPermissions, 14);
        }
    }

    static void requestStorage(RemoteMainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.openProFile();
        } else {
            requestPermissions(activity, storagePermissions, 15);
        }
    }

    private static void requestPermissions(RemoteMainActivity activity,
                                           String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
