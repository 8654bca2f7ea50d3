/*
 * A SurfaceView that runs a RenderThread for as long as its surface exists and turns one-finger
 * drags and two-finger pinches into a translate and scale Matrix. The holder callback creates and
 * starts the thread when the surface appears, and stops and joins it when the surface goes away.
 * Each touch move rebuilds currentMatrix from a snapshot taken at gesture start, then calls
 * onTransformChanged. That hook and drawFrame are both empty here and are left for subclasses to
 * override.
 */
package com.cyrolia.facemix.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Surface variant. Able to zoom / pan.
public class BaseSurface extends SurfaceView implements SurfaceHolder.Callback, RenderThread.FrameDrawer {

    protected int surfaceWidth = 0;
    protected int surfaceHeight = 0;
    protected RenderThread renderThread = null;

    String label;

    /**
     * Gesture state: 0 is idle, 1 is a one-finger pan, 2 is a two-finger zoom.
     */
    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldSpacing = 1f;
    /**
     * The matrix the gestures write. savedMatrix holds its value at gesture start, so each move
     * applies the total offset or scale once instead of adding it up per event.
     */
    Matrix currentMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    public BaseSurface(Context context) {
        super(context);
        addSurfaceCallback();
    }

    public BaseSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        addSurfaceCallback();
    }

    public BaseSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addSurfaceCallback();
    }

    private void addSurfaceCallback() {
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Each surface creation builds a fresh RenderThread, with this view as its FrameDrawer,
        // and sets the running flag before start().
        renderThread = new RenderThread(holder, getContext(), this);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // The running flag is cleared before joining. Join is retried whenever it throws, so this
        // method returns only after a join completes normally.
        renderThread.setRunning(false);

        boolean retry = true;
        while(retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void drawFrame(Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                savedMatrix.set(currentMatrix);
                startPoint.set(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger, even one of two in a pinch, returns to idle. The remaining
            // finger does not pan until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldSpacing = spacing(ev);
                // Fingers closer than 10 px do not start a zoom. This also keeps oldSpacing, later
                // used as a divisor, well above zero.
                if (oldSpacing > 10 && touchMode != 2) {
                    savedMatrix.set(currentMatrix);
                    midPoint(midPoint, ev);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Holds currentMatrix's monitor while rewriting it, so code locking the same
                // object never reads a half-built matrix.
                synchronized (currentMatrix) {
                    if (touchMode == 1) {
                        currentMatrix.set(savedMatrix);
                        // Example: down at (100, 200) and a move to (130, 180) give
                        // postTranslate(30, -20) on the saved matrix.
                        currentMatrix.postTranslate(ev.getX() - startPoint.x, ev.getY() - startPoint.y);
                        onTransformChanged();
                    } else if (touchMode == 2) {
                        float newDistance = spacing(ev);
                        // Example: a pinch that started 100 px apart and is now 150 px apart gives
                        // scale 1.5 about the starting midpoint. Spacings of 1 px or less are
                        // skipped.
                        if (newDistance > 1f) {
                            float scale = newDistance / oldSpacing;
                            currentMatrix.set(savedMatrix);
                            currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            onTransformChanged();
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers.
     */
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

    public void onTransformChanged() {
    }
}
