/*
 * Static helpers for one activity: request either continues at once when storage reading is
 * already allowed or asks the system, and onResult picks up the system's answer.
 */
package com.zalletia.eshare;

import android.Manifest;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/** ProFileActivity's storage permission: granted lists the files, denied explains why. */
final class PermissionChecker {

    /**
     * Answers with any other code are ignored in onResult.
     */
    private static final int REQUEST_STORAGE = 1;

    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    static void request(ProFileActivity activity) {
        if (check(activity)) {
            // The same two calls, in the same order, follow a later grant in onResult.
            activity.initFileManager();
            activity.startCameraCache();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_STORAGE);
        }
    }

    static boolean check(Context context) {
        return PermissionUtils.hasSelfPermissions(context, storagePermissions);
    }

    static void onResult(ProFileActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        // Every requested permission must be granted.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            activity.initFileManager();
            activity.startCameraCache();
        } else {
            activity.showPermissionRationale();
        }
    }
}
