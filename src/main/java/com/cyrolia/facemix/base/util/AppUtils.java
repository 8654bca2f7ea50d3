package com.cyrolia.facemix.base.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public class AppUtils {
    /***
     * Checks if certain package is installed on the system
     *
     * @param activity activity whose package manager is queried
     * @param packageName Package to look for
     * @return true if package exists
     */
    public static boolean isPackageInstalled(Activity activity, String packageName) {
        try {
            // Only whether the lookup succeeds matters; the returned package info is discarded.
            activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name throws, so any such name reports false.
            return false;
        }
    }

    /***
     * Creates simple "Saved" popup message and makes media scan on saved file
     *
     * @param activity activity to talk to (makes the toast and sends the scan file intent)
     * @param filePath full path to created file (the one that was just saved)
     */
    public static void showSavedAndScan(Activity activity, String filePath) {
        Toast.makeText(activity, "Saved : " + filePath, Toast.LENGTH_SHORT).show();
        // Asks the media scanner to index the file so that gallery and media apps can list it.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
    }
}
