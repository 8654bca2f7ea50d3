/*
 * Lets the user place face landmark points on an image given by path, then returns those points to
 * the caller. onCreate reads the "path" extra, and initViews loads a scaled bitmap, hands it to
 * AppConfig.hamProcessor and starts FaceDetectTask, which finds landmarks off the main thread or
 * falls back to a fixed point layout. onFaceInfoLoaded shows the result and goes straight to point
 * editing only when real landmarks were found. The OK and Cancel buttons step the
 * FacePointImageView through its view modes, and updateButtons relabels the controls after each
 * step. isLoading, set by showProgress, blocks clicks and bitmap recycling while detection runs.
 */
package com.cyrolia.facemix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hamsoft.face.blender.HamProcessing;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.base.baseA.FacePoints;
import com.cyrolia.facemix.base.textview.AutoResizeTextView;
import com.cyrolia.facemix.core.ImageUtils;
import com.cyrolia.facemix.facepoint.DragCallback;
import com.cyrolia.facemix.facepoint.FacePointImageView;
import com.cyrolia.facemix.facepoint.OnFacePointSelectedListener;
import com.cyrolia.facemix.facepoint.TouchPadView;

@SuppressLint("WrongConstant")
public class FacePointActivity extends BaseActivity implements View.OnClickListener, DragCallback, OnFacePointSelectedListener {
    /**
     * Path taken from the launching Intent's "path" extra; it is returned unchanged in the result
     * Intent.
     */
    String imagePath = null;
    FacePointImageView faceImageView = null;
    TouchPadView touchPad = null;
    /**
     * Scaled image shared by the image view, the detection task and the result's width and height;
     * recycled in onDestroy.
     */
    Bitmap bitmap = null;
    /**
     * True between showProgress(true) and showProgress(false). While it is set, onClick ignores
     * taps and onDestroy leaves the bitmap alone because the background task may still be reading
     * it.
     */
    boolean isLoading = false;
    /**
     * Written on the background thread by doInBackground and read on the main thread in
     * onFaceInfoLoaded; it is true only when the processor returned landmarks rather than the
     * fallback layout.
     */
    boolean hasLandmarks = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView,
        // or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_facepoint);
        super.onCreate(savedInstanceState);
        // A missing extra ends the screen with RESULT_CANCELED before any view is bound.
        this.imagePath = getIntent().getStringExtra("path");
        if (this.imagePath == null) {
            showErrorAndFinish("Error : path");
        } else {
            initViews();
        }
    }

    /**
     * Used for setup failures so the caller's onActivityResult gets RESULT_CANCELED rather than
     * RESULT_OK without data.
     */
    private void showErrorAndFinish(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Binds both buttons to onClick, touch pad drags to onDragMove and onDragEnd, and point hits
     * to onFacePointSelected, then loads the image within the bounds from AppConfig.getOutputSize.
     */
    private void initViews() {
        findViewById(R.id.facepoint_linbtn_cancel).setOnClickListener(this);
        findViewById(R.id.facepoint_linbtn_ok).setOnClickListener(this);
        this.touchPad = findViewById(R.id.facepoint_touchpad);
        this.touchPad.setCallbackOnDrag(this);
        this.faceImageView = findViewById(R.id.facepoint_iv);
        this.faceImageView.setCallbackFacePointHit(this);
        Point size = AppConfig.getOutputSize(this);
        this.bitmap = ImageUtils.loadScaledBitmap(this, this.imagePath, size.x, size.y);
        // A null bitmap means the file could not be decoded, and returning here keeps the task
        // from starting with nothing to detect on.
        if (this.bitmap == null) {
            showErrorAndFinish("Error : could not load image");
            return;
        }
        // The processor must exist before the task starts, because doInBackground calls
        // AppConfig.hamProcessor.
        AppConfig.initProcessor();
        AppConfig.hamProcessor.saveImage(this.bitmap, this.imagePath);
        // Progress is shown before execute, so isLoading is already true when the task begins and
        // clicks stay blocked until onFaceInfoLoaded clears it.
        showProgress(true);
        new FaceDetectTask().execute(new Bitmap[]{this.bitmap});
        // Called now so the labels match the view's starting mode while detection runs.
        updateButtons();
    }

    /**
     * Called on the main thread from onPostExecute, or with null from onCancelled. With null, it
     * only hides the progress and leaves the image view empty.
     */
    public void onFaceInfoLoaded(FacePoints faceInfo) {
        showProgress(false);
        if (faceInfo != null) {
            this.faceImageView.setImageBitmap(this.bitmap);
            this.faceImageView.setFaceInfo(faceInfo);
            this.faceImageView.invalidate();
            // Only detected landmarks skip straight to point editing. With the fallback layout,
            // the view stays in its current mode and the user advances with OK.
            if (this.hasLandmarks) {
                applyDefaultPoints();
            }
            updateButtons();
        }
    }

    /**
     * Loads the string. On API levels HONEYCOMB_MR1 through ICE_CREAM_SANDWICH_MR1 inclusive, it
     * pads both ends with an ideographic space (U+3000); other levels get the text unchanged.
     */
    private void setDescription(int descId) {
        String str;
        String desc = getResources().getString(descId);
        AutoResizeTextView tvTopDesc = findViewById(R.id.facepoint_tv_top_desc);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            str = "";
        } else {
            str = "\u3000";
        }
        tvTopDesc.setText(str + desc + str);
    }

    /**
     * Sets the button labels and icons, the top icon, the title and the description for the view's
     * current mode. Preview offers Cancel and Next, guide offers Back and Next, and face points
     * offers Readjust and OK. A null image view or an unknown mode leaves the controls untouched.
     */
    @SuppressLint("ResourceType")
    private void updateButtons() {
        if (this.faceImageView != null) {
            TextView tvCancel = findViewById(R.id.facepoint_tv_cancel);
            TextView tvOk = findViewById(R.id.facepoint_tv_ok);
            ImageView imageView = findViewById(R.id.facepoint_iv_top_icon);
            TextView tvTopTitle = findViewById(R.id.facepoint_tv_top_title);
            switch (this.faceImageView.getCurrentViewMode()) {
                case FacePointImageView.MODE_PREVIEW:
                    tvCancel.setText(android.R.string.cancel);
                    tvOk.setText(R.string.facepoint_next);
                    tvCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cross, 0, 0, 0);
                    tvOk.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_mark, 0, 0, 0);
                    imageView.setImageResource(R.drawable.ic_eye_position);
                    tvTopTitle.setText(R.string.facepoint_adjust_eye_title);
                    setDescription(R.string.facepoint_adjust_eye_desc);
                    return;
                case FacePointImageView.MODE_GUIDE:
                    tvCancel.setText(R.string.facepoint_back);
                    tvOk.setText(R.string.facepoint_next);
                    tvCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cross, 0, 0, 0);
                    tvOk.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_mark, 0, 0, 0);
                    imageView.setImageResource(R.drawable.ic_mouth);
                    tvTopTitle.setText(R.string.facepoint_adjust_mouth_title);
                    setDescription(R.string.facepoint_adjust_mouth_desc);
                    return;
                case FacePointImageView.MODE_FACE_POINTS:
                    tvCancel.setText(R.string.facepoint_readjustment);
                    tvOk.setText(android.R.string.ok);
                    tvCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_black_24dp, 0, 0, 0);
                    tvOk.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_mark, 0, 0, 0);
                    imageView.setImageResource(R.drawable.ic_face);
                    tvTopTitle.setText(R.string.facepoint_adjust_title);
                    setDescription(R.string.facepoint_adjust_desc);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The image view is cleared first so it stops drawing a bitmap that is about to be recycled.
     * The bitmap is kept while isLoading is true, since FaceDetectTask may still be scaling it on
     * its own thread.
     */
    @Override
    public void onDestroy() {
        if (this.faceImageView != null) {
            this.faceImageView.setImageBitmap(null);
        }
        if (!(this.bitmap == null || this.bitmap.isRecycled() || this.isLoading)) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while detection is loading, so the mode cannot change before the face
        // info exists.
        if (!this.isLoading) {
            switch (v.getId()) {
                case R.id.facepoint_linbtn_cancel:
                    onCancelClicked();
                    return;
                case R.id.facepoint_linbtn_ok:
                    onOkClicked();
                    return;
                default:
                    return;
            }
        }
    }

    private void onCancelClicked() {
        if (this.faceImageView != null) {
            // Mode 0 cancels the whole screen. Modes 1 and 2 step back through exitEditMode. Mode
            // 2 also hides the touch pad.
            switch (this.faceImageView.getCurrentViewMode()) {
                case FacePointImageView.MODE_PREVIEW:
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                case FacePointImageView.MODE_GUIDE:
                    this.faceImageView.exitEditMode();
                    updateButtons();
                    return;
                case FacePointImageView.MODE_FACE_POINTS:
                    // Leaving point editing also hides the touch pad, which otherwise only
                    // onFacePointSelected hides on a negative index.
                    findViewById(R.id.facepoint_touchpad).setVisibility(View.GONE);
                    this.faceImageView.exitEditMode();
                    updateButtons();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * toggleEditMode advances the view's mode. A false return is taken as the last step being
     * done, so the points are saved and the screen closes; a true return means a new mode whose
     * labels must be updated.
     */
    private void onOkClicked() {
        if (this.faceImageView == null || this.bitmap == null || this.bitmap.isRecycled()) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show();
        } else if (!this.faceImageView.toggleEditMode()) {
            saveAndFinish();
        } else {
            updateButtons();
        }
    }

    /**
     * Runs only after real landmarks were detected. It enters face editing directly and relabels
     * the buttons for the new mode.
     */
    private void applyDefaultPoints() {
        if (this.faceImageView == null || this.bitmap == null || this.bitmap.isRecycled()) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show();
            return;
        }
        this.faceImageView.startFaceEdit();
        updateButtons();
    }

    /**
     * The caller receives four extras: the same path, faceEditor.serialize() as "data_array", and
     * the bitmap's width and height. resizeFaceModel and finalizePoints run first, so serialize
     * sees the points after those two steps.
     */
    private void saveAndFinish() {
        if (this.faceImageView == null || this.bitmap == null || this.bitmap.isRecycled() || this.faceImageView.faceEditor == null) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show();
            return;
        }
        this.faceImageView.resizeFaceModel();
        this.faceImageView.faceEditor.finalizePoints();
        Intent intent = new Intent();
        intent.putExtra("path", this.imagePath);
        intent.putExtra("data_array", this.faceImageView.faceEditor.serialize());
        intent.putExtra("width", this.bitmap.getWidth());
        intent.putExtra("height", this.bitmap.getHeight());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    /**
     * The flag and the progress overlay change together, so the overlay is visible exactly while
     * clicks are blocked.
     */
    private void showProgress(boolean show) {
        this.isLoading = show;
        if (this.isLoading) {
            findViewById(R.id.facepoint_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.facepoint_lin_progress).setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the touch pad's drag amounts unchanged to the image view's dragFaceBy; onDragEnd
     * then calls resetFaceEdit.
     */
    @Override
    public void onDragMove(float totalX, float totalY) {
        if (this.faceImageView != null) {
            this.faceImageView.dragFaceBy(totalX, totalY);
        }
    }

    @Override
    public void onDragEnd() {
        if (this.faceImageView != null) {
            this.faceImageView.resetFaceEdit();
        }
    }

    /**
     * A negative index means no point was hit, so the touch pad is shown only while a point is
     * selected.
     */
    @Override
    public void onFacePointSelected(int index) {
        if (index >= 0) {
            findViewById(R.id.facepoint_touchpad).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.facepoint_touchpad).setVisibility(View.GONE);
        }
    }

    /**
     * Runs detection on a background thread with the activity's bitmap. Every branch, including
     * the catch, returns a FacePoints sized to AppConfig.getOutputSize, so onPostExecute never
     * receives null.
     */
    class FaceDetectTask extends AsyncTask<Bitmap, Integer, FacePoints> {
        FaceDetectTask() {
        }

        @Override
        public FacePoints doInBackground(Bitmap... params) {
            // Cleared first, so a failure anywhere below leaves the flag false and
            // onFaceInfoLoaded skips applyDefaultPoints.
            FacePointActivity.this.hasLandmarks = false;
            Bitmap image = params[0];
            FacePoints faceInfo = new FacePoints();
            Point sz = AppConfig.getOutputSize(FacePointActivity.this);
            try {
                // Detection runs at half the output size, and scaleAll(2.0f, 2.0f) below doubles the
                // points back. With a 720x960 output it detects on 360x480, and a point at
                // (100,150) becomes (200,300). Integer halving of an odd size, such as 721 to 360,
                // loses one pixel on the way back.
                Bitmap smallBmp = Bitmap.createScaledBitmap(image, sz.x / 2, sz.y / 2, false);
                int[] pointArr = null;
                if (smallBmp != null) {
                    // The landmark call is given the path of a data file in the app's local
                    // directory. smallBmp is recycled right after, since only the returned int
                    // array is kept.
                    pointArr = AppConfig.hamProcessor.getLandmarks(smallBmp, HamProcessing.getDataFileInLocalDir(FacePointActivity.this.getApplicationContext()).getAbsolutePath());
                    smallBmp.recycle();
                }
                // A null or empty array, or a negative first value, is treated as no face found.
                if (pointArr == null || pointArr.length == 0 || pointArr[0] < 0) {
                    // No face found: fall back to default points laid out for a 480x640 image
                    faceInfo.parsePoints("112,312,113,358,119,402,132,452,161,493,202,521,240,527,281,520,325,490,354,443,366,400,373,361,375,316,294,196,234,182,176,191,195,275,166,272,140,290,167,288,193,290,221,292,267,296,294,280,324,279,348,298,322,294,296,295,302,299,184,294,207,315,195,305,184,301,172,304,161,312,172,320,183,322,195,320,183,310,302,315,279,319,291,310,304,305,315,309,326,318,315,324,303,328,292,325,262,359,243,358,224,357,221,395,242,383,262,396,283,391,271,403,242,408,213,401,202,389,195,446,213,435,230,431,241,433,253,432,269,437,286,451,261,447,241,445,221,445,221,445,240,448,260,447,273,461,258,465,240,465,223,463,208,457", 0, 0);
                    // Fallback scaling from the 480x640 layout: with a 720x960 output both factors
                    // are 1.5, so a point at (100,200) becomes (150,300).
                    faceInfo.scaleAll(((float) sz.x) / 480.0f, ((float) sz.y) / 640.0f);
                    faceInfo.setImageSize(sz.x, sz.y);
                } else {
                    faceInfo.setPointsFromInts(pointArr);
                    faceInfo.scaleAll(2.0f, 2.0f);
                    faceInfo.setImageSize(sz.x, sz.y);
                    // Set only on this branch, after the points are already in output coordinates.
                    FacePointActivity.this.hasLandmarks = true;
                }
            } catch (Throwable e) {
                // Any Throwable from scaling or detection lands here and yields the same 480x640
                // fallback layout, scaled the same way, so the user can still place points by
                // hand.
                e.printStackTrace();
                faceInfo.parsePoints("112,312,113,358,119,402,132,452,161,493,202,521,240,527,281,520,325,490,354,443,366,400,373,361,375,316,294,196,234,182,176,191,195,275,166,272,140,290,167,288,193,290,221,292,267,296,294,280,324,279,348,298,322,294,296,295,302,299,184,294,207,315,195,305,184,301,172,304,161,312,172,320,183,322,195,320,183,310,302,315,279,319,291,310,304,305,315,309,326,318,315,324,303,328,292,325,262,359,243,358,224,357,221,395,242,383,262,396,283,391,271,403,242,408,213,401,202,389,195,446,213,435,230,431,241,433,253,432,269,437,286,451,261,447,241,445,221,445,221,445,240,448,260,447,273,461,258,465,240,465,223,463,208,457", 0, 0);
                faceInfo.scaleAll(((float) sz.x) / 480.0f, ((float) sz.y) / 640.0f);
                faceInfo.setImageSize(sz.x, sz.y);
            }
            return faceInfo;
        }

        /**
         * Passes null so that onFaceInfoLoaded hides the progress and clears isLoading without
         * touching the image view.
         */
        @Override
        public void onCancelled() {
            if (FacePointActivity.this != null) {
                FacePointActivity.this.onFaceInfoLoaded(null);
            }
            super.onCancelled();
        }

        /**
         * Runs on the main thread, so onFaceInfoLoaded can update views directly.
         */
        @Override
        public void onPostExecute(FacePoints faceInfo) {
            if (FacePointActivity.this != null) {
                FacePointActivity.this.onFaceInfoLoaded(faceInfo);
            }
            super.onPostExecute(faceInfo);
        }
    }
}
