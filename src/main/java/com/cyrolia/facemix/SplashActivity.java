/*
 * Full-screen splash that waits two seconds after each resume and then asks for external-storage
 * write permission through RunTimePermission. Once permission is granted, it opens SelectActivity
 * and closes itself. A denial only shows a toast, and the splash stays on screen until the next
 * resume schedules the request again. onPause removes the pending request, so leaving the screen
 * early cancels it.
 */
package com.cyrolia.facemix;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

public class SplashActivity extends BaseActivity {

    RunTimePermission runTimePermission;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_actitivty);
    }

    @Override
    public void onResume() {
        super.onResume();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A new RunTimePermission is built on every run, which means once per resume.
                runTimePermission = new RunTimePermission(SplashActivity.this);
                runTimePermission.requestPermission(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, new RunTimePermission.RunTimePermissionListener() {
                    @Override
                    public void permissionGranted() {
                        startActivity(new Intent(SplashActivity.this, SelectActivity.class));
                        // finish takes the splash off the back stack, so Back from SelectActivity
                        // does not return to it.
                        finish();
                    }

                    @Override
                    public void permissionDenied() {
                        Toast.makeText(getApplicationContext(), "Please grant the Permission", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // This Handler is bound to the main looper, so the request runs on the UI thread two
        // seconds later, unless the splash is paused first.
        handler.postDelayed(r, 2000);
    }

    @Override
    public void onPause() {
        // A null token removes every pending callback and message on this handler, which here is
        // the delayed permission request.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onPermissionGranted(int request_code) {

    }

    @Override
    public void onPermissionDenied(int request_code) {

    }

}
