// Stand-in for the native screen grabber (a device library, not rebuilt here): it hands back a
// JPEG of a plain frame at the display's size and the asked quality.
package com.zalletia.escreen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenCap {

    public static void init() {
    }

    /** The real grabber has a second capture mode on some devices; the stand-in has none. */
    public static boolean isAlternateMode() {
        return false;
    }

    /** Width and height 0 mean the display's size. */
    public static byte[] ECloudCapScreen(int width, int height, int quality) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(width > 0 ? width : metrics.widthPixels,
                height > 0 ? height : metrics.heightPixels, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Writes one capture to path; a null path writes nothing. */
    public static void ECloudCapScreen2File(String path) {
        if (path == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(ECloudCapScreen(0, 0, 75));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void ECloudEScreenDeinit() {
    }
}
