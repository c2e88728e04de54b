package com.zalletia.eshare;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

final class PermissionHelper {

    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static final String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    private static h.a.a_2 pendingCallback;

    static void requestCamera(FindDeviceActivity activity) {
        if (h.a.b_2.a(activity, cameraPermissions)) {
            activity.openCamera();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 5);
        }

    }

    static void onRequestPermissionsResult(FindDeviceActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (h.a.b_2.a(grantResults)) {
                    if (pendingCallback != null) {
                        pendingCallback.a();
                    }
                } else {// 申请位置信息权限失败
                    activity.onLocationDenied();
                }
                pendingCallback = null;
                break;
            case 5:
                if (h.a.b_2.a(grantResults)) {// 申请相机权限通过
                    activity.openCamera();
                } else {// 申请相机权限失败
                    activity.onCameraDenied();
                }
                break;

        }
    }

    static void requestLocationForDevice(FindDeviceActivity activity, String deviceName) {
        if (h.a.b_2.a(activity, locationPermissions)) {
            activity.connectDevice(deviceName);
        } else {
            pendingCallback = new DeferredDeviceAction(activity, deviceName);
            ActivityCompat.requestPermissions(activity, locationPermissions, 4);
        }
    }

    private static final class DeferredDeviceAction implements h.a.a_2 {
        private final WeakReference<FindDeviceActivity> activityRef;
        private final String deviceName;

        private DeferredDeviceAction(FindDeviceActivity activity, String deviceName) {
            this.activityRef = new WeakReference<>(activity);
            this.deviceName = deviceName;
        }

        @Override
        public void a() {
            FindDeviceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.connectDevice(deviceName);
        }
    }
}
