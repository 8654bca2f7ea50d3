/*
 * Abstract activity base that tracks whether the screen is in the foreground and runs the runtime
 * storage-permission flow. A subclass calls checkStoragePermission, which either returns true at
 * once or asks for read and write storage under the fixed code 109 and returns false. The system's
 * answer reaches onRequestPermissionsResult, which hands the caller's own code, held in
 * pendingRequestCode, to onPermissionGranted or onPermissionDenied. Only one code is held, so a
 * second request before the answer replaces the first.
 */
package com.cyrolia.facemix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.quad.himsquad.myads.AdsClass;

@SuppressLint("WrongConstant")
public abstract class BaseActivity extends AdsClass {
    static final String TAG = "BaseActivity";
    /**
     * True between onResume and onPause, so subclasses can tell whether the activity is in the
     * foreground.
     */
    protected boolean resumed = false;

    public abstract void onPermissionDenied(int requestCode);

    public abstract void onPermissionGranted(int requestCode);

    @Override
    public void onPause() {
        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        this.resumed = true;
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Caller's request code, kept while the system dialog is open; -1 means nothing is pending or
     * the caller gave no code.
     */
    private int pendingRequestCode = -1;

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestStoragePermission(int requestCode) {
        int hasReadStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasReadStoragePermission == PackageManager.PERMISSION_GRANTED && hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
            pendingRequestCode = -1;
            return true;
        }
        Log.d("hamsoft", "-=-=-=-=-=--=-=-=-=-=checkPermission ");

        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.d("hamsoft", "-=-=-=-=-=--=-=-=-=-=shouldShowRequestPermissionRationale ");
        }

        // 109 is the request code handled in onRequestPermissionsResult
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                109);
        // Stored after the request is issued so the callback can report the caller's code rather
        // than 109.
        pendingRequestCode = requestCode;
        return false;
    }

    public boolean checkStoragePermission() {
        return checkStoragePermission(-1);
    }

    /**
     * Below Android M permissions are granted at install time, so this reports success at once and
     * clears any pending code.
     */
    public boolean checkStoragePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return requestStoragePermission(requestCode);
        } else {
            pendingRequestCode = -1;
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 109:
                // Only the first result decides success, and that is the read-storage entry given
                // the order requested; an empty results array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(pendingRequestCode);
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    onPermissionDenied(pendingRequestCode);
                }
                break;
            default:
                // Any other code belongs to a different request and is passed to the superclass
                // unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
