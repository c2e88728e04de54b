/*
 * Stops ScreenCapService when the stop broadcast from its notification arrives and the service is
 * running, found by comparing class names.
 */
package com.zalletia.escreen;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class StopServiceBroadcastReceiver extends BroadcastReceiver {

    public boolean isServiceRunning(Context context, String className) {
        List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(30);
        if (runningServices != null && runningServices.size() > 0) {
            int size = runningServices.size();
            for (int i = 0; i < size; i++) {
                if (runningServices.get(i).service.getClassName().equals(className))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.zalletia.escreen.STOP_SCREENCAPSERVICE") && isServiceRunning(context, "com.zalletia.escreen.ScreenCapService")) {
            context.stopService(new Intent(context, ScreenCapService.class));
        }
    }
}
