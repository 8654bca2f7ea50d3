/*
 * Drives SelectActivity under Robolectric to check the main screen from the user's side: picking
 * history faces into the strip, taking picker results, deleting history, starting a mix, the
 * sliding recent panel, and the back and menu dialogs. setUp resets static state and grants
 * storage, then most tests call start, which seeds faces into history and builds the screen. The
 * helpers read the face strip, history grid and recent list from the view tree and count
 * HistoryDatabase rows by path. Fixtures.idle advances time so that delayed loads run before
 * assertions, and frames draws the window repeatedly so the panel's slide can finish. Some checks
 * also read shared static state such as AppConfig's filters and SelectActivity.faceSlots.
 */
package com.cyrolia.facemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.HistoryDatabase;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The main screen: face strip, history grid, picked faces, start, recent panel, back and menu. */
@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

    /**
     * The screen under test; start sets it, or the permission test builds it directly, and every
     * view helper reads from it.
     */
    private SelectActivity select;

    @Before
    public void setUp() {
        // Static state lives on across tests in one JVM, so it is reset first; granting storage
        // lets the screen build its lists without asking for permission.
        Fixtures.resetStatics();
        Fixtures.grantStorage();
    }

    /** Seeds the faces (the last one newest), then opens the screen as Splash does. */
    private String[] start(String... names) throws Exception {
        // paths runs parallel to names: paths[i] is where names[i] was seeded, with gray level 40
        // * i, so the third name gets gray 80.
        String[] paths = new String[names.length];
        // Seeding order sets history order, and the grid lists the newest first, so start("a",
        // "b") puts b in cell 1 and a in cell 2, with cell 0 as the placeholder.
        for (int i = 0; i < names.length; i++) {
            paths[i] = Fixtures.seedFace(names[i], Fixtures.gray(40 * i));
            Thread.sleep(10); // reg_date is wall-clock ms
        }
        // setup takes the activity through create, start and resume; the long idle lets the
        // screen's delayed loading finish before tests read the strip or grid.
        select = Robolectric.buildActivity(SelectActivity.class, new Intent(Fixtures.app(), SelectActivity.class)).setup().get();
        Fixtures.idle(2100);
        return paths;
    }

    private ViewGroup strip() {
        ViewGroup list = select.findViewById(R.id.select_listview_faces);
        // The strip's views sit two levels inside select_listview_faces; the inner group holds one
        // child per picked face plus a trailing add item, so an empty strip has one child.
        return (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
    }

    private View addItem() {
        // The add item is always the last child, and its icon turns from add-photo to a lock once
        // the strip is full.
        return strip().getChildAt(strip().getChildCount() - 1);
    }

    private GridView grid() {
        // A short idle lets pending adapter changes lay out the grid before callers read its
        // children.
        Fixtures.idle(20);
        return select.findViewById(R.id.select_grid_hist);
    }

    private void tapCell(int position) {
        // Using position as the child index only holds while every cell is laid out, which is true
        // for the small histories seeded here.
        grid().performItemClick(grid().getChildAt(position), position, 0);
    }

    /** History as the grid's adapter holds it (index 0 is the add-photo placeholder). */
    private Object cellPath(int position) {
        return grid().getAdapter().getItem(position);
    }

    /** Lets the panel slide: its ViewDragHelper moves it while the window draws. */
    private void frames() {
        // The canvas is only a draw target; twenty 50 ms steps give the drag helper about a second
        // of frames to finish a slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            Fixtures.idle(50);
            select.getWindow().getDecorView().draw(canvas);
        }
    }

    private SlidingUpPanelLayout panel() {
        return select.findViewById(R.id.sliding_layout);
    }

    private RecyclerView recent() {
        return select.findViewById(R.id.recentRecycleView);
    }

    private void openPanel() {
        // Clicking the drag handle expands the panel, and the progress bar shows while the recent
        // list loads; the two idles let that delayed load and the layout after it run.
        select.findViewById(R.id.LineardragView).performClick();
        frames();
        assertEquals(PanelState.EXPANDED, panel().getPanelState());
        assertEquals(View.VISIBLE, select.findViewById(R.id.progressLinerid).getVisibility());
        Fixtures.idle(2100);
        Fixtures.idle(20);
    }

    private static int rows(String path) {
        // Counts rows whose path matches exactly: 0 proves a deletion, and 1 after a re-add proves
        // that no duplicate row was made.
        Cursor cursor = new HistoryDatabase(Fixtures.app()).open().getByPath(path);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    private Intent nextStarted() {
        Intent next = shadowOf(select).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private ShadowActivity.IntentForResult pickerRequest() {
        // The picker is started for a result with request code 1; receiveResult later needs this
        // same intent to route a reply back to the screen.
        ShadowActivity.IntentForResult started = shadowOf(select).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(PicSelectActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        return started;
    }

    /** The phone's media store accepts the launcher icon that ShareAPP inserts. */
    private void mediaStoreAccepts() {
        // Prepares the shadow resolver so that the icon insert gets a uri back and writing the
        // image finds a registered output stream.
        shadowOf(select.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(select.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
    }

    /** dialog_info: the one dialog with an OK button only. */
    private Dialog infoDialog() {
        // Confirm dialogs carry dialog_cancel and the info dialog does not, which is how this
        // helper tells them apart.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertNotNull(info.findViewById(R.id.dialog_ok));
        assertNull(info.findViewById(R.id.dialog_cancel));
        return info;
    }

    private void assertSharesApp() {
        // Sharing goes through a chooser that wraps an ACTION_SEND carrying the store text and the
        // icon stream.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.cyrolia.facemix"));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void assertOpens(String link) {
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
    }

    @Test
    public void stripAddItemOpensPickerAndTappedFaceLeaves() throws Exception {
        // With two faces, the strip starts with only the add item, and clicking it asks the picker
        // for a face.
        String[] faces = start("a", "b");
        assertEquals(1, strip().getChildCount());
        addItem().performClick();
        pickerRequest();

        // Each tapped cell adds a face: 1 add item + 2 faces = 3 children.
        tapCell(1);
        tapCell(2);
        assertEquals(3, strip().getChildCount());
        assertNotEquals(View.VISIBLE, strip().getChildAt(0).findViewById(R.id.listface_tv).getVisibility());
        // Tapping a strip face removes it from the strip; child 0 is the oldest remaining pick
        // each time.
        strip().getChildAt(0).performClick();
        assertEquals(2, strip().getChildCount());
        strip().getChildAt(0).performClick();
        assertEquals(1, strip().getChildCount());
        // Removing faces from the strip leaves history alone: each seeded path still has its one
        // row.
        assertEquals(2, rows(faces[0]) + rows(faces[1]));
    }

    @Test
    public void fullStripLocksAddItemAndShowsInfoThenMaxAlertAtTenEntries() throws Exception {
        // Nine faces give enough cells to fill the strip past both limits.
        start("f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9");
        for (int i = 1; i <= 4; i++) {
            tapCell(i);
        }
        // After four picks the add item still shows add-photo, and the fifth pick switches it to
        // the lock, so by default the strip holds five faces.
        ImageView icon = addItem().findViewById(R.id.listface_iv);
        assertEquals(R.drawable.ic_addphoto, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tapCell(5);
        icon = addItem().findViewById(R.id.listface_iv);
        assertEquals(R.drawable.ic_lock, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A sixth pick is refused: the strip stays at five faces plus the add item. The locked add
        // item then opens neither the picker nor the max alert, only the info dialog.
        tapCell(6);
        assertEquals(6, strip().getChildCount());
        addItem().performClick();
        assertNull(shadowOf(select).getNextStartedActivityForResult());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Dialog info = infoDialog();
        info.findViewById(R.id.dialog_ok).performClick();
        assertFalse(info.isShowing());

        // two ad rewards would give faceSlots 5: limit 9 faces, so 10 entries
        SelectActivity.faceSlots = 5;
        // Four more picks raise the strip to nine faces, 10 children in all. The add item now
        // shows the max-face alert and also a new info dialog.
        for (int i = 6; i <= 9; i++) {
            tapCell(i);
        }
        assertEquals(10, strip().getChildCount());
        addItem().performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(select.getString(R.string.main_max_face_text), shadowOf(alert).getMessage());
        assertNotEquals(info, infoDialog());
        assertNull(shadowOf(select).getNextStartedActivityForResult());
    }

    @Test
    public void pickedFaceIsSavedAndShownIncompleteResultIsRefused() throws Exception {
        start("old");
        // A real 480x640 JPEG in the crop folder, and Fixtures.faceData gives the data_array
        // string for that size.
        String face = Fixtures.writeJpeg(new File(Fixtures.app().getFilesDir(), "crop/new.jpg"), 480, 640, Fixtures.gray(90)).getPath();
        String data = Fixtures.faceData(480, 640);
        addItem().performClick();
        // A full result carries path, data_array, width and height; the row stores the data, width
        // and height in columns 3, 4 and 5.
        shadowOf(select).receiveResult(pickerRequest().intent, Activity.RESULT_OK, new Intent()
                .putExtra("path", face).putExtra("data_array", data).putExtra("width", 480).putExtra("height", 640));

        Cursor row = new HistoryDatabase(Fixtures.app()).open().getByPath(face);
        assertTrue(row.moveToFirst());
        assertEquals(data, row.getString(3));
        assertEquals(480, row.getInt(4));
        assertEquals(640, row.getInt(5));
        row.close();
        // Grid: placeholder + new + old = 3, with the new face newest in cell 1. Strip: the new
        // face + the add item = 2.
        assertEquals(3, grid().getCount());
        assertEquals(face, cellPath(1));
        assertEquals(2, strip().getChildCount());
        // Thumbnails load asynchronously, so work settles before drawables are checked.
        Fixtures.settle();
        assertNotNull(((ImageView) strip().getChildAt(0).findViewById(R.id.listface_iv)).getDrawable());
        assertNotNull(((ImageView) grid().getChildAt(1)).getDrawable());
        assertNull("face cells show no add-photo background", grid().getChildAt(2).getBackground());

        // This result has no data_array and no file behind its path. It is refused with a toast,
        // and history, grid and strip stay as they were.
        String other = new File(Fixtures.app().getFilesDir(), "crop/other.jpg").getPath();
        addItem().performClick();
        shadowOf(select).receiveResult(pickerRequest().intent, Activity.RESULT_OK, new Intent()
                .putExtra("path", other).putExtra("width", 480).putExtra("height", 640));
        assertEquals("Error : load failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(other));
        assertEquals(3, grid().getCount());
        assertEquals(2, strip().getChildCount());
    }

    @Test
    public void reAddedFaceMovesToTheFrontOnce() throws Exception {
        // Re-adding an existing path moves it to the front of the grid without adding a second
        // row; getAll also returns it first.
        String[] faces = start("old", "new");
        assertEquals(faces[1], cellPath(1));
        assertEquals(faces[0], cellPath(2));

        Thread.sleep(10); // reg_date is wall-clock ms
        addItem().performClick();
        shadowOf(select).receiveResult(pickerRequest().intent, Activity.RESULT_OK, new Intent()
                .putExtra("path", faces[0]).putExtra("data_array", Fixtures.faceData(480, 640))
                .putExtra("width", 480).putExtra("height", 640));
        assertEquals(3, grid().getCount());
        assertEquals(faces[0], cellPath(1));
        assertEquals(faces[1], cellPath(2));
        assertEquals(1, rows(faces[0]));

        Cursor all = new HistoryDatabase(Fixtures.app()).open().getAll();
        assertEquals(2, all.getCount());
        assertTrue(all.moveToFirst());
        assertEquals(faces[0], all.getString(1));
        all.close();
    }

    @Test
    public void historyCellsAddSelectAndDropMissingFiles() throws Exception {
        String[] faces = start("kept", "gone");
        // Tapping the placeholder cell 0 opens the picker, just like the add item.
        tapCell(0);
        pickerRequest();

        tapCell(2);
        assertEquals(2, strip().getChildCount());
        // Once its file is gone, tapping the face's cell shows a toast and drops the face from
        // history and the grid; the strip keeps its one earlier pick.
        assertTrue(new File(faces[1]).delete());
        tapCell(1);
        assertEquals("File not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid().getCount());
        assertEquals(faces[0], cellPath(1));
        assertEquals(2, strip().getChildCount());
    }

    @Test
    public void longPressedHistoryCellIsDeletedEverywhereAfterConfirm() throws Exception {
        String[] faces = start("stay", "drop");
        tapCell(1);
        tapCell(2);
        assertEquals(3, strip().getChildCount());

        // A long press asks for confirmation. Cancel keeps the row; OK removes the row, the file,
        // the grid cell and the strip entry.
        assertTrue(grid().getChildAt(1).performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertEquals(1, rows(faces[1]));

        assertTrue(grid().getChildAt(1).performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertEquals(0, rows(faces[1]));
        assertFalse(new File(faces[1]).exists());
        assertEquals(2, grid().getCount());
        assertEquals(faces[0], cellPath(1));
        assertEquals(2, strip().getChildCount());
        // The recent list refreshes only after a delay, so time is advanced before counting its
        // items.
        Fixtures.idle(2100);
        assertEquals(1, recent().getAdapter().getItemCount());
    }

    @Test
    public void startNeedsTwoFacesThenBuildsTheMorphList() throws Exception {
        // Picking cell 3 (faces[0], the oldest) alone brings the need-more-faces alert and starts
        // nothing.
        String[] faces = start("p", "q", "r");
        tapCell(3);
        select.findViewById(R.id.select_btn_start).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(select.getString(R.string.select_face_more_need_d), shadowOf(alert).getMessage());
        assertNull(shadowOf(select).getNextStartedActivity());

        // After adding faces[1] and faces[2], Start opens ProcessActivity. The first pick becomes
        // AppConfig.currentFilter and the rest go into filterList in pick order.
        tapCell(2);
        tapCell(1);
        select.findViewById(R.id.select_btn_start).performClick();
        assertEquals(ProcessActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(faces[0], AppConfig.currentFilter.source);
        String[] mesh = AppConfig.currentFilter.mesh.serialize().split(",");
        assertEquals(150, mesh.length);
        // The serialized mesh comes from data_array but may be rounded, so its first value is
        // compared within 1.
        assertEquals(Integer.parseInt(Fixtures.faceData(480, 640).split(",")[0]), Integer.parseInt(mesh[0]), 1);
        assertEquals(480, AppConfig.currentFilter.width);
        assertEquals(640, AppConfig.currentFilter.height);
        assertEquals(0.45f, AppConfig.currentFilter.scale, 0f);
        assertEquals(2, AppConfig.filterList.size());
        assertEquals(faces[1], AppConfig.filterList.get(0).source);
        assertEquals(faces[2], AppConfig.filterList.get(1).source);
        assertEquals(0.39f, AppConfig.filterList.get(1).scale, 0f);
    }

    @Test
    public void withoutStorageTheScreenAsksAndAGrantBuildsTheStrip() throws Exception {
        Fixtures.seedFace("a", Fixtures.gray(0));
        // With storage denied, the screen asks for permission instead of building. A granted
        // result (0 is PERMISSION_GRANTED) then builds the strip (add item only) and the grid
        // (placeholder + face).
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(select).getLastRequestedPermission();
        Fixtures.grantStorage();
        select.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        Fixtures.idle(2100);
        assertEquals(1, strip().getChildCount());
        assertEquals(2, grid().getCount());
    }

    @Test
    public void recentPanelOpensTapSelectsAndCollapsesFadeCollapses() throws Exception {
        String[] faces = start("x", "y");
        select.RecentAdapterList();  // a refresh still pending as the panel opens
        openPanel();
        assertEquals(View.VISIBLE, recent().getVisibility());
        // The recent list shows three columns, one item per face, and the trash button while
        // history is non-empty.
        assertEquals(3, ((GridLayoutManager) recent().getLayoutManager()).getSpanCount());
        assertEquals(2, recent().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, select.findViewById(R.id.deleteTable).getVisibility());

        // Tapping a recent item adds that face to the strip and collapses the panel.
        recent().getChildAt(1).performClick();
        frames();
        assertEquals(PanelState.COLLAPSED, panel().getPanelState());
        assertEquals(2, strip().getChildCount());

        // the faded area: the dimmed toolbar above the open panel (a 56 dp band, no recent cell)
        openPanel();
        long now = SystemClock.uptimeMillis();
        panel().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 230, 50, 0));
        panel().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 230, 50, 0));
        frames();
        assertEquals(PanelState.COLLAPSED, panel().getPanelState());
        // Taking a face from the recent list or tapping the faded area leaves history order as it
        // was: faces[0] is still in cell 2.
        assertEquals(faces[0], cellPath(2));
    }

    @Test
    public void recentPanelLongPressDeletesAndTrashClearsHistory() throws Exception {
        String[] faces = start("m", "n", "o");
        openPanel();
        // Recent item 0 is the newest face, faces[2]; once confirmed, its row is gone and the grid
        // keeps the placeholder plus two faces.
        assertTrue(recent().getChildAt(0).performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertEquals(0, rows(faces[2]));
        assertEquals(3, grid().getCount());
        Fixtures.idle(2100);
        assertEquals(2, recent().getAdapter().getItemCount());

        // Confirming the trash button clears all history: the grid has no cells left, not even the
        // placeholder, and the recent panel shows its empty image without the trash button.
        select.findViewById(R.id.deleteTable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertEquals(0, rows(faces[0]) + rows(faces[1]));
        assertEquals(0, grid().getCount());
        assertEquals(0, grid().getChildCount());
        Fixtures.idle(2100);
        assertEquals(View.VISIBLE, select.findViewById(R.id.norecentImage).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.deleteTable).getVisibility());
    }

    @Test
    public void backCollapsesPanelThenExitDialogSharesRatesAndLeaves() throws Exception {
        start();
        // Back first collapses an open panel without finishing; a second back opens the exit
        // dialog.
        openPanel();
        select.onBackPressed();
        frames();
        assertEquals(PanelState.COLLAPSED, panel().getPanelState());
        assertFalse(select.isFinishing());

        select.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        mediaStoreAccepts();
        exit.findViewById(R.id.dialog_share).performClick();
        assertSharesApp();
        exit.findViewById(R.id.dialog_rateus).performClick();
        assertOpens("market://details?id=com.cyrolia.facemix");

        // no market app: the store's web page opens in a browser
        shadowOf(select.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(Fixtures.app().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        exit.findViewById(R.id.dialog_rateus).performClick();
        assertOpens("http://play.google.com/store/apps/details?id=com.cyrolia.facemix");
        assertFalse(select.isFinishing());

        // Share and rate leave the screen running; only "later" finishes it.
        exit.findViewById(R.id.dialog_later).performClick();
        assertTrue(select.isFinishing());
    }

    @Test
    public void boomMenuRowsOpenCollectionShareAndRate() throws Exception {
        start();
        // Each click on bmb4 opens a fresh menu dialog with three rows. Clicking row i dismisses
        // the menu and runs that row's action.
        View button = select.findViewById(R.id.bmb4);
        String[] labels = {"COLLECTION", "SHARE", "RATE US"};
        for (int i = 0; i < 3; i++) {
            button.performClick();
            Dialog menu = ShadowDialog.getLatestDialog();
            // The rows group is the first child of the dialog content, and each row's second child
            // is its label.
            ViewGroup rows = (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(3, rows.getChildCount());
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            assertEquals(labels[i], ((android.widget.TextView) row.getChildAt(1)).getText().toString());
            // The share row inserts the icon into the media store, so the resolver is prepared
            // before the click.
            if (i == 1) {
                mediaStoreAccepts();
            }
            row.performClick();
            assertFalse(menu.isShowing());
            if (i == 0) {
                assertEquals(CollectionActivity.class.getName(), nextStarted().getComponent().getClassName());
            } else if (i == 1) {
                assertSharesApp();
            } else {
                assertOpens("market://details?id=com.cyrolia.facemix");
            }
        }
    }
}
