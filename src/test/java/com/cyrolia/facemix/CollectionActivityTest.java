/*
 * Robolectric tests of the saved-image grid and its pager viewer, driven through clicks and
 * checked against files on external storage. Each test writes solid-colour JPEGs into the images
 * folder and opens the grid. Where needed it taps a cell and builds the viewer from the intent the
 * grid started, stopping the grid first. Shares are checked by decoding the JPEG the viewer wrote
 * at the storage root and matching the sent content URI. Deletes are checked by confirming or
 * cancelling the latest dialog, then looking at the files.
 */
package com.cyrolia.facemix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The collection grid of saved images and its viewer, opened as the main screen's menu opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionActivityTest {

    /**
     * The folder the grid lists; tests write and check files here directly.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "TrueFaceBlender/Images");
    /**
     * img<i>.jpg is painted colors[i], so a decoded pixel tells which file was shared.
     */
    private final int[] colors = {Color.RED, Color.GREEN, Color.BLUE};

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from reset statics with storage granted.
        Fixtures.resetStatics();
        Fixtures.grantStorage();
    }

    /** Three saved images, returned in the folder's listing order (the order the app shows them in). */
    private File[] saveThree() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Each image is 60 by 80 pixels, named img0 to img2 so that indexOf can read the index
            // back.
            Fixtures.writeJpeg(new File(dir, "img" + i + ".jpg"), 60, 80, colors[i]);
        }
        // listFiles promises no sorted order, so tests map a file back to its colour with indexOf
        // rather than by its position.
        return dir.listFiles();
    }

    private ActivityController<CollectionActivity> openCollection() {
        ActivityController<CollectionActivity> c = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(Fixtures.app(), CollectionActivity.class)).setup();
        Fixtures.idle(10);
        return c;
    }

    private RecyclerView grid(CollectionActivity a) {
        return a.findViewById(R.id.collectionRecycle);
    }

    private void assertEmptyState(CollectionActivity a) {
        // Empty state: ifnoiMage shows, the delete-all button is gone and the adapter holds
        // nothing.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ifnoiMage).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.deleteallCollection).getVisibility());
        assertEquals(0, grid(a).getAdapter().getItemCount());
    }

    /** Taps cell i of the grid and starts the viewer with the intent the grid sent. */
    private ActivityController<CollectionViewer> openViewer(ActivityController<CollectionActivity> c, int i) {
        // With all three cells on screen, child index i is item i.
        grid(c.get()).getChildAt(i).performClick();
        Intent open = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(CollectionViewer.class.getName(), open.getComponent().getClassName());
        // The grid is paused and stopped before the viewer starts, as an activity switch would do.
        // A test can then restart the grid and check that it rescans.
        c.pause().stop();
        ActivityController<CollectionViewer> v = Robolectric.buildActivity(CollectionViewer.class, open).setup();
        Fixtures.idle(10);
        return v;
    }

    private View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one in view. A
            // page's child index need not match its item index.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    private void confirm(boolean ok) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless a confirmation dialog is up. After either button it must be dismissed.
        assertTrue(dialog.isShowing());
        dialog.findViewById(ok ? R.id.dialog_ok : R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Reads the chooser the viewer started: the JPEG it wrote at the storage root, sent through the app's FileProvider. */
    private Bitmap sharedImage(CollectionViewer v) throws Exception {
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // Only files starting with FaceBlender at the storage root count, and exactly one must
        // exist. It is deleted after reading, so the next share check again expects one.
        File[] written = Environment.getExternalStorageDirectory().listFiles((d, name) -> name.startsWith("FaceBlender"));
        assertEquals(1, written.length);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream URI must be the provider URI for that same file under this authority.
        assertEquals(FileProvider.getUriForFile(v, "com.cyrolia.facemix.provider", written[0]), uri);
        byte[] jpeg = Files.readAllBytes(written[0].toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(written[0].delete());
        return bitmap;
    }

    @Test
    public void opensGridOfTheFolderOrTheEmptyStateAndBackCloses() throws Exception {
        // Opened before any image is written, the grid shows its empty state. This controller is
        // destroyed before the second opening.
        ActivityController<CollectionActivity> empty = openCollection();
        assertEmptyState(empty.get());
        empty.pause().stop().destroy();

        saveThree();
        CollectionActivity a = openCollection().get();
        RecyclerView grid = grid(a);
        // Three columns, so all three cells fit one row and are laid out as children.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            // Every cell's image view must already have a drawable.
            assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.custom_image)).getDrawable());
        }
        assertEquals(View.GONE, a.findViewById(R.id.ifnoiMage).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.deleteallCollection).getVisibility());

        // Back finishes the grid activity.
        a.findViewById(R.id.backcollection).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void deleteAllAsksThenEmptiesTheFolder() throws Exception {
        saveThree();
        CollectionActivity a = openCollection().get();
        a.findViewById(R.id.deleteallCollection).performClick();
        // Cancelling leaves both the folder and the adapter at three items.
        confirm(false);
        assertEquals(3, dir.list().length);
        assertEquals(3, grid(a).getAdapter().getItemCount());

        a.findViewById(R.id.deleteallCollection).performClick();
        confirm(true);
        // Confirming removes every file and switches the same activity to the empty state without
        // reopening it.
        assertArrayEquals(new String[0], dir.list());
        assertEmptyState(a);
    }

    @Test
    public void tapOpensViewerAtThatImageAndTheHeaderActsOnIt() throws Exception {
        File[] files = saveThree();
        // Cell 1 is tapped, so the viewer must open at item 1 of 3.
        ActivityController<CollectionViewer> vc = openViewer(openCollection(), 1);
        CollectionViewer v = vc.get();
        ViewPager pager = v.viewpager;
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // Glide fills every page from a background thread.
        for (int n = 0; n < 10 && !allPagesLoaded(pager); n++) Fixtures.settle();
        // Up to ten settle rounds are allowed for the background loads; after that every page must
        // have a drawable.
        assertTrue(allPagesLoaded(pager));

        // Parallax: dragging a third of a page moves the shown image against the drag by 0.2 of that.
        View page = shownPage(pager);
        // A fake drag left by a third of the width. With width 900, shift is -300, so the expected
        // translation is -0.2 * -300 = 60, within 1 pixel.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 3f);
        float shift = page.getLeft() - pager.getScrollX();
        assertEquals(-0.2f * shift, page.findViewById(R.id.image).getTranslationX(), 1f);
        pager.endFakeDrag();

        // Paged on, the header still shares and deletes the tapped image.
        pager.setCurrentItem(2, false);
        // The header acts on the image tapped in the grid, not on the page now shown. Item 2 is
        // current, yet the shared pixel must match files[1].
        v.findViewById(R.id.collectionviewershare).performClick();
        Bitmap shared = sharedImage(v);
        View header = v.findViewById(R.id.selectedImage);
        // The shared JPEG has the header view's pixel size.
        assertEquals(header.getWidth(), shared.getWidth());
        assertEquals(header.getHeight(), shared.getHeight());
        // The centre pixel of the lossy JPEG is mapped to the nearest pure colour before
        // comparing.
        assertEquals(colors[indexOf(files[1])], nearest(shared.getPixel(shared.getWidth() / 2, shared.getHeight() / 2)));

        v.findViewById(R.id.collectionviewerDelete).performClick();
        confirm(true);
        // Only the tapped file goes, and the viewer closes.
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertTrue(v.isFinishing());
    }

    @Test
    public void viewerPageSharesAndDeletesTheShownImageAndTheGridRescans() throws Exception {
        File[] files = saveThree();
        ActivityController<CollectionActivity> c = openCollection();
        ActivityController<CollectionViewer> vc = openViewer(c, 1);
        CollectionViewer v = vc.get();
        // At item 2, the page's own buttons act on the shown image, unlike the header.
        v.viewpager.setCurrentItem(2, false);
        View page = shownPage(v.viewpager);

        page.findViewById(R.id.shareLinear).performClick();
        Bitmap shared = sharedImage(v);
        View image = page.findViewById(R.id.image);
        // A page share has the size of that page's image view.
        assertEquals(image.getWidth(), shared.getWidth());
        assertEquals(image.getHeight(), shared.getHeight());

        page.findViewById(R.id.deleteLinear).performClick();
        // Cancelling keeps the file and leaves the viewer open.
        confirm(false);
        assertTrue(files[2].exists());
        assertFalse(v.isFinishing());

        page.findViewById(R.id.deleteLinear).performClick();
        confirm(true);
        assertFalse(files[2].exists());
        assertTrue(v.isFinishing());

        // The viewer is torn down and the grid brought back by restart. Its count dropping to 2
        // shows that it reread the folder on return.
        vc.pause().stop().destroy();
        c.restart().start().resume();
        Fixtures.idle(10);
        assertEquals(2, grid(c.get()).getAdapter().getItemCount());
        assertEquals(2, grid(c.get()).getChildCount());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.deleteallCollection).getVisibility());
    }

    private boolean allPagesLoaded(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Any page without a drawable means loading is still pending.
            if (((ImageView) pager.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) return false;
        }
        // All three pages must also be attached. With the pager at item 1, the default off-screen
        // limit of one keeps items 0 and 2.
        return pager.getChildCount() == 3;
    }

    private int indexOf(File file) {
        // Takes the digit after "img", so img2.jpg gives 2. This works only for single-digit
        // indexes.
        return Integer.parseInt(file.getName().substring(3, 4));
    }

    /** The pure colour (of the three written) closest to a JPEG pixel. */
    private int nearest(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // The largest channel wins. On a tie red loses, and green wins only over a strictly
        // smaller blue. For example, (250, 10, 12) gives red.
        return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
    }
}
