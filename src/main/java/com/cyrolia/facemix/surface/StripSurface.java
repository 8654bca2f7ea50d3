/*
 * Draws a layer's base bitmap or overlay through its matrix with empty lifecycle hooks, and offers
 * static helpers that build a wider picture by placing the image beside or between columns of
 * filter preview tiles. Each helper splits the image height into a fixed tile count with 10px gaps
 * and derives tile widths that keep the image's aspect ratio. It then allocates an ARGB_8888
 * bitmap as tall as the image, draws the image, and loads, scales, draws and passes to
 * recycleBitmap one tile at a time, top to bottom, left column first. The helpers share no
 * instance state but read AppConfig.currentFilter for the first tile and AppConfig.filterList for
 * the rest, so both must be filled before a call.
 */
package com.cyrolia.facemix.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.cyrolia.facemix.core.ImageUtils;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.ProgressListener;

public class StripSurface extends ImageLayer {

    /**
     * Starts at 1 and is replaced by setBlendMode with whatever value that method receives;
     * setDisplayMode leaves it unchanged.
     */
    public int layoutCount = 1;

    public StripSurface(View view, Matrix matrix, Bitmap bitmap, ProgressListener progressListener) {
        super(view, matrix, bitmap, progressListener);
    }

    @Override
    public void drawFrame(Canvas canvas) {
        // The matrix is concatenated between save and restore so the transform applies only to
        // this bitmap and does not carry over to whatever the shared canvas draws next.
        canvas.save();
        canvas.concat(this.matrix);
        // Without an overlay the base bitmap is always drawn; with one, blendMode 1 still draws
        // the base bitmap and any other value draws the overlay instead.
        if (this.overlayBitmap == null) {
            canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, null);
        } else if (this.blendMode != 1) {
            canvas.drawBitmap(this.overlayBitmap, 0.0f, 0.0f, null);
        } else {
            canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, null);
        }
        canvas.restore();
    }

    /**
     * This layer has no animation, so the release, finish, progress, morph and restore hooks do
     * nothing.
     */
    @Override
    public void release() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void setProgress(int i) {
    }

    @Override
    public void drawMorph() {
    }

    @Override
    public void restoreState() {
    }

    // Places the image to the right of a single column of filter previews, separated by 10px gaps.
    public static Bitmap composeLeft2(Bitmap bitmap, Context context) {
        // Splits the image height into two tiles with one 10px gap between them, e.g. an 810px
        // tall image gives (810 - 10) / 2 = 400px tiles.
        int height = (bitmap.getHeight() - 10) / 2;
        // Scales the image width by the same ratio so each tile keeps the image's aspect ratio: a
        // 1000x810 image gives 1000 * 400 / 810 = 493px, rounded down by integer division. A
        // zero-height image makes this division throw ArithmeticException.
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        // The output is the tile column, a 10px gap and the full image side by side at the image's
        // own height; for the example 493 + 10 + 1000 = 1503 by 810.
        Bitmap inflate = Bitmap.createBitmap(width + 10 + bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inflate);
        
        // Right-aligns the image so it starts just past the column and gap, at x = 1503 - 1000 =
        // 503 in the example.
        canvas.drawBitmap(bitmap, inflate.getWidth() - bitmap.getWidth(), 0.0f, null);
        
        // The top tile comes from AppConfig.currentFilter and the next from the first
        // AppConfig.filterList entry, so both must be set and the list non-empty before calling.
        Bitmap loaded0 = ImageUtils.loadScaledBitmap(context, AppConfig.currentFilter.source, width);
        // Forces the loaded image to exactly the tile size so tiles line up with the computed
        // offsets whatever size the loader returns.
        Bitmap tile0 = ImageUtils.scaleBitmap(loaded0, width, height);
        canvas.drawBitmap(tile0, 0.0f, 0.0f, null);
        // Each tile goes to recycleBitmap right after it is drawn; the canvas has already copied
        // its pixels, so the tile must not be used again afterwards.
        recycleBitmap(tile0);
        
        Bitmap loaded1 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(0).source, width);
        Bitmap tile1 = ImageUtils.scaleBitmap(loaded1, width, height);
        // The second tile sits one tile height plus the gap below the first, at y = 410 in the
        // example, ending exactly at the image's 810px bottom.
        canvas.drawBitmap(tile1, 0.0f, height + 10, null);
        recycleBitmap(tile1);
        
        return inflate;
    }

    /**
     * Same layout as composeLeft2 but with three tiles in the column: the current filter, then
     * filterList entries 0 and 1. With a 1000x820 image, height = (820 - 20) / 3 = 266 and width =
     * 1000 * 266 / 820 = 324, so the result is 1334 by 820 and tiles start at y 0, 276 and 552;
     * the last ends at 818, leaving a 2px strip undrawn because of the rounded-down division.
     */
    public static Bitmap composeLeft3(Bitmap bitmap, Context context) {
        int height = (bitmap.getHeight() - 20) / 3;
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        Bitmap inflate = Bitmap.createBitmap(width + 10 + bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inflate);
        canvas.drawBitmap(bitmap, inflate.getWidth() - bitmap.getWidth(), 0.0f, null);
        Bitmap loaded0 = ImageUtils.loadScaledBitmap(context, AppConfig.currentFilter.source, width);
        Bitmap tile0 = ImageUtils.scaleBitmap(loaded0, width, height);
        canvas.drawBitmap(tile0, 0.0f, 0.0f, null);
        recycleBitmap(tile0);
        Bitmap loaded1 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(0).source, width);
        Bitmap tile1 = ImageUtils.scaleBitmap(loaded1, width, height);
        canvas.drawBitmap(tile1, 0.0f, height + 10, null);
        recycleBitmap(tile1);
        Bitmap loaded2 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(1).source, width);
        Bitmap tile2 = ImageUtils.scaleBitmap(loaded2, width, height);
        // Row k starts at (height + 10) * k, so the third tile sits two tile-plus-gap steps down.
        canvas.drawBitmap(tile2, 0.0f, (height + 10) * 2, null);
        recycleBitmap(tile2);
        return inflate;
    }

    // Places the image between two columns of filter previews, separated by 10px gaps.
    public static Bitmap composeGrid2x2(Bitmap bitmap, Context context) {
        int height = (bitmap.getHeight() - 10) / 2;
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        // The right column also holds two tiles, so height2 and width2 equal height and width
        // here; the other grid methods use different counts for the two columns.
        int height2 = (bitmap.getHeight() - 10) / 2;
        int width2 = (bitmap.getWidth() * height2) / bitmap.getHeight();
        // The output width is left column, two 10px gaps, the image and right column; a 1000x810
        // image gives 493 + 20 + 1000 + 493 = 2006 by 810.
        Bitmap inflate = Bitmap.createBitmap(width + 20 + bitmap.getWidth() + width2, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inflate);
        // The image starts after the left column and one gap, at x = 503 in the example.
        canvas.drawBitmap(bitmap, width + 10, 0.0f, null);
        // The left column uses the current filter and filterList entry 0; the right column uses
        // entries 1 and 2, so the list needs at least three entries.
        Bitmap loaded0 = ImageUtils.loadScaledBitmap(context, AppConfig.currentFilter.source, width);
        Bitmap tile0 = ImageUtils.scaleBitmap(loaded0, width, height);
        canvas.drawBitmap(tile0, 0.0f, 0.0f, null);
        recycleBitmap(tile0);
        Bitmap loaded1 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(0).source, width);
        Bitmap tile1 = ImageUtils.scaleBitmap(loaded1, width, height);
        canvas.drawBitmap(tile1, 0.0f, height + 10, null);
        recycleBitmap(tile1);
        Bitmap loaded2 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(1).source, width);
        Bitmap tile2 = ImageUtils.scaleBitmap(loaded2, width2, height2);
        // Right-column tiles are right-aligned at x = output width - width2, 2006 - 493 = 1513 in
        // the example, which is exactly the image's right edge plus the second gap.
        canvas.drawBitmap(tile2, inflate.getWidth() - width2, 0.0f, null);
        recycleBitmap(tile2);
        Bitmap loaded3 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(2).source, width);
        Bitmap tile3 = ImageUtils.scaleBitmap(loaded3, width2, height2);
        canvas.drawBitmap(tile3, inflate.getWidth() - width2, height2 + 10, null);
        recycleBitmap(tile3);
        return inflate;
    }

    /**
     * Puts three tiles on the left and two on the right of the image, drawing the current filter
     * then filterList entries 0 to 3, so the list needs at least four entries. Each column sizes
     * its tiles from its own count: with a 1000x820 image the left tiles are (820 - 20) / 3 = 266
     * high and 324 wide and the right tiles (820 - 10) / 2 = 405 high and 493 wide, giving 324 +
     * 20 + 1000 + 493 = 1837 by 820.
     */
    public static Bitmap composeGrid3x2(Bitmap bitmap, Context context) {
        int height = (bitmap.getHeight() - 20) / 3;
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        int height2 = (bitmap.getHeight() - 10) / 2;
        int width2 = (bitmap.getWidth() * height2) / bitmap.getHeight();
        Bitmap inflate = Bitmap.createBitmap(width + 20 + bitmap.getWidth() + width2, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inflate);
        canvas.drawBitmap(bitmap, width + 10, 0.0f, null);
        Bitmap loaded0 = ImageUtils.loadScaledBitmap(context, AppConfig.currentFilter.source, width);
        Bitmap tile0 = ImageUtils.scaleBitmap(loaded0, width, height);
        canvas.drawBitmap(tile0, 0.0f, 0.0f, null);
        recycleBitmap(tile0);
        Bitmap loaded1 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(0).source, width);
        Bitmap tile1 = ImageUtils.scaleBitmap(loaded1, width, height);
        canvas.drawBitmap(tile1, 0.0f, height + 10, null);
        recycleBitmap(tile1);
        Bitmap loaded2 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(1).source, width);
        Bitmap tile2 = ImageUtils.scaleBitmap(loaded2, width, height);
        canvas.drawBitmap(tile2, 0.0f, (height + 10) * 2, null);
        recycleBitmap(tile2);
        Bitmap loaded3 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(2).source, width2);
        Bitmap tile3 = ImageUtils.scaleBitmap(loaded3, width2, height2);
        // The right column's x, 1837 - 493 = 1344 in the example, equals the image's start at 334
        // plus its 1000px width and the 10px gap.
        canvas.drawBitmap(tile3, inflate.getWidth() - width2, 0.0f, null);
        recycleBitmap(tile3);
        Bitmap loaded4 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(3).source, width2);
        Bitmap tile4 = ImageUtils.scaleBitmap(loaded4, width2, height2);
        // The second right tile steps down by height2 + 10, which is larger than the left column's
        // step, so rows in the two columns do not line up.
        canvas.drawBitmap(tile4, inflate.getWidth() - width2, height2 + 10, null);
        recycleBitmap(tile4);
        return inflate;
    }

    /**
     * Three tiles on each side of the image, so height2 and width2 equal height and width; the
     * current filter and filterList entries 0 to 4 fill the six slots, left column top to bottom
     * first, so the list needs at least five entries.
     */
    public static Bitmap composeGrid3x3(Bitmap bitmap, Context context) {
        int height = (bitmap.getHeight() - 20) / 3;
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        int height2 = (bitmap.getHeight() - 20) / 3;
        int width2 = (bitmap.getWidth() * height2) / bitmap.getHeight();
        Bitmap inflate = Bitmap.createBitmap(width + 20 + bitmap.getWidth() + width2, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inflate);
        canvas.drawBitmap(bitmap, width + 10, 0.0f, null);
        Bitmap loaded0 = ImageUtils.loadScaledBitmap(context, AppConfig.currentFilter.source, width);
        Bitmap tile0 = ImageUtils.scaleBitmap(loaded0, width, height);
        canvas.drawBitmap(tile0, 0.0f, 0.0f, null);
        recycleBitmap(tile0);
        Bitmap loaded1 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(0).source, width);
        Bitmap tile1 = ImageUtils.scaleBitmap(loaded1, width, height);
        canvas.drawBitmap(tile1, 0.0f, height + 10, null);
        recycleBitmap(tile1);
        Bitmap loaded2 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(1).source, width);
        Bitmap tile2 = ImageUtils.scaleBitmap(loaded2, width, height);
        canvas.drawBitmap(tile2, 0.0f, (height + 10) * 2, null);
        recycleBitmap(tile2);
        Bitmap loaded3 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(2).source, width2);
        Bitmap tile3 = ImageUtils.scaleBitmap(loaded3, width2, height2);
        canvas.drawBitmap(tile3, inflate.getWidth() - width2, 0.0f, null);
        recycleBitmap(tile3);
        Bitmap loaded4 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(3).source, width2);
        Bitmap tile4 = ImageUtils.scaleBitmap(loaded4, width2, height2);
        canvas.drawBitmap(tile4, inflate.getWidth() - width2, height2 + 10, null);
        recycleBitmap(tile4);
        Bitmap loaded5 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(4).source, width2);
        Bitmap tile5 = ImageUtils.scaleBitmap(loaded5, width2, height2);
        canvas.drawBitmap(tile5, inflate.getWidth() - width2, (height2 + 10) * 2, null);
        recycleBitmap(tile5);
        return inflate;
    }

    /**
     * Four left tiles and three right tiles: left height (H - 30) / 4 for three gaps, right height
     * (H - 20) / 3 for two. The slots take the current filter then filterList entries 0 to 5,
     * needing at least six entries. A 1000x830 image gives left tiles 200 high and 240 wide and
     * right tiles 270 high and 325 wide, for a 240 + 20 + 1000 + 325 = 1585 wide result.
     */
    public static Bitmap composeGrid4x3(Bitmap bitmap, Context context) {
        int height = (bitmap.getHeight() - 30) / 4;
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        int height2 = (bitmap.getHeight() - 20) / 3;
        int width2 = (bitmap.getWidth() * height2) / bitmap.getHeight();
        Bitmap inflate = Bitmap.createBitmap(width + 20 + bitmap.getWidth() + width2, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inflate);
        canvas.drawBitmap(bitmap, width + 10, 0.0f, null);
        Bitmap loaded0 = ImageUtils.loadScaledBitmap(context, AppConfig.currentFilter.source, width);
        Bitmap tile0 = ImageUtils.scaleBitmap(loaded0, width, height);
        canvas.drawBitmap(tile0, 0.0f, 0.0f, null);
        recycleBitmap(tile0);
        Bitmap loaded1 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(0).source, width);
        Bitmap tile1 = ImageUtils.scaleBitmap(loaded1, width, height);
        canvas.drawBitmap(tile1, 0.0f, height + 10, null);
        recycleBitmap(tile1);
        Bitmap loaded2 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(1).source, width);
        Bitmap tile2 = ImageUtils.scaleBitmap(loaded2, width, height);
        canvas.drawBitmap(tile2, 0.0f, (height + 10) * 2, null);
        recycleBitmap(tile2);
        Bitmap loaded3 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(2).source, width);
        Bitmap tile3 = ImageUtils.scaleBitmap(loaded3, width, height);
        // The fourth left tile starts at (height + 10) * 3, y = 630 in the example, and ends at
        // exactly 830.
        canvas.drawBitmap(tile3, 0.0f, (height + 10) * 3, null);
        recycleBitmap(tile3);
        Bitmap loaded4 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(3).source, width2);
        Bitmap tile4 = ImageUtils.scaleBitmap(loaded4, width2, height2);
        canvas.drawBitmap(tile4, inflate.getWidth() - width2, 0.0f, null);
        recycleBitmap(tile4);
        Bitmap loaded5 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(4).source, width2);
        Bitmap tile5 = ImageUtils.scaleBitmap(loaded5, width2, height2);
        canvas.drawBitmap(tile5, inflate.getWidth() - width2, height2 + 10, null);
        recycleBitmap(tile5);
        Bitmap loaded6 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(5).source, width2);
        Bitmap tile6 = ImageUtils.scaleBitmap(loaded6, width2, height2);
        canvas.drawBitmap(tile6, inflate.getWidth() - width2, (height2 + 10) * 2, null);
        recycleBitmap(tile6);
        return inflate;
    }

    /**
     * Four tiles per side with equal sizes from (H - 30) / 4; the current filter plus filterList
     * entries 0 to 6 fill the eight slots, so the list needs at least seven entries.
     */
    public static Bitmap composeGrid4x4(Bitmap bitmap, Context context) {
        int height = (bitmap.getHeight() - 30) / 4;
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        int height2 = (bitmap.getHeight() - 30) / 4;
        int width2 = (bitmap.getWidth() * height2) / bitmap.getHeight();
        Bitmap inflate = Bitmap.createBitmap(width + 20 + bitmap.getWidth() + width2, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inflate);
        canvas.drawBitmap(bitmap, width + 10, 0.0f, null);
        Bitmap loaded0 = ImageUtils.loadScaledBitmap(context, AppConfig.currentFilter.source, width);
        Bitmap tile0 = ImageUtils.scaleBitmap(loaded0, width, height);
        canvas.drawBitmap(tile0, 0.0f, 0.0f, null);
        recycleBitmap(tile0);
        Bitmap loaded1 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(0).source, width);
        Bitmap tile1 = ImageUtils.scaleBitmap(loaded1, width, height);
        canvas.drawBitmap(tile1, 0.0f, height + 10, null);
        recycleBitmap(tile1);
        Bitmap loaded2 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(1).source, width);
        Bitmap tile2 = ImageUtils.scaleBitmap(loaded2, width, height);
        canvas.drawBitmap(tile2, 0.0f, (height + 10) * 2, null);
        recycleBitmap(tile2);
        Bitmap loaded3 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(2).source, width);
        Bitmap tile3 = ImageUtils.scaleBitmap(loaded3, width, height);
        canvas.drawBitmap(tile3, 0.0f, (height + 10) * 3, null);
        recycleBitmap(tile3);
        Bitmap loaded4 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(3).source, width2);
        Bitmap tile4 = ImageUtils.scaleBitmap(loaded4, width2, height2);
        canvas.drawBitmap(tile4, inflate.getWidth() - width2, 0.0f, null);
        recycleBitmap(tile4);
        Bitmap loaded5 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(4).source, width2);
        Bitmap tile5 = ImageUtils.scaleBitmap(loaded5, width2, height2);
        canvas.drawBitmap(tile5, inflate.getWidth() - width2, height2 + 10, null);
        recycleBitmap(tile5);
        Bitmap loaded6 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(5).source, width2);
        Bitmap tile6 = ImageUtils.scaleBitmap(loaded6, width2, height2);
        canvas.drawBitmap(tile6, inflate.getWidth() - width2, (height2 + 10) * 2, null);
        recycleBitmap(tile6);
        Bitmap loaded7 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(6).source, width2);
        Bitmap tile7 = ImageUtils.scaleBitmap(loaded7, width2, height2);
        canvas.drawBitmap(tile7, inflate.getWidth() - width2, (height2 + 10) * 3, null);
        recycleBitmap(tile7);
        return inflate;
    }

    /**
     * Five left tiles at (H - 40) / 5 and four right tiles at (H - 30) / 4, filled by the current
     * filter and filterList entries 0 to 7, so at least eight entries. A 1000x840 image gives left
     * tiles 160 high and 190 wide (160000 / 840 rounded down) and right tiles 202 high and 240
     * wide, for a 1450 by 840 result; the right column ends at 838, leaving 2px undrawn.
     */
    public static Bitmap composeGrid5x4(Bitmap bitmap, Context context) {
        int height = (bitmap.getHeight() - 40) / 5;
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        int height2 = (bitmap.getHeight() - 30) / 4;
        int width2 = (bitmap.getWidth() * height2) / bitmap.getHeight();
        Bitmap inflate = Bitmap.createBitmap(width + 20 + bitmap.getWidth() + width2, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inflate);
        canvas.drawBitmap(bitmap, width + 10, 0.0f, null);
        Bitmap loaded0 = ImageUtils.loadScaledBitmap(context, AppConfig.currentFilter.source, width);
        Bitmap tile0 = ImageUtils.scaleBitmap(loaded0, width, height);
        canvas.drawBitmap(tile0, 0.0f, 0.0f, null);
        recycleBitmap(tile0);
        Bitmap loaded1 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(0).source, width);
        Bitmap tile1 = ImageUtils.scaleBitmap(loaded1, width, height);
        canvas.drawBitmap(tile1, 0.0f, height + 10, null);
        recycleBitmap(tile1);
        Bitmap loaded2 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(1).source, width);
        Bitmap tile2 = ImageUtils.scaleBitmap(loaded2, width, height);
        canvas.drawBitmap(tile2, 0.0f, (height + 10) * 2, null);
        recycleBitmap(tile2);
        Bitmap loaded3 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(2).source, width);
        Bitmap tile3 = ImageUtils.scaleBitmap(loaded3, width, height);
        canvas.drawBitmap(tile3, 0.0f, (height + 10) * 3, null);
        recycleBitmap(tile3);
        Bitmap loaded4 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(3).source, width);
        Bitmap tile4 = ImageUtils.scaleBitmap(loaded4, width, height);
        // The fifth left tile starts at (height + 10) * 4, 680 in the example, and ends at 840.
        canvas.drawBitmap(tile4, 0.0f, (height + 10) * 4, null);
        recycleBitmap(tile4);
        Bitmap loaded5 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(4).source, width2);
        Bitmap tile5 = ImageUtils.scaleBitmap(loaded5, width2, height2);
        canvas.drawBitmap(tile5, inflate.getWidth() - width2, 0.0f, null);
        recycleBitmap(tile5);
        Bitmap loaded6 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(5).source, width2);
        Bitmap tile6 = ImageUtils.scaleBitmap(loaded6, width2, height2);
        canvas.drawBitmap(tile6, inflate.getWidth() - width2, height2 + 10, null);
        recycleBitmap(tile6);
        Bitmap loaded7 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(6).source, width2);
        Bitmap tile7 = ImageUtils.scaleBitmap(loaded7, width2, height2);
        canvas.drawBitmap(tile7, inflate.getWidth() - width2, (height2 + 10) * 2, null);
        recycleBitmap(tile7);
        Bitmap loaded8 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(7).source, width2);
        Bitmap tile8 = ImageUtils.scaleBitmap(loaded8, width2, height2);
        canvas.drawBitmap(tile8, inflate.getWidth() - width2, (height2 + 10) * 3, null);
        recycleBitmap(tile8);
        return inflate;
    }

    /**
     * Five tiles per side, both columns sized by (H - 40) / 5; the current filter and filterList
     * entries 0 to 8 fill the ten slots, so the list needs at least nine entries. Like the other
     * helpers it expects the image tall enough for the tile heights to stay positive.
     */
    public static Bitmap composeGrid5x5(Bitmap bitmap, Context context) {
        int height = (bitmap.getHeight() - 40) / 5;
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        int height2 = (bitmap.getHeight() - 40) / 5;
        int width2 = (bitmap.getWidth() * height2) / bitmap.getHeight();
        Bitmap inflate = Bitmap.createBitmap(width + 20 + bitmap.getWidth() + width2, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inflate);
        canvas.drawBitmap(bitmap, width + 10, 0.0f, null);
        Bitmap loaded0 = ImageUtils.loadScaledBitmap(context, AppConfig.currentFilter.source, width);
        Bitmap tile0 = ImageUtils.scaleBitmap(loaded0, width, height);
        canvas.drawBitmap(tile0, 0.0f, 0.0f, null);
        recycleBitmap(tile0);
        Bitmap loaded1 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(0).source, width);
        Bitmap tile1 = ImageUtils.scaleBitmap(loaded1, width, height);
        canvas.drawBitmap(tile1, 0.0f, height + 10, null);
        recycleBitmap(tile1);
        Bitmap loaded2 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(1).source, width);
        Bitmap tile2 = ImageUtils.scaleBitmap(loaded2, width, height);
        canvas.drawBitmap(tile2, 0.0f, (height + 10) * 2, null);
        recycleBitmap(tile2);
        Bitmap loaded3 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(2).source, width);
        Bitmap tile3 = ImageUtils.scaleBitmap(loaded3, width, height);
        canvas.drawBitmap(tile3, 0.0f, (height + 10) * 3, null);
        recycleBitmap(tile3);
        Bitmap loaded4 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(3).source, width);
        Bitmap tile4 = ImageUtils.scaleBitmap(loaded4, width, height);
        canvas.drawBitmap(tile4, 0.0f, (height + 10) * 4, null);
        recycleBitmap(tile4);
        Bitmap loaded5 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(4).source, width2);
        Bitmap tile5 = ImageUtils.scaleBitmap(loaded5, width2, height2);
        canvas.drawBitmap(tile5, inflate.getWidth() - width2, 0.0f, null);
        recycleBitmap(tile5);
        Bitmap loaded6 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(5).source, width2);
        Bitmap tile6 = ImageUtils.scaleBitmap(loaded6, width2, height2);
        canvas.drawBitmap(tile6, inflate.getWidth() - width2, height2 + 10, null);
        recycleBitmap(tile6);
        Bitmap loaded7 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(6).source, width2);
        Bitmap tile7 = ImageUtils.scaleBitmap(loaded7, width2, height2);
        canvas.drawBitmap(tile7, inflate.getWidth() - width2, (height2 + 10) * 2, null);
        recycleBitmap(tile7);
        Bitmap loaded8 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(7).source, width2);
        Bitmap tile8 = ImageUtils.scaleBitmap(loaded8, width2, height2);
        canvas.drawBitmap(tile8, inflate.getWidth() - width2, (height2 + 10) * 3, null);
        recycleBitmap(tile8);
        Bitmap loaded9 = ImageUtils.loadScaledBitmap(context, AppConfig.filterList.get(8).source, width2);
        Bitmap tile9 = ImageUtils.scaleBitmap(loaded9, width2, height2);
        // The last right tile starts at (height2 + 10) * 4, matching the left column's bottom row
        // since both sides use the same tile size.
        canvas.drawBitmap(tile9, inflate.getWidth() - width2, (height2 + 10) * 4, null);
        recycleBitmap(tile9);
        return inflate;
    }

    /**
     * Passes the value to ImageLayer's setBlendMode and also records it in layoutCount, so
     * layoutCount always holds the last value set through this method.
     */
    @Override
    public void setBlendMode(int i) {
        super.setBlendMode(i);
        this.layoutCount = i;
    }

    /**
     * Writes blendMode directly, skipping ImageLayer's setBlendMode and leaving layoutCount as is;
     * drawFrame reads this field, where 1 keeps the base bitmap and other values show any overlay.
     */
    public void setDisplayMode(int i) {
        this.blendMode = i;
    }
}
