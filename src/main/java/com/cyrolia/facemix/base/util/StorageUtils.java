/*
 * Gives the app's private storage folder and a thumbnails subfolder of its cache.
 */
package com.cyrolia.facemix.base.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    public static File getStorageDir(Context context) {
        return context.getFilesDir();
    }

    /** The thumbnail cache folder, made if missing. */
    public static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "thumbnails");
        // mkdirs does nothing when the folder already exists, so repeated calls are cheap.
        dir.mkdirs();
        return dir;
    }
}
