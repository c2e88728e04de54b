/*
 * Base for the mirror screens. A subclass calls setUp with its layout, supplies isPenOn and
 * setPenOn, and handles the other buttons itself. Pad touches go through TouchHandler to a
 * GestureEventDispatcher and, while the pen is on, are also drawn on the paint layer. Starting a
 * mirror either signals a running capture or asks for screen-capture consent, whose result starts
 * the capture service. The pen flag links the paint layer, the floating off icon and onDestroy.
 */
package com.zalletia.eshare.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.eshare.donviewclient.R;
import com.eshare.mirror.AndroidMirrorScreenCaptureService;
import com.eshare.mirror.MirrorManager;
import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.eshare.ContextApp;
import com.zalletia.eshare.ProFileActivity;
import com.zalletia.eshare.tvremote.layout.RemoteMain_WhiteBoard;
import com.zalletia.eshare.tvremote.widget.FloatWindow;
import com.zalletia.eshare.tvremote.widget.PaintLayer;

/**
 * What both mirror screens share: the touch pad with its pen, the whiteboard, the entry buttons
 * and starting the phone's screen mirror. Each screen keeps its own pen flag (TouchHandler reads
 * it) and its own permission helper.
 */
abstract class MirrorScreenActivity extends Activity implements View.OnClickListener {

    /**
     * The order must match the entries of R.array.mirror_pen_colors, because the dialog's chosen
     * index picks from here.
     */
    static final int[] PEN_COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /**
     * Lets onActivityResult recognise the result of the consent request.
     */
    static final int REQUEST_CONSENT = 100;

    ContextApp app;
    PaintLayer paintLayer;
    RemoteMain_WhiteBoard whiteBoard;

    abstract boolean isPenOn();

    abstract void setPenOn(boolean on);

    /** Shows the layout and wires the touch pad, the whiteboard and the entry buttons. */
    void setUp(int layout) {
        // The content view is set first, because the findViewById calls below need it.
        setContentView(layout);
        app = (ContextApp) getApplication();

        paintLayer = (PaintLayer) findViewById(R.id.remote_paint_layer);
        // Each screen gets its own dispatcher, but all writes still go through the one shared
        // writer queue.
        TouchHandler touchHandler = new TouchHandler(paintLayer, new GestureEventDispatcher(app));
        touchHandler.setTouchEventListener(new TouchHandler.TouchEventListener() {
            @Override
            public void onMotionEvent(MotionEvent event) {
                // isPenOn is read on every event, so turning the pen on or off takes effect
                // mid-gesture.
                if (isPenOn()) {
                    paintLayer.draw(event);
                }
            }
        });
        whiteBoard = (RemoteMain_WhiteBoard) findViewById(R.id.remote_whiteboard);
        findViewById(R.id.btn_remote_pen).setOnClickListener(this);
        findViewById(R.id.btn_remote_whiteboard).setOnClickListener(this);
        findViewById(R.id.btn_remote_live).setOnClickListener(this);
        findViewById(R.id.btn_remote_files).setOnClickListener(this);
    }

    /**
     * Starts the phone's screen mirror to the receiver (also the receiver's startmirror), as
     * MainActivity does: a running mirror gets the start broadcast, otherwise the capture consent
     * is asked.
     */
    public void startMirror() {
        if (MirrorManager.getInstance().isRunning()) {
            sendBroadcast(new Intent("com.eshare.mirror.startmirror"));
        } else {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CONSENT);
        }
    }

    /** The whiteboard button; the screens handle the others with their permission helpers. */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_remote_whiteboard) {
            if (whiteBoard.getVisibility() == View.VISIBLE) {
                whiteBoard.setVisibility(View.GONE);
            } else {
                whiteBoard.setVisibility(View.VISIBLE);
                // Reset with the receiver's address each time the board is shown.
                whiteBoard.reset(app.getDeviceIp());
            }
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
                        // While the pen is already on, picking a colour only changes the colour.
                        if (!isPenOn()) {
                            setPenOn(true);
                            // The floating icon is shown once, when the pen turns on, and its
                            // click runs stopPen.
                            FloatWindow.getInstance().show(MirrorScreenActivity.this, R.drawable.mirror_pen_off);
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
        setPenOn(false);
        // Turning the pen off also wipes the strokes.
        paintLayer.clear();
        FloatWindow.getInstance().remove();
    }

    void openLiveActivity() {
        startActivity(new Intent(this, EMyLiveActivity9.class));
    }

    void openProFile() {
        startActivity(new Intent(this, ProFileActivity.class));
    }

    /** The consent's result starts the capture service. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined consent or any other request code does nothing.
        if (requestCode != REQUEST_CONSENT || resultCode != RESULT_OK) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class);
        // From Android 10 the consent result goes to the service as extras, and the service is
        // started in the foreground. Earlier versions create the projection here and hand it to
        // MirrorManager before starting the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.putExtra("code", resultCode);
            intent.putExtra("data", data);
            startForegroundService(intent);
        } else {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            MirrorManager.getInstance().setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Turns the pen off so the floating icon is removed along with the screen.
        if (isPenOn()) {
            stopPen();
        }
        super.onDestroy();
    }
}
