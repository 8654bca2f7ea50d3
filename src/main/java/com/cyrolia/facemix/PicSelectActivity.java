/*
 * Lets the user pick a photo from the camera or the gallery, crops it to the output aspect, runs
 * FacePointActivity on the crop, and passes that activity's result back to its own caller. Each
 * step is started with startActivityForResult, and the chain continues in onActivityResult by
 * request code. Storage permission is checked before either source opens, and a grant that arrives
 * later resumes through onPermissionGranted. cropPath survives recreation through the saved
 * instance state, and the last camera file path is kept in AppPrefs.
 */
package com.cyrolia.facemix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.AppPrefs;
import com.cyrolia.facemix.base.util.DialogUtils;
import com.cyrolia.facemix.base.util.LogUtil;
import com.cyrolia.facemix.core.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("WrongConstant")
public class PicSelectActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A file Uri of the camera's target file; providerUri is the content Uri for the same file
     * that is handed to the camera app.
     */
    Uri cameraUri = null;
    Uri providerUri = null;
    /**
     * The fixed destination of the crop. It is restored from the saved state so that a recreated
     * activity looks for the crop in the same file.
     */
    String cropPath = null;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picsel);
        if (savedInstanceState != null) {
            this.cropPath = savedInstanceState.getString("crop_path");
        }
        ensureCropPath();
        bindClicks();
    }

    private void bindClicks() {
        findViewById(R.id.picsel_tv_camera).setOnClickListener(this);
        findViewById(R.id.picsel_tv_gallery).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug("onActivityResult : " + requestCode + ", " + resultCode);
        // Request codes: 0 is the gallery, 1 the camera, REQUEST_CROP and 10 the crop step, and 20
        // FacePointActivity.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                startCrop(data.getData());
            } else if (requestCode == 1) {
                // The path comes from AppPrefs, where launchCamera wrote it, so it is still
                // available if the activity was recreated while the camera ran.
                String cameraPath = new AppPrefs(getApplicationContext()).getString("cam_lastpath");
                if (cameraPath == null || cameraPath.length() == 0) {
                    Toast.makeText(this, "Error(Get image error). Please select a different camera app.", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    this.cameraUri = Uri.fromFile(new File(cameraPath));
                    startCrop(this.cameraUri);
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                if (this.cropPath == null || this.cropPath.length() == 0) {
                    Toast.makeText(this, "No image data.", Toast.LENGTH_SHORT).show();
                    return;
                }
                openFacePoint(this.cropPath);
            } else if (requestCode == 10) {
                if (this.cropPath == null || this.cropPath.length() == 0) {
                    Toast.makeText(this, "No image data.", Toast.LENGTH_SHORT).show();
                    return;
                }
                openFacePoint(this.cropPath);
            } else if (requestCode == 20) {
                // FacePointActivity's result Intent, with its path, points and size, is passed
                // unchanged to this activity's caller.
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == 10) {
            Toast.makeText(this, "Cancelled or Unsupported image format.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openFacePoint(String path) {
        Intent intent = new Intent(this, FacePointActivity.class);
        intent.putExtra("path", path);
        startActivityForResult(intent, 20);
    }

    /**
     * The crop is written to cropPath, and both the aspect and the maximum size equal the output
     * size. For example, 720x960 gives a 3:4 crop of at most 720x960.
     */
    public void startCrop(Uri uri) {
        ensureCropPath();
        Uri dstUri = Uri.fromFile(new File(this.cropPath));
        Point sz = AppConfig.getOutputSize(this);
        new Crop(uri).output(dstUri).withAspect(sz.x, sz.y).withMaxSize(sz.x, sz.y).start(this);
    }

    /**
     * The file's path goes into AppPrefs before launch so onActivityResult can find the photo. The
     * camera gets a FileProvider content Uri under the authority packageName + ".provider" instead
     * of a file Uri.
     */
    private void launchCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File imageFile = createImageFile();
        if (imageFile == null) {
            DialogUtils.showAlert(this, R.string.app_name, R.string.um_error_camera_storage);
            return;
        }
        this.cameraUri = Uri.fromFile(imageFile);
        new AppPrefs(getApplicationContext()).setString("cam_lastpath", this.cameraUri.getPath());
        this.providerUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile);
        intent.putExtra("output", this.providerUri);
        // Flag 3 grants read and write to every app that could handle
        // the capture, since the chosen app is not known in advance.
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            grantUriPermission(resolveInfo.activityInfo.packageName, this.providerUri, 3);
        }
        startActivityForResult(intent, 1);
        new StringBuilder().append("MainActivity camera : ").append(this.cameraUri.getPath()).append(", provider : ").append(this.providerUri.getPath()).append(", ").append(this.providerUri.toString());
    }

    private void openGallery() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            startActivityForResult(intent, 0);
            return;
        }
        startActivityForResult(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picsel_tv_camera:
                // Request codes 98 and 99 tell onPermissionGranted which source to open once
                // permission is granted; a true return opens the source at once.
                if (checkStoragePermission(98)) {
                    launchCamera();
                    return;
                }
                return;
            case R.id.picsel_tv_gallery:
                if (checkStoragePermission(99)) {
                    openGallery();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Builds a timestamped .jpg path in a folder named after the package, under the public
     * Pictures directory. It returns null when that folder cannot be created, and it does not
     * create the file itself.
     */
    private File createImageFile() {
        File albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getPackageName());
        if (albumF.exists() || albumF.mkdirs()) {
            return new File(albumF.getPath() + File.separator + "IMG_" + new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date()) + ".jpg");
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.cameraUri != null) {
            outState.putString("camera_path", this.cameraUri.getPath());
        }
        outState.putString("crop_path", this.cropPath);
    }

    /**
     * Assigns only when the field is null, so a path restored in onCreate is kept.
     */
    private void ensureCropPath() {
        if (this.cropPath == null) {
            this.cropPath = ImageUtils.getCropImagePath(this);
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 98) {
            launchCamera();
        } else if (requestCode == 99) {
            openGallery();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }
}
