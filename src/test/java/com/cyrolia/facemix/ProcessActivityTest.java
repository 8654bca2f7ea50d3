/*
 * Robolectric tests for ProcessActivity that draw the result surface into a bitmap and compare its
 * pixels with colours computed from flat-coloured seeded faces. A morph step finishes inside the
 * surface's onDraw once 600 ms of wall time has passed. The helpers therefore sleep in real time
 * and redraw, while AppConfig.interstitialCount counts finished steps. After the chain, the tests
 * drive the flip, balance, eraser and HSL tools and the back and exit flow. They use clicks, seek
 * bar changes and synthesized touch events, checking that OK keeps an edit and cancel restores the
 * earlier picture. Colours match when every channel is within 8, leaving room for JPEG and blend
 * rounding.
 */
package com.cyrolia.facemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrolia.facemix.core.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The result screen's morph chain and its tools, checked on the pixels of the drawn surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessActivityTest {
    /**
     * The red base with about 0.45 of pure blue over it: blend() turns 0.45 into
     * (int)(255*0.45)/255 = 114/255, which gives the blue channel 114.
     */
    private static final int BLUE_45 = Color.rgb(140, 0, 114); // red base, blue target at 0.45
    private ProcessActivity process;

    @Before
    public void setUp() {
        Fixtures.resetStatics();
        Fixtures.grantStorage();
    }

    /** A stored face whose halves differ. */
    private static String seedHalves(String name, int left, int right) throws Exception {
        // seedFace writes a face filled with left, then the same path is overwritten by a 480x640
        // picture whose right half, x 240 to 480, is the right colour.
        String path = Fixtures.seedFace(name, left);
        Bitmap half = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        half.eraseColor(left);
        Canvas canvas = new Canvas(half);
        // The clip limits drawColor to the right half; the left half keeps the erased colour.
        canvas.clipRect(240, 0, 480, 640);
        canvas.drawColor(right);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            half.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return path;
    }

    /**
     * With no paths the screen opens with nothing handed over, which is the missing-face case.
     */
    private void open(String... paths) {
        Fixtures.handOver(paths);
        start(new Intent(Fixtures.app(), ProcessActivity.class));
    }

    private void start(Intent intent) { // as Select starts it
        process = Robolectric.buildActivity(ProcessActivity.class, intent).setup().get();
    }

    /** Draws the surface as a frame would, then runs what it posted. */
    private Bitmap shot() {
        View surface = process.findViewById(R.id.process_surface);
        Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(bitmap));
        // Idling the main looper runs what onDraw posted, such as the end of a step, before the
        // pixels are read.
        shadowOf(Looper.getMainLooper()).idle();
        return bitmap;
    }

    /** Frames every 100 ms of wall time: a step ends in onDraw after 600 ms. */
    private void runTo(int count) throws InterruptedException {
        // Up to 60 frames 100 ms apart, about 6 s, stopping early once count steps are done;
        // callers assert the count themselves.
        for (int i = 0; i < 60 && AppConfig.interstitialCount < count; i++) {
            Thread.sleep(100);
            shot();
        }
    }

    private void runChain() throws InterruptedException {
        // One step per entry of AppConfig.filterList, then 600 ms of looper time for what follows
        // the last step, such as the flip button sliding in.
        runTo(AppConfig.filterList.size());
        Fixtures.idle(600);
    }

    private void waitTask() throws InterruptedException {
        // Polls for up to 60 x 50 ms = 3 s while the progress overlay is shown, so a background
        // task's result has arrived before pixels are read.
        for (int i = 0; i < 60 && visible(R.id.process_lin_progress); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) {
        // performClick returns true only if a click listener ran, so a button left unwired fails
        // here.
        assertTrue(process.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean visible(int id) {
        return process.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SeekBar bar(int id) {
        return process.findViewById(id);
    }

    private int centre() {
        // 160,187 is the point these tests treat as the surface centre; pinch() spreads its
        // fingers around the same point.
        return shot().getPixel(160, 187);
    }

    private void touch(int action, float x, float y) {
        // A single-pointer event at (x, y) with down time 0 and no meta state.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        process.findViewById(R.id.process_surface).dispatchTouchEvent(e);
        e.recycle();
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Four moves at quarter steps, so a drag from x 60 to 140 passes 80, 100, 120 and 140
        // before the up.
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pinch(float g0, float g1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // The pointer index shifted into the action's high bits marks the second pointer, index 1,
        // as the one going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second};
        // The gap is g0 for the down and the second finger's down, then g1 for the move and its
        // up, so pinch(40, 200) spreads the fingers and zooms in.
        float[] gaps = {g0, g0, g1, g1};
        for (int k = 0; k < actions.length; k++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 160 - gaps[k] / 2;
            at[1].x = 160 + gaps[k] / 2;
            at[0].y = at[1].y = 187;
            // The first event has one pointer and the rest have two; event times are simply the
            // step index.
            MotionEvent e = MotionEvent.obtain(0, k, actions[k], k == 0 ? 1 : 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0);
            process.findViewById(R.id.process_surface).dispatchTouchEvent(e);
            e.recycle();
        }
        // The closing ACTION_UP lifts the remaining first finger and ends the gesture.
        touch(MotionEvent.ACTION_UP, 160, 187);
    }

    private static int dist(int a, int b) {
        int d = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Takes the largest difference over the four bytes, alpha included; 0xff8c0072 against
            // 0xff8d0072 gives 1.
            d = Math.max(d, Math.abs((a >>> shift & 255) - (b >>> shift & 255)));
        }
        return d;
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), dist(expected, actual) <= 8);
    }

    private static int blend(int base, int target, float scale) {
        // The scale is cut to a whole byte before mixing, so 0.45 becomes 114/255 and the test
        // matches an 8-bit blend.
        float a = (int) (255 * scale) / 255f;
        return Color.rgb(Math.round(Color.red(base) * (1 - a) + Color.red(target) * a),
                Math.round(Color.green(base) * (1 - a) + Color.green(target) * a),
                Math.round(Color.blue(base) * (1 - a) + Color.blue(target) * a));
    }

    @Test
    public void fourFacesFromSelectMorphStepByStepThenNextShows() throws Exception {
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.WHITE};
        String[] paths = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            paths[i] = Fixtures.seedFace("f" + i, colors[i]);
        }
        // Select is driven for real; 2100 ms of looper time lets its history grid fill with the
        // seeded faces.
        Activity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        Fixtures.idle(2100);
        GridView grid = select.findViewById(R.id.select_grid_hist);
        for (String path : paths) {
            // Cells from 1 on are compared with each path, and a matching cell is clicked to
            // select that face.
            for (int cell = 1; cell < grid.getCount(); cell++) {
                if (path.equals(grid.getAdapter().getItem(cell))) grid.performItemClick(grid.getChildAt(cell), cell, 0);
            }
        }
        select.findViewById(R.id.select_btn_start).performClick();
        // The intent Select started is reused, so Process receives the faces exactly as Select
        // hands them over.
        start(shadowOf(select).getNextStartedActivity());

        int expected = colors[0];
        for (int step = 1; step <= 3; step++) {
            assertFalse(visible(R.id.process_linbtn_base_next_layout));
            runTo(step);
            assertEquals(step, AppConfig.interstitialCount);
            // Each step mixes the running result with the next face at that level's scale, so the
            // expected colour accumulates over steps.
            expected = blend(expected, colors[step], AppConfig.getScaleForLevel(step));
            assertColor(expected, centre());
        }
        assertTrue(visible(R.id.process_linbtn_base_next_layout));
        // Waiting past another 600 ms step and drawing must not start a fourth step: the counter
        // stays 3 and the flip appears.
        Thread.sleep(700);
        shot();
        Fixtures.idle(600);
        assertEquals(3, AppConfig.interstitialCount);
        assertTrue(visible(R.id.process_lin_flip));
    }

    @Test
    public void noFacesAlertOkFinishesAndOneTargetShowsNextAtOnce() throws Exception {
        open();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // With no faces handed over the screen shows error_facemissing, and OK on the alert must
        // finish it.
        assertEquals(process.getString(R.string.error_facemissing), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(process.isFinishing());

        Fixtures.resetStatics();
        open(Fixtures.seedFace("a", Color.RED), Fixtures.seedFace("b", Color.BLUE));
        // With two faces there is one step, so Next is visible from the start instead of after the
        // chain.
        assertTrue(visible(R.id.process_linbtn_base_next_layout));
        runChain();
        assertColor(BLUE_45, centre());
    }

    @Test
    public void aPauseWhileTheMorphLoadsOrShowsKeepsTheChainAndFreesTheButtons() throws Exception {
        Fixtures.handOver(Fixtures.seedFace("a", Color.RED), Fixtures.seedFace("b", Color.BLUE));
        ActivityController<ProcessActivity> screen = Robolectric.buildActivity(ProcessActivity.class,
                new Intent(Fixtures.app(), ProcessActivity.class)).setup();
        process = screen.get();
        // The pause comes before the load has finished, so the chain must resume correctly
        // afterwards.
        screen.pause();
        Fixtures.settle();                  // the load ends while paused
        screen.resume().pause().resume();   // a pause just after it, before the flip slides in
        runChain();
        assertFalse(visible(R.id.process_lin_progress));
        assertTrue(visible(R.id.process_lin_flip));
        assertColor(BLUE_45, centre());
    }

    @Test
    public void flipMirrorsTheTargetAndHidesAfterNext() throws Exception {
        open(Fixtures.seedFace("a", Color.RED), seedHalves("b", Color.BLUE, Color.WHITE));
        runChain();
        Bitmap before = shot();
        // x 100 lies on the target's blue left half and x 220 on its white right half.
        int left = before.getPixel(100, 187), right = before.getPixel(220, 187);
        assertColor(BLUE_45, left);
        assertColor(blend(Color.RED, Color.WHITE, 0.45f), right);

        click(R.id.process_iv_flip);
        waitTask();
        Bitmap flipped = shot();
        // After the flip the halves swap, so each side shows the colour the other side had.
        assertColor(right, flipped.getPixel(100, 187));
        assertColor(left, flipped.getPixel(220, 187));

        click(R.id.process_linbtn_base_next_layout);
        Fixtures.idle(600);
        // Next hides the flip button for good.
        assertFalse(visible(R.id.process_lin_flip));
    }

    @Test
    public void balanceSetsTheBlendShapeOnlyHidesTheTargetCancelRestoresOkKeeps() throws Exception {
        open(Fixtures.seedFace("a", Color.RED), Fixtures.seedFace("b", Color.BLUE));
        runChain();
        click(R.id.process_linbtn_base_balance);
        assertTrue(visible(R.id.process_lin_balancebox));
        // The balance bar opens at 45, the 0.45 mix of the finished chain.
        assertEquals(45, bar(R.id.process_seekbar_balance).getProgress());
        bar(R.id.process_seekbar_balance).setProgress(100);
        // At 100 the full target colour shows; shape only then drops the target's colour and
        // leaves the red base.
        assertColor(Color.BLUE, centre());
        process.findViewById(R.id.process_cb_shapeonly).performClick();
        assertColor(Color.RED, centre());

        click(R.id.process_linbtn_balance_cancel);
        assertTrue(visible(R.id.process_lin_toolbox));
        // Cancel returns to the toolbox and restores the 0.45 mix.
        assertColor(BLUE_45, centre());

        click(R.id.process_linbtn_base_balance);
        bar(R.id.process_seekbar_balance).setProgress(20);
        click(R.id.process_linbtn_balance_ok);
        // OK keeps the new 20 setting as the result.
        assertColor(blend(Color.RED, Color.BLUE, 0.2f), centre());
    }

    @Test
    public void eraserStrokesUndoBrushBoxScreenPanOkBakesCancelDrops() throws Exception {
        open(Fixtures.seedFace("a", Color.RED), Fixtures.seedFace("b", Color.BLUE));
        runChain();
        click(R.id.process_linbtn_base_eraser);
        assertTrue(visible(R.id.process_lin_erasebox));
        drag(60, 100, 140, 100);
        // The erase box hides as soon as a stroke starts.
        assertFalse(visible(R.id.process_lin_erasebox));
        Bitmap erased = shot();
        // The horizontal stroke at y 100 reveals the red base, softened by the default feather of
        // 80.
        assertTrue(Color.red(erased.getPixel(100, 100)) > 190);  // mostly the base (feather 80, blurred edge)
        assertTrue(Color.red(erased.getPixel(100, 108)) < 170);  // the edge of the 12 px stroke
        assertColor(BLUE_45, erased.getPixel(100, 130));
        click(R.id.process_linbtn_eraser_undo);
        assertColor(BLUE_45, shot().getPixel(100, 100));

        click(R.id.process_linbtn_eraser_size);
        assertTrue(visible(R.id.process_lin_erasebox));
        assertEquals(50, bar(R.id.process_seekbar_erase).getProgress());
        bar(R.id.process_seekbar_erase).setProgress(100);
        shot();
        click(R.id.process_linbtn_eraser_transparent);
        // Transparent switches the bar to feather, whose default is 80.
        assertEquals(80, bar(R.id.process_seekbar_erase).getProgress());
        bar(R.id.process_seekbar_erase).setProgress(100);
        // While the box is open, the centre shows a white preview of the brush circle.
        assertColor(Color.WHITE, centre());      // the feather preview at the centre
        click(R.id.process_iv_ok_circle);
        assertFalse(visible(R.id.process_lin_erasebox));
        assertColor(BLUE_45, centre());          // back to drawing: no preview
        drag(60, 100, 140, 100);
        Bitmap wide = shot();
        assertColor(Color.RED, wide.getPixel(100, 100));
        assertTrue(Color.red(wide.getPixel(100, 108)) > 190);
        // With size at 100, the band at y 114 is still fully red, wider than the default stroke.
        assertColor(Color.RED, wide.getPixel(100, 114));         // the band is as wide as the brush circle

        click(R.id.process_linbtn_eraser_screen);
        assertTrue(visible(R.id.process_lin_erase_notice));
        Fixtures.idle(1100);
        // The screen-mode notice hides by itself within 1100 ms.
        assertFalse(visible(R.id.process_lin_erase_notice));
        drag(160, 300, 160, 340);                                 // pans, erases nothing
        Bitmap panned = shot();
        // The pan pushed the picture down, so the top row at y 10 is now transparent.
        assertEquals(0, Color.alpha(panned.getPixel(160, 10)));
        assertColor(BLUE_45, panned.getPixel(160, 250));

        click(R.id.process_linbtn_eraser_ok);
        assertTrue(visible(R.id.process_lin_toolbox));
        // OK bakes the first stroke at its panned place, y 120.
        assertColor(Color.RED, shot().getPixel(100, 120));        // the stroke, moved 20 px with the pan

        click(R.id.process_linbtn_base_eraser);
        drag(60, 250, 140, 250);
        click(R.id.process_linbtn_eraser_cancel);
        Bitmap kept = shot();
        // Cancel drops the new stroke at y 250, while the baked one at y 120 stays.
        assertColor(BLUE_45, kept.getPixel(100, 250));
        assertColor(Color.RED, kept.getPixel(100, 120));
    }

    @Test
    public void hslSlidersRecolourTheTargetWithTheirLabelCancelRestoresOkKeeps() throws Exception {
        int target = Color.rgb(60, 100, 180);
        int mixed = blend(Color.RED, target, 0.45f);
        open(Fixtures.seedFace("a", Color.RED), Fixtures.seedFace("b", target));
        runChain();
        click(R.id.process_linbtn_base_hsl);
        TextView label = process.findViewById(R.id.process_tv_hsl);
        int[] buttons = {R.id.process_linbtn_hsl_hue, R.id.process_linbtn_hsl_saturation,
                R.id.process_linbtn_hsl_contrast, R.id.process_linbtn_hsl_brightness};
        // Bar start, test value and expected label for hue, saturation, contrast and brightness.
        int[] starts = {50, 50, 0, 50};
        int[] values = {100, 0, 100, 100};
        String[] labels = {"180", "-50", "100", "50"};
        for (int i = 0; i < 4; i++) {
            click(buttons[i]);
            assertTrue(visible(R.id.process_lin_hslbox));
            assertEquals(starts[i], bar(R.id.process_seekbar_hsl).getProgress());
            bar(R.id.process_seekbar_hsl).setProgress(values[i]);
            assertEquals(labels[i], label.getText().toString());
            // Each parameter must move the centre more than 15 from the plain mix, and going back
            // to its start must restore it.
            assertTrue("parameter " + (i + 1) + " changed nothing", dist(centre(), mixed) > 15);
            bar(R.id.process_seekbar_hsl).setProgress(starts[i]);
            assertColor(mixed, centre());
        }
        // The brightness bar is left at 0 so that cancel has an unsaved change to throw away.
        bar(R.id.process_seekbar_hsl).setProgress(0);
        click(R.id.process_linbtn_hsl_cancel);
        assertColor(mixed, centre());

        click(R.id.process_linbtn_base_hsl);
        click(R.id.process_linbtn_hsl_hue);
        bar(R.id.process_seekbar_hsl).setProgress(100);
        int hued = centre();
        click(R.id.process_linbtn_hsl_ok);
        assertTrue(visible(R.id.process_lin_toolbox));
        // OK keeps the hue shift once the toolbox is back.
        assertColor(hued, centre());
    }

    @Test
    public void backLeavesAToolThenAsksBeforeExitDragAndPinchMoveTheResult() throws Exception {
        open(Fixtures.seedFace("a", Color.RED), Fixtures.seedFace("b", Color.BLUE));
        runChain();
        click(R.id.process_linbtn_base_balance);
        bar(R.id.process_seekbar_balance).setProgress(100);
        // Back inside a tool leaves the tool and drops its unconfirmed balance of 100.
        process.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(R.id.process_lin_toolbox));
        assertFalse(visible(R.id.process_lin_balance_toolbox));
        assertColor(BLUE_45, centre());

        // The 480x640 result is scaled to 280 px wide and centred, so x 10 lies in the transparent
        // margin.
        assertEquals(0, Color.alpha(shot().getPixel(10, 187)));   // the 480x640 result fits 280 px wide
        // Dragging right by 60 px shifts the result, so x 40 becomes margin and x 310 shows the
        // result.
        drag(100, 187, 160, 187);
        Bitmap moved = shot();
        assertEquals(0, Color.alpha(moved.getPixel(40, 187)));
        assertColor(BLUE_45, moved.getPixel(310, 187));
        pinch(40, 200);
        // After zooming in, the result reaches even x 5.
        assertColor(BLUE_45, shot().getPixel(5, 187));

        // Back with no tool open asks before exiting; its cancel keeps the screen and its OK
        // finishes it.
        process.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(process.isFinishing());
        process.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(process.isFinishing());
    }
}
