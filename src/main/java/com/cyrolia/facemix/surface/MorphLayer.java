/*
 * A layer whose progress, from 0 to 100, sets how far the source face mesh is warped toward the
 * target mesh, painting the result straight into the layer's bitmap. setProgress stores the
 * fraction in targetMesh.scale and redraws. drawFrame then shows that bitmap under the shared
 * matrix. restoreState brings back the scale and hideOriginal captured by the last setMorphInfo.
 */
package com.cyrolia.facemix.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.core.FaceParams;
import com.cyrolia.facemix.core.ProgressListener;
import com.cyrolia.facemix.morph.MorphInfo;

// Used to draw morph animations.
public class MorphLayer extends ImageLayer {

    public MorphLayer(View view, Matrix matrix, Bitmap bitmap, ProgressListener progressListener) {
        super(view, matrix, bitmap, progressListener);
    }

    @Override
    public void drawFrame(Canvas canvas) {
        if (bitmap != null) {
            canvas.save();
            canvas.concat(matrix);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
        }
    }

    @Override
    public void drawMorph() {
        if (targetPaint != null && bitmap != null) {
            // Alpha follows the morph amount and is capped one below opaque. Examples: scale 0.5
            // gives 127, and scale 1.0 gives 255, which is capped to 254.
            int paintAlpha = (int) (targetMesh.scale * 255);
            if (paintAlpha >= 255) paintAlpha = 254;
            targetPaint.setAlpha(paintAlpha);

            // Needs setMorphInfo first: sourceMesh, targetMesh, source and meshMatrix are used
            // without null checks.
            float meshedVertices[] = sourceMesh.computeOffsetVertices(targetMesh, source, meshMatrix, targetMesh.scale);
            float rotatedVertices[] = targetMesh.computeRotatedVertices(source, meshMatrix, 1f - targetMesh.scale);

            // Paints into the layer bitmap itself, so the bitmap must be mutable. Each call paints
            // over the previous result.
            Canvas canvas = new Canvas(bitmap);

            // vertexCount is the length of the float array, two values per vertex. The source mesh
            // coordinates serve as texture coordinates sampled through sourcePaint's shader.
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES,
                    meshedVertices.length,
                    meshedVertices,
                    0,
                    sourceMesh.vertices,
                    0,
                    null,
                    0,
                    null,
                    0,
                    0,
                    sourcePaint);

            // The target mesh is drawn second, on top, in mesh space through meshMatrix, with the
            // partial alpha set above.
            if (!hideOriginal) {
                canvas.save();
                canvas.concat(meshMatrix);
                canvas.drawVertices(Canvas.VertexMode.TRIANGLES,
                        rotatedVertices.length,
                        rotatedVertices,
                        0,
                        targetMesh.vertices,
                        0,
                        null,
                        0,
                        null,
                        0,
                        0,
                        targetPaint);
                canvas.restore();
            }
        }
    }

    @Override
    public void setProgress(int progress) {
        // Example: progress 30 gives scale 0.3, followed by an immediate redraw into the bitmap.
        targetMesh.scale = ((float) progress) / 100;
        drawMorph();
    }

    float savedAlpha;
    boolean initialHideOriginal;

    @Override
    public void setMorphInfo(MorphInfo sourceMesh, MorphInfo targetMesh, Matrix meshMatrix, Paint sourcePaint, Paint targetPaint, EditableFacePoints source, boolean hideOriginal, FaceParams colorParams) {
        super.setMorphInfo(sourceMesh, targetMesh, meshMatrix, sourcePaint, targetPaint, source, hideOriginal, colorParams);
        // Captured here so restoreState can return to the values in force when the morph was set
        // up. targetMesh must be non-null.
        savedAlpha = targetMesh.scale;
        initialHideOriginal = hideOriginal;
    }

    @Override
    public void restoreState() {
        hideOriginal = initialHideOriginal;
        // Only the fields are reset. No redraw happens until the next setProgress or drawMorph.
        targetMesh.scale = savedAlpha;
    }

    @Override
    public int getProgress() {
        // Returns 50 before any morph info is set. Otherwise the scale is truncated to a
        // percentage, so scale 0.5 gives 50.
        if (targetMesh == null) return 50;
        return (int) (targetMesh.scale * 100);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void release() {
    }
}
