/*
 * Reshapes the landmark points of a face, held in the inherited points list, one feature at a
 * time: the contour, each eye, the mouth, the nose and each brow, plus a whole-face warp. Each
 * adjust method copies its feature's points into a flat x,y float array. It rotates them about a
 * pivot with an Android Matrix so the feature lies level, moves chosen points to fixed ratios of
 * distances measured on that feature, rotates back by the same angle and writes the results into
 * points at index id - 1. The methods read points that other methods rewrite: the contour uses
 * points 64 and 67, which adjustMouth moves, and both brows scale from the distance between 31 and
 * 56. So the final shape depends on the order in which the caller runs them. finalizePoints then
 * recomputes the eyeballs from whatever has been written.
 */
package com.cyrolia.facemix.facepoint;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.cyrolia.facemix.base.baseA.FacePoints;
import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.base.baseA.PointArrayUtil;
import com.cyrolia.facemix.base.util.LogUtil;

public class FacePointAdjuster extends EditableFacePoints {

    /**
     * Wraps the given landmark set. Everything used below comes from the superclass: points,
     * faceCenter, tiltAngle, selectedIndex and the index arrays.
     */
    public FacePointAdjuster(FacePoints faceData) {
        super(faceData);
    }

    /** Recomputes the derived points (74, 75) before the points are exported. */
    public void finalizePoints() {
        // Calls none of the adjust methods, so the eyeballs follow whatever positions those
        // methods have already written.
        updateEyeballs();
    }

