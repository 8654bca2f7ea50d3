/*
 * Draws a morph between two meshes straight into the layer bitmap at a fixed blend, and shows that
 * bitmap through the layer matrix. drawMorph paints the blended meshes into bitmap and drawFrame
 * then draws the result, so a new blend shows up only after drawMorph has run. The other lifecycle
 * overrides do nothing.
 */
package com.cyrolia.facemix.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.cyrolia.facemix.core.ProgressListener;

public class LinearMorphRenderer extends ImageLayer {
    public LinearMorphRenderer(View ownerView, Matrix matrix, Bitmap bitmap, ProgressListener listener) {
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
        if(bitmap!=null){
            canvas.save();
            canvas.concat(this.matrix);
            canvas.drawBitmap(bitmap,0,0,null);
            canvas.restore();

        }
    }
    @Override
    public void drawMorph() {
        //只绘制变形层即可
        if(sourceMesh != null && targetMesh != null &&
                sourcePaint != null && targetPaint!=null && bitmap != null) {
            // The blend weight is targetMesh.scale clamped to [0, 1]; a scale of 0.6 gives
            // targetPaint alpha (int)(255 * 0.6) = 153, and a scale of 1.4 is clamped to 1, giving
            // 255.
            double alpha = targetMesh.scale;
            if(alpha > 1){
                alpha = 1;
            }
            if(alpha < 0){
                alpha = 0;
            }
            int alphaInt = (int)(255 * alpha);
            if(alphaInt>255){
                alphaInt = 255;
            }
            targetPaint.setAlpha(alphaInt);

            // The source mesh is offset toward the target by alpha while the target is rotated
            // with the complementary weight 1 - alpha, so at alpha 1 the target weight is 0.
            float [] sourceCmpVerts = sourceMesh.computeOffsetVertices(targetMesh,source,meshMatrix,alpha);
            float [] targetCmpVerts = targetMesh.computeRotatedVertices(source,meshMatrix,1-alpha);

            // This canvas wraps the layer bitmap, so both passes are painted over its existing
            // pixels rather than into a separate buffer.
            Canvas bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, sourceCmpVerts.length, sourceCmpVerts, 0,
                    sourceMesh.vertices, 0, null, 0, null, 0, 0, sourcePaint);

            // With hideOriginal set only the source pass is painted; the target pass is drawn
            // under meshMatrix, unlike the source pass.
            if(hideOriginal == false) {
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
