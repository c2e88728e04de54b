/*
 * Checks runtime permissions for two activities. Each request method runs its action at once when
 * the permission is held, and otherwise asks the system with its own request code. The activity
 * must pass its callback results back into the matching onRequestPermissionsResult or
 * onActivityResult, which maps the code to the same action or to a rationale. Codes 0 to 3 belong
 * to MainActivity, 4 and 5 to FindDeviceActivity, and 6 to the overlay settings screen. The device
 * name for a location request is kept across the system dialog in the static pendingCallback.
 */
package com.zalletia.eshare;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.zalletia.escreen.ScreenCapService;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {

    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static final String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static final String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO
    };

    private static final String[] overlayPermissions = {
            Manifest.permission.SYSTEM_ALERT_WINDOW
    };

    /**
     * Holds at most one deferred device connection; a second location request before the result
     * replaces the first.
     */
    private static Runnable pendingCallback;

    static void requestCamera(FindDeviceActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
            activity.openCamera();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 5);
        }

    }

    /**
     * Code 4 runs the stored connection on grant and clears it either way, so a later result
     * cannot replay it. Code 5 opens the camera or reports the denial, and other codes are
     * ignored.
     */
    static void onRequestPermissionsResult(FindDeviceActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCallback != null) {
                        pendingCallback.run();
                    }
                } else {// 申请位置信息权限失败
                    activity.onLocationDenied();
                }
                pendingCallback = null;
                break;
            case 5:
                if (PermissionUtils.verifyPermissions(grantResults)) {// 申请相机权限通过
                    activity.openCamera();
                } else {// 申请相机权限失败
                    activity.onCameraDenied();
                }
                break;

        }
    }

    static void requestLocationForDevice(FindDeviceActivity activity, String deviceName) {
        if (PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
            activity.connectDevice(deviceName);
        } else {
            // The name is stored because the permission result carries only the request code and
            // grant flags.
            pendingCallback = new DeferredDeviceAction(activity, deviceName);
            ActivityCompat.requestPermissions(activity, locationPermissions, 4);
        }
    }

    static void requestFileAccess(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.initFileManager();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }
    }

    static void requestCameraDir(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.startCameraDir();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
        }
    }

    static void requestLiveCamera(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
            activity.openEMyLive();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 2);
        }
    }

    static void requestScreenMirror(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, audioPermissions)) {
            activity.startScreenMirror();
        } else {
            ActivityCompat.requestPermissions(activity, audioPermissions, 3);
        }
    }

    // Drawing over other apps is granted in the system settings, which answer with code 6.
    static void requestScreenShare(MainActivity activity) {
        // Either check is enough. If neither passes, the user is sent to this app's overlay
        // settings page, and the outcome is read in onActivityResult.
        if (PermissionUtils.hasSelfPermissions(activity, overlayPermissions) || Settings.canDrawOverlays(activity)) {
            startScreenShare(activity);
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 6);
        }
    }

    private static void startScreenShare(MainActivity activity) {
        activity.startService(new Intent(activity, ScreenCapService.class));
    }

    /**
     * Only code 6 is handled, and the overlay state is checked again because the settings screen
     * returns no grant result.
     */
    static void onActivityResult(MainActivity activity, int requestCode) {
        if (requestCode == 6) {
            if (PermissionUtils.hasSelfPermissions(activity, overlayPermissions) || Settings.canDrawOverlays(activity)) {
                startScreenShare(activity);
            } else {
                activity.showOverlayRationale();
            }
        }
    }

    static void onRequestPermissionsResult(MainActivity activity, int requestCode, int[] grantResults) {
        // Computed once for all codes: codes 0 and 1 share the storage rationale, and code 2 uses
        // the camera one.
        boolean granted = PermissionUtils.verifyPermissions(grantResults);
        switch (requestCode) {
            case 0:
                if (granted) {
                    activity.initFileManager();
                } else {
                    activity.showStorageRationale();
                }
                break;
            case 1:
                if (granted) {
                    activity.startCameraDir();
                } else {
                    activity.showStorageRationale();
                }
                break;
            case 2:
                if (granted) {
                    activity.openEMyLive();
                } else {
                    activity.showCameraRationale();
                }
                break;
            case 3:
                // MainActivity explained the audio permission before asking.
                if (granted) {
                    activity.startScreenMirror();
                }
                break;
        }
    }

    private static final class DeferredDeviceAction implements Runnable {
        /**
         * A weak reference keeps the static pendingCallback from holding the activity reachable;
         * if the activity has been collected, run does nothing.
         */
        private final WeakReference<FindDeviceActivity> activityRef;
        private final String deviceName;

        private DeferredDeviceAction(FindDeviceActivity activity, String deviceName) {
            this.activityRef = new WeakReference<>(activity);
            this.deviceName = deviceName;
        }

        @Override
        public void run() {
            FindDeviceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.connectDevice(deviceName);
        }
    }
}
