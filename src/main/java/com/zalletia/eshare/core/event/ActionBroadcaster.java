/*
 * Keeps the application context in one shared instance, so any class can send a broadcast Intent
 * from just an action string. init must run before sendAction; until then context is null.
 */
package com.zalletia.eshare.core.event;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/** Broadcasts an action with the app's context (the mirror decoder's success and failure). */
public class ActionBroadcaster {
	private static final ActionBroadcaster instance = new ActionBroadcaster();
	private Context context;

	public static ActionBroadcaster getInstance() {
		return instance;
	}

	public void init(Application application) {
		context = application;
	}

	public void sendAction(String action) {
		context.sendBroadcast(new Intent(action));
	}
}
