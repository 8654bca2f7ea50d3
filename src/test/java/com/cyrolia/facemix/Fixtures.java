package com.cyrolia.facemix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.cyrolia.facemix.base.baseA.FacePoints;
import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.HistoryDatabase;
import com.cyrolia.facemix.morph.MorphInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tests: permissions, time, image files and faces stored as the app stores them. */
public final class Fixtures {

    /** The app's default face template (480x640), as FacePointActivity lays it out. */
    public static final String TEMPLATE = "112,312,113,358,119,402,132,452,161,493,202,521,240,527,281,520,325,490,354,443,366,400,373,361,375,316,294,196,234,182,176,191,195,275,166,272,140,290,167,288,193,290,221,292,267,296,294,280,324,279,348,298,322,294,296,295,302,299,184,294,207,315,195,305,184,301,172,304,161,312,172,320,183,322,195,320,183,310,302,315,279,319,291,310,304,305,315,309,326,318,315,324,303,328,292,325,262,359,243,358,224,357,221,395,242,383,262,396,283,391,271,403,242,408,213,401,202,389,195,446,213,435,230,431,241,433,253,432,269,437,286,451,261,447,241,445,221,445,221,445,240,448,260,447,273,461,258,465,240,465,223,463,208,457";

    private Fixtures() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** As on a phone, holding WRITE_EXTERNAL_STORAGE implies READ_EXTERNAL_STORAGE. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background tasks (AsyncTask) finish and their results arrive on the main looper. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static File writeJpeg(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The 75-point data_array of the default template at width x height, as the editor exports it. */
    public static String faceData(int width, int height) {
        FacePoints face = new FacePoints();
        face.parsePoints(TEMPLATE, 0, 0);
        face.scaleAll(width / 480f, height / 640f);
        face.setImageSize(width, height);
        return new EditableFacePoints(face).serialize();
    }

    /** A face image file and its history row, as SelectActivity stores a picked face. */
    public static String seedFace(String name, int color) throws Exception {
        File file = writeJpeg(new File(app().getFilesDir(), "crop/" + name + ".jpg"), 480, 640, color);
        HistoryDatabase db = new HistoryDatabase(app()).open();
        db.save(file.getPath(), faceData(480, 640), 480, 640, true);
        db.close();
        return file.getPath();
    }

    /** AppConfig's faces as SelectActivity.startProcessing builds them (getByPath: column 1 the image, column 3 the points). */
    public static void handOver(String... paths) {
        HistoryDatabase db = new HistoryDatabase(app()).open();
        for (int i = 0; i < paths.length; i++) {
            Cursor row = db.getByPath(paths[i]);
            row.moveToFirst();
            MorphInfo face = new MorphInfo(new EditableFacePoints(row.getString(3)), row.getString(1),
                    row.getInt(4), row.getInt(5), AppConfig.getScaleForLevel(i));
            row.close();
            if (i == 0) AppConfig.currentFilter = face; else AppConfig.filterList.add(face);
        }
        db.close();
    }

    public static void resetStatics() {
        AppConfig.currentFilter = null;
        AppConfig.filterList.clear();
        AppConfig.interstitialCount = 0;
        AppConfig.lastSaveTime = 0;
        AppConfig.hamProcessor = null;
        AppConfig.cachedUid = "";
        CollectionActivity.intposition = 0;
        CollectionViewer.CheckDelete = false;
        clearFileProviderRoots();
    }

    /** FileProvider caches its roots statically, but each test has its own storage and files folders. */
    private static void clearFileProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static int gray(int v) {
        return Color.rgb(v, v, v);
    }
}
