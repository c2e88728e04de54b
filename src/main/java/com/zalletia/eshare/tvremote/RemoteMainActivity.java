/*
 * Sets up the shared mirror screen from MirrorScreenActivity with its own layout, keeps a static
 * handle to the live instance, and reports the pen state through penActive. The pen, live and
 * files buttons first go through MainPermissionHelper, which gets this activity's permission and
 * overlay results forwarded to it; other buttons fall through to the parent. Mirroring starts at
 * once when the intent asks for it.
 */
package com.zalletia.eshare.tvremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eshare.donviewclient.R;

import common.ui.dialog.DialogHelper;

/**
 * The mirror screen: the phone's screen goes to the receiver, a touch pad drives it, and the
 * pen draws on this screen's own layer instead.
 */
public class RemoteMainActivity extends MirrorScreenActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no such screen is
     * alive.
     */
    private static RemoteMainActivity instance;

    /** While set, TouchHandler keeps touches from the receiver and they draw here. */
    public boolean penActive;

    public static RemoteMainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before setUp, so a getInstance call made during setup already sees this screen.
        instance = this;
        setUp(R.layout.remote_main);

        // Mirroring starts only when the launching intent carries startMirror true; a missing
        // extra counts as false.
        if (getIntent().getBooleanExtra("startMirror", false)) {
            startMirror();
        }
    }

    @Override
    boolean isPenOn() {
        return penActive;
    }

    @Override
    void setPenOn(boolean on) {
        penActive = on;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // These three only request permissions here; what happens next depends on the results
            // forwarded below.
            case R.id.btn_remote_pen:
                MainPermissionHelper.requestOverlayPermission(this);
                break;
            case R.id.btn_remote_live:
                MainPermissionHelper.requestCameraAndAudio(this);
                break;
            case R.id.btn_remote_files:
                MainPermissionHelper.requestStorage(this);
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Shows the storage rationale in a dialog whose OK button only closes it.
     */
    void showPermissionRationale() {
        DialogHelper.makeInfo(this, getString(R.string.permission_storage_rationale)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay permission comes back as an activity result rather than a permission result,
        // so it is forwarded from here.
        MainPermissionHelper.handleOverlayResult(this, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have replaced instance; clearing it only when it is this one
        // keeps that newer screen findable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
