/*
 * Mirrors a text field to the receiver: each edit hands the field's whole current contents to a
 * gesture event dispatcher built on the application context.
 */
package com.zalletia.eshare.tvremote;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.zalletia.eshare.ContextApp;

/**
 * Sends the text of a bound field to the receiver each time it changes.
 */
public final class RemoteTextPresenter {
    private final GestureEventDispatcher dispatcher;

    public RemoteTextPresenter(Context appContext) {
        // The application context is cast to ContextApp, so construction throws ClassCastException
        // if the app's Application is another class.
        dispatcher = new GestureEventDispatcher((ContextApp) appContext.getApplicationContext());
    }

    public void bindText(TextView textView) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The full text is sent, not the change: typing "ab" sends "a" and then "ab".
                dispatcher.sendText(s.toString());
            }
        });
    }
}