    @Override
    public void adjustFaceContour() {
        // Slot i of contour holds id ids[i], so the lookups (n - baseIndex) * 2 find id n only if
        // the ids run consecutively from ids[0].
        int[] ids = faceContourIndices;
        int baseIndex = ids[0];
        float[] contour = new float[ids.length * 2];

        Matrix matrix = new Matrix();
        for (int i = 0; i < ids.length; i++) {
            int index = ids[i];
            contour[i * 2 + 0] = getPoint(index).x;
            contour[i * 2 + 1] = getPoint(index).y;
        }

        // faceCenter is the pivot for both rotations. Rotating about a point leaves that point
        // fixed, so the same pivot undoes the turn.
        PointF face = faceCenter;

        // work in the upright face frame, rotated back at the end
        matrix.reset();
        // postRotate takes degrees, so tiltAngle is in degrees. The negative sign levels the face,
        // so that y alone measures height in the steps below.
        matrix.postRotate((float) -tiltAngle, face.x, face.y);
        matrix.mapPoints(contour);

        // The reference levels are the midpoint of 31 and 41 and the midpoint of 64 and 67. Both
        // go through the same matrix so they share the upright frame with contour. Because 64 and
        // 67 are rewritten by adjustMouth, running that method first shifts these levels.
        PointF eyebrow = midpoint(31, 41);
        float[] upEyebrow = new float[2];
        upEyebrow[0] = eyebrow.x;
        upEyebrow[1] = eyebrow.y;
        matrix.mapPoints(upEyebrow);

        PointF lip = midpoint(64, 67);
        float[] _lips = new float[2];
        _lips[0] = lip.x;
        _lips[1] = lip.y;
        matrix.mapPoints(_lips);

        // sideHeight is the vertical span from the lip level to point 7, which this method never
        // moves. Example: y7 = 500 and lip y = 400 give 100, so 6 and 8 land at y 491, 5 and 9 at
        // 452, and 4 and 10 at 400.
        float sideHeight = PointArrayUtil.getY(contour, 7, baseIndex) - _lips[1];
        float sideCenterOffset;

        sideCenterOffset = sideHeight * 0.09f;
        // Points 6 and 8 go 53% of the way in x from 5 toward 7 and from 9 toward 7. Only the y of
        // 5 and 9 changes later, so reading their x here gives the same result either way.
        PointArrayUtil.setX(contour, 6, baseIndex, PointArrayUtil.getX(contour, 5, baseIndex) + (PointArrayUtil.getX(contour, 7, baseIndex) - PointArrayUtil.getX(contour, 5, baseIndex)) * .53f);
        PointArrayUtil.setY(contour, 6, baseIndex, PointArrayUtil.getY(contour, 7, baseIndex) - sideCenterOffset);
        PointArrayUtil.setX(contour, 8, baseIndex, PointArrayUtil.getX(contour, 9, baseIndex) - (PointArrayUtil.getX(contour, 9, baseIndex) - PointArrayUtil.getX(contour, 7, baseIndex)) * .53f);
        PointArrayUtil.setY(contour, 8, baseIndex, PointArrayUtil.getY(contour, 7, baseIndex) - sideCenterOffset);

        PointArrayUtil.setY(contour, 4, baseIndex, _lips[1]);
        PointArrayUtil.setY(contour, 10, baseIndex, _lips[1]);

        sideCenterOffset = sideHeight * 0.48f;
        PointArrayUtil.setY(contour, 5, baseIndex, PointArrayUtil.getY(contour, 7, baseIndex) - sideCenterOffset);
        PointArrayUtil.setY(contour, 9, baseIndex, PointArrayUtil.getY(contour, 7, baseIndex) - sideCenterOffset);

        // Point 4 sits 70% of the way in x from 5 toward 3, and 10 the same from 9 toward 11.
        // Points 3 and 11 keep their x throughout.
        PointArrayUtil.setX(contour, 4, baseIndex, PointArrayUtil.getX(contour, 5, baseIndex) - (PointArrayUtil.getX(contour, 5, baseIndex) - PointArrayUtil.getX(contour, 3, baseIndex)) * 0.7f);
        PointArrayUtil.setX(contour, 10, baseIndex, PointArrayUtil.getX(contour, 9, baseIndex) + (PointArrayUtil.getX(contour, 11, baseIndex) - PointArrayUtil.getX(contour, 9, baseIndex)) * 0.7f);

        // chinHeight splits the span from the brow level to the lip level into thirds. Example:
        // brow y 250 and lip y 400 give 150, so 1 and 13 go to 250, 2 and 12 to 300, and 3 and 11
        // to 350.
        float chinHeight = (_lips[1] - upEyebrow[1]);

        PointArrayUtil.setY(contour, 1, baseIndex, upEyebrow[1]);
        PointArrayUtil.setY(contour, 13, baseIndex, upEyebrow[1]);
        // Points 2 and 12 move 60% of the way in x from 3 toward 1 and from 11 toward 13.
        PointArrayUtil.setX(contour, 2, baseIndex, PointArrayUtil.getX(contour, 3, baseIndex) - (PointArrayUtil.getX(contour, 3, baseIndex) - PointArrayUtil.getX(contour, 1, baseIndex)) * .6f);
        PointArrayUtil.setY(contour, 2, baseIndex, upEyebrow[1] + (chinHeight / 3.0f));
        PointArrayUtil.setX(contour, 12, baseIndex, PointArrayUtil.getX(contour, 11, baseIndex) + (PointArrayUtil.getX(contour, 13, baseIndex) - PointArrayUtil.getX(contour, 11, baseIndex)) * .6f);
        PointArrayUtil.setY(contour, 12, baseIndex, upEyebrow[1] + (chinHeight / 3.0f));
        PointArrayUtil.setY(contour, 3, baseIndex, upEyebrow[1] + (chinHeight * 2.0f / 3.0f));
        PointArrayUtil.setY(contour, 11, baseIndex, upEyebrow[1] + (chinHeight * 2.0f / 3.0f));

        // upHeight is read while y16 is still the original. Only the x of 16 is set afterwards, so
        // this height stays valid. Example: brow y 250 and y16 50 give 200, which puts 15 and 17
        // at y 68.8 and 14 and 18 at y 158.8.
        float upHeight = (upEyebrow[1] - PointArrayUtil.getY(contour, 16, baseIndex));
        // Point 16 is centred over the brow midpoint first, because both 17's x and fwidth read
        // the new x16.
        PointArrayUtil.setX(contour, 16, baseIndex, upEyebrow[0]);
        PointArrayUtil.setX(contour, 17, baseIndex, PointArrayUtil.getX(contour, 16, baseIndex) - (PointArrayUtil.getX(contour, 16, baseIndex) - PointArrayUtil.getX(contour, 18, baseIndex)) * 0.52f);
        PointArrayUtil.setY(contour, 17, baseIndex, upEyebrow[1] - upHeight * 0.906f);

        // fwidth is signed, so 15 goes 52% of the way from 16 toward 14 on whichever side 14 lies.
        float fwidth = (PointArrayUtil.getX(contour, 14, baseIndex) - PointArrayUtil.getX(contour, 16, baseIndex));
        PointArrayUtil.setX(contour, 15, baseIndex, PointArrayUtil.getX(contour, 16, baseIndex) + fwidth * 0.52f);
        PointArrayUtil.setY(contour, 15, baseIndex, upEyebrow[1] - upHeight * 0.906f);
        PointArrayUtil.setY(contour, 18, baseIndex, upEyebrow[1] - upHeight * 0.456f);
        PointArrayUtil.setY(contour, 14, baseIndex, upEyebrow[1] - upHeight * 0.456f);

        // The logging below only reads contour and moves no point.
        LogUtil.log("--start faceline-------------------------------------------------------------");
        logRatio(contour, contour[(7 - baseIndex) * 2 + 1], 6, 8, baseIndex, upHeight);
        logRatio(contour, contour[(7 - baseIndex) * 2 + 1], 5, 9, baseIndex, upHeight);
        LogUtil.logFormat("6x : %f", (contour[(7 - baseIndex) * 2 + 0] - contour[(6 - baseIndex) * 2 + 0]) / fwidth);

        LogUtil.log("\t/////////////////////////////////////");
        // wdist equals upHeight, since neither the brow level nor y16 changed in between.
        float wdist = (upEyebrow[1] - contour[(16 - baseIndex) * 2 + 1]);
        logRatio(contour, upEyebrow[1], 18, 14, baseIndex, wdist);
        logRatio(contour, upEyebrow[1], 17, 15, baseIndex, wdist);

        LogUtil.logFormat("17x : %f",
                (PointArrayUtil.getX(contour, 16, baseIndex) - PointArrayUtil.getX(contour, 17, baseIndex)) / (PointArrayUtil.getX(contour, 16, baseIndex) - PointArrayUtil.getX(contour, 18, baseIndex)));

        matrix.reset();
        // Rotating by +tiltAngle about the same pivot returns the points to image space. Points
        // not moved above come back at their original place, up to float rounding.
        matrix.postRotate((float) tiltAngle, face.x, face.y);
        matrix.mapPoints(contour);

        for (int i = 0; i < ids.length; i++) {
            // Ids are 1-based, so id n is stored at list index n - 1, and each slot receives a new
            // PointF.
            points.set(ids[i] - 1, new PointF(contour[i * 2 + 0], contour[i * 2 + 1]));
        }
    }

