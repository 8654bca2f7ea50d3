/*
 * A plain View that turns touches into a translate, scale and optional rotate Matrix, and calls
 * invalidate after every event. A touch starts in a pending state and becomes a pan only after
 * moving more than 10 px. A second finger starts a zoom measured against the finger spacing and,
 * when rotateEnabled is set, against the change in angle between the two fingers. Each move
 * rebuilds currentMatrix from savedMatrix, so offsets never add up across events. onSizeChanged
 * keeps the last non-zero size in viewWidth and viewHeight.
 */
package com.cyrolia.facemix.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BaseSurfaceView extends View {

    public BaseSurfaceView(Context context) {
        super(context);
    }

    public BaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }

    /**
     * Gesture state: 0 is idle, 10 is touched but not yet dragged, 1 is panning, 2 is zooming.
     */
    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldSpacing = 1f;
    Matrix currentMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    protected boolean rotateEnabled = false;
    protected float startAngle = 0f;

    protected int viewWidth = 0;
    protected int viewHeight = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 10;
                startPoint.set(event.getX(), event.getY());
                savedMatrix.set(currentMatrix);
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldSpacing = spacing(event);
                if (oldSpacing > 10 && touchMode != 2) {
                    savedMatrix.set(currentMatrix);
                    midPoint(midPoint, event);
                    touchMode = 2;
                    // Records the finger-pair angle at pinch start. Later moves rotate by the
                    // difference from this value.
                    startAngle = angle(event, spacing(event));
                } else {
                    // Every other second-finger case drops to idle. That includes fingers under 10
                    // px apart and a further finger added while already zooming.
                    touchMode = 0;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                synchronized (currentMatrix) {
                    if (touchMode == 10) {
                        float distance = distance(startPoint.x, startPoint.y, event.getX(), event.getY());
                        // Re-anchoring startPoint and savedMatrix at the moment the 10 px slop is
                        // passed keeps the image from jumping by that first 10 px.
                        if (distance > 10.0) {
                            touchMode = 1;
                            startPoint.set(event.getX(), event.getY());
                            savedMatrix.set(currentMatrix);
                        }
                    } else if (touchMode == 1) {
                        currentMatrix.set(savedMatrix);
                        currentMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    } else if (touchMode == 2) {
                        float newDistance = spacing(event);
                        if (newDistance > 1f) {
                            float scale = newDistance / oldSpacing;
                            currentMatrix.set(savedMatrix);
                            currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            if (rotateEnabled) {
                                // The rotation is the start angle minus the current angle, applied
                                // about the pinch midpoint after the scale. newDistance above 1
                                // keeps angle from dividing by zero.
                                float rotate = startAngle - angle(event, newDistance);
                                currentMatrix.postRotate(rotate, midPoint.x, midPoint.y);
                            }
                        }
                    }
                }
                break;
        }
        invalidate();
        return true;
    }

    public float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Angle in degrees, from 0 to 360, of the vector from pointer 1 to pointer 0. acos of dx over
     * distance gives 0 to 180. That value is kept when pointer 0 is above pointer 1, and replaced
     * by 360 minus it otherwise. Example: pointer 0 at (0, 0) and pointer 1 at (0, 100) give
     * acos(0) = 90 with -dy = 100, so the result is 90. Swapping the two pointers gives 270.
     */
    public float angle(MotionEvent event, float distance) {
        float dy = event.getY(0) - event.getY(1);
        float angle = (float) Math.acos((event.getX(0) - event.getX(1)) / distance);
        if (-dy > 0.0f) {
            angle = (float) Math.toDegrees(angle);
        } else {
            angle = (float) Math.toDegrees(2 * Math.PI - angle);
        }
        return angle;
    }

    public float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real change to a non-zero size is stored, so a collapse to 0 keeps the previous
        // dimensions.
        if (oldw != w || oldh != h) {
            if (w != 0 && h != 0) {
                viewWidth = w;
                viewHeight = h;
            }
        }
    }
}
