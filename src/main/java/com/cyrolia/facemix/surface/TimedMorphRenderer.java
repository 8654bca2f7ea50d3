/*
 * Draws a morph between two meshes into the layer bitmap, with the blend weight ramped by the
 * layer's animation, and drawFrame shows that bitmap through the layer matrix. While animating,
 * each drawMorph call repaints the blend at the current fraction. Once idle, drawMorph either
 * reports completion to the progress listener or, with no listener, paints the blend at full
 * weight. The other lifecycle overrides do nothing.
 */
package com.cyrolia.facemix.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.cyrolia.facemix.core.ProgressListener;

public class TimedMorphRenderer extends ImageLayer {
    public TimedMorphRenderer(View ownerView, Matrix matrix, Bitmap bitmap, ProgressListener listener) {
        super(ownerView, matrix, bitmap, listener);
    }


    @Override
    public void release() {

    }

    @Override
    public void setProgress(int progress) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void drawFrame(Canvas canvas) {
        if (bitmap != null) {
            canvas.save();
            canvas.concat(this.matrix);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();

        }
    }

    @Override
    public void drawMorph() {
        //只绘制变形层即可
        if (sourceMesh != null && targetMesh != null && sourcePaint != null && targetPaint != null && bitmap != null) {
            double alpha;
            // During animation the weight is the fraction times targetMesh.scale: fraction 0.5
            // with scale 0.8 gives 0.4, so targetPaint alpha is (int)(255 * 0.4) = 102.
            if (isAnimating()) {
                alpha = getAnimationFraction() * targetMesh.scale;
            } else {
                alpha = targetMesh.scale;
                // When idle with a progressListener set, this only signals onMorphFinished and draws
                // nothing into the bitmap.
                if (progressListener != null) {
                    progressListener.onMorphFinished();
                    return;
                }
            }
            // Clamping keeps the weight in [0, 1], so the paint alpha stays within 0..255 and the
            // complementary weight 1 - alpha never goes negative.
            if (alpha > 1) {
                alpha = 1;
            }
            if (alpha < 0) {
                alpha = 0;
            }
            int alphaInt = (int) (255 * alpha);
            if (alphaInt > 255) {
                alphaInt = 255;
            }
            targetPaint.setAlpha(alphaInt);

            // The source mesh is offset toward the target by alpha while the target is rotated by
            // 1 - alpha, so as alpha grows the source deforms further and the target's weight
            // shrinks.
            float[] sourceCmpVerts = sourceMesh.computeOffsetVertices(targetMesh, source, meshMatrix, alpha);
            float[] targetCmpVerts = targetMesh.computeRotatedVertices(source, meshMatrix, 1 - alpha);

            // Painting goes into the layer bitmap itself, over its existing pixels.
            Canvas bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, sourceCmpVerts.length, sourceCmpVerts, 0,
                    sourceMesh.vertices, 0, null, 0, null, 0, 0, sourcePaint);

            // With hideOriginal set only the source pass is painted; the target pass is drawn
            // under meshMatrix.
            if (hideOriginal == false) {
                bitmapCanvas.save();
                bitmapCanvas.concat(meshMatrix);
                bitmapCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, targetCmpVerts.length, targetCmpVerts, 0,
                        targetMesh.vertices, 0, null, 0, null, 0, 0, targetPaint);
                bitmapCanvas.restore();
            }
        }
    }

    @Override
    public void restoreState() {

    }
}