    @Override
    public void adjustEye(boolean isLeft) {

        // bid holds the four lid points whose selection turns off the y reshaping below. lid
        // serves the left eye and rid the right.
        int[] rid = {42, 44, 46, 48};
        int[] lid = {32, 34, 36, 38};
        int[] ids;

        int baseIndex1, baseIndex2;
        int[] bid;
        // The left eye pivots on corners 31 and 35 and spaces x from 35. The right eye pivots on
        // 45 and 41 and spaces x from 41.
        if (isLeft) {
            ids = leftEyeIndices;
            baseIndex1 = 31;
            baseIndex2 = 35;
            bid = lid;
        } else {
            ids = rightEyeIndices;
            baseIndex1 = 45;
            baseIndex2 = 41;
            bid = rid;
        }

        // isAffectedFeature is true when the selected point is one of the four in bid. In that
        // case the x positions are still reset and only the y step is skipped.
        boolean isAffectedFeature = false;
        for (int idx : bid) {
            if (selectedIndex == idx) {
                isAffectedFeature = true;
                break;
            }
        }

        // As in the contour, the lookups (n - baseIndex) * 2 need the ids to run consecutively
        // from ids[0]. The left eye reads ids up to 39 and the right eye uses 40 to 48, so each
        // list must cover its range.
        int baseIndex = ids[0];

        float[] iris = new float[ids.length * 2];

        Matrix matrix = new Matrix();

        for (int i = 0; i < ids.length; i++) {
            int index = ids[i];
            iris[i * 2 + 0] = getPoint(index).x;
            iris[i * 2 + 1] = getPoint(index).y;
        }

        // The midpoint of the corners is the pivot. Rotation about it leaves it fixed, so center
        // is also the upright-frame position later given to the pupil.
        PointF center = midpoint(baseIndex1, baseIndex2);

        double angle = angleBetween(baseIndex1, baseIndex2);

        matrix.reset();
        matrix.postRotate((float) -angle, center.x, center.y);
        matrix.mapPoints(iris);

        if (isLeft) {
            float scale;

            float _x1 = iris[(baseIndex2 - baseIndex) * 2 + 0];
            // iwidth is the corner-to-corner width with the sign dropped, and the lid points are
            // laid out from 35 toward larger x. Example: x35 = 100 and x31 = 140 give 40, so 34
            // and 36 go to 110, 33 and 37 to 120, and 32 and 38 to 130.
            float iwidth = Math.abs(iris[(baseIndex1 - baseIndex) * 2 + 0] - _x1);

            int tpidx1 = (34 - baseIndex) * 2;
            int tpidx2 = (36 - baseIndex) * 2;
            scale = .25f;

            iris[tpidx1 + 0] = _x1 + scale * iwidth;
            iris[tpidx2 + 0] = iris[tpidx1 + 0];

            tpidx1 = (33 - baseIndex) * 2;
            tpidx2 = (37 - baseIndex) * 2;
            scale = .5f;
            iris[tpidx1 + 0] = _x1 + scale * iwidth;
            iris[tpidx2 + 0] = iris[tpidx1 + 0];

            tpidx1 = (32 - baseIndex) * 2;
            tpidx2 = (38 - baseIndex) * 2;
            scale = .75f;
            iris[tpidx1 + 0] = _x1 + scale * iwidth;
            iris[tpidx2 + 0] = iris[tpidx1 + 0];

            // puppil
            iris[(39 - baseIndex) * 2 + 0] = center.x;
            iris[(39 - baseIndex) * 2 + 1] = center.y;

            // Only the y of 32, 34, 36 and 38 is reshaped. Points 33 and 37 keep their y and serve
            // as the height references, each measured from the y of corner 35.
            if (!isAffectedFeature) {
                float cornerY = iris[(35 - baseIndex) * 2 + 1];
                float upy1 = cornerY - iris[(33 - baseIndex) * 2 + 1];
                float downy1 = iris[(37 - baseIndex) * 2 + 1] - cornerY;

                // Selecting 37 keeps 34 and 32 where they are, and selecting 33 keeps 36 and 38.
                // Example: cornerY 200 and y33 180 give upy1 20, so 34 goes to y 185.6 and 32 to y
                // 183.8.
                if (selectedIndex != 37) {
                    iris[(34 - baseIndex) * 2 + 1] = cornerY - (upy1 * 0.72f);
                    iris[(32 - baseIndex) * 2 + 1] = cornerY - (upy1 * .81f);
                }
                if (selectedIndex != 33) {
                    iris[(36 - baseIndex) * 2 + 1] = cornerY + (downy1 * 0.73f);
                    iris[(38 - baseIndex) * 2 + 1] = cornerY + (downy1 * 0.62f);
                }
            }
        } else {
            float scale;
            // The right eye spaces its lid points from corner 41 toward larger x. Its height
            // reference below is corner 45, the opposite corner.
            float _x1 = iris[(41 - baseIndex) * 2 + 0];
            float iwidth = Math.abs(iris[(45 - baseIndex) * 2 + 0] - _x1);

            int tpidx1 = (42 - baseIndex) * 2;
            int tpidx2 = (48 - baseIndex) * 2;
            scale = .25f;

            iris[tpidx1 + 0] = _x1 + scale * iwidth;
            iris[tpidx2 + 0] = iris[tpidx1 + 0];

            tpidx1 = (43 - baseIndex) * 2;
            tpidx2 = (47 - baseIndex) * 2;
            scale = .5f;
            iris[tpidx1 + 0] = _x1 + scale * iwidth;
            iris[tpidx2 + 0] = iris[tpidx1 + 0];

            tpidx1 = (44 - baseIndex) * 2;
            tpidx2 = (46 - baseIndex) * 2;
            scale = .75f;
            iris[tpidx1 + 0] = _x1 + scale * iwidth;
            iris[tpidx2 + 0] = iris[tpidx1 + 0];

            // The right eye's pupil is point 40.
            iris[(40 - baseIndex) * 2 + 0] = center.x;
            iris[(40 - baseIndex) * 2 + 1] = center.y;

            if (!isAffectedFeature) {
                float cornerY = iris[(45 - baseIndex) * 2 + 1];
                float upy1 = cornerY - iris[(43 - baseIndex) * 2 + 1];
                float downy1 = iris[(47 - baseIndex) * 2 + 1] - cornerY;

                // Same rule as the left eye: selecting 47 keeps 44 and 42, and selecting 43 keeps
                // 46 and 48.
                if (selectedIndex != 47) {
                    iris[(44 - baseIndex) * 2 + 1] = cornerY - (upy1 * .72f);
                    iris[(42 - baseIndex) * 2 + 1] = cornerY - (upy1 * .81f);
                }
                if (selectedIndex != 43) {
                    iris[(46 - baseIndex) * 2 + 1] = cornerY + (downy1 * .73f);
                    iris[(48 - baseIndex) * 2 + 1] = cornerY + (downy1 * 0.62f);
                }
            }
        }

        matrix.reset();
        matrix.postRotate((float) angle, center.x, center.y);
        matrix.mapPoints(iris);

        for (int i = 0; i < ids.length; i++) {
            points.set(ids[i] - 1, new PointF(iris[i * 2 + 0], iris[i * 2 + 1]));
        }
    }

