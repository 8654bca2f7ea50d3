/*
 * Image view that lets the user pan with one finger and pinch-zoom with two, then settles the
 * image when a finger lifts. setImageBitmap records the bitmap size and calls centerInitialImage,
 * which centres the image, fits its width and stores the starting matrix and the minimum scale.
 * onTouchEvent builds every move from savedMatrix, captured at the start of a gesture, into
 * currentMatrix and applies it. On release, fixImagePosition returns to the starting matrix below
 * the minimum scale, caps the zoom at three times it, or pulls stray edges back into the view.
 */
package com.cyrolia.facemix.base.baseUi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyrolia.facemix.base.util.LogUtil;

@SuppressLint("WrongConstant")
public class HamImageView extends AppCompatImageView {

    /**
     * currentMatrix is what is shown and savedMatrix is its snapshot at the start of a gesture, so
     * each move is applied to the snapshot instead of being stacked on the previous move.
     */
    Matrix currentMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    int touchMode = 0;
    private final static int DRAG = 1;
    private final static int ZOOM = 2;

    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float startDistance = 1f;

    private int imageWidth = 0;
    private int imageHeight = 0;
    private Matrix initialMatrix = new Matrix();
    /**
     * Stays 1 until a non-empty bitmap is set and centred.
     */
    private float minScale = 1f;

