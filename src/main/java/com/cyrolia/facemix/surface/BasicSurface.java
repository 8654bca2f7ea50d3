/*
 * Draws a layer's bitmap through its matrix and leaves every release, finish, progress, morph and
 * restore hook empty, so the layer has no animation of its own.
 */
package com.cyrolia.facemix.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.cyrolia.facemix.core.ProgressListener;

public class BasicSurface extends ImageLayer {

    public BasicSurface(View view, Matrix matrix, Bitmap bitmap, ProgressListener progressListener) {
        super(view, matrix, bitmap, progressListener);
    }

    @Override
    public void drawFrame(Canvas canvas) {
        canvas.save();
        canvas.concat(this.matrix);
        // Without an overlay the base bitmap is drawn; with one, blendMode 1 keeps the base bitmap
        // and any other value shows the overlay.
        if (this.overlayBitmap == null) {
            canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, null);
        } else if (this.blendMode != 1) {
            canvas.drawBitmap(this.overlayBitmap, 0.0f, 0.0f, null);
        } else {
            canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, null);
        }
        canvas.restore();
    }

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
}