    @Override
    public void adjustMouth() {
        int[] ids = mouthIndices;
        // baseIndex is fixed at 56 instead of being taken from ids, so mouthIndices must start at
        // 56 and run consecutively through at least 73.
        int baseIndex = 56;

        // Corners 56 and 62 give the pivot and the levelling angle. Rotation about the pivot
        // leaves center fixed, so center.x is the corners' midpoint in the upright frame too.
        PointF center = midpoint(62, 56);

        double angle = angleBetween(62, 56);

        float[] mouth = new float[ids.length * 2];

        Matrix matrix = new Matrix();

        for (int i = 0; i < ids.length; i++) {
            int index = ids[i];
            mouth[i * 2 + 0] = getPoint(index).x;
            mouth[i * 2 + 1] = getPoint(index).y;
        }

        matrix.reset();
        matrix.postRotate((float) -angle, center.x, center.y);
        matrix.mapPoints(mouth);

        float lowx = PointArrayUtil.getX(mouth, 62, baseIndex);
        float hightx = PointArrayUtil.getX(mouth, 56, baseIndex);
        // width is the corner-to-corner span and height the span between middle points 59 and 71.
        // Both are measured before any point moves.
        float width = Math.abs(lowx - hightx);

        float lowy = PointArrayUtil.getY(mouth, 71, baseIndex);
        float highy = PointArrayUtil.getY(mouth, 59, baseIndex);
        float height = Math.abs(lowy - highy);
        float lowlip = PointArrayUtil.getY(mouth, 64, baseIndex);

        float uplip = PointArrayUtil.getY(mouth, 58, baseIndex);

        // 59's x comes from the old x of 58 and 60. Those two are rewritten further down, so this
        // line must stay ahead of them.
        PointArrayUtil.setX(mouth, 59, baseIndex, (PointArrayUtil.getX(mouth, 58, baseIndex) + PointArrayUtil.getX(mouth, 60, baseIndex)) / 2.0f);

        //low area
        PointArrayUtil.setX(mouth, 64, baseIndex, center.x);
        // Points 64 and 67 are centred and placed 30% and 60% of the way from 59 toward 71.
        // Example: y59 = 300 and y71 = 340 give height 40, so 64 lands at y 312 and 67 at y 324,
        // while 71 keeps its y.
        PointArrayUtil.setY(mouth, 64, baseIndex, PointArrayUtil.getY(mouth, 59, baseIndex) + height * 0.3f);

        PointArrayUtil.setX(mouth, 67, baseIndex, center.x);
        PointArrayUtil.setY(mouth, 67, baseIndex, PointArrayUtil.getY(mouth, 59, baseIndex) + height * 0.6f);

        PointArrayUtil.setX(mouth, 71, baseIndex, center.x);

        //High
        height = PointArrayUtil.getY(mouth, 56, baseIndex) - PointArrayUtil.getY(mouth, 59, baseIndex);
        // height is now the drop from 59 to corner 56, and the side at corner 62 reuses it.
        // Example: y56 = 320, y59 = 300, x56 = 200 and width 100 put 57 at (220, 308) and 58 at
        // (240, 296), beyond 59 because of the 1.2 factor.
        PointArrayUtil.setX(mouth, 57, baseIndex, PointArrayUtil.getX(mouth, 56, baseIndex) + width * 0.2f);
        PointArrayUtil.setY(mouth, 57, baseIndex, PointArrayUtil.getY(mouth, 56, baseIndex) - height * 0.6f);

        PointArrayUtil.setX(mouth, 58, baseIndex, PointArrayUtil.getX(mouth, 56, baseIndex) + width * 0.4f);
        PointArrayUtil.setY(mouth, 58, baseIndex, PointArrayUtil.getY(mouth, 56, baseIndex) - height * 1.2f);

        // Points 61 and 60 mirror 57 and 58, stepping inward from corner 62.
        PointArrayUtil.setX(mouth, 61, baseIndex, PointArrayUtil.getX(mouth, 62, baseIndex) - width * 0.2f);
        PointArrayUtil.setY(mouth, 61, baseIndex, PointArrayUtil.getY(mouth, 62, baseIndex) - height * 0.6f);

        PointArrayUtil.setX(mouth, 60, baseIndex, PointArrayUtil.getX(mouth, 62, baseIndex) - width * 0.4f);
        PointArrayUtil.setY(mouth, 60, baseIndex, PointArrayUtil.getY(mouth, 62, baseIndex) - height * 1.2f);

        //Transition area
        PointArrayUtil.setX(mouth, 65, baseIndex, (PointArrayUtil.getX(mouth, 56, baseIndex) + PointArrayUtil.getX(mouth, 64, baseIndex)) / 2.0f);
        // Points 65, 63, 66 and 68 are midpoints between a corner and the new 64 or 67. They must
        // therefore follow the lines that move 64 and 67.
        PointArrayUtil.setY(mouth, 65, baseIndex, (PointArrayUtil.getY(mouth, 56, baseIndex) + PointArrayUtil.getY(mouth, 64, baseIndex)) / 2.0f);

        PointArrayUtil.setX(mouth, 63, baseIndex, (PointArrayUtil.getX(mouth, 64, baseIndex) + PointArrayUtil.getX(mouth, 62, baseIndex)) / 2.0f);
        PointArrayUtil.setY(mouth, 63, baseIndex, (PointArrayUtil.getY(mouth, 64, baseIndex) + PointArrayUtil.getY(mouth, 62, baseIndex)) / 2.0f);

        PointArrayUtil.setX(mouth, 66, baseIndex, (PointArrayUtil.getX(mouth, 56, baseIndex) + PointArrayUtil.getX(mouth, 67, baseIndex)) / 2.0f);
        PointArrayUtil.setY(mouth, 66, baseIndex, (PointArrayUtil.getY(mouth, 56, baseIndex) + PointArrayUtil.getY(mouth, 67, baseIndex)) / 2.0f);

        PointArrayUtil.setX(mouth, 68, baseIndex, (PointArrayUtil.getX(mouth, 67, baseIndex) + PointArrayUtil.getX(mouth, 62, baseIndex)) / 2.0f);
        PointArrayUtil.setY(mouth, 68, baseIndex, (PointArrayUtil.getY(mouth, 67, baseIndex) + PointArrayUtil.getY(mouth, 62, baseIndex)) / 2.0f);

        //bold lip
        width = PointArrayUtil.getX(mouth, 71, baseIndex) - PointArrayUtil.getX(mouth, 56, baseIndex);
        // width and height now span from corner 56 to 71, whose x was centred above, so each side
        // covers half the mouth. height is signed. Example: x56 = 200 and x71 = 250 put 73 at x
        // 216.7 and 72 at x 233.3.
        height = PointArrayUtil.getY(mouth, 71, baseIndex) - PointArrayUtil.getY(mouth, 56, baseIndex);

        PointArrayUtil.setX(mouth, 73, baseIndex, PointArrayUtil.getX(mouth, 56, baseIndex) + width / 3.0f);
        PointArrayUtil.setY(mouth, 73, baseIndex, PointArrayUtil.getY(mouth, 56, baseIndex) + height * 0.55f);

        PointArrayUtil.setX(mouth, 72, baseIndex, PointArrayUtil.getX(mouth, 56, baseIndex) + width * 2.0f / 3.0f);
        PointArrayUtil.setY(mouth, 72, baseIndex, PointArrayUtil.getY(mouth, 56, baseIndex) + height * 0.91f);

        width = PointArrayUtil.getX(mouth, 62, baseIndex) - PointArrayUtil.getX(mouth, 71, baseIndex);
        // The other half runs from 62 toward 71, so 69 and 70 step toward smaller x.
        height = PointArrayUtil.getY(mouth, 71, baseIndex) - PointArrayUtil.getY(mouth, 62, baseIndex);

        PointArrayUtil.setX(mouth, 69, baseIndex, PointArrayUtil.getX(mouth, 62, baseIndex) - width / 3.0f);
        PointArrayUtil.setY(mouth, 69, baseIndex, PointArrayUtil.getY(mouth, 62, baseIndex) + height * 0.55f);

        PointArrayUtil.setX(mouth, 70, baseIndex, PointArrayUtil.getX(mouth, 62, baseIndex) - width * 2.0f / 3.0f);
        PointArrayUtil.setY(mouth, 70, baseIndex, PointArrayUtil.getY(mouth, 62, baseIndex) + height * 0.91f);

        matrix.reset();
        matrix.postRotate((float) angle, center.x, center.y);
        matrix.mapPoints(mouth);

        for (int i = 0; i < ids.length; i++) {
            points.set(ids[i] - 1, new PointF(mouth[i * 2 + 0], mouth[i * 2 + 1]));
        }
    }

