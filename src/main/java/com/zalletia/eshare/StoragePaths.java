/*
 * Holds the external storage root path, read once when the class loads.
 */
package com.zalletia.eshare;

import android.os.Environment;

public class StoragePaths {
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
