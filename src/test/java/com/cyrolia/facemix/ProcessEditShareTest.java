/*
 * Robolectric tests for ProcessActivity once the two-face morph has finished. They cover Next and
 * its shown counter, the collage layout, the filter list with its preview files, and the share
 * menu's save, square and screen shares. startMorphed redraws the decor view until allMorphsDone,
 * so each test starts from the final result. The tests then click through the tool boxes and check
 * which boxes are shown, which layout button has the selected background, and surface pixels
 * sampled at fractions of its size. Background work is awaited by waitFor, which alternates real
 * sleeps with looper idling.
 */
package com.cyrolia.facemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrolia.facemix.base.util.StorageUtils;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.AppPrefs;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The result screen after the morph: Next and the collage, layout, filters, and the share menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessEditShareTest {

    /**
     * Two distinct face colours so the collage cells can be told apart by pixel.
     */
    private static final int FACE_A = Color.rgb(220, 60, 60);
    private static final int FACE_B = Color.rgb(60, 60, 220);
    private final AppPrefs prefs = new AppPrefs(Fixtures.app());
    private ProcessActivity act;

    @Before
    public void setUp() {
        Fixtures.resetStatics();
        Fixtures.grantStorage();
    }

    /** Two faces handed over as SelectActivity.startProcessing does; the morph then runs to its end. */
    private void startMorphed() throws Exception {
        String[] paths = {Fixtures.seedFace("a", FACE_A), Fixtures.seedFace("b", FACE_B)};
        Fixtures.handOver(paths);
        act = Robolectric.buildActivity(ProcessActivity.class, new Intent(Fixtures.app(), ProcessActivity.class)).setup().get();
        // A step ends in the surface's onDraw once 600 ms of wall time have passed.
        View decor = act.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Each poll draws a frame because a step only ends inside onDraw.
        waitFor(() -> {
            decor.draw(new Canvas(frame));
            return act.allMorphsDone;
        });
        Fixtures.idle(600); // the flip button slides in
    }

    /** Lets background tasks run and their results arrive until the condition holds (at most 10 s). */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // 200 polls 50 ms apart make the 10 s limit; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Fixtures.idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        Fixtures.idle(0);
    }

    private boolean shown(int id) {
        return act.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The pixel of the result surface at a fraction of its size, as it is drawn on screen. */
    private int pixel(float fx, float fy) {
        View surface = act.findViewById(R.id.process_surface);
        Bitmap b = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(b));
        // The fraction is truncated to a pixel; 0.5 of a 320 px width samples x 160.
        return b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
    }

    private static boolean near(int a, int b) {
        // Each RGB channel must differ by less than 12; alpha is ignored.
        return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
                && Math.abs(Color.blue(a) - Color.blue(b)) < 12;
    }

    private boolean highlighted(int id) {
        // A button counts as highlighted when its background was inflated from the selected-button
        // drawable.
        return shadowOf(act.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.selector_process_toolbtn_select;
    }

    /** The rows of the filter list (the stand-in's strip inside its scroller). */
    private ViewGroup filterRows() {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) act.findViewById(R.id.process_hlist_filter)).getChildAt(0)).getChildAt(0);
    }

    /** Filter mode: the previews and the thumbnails of all rows are made in the background. */
    private void openFilters() throws Exception {
        click(R.id.process_linbtn_layout_filter);
        waitFor(() -> {
            // Filter mode is ready only when every row has a thumbnail and the progress overlay is
            // gone.
            for (int i = 0; i < filterRows().getChildCount(); i++) {
                if (((ImageView) filterRows().getChildAt(i).findViewById(R.id.listfilter_iv)).getDrawable() == null) return false;
            }
            return !shown(R.id.process_lin_progress);
        });
    }

    private void tapFilter(int position) throws Exception {
        filterRows().getChildAt(position).performClick();
        waitFor(() -> !shown(R.id.process_lin_progress));
        // 500 ms of looper time lets the list finish scrolling to the tapped row.
        Fixtures.idle(500); // the list scrolls
    }

    private static Uri sharedStream(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share is an ACTION_SEND of one JPEG, wrapped in a chooser, whose stream uri is
        // served by the app's provider.
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.cyrolia.facemix.provider", uri.getAuthority());
        return uri;
    }

    private static Bitmap open(Uri uri) throws Exception {
        try (InputStream in = Fixtures.app().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void nextCountsHidesFlipAndBuildsTheCollageOfResultAndFaces() throws Exception {
        prefs.setLong("l_menushown", 9999);
        startMorphed();
        assertTrue(shown(R.id.process_lin_flip));

        click(R.id.process_linbtn_base_next_layout);
        // Next adds one to the shown counter, 9999 to 10000.
        assertEquals(10000, prefs.getLong("l_menushown"));
        assertTrue(shown(R.id.process_lin_layout_toolbox));
        assertFalse(shown(R.id.process_lin_toolbox));
        assertFalse(shown(R.id.process_lin_flip));

        // the collage: the source faces stacked on the left of the result
        click(R.id.process_linbtn_layout_layout);
        // The collage puts face A top-left and face B bottom-left, with the result filling the
        // right side.
        assertTrue(near(FACE_A, pixel(0.15f, 0.3f)));
        assertTrue(near(FACE_B, pixel(0.15f, 0.7f)));
        assertFalse(near(FACE_A, pixel(0.6f, 0.3f)));
    }

    @Test
    public void layoutSwitchesOriginalAndGridOkKeepsCancelRestores() throws Exception {
        startMorphed();
        click(R.id.process_linbtn_base_next_layout);
        click(R.id.process_linbtn_layout_layout);
        // The collage grid is the layout selected by default.
        assertTrue(highlighted(R.id.process_linbtn_ll_grid));
        assertFalse(highlighted(R.id.process_linbtn_ll_original));

        click(R.id.process_linbtn_ll_original);
        assertTrue(highlighted(R.id.process_linbtn_ll_original));
        assertFalse(highlighted(R.id.process_linbtn_ll_grid));
        // Original drops the faces column, and OK keeps that choice.
        assertFalse(near(FACE_A, pixel(0.15f, 0.3f)));
        click(R.id.process_linbtn_ll_ok);
        assertTrue(shown(R.id.process_lin_layout_toolbox));
        assertFalse(near(FACE_A, pixel(0.15f, 0.3f)));

        click(R.id.process_linbtn_layout_layout);
        click(R.id.process_linbtn_ll_grid);
        click(R.id.process_linbtn_ll_ok);
        assertTrue(near(FACE_A, pixel(0.15f, 0.3f)));

        click(R.id.process_linbtn_layout_layout);
        click(R.id.process_linbtn_ll_original);
        // Cancel after picking Original keeps the grid that was confirmed before.
        click(R.id.process_linbtn_ll_cancel);
        assertTrue(shown(R.id.process_lin_layout_toolbox));
        assertTrue(near(FACE_A, pixel(0.15f, 0.3f)));
    }

    @Test
    public void filterTapPreviewsCentresAndChecksItOkBakesCancelRestores() throws Exception {
        startMorphed();
        click(R.id.process_linbtn_base_next_layout);
        int plain = pixel(0.5f, 0.5f);
        openFilters();
        ViewGroup rows = filterRows();
        // Twenty filter rows, with Original first and selected on entry.
        assertEquals(20, rows.getChildCount());
        assertEquals("Original", ((TextView) rows.getChildAt(0).findViewById(R.id.listfilter_tv)).getText().toString());
        assertTrue(rows.getChildAt(0).isActivated());

        tapFilter(3);
        View sand = rows.getChildAt(3);
        assertTrue(sand.isActivated());
        assertFalse(rows.getChildAt(0).isActivated());
        View list = act.findViewById(R.id.process_hlist_filter);
        // The strip scrolls so the tapped row's left edge sits half the list's width from its
        // scroll start.
        assertEquals(sand.getLeft() - list.getWidth() / 2, ((ViewGroup) list).getChildAt(0).getScrollX());
        int sandColor = pixel(0.5f, 0.5f);
        assertFalse(near(plain, sandColor));

        click(R.id.process_linbtn_lfilter_ok);
        assertTrue(shown(R.id.process_lin_layout_toolbox));
        // OK bakes the sand filter into the result.
        assertTrue(near(sandColor, pixel(0.5f, 0.5f)));

        click(R.id.process_linbtn_layout_filter);
        tapFilter(5);
        assertFalse(near(sandColor, pixel(0.5f, 0.5f)));
        click(R.id.process_linbtn_lfilter_cancel);
        assertTrue(shown(R.id.process_lin_layout_toolbox));
        // Cancel after previewing row 5 restores the baked sand filter.
        assertTrue(near(sandColor, pixel(0.5f, 0.5f)));
    }

    @Test
    public void originalAfterAnotherFilterShowsAndKeepsThePlainResult() throws Exception {
        startMorphed();
        click(R.id.process_linbtn_base_next_layout);
        int plain = pixel(0.5f, 0.5f);
        openFilters();
        tapFilter(3);
        tapFilter(0);
        // Original after another filter shows the unfiltered result, and OK keeps it.
        assertTrue(near(plain, pixel(0.5f, 0.5f)));
        click(R.id.process_linbtn_lfilter_ok);
        assertTrue(near(plain, pixel(0.5f, 0.5f)));
    }

    @Test
    public void nextWrapsTheCounterAndRenewsThePreviewFiles() throws Exception {
        prefs.setLong("l_menushown", 10000);
        String appDir = Fixtures.app().getFilesDir().getPath();
        File stale = Fixtures.writeJpeg(new File(appDir, "preview5.jpg"), 105, 105, Color.MAGENTA);
        // The cache copy is named after the hash of the preview's path, so both files must go when
        // Next renews the previews.
        File staleCopy = new File(StorageUtils.getCacheDir(Fixtures.app()), String.valueOf(stale.getPath().hashCode()));
        Fixtures.writeJpeg(staleCopy, 105, 105, Color.MAGENTA);
        startMorphed();

        click(R.id.process_linbtn_base_next_layout);
        // At 10000 Next wraps the counter back to 1.
        assertEquals(1, prefs.getLong("l_menushown"));
        assertFalse(stale.exists());
        assertFalse(staleCopy.exists());

        openFilters();
        TreeSet<String> previews = new TreeSet<>();
        for (String name : new File(appDir).list()) {
            if (name.startsWith("preview")) previews.add(name);
        }
        TreeSet<String> expected = new TreeSet<>();
        // The preview file ids the filter list must write, one for each of its 20 rows.
        for (int id : new int[]{1, 5, 26, 9, 19, 21, 23, 24, 25, 20, 3, 12, 4, 22, 7, 10, 8, 6, 13, 11}) {
            expected.add("preview" + id + ".jpg");
        }
        assertEquals(expected, previews);
        // preview5 was rewritten from the result, so it no longer holds the stale magenta.
        assertFalse(near(Color.MAGENTA, BitmapFactory.decodeFile(stale.getPath()).getPixel(50, 50)));
        Bitmap thumb = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888);
        filterRows().getChildAt(1).findViewById(R.id.listfilter_iv).draw(new Canvas(thumb));
        // Row 1's thumbnail must come from the new preview, not the stale cached copy.
        assertFalse(near(Color.MAGENTA, thumb.getPixel(35, 35)));
    }

    @Test
    public void shareMenuSavesSharesSquareAndScreenThenBackReturns() throws Exception {
        startMorphed();
        int result = pixel(0.5f, 0.5f);
        click(R.id.process_iv_top_share);
        assertTrue(shown(R.id.process_lin_share_toolbox));

        click(R.id.process_linbtn_share_save);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Saved : "));
        // The toast holds the saved path after its 8-character prefix.
        File saved = new File(toast.substring(8));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "TrueFaceBlender/Images"), saved.getParentFile());
        Bitmap savedImage = BitmapFactory.decodeFile(saved.getPath());
        // The saved JPEG keeps the full 480x640 result, and Collection then lists one picture.
        assertEquals(Arrays.asList(480, 640), Arrays.asList(savedImage.getWidth(), savedImage.getHeight()));
        assertTrue(near(result, savedImage.getPixel(240, 320)));
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        assertEquals(1, ((RecyclerView) collection.findViewById(R.id.collectionRecycle)).getAdapter().getItemCount());

        click(R.id.process_linbtn_share_square);
        Uri square = sharedStream(shadowOf(act).getNextStartedActivity());
        assertEquals("/files/_tmp_square.jpg", square.getPath());
        assertTrue(new File(act.getFilesDir(), "_tmp_square.jpg").exists());
        Bitmap squareImage = open(square);
        assertEquals(Arrays.asList(640, 640), Arrays.asList(squareImage.getWidth(), squareImage.getHeight()));
        // The square is 640x640; with the 480-wide result centred, the margin is 80 px, so x 40
        // shows the blurred picture behind it.
        assertTrue(near(result, squareImage.getPixel(40, 320))); // the blurred picture behind

        click(R.id.process_linbtn_share_share);
        Uri shared = sharedStream(shadowOf(act).getNextStartedActivity());
        Bitmap screen = open(shared);
        View surface = act.findViewById(R.id.process_surface);
        // The screen share captures the surface at its on-screen size, in a file named with
        // today's date as yyyyMMdd.
        assertEquals(Arrays.asList(surface.getWidth(), surface.getHeight()), Arrays.asList(screen.getWidth(), screen.getHeight()));
        assertTrue(shared.getPath(), shared.getPath().contains("FaceBlender" + new SimpleDateFormat("yyyyMMdd").format(new Date())));

        click(R.id.process_linbtn_share_cancel);
        assertTrue(shown(R.id.process_lin_toolbox));
        click(R.id.process_linbtn_base_next_layout);
        click(R.id.process_linbtn_layout_save);
        assertTrue(shown(R.id.process_lin_share_toolbox));
        act.onBackPressed();
        // Back from the share menu opened through layout save returns to the layout toolbox, not
        // the main one.
        assertTrue(shown(R.id.process_lin_layout_toolbox));

        click(R.id.process_linbtn_layout_save);
        File storage = Environment.getExternalStorageDirectory();
        // Renaming the storage root makes the share's write fail, so no chooser is started.
        assertTrue(storage.renameTo(new File(storage.getPath() + "-gone")));  // storage can't be written
        click(R.id.process_linbtn_share_share);
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