    @Override
    public void adjustNose() {
        // An empty nose list leaves every point unchanged.
        if (noseIndices.length == 0) {
            return;
        }
        int[] ids = noseIndices;
        // Lookups again need noseIndices to run consecutively from its first id and to cover 51 to
        // 55.
        int baseIndex = noseIndices[0];

        // The pivot is the midpoint of 51 and 55, and the angle runs from 51 to 55. Points 51, 53
        // and 55 are never moved here.
        PointF center = midpoint(55, 51);

        double angle = angleBetween(51, 55);

        float[] nose = new float[ids.length * 2];

        Matrix matrix = new Matrix();
        for (int i = 0; i < ids.length; i++) {
            int index = ids[i];
            nose[i * 2 + 0] = getPoint(index).x;
            nose[i * 2 + 1] = getPoint(index).y;
        }

        matrix.reset();
        matrix.postRotate((float) -angle, center.x, center.y);
        matrix.mapPoints(nose);

        // The width and height between 53 and 55 are absolute, so 54 is always placed toward
        // smaller x and smaller y from 53. Example: 53 at (200, 300) and 55 at (150, 280) give 50
        // and 20, so 54 goes to (169, 293.8).
        float width = Math.abs(PointArrayUtil.getX(nose, 53, baseIndex) - PointArrayUtil.getX(nose, 55, baseIndex));
        float height = Math.abs(PointArrayUtil.getY(nose, 53, baseIndex) - PointArrayUtil.getY(nose, 55, baseIndex));

        PointArrayUtil.setX(nose, 54, baseIndex, PointArrayUtil.getX(nose, 53, baseIndex) - width * 0.62f);
        PointArrayUtil.setY(nose, 54, baseIndex, PointArrayUtil.getY(nose, 53, baseIndex) - height * 0.31f);

        width = Math.abs(PointArrayUtil.getX(nose, 51, baseIndex) - PointArrayUtil.getX(nose, 53, baseIndex));
        height = Math.abs(PointArrayUtil.getY(nose, 53, baseIndex) - PointArrayUtil.getY(nose, 51, baseIndex));

        // Point 52 uses the span from 51 to 53 and steps toward larger x from 53, with the same
        // 0.31 height factor.
        PointArrayUtil.setX(nose, 52, baseIndex, PointArrayUtil.getX(nose, 53, baseIndex) + width * 0.62f);
        PointArrayUtil.setY(nose, 52, baseIndex, PointArrayUtil.getY(nose, 53, baseIndex) - height * 0.31f);

        matrix.reset();

        matrix.postRotate((float) angle, center.x, center.y);

        matrix.mapPoints(nose);

        for (int i = 0; i < ids.length; i++) {
            points.set(ids[i] - 1, new PointF(nose[i * 2 + 0], nose[i * 2 + 1]));
        }
    }

