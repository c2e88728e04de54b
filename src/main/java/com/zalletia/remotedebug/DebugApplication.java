/*
 * At application start, sets up crash reporting under the name EShare, then initializes the
 * ActionBroadcaster singleton with this application.
 */
package com.zalletia.remotedebug;

import android.app.Application;

import com.zalletia.eshare.core.event.ActionBroadcaster;

public class DebugApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler.getInstance().init(getApplicationContext(), "EShare", getPackageName());
		ActionBroadcaster.getInstance().init(this);
	}

}
