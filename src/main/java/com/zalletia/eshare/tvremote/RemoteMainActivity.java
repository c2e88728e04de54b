package com.zalletia.eshare.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.eshare.donviewclient.R;
import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.eshare.ContextApp;
import com.zalletia.eshare.ProFileActivity;
import com.zalletia.eshare.tvremote.layout.RemoteMain_WhiteBoard;
import com.zalletia.eshare.tvremote.widget.FloatWindow;
import com.zalletia.eshare.tvremote.widget.PaintLayer;

import common.ui.dialog.DialogHelper;

/**
 * The mirror screen: the phone's screen goes to the receiver, a touch pad drives it, and the
 * pen draws on this screen's own layer instead.
 */
public class RemoteMainActivity extends Activity implements View.OnClickListener {

    static final int[] PEN_COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    private static RemoteMainActivity instance;

    /** While set, TouchHandler keeps touches from the receiver and they draw here. */
    public boolean penActive;

    private ContextApp app;
    private PaintLayer paintLayer;
    private RemoteMain_WhiteBoard whiteBoard;

    public static RemoteMainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_main);
        instance = this;
        app = (ContextApp) getApplication();

        paintLayer = (PaintLayer) findViewById(R.id.remote_paint_layer);
        TouchHandler touchHandler = new TouchHandler(paintLayer, new GestureEventDispatcher(app));
        touchHandler.setTouchEventListener(new TouchHandler.TouchEventListener() {
            @Override
            public void onMotionEvent(MotionEvent event) {
                if (penActive) {
                    paintLayer.draw(event);
                }
            }
        });
        whiteBoard = (RemoteMain_WhiteBoard) findViewById(R.id.remote_whiteboard);
        findViewById(R.id.btn_remote_pen).setOnClickListener(this);
        findViewById(R.id.btn_remote_whiteboard).setOnClickListener(this);
        findViewById(R.id.btn_remote_live).setOnClickListener(this);
        findViewById(R.id.btn_remote_files).setOnClickListener(this);

        if (getIntent().getBooleanExtra("startMirror", false)) {
            startMirror();
        }
    }

    /** Starts the phone's screen mirror to the receiver (also the receiver's startmirror). */
    public void startMirror() {
        MirrorStarter.start(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_remote_pen:
                MainPermissionHelper.requestOverlayPermission(this);
                break;
            case R.id.btn_remote_whiteboard:
                if (whiteBoard.getVisibility() == View.VISIBLE) {
                    whiteBoard.setVisibility(View.GONE);
                } else {
                    whiteBoard.setVisibility(View.VISIBLE);
                    whiteBoard.reset(app.getDeviceIp());
                }
                break;
            case R.id.btn_remote_live:
                MainPermissionHelper.requestCameraAndAudio(this);
                break;
            case R.id.btn_remote_files:
                MainPermissionHelper.requestStorage(this);
                break;
        }
    }

    /** A colour turns the pen on; the floating icon turns it off again. */
    void showPenSettings() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.mirror_pen_color)
                .setItems(R.array.mirror_pen_colors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        paintLayer.setColor(PEN_COLORS[which]);
                        if (!penActive) {
                            penActive = true;
                            FloatWindow.getInstance().show(RemoteMainActivity.this, R.drawable.mirror_pen_off);
                            FloatWindow.getInstance().setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stopPen();
                                }
                            });
                        }
                    }
                }).show();
    }

    private void stopPen() {
        penActive = false;
        paintLayer.clear();
        FloatWindow.getInstance().remove();
    }

    void openLiveActivity() {
        startActivity(new Intent(this, EMyLiveActivity9.class));
    }

    void openProFile() {
        startActivity(new Intent(this, ProFileActivity.class));
    }

    void showPermissionRationale() {
        DialogHelper.makeInfo(this, getString(R.string.permission_storage_rationale)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainPermissionHelper.handleOverlayResult(this, requestCode);
        MirrorStarter.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        if (penActive) {
            stopPen();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
