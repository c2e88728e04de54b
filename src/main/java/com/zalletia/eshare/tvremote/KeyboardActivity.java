/*
 * Shows a single text field with the soft keyboard forced open and hands the field to
 * RemoteTextPresenter. The static instance points at the newest live screen so other code can
 * close it. onDestroy clears it only if it still points here, so an older screen destroyed after a
 * newer one was created does not erase the newer reference.
 */
package com.zalletia.eshare.tvremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.eshare.donviewclient.R;

/**
 * A text field whose text goes to the receiver's focused field. AirMouseActivity opens it when the
 * receiver asks for a keyboard and closes the running one through instance.
 */
public class KeyboardActivity extends Activity {

    public static KeyboardActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_keyboard);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        new RemoteTextPresenter(getApplicationContext()).bindText((EditText) findViewById(R.id.remote_input));
        instance = this;
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
