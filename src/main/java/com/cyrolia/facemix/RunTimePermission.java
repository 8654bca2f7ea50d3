/*
 * Checks permissions against the activity and, if any is missing, attaches a headless fragment
 * that asks for them, turns the answer into one listener call and then removes itself.
 */
package com.cyrolia.facemix;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Asks for permissions and receives the answer itself, through a headless fragment, so the
 * activity forwards nothing.
 */
public class RunTimePermission {

    /**
     * One fixed code serves every request; the result handler never reads it.
     */
    private static final int REQUEST_CODE = 1;

    private Activity activity;

    public interface RunTimePermissionListener {
        void permissionGranted();

        void permissionDenied();
    }

    public RunTimePermission(Activity activity) {
        this.activity = activity;
    }

    /** Granted at once when all are held; otherwise asks, then granted (all) or denied. */
    public void requestPermission(String[] permissions, RunTimePermissionListener listener) {
        // Starts true, so an empty array counts as held and grants at once.
        boolean held = true;
        for (String permission : permissions) {
            held &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) {
            listener.permissionGranted();
            return;
        }
        // The cast needs a FragmentActivity; commitNow attaches the fragment synchronously so it
        // can call requestPermissions right after.
        PermissionFragment fragment = new PermissionFragment();
        fragment.listener = listener;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, null).commitNowAllowingStateLoss();
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    public static class PermissionFragment extends Fragment {
        RunTimePermissionListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result array counts as denied; otherwise every entry must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // Removed before the listener is called, so no fragment lingers after the answer.
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // Null when the system recreated the fragment, since only requestPermission sets it.
            if (listener == null) {
                return;
            }
            if (granted) {
                listener.permissionGranted();
            } else {
                listener.permissionDenied();
            }
        }
    }
}
