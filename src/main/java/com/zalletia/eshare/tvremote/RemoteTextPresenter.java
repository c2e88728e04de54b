package com.zalletia.eshare.tvremote;

import android.content.Context;
import android.widget.TextView;

public final class RemoteTextPresenter {
    public RemoteTextPresenter(Context appContext) {
    }

    public void bindText(TextView textView) {
    }
}
