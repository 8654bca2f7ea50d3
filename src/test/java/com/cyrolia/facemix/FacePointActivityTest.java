/*
 * Robolectric tests that drive the point-editor activity on a small gray JPEG crop. open() builds
 * the activity with the file's path, waits for background detection to finish and looks up the
 * image view. touch() builds MotionEvents in view-local coordinates and sends them through the
 * window. The tests move through the three view modes (0 eyes, 1 mouth, 2 points) with the OK and
 * cancel buttons, checking the image matrix, the editor points and the result intent. setUp clears
 * shared static state before each test.
 */
package com.cyrolia.facemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyrolia.facemix.facepoint.FacePointImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The point editor as PicSelectActivity opens it on a crop file: three steps, then the points. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacePointActivityTest {

    /**
     * The activity under test, set by open() or directly by a test; photo must be looked up again
     * after any setup, because it comes from the activity's layout.
     */
    private FacePointActivity editor;
    private FacePointImageView photo;

    @Before
    public void setUp() {
        // AppConfig statics and FileProvider's cached roots outlive a single test in the same JVM,
        // so each test starts from cleared values.
        Fixtures.resetStatics();
    }

    private static Intent intentFor(String path) {
        Intent intent = new Intent(Fixtures.app(), FacePointActivity.class);
        // A null path leaves the "path" extra out entirely, which is how the missing-path case
        // reaches the "Error : path" toast.
        return path == null ? intent : intent.putExtra("path", path);
    }

    /** A 3:4 crop smaller than the output size, as android-crop leaves small photos. */
    private static String cropFile() throws Exception {
        // Each call rewrites the same 240x320 file, so a test's earlier call (see
        // loadsAtOutputSize...) cannot leave an already-upscaled image behind.
        return Fixtures.writeJpeg(new File(Fixtures.app().getFilesDir(), "crop/IMG_1.jpg"), 240, 320, Fixtures.gray(120)).getPath();
    }

    private void open() throws Exception {
        // setup() runs the activity to resumed; settle() then lets the detection task post its
        // result, so the view is in mode 0 with points before any touch.
        editor = Robolectric.buildActivity(FacePointActivity.class, intentFor(cropFile())).setup().get();
        Fixtures.settle();
        photo = editor.findViewById(R.id.facepoint_iv);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /** One touch event at view-local points (an x,y pair per finger), sent through the window. */
    private void touch(View view, int action, float... xy) {
        // getLocationInWindow gives the view's offset; adding it turns view-local x,y into the
        // window coordinates dispatchTouchEvent expects.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int fingers = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal the array index, so a POINTER_DOWN/UP shifted by index 1 always
            // names the second finger.
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + xy[2 * i];
            coords[i].y = at[1] + xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments are metaState 0, buttonState 0, x/y precision 1, deviceId 0,
        // edgeFlags 0, touchscreen source, flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, fingers, ids, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        editor.dispatchTouchEvent(event);
        event.recycle();
        Fixtures.idle(16); // a frame: a view just shown is laid out before the next touch
    }

    private void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The half-way move gives a pan or drag a step that passes the slop before the final
        // position.
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Where editor point n is drawn on the screen. */
    private PointF onScreen(int n) {
        float[] p = {photo.faceEditor.getPoint(n).x, photo.faceEditor.getPoint(n).y};
        // The image matrix maps image pixels to view-local coordinates, which is exactly what
        // touch() takes.
        photo.getImageMatrix().mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    private static void assertMatrix(Matrix expected, Matrix actual) {
        float[] e = new float[9];
        float[] a = new float[9];
        expected.getValues(e);
        actual.getValues(a);
        for (int i = 0; i < 9; i++) {
            // Floats built by gestures drift slightly, so all nine values are compared within
            // 0.01.
            assertEquals(e[i], a[i], 0.01f);
        }
    }

    @Test
    public void loadsAtOutputSizeSavesItAndDetectsBehindProgress() throws Exception {
        List<Runnable> detection = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(detection::add);
        String path = cropFile();
        editor = Robolectric.buildActivity(FacePointActivity.class, intentFor(path)).setup().get();

        // the crop file is rewritten at exactly the output size (upscaled here)
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decoding bounds only reads the size of the rewritten file, without allocating pixels.
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(480, bounds.outWidth);
        assertEquals(640, bounds.outHeight);
        // while detecting: progress shown, buttons ignored
        assertEquals(View.VISIBLE, editor.findViewById(R.id.facepoint_lin_progress).getVisibility());
        // Cancel during detection must not finish the activity.
        click(R.id.facepoint_linbtn_cancel);
        assertFalse(editor.isFinishing());

        assertEquals(1, detection.size());
        detection.get(0).run();
        // Idling delivers the task's result on the main looper and hides the progress view.
        Fixtures.idle(10);
        assertEquals(View.GONE, editor.findViewById(R.id.facepoint_lin_progress).getVisibility());
        photo = editor.findViewById(R.id.facepoint_iv);
        assertEquals(0, photo.getCurrentViewMode());
        assertEquals(editor.getString(R.string.facepoint_adjust_eye_title), text(R.id.facepoint_tv_top_title));
        // no face found: the default template, laid out on the 480x640 image
        assertEquals(new PointF(112, 312), photo.editedFace.getPoint(1));
    }

    @Test
    public void missingPathOrUnreadableImageCancels() throws Exception {
        File notAnImage = new File(Fixtures.app().getFilesDir(), "crop/broken.jpg");
        notAnImage.getParentFile().mkdirs();
        java.nio.file.Files.write(notAnImage.toPath(), new byte[]{1, 2, 3});
        // A null path, a three-byte file that is not an image and a missing file; the last two
        // share one message.
        String[][] cases = {{null, "Error : path"}, {notAnImage.getPath(), "Error : could not load image"},
                {"/nowhere/none.jpg", "Error : could not load image"}};
        for (String[] c : cases) {
            Activity activity = Robolectric.buildActivity(FacePointActivity.class, intentFor(c[0])).setup().get();
            // The toast is already there right after setup, so the error is reported while the
            // activity starts.
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void eyesByGesturesThenMouthThenTheFittedFace() throws Exception {
        open();
        // pan: damped to 0.4 of the finger, after a 10 px slop
        Matrix expected = new Matrix(photo.getImageMatrix());
        touch(photo, MotionEvent.ACTION_DOWN, 100, 100);
        touch(photo, MotionEvent.ACTION_MOVE, 120, 100);
        // The numbers fit a damped pan counted from the first move past the slop: (170 − 120) ×
        // 0.4 = 20.
        touch(photo, MotionEvent.ACTION_MOVE, 170, 100);
        touch(photo, MotionEvent.ACTION_UP, 170, 100);
        expected.postTranslate(20, 0);
        assertMatrix(expected, photo.getImageMatrix());
        // pinch to twice the distance and turn a quarter: scale 1.5, rotation a quarter of 90°
        touch(photo, MotionEvent.ACTION_DOWN, 100, 150);
        // The second finger goes down at (200,150), 100 px from the first, with midpoint
        // (150,150).
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 200, 150);
        // The distance doubles to 200 and the line turns from 0° to 90°; the expected matrix below
        // pivots on the starting midpoint even though the midpoint moved to (100,250).
        touch(photo, MotionEvent.ACTION_MOVE, 100, 150, 100, 350);
        touch(photo, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 100, 350);
        touch(photo, MotionEvent.ACTION_UP, 100, 150);
        expected.postScale(1.5f, 1.5f, 150, 150);
        expected.postRotate(22.5f, 150, 150);
        assertMatrix(expected, photo.getImageMatrix());
        // Kept to map the eye circles back into photo pixels after the fit.
        Matrix eyesPlaced = new Matrix(photo.getImageMatrix());

        click(R.id.facepoint_linbtn_ok);
        assertEquals(1, photo.getCurrentViewMode());
        assertEquals(editor.getString(R.string.facepoint_adjust_mouth_title), text(R.id.facepoint_tv_top_title));
        click(R.id.facepoint_linbtn_ok);
        assertEquals(2, photo.getCurrentViewMode());
        assertEquals(editor.getString(R.string.facepoint_adjust_title), text(R.id.facepoint_tv_top_title));
        // the model's pupils sit where the two eye circles were over the photo
        Matrix fit = photo.getImageMatrix();
        // Circle centres in 480x640 image units: (168,256) and (312,256).
        float[] circles = {480 * 0.35f, 640 * 0.4f, 480 * 0.65f, 640 * 0.4f};
        fit.mapPoints(circles);
        Matrix toPhoto = new Matrix();
        eyesPlaced.invert(toPhoto);
        // Screen position under the fitted matrix, then back through the inverse of the eye-step
        // matrix, gives where the circles sat over the photo.
        toPhoto.mapPoints(circles);
        for (int eye = 0; eye < 2; eye++) {
            assertEquals(circles[2 * eye], photo.faceEditor.getPoint(39 + eye).x, 2);
            assertEquals(circles[2 * eye + 1], photo.faceEditor.getPoint(39 + eye).y, 2);
        }
        // Mouth height of the first fit, as the midpoint of points 64 and 67.
        float mouth = photo.faceEditor.midpoint(64, 67).y;

        // again, with the mouth guide dragged down: the model's mouth lands lower
        click(R.id.facepoint_linbtn_cancel);
        click(R.id.facepoint_linbtn_ok);
        // Cancel and one OK bring the editor back to the mouth step, where this drags the mouth
        // guide 100 px down.
        drag(photo, 160, 200, 0, 100);
        click(R.id.facepoint_linbtn_ok);
        assertTrue(photo.faceEditor.midpoint(64, 67).y > mouth + 20);
    }

    @Test
    public void tapDragAndOkReturnTheMovedPoints() throws Exception {
        open();
        click(R.id.facepoint_linbtn_ok);
        click(R.id.facepoint_linbtn_ok);
        View pad = editor.findViewById(R.id.facepoint_touchpad);
        // Starting positions are copied into new PointFs to compare against after the moves.
        PointF corner = new PointF(photo.faceEditor.getPoint(56).x, photo.faceEditor.getPoint(56).y);
        PointF lip = new PointF(photo.faceEditor.getPoint(57).x, photo.faceEditor.getPoint(57).y);
        float cheek = photo.faceEditor.getPoint(74).y;

        // a tap on the mouth corner selects it and shows the touch pad
        PointF tap = onScreen(56);
        touch(photo, MotionEvent.ACTION_DOWN, tap.x, tap.y);
        touch(photo, MotionEvent.ACTION_UP, tap.x, tap.y);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // a 40 px drag on the pad moves it half as far in screen pixels; the lip follows
        float scale = photo.getImageMatrix().mapRadius(1);
        // A 40 px finger drag on the pad moves the point 20 screen pixels.
        drag(pad, 100, 60, 0, 40);
        assertEquals(corner.x, photo.faceEditor.getPoint(56).x, 0.5f);
        assertEquals(corner.y + 20 / scale, photo.faceEditor.getPoint(56).y, 0.5f);
        assertTrue(photo.faceEditor.getPoint(57).y > lip.y + 5);
        // a tap away from every point hides the pad; a drag on the photo pans it
        Matrix expected = new Matrix(photo.getImageMatrix());
        // (5,5) lies far from every drawn point, so the tap selects nothing.
        touch(photo, MotionEvent.ACTION_DOWN, 5, 5);
        touch(photo, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.GONE, pad.getVisibility());
        // In the points step the pan follows the finger one to one: a 30 px drag adds 30 px,
        // unlike the 0.4 damping of the eye step.
        drag(photo, 20, 20, 30, 0);
        expected.postTranslate(30, 0);
        assertMatrix(expected, photo.getImageMatrix());

        click(R.id.facepoint_linbtn_ok);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(new File(Fixtures.app().getFilesDir(), "crop/IMG_1.jpg").getPath(), result.getStringExtra("path"));
        assertEquals(480, result.getIntExtra("width", 0));
        assertEquals(640, result.getIntExtra("height", 0));
        // 150 ints are 75 x,y pairs; editor point n is at tokens 2(n−1) and 2(n−1)+1, so point
        // 56's y is token 111.
        String[] data = result.getStringExtra("data_array").split(",");
        assertEquals(150, data.length);
        // Stored values are whole pixels, so the expected y is truncated the same way.
        assertEquals((int) (corner.y + 20 / scale), Integer.parseInt(data[2 * 55 + 1]));
        // 74 was re-derived from the moved corner (finalizePoints): halfway between 36 and 56
        int cheekNow = Integer.parseInt(data[2 * 73 + 1]);
        assertEquals((Integer.parseInt(data[2 * 35 + 1]) + Integer.parseInt(data[2 * 55 + 1])) / 2f, cheekNow, 2);
        assertTrue(cheekNow > cheek + 5);
    }

    @Test
    public void cancelLeavesStepZeroAndStepsBackFromTheOthers() throws Exception {
        open();
        click(R.id.facepoint_linbtn_ok);
        // After the first OK the cancel button reads "back" and only steps back a mode.
        assertEquals(editor.getString(R.string.facepoint_back), text(R.id.facepoint_tv_cancel));
        click(R.id.facepoint_linbtn_cancel);
        assertEquals(0, photo.getCurrentViewMode());
        assertEquals(editor.getString(R.string.facepoint_adjust_eye_title), text(R.id.facepoint_tv_top_title));

        click(R.id.facepoint_linbtn_ok);
        click(R.id.facepoint_linbtn_ok);
        PointF tap = onScreen(7);
        touch(photo, MotionEvent.ACTION_DOWN, tap.x, tap.y);
        touch(photo, MotionEvent.ACTION_UP, tap.x, tap.y);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.facepoint_touchpad).getVisibility());
        // With a point selected the label changes to the readjustment text; cancel then returns to
        // mode 0 and hides the pad.
        assertEquals(editor.getString(R.string.facepoint_readjustment), text(R.id.facepoint_tv_cancel));
        click(R.id.facepoint_linbtn_cancel);
        assertEquals(0, photo.getCurrentViewMode());
        assertEquals(View.GONE, editor.findViewById(R.id.facepoint_touchpad).getVisibility());
        assertFalse(editor.isFinishing());

        click(R.id.facepoint_linbtn_cancel);
        // Only cancel in mode 0 finishes the activity, with RESULT_CANCELED.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
