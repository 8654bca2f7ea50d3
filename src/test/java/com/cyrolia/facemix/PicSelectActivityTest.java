/*
 * Robolectric tests that drive PicSelectActivity through its chain of screens. A gallery pick or
 * camera shot is answered with a real file, which must start the crop with fixed 480x640 extras.
 * The crop's output must then start the face point editor with that file's path, and the editor's
 * result must be handed back to PicSelect's caller. Results are fed through the shadow's
 * receiveResult in the order the real screens would answer, so changes to request codes, extras or
 * that order fail these checks. The last test covers a lost camera path, a cancelled crop and a
 * crop answer after recreation.
 */
package com.cyrolia.facemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.core.AppPrefs;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Camera or gallery, then the crop, then the point editor, whose result goes back to Select unchanged. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicSelectActivityTest {

    @Before
    public void setUp() {
        // Runs first in every test so each one starts from the state Fixtures resets, not from
        // what an earlier test left behind.
        Fixtures.resetStatics();
        // as on a phone, Pictures lies in the external storage root (FileProvider's external-path)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** PicSelect as SelectActivity.openPicker starts it (request 1). */
    private static ActivityController<PicSelectActivity> start() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks straight away.
        return Robolectric.buildActivity(PicSelectActivity.class,
                new Intent(Fixtures.app(), PicSelectActivity.class)).setup();
    }

    private static IntentForResult next(Activity activity, int requestCode) {
        // getNextStartedActivityForResult removes the intent it returns, so each call consumes one
        // start and calls must follow the order in which the activity starts screens.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Answers the crop as CropImageActivity does: the JPEG at the output uri, then RESULT_OK. */
    private static IntentForResult crop(PicSelectActivity picSel, Uri source) throws Exception {
        IntentForResult crop = next(picSel, Crop.REQUEST_CROP);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(source, crop.intent.getData());
        // Aspect 480:640 is 3:4, and the max extras cap the crop at the same 480x640 size.
        assertEquals(480, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(640, crop.intent.getIntExtra("aspect_y", 0));
        assertEquals(480, crop.intent.getIntExtra("max_x", 0));
        assertEquals(640, crop.intent.getIntExtra("max_y", 0));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop screen itself never runs, so the test writes a 360x480 JPEG at the output uri;
        // the activity only sees that file.
        Fixtures.writeJpeg(new File(output.getPath()), 360, 480, Fixtures.gray(150));
        // The answer carries the output uri under EXTRA_OUTPUT, the extra the crop screen answers
        // with.
        shadowOf(picSel).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // Request code 20 must start the point editor with the crop output's file path, not a uri.
        IntentForResult facePoint = next(picSel, 20);
        assertEquals(FacePointActivity.class.getName(), facePoint.intent.getComponent().getClassName());
        assertEquals(output.getPath(), facePoint.intent.getStringExtra("path"));
        return facePoint;
    }

    @Test
    public void galleryCropEditorResultReachesSelectUnchanged() throws Exception {
        // Storage is granted before the click, so the gallery starts directly instead of asking
        // for permission first.
        Fixtures.grantStorage();
        PicSelectActivity picSel = start().get();
        picSel.findViewById(R.id.picsel_tv_gallery).performClick();
        IntentForResult pick = next(picSel, 0);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // setUp pointed the public directories at the storage root, so DCIM is a plain folder the
        // test can write.
        File photo = Fixtures.writeJpeg(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "gallery.jpg"), 900, 1000, Fixtures.gray(90));
        shadowOf(picSel).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        IntentForResult facePoint = crop(picSel, Uri.fromFile(photo));
        String path = facePoint.intent.getStringExtra("path");
        // The crop output lives under the app's private files/crop folder, not next to the picked
        // photo.
        assertTrue(path.startsWith(new File(Fixtures.app().getFilesDir(), "crop").getPath()));

        // the editor, as the app starts it: three OKs with the default template
        FacePointActivity editor = Robolectric.buildActivity(FacePointActivity.class, facePoint.intent).setup().get();
        Fixtures.settle();
        for (int i = 0; i < 3; i++) {
            editor.findViewById(R.id.facepoint_linbtn_ok).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();

        shadowOf(picSel).receiveResult(facePoint.intent, Activity.RESULT_OK, result);
        assertTrue(picSel.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picSel).getResultCode());
        Intent handedBack = shadowOf(picSel).getResultIntent();
        // assertSame proves PicSelect passes the editor's own result intent to setResult, so every
        // extra reaches Select exactly as the editor wrote it.
        assertSame(result, handedBack);
        // what SelectActivity.onActivityResult stores: the file, 3:4 size, 75 points as 150 ints
        assertEquals(path, handedBack.getStringExtra("path"));
        assertEquals(480, handedBack.getIntExtra("width", 0));
        assertEquals(640, handedBack.getIntExtra("height", 0));
        String data = handedBack.getStringExtra("data_array");
        // 150 comma-separated ints are 75 x,y pairs, matching the 75 points parsed on the next
        // line.
        assertEquals(150, data.split(",").length);
        assertEquals(75, new EditableFacePoints(data).points.size());
    }

    @Test
    public void cameraAsksForStorageThenCropsTheShot() throws Exception {
        PicSelectActivity picSel = start().get();
        picSel.findViewById(R.id.picsel_tv_camera).performClick();
        // Without storage permission the camera click only requests it, with request code 109.
        assertEquals(109, shadowOf(picSel).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity with code 109, so it is
        // consumed here before the camera start is checked.
        next(picSel, 109); // the permission dialog, nothing else
        Fixtures.grantStorage();
        // The callback is called directly with one GRANTED entry for each permission the activity
        // asked for.
        picSel.onRequestPermissionsResult(109, shadowOf(picSel).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        IntentForResult camera = next(picSel, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The activity stores the planned shot path under cam_lastpath before starting the camera;
        // it must lie in a folder named after the package inside Pictures.
        String shotPath = new AppPrefs(Fixtures.app()).getString("cam_lastpath");
        assertTrue(shotPath.startsWith(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), Fixtures.app().getPackageName()).getPath()));
        // the camera app writes through the FileProvider uri it was given
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", target.getScheme());
        assertEquals(Fixtures.app().getPackageName() + ".provider", target.getAuthority());
        // Writing through the content uri must land the bytes in the file at shotPath, which the
        // length check confirms.
        try (OutputStream out = Fixtures.app().getContentResolver().openOutputStream(target)) {
            Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(new File(shotPath).length() > 0);
        // The camera answers with no data intent, so the activity must take the shot from the
        // stored path.
        shadowOf(picSel).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(picSel, Uri.fromFile(new File(shotPath)));
    }

    @Test
    public void emptyCameraPathCancelledCropAndRecreation() throws Exception {
        Fixtures.grantStorage();
        ActivityController<PicSelectActivity> controller = start();
        PicSelectActivity picSel = controller.get();

        // a camera answer with no stored path
        picSel.findViewById(R.id.picsel_tv_camera).performClick();
        IntentForResult camera = next(picSel, 1);
        // The stored path is emptied after the camera starts, so the answer finds no file to crop.
        new AppPrefs(Fixtures.app()).setString("cam_lastpath", "");
        shadowOf(picSel).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Error(Get image error). Please select a different camera app.", ShadowToast.getTextOfLatestToast());
        // peek does not consume, so null here means no crop or editor was started after the error
        // toast.
        assertNull(shadowOf(picSel).peekNextStartedActivityForResult());

        // a cancelled crop: nothing opens, nothing is returned
        picSel.findViewById(R.id.picsel_tv_gallery).performClick();
        IntentForResult pick = next(picSel, 0);
        File photo = Fixtures.writeJpeg(new File(Fixtures.app().getCacheDir(), "p.jpg"), 300, 400, Fixtures.gray(60));
        shadowOf(picSel).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        IntentForResult crop = next(picSel, Crop.REQUEST_CROP);
        // A cancelled crop must neither start the editor nor finish PicSelect.
        shadowOf(picSel).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(picSel).peekNextStartedActivityForResult());
        assertFalse(picSel.isFinishing());

        // the crop answer after recreation still finds its file; another pick gets another file
        String cropPath = ((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        controller.recreate();
        PicSelectActivity recreated = controller.get();
        Fixtures.writeJpeg(new File(cropPath), 480, 640, Fixtures.gray(60));
        // An empty result intent means the recreated activity must still know its crop path from
        // its own state.
        shadowOf(recreated).callOnActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent());
        assertEquals(cropPath, next(recreated, 20).intent.getStringExtra("path"));
        // A fresh PicSelect picks a different cropPath, so two runs never share one crop file.
        assertNotEquals(cropPath, start().get().cropPath);
    }
}
