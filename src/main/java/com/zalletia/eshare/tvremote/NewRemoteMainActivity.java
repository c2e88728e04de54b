/*
 * Builds the remote screen and sends the touch pad and button presses through one
 * GestureEventDispatcher made over the application. Touch pad events go through TouchHandler.
 * Back, home and menu become key codes, and the keyboard and air-mouse buttons open their screens.
 * The volume bar starts at the static volume and sends only when a drag ends, storing the value
 * back so the next screen starts where this one left off.
 */
package com.zalletia.eshare.tvremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.eshare.donviewclient.R;
import com.zalletia.eshare.AirMouseActivity;
import com.zalletia.eshare.ContextApp;

/**
 * Key-and-mouse remote: a touch pad, the back, home and menu keys, the receiver's volume, and
 * entries to the keyboard and the air mouse.
 */
public class NewRemoteMainActivity extends Activity implements View.OnClickListener {

    /**
     * The last volume set here; AirMouseActivity's bar starts from it.
     */
    public static int volume = 50;

    /**
     * Made in onCreate before TouchHandler and the volume listener, which both use it.
     */
    private GestureEventDispatcher dispatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_touchpad);
        dispatcher = new GestureEventDispatcher((ContextApp) getApplication());

        new TouchHandler(findViewById(R.id.remote_touchpad), dispatcher);
        // All five buttons share this activity's onClick, which tells them apart by id.
        for (int id : new int[]{R.id.remote_back, R.id.remote_home, R.id.remote_menu, R.id.remote_keyboard, R.id.remote_airmouse}) {
            ((Button) findViewById(id)).setOnClickListener(this);
        }

        SeekBar volumeBar = (SeekBar) findViewById(R.id.remote_volume);
        volumeBar.setProgress(volume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent when the drag ends, as AirMouseActivity does.
                volume = seekBar.getProgress();
                // The same value is stored and sent, so releasing at 70 sends 70 and keeps 70 for
                // later screens; moves before the release send nothing.
                dispatcher.setVolume(volume);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back, home and menu send Android key codes through the dispatcher; an id that matches no
        // branch does nothing.
        if (id == R.id.remote_back) {
            dispatcher.sendKeyCode(KeyEvent.KEYCODE_BACK);
        } else if (id == R.id.remote_home) {
            dispatcher.sendKeyCode(KeyEvent.KEYCODE_HOME);
        } else if (id == R.id.remote_menu) {
            dispatcher.sendKeyCode(KeyEvent.KEYCODE_MENU);
        } else if (id == R.id.remote_keyboard) {
            startActivity(new Intent(this, KeyboardActivity.class));
        } else if (id == R.id.remote_airmouse) {
            startActivity(new Intent(this, AirMouseActivity.class));
        }
    }
}
