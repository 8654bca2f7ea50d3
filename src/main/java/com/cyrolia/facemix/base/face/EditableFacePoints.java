/*
 * Keeps an editable set of face landmark points, numbered from 1, and reshapes them while the user
 * drags. The FacePoints constructor rebuilds the set from a detection result: it inserts two
 * derived contour points, keeps part of the nose points and adds two eyeball points, for 75 in
 * all. updateMetrics derives tilt, centers and eyeball radii, then runs every group adjuster. Each
 * adjuster rotates its group upright, moves the inner points to fixed proportions between the
 * outer ones, and rotates the group back. Editing goes pickPoint (select and set editMode),
 * beginDrag, dragSelected, adjustByMode, and drawFace paints outlines, handles and a cross on the
 * selected point.
 */
package com.cyrolia.facemix.base.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.cyrolia.facemix.base.util.LogUtil;
import com.cyrolia.facemix.base.util.DisplayUtil;

import java.util.ArrayList;
import com.cyrolia.facemix.base.baseA.FacePoints;
import com.cyrolia.facemix.base.baseA.PointArrayUtil;

public class EditableFacePoints extends FacePoints
{
	/**
	 * Each group array holds 1-based point numbers: the adjusters write point n back to list index
	 * n - 1.
	 */
	public static final int[] faceContourIndices = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
	public static final int[] noseIndices = {49, 50, 51, 52, 53, 54, 55};
	public static final int[] mouthIndices = {56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
	public static final int[] leftBrowIndices = {25, 26, 27, 28, 29, 30};
	public static final int[] rightBrowIndices = {19, 20, 21, 22, 23, 24};
    public static final int[] leftEyeIndices = {31, 32, 33, 34, 35, 36, 37, 38, 39};
    public static final int[] rightEyeIndices = {40, 41, 42, 43, 44, 45, 46, 47, 48};
	public static final int[] maskIndices = {21, 28, 39, 40, 63, 64, 65, 66, 66, 67, 68};
    public static final int[] overlayIndices = {6, 8, 15, 17, 57, 59, 61, 63, 65, 66, 68, 69, 70, 72, 73, 74, 75};
	public static final int[] pupilIndices = {39, 40};

	/**
	 * Holds the same numbers as leftEyeIndices followed by rightEyeIndices.
	 */
	public static final int[] eyesIndices = {31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48};

    // 1 marks points drawn as a small dot instead of a circle
    private static final int[] smallDotFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static final float touchSlop = 4.0f;

    /**
     * Position of the selected point when a drag began; dragSelected offsets from it. pickPoint
     * sets it to (-1, -1) on a miss.
     */
    public PointF dragOrigin = new PointF();
    /**
     * 1-based number of the selected point, or -1 when none; adjustEye also reads it to keep the
     * user's y edits.
     */
    public int selectedIndex = -1;
    /**
     * A zero radius on either axis makes updateMetrics call computeEyeballRadius.
     */
    public float eyeballRadiusX = 0;
    public float eyeballRadiusY = 0;
    /**
     * Group of the selected point, from 0 (none) to 7, set by updateMode and read by adjustByMode.
     */
    private int editMode = 0;

    public void adjustNose()
    {
    }

	/**
	 * Parses the point text and then derives the eyeball radii from the parsed eye points.
	 */
	public EditableFacePoints(String txt) {
        parsePoints(txt, 0, 0);
        computeEyeballRadius();
	}

    /**
     * Takes the eyeball radii from a separate "x,y" string instead of deriving them.
     */
    public EditableFacePoints(String txt, String eyeMetrics) {
        parsePoints(txt, 0, 0);
        parseEyeballRadius(eyeMetrics);
    }

    /**
     * Copies the source points in a fixed order, so the new numbering differs from the source
     * numbering from point 14 onward.
     */
    public EditableFacePoints(FacePoints f) {
        Matrix m = new Matrix();
        points.clear();
        PointF derivedPoint = new PointF();
        for (int i = 1; i <= 13; ++i) {
            addPointFrom(f, i);
        }
        // Inserts a point between source points 13 and 14, a fifth of their x gap in from 13, at
        // their mid y; for x13 = 200 and x14 = 150 it lands at x = 190.
        derivedPoint.x = f.getPoint(13).x - Math.abs(f.getPoint(13).x - f.getPoint(14).x) * 0.2f;
        derivedPoint.y = f.midpoint(13, 14).y;
        addPoint(derivedPoint);
        addPointFrom(f, 14);
        addPointFrom(f, 15);
        addPointFrom(f, 16);
        // addPoint copies the coordinates, so reusing derivedPoint does not alter the point already
        // added.
        // Worked example: x1 = 100 and x16 = 150 give a gap of 50, so the point lands at x = 110.
        derivedPoint.x = f.getPoint(1).x + Math.abs(f.getPoint(1).x - f.getPoint(16).x) * 0.2f;
        derivedPoint.y = f.midpoint(1, 16).y;
        addPoint(derivedPoint);

        // Source points 17 to 28 become points 19 to 30, and source 31 to 48 keep their numbers.
        for (int i = 17; i <= 28; ++i) {
            addPointFrom(f, i);
        }

        for (int i = 31; i <= 48; ++i) {
            addPointFrom(f, i);
        }

        // Only seven of the source nose points are kept, and they become points 49 to 55.
        addPointFrom(f, 49);
        addPointFrom(f, 51);
        addPointFrom(f, 55);
        addPointFrom(f, 56);
        addPointFrom(f, 57);
        addPointFrom(f, 58);
        addPointFrom(f, 59);

        // Source points 60 to 77 become points 56 to 73; the two eyeballs added below become 74
        // and 75.
        for (int i = 60; i <= 77; ++i) {
            addPointFrom(f, i);
        }

        // Each eyeball takes its x from one source eye point and its y from the mean of that point
        // and a second source point, measured in the face's upright frame.
        float p[] = toFloatArray(f.getPoint(36), f.getPoint(60), f.getPoint(46), f.getPoint(66));
        m.reset();
        // Rotating by minus the tilt about the face center makes the face upright, so "same x" and
        // "mean y" are measured along the face axes.
        m.postRotate((float) -f.tiltAngle, f.faceCenter.x, f.faceCenter.y);
        m.mapPoints(p);

        PointF eyeball1 = new PointF();
        eyeball1.x = p[0];
        eyeball1.y = (p[1] + p[3]) / 2f;

        PointF eyeball2 = new PointF();
        eyeball2.x = p[4];
        eyeball2.y = (p[5] + p[7]) / 2f;

        // The same rotation with the sign flipped returns both eyeballs to image coordinates.
        float origin[] = {eyeball1.x, eyeball1.y, eyeball2.x, eyeball2.y};
        m.reset();
        m.postRotate((float) f.tiltAngle, f.faceCenter.x, f.faceCenter.y);
        m.mapPoints(origin);
        eyeball1.set(origin[0], origin[1]);
        eyeball2.set(origin[2], origin[3]);
        addPoint(eyeball1);
        addPoint(eyeball2);

        // Derives metrics from the new points and runs all group adjusters, so the copied layout
        // is reshaped at once.
        updateMetrics();
    }

    /**
     * Gives a deep copy of the points; see copyFrom.
     */
    public EditableFacePoints(EditableFacePoints f) {
        copyFrom(f);
    }

    /**
     * Packs the points into a flat array laid out as x0, y0, x1, y1 and so on, the layout
     * Matrix.mapPoints expects.
     */
    private float[] toFloatArray(PointF... pt)
    {
        float p[] = new float[pt.length * 2];
        for (int i = 0; i < pt.length; ++i) {
            PointF f = pt[i];
            p[i * 2 + 0] = f.x;
            p[i * 2 + 1] = f.y;
        }
        return p;
    }

    /**
     * Fills this object with new PointF copies, so later edits to either object leave the other
     * alone.
     */
    public void copyFrom(EditableFacePoints f)
    {
        points.clear();
        for (int i = 0; i < f.points.size(); ++i) {
            PointF p = new PointF(f.points.get(i).x, f.points.get(i).y);
            points.add(p);
        }
        // The int casts drop any fraction of the source origin and scale values.
        setOrigin((int) f.originX, (int) f.originY, (int) f.originScale);
        setImageSize(f.imageWidth, f.imageHeight);
        eyeballRadiusX = f.eyeballRadiusX;
        eyeballRadiusY = f.eyeballRadiusY;
        // Recomputes derived values and reapplies every group adjuster to the copied points.
        updateMetrics();
    }

    private void addPointFrom(FacePoints f, int index)
    {
        points.add(new PointF(f.getPoint(index).x, f.getPoint(index).y));
    }

    private void addPoint(PointF p)
    {
        points.add(new PointF(p.x, p.y));
    }

    /**
     * Draws a red plus sign six pixels across, centered on the point.
     */
    private void drawCross(Canvas canvas, PointF p)
    {
        Paint p1 = new Paint();
        p1.setStyle(Paint.Style.FILL);
        p1.setColor(Color.RED);
        p1.setStrokeWidth(1.3f);
        p1.setAntiAlias(true);

        float delta = 3f;
        canvas.drawLine(p.x - delta, p.y, p.x + delta, p.y, p1);
        canvas.drawLine(p.x, p.y - delta, p.x, p.y + delta, p1);
    }

	/**
	 * Draws handles for one group, skipping the selected point; each point is drawn as a large
	 * white circle with a stroke or as a small grey dot, as smallDotFlags says.
	 */
	private void drawPointGroup(Canvas g, int[] p, int selection)
	{
        Paint wPaint1 = new Paint();
        wPaint1.setStyle(Paint.Style.FILL);
        wPaint1.setColor(Color.WHITE);

        Paint bPaint = new Paint();
        bPaint.setStyle(Paint.Style.STROKE);

        Paint wPaint2 = new Paint();
        wPaint2.setStyle(Paint.Style.FILL);
        wPaint2.setColor(Color.LTGRAY);

        float radiusBig = 3, radiusSmall = 2, radiusDot = 1;
		for (int p1 : p) {
			int i = p1 - 1;
			// Skips numbers past the end of the list, so a group can name points that a shorter
			// set lacks.
			if (i < points.size()) {
				if (p1 != selection) {
					PointF point = getPoint(p1);
					if (smallDotFlags[i] == 0) {
                        g.drawCircle(point.x, point.y, radiusBig, bPaint);
                        g.drawCircle(point.x, point.y, radiusSmall, wPaint1);
                    } else {
                        g.drawCircle(point.x, point.y, radiusDot, wPaint2);
                    }
				}
			}
		}
	}

    /**
     * Reruns only the adjusters tied to the edited group. The eye modes also refit the contour,
     * because adjustFaceContour places its cheek and forehead points from the eye points. The
     * mouth mode refits it because it uses the mouth line. Mode 0 changes nothing.
     */
    public void adjustByMode() {
        switch (editMode) {
            case 0 :
            break;
            case 1 : adjustFaceContour();
            break;
            case 2 : adjustBrow(true);
                break;
            case 3 :
                adjustEye(true);
                adjustFaceContour();
                break;
            case 4 : adjustBrow(false);
                break;
            case 5 :
                adjustEye(false);
                adjustFaceContour();
                break;
            case 6 : adjustNose();
                break;
            case 7 :
                adjustMouth();
                adjustFaceContour();
                break;
        }
    }

    /**
     * Eyes run before the contour, because the contour reads eye points 31 and 41; the brows, nose
     * and mouth run afterwards.
     */
    public void adjustAllGroups()
    {
        adjustEye(true);
        adjustEye(false);
        adjustFaceContour();
        adjustBrow(true);
        adjustBrow(false);
        adjustNose();
        adjustMouth();
    }

    /**
     * Logs, for two points, (base - y) / length, reading each y at the offset of its number from
     * anchorIndex in the flat array.
     */
    public void logRatio(float[] p, float base, int index1, int index2, int anchorIndex, float length)
    {
        LogUtil.logFormat("%d: %f, %d: %f", index1, (base - p[(index1 - anchorIndex) * 2 + 1]) / length, index2,
                (base - p[(index2 - anchorIndex) * 2 + 1]) / length);
    }

    /**
     * Reshapes the 18 contour points from the eye line, the mouth line and the chin point 7,
     * working in the upright face frame.
     */
    public void adjustFaceContour()
    {
        int indices[] = faceContourIndices;
        int anchorIndex = indices[0];
        float p[] = new float[indices.length * 2];
        Matrix m = new Matrix();

        for (int i = 0; i < indices.length; ++i) {
            int index = indices[i];
            p[i * 2 + 0] = getPoint(index).x;
            p[i * 2 + 1] = getPoint(index).y;
        }
        // faceCenter and tiltAngle come from updateMetrics, so they must be current before this
        // runs.
        PointF center = faceCenter;
        double angle = tiltAngle;
        m.reset();
        float angleDegree = (float) angle;
        m.postRotate(-angleDegree, center.x, center.y);
        m.mapPoints(p);

        // The eye and mouth midpoints go through the same matrix, so their coordinates match the
        // rotated contour array.
        PointF eyeMid = midpoint(31, 41);
        float eyeMidP[] = {eyeMid.x, eyeMid.y};
        m.mapPoints(eyeMidP);
        PointF mouthMid = midpoint(64, 67);
        float mouthMidP[] = {mouthMid.x, mouthMid.y};
        m.mapPoints(mouthMidP);

        // chin and jaw, measured from the mouth line
        float chinHeight = PointArrayUtil.getY(p, 7, anchorIndex) - mouthMidP[1];
        // The PointArrayUtil accessors take a point number and the group's first number, the same
        // offset that chinX spells out below. Example: mouth line y = 300 and chin y = 400 give
        // chinHeight = 100. Points 6 and 8 then land at y = 391, and 5 and 9 at y = 352. x6 is 53%
        // of the way from x5 to x7.
        PointArrayUtil.setX(p, 6, anchorIndex, PointArrayUtil.getX(p, 5, anchorIndex)
                + (PointArrayUtil.getX(p, 7, anchorIndex) - PointArrayUtil.getX(p, 5, anchorIndex)) * 0.53f);
        float chinOffset = 0.09f * chinHeight;
        PointArrayUtil.setY(p, 6, anchorIndex, PointArrayUtil.getY(p, 7, anchorIndex) - chinOffset);
        PointArrayUtil.setX(p, 8, anchorIndex, PointArrayUtil.getX(p, 9, anchorIndex)
                - (PointArrayUtil.getX(p, 9, anchorIndex) - PointArrayUtil.getX(p, 7, anchorIndex)) * 0.53f);
        PointArrayUtil.setY(p, 8, anchorIndex, PointArrayUtil.getY(p, 7, anchorIndex) - chinOffset);
        // Points 4 and 10 sit exactly on the mouth line.
        PointArrayUtil.setY(p, 4, anchorIndex, mouthMidP[1]);
        PointArrayUtil.setY(p, 10, anchorIndex, mouthMidP[1]);
        float jawOffset = chinHeight * 0.48f;
        PointArrayUtil.setY(p, 5, anchorIndex, PointArrayUtil.getY(p, 7, anchorIndex) - jawOffset);
        PointArrayUtil.setY(p, 9, anchorIndex, PointArrayUtil.getY(p, 7, anchorIndex) - jawOffset);

        // cheeks, spread between the eye line and the mouth line
        float cheekHeight = mouthMidP[1] - eyeMidP[1];
        // Example: eye line y = 200 and mouth line y = 300 put points 1 and 13 at 200, 2 and 12 at
        // 233.3, and 3 and 11 at 266.7.
        PointArrayUtil.setY(p, 1, anchorIndex, eyeMidP[1]);
        PointArrayUtil.setY(p, 13, anchorIndex, eyeMidP[1]);
        float third = cheekHeight / 3f;
        PointArrayUtil.setY(p, 2, anchorIndex, eyeMidP[1] + third);
        PointArrayUtil.setY(p, 12, anchorIndex, eyeMidP[1] + third);
        float twoThirds = cheekHeight * 2f / 3f;
        PointArrayUtil.setY(p, 3, anchorIndex, eyeMidP[1] + twoThirds);
        PointArrayUtil.setY(p, 11, anchorIndex, eyeMidP[1] + twoThirds);

        // forehead, measured from the eye line
        float foreheadHeight = eyeMidP[1] - PointArrayUtil.getY(p, 16, anchorIndex);
        // foreheadHeight was read before x16 moves to the eye midline, and x17 and foreheadWidth
        // use the new x16, so this order matters.
        PointArrayUtil.setX(p, 16, anchorIndex, eyeMidP[0]);
        PointArrayUtil.setX(p, 17, anchorIndex, PointArrayUtil.getX(p, 16, anchorIndex)
                - (PointArrayUtil.getX(p, 16, anchorIndex) - PointArrayUtil.getX(p, 18, anchorIndex)) * 0.52f);
        // Example: eye line y = 200 and y16 = 100 give 100. Points 17 and 15 go to y = 109.4, and
        // 18 and 14 to y = 154.4; point 16 keeps its y.
        float topOffset = 0.906f * foreheadHeight;
        PointArrayUtil.setY(p, 17, anchorIndex, eyeMidP[1] - topOffset);
        float foreheadWidth = PointArrayUtil.getX(p, 14, anchorIndex) - PointArrayUtil.getX(p, 16, anchorIndex);
        PointArrayUtil.setX(p, 15, anchorIndex, PointArrayUtil.getX(p, 16, anchorIndex) + 0.52f * foreheadWidth);
        PointArrayUtil.setY(p, 15, anchorIndex, eyeMidP[1] - topOffset);
        float sideOffset = 0.456f * foreheadHeight;
        PointArrayUtil.setY(p, 18, anchorIndex, eyeMidP[1] - sideOffset);
        PointArrayUtil.setY(p, 14, anchorIndex, eyeMidP[1] - sideOffset);

        // This block only logs ratios of the new layout and changes no point.
        LogUtil.log("--start faceline-------------------------------------------------------------");
        int chinX = (7 - anchorIndex) * 2;
        int chinY = chinX + 1;
        logRatio(p, p[chinY], 6, 8, anchorIndex, foreheadHeight);
        logRatio(p, p[chinY], 5, 9, anchorIndex, foreheadHeight);
        LogUtil.logFormat("6x : %f", (p[chinX + 0] - p[(6 - anchorIndex) * 2 + 0]) / foreheadWidth);
        LogUtil.log("\t/////////////////////////////////////");
        float topHeight = eyeMidP[1] - p[(16 - anchorIndex) * 2 + 1];
        logRatio(p, eyeMidP[1], 18, 14, anchorIndex, topHeight);
        logRatio(p, eyeMidP[1], 17, 15, anchorIndex, topHeight);
        LogUtil.logFormat("17x : %f", (PointArrayUtil.getX(p, 16, anchorIndex) - PointArrayUtil.getX(p, 17, anchorIndex))
                / (PointArrayUtil.getX(p, 16, anchorIndex) - PointArrayUtil.getX(p, 18, anchorIndex)));

        // Rotating back by the tilt returns the reshaped contour to image coordinates before it is
        // stored.
        m.reset();
        m.postRotate(angleDegree, center.x, center.y);
        m.mapPoints(p);

        for (int i = 0; i < indices.length; ++i) {
            int index = indices[i];
            points.set(index - 1, new PointF(p[i * 2 + 0], p[i * 2 + 1]));
        }
    }

	/**
	 * Reshapes the mouth in a frame where the corners 56 and 62 lie level, rotating about their
	 * midpoint b.
	 */
	public void adjustMouth()
	{
        int indices[] = mouthIndices;
        PointF b = midpoint(62, 56);
        double angle = angleBetween(62, 56);
        float p[] = new float[indices.length * 2];
        Matrix m = new Matrix();

        for (int i = 0; i < indices.length; ++i) {
            int index = indices[i];
			p[i * 2 + 0] = getPoint(index).x;
			p[i * 2 + 1] = getPoint(index).y;
		}
		m.reset();
        float angleDegree = (float) angle;
        // b is the pivot, so it stays fixed, and b.x is still valid in the rotated frame when it
        // is used below.
        m.postRotate(-angleDegree, b.x, b.y);
        m.mapPoints(p);

        float tmpY = PointArrayUtil.getY(p, 64, 56) - PointArrayUtil.getY(p, 58, 56);

        // 59
        PointArrayUtil.setX(p, 59, 56, (PointArrayUtil.getX(p, 58, 56) + PointArrayUtil.getX(p, 60, 56)) / 2f);
        // Example: y58 = 100 and y64 = 120 put point 59 at y = 105, midway across in x between 58
        // and 60.
        PointArrayUtil.setY(p, 59, 56, PointArrayUtil.getY(p, 58, 56) + 0.25f * tmpY);

        // Points 64, 67 and 71 are moved onto the vertical through the corner midpoint.
        PointArrayUtil.setX(p, 64, 56, b.x);
        PointArrayUtil.setX(p, 67, 56, b.x);
        PointArrayUtil.setX(p, 71, 56, b.x);

        // 57 and 61
        PointArrayUtil.setX(p, 57, 56, (PointArrayUtil.getX(p, 56, 56) + PointArrayUtil.getX(p, 58, 56)) / 2f);
        PointArrayUtil.setY(p, 57, 56, (PointArrayUtil.getY(p, 56, 56) + PointArrayUtil.getY(p, 58, 56)) / 2f);
        PointArrayUtil.setX(p, 61, 56, (PointArrayUtil.getX(p, 60, 56) + PointArrayUtil.getX(p, 62, 56)) / 2f);
        PointArrayUtil.setY(p, 61, 56, (PointArrayUtil.getY(p, 60, 56) + PointArrayUtil.getY(p, 62, 56)) / 2f);

        // 65 and 63
        PointArrayUtil.setX(p, 65, 56, (PointArrayUtil.getX(p, 56, 56) + PointArrayUtil.getX(p, 64, 56)) / 2f);
        // 65 and 63 must come after 64 has moved, and 66 and 68 after 67, because each is a
        // midpoint with that point.
        PointArrayUtil.setY(p, 65, 56, (PointArrayUtil.getY(p, 56, 56) + PointArrayUtil.getY(p, 64, 56)) / 2f);
        PointArrayUtil.setX(p, 63, 56, (PointArrayUtil.getX(p, 64, 56) + PointArrayUtil.getX(p, 62, 56)) / 2f);
        PointArrayUtil.setY(p, 63, 56, (PointArrayUtil.getY(p, 64, 56) + PointArrayUtil.getY(p, 62, 56)) / 2f);

        // 66 and 68
        PointArrayUtil.setX(p, 66, 56, (PointArrayUtil.getX(p, 56, 56) + PointArrayUtil.getX(p, 67, 56)) / 2f);
        PointArrayUtil.setY(p, 66, 56, (PointArrayUtil.getY(p, 56, 56) + PointArrayUtil.getY(p, 67, 56)) / 2f);
        PointArrayUtil.setX(p, 68, 56, (PointArrayUtil.getX(p, 67, 56) + PointArrayUtil.getX(p, 62, 56)) / 2f);
        PointArrayUtil.setY(p, 68, 56, (PointArrayUtil.getY(p, 67, 56) + PointArrayUtil.getY(p, 62, 56)) / 2f);

        // 73 and 72
        float dx = PointArrayUtil.getX(p, 71, 56) - PointArrayUtil.getX(p, 56, 56);
        float dy = PointArrayUtil.getY(p, 71, 56) - PointArrayUtil.getY(p, 56, 56);
        float tmpX = PointArrayUtil.getX(p, 56, 56);
        // Example: 56 at (0, 0) and 71 at (60, 30) put 73 at (20, 16.5) and 72 at (40, 27.3).
        PointArrayUtil.setX(p, 73, 56, tmpX + dx / 3f);
        PointArrayUtil.setY(p, 73, 56, PointArrayUtil.getY(p, 56, 56) + 0.55f * dy);

        PointArrayUtil.setX(p, 72, 56, tmpX + dx * 2f / 3f);
        PointArrayUtil.setY(p, 72, 56, PointArrayUtil.getY(p, 56, 56) + dy * 0.91f);

        // 69 and 70
        dx = PointArrayUtil.getX(p, 62, 56) - PointArrayUtil.getX(p, 71, 56);
        dy = PointArrayUtil.getY(p, 71, 56) - PointArrayUtil.getY(p, 62, 56);
        tmpX = PointArrayUtil.getX(p, 62, 56);

        // Applies the same thirds and the 0.55 and 0.91 depth factors from corner 62 toward 71, so
        // both halves of the lower lip match.
        PointArrayUtil.setX(p, 69, 56, tmpX  - dx / 3f);
        PointArrayUtil.setY(p, 69, 56, PointArrayUtil.getY(p, 62, 56) + 0.55f * dy);

        PointArrayUtil.setX(p, 70, 56, tmpX - dx * 2f / 3f);
        PointArrayUtil.setY(p, 70, 56, PointArrayUtil.getY(p, 62, 56) + dy * 0.91f);

        // Undo the corner-level rotation about the same pivot before storing.
        m.reset();
        m.postRotate(angleDegree, b.x, b.y);
        m.mapPoints(p);

		for (int i = 0; i < indices.length; ++i) {
			int index = indices[i];
			points.set(index - 1, new PointF(p[i * 2 + 0], p[i * 2 + 1]));
		}
	}

	/**
	 * Spaces the inner brow points evenly in x between the two end points, in the frame where
	 * those ends lie level; the y values are kept.
	 */
	public void adjustBrow(boolean isRight)
	{
        // These hold the same numbers as rightBrowIndices and leftBrowIndices.
        int di1[] = {19, 20, 21, 22, 23, 24};
        int di2[] = {25, 26, 27, 28, 29, 30};

        PointF pt;
        double angle;
        int anchorIndex;
        int indices[];

        if (isRight) {
            pt = midpoint(24, 21);
            angle = angleBetween(24, 21);
            anchorIndex = 19;
            indices = di1;
        } else {
            pt = midpoint(25, 28);
            angle = angleBetween(25, 28);
            anchorIndex = 25;
            indices = di2;
        }

        float p[] = new float[indices.length * 2];
		Matrix m = new Matrix();
		for (int i = 0; i < indices.length; ++i) {
			int index = indices[i];
			p[i * 2 + 0] = getPoint(index).x;
			p[i * 2 + 1] = getPoint(index).y;
		}
		m.reset();
        float angleDegree = (float) angle;
        // The pivot is the midpoint of the two end points, and the angle is the one between them.
        m.postRotate(-angleDegree, pt.x, pt.y);
		m.mapPoints(p);

		// right eyebrow
		if (isRight) {
            // Example: x21 = 100 and x24 = 160 put points 20 and 22 at x = 120, and 19 and 23 at x
            // = 140.
            float dx = PointArrayUtil.getX(p, 24, anchorIndex) - PointArrayUtil.getX(p, 21, anchorIndex);
            float delta1 = dx / 3;
            float delta2 = dx * 2 / 3;
            // 20
            PointArrayUtil.setX(p, 20, anchorIndex, PointArrayUtil.getX(p, 21, anchorIndex) + delta1);
            // 22
            PointArrayUtil.setX(p, 22, anchorIndex, PointArrayUtil.getX(p, 21, anchorIndex) + delta1);
            // 19
            PointArrayUtil.setX(p, 19, anchorIndex, PointArrayUtil.getX(p, 21, anchorIndex) + delta2);
            // 23
            PointArrayUtil.setX(p, 23, anchorIndex, PointArrayUtil.getX(p, 21, anchorIndex) + delta2);
		} else {
            // The other brow uses 25 and 28 as ends, with the same thirds.
            float dx = PointArrayUtil.getX(p, 28, anchorIndex) - PointArrayUtil.getX(p, 25, anchorIndex);
            float delta1 = dx / 3;
            float delta2 = dx * 2 / 3;
            // 26
            PointArrayUtil.setX(p, 26, anchorIndex, PointArrayUtil.getX(p, 25, anchorIndex) + delta1);
            // 30
            PointArrayUtil.setX(p, 30, anchorIndex, PointArrayUtil.getX(p, 25, anchorIndex) + delta1);
            // 27
            PointArrayUtil.setX(p, 27, anchorIndex, PointArrayUtil.getX(p, 25, anchorIndex) + delta2);
            // 29
            PointArrayUtil.setX(p, 29, anchorIndex, PointArrayUtil.getX(p, 25, anchorIndex) + delta2);
		}

        m.reset();
        m.postRotate(angleDegree, pt.x, pt.y);
        m.mapPoints(p);

		for (int i = 0; i < indices.length; ++i) {
			int index = indices[i];
			points.set(index - 1, new PointF(p[i * 2 + 0], p[i * 2 + 1]));
		}
	}

    /**
     * Spaces the eyelid points evenly between the two eye corners, and resets their heights to
     * fixed fractions of the mid-lid heights, in the frame where the corners lie level.
     */
    public void adjustEye(boolean isLeft)
    {
        int checkPoints[] = {32, 34, 36, 38};
        int checkPoints2[] = {42, 44, 46, 48};
        int indices[];
        PointF pt;
        double angle;
        int anchorIndex;
        boolean ignoreY = false;

        if (isLeft) {
            indices = leftEyeIndices;
            pt = midpoint(31, 35);
            angle = angleBetween(31, 35);
            anchorIndex = 35;
        } else {
            indices = rightEyeIndices;
            anchorIndex = 41;
            pt = midpoint(45, 41);
            angle = angleBetween(45, 41);
            checkPoints = checkPoints2;
        }

        // When the user has grabbed one of the four points whose y this method rewrites, only x is
        // respaced, so the drag is not undone.
        for (int i = 0; i < checkPoints.length; ++i) {
            if (selectedIndex == checkPoints[i]) {
                ignoreY = true;
                break;
            }
        }

        // Array offsets count from the group's first number (31 or 40); anchorIndex serves only as
        // the corner that supplies the right eye's start x.
        int end = indices[0];
        float p[] = new float[indices.length * 2];
        Matrix m = new Matrix();
        for (int i = 0; i < indices.length; ++i) {
            int index = indices[i];
            p[i * 2 + 0] = getPoint(index).x;
            p[i * 2 + 1] = getPoint(index).y;
        }

        m.reset();
        m.postRotate((float) -angle, pt.x, pt.y);
        m.mapPoints(p);

        if (isLeft) {
            // Because dx is an absolute value, the points always spread toward larger x from point
            // 35: at 25%, 50% and 75% of the corner gap.
            float x = p[(35 - end) * 2 + 0];
            float dx = Math.abs(p[(31 - end) * 2 + 0] - x);
            p[(34 - end) * 2 + 0] = x + dx * 0.25f;
            p[(36 - end) * 2 + 0] = x + dx * 0.25f;

            p[(33 - end) * 2 + 0] = x + dx * 0.5f;
            p[(37 - end) * 2 + 0] = x + dx * 0.5f;

            p[(32 - end) * 2 + 0] = x + dx * 0.75f;
            p[(38 - end) * 2 + 0] = x + dx * 0.75f;

            // Example: y0 = 100 and y33 = 80 give deltaTop = 20, so 34 goes to y = 85.6 and 32 to
            // y = 83.8.
            if (!ignoreY) {
                float y0 = p[(35 - end) * 2 + 1];
                float deltaTop = y0 - p[(33 - end) * 2 + 1];
                float deltaBottom = p[(37 - end) * 2 + 1] - y0;
                // Dragging the lower mid-lid point 37 keeps the upper points, and dragging 33
                // keeps the lower points.
                if (selectedIndex != 37) {
                    p[(34 - end) * 2 + 1] = y0 - deltaTop * 0.72f;
                    p[(32 - end) * 2 + 1] = y0 - deltaTop * 0.81f;
                }
                if (selectedIndex != 33) {
                    p[(36 - end) * 2 + 1] = y0 + deltaBottom * 0.73f;
                    p[(38 - end) * 2 + 1] = y0 + deltaBottom * 0.62f;
                }
                // The log only reports the ratios after the change.
                LogUtil.logFormat("#### ratio-> 34: %f / 32 : %f, 36 : %f, 37 : %f", Math.abs((y0 - p[(34 - end) * 2 + 1])) / deltaTop,
                        Math.abs(y0 - p[(32 - end) * 2 + 1]) / deltaTop, Math.abs(p[(36 - end) * 2 + 1] - y0) / deltaBottom,
                        Math.abs(p[(38 - end) * 2 + 1] - y0) / deltaBottom);
            }
        } else {
            // The right eye uses corners 41 and 45 and the same fractions; it has no logging.
            float x = p[(anchorIndex - end) * 2 + 0];
            float dx = Math.abs(p[(45 - end) * 2 + 0] - x);
            p[(42 - end) * 2 + 0] = x + dx * 0.25f;
            p[(48 - end) * 2 + 0] = x + dx * 0.25f;

            p[(43 - end) * 2 + 0] = x + dx * 0.5f;
            p[(47 - end) * 2 + 0] = x + dx * 0.5f;

            p[(44 - end) * 2 + 0] = x + dx * 0.75f;
            p[(46 - end) * 2 + 0] = x + dx * 0.75f;

            if (!ignoreY) {
                float y0 = p[(45 - end) * 2 + 1];
                float deltaTop = y0 - p[(43 - end) * 2 + 1];
                float deltaBottom = p[(47 - end) * 2 + 1] - y0;
                if (selectedIndex != 47) {
                    p[(44 - end) * 2 + 1] = y0 - deltaTop * 0.72f;
                    p[(42 - end) * 2 + 1] = y0 - deltaTop * 0.81f;
                }
                if (selectedIndex != 43) {
                    p[(46 - end) * 2 + 1] = y0 + deltaBottom * 0.73f;
                    p[(48 - end) * 2 + 1] = y0 + deltaBottom * 0.62f;
                }
            }
        }
        // Rotate back about the corner midpoint before storing all nine eye points.
        m.reset();
        m.postRotate((float) angle, pt.x, pt.y);
        m.mapPoints(p);

        for (int i = 0; i < indices.length; ++i) {
            int index = indices[i];
            points.set(index - 1, new PointF(p[i * 2 + 0], p[i * 2 + 1]));
        }
    }

	/**
	 * Draws translucent outline paths for the chosen groups, then a handle for every point not
	 * listed in hideFlags, then a cross on selectedPoint instead of its handle.
	 */
	public void drawFace(Canvas g, int selectedPoint, int hideFlags[], boolean contour, boolean brow, boolean eye, boolean nose, boolean mouth)
	{
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1.0f);
		linePaint.setColor(Color.WHITE);
		linePaint.setDither(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setPathEffect(new CornerPathEffect(8));
        linePaint.setAntiAlias(true);
        linePaint.setAlpha(100);

        // Each list repeats its first two numbers at the end, so the path closes back along its
        // first edge; see buildPath.
        if (contour) {
            Path p = buildPath(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 2);
            g.drawPath(p, linePaint);
        }

        if (brow) {
            Path p = buildPath(24, 19, 20, 21, 22, 23, 24, 19);
            g.drawPath(p, linePaint);
            p = buildPath(25, 26, 27, 28, 29, 30, 25, 26);
            g.drawPath(p, linePaint);
        }

        if (eye) {
            Path p = buildPath(31, 32, 33, 34, 35, 36, 37, 38, 31, 32);
            g.drawPath(p, linePaint);
            p = buildPath(41, 42, 43, 44, 45, 46, 47, 48, 41, 42);
            g.drawPath(p, linePaint);
        }

        if (nose) {
            // The nose outline visits 50 after 55, so its order differs from the numbering.
            Path p = buildPath(49, 51, 52, 53, 54, 55, 50, 49, 51);
            g.drawPath(p, linePaint);
        }

        if (mouth) {
            Path p = buildPath(56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 56, 57);
            g.drawPath(p, linePaint);
            p = buildPath(56, 66, 67, 68, 62, 69, 70, 71, 72, 73, 56, 66);
            g.drawPath(p, linePaint);
        }

		Paint wPaint1 = new Paint();
		wPaint1.setStyle(Paint.Style.FILL);
		wPaint1.setColor(Color.WHITE);

        Paint bPaint = new Paint();
        bPaint.setStyle(Paint.Style.STROKE);

        Paint wPaint2 = new Paint();
        wPaint2.setStyle(Paint.Style.FILL);
        wPaint2.setColor(Color.LTGRAY);

        float radiusBig = 3, radiusSmall = 2, radiusDot = 1;
		// hideFlags holds 1-based numbers, while smallDotFlags is indexed from 0.
		for (int i = 0; i < points.size(); ++i) {
			boolean deleted = false;
			for (int j = 0; j < hideFlags.length; ++j) {
				if (hideFlags[j] == i + 1) {
					deleted = true;
					break;
				}
			}
			if (!deleted) {
				if ((i + 1) != selectedPoint) {
					PointF p = getPoint(i + 1);
                    if (smallDotFlags[i] == 0) {
                        g.drawCircle(p.x, p.y, radiusBig, bPaint);
                        g.drawCircle(p.x, p.y, radiusSmall, wPaint1);
                    } else {
                        g.drawCircle(p.x, p.y, radiusDot, wPaint2);
                    }
				}
			}
		}
		// A value of 0 or less means nothing is selected, and no cross is drawn.
		if (selectedPoint > 0) {
			drawCross(g, getPoint(selectedPoint));
		}
	}

	/**
	 * Builds a closed polyline that starts at the midpoint of the first two listed points. The
	 * seam of the path then falls in the middle of an edge, so CornerPathEffect rounds every
	 * landmark corner.
	 */
	public Path buildPath(int... indices)
	{
		Path path = new Path();
		final int size = indices.length;
		// Returns null for fewer than two numbers; every call here passes at least eight.
		if (size < 2) {
			return null;
		}
		// make midpoint as start point
		PointF pt = midpoint(indices[0], indices[1]);
		path.moveTo(pt.x, pt.y);
		// The last number is never read; the second-to-last is the final vertex, and close() draws
		// back to the starting midpoint.
		for (int i = 1; i < indices.length - 1; ++i) {
			PointF p = getPoint(indices[i]);
			path.lineTo(p.x, p.y);
		}
		path.close();
		return path;
	}

    @Override
	public void updateMetrics()
	{
		// An empty set keeps its old metrics and skips the adjusters.
		if (points.size() == 0) return;

        faceWidth = distance(3, 11);
        browSpan = distance(16, 7);

        PointF pt1 = getPoint(40);
        PointF pt2 = getPoint(39);
        // The tilt is the angle in degrees of the vector from point 39 to point 40; dx = 10 and dy
        // = 10 give 45.
        tiltAngle = Math.atan2(pt1.y - pt2.y, pt1.x - pt2.x) * 180 / Math.PI;

        // midpoints
		leftEyeCenter = midpoint(31, 35);
		rightEyeCenter = midpoint(41, 45);

		jawCenter = midpoint(31, 41);

		// noseTip is the midpoint of two midpoints, 49–50 and 52–54.
		PointF p = midpointOf(midpoint(50, 49), midpoint(54, 52));
		noseTip = new PointF(p.x, p.y);

		p = midpoint(62, 56);
        PointF p2 = midpoint(59, 71);
		// mouthCenter takes x from the corners 56 and 62, and y from the midpoint of 59 and 71.
		mouthCenter = new PointF(p.x, p2.y);

		p = midpointOf(midpoint(33, 43), midpoint(72, 70));
		// faceCenter is the pivot that adjustFaceContour, rotateTo and updateEyeballs rotate
		// about.
		faceCenter = p;

        // The radii are derived only when one of them is zero, so values loaded by
        // parseEyeballRadius or scaled by scaleAll are kept.
        if (eyeballRadiusX == 0 || eyeballRadiusY == 0) {
            computeEyeballRadius();
        }

        // Every metrics update reshapes all groups, so any call to this method can move points.
        adjustAllGroups();
	}

	public void refresh()
	{
		updateMetrics();
	}

	/**
	 * Returns the 1-based number of the first point, in ascending order, whose square hit box
	 * contains (x, y) and is not in filteredPoints, or -1. It also records the selection and sets
	 * editMode.
	 */
	public int pickPoint(Context context, float x, float y, float scale, int[] filteredPoints)
    {
		Rect r = new Rect();
		float pickRadius = DisplayUtil.dpToPx(context, 12);
        // The 12dp radius is divided by scale × 0.55 once that exceeds 1, and is held at 1 pixel
        // or more. Example: at scale 4 a 24-pixel radius becomes about 10.9.
        if (scale * 0.55f > 1) {
            pickRadius /= scale * 0.55f;
        }
		if (pickRadius < 1) {
            pickRadius = 1;
        }
		for (int i = 0; i < points.size(); ++i) {
			boolean filtered = false;
			for (int j = 0; j < filteredPoints.length; ++j) {
				if (filteredPoints[j] == i + 1) {
					filtered = true;
					break;
				}
			}
			if (!filtered) {
				PointF p = getPoint(i + 1);
				// The box edges and the touch point are truncated to ints, and Rect.contains
				// excludes the right and bottom edges.
				r.set((int) (p.x - pickRadius), (int) (p.y - pickRadius), (int) (p.x + pickRadius), (int) (p.y + pickRadius));
				if (r.contains((int) x, (int) y)) {
					dragOrigin.set(p.x, p.y);
					selectedIndex = i + 1;
                    updateMode();
					return i + 1;
				}
			}
		}
		// A miss clears the selection, so editMode goes back to 0.
		dragOrigin.set(-1, -1);
		selectedIndex = -1;
        updateMode();
		return -1;
	}

    /**
     * Sets editMode to the group that holds selectedIndex, or 0 when none does; points 74 and 75
     * belong to no group.
     */
    private void updateMode()
    {
        if (selectedIndex < 0) {
            editMode = 0;
        }
        // The && chain stops at the first group that matches, and inGroup stores that group's mode
        // as a side effect.
        if (!inGroup(faceContourIndices, 1) && !inGroup(rightBrowIndices, 2) && !inGroup(leftEyeIndices, 3) && !inGroup(leftBrowIndices, 4)
                && !inGroup(rightEyeIndices, 5) && !inGroup(noseIndices, 6) && !inGroup(mouthIndices, 7)) {
            editMode = 0;
        }
    }

    /**
     * Sets editMode to flag only on a match; a miss leaves it unchanged.
     */
    private boolean inGroup(int[] group, int flag)
    {
        for (int i : group) {
            if (selectedIndex == i) {
                editMode = flag;
                return true;
            }
        }
        return false;
    }

	/**
	 * Places the selected point at its drag origin plus half the finger offset: dx = 20 moves it
	 * 10. Call beginDrag or pickPoint first so dragOrigin holds the starting position.
	 */
	public void dragSelected(float dx, float dy)
	{
		if (selectedIndex > 0) {
			PointF p = getPoint(selectedIndex);
			p.x = dragOrigin.x + dx / 2;
			p.y = dragOrigin.y + dy / 2;
		}
	}

	/**
	 * Records the selected point's current position as the base for dragSelected.
	 */
	public void beginDrag()
	{
		if (selectedIndex > 0) {
			PointF p = getPoint(selectedIndex);
			dragOrigin.x = p.x;
			dragOrigin.y = p.y;
		}
	}

    /**
     * Rotates every point about faceCenter by the difference between the new angle and the current
     * tilt: a tilt of 10 and a new angle of 0 give -10 degrees.
     */
    public void rotateTo(double newAngle)
    {
        if (points.size() == 0) return;
        double angle = newAngle - tiltAngle;
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postRotate((float) angle, faceCenter.x, faceCenter.y);
        float[] p = new float[points.size() * 2];
        for (int i = 0; i < points.size(); ++i) {
            PointF pt = points.get(i);
            p[i * 2 + 0] = pt.x;
            p[i * 2 + 1] = pt.y;
        }
        matrix.mapPoints(p);
        setPointsFromFloats(p);
    }

    /**
     * Shrinks the face to fit the screen when its contour box is too large, then moves it from
     * faceCenter toward pt, limited by how far the box overhangs the screen.
     */
    public void fitToBounds(int screenWidth, int screenHeight, PointF pt)
	{
		if (points.size() == 0) return;
		Rect rect1 = getBounds(1, 18);
		Rect rect = new Rect(rect1.left, rect1.top, rect1.left + rect1.right, rect1.top + rect1.bottom);
        float zoomX = 1, zoomY = 1;
		// Example: a width of 1200 on a 1080 screen gives zoomX = 0.9; each axis is scaled only
		// when it is too large.
		if (rect.width() > screenWidth) {
			zoomX = (float) screenWidth / rect.width();
		}
		if (rect.height() > screenHeight) {
			zoomY = (float) screenHeight / rect.height();
		}
		if (zoomX != 1 || zoomY != 1) {
			scaleAll(zoomX, zoomY);
			rect1 = getBounds(1, 18);
			rect.set(rect1.left, rect1.top, rect1.left + rect1.right, rect1.top + rect1.bottom);
		}
		// The offset is the distance from faceCenter to pt, truncated to ints; the box is moved by
		// it to test the edges.
		int disX = (int) (pt.x - faceCenter.x);
		int disY = (int) (pt.y - faceCenter.y);
		rect.offset(disX, disY);
        int deltaX = disX, deltaY = disY;

        // Each overhang past an edge is taken off the offset on that axis.
        if (rect.left < 0) {
            deltaX -= rect.left;
		}
        if (rect.right >= screenWidth) {
            deltaX -= (rect.right - screenWidth);
		}
		if (rect.top < 0) {
            deltaY -= rect.top;
		}
        if (rect.bottom >= screenHeight) {
            deltaY -= (rect.bottom - screenHeight);
        }
		LogUtil.logFormat("checkBound dx/dy [%d/%d]", deltaX, deltaY);
        shiftAll(new PointF(-deltaX, -deltaY));
	}

	/**
	 * Recomputes the two eyeball positions from the current eye points in the upright face frame,
	 * as the FacePoints constructor does, and sets them on the objects that getPoint(74) and
	 * getPoint(75) return.
	 */
	public void updateEyeballs()
	{
		PointF c1, c2;
		Matrix matrix = new Matrix();
		float[] p = toFloatArray(getPoint(36), getPoint(56), getPoint(46), getPoint(62));

		matrix.reset();
		matrix.postRotate((float) -tiltAngle, faceCenter.x, faceCenter.y);
        matrix.mapPoints(p);

		c1 = new PointF();
		c1.x = p[0];
		c1.y = (p[1] + p[3]) / 2f;

		c2 = new PointF();
		c2.x = p[4];
		c2.y = (p[5] + p[7]) / 2f;

		float origin[] = {c1.x, c1.y, c2.x, c2.y};
		matrix.reset();
		matrix.postRotate((float) tiltAngle, faceCenter.x, faceCenter.y);
		matrix.mapPoints(origin);
		c1.set(origin[0], origin[1]);
		c2.set(origin[2], origin[3]);

		PointF eyeball1 = getPoint(74);
		PointF eyeball2 = getPoint(75);

		eyeball1.set(c1);
		eyeball2.set(c2);
	}

	/**
	 * Each radius is 1.1 times a distance between two eye points; a distance of 20 gives 22.
	 */
	public void computeEyeballRadius()
	{
        eyeballRadiusX = (float) (distance(39, 33) * 1.1);
        eyeballRadiusY = (float) (distance(40, 43) * 1.1);
	}

	@Override
	public void scaleAll(float zoomX, float zoomY)
	{
		for (int i = 0; i < points.size(); ++i) {
			// Scaled coordinates are truncated to ints: 101.7 × 1 stays 101.
			points.get(i).x = (int) (points.get(i).x * zoomX);
			points.get(i).y = (int) (points.get(i).y * zoomY);
		}
        eyeballRadiusX *= zoomX;
        eyeballRadiusY *= zoomY;
		// The radii were scaled as well, so updateMetrics keeps them and recomputes only the other
		// metrics.
		updateMetrics();
	}

	/**
	 * Expects "x,y"; a null, empty or single-field string leaves both radii unchanged.
	 */
	public void parseEyeballRadius(String s)
	{
        if (s == null || s.length() == 0) {
            return;
        }
        String tmp[] = s.split("\\,");
        if (tmp.length < 2) {
            return;
        }
        // A field that is not a number makes Float.valueOf throw NumberFormatException, and
        // nothing here catches it.
        eyeballRadiusX = Float.valueOf(tmp[0]);
        eyeballRadiusY = Float.valueOf(tmp[1]);
        LogUtil.logFormat("fromStringEyeballRadius : %f, %f", eyeballRadiusX, eyeballRadiusY);
    }

    /**
     * Sets list entry i, counted from 0, to ref reflected across the vertical line through
     * origin.x: origin.x = 500 and ref.x = 420 give x = 580, with ref's y.
     */
    private void mirrorPoint(int i, PointF origin,  PointF ref)
    {
        float ox = origin.x - (ref.x - origin.x);
        PointF p = points.get(i);
        p.set(ox, ref.y);
    }

    public void mirrorFace(int wd, int hg)
    {
        // Mirrors across the vertical center of a wd-wide image. The copy in pts keeps every read
        // on the unmirrored positions, because the list entries are overwritten in place.
        PointF origin = new PointF(wd / 2f, hg / 2f);
        EditableFacePoints f = this;
        ArrayList<PointF> pts = new ArrayList<>();
        for (int i = 0; i < f.points.size(); ++i) {
            PointF p = new PointF();
            p.set(f.points.get(i));
            pts.add(p);
        }

        // Each entry takes the reflected position of its partner on the other side; points on the
        // midline take their own reflection.
        mirrorPoint(0, origin, pts.get(12));
        mirrorPoint(1, origin, pts.get(11));
        mirrorPoint(2, origin, pts.get(10));
        mirrorPoint(3, origin, pts.get(9));
        mirrorPoint(4, origin, pts.get(8));
        mirrorPoint(5, origin, pts.get(7));
        mirrorPoint(6, origin, pts.get(6));
        mirrorPoint(7, origin, pts.get(5));
        mirrorPoint(8, origin, pts.get(4));
        mirrorPoint(9, origin, pts.get(3));
        mirrorPoint(10, origin, pts.get(2));
        mirrorPoint(11, origin, pts.get(1));
        mirrorPoint(12, origin, pts.get(0));
        mirrorPoint(13, origin, pts.get(17));

        mirrorPoint(14, origin, pts.get(16));
        mirrorPoint(15, origin, pts.get(15));
        mirrorPoint(16, origin, pts.get(14));
        mirrorPoint(17, origin, pts.get(13));

        mirrorPoint(18, origin, pts.get(25));
        mirrorPoint(19, origin, pts.get(26));
        mirrorPoint(20, origin, pts.get(27));
        mirrorPoint(21, origin, pts.get(28));
        mirrorPoint(22, origin, pts.get(29));
        mirrorPoint(23, origin, pts.get(24));
        mirrorPoint(24, origin, pts.get(23));
        mirrorPoint(25, origin, pts.get(18));
        mirrorPoint(26, origin, pts.get(19));
        mirrorPoint(27, origin, pts.get(20));
        mirrorPoint(28, origin, pts.get(21));
        mirrorPoint(29, origin, pts.get(22));

        mirrorPoint(30, origin, pts.get(40));
        mirrorPoint(31, origin, pts.get(41));
        mirrorPoint(32, origin, pts.get(42));
        mirrorPoint(33, origin, pts.get(43));
        mirrorPoint(34, origin, pts.get(44));
        mirrorPoint(35, origin, pts.get(45));
        mirrorPoint(36, origin, pts.get(46));
        mirrorPoint(37, origin, pts.get(47));
        mirrorPoint(38, origin, pts.get(39));
        mirrorPoint(39, origin, pts.get(38));
        mirrorPoint(40, origin, pts.get(30));
        mirrorPoint(41, origin, pts.get(31));
        mirrorPoint(42, origin, pts.get(32));
        mirrorPoint(43, origin, pts.get(33));
        mirrorPoint(44, origin, pts.get(34));
        mirrorPoint(45, origin, pts.get(35));
        mirrorPoint(46, origin, pts.get(36));
        mirrorPoint(47, origin, pts.get(37));

        mirrorPoint(48, origin, pts.get(49));
        mirrorPoint(49, origin, pts.get(48));
        mirrorPoint(50, origin, pts.get(54));
        mirrorPoint(51, origin, pts.get(53));
        mirrorPoint(52, origin, pts.get(52));
        mirrorPoint(53, origin, pts.get(51));
        mirrorPoint(54, origin, pts.get(50));

        mirrorPoint(55, origin, pts.get(61));
        mirrorPoint(56, origin, pts.get(60));
        mirrorPoint(57, origin, pts.get(59));
        mirrorPoint(58, origin, pts.get(58));
        mirrorPoint(59, origin, pts.get(57));
        mirrorPoint(60, origin, pts.get(56));
        mirrorPoint(61, origin, pts.get(55));

        mirrorPoint(62, origin, pts.get(64));
        mirrorPoint(63, origin, pts.get(63));
        mirrorPoint(64, origin, pts.get(62));
        mirrorPoint(65, origin, pts.get(67));
        mirrorPoint(66, origin, pts.get(66));
        mirrorPoint(67, origin, pts.get(65));
        mirrorPoint(68, origin, pts.get(72));
        mirrorPoint(69, origin, pts.get(71));
        mirrorPoint(70, origin, pts.get(70));
        mirrorPoint(71, origin, pts.get(69));
        mirrorPoint(72, origin, pts.get(68));
        mirrorPoint(73, origin, pts.get(74));
        mirrorPoint(74, origin, pts.get(73));

        // Rederives the metrics and reapplies the group adjusters to the mirrored layout.
        updateMetrics();
    }
}
