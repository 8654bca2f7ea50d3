/*
 * Abstract base for an image layer drawn by a host View. It combines a bitmap, a transform Matrix
 * owned by the caller, a one-shot animation timer, a 250 ms matrix tween, and morph inputs set
 * through setMorphInfo. onTouch and tweenMatrix write straight into the matrix reference passed to
 * the constructor, so the caller sees every pan, zoom and tween. updateAnimation and tweenMatrix
 * each advance their animation by the wall clock on every call. Subclasses supply drawing,
 * progress handling, finishing and state restore.
 */
package com.cyrolia.facemix.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.base.util.LogUtil;
import com.cyrolia.facemix.morph.ColorFilterFactory;
import com.cyrolia.facemix.core.FaceParams;
import com.cyrolia.facemix.core.ProgressListener;
import com.cyrolia.facemix.morph.MatrixAnimation;
import com.cyrolia.facemix.morph.MorphInfo;

abstract public class ImageLayer {

    ProgressListener progressListener = null;

    EditableFacePoints source = null;
    FaceParams colorParams = null;
    boolean hideOriginal = false;

    protected int blendMode = 1;

    View view = null;
    /**
     * Same states as the view classes, except that zoom is 4: 0 is idle, 10 is touched, 1 is
     * panning, 4 is zooming.
     */
    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldSpacing = 1f;

    /**
     * Shared with the creator, not copied. onTouch also uses it as its lock.
     */
    Matrix matrix = null;
    /**
     * Holds the gesture-start snapshot for onTouch, and also the start value that tweenMatrix
     * interpolates from.
     */
    Matrix savedMatrix = new Matrix();

    protected AnimationTimer timer = new AnimationTimer();
    MatrixAnimation matrixTween = new MatrixAnimation();

    int progress = 0;
    int offset = 0;

    Bitmap bitmap = null;
    Bitmap overlayBitmap = null;

    MorphInfo sourceMesh = null;
    MorphInfo targetMesh = null;
    Matrix meshMatrix = null;
    Paint sourcePaint = null;
    Paint targetPaint = null;

    /**
     * Wall-clock timer for one animation run. running false with startTime 0 is the idle state.
     */
    public static class AnimationTimer {

        public long startTime = 0;
        public long duration = 400;
        public boolean running = false;

        public void start(long dur) {
            startTime = System.currentTimeMillis();
            running = true;
            duration = dur;
        }

        /**
         * Returns true only on the first call after duration has passed, because it stops the
         * timer at that point. Later calls return false until start is called again.
         */
        public boolean tryFinish() {
            if (running) {
                long now = System.currentTimeMillis();
                if (now - startTime > duration) {
                    stop();
                    return true;
                }
                return false;
            }
            return false;
        }

        public void stop() {
            running = false;
            startTime = 0;
        }

        public double getFraction() {

            if (!running) {
                return 1.0;
            }

            long now = System.currentTimeMillis();
            // Example: duration 400 with 100 ms elapsed gives 0.25. A zero duration with time
            // elapsed gives infinity, which is clamped to 1.0. A clock that went backwards gives a
            // negative value, which is clamped to 0.0.
            double fraction = (double) (now - startTime) / (double) duration;
            // also clamps NaN to 1.0
            if (!(fraction <= 1.0)) {
                fraction = 1.0;
            }
            if (fraction < 0.0) {
                fraction = 0.0;
            }

            return fraction;
        }
    }

    public void startTimer(long dur) {

        timer.start(dur);
    }

    /**
     * Fires onAnimationEnd on the call that finds the timer expired. Nothing happens while the
     * timer is idle.
     */
    public void updateAnimation() {

        if (timer.tryFinish()) {
            onAnimationEnd();
        }
    }

    public void onAnimationEnd() {
    }

    public double getAnimationFraction() {

        return timer.getFraction();
    }

    public boolean isAnimating() {
        return timer.running;
    }

    public boolean isMatrixTweening() {
        // A non-zero startTime on the tween is taken to mean a tween is in progress.
        return (matrixTween != null && matrixTween.startTime != 0);
    }

    public void tweenMatrix() {

        long now = System.currentTimeMillis();
        long diff = now - matrixTween.startTime;
        // After 250 ms the matrix snaps to the tween's target and the tween is reset, which ends
        // isMatrixTweening.
        if (diff > 250) {
            matrix.set(matrixTween.matrix);
            matrixTween.reset();
            return;
        }

        // Interpolates linearly from savedMatrix toward the target over 250 ms, on the translate
        // and scale entries only. Skew and perspective entries keep their savedMatrix values.
        // Example: translate x going from 0 to 100 with 125 ms elapsed gives 0 + 100 * 125 / 250 =
        // 50.
        float[] mat = new float[9];
        float[] dst = new float[9];
        savedMatrix.getValues(mat);
        matrixTween.matrix.getValues(dst);
        mat[Matrix.MTRANS_X] += (dst[Matrix.MTRANS_X] - mat[Matrix.MTRANS_X]) * diff / 250; // translate x
        mat[Matrix.MTRANS_Y] += (dst[Matrix.MTRANS_Y] - mat[Matrix.MTRANS_Y]) * diff / 250; // translate y
        mat[Matrix.MSCALE_X] += (dst[Matrix.MSCALE_X] - mat[Matrix.MSCALE_X]) * diff / 250; // scale x
        mat[Matrix.MSCALE_Y] += (dst[Matrix.MSCALE_Y] - mat[Matrix.MSCALE_Y]) * diff / 250; // scale y
        matrix.setValues(mat);
    }

