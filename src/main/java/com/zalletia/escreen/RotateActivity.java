/*
 * An activity that exists only to show one dialog. A list choice stores the new angle both in a
 * static field, for the running capture, and in the "settings" preferences, for later sessions.
 * The negative button sets no_show_rotate and cancels the notification, and any dismissal finishes
 * the activity.
 */
package com.zalletia.escreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.eshare.donviewclient.R;

/**
 * Opened from the fix-rotation notification: picks the base_rotate added to every frame's
 * rotation, or turns that notification off with no_show_rotate.
 */
public class RotateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.fix_rotate)
                .setSingleChoiceItems(R.array.rotate_degrees, settings.getInt("base_rotate", 0) / 90,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The running capture reads the static value on its next frame.
                                ScreenCapService.baseRotate = which * 90;
                                // commit writes synchronously, so the value is stored before the
                                // dialog closes.
                                settings.edit().putInt("base_rotate", which * 90).commit();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.rotate_no_show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.edit().putBoolean("no_show_rotate", true).commit();
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                                .cancel(R.string.fix_rotate);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A choice, the negative button, back or an outside tap all dismiss, so
                        // the activity never stays open without its dialog.
                        finish();
                    }
                })
                .show();
    }
}