    /**
     * Offsets chosen landmarks by amounts proportional to percent. The offsets are applied in the
     * upright face frame, so they follow the face's tilt, and percent 0 gives no offset. Every
     * point is rotated and written back, not only the ones that move.
     */
    public void warpFeatures(float percent) {
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postRotate((float) -tiltAngle, faceCenter.x, faceCenter.y);

        // This local array shadows the points field. Inside this method, points is the flat float
        // copy and this.points is the list.
        float[] points = new float[this.points.size() * 2];
        for (int i = 0; i < this.points.size(); i++) {
            PointF point = this.points.get(i);
            points[i * 2 + 0] = point.x;
            points[i * 2 + 1] = point.y;
        }

        matrix.mapPoints(points);

        float diff;

        // Each offsetPoint call adds diff to one listed point. Ids 56 to 73 get the full percent.
        for (int i = 56; i <= 73; i++) {
            diff = percent;
            PointArrayUtil.offsetPoint(points, i, 0, diff);
        }

        // Points 4 and 10 get 0.8 of percent, and 5 to 9 get the full amount.
        PointArrayUtil.offsetPoint(points, 4, 0, (percent) * .8f);
        PointArrayUtil.offsetPoint(points, 10, 0, (percent) * .8f);

        diff = percent;
        PointArrayUtil.offsetPoint(points, 5, 0, diff);
        PointArrayUtil.offsetPoint(points, 6, 0, diff);

        PointArrayUtil.offsetPoint(points, 7, 0, diff);

        PointArrayUtil.offsetPoint(points, 8, 0, diff);
        PointArrayUtil.offsetPoint(points, 9, 0, diff);

        //nose
        diff = .5f * percent;
        // The loop below adds another 0.3 * percent to 49 through 55. Totals: 52 to 54 get 0.8,
        // 51 and 55 get 0.65, and 49 and 50 get 0.5 times percent.
        PointArrayUtil.offsetPoint(points, 52, 0, diff);
        PointArrayUtil.offsetPoint(points, 53, 0, diff);
        PointArrayUtil.offsetPoint(points, 54, 0, diff);

        diff = .35f * percent;
        PointArrayUtil.offsetPoint(points, 51, 0, diff);
        PointArrayUtil.offsetPoint(points, 55, 0, diff);

        diff = .2f * percent;
        PointArrayUtil.offsetPoint(points, 49, 0, diff);
        PointArrayUtil.offsetPoint(points, 50, 0, diff);

        for (int i = 49; i <= 55; i++) {
            diff = .3f * percent;
            PointArrayUtil.offsetPoint(points, i, 0, diff);
        }

        // Points 14 and 18 get -0.3 times percent and 15 to 17 get -0.6 times percent, the
        // opposite sign to the mouth and jaw. Example: percent 10 moves the mouth by 10 and point
        // 16 by -6.
        diff = 0.3f * (-percent);
        PointArrayUtil.offsetPoint(points, 18, 0, diff);
        PointArrayUtil.offsetPoint(points, 14, 0, diff);

        diff = 0.6f * (-percent);
        PointArrayUtil.offsetPoint(points, 15, 0, diff);
        PointArrayUtil.offsetPoint(points, 16, 0, diff);
        PointArrayUtil.offsetPoint(points, 17, 0, diff);

        matrix.reset();
        matrix.postRotate((float) tiltAngle, faceCenter.x, faceCenter.y);
        matrix.mapPoints(points);
        // setPointsFromFloats stores the rotated-back array as the point set.
        setPointsFromFloats(points);
    }