    public int getProgress() {
        return progress;
    }

    public abstract void release();

    public abstract void setProgress(int progress);

    public abstract void drawFrame(Canvas canvas);

    public abstract void drawMorph();

    public abstract void onFinish();

    public abstract void restoreState();

    public ImageLayer(View view, Matrix matrix, Bitmap bitmap, ProgressListener progressListener) {
        this.matrix = matrix;
        this.view = view;
        this.bitmap = bitmap;
        this.progressListener = progressListener;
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

    public float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0));
    }

    /**
     * Accepts null and already recycled bitmaps, so release code can call it unconditionally.
     */
    protected static void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Stores references only. MorphLayer's drawing reads these fields without null checks, so this
     * must run before any progress change there.
     */
    public void setMorphInfo(MorphInfo sourceMesh, MorphInfo targetMesh, Matrix meshMatrix, Paint sourcePaint, Paint targetPaint, EditableFacePoints source, boolean hideOriginal, FaceParams colorParams) {
        this.sourceMesh = sourceMesh;
        this.targetMesh = targetMesh;
        this.meshMatrix = meshMatrix;
        this.sourcePaint = sourcePaint;
        this.targetPaint = targetPaint;
        this.source = source;
        this.hideOriginal = hideOriginal;
        this.colorParams = colorParams;

        LogUtil.log("setMorphInfo : " + this.sourceMesh + ", " + this.targetMesh + ", " + this.sourcePaint + ", " + this.targetPaint + ", ");
    }

    public void setHideOriginal(boolean hideOriginal) {
        this.hideOriginal = hideOriginal;
    }

    public ColorFilter createColorFilter() {
        // With no colour parameters no filter is built, and the caller gets null.
        if (colorParams == null) {
            return null;
        }

        // Each value is shifted so the middle of its input maps to 0. Examples: strength 75 gives
        // 50, colorRatio 50 gives 0, and faceRatio 50 gives 50 * 3.6 - 180 = 0. offsetX passes
        // through unchanged.
        int b = (colorParams.strength * 2) - 100;
        int c = (colorParams.offsetX);
        int s = (colorParams.colorRatio * 2) - 100;
        int h = (int) (colorParams.faceRatio * 3.6f - 180);

        return ColorFilterFactory.create(b, c, s, h);
    }

    public boolean onTouch(MotionEvent event) {

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 10;
                startPoint.set(event.getX(), event.getY());
                savedMatrix.set(matrix);
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldSpacing = spacing(event);
                // Only a second finger at least 10 px from the first starts a zoom. Otherwise the
                // gesture is cancelled to idle.
                if (oldSpacing > 10 && touchMode != 4) {
                    savedMatrix.set(matrix);
                    midPoint(midPoint, event);
                    touchMode = 4;
                } else {
                    touchMode = 0;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                synchronized (matrix) {
                    if (touchMode == 10) {
                        float distance = distance(startPoint.x, startPoint.y, event.getX(), event.getY());
                        // Uses the same 10 px slop as BaseSurfaceView: the pan starts from the
                        // current position, so the first 10 px cause no jump.
                        if (distance > 10.0) {
                            touchMode = 1;
                            startPoint.set(event.getX(), event.getY());
                            savedMatrix.set(matrix);
                        }
                    } else if (touchMode == 1) {
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    } else if (touchMode == 4) {
                        float newDistance = spacing(event);
                        if (newDistance > 1f) {
                            // Example: fingers 80 px apart at the start and 120 px apart now give
                            // a 1.5 scale about the starting midpoint, applied to the saved
                            // matrix.
                            float scale = newDistance / oldSpacing;
                            matrix.set(savedMatrix);
                            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                    }
                }
                break;
        }
        // Every event is reported as consumed. Unlike BaseSurfaceView, no redraw is requested
        // here.
        return true;
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
    }

    public void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    /**
     * The overlay is shown only when one is set and blendMode is 2. The default mode 1 shows the
     * base bitmap.
     */
    public Bitmap getDisplayBitmap() {
        if (overlayBitmap == null) {
            return bitmap;
        } else if (blendMode == 2) {
            return overlayBitmap;
        }
        return bitmap;
    }
}