    public HamImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public HamImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public HamImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
        switch (eventAction) {

            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(currentMatrix);
                startPoint.set(event.getX(), event.getY()); // record first touch place
                LogUtil.debug("mode=DRAG");
                touchMode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = spacing(event); // aflam distanta dintre degete, determ daca scalam

                LogUtil.debug("oldDist=" + startDistance);

                // A second finger closer than 10 pixels to the first does not start a zoom, and a
                // further finger during a zoom keeps the original snapshot and midpoint.
                if (startDistance > 10 && touchMode != ZOOM) {
                    savedMatrix.set(currentMatrix);
                    calculateMidPoint(midPoint, event);

                    touchMode = ZOOM;
                    LogUtil.debug("mode=ZOOM");
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    currentMatrix.set(savedMatrix);
                    currentMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y); // aici modifici doar pozitia
                    setImageMatrix(currentMatrix);
                } else if (touchMode == ZOOM) {
                    float newDist = spacing(event);
                    // Spacings of 1 pixel or less are skipped so the image does not collapse when
                    // the fingers meet; with a start distance of 200 and a new distance of 300 the
                    // scale is 1.5 about the midpoint.
                    if (newDist > 1f) {
                        currentMatrix.set(savedMatrix);
                        float scale = (newDist / startDistance);
                        currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y); // aici modifici scala
                        setImageMatrix(currentMatrix);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:

            // Lifting any finger, last or not, ends the gesture and settles the image, so the
            // remaining finger cannot drag until a new first touch arrives.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                LogUtil.debug("mode=NONE");
                fixImagePosition();
                break;
        }
        return true;
    }

    /**
     * Only the X scale is compared with the bounds. With minScale 2, a scale of 1.8 restores the
     * starting matrix, 7 is cut to 6, and 4 keeps its scale and only has its translation adjusted.
     */
    private void fixImagePosition() {
        Matrix m = getImageMatrix();
        float[] vals = new float[9];

        m.getValues(vals);

        float x = vals[Matrix.MTRANS_X];
        float y = vals[Matrix.MTRANS_Y];

        float width = imageWidth * vals[Matrix.MSCALE_X];
        float height = imageHeight * vals[Matrix.MSCALE_Y];

        if (vals[Matrix.MSCALE_X] <= minScale) {
            m.set(initialMatrix);
        } else if (vals[Matrix.MSCALE_X] > minScale * 3f) {
            float[] origVals = new float[9];
            savedMatrix.getValues(origVals);
            // px and py are the offset of the image centre from the view centre at the start of
            // the gesture; below they are multiplied by the cap over that old scale, so the part
            // of the image that was centred keeps its place relative to the view centre at the
            // capped scale.
            float px = (origVals[Matrix.MTRANS_X] + imageWidth * origVals[Matrix.MSCALE_X] / 2f - getWidth() / 2);
            float py = (origVals[Matrix.MTRANS_Y] + imageHeight * origVals[Matrix.MSCALE_X] / 2f - getHeight() / 2);

            float xPos = px * minScale * 3f / origVals[Matrix.MSCALE_X] + (getWidth() / 2) - (imageWidth * minScale * 3f / 2f);
            float yPos = py * minScale * 3f / origVals[Matrix.MSCALE_X] + (getHeight() / 2) - (imageHeight * minScale * 3f / 2f);

            vals[Matrix.MSCALE_Y] = minScale * 3f;
            vals[Matrix.MSCALE_X] = minScale * 3f;
            vals[Matrix.MTRANS_X] = xPos;
            vals[Matrix.MTRANS_Y] = yPos;

            m.setValues(vals);

        } else {
            // When the left edge is inside the view and the right edge overhangs, the image is
            // pinned to the left; when the right edge is inside and the left overhangs, it is
            // pinned to the right. With a 1000-pixel view, a scaled width of 1200 and x = -300,
            // the right edge is at 900, so x becomes -200.
            if (x > 0 && x + width > getWidth()) {
                vals[Matrix.MTRANS_X] = 0f;
            }
            if (x < 0 && (x + width) < getWidth()) {
                vals[Matrix.MTRANS_X] = getWidth() - width;
            }

            // Vertical snapping also checks whether the image is taller than the view: a taller
            // image that has risen too far gets its bottom aligned to the view bottom, a shorter
            // one goes to the top, and the y > 0 case does the reverse.
            if (y < 0 && (y + height) < getHeight()) {
                if (height > getHeight()) {
                    vals[Matrix.MTRANS_Y] = getHeight() - height;
                } else {
                    vals[Matrix.MTRANS_Y] = 0f;
                }
            }
            if (y > 0 && (y + height) > getHeight()) {
                if (height < getHeight()) {
                    vals[Matrix.MTRANS_Y] = getHeight() - height;
                } else {
                    vals[Matrix.MTRANS_Y] = 0f;
                }
            }
            m.setValues(vals);
        }

        // currentMatrix is synced so the next gesture starts from the settled position.
        currentMatrix.set(m);
        setImageMatrix(m);
        invalidate();
    }

    /**
     * Straight-line distance between the first two pointers; it is only called while a second
     * finger is down.
     */
    private float spacing(MotionEvent e1) {
        float x1 = e1.getX(0) - e1.getX(1);
        float y1 = e1.getY(0) - e1.getY(1);

        return (float) Math.sqrt(x1 * x1 + y1 * y1);
    }

    private void calculateMidPoint(PointF midPoint, MotionEvent e1) {

        float x = e1.getX(0) + e1.getX(1);
        float y = e1.getY(0) + e1.getY(1);

        midPoint.set(x / 2, y / 2);

        LogUtil.debug("midPoint : " + midPoint.x + ", " + midPoint.y);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        if (null == bm) {
            imageWidth = 0;
            imageHeight = 0;
        } else {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();

            centerInitialImage();
        }

        super.setImageBitmap(bm);
    }

    /**
     * Moves the image centre onto the view centre, then scales about that point so the width
     * matches the view, using the display size while the view is not yet laid out. A 500x400
     * bitmap with an identity matrix in a 1000x1500 view has its centre (250, 200) moved to (500,
     * 750), is scaled by 2 about it, and minScale becomes 2.
     */
    private void centerInitialImage() {
        if (imageHeight != 0 && imageWidth != 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int screenWidth = getWidth();
            int screenHeight = getHeight();

            if (getWidth() == 0 || getHeight() == 0) {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }

            LogUtil.debug("initial_image_position : " + getWidth() + ", " + getHeight());

            Matrix m = getImageMatrix();
            float[] vals = new float[9];
            m.getValues(vals);
            float scaledWidth = imageWidth * vals[Matrix.MSCALE_X];
            float x = (vals[Matrix.MTRANS_X] + scaledWidth / 2f);
            float y = (vals[Matrix.MTRANS_Y] + imageHeight * vals[Matrix.MSCALE_Y] / 2f);

            Point p1 = new Point();
            p1.x = (int) x;
            p1.y = (int) y;

            Point p2 = new Point();
            p2.x = screenWidth / 2;
            p2.y = screenHeight / 2;

            m.postTranslate(p2.x - p1.x, p2.y - p1.y);

            // fit the image width to the view width
            if (scaledWidth != screenWidth) {
                // The factor that makes the width fit; minScale is then set below to the
                // absolute scale, the floor (three times it the cap) in fixImagePosition.
                minScale = screenWidth / scaledWidth;
                m.postScale(minScale, minScale, p2.x, p2.y);
            }
            minScale = screenWidth / (float) imageWidth;

            // All three matrices start from the fitted matrix, so the first gesture and every
            // reset in fixImagePosition begin from this position.
            currentMatrix.set(m);
            savedMatrix.set(m);
            initialMatrix.set(m);

            setImageMatrix(currentMatrix);
        }
    }


}
