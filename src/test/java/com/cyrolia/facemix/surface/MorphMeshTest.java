/*
 * Runs under Robolectric's native graphics so that Bitmap and Matrix do real work. face() builds a
 * MorphInfo on a blank 480x640 bitmap and rebuilds its vertices. The first test reads vertices as
 * triangles, checks that they cover the bitmap, and then moves one face point at a time to check
 * that computeOffsetVertices moves only the vertices at that point. The second test moves a copy
 * of the face away with a matrix and checks that the view's targetMatrix maps the target points
 * back onto the base shape.
 */
package com.cyrolia.facemix.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.cyrolia.facemix.Fixtures;
import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.morph.MorphInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A face's morph mesh, and how a target face is laid onto the base. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MorphMeshTest {

    private static MorphInfo face(EditableFacePoints points) {
        MorphInfo face = new MorphInfo(points, "unused", 480, 640, 0.45f);
        face.bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        face.rebuildVertices();
        return face;
    }

    @Test
    public void trianglesTileTheBitmapAndEachCornerFollowsOnlyItsFacePoint() {
        MorphInfo base = face(new EditableFacePoints(Fixtures.faceData(480, 640)));
        float[] v = base.vertices;
        double area = 0;
        // Six floats per triangle (x0,y0,x1,y1,x2,y2); half the absolute cross product of two
        // edges is its area, and the sum must match 307200 within 1.
        for (int t = 0; t < v.length; t += 6) {
            area += Math.abs((v[t + 2] - v[t]) * (v[t + 5] - v[t + 1]) - (v[t + 3] - v[t + 1]) * (v[t + 4] - v[t])) / 2;
        }
        assertEquals(480 * 640, area, 1);

        MorphInfo moved = face(new EditableFacePoints(Fixtures.faceData(480, 640)));
        // getPoint is called with k from 1 to size, while points.get is called with 0-based i.
        for (int k = 1; k <= base.mesh.points.size(); k++) {
            for (int i = 0; i < base.mesh.points.size(); i++) {
                // Every point is reset each round, so only point k carries the (12,-8) offset.
                moved.mesh.points.get(i).set(base.mesh.points.get(i));
            }
            moved.mesh.getPoint(k).offset(12, -8);
            float[] out = base.computeOffsetVertices(moved, base.mesh, new Matrix(), 1.0);
            PointF p = base.mesh.getPoint(k);
            int followed = 0;
            for (int j = 0; j < v.length; j += 2) {
                // Exact float equality finds the vertices placed at point k; all other vertices
                // must not move at all (delta 0).
                boolean at = v[j] == p.x && v[j + 1] == p.y;
                followed += at ? 1 : 0;
                // the offset is truncated to whole pixels, so (x + 12) - x may give 11
                assertEquals("point " + k, v[j] + (at ? 12 : 0), out[j], at ? 1 : 0);
                assertEquals("point " + k, v[j + 1] + (at ? -8 : 0), out[j + 1], at ? 1 : 0);
            }
            final int n = k;
            // A point that lies on no vertex passes only if it is listed in
            // EditableFacePoints.maskIndices.
            assertTrue("point " + k + " is on no triangle", followed > 0 || Arrays.stream(EditableFacePoints.maskIndices).anyMatch(m -> m == n));
        }
    }

    @Test
    public void targetMatrixLaysTheTargetFaceOntoTheBaseFace() {
        ResultSurfaceView view = new ResultSurfaceView(Fixtures.app());
        view.setMorphBase(face(new EditableFacePoints(Fixtures.faceData(480, 640))));

        EditableFacePoints shape = new EditableFacePoints(Fixtures.faceData(480, 640));
        Matrix away = new Matrix();
        // Scale 0.6, rotation of 12 degrees and translation (150,40): a similarity transform that
        // targetMatrix must undo.
        away.setScale(0.6f, 0.6f);
        away.postRotate(12);
        away.postTranslate(150, 40);
        for (PointF p : shape.points) {
            float[] xy = {p.x, p.y};
            away.mapPoints(xy);
            p.set(xy[0], xy[1]);
        }
        MorphInfo target = face(shape);
        view.setTargetMorphInfo(target);

        for (int i = 1; i <= target.mesh.points.size(); i++) {
            float[] xy = {target.mesh.getPoint(i).x, target.mesh.getPoint(i).y};
            view.targetMatrix.mapPoints(xy);
            // A tolerance of 1.5 px allows for rounding in the fit.
            assertEquals("x of point " + i, view.baseShape.getPoint(i).x, xy[0], 1.5);
            assertEquals("y of point " + i, view.baseShape.getPoint(i).y, xy[1], 1.5);
        }
    }
}