    @Override
    public void adjustBrow(boolean isLeft) {
        // These local lists hold all six points of each brow and take the place of a superclass
        // index array for this method.
        int[] rid = {25, 26, 27, 28, 29, 30};
        int[] lid = {19, 20, 21, 22, 23, 24};

        int baseIndex;

        PointF center;
        double angle;

        int[] bid;
        // The left brow keeps 21 and 24 fixed and places the other four between them. The right
        // brow keeps 25 and 28 fixed.
        if (isLeft) {
            baseIndex = 19;
            center = midpoint(24, 21);
            angle = angleBetween(24, 21);
            bid = lid;
        } else {
            baseIndex = 25;
            center = midpoint(25, 28);
            angle = angleBetween(28, 25);
            bid = rid;
        }

        // brow sets the offset scale for both brows at 10% of the distance from 31 to 56. Example:
        // a distance of 200 gives 20.
        float brow = (float) (distance(31, 56) * 0.1f);

        float[] bindex = new float[bid.length * 2];

        Matrix matrix = new Matrix();

        for (int i = 0; i < bid.length; i++) {
            int index = bid[i];
            bindex[i * 2 + 0] = getPoint(index).x;
            bindex[i * 2 + 1] = getPoint(index).y;
        }

        matrix.reset();
        matrix.postRotate((float) -angle, center.x, center.y);
        matrix.mapPoints(bindex);

        if (isLeft) {
            // iwidth is signed, so 20 and 22 land a third of the way, and 19 and 23 two thirds of
            // the way, from 21 toward 24. With brow 20, points 20 and 19 sit 18 from 21's y, 22
            // sits 2 from it and 23 sits 1 from it.
            float iwidth = PointArrayUtil.getX(bindex, 24, baseIndex) - PointArrayUtil.getX(bindex, 21, baseIndex);

            PointArrayUtil.setX(bindex, 20, baseIndex, PointArrayUtil.getX(bindex, 21, baseIndex) + iwidth / 3.0f);
            PointArrayUtil.setY(bindex, 20, baseIndex, PointArrayUtil.getY(bindex, 21, baseIndex) - brow * 0.9f);

            PointArrayUtil.setX(bindex, 22, baseIndex, PointArrayUtil.getX(bindex, 21, baseIndex) + iwidth / 3.0f);
            PointArrayUtil.setY(bindex, 22, baseIndex, PointArrayUtil.getY(bindex, 21, baseIndex) - brow * 0.1f);

            PointArrayUtil.setX(bindex, 19, baseIndex, PointArrayUtil.getX(bindex, 21, baseIndex) + iwidth * 2.0f / 3.0f);
            PointArrayUtil.setY(bindex, 19, baseIndex, PointArrayUtil.getY(bindex, 21, baseIndex) - brow * 0.9f);

            PointArrayUtil.setX(bindex, 23, baseIndex, PointArrayUtil.getX(bindex, 21, baseIndex) + iwidth * 2.0f / 3.0f);
            PointArrayUtil.setY(bindex, 23, baseIndex, PointArrayUtil.getY(bindex, 21, baseIndex) - brow * 0.05f);
        } else {
            // The right brow repeats the pattern from 25 toward 28: 26 and 27 take the 0.9 offset,
            // and 30 and 29 take the 0.1 and 0.05 offsets.
            float iwidth = PointArrayUtil.getX(bindex, 28, baseIndex) - PointArrayUtil.getX(bindex, 25, baseIndex);

            PointArrayUtil.setX(bindex, 26, baseIndex, PointArrayUtil.getX(bindex, 25, baseIndex) + iwidth / 3.0f);
            PointArrayUtil.setY(bindex, 26, baseIndex, PointArrayUtil.getY(bindex, 25, baseIndex) - brow * 0.9f);

            PointArrayUtil.setX(bindex, 30, baseIndex, PointArrayUtil.getX(bindex, 25, baseIndex) + iwidth / 3.0f);
            PointArrayUtil.setY(bindex, 30, baseIndex, PointArrayUtil.getY(bindex, 25, baseIndex) - brow * 0.1f);

            PointArrayUtil.setX(bindex, 27, baseIndex, PointArrayUtil.getX(bindex, 25, baseIndex) + iwidth * 2.0f / 3.0f);
            PointArrayUtil.setY(bindex, 27, baseIndex, PointArrayUtil.getY(bindex, 25, baseIndex) - brow * 0.9f);

            PointArrayUtil.setX(bindex, 29, baseIndex, PointArrayUtil.getX(bindex, 25, baseIndex) + iwidth * 2.0f / 3.0f);
            PointArrayUtil.setY(bindex, 29, baseIndex, PointArrayUtil.getY(bindex, 25, baseIndex) - brow * 0.05f);
        }

        matrix.reset();
        matrix.postRotate((float) angle, center.x, center.y);
        matrix.mapPoints(bindex);
        for (int i = 0; i < bid.length; i++) {
            // Write-back walks bid, so exactly the six brow points of the chosen side are
            // replaced.
            points.set(bid[i] - 1, new PointF(bindex[i * 2 + 0], bindex[i * 2 + 1]));
        }
    }
}
