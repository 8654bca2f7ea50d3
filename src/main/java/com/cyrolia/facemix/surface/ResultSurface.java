/*
 * Shows a face-morph preview that switches between drawing modes held in drawStatus: a cached
 * two-mesh overlay, a timed morph animation, a stroke-based mask editor and a color-filtered warp
 * overlay. setDrawStatus picks the mode, onDraw calls drawContent which dispatches on it under the
 * currentMatrix lock, and onTouchEvent collects strokes only in the erase modes under that same
 * lock. Touch points reach bitmap coordinates through inverseMatrix from updateViewTransform,
 * while mesh layers and stroke masks are placed with drawMatrix. Finished animations and strokes
 * are reported through editListener.
 */
package com.cyrolia.facemix.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.core.ProgressListener;
import com.cyrolia.facemix.morph.ColorFilterFactory;
import com.cyrolia.facemix.morph.MorphInfo;

import java.util.ArrayList;
import java.util.List;

//绘制画面,用于触摸编辑预览等
public class ResultSurface extends BaseSurfaceView {
    /**
     * Inverse of currentMatrix, rebuilt in updateViewTransform; mapToSource uses it to turn touch
     * points into bitmap coordinates.
     */
    Matrix inverseMatrix = new Matrix();
    /**
     * Transform for the source layers: sourceBitmap and strokeBitmap are drawn under it, while
     * stroke paths are drawn under its inverse.
     */
    Matrix drawMatrix = new Matrix();

    // Variables for the intermediate surface
    Canvas overlayCanvas = null;//用于以覆盖模式绘制两个mesh
    Bitmap resultBitmap = null;//覆盖模式的两个mesh绘制结果
    /**
     * Marks the overlay for rebuilding; drawOverlayMesh clears it after redrawing, and
     * drawWarpOverlay repaints on every frame while it stays set.
     */
    boolean overlayDirty = false;


    //绘图动画用的
    Paint resultPaint = null;//覆盖点绘制用的画笔
    Paint overlayPaint = null;

    //以下参数仅用于动画为两个编辑状态
    EditableFacePoints sourceShape = null;
    ProgressListener editListener = null;
    public static final int NOT_EDITING = 0;//不在编辑状态
    private static final int OVERLAY_MESH = 2;
    private static final int ERASE_MESH = 3;
    public static final int TRANSFORMING = 1;//正在变形中
    private static final int ERASING = 4;
    private static final int OFFSETING = 5;
    public static final int WARPING = 6;
    /**
     * Current mode; drawContent picks a drawing routine from it, and onTouchEvent takes strokes
     * only in ERASE_MESH, ERASING and OFFSETING.
     */
    int drawStatus = NOT_EDITING;
    /**
     * Start time in milliseconds of the TRANSFORMING animation, set by setDrawStatus.
     */
    long animStartTime = 0;

    // Used for drawing animation
    float animProgress = 0.0f;

    /**
     * When true, drawOverlayMesh paints only endMesh and leaves out the startMesh layer.
     */
    boolean skipSecondMesh = false;


    /**
     * Fraction of one eighth of the view width used as the erase radius; see getEraseWidth.
     */
    float eraseRatio = 0.5f;

    /**
     * Opacity from 0 to 1 for the OFFSETING circle and for strokePaint in that mode; 0.8 gives
     * alpha (int)(255 * 0.8) = 204.
     */
    float eraseAlpha = 0.8f;

    Bitmap sourceBitmap = null;

    // Variables for stroke
    Paint strokePaint = null;
    Paint bitmapPaint = null;
    Paint circlePaint = null;

    Canvas strokeCanvas = null;
    Bitmap strokeBitmap = null;

    Canvas maskCanvas = null;//surf层mask绘制场所?

    /**
     * Finished strokes in bitmap coordinates; flushStrokes bakes all but the two newest into
     * strokeCanvas.
     */
    List<Path> strokePaths = new ArrayList<Path>();
    Path currentPath = new Path();
    boolean drawing = false;

    /**
     * Last touch point in view coordinates, used to place the cursor circle.
     */
    PointF lastTouch = new PointF();

    private MaskFilter eraseMaskFilter;

    /**
     * Read by getCurrentColorFilter, where a hue, saturation or contrast value of 50 maps to 0;
     * brightness is passed unchanged.
     */
    int hueSlider = 50;
    int saturationSlider = 50;
    int brightnessSlider = 0;
    int contrastSlider = 50;

    private MorphInfo startMesh = null;
    public MorphInfo endMesh = null;


    public ResultSurface(Context context) {
        super(context);
    }

    public ResultSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fits resultBitmap into the view by centering it and then scaling it uniformly about the view
     * center by the smaller axis ratio; a 1080x1920 view with a 2160x1920 bitmap gives minScale
     * min(0.5, 1.0) = 0.5. Nothing happens until the view has a size and resultBitmap exists, and
     * savedMatrix is reset to the fitted transform.
     */
    private void updateViewTransform() {
        if (viewWidth == 0 || viewHeight == 0 || resultBitmap == null) {
            return;
        }

        currentMatrix.reset();
        currentMatrix.postTranslate(viewWidth / 2 - resultBitmap.getWidth() / 2,
                viewHeight / 2 - resultBitmap.getHeight() / 2);
        float minScale = Math.min((float) viewWidth / resultBitmap.getWidth(),
                (float) viewHeight / resultBitmap.getHeight());
        currentMatrix.postScale(minScale, minScale, viewWidth / 2, viewHeight / 2);
        currentMatrix.invert(inverseMatrix);

        savedMatrix.set(currentMatrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    /**
     * Holds the currentMatrix lock that onTouchEvent also takes while editing strokes, so the
     * stroke list and view transform do not change mid-frame. The canvas is cleared under
     * currentMatrix before drawStatus selects a routine.
     */
    private void drawContent(Canvas canvas) {
        synchronized (currentMatrix) {
            canvas.save();
            canvas.concat(currentMatrix);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            switch (drawStatus) {
                case TRANSFORMING:
                    drawAnimatedMorph(canvas);
                    break;
                case ERASE_MESH:
                case ERASING:
                case OFFSETING:
                    drawMaskedResult(canvas);
                    break;
                case WARPING:
                    drawWarpOverlay(canvas);
                    break;
                case NOT_EDITING:
                case OVERLAY_MESH:
                default:
                    // The overlay is rebuilt only when marked dirty; otherwise the cached
                    // resultBitmap is shown as is.
                    if (overlayDirty) {
                        drawOverlayMesh();
                    }
                    if (resultBitmap != null && !resultBitmap.isRecycled()) {
                        canvas.drawBitmap(resultBitmap, 0, 0, null);
                    }
                    break;
            }
            canvas.restore();
        }
    }

    //回落层
    private void flushStrokes() {
        // Bakes every stroke except the two newest into strokeCanvas under the inverse of
        // drawMatrix, removing them oldest first: with 5 paths, 3 are drawn and 2 remain. A list
        // of two or fewer paths is left untouched.
        int flushCount = strokePaths.size() - 2;
        if (flushCount > 0) {
            strokeCanvas.save();
            Matrix invMatrix = new Matrix();
            drawMatrix.invert(invMatrix);
            strokeCanvas.concat(invMatrix);
            for (int i = 0; i < flushCount; i++) {
                Path path = strokePaths.remove(0);
                strokeCanvas.drawPath(path, strokePaint);
            }
            strokeCanvas.restore();
        }
    }

    /**
     * Draws resultBitmap, then rebuilds the mask layer on each frame: it clears maskCanvas, draws
     * sourceBitmap, draws every pending stroke plus the live one under the inverse of drawMatrix,
     * and shows strokeBitmap under drawMatrix with bitmapPaint. The erase circle is added in
     * ERASING and OFFSETING, and the cursor while a finger is down.
     */
    private void drawMaskedResult(Canvas canvas) {
        //上下两层都绘制
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            canvas.drawBitmap(resultBitmap, 0, 0, null);
        }
        // The mask layer is drawn only when both sourceBitmap and strokeBitmap are live.
        if (sourceBitmap != null && !sourceBitmap.isRecycled() && strokeBitmap != null && !strokeBitmap.isRecycled()) {
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            maskCanvas.drawBitmap(sourceBitmap, 0, 0, null);
            maskCanvas.save();
            Matrix invMatrix = new Matrix();
            drawMatrix.invert(invMatrix);
            maskCanvas.concat(invMatrix);
            for (int i = 0; i < strokePaths.size(); i++) {
                maskCanvas.drawPath(strokePaths.get(i), strokePaint);
            }
            if (drawing) {
                maskCanvas.drawPath(currentPath, strokePaint);
            }
            maskCanvas.restore();
            canvas.save();
            canvas.concat(drawMatrix);
            canvas.drawBitmap(strokeBitmap, 0, 0, bitmapPaint);
            canvas.restore();
        }
        if (drawStatus == OFFSETING || drawStatus == ERASING) {
            drawEraseCircle(canvas);
        }
        if (drawing) {
            drawCursor(canvas);
        }
    }

    /**
     * Maps the view-space touch back through the inverse of the canvas's current matrix, so the
     * circle lands under the finger even though the canvas is transformed.
     */
    private void drawCursor(Canvas canvas) {
        Matrix canvasMatrix = canvas.getMatrix();
        Matrix inverseMatrix = new Matrix();
        canvasMatrix.invert(inverseMatrix);

        float[] pts = {lastTouch.x, lastTouch.y};
        inverseMatrix.mapPoints(pts);
        canvas.drawCircle(pts[0], pts[1], getEraseWidth(), circlePaint);
    }

    /**
     * While overlayDirty is set, endMesh is warped toward startMesh by startMesh.scale and
     * sourceBitmap is drawn over it under drawMatrix, tinted by the slider color filter;
     * resultBitmap is then shown.
     */
    private void drawWarpOverlay(Canvas canvas) {
        if (overlayDirty) {
            overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            float[] targetCmpVerts = endMesh.computeOffsetVertices(startMesh, sourceShape, drawMatrix, startMesh.scale);
            overlayCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, targetCmpVerts.length, targetCmpVerts, 0,
                    endMesh.vertices, 0, null, 0, null, 0, 0, resultPaint);
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                bitmapPaint.setColorFilter(null);
                bitmapPaint.setColorFilter(getCurrentColorFilter());
                overlayCanvas.save();
                overlayCanvas.concat(drawMatrix);
                overlayCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
                overlayCanvas.restore();
            }
        }
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            canvas.drawBitmap(resultBitmap, 0, 0, null);
        }
    }

    /**
     * Maps slider values to filter ranges: contrast and saturation go from 0..100 to -100..100 and
     * hue to -180..180, so hue 75 gives (int)(270 - 180) = 90.
     */
    private ColorFilter getCurrentColorFilter() {
        return ColorFilterFactory.create(brightnessSlider, contrastSlider * 2 - 100,
                saturationSlider * 2 - 100, (int) (hueSlider * 3.6f - 180.0f));
    }


    /**
     * Draws a circle at the view center mapped into canvas coordinates. In OFFSETING a white
     * filled circle with eraseMaskFilter and eraseAlpha is drawn, and strokePaint takes the same
     * alpha; in ERASING the stroke width becomes the circle diameter, so strokes match the circle.
     * In every case a second circle is then drawn at the same spot with the circlePaint field.
     */
    private void drawEraseCircle(Canvas canvas) {
        //擦除模式下画圈圈
        Matrix canvasMatrix = canvas.getMatrix();
        Matrix inverseMatrix = new Matrix();
        canvasMatrix.invert(inverseMatrix);
        //画布的中点
        float[] pts = {viewWidth / 2f, viewHeight / 2f};
        inverseMatrix.mapPoints(pts);
        switch (drawStatus) {
            case OFFSETING:
                Paint circlePaint = new Paint();
                circlePaint.setColor(Color.WHITE);
                circlePaint.setStyle(Paint.Style.FILL);
                circlePaint.setAlpha((int) (255 * eraseAlpha));
                circlePaint.setMaskFilter(eraseMaskFilter);
                strokePaint.setAlpha((int) (255 * eraseAlpha));
                canvas.drawCircle(pts[0], pts[1], getEraseWidth(), circlePaint);
                break;
            case ERASING:
                strokePaint.setStrokeWidth(getEraseWidth() * 2);
                break;
        }
        canvas.drawCircle(pts[0], pts[1], getEraseWidth(), circlePaint);
    }

    /**
     * Bakes the two-mesh blend into overlayCanvas at startMesh.scale: endMesh offset toward
     * startMesh, then startMesh rotated by 1 - scale under drawMatrix with overlayPaint. Alpha is
     * 255 * scale capped at 254, so scale 0.5 gives 127 and scale 1.0 gives 254. If overlayCanvas
     * or startMesh is missing it returns early and overlayDirty stays set.
     */
    private void drawOverlayMesh() {
        if (overlayCanvas == null || startMesh == null) {
            return;
        }
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int alpha = (int) (255 * startMesh.scale);
        if (alpha >= 255) {
            alpha = 254;
        }
        overlayPaint.setAlpha(alpha);
        float[] targetCmpVerts = endMesh.computeOffsetVertices(startMesh, sourceShape, drawMatrix, startMesh.scale);
        float[] sourceCmpVerts = startMesh.computeRotatedVertices(sourceShape, drawMatrix, 1 - startMesh.scale);
        //绘制endMesh的
        overlayCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, targetCmpVerts.length, targetCmpVerts, 0,
                endMesh.vertices, 0, null, 0, null, 0, 0, resultPaint);
        //画startMesh的
        if (skipSecondMesh == false) {
            overlayCanvas.save();
            overlayCanvas.concat(drawMatrix);
            overlayCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, sourceCmpVerts.length, sourceCmpVerts, 0,
                    startMesh.vertices, 0, null, 0, null, 0, 0, overlayPaint);
            overlayCanvas.restore();
        }
        overlayDirty = false;
    }

    private void drawAnimatedMorph(Canvas canvas) {
        boolean finished = false;
        if (null == resultPaint) {
            return;
        }
        // Progress rises linearly to startMesh.scale over 600 ms whatever the scale: with scale
        // 0.8 and 300 ms elapsed it is 0.4, and overlayPaint alpha is (int)(255 * 0.4) = 102. A
        // scale of 0 finishes on the first frame.
        animProgress = (float) ((System.currentTimeMillis() - animStartTime) * startMesh.scale / 600.0);

        if (animProgress >= startMesh.scale) {
            animProgress = startMesh.scale;
            finished = true;
        }
        int alpha = (int) (255 * animProgress);
        if (alpha > 255) {
            alpha = 255;
        }
        overlayPaint.setAlpha(alpha);
        float[] targetCmpVerts = endMesh.computeOffsetVertices(startMesh, sourceShape, drawMatrix, animProgress);
        float[] sourceCmpVerts = startMesh.computeRotatedVertices(sourceShape, drawMatrix, 1 - animProgress);

        // The final frame is drawn once into overlayCanvas; OVERLAY_MESH then ends the animation,
        // and onMorphFinished is called.
        if (finished) {
            overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            overlayCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, targetCmpVerts.length, targetCmpVerts, 0,
                    endMesh.vertices, 0, null, 0, null, 0, 0, resultPaint);
            overlayCanvas.save();
            overlayCanvas.concat(drawMatrix);
            overlayCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, sourceCmpVerts.length, sourceCmpVerts, 0,
                    startMesh.vertices, 0, null, 0, null, 0, 0, overlayPaint);
            overlayCanvas.restore();

            canvas.drawBitmap(resultBitmap, 0, 0, null);
            // After the switch to OVERLAY_MESH, later frames use the default branch and show
            // resultBitmap instead of running the animation again.
            setDrawStatus(OVERLAY_MESH);
            if(editListener != null){
                editListener.onMorphFinished();
            }
        } else {
            // Intermediate frames draw straight onto the view canvas and leave overlayCanvas
            // untouched.
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, targetCmpVerts.length, targetCmpVerts, 0,
                    endMesh.vertices, 0, null, 0, null, 0, 0, resultPaint);
            canvas.save();
            canvas.concat(drawMatrix);
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, sourceCmpVerts.length, sourceCmpVerts, 0,
                    startMesh.vertices, 0, null, 0, null, 0, 0, overlayPaint);
            canvas.restore();

        }
    }


    //更改当前的状态
    public void setDrawStatus(int nextStatus) {
        // Only TRANSFORMING restarts the animation clock and progress; every other status keeps
        // animStartTime as it is.
        if (nextStatus != WARPING && TRANSFORMING == nextStatus) {
            this.animStartTime = System.currentTimeMillis();
            this.animProgress = 0.0f;
        }
        this.drawStatus = nextStatus;
    }

    //处理触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside the three stroke modes, touches go to the base view; inside them, strokes are
        // built under the same lock drawContent holds.
        if (drawStatus != ERASE_MESH && drawStatus != OFFSETING && drawStatus != ERASING) {
            return super.onTouchEvent(event);
        } else {
            synchronized (currentMatrix) {
                return handleStroke(event);
            }
        }
    }

    /**
     * Converts view coordinates to bitmap coordinates through inverseMatrix, which is only filled
     * in once updateViewTransform has run.
     */
    private PointF mapToSource(float x, float y) {
        float[] pts = {x, y};
        inverseMatrix.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }

    private boolean handleStroke(MotionEvent event) {
        // A touch in ERASING or OFFSETING switches the mode to ERASE_MESH and reports onProgress;
        // touches already in ERASE_MESH skip this.
        if (drawStatus != ERASE_MESH) {
            if (editListener != null) {
                editListener.onProgress();
            }
            setDrawStatus(ERASE_MESH);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                currentPath.reset();
                PointF pos = mapToSource(event.getX(), event.getY());
                currentPath.moveTo(pos.x, pos.y);
                drawing = true;
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    pos = mapToSource(event.getX(), event.getY());
                    currentPath.lineTo(pos.x, pos.y);
                    lastTouch.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                lastTouch.set(event.getX(), event.getY());
                if (!currentPath.isEmpty()) {
                    // A copy is stored because currentPath is reset and reused for the next
                    // stroke; onFinish fires only for non-empty strokes.
                    strokePaths.add(new Path(currentPath));
                    flushStrokes();
                    if (editListener != null) {
                        editListener.onFinish();
                    }
                }
                currentPath.reset();
                drawing = false;
                break;

            // A second finger cancels the stroke in progress without saving it.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                currentPath.reset();
                drawing = false;
                break;
        }

        return true;
    }

    /**
     * Erase radius in view pixels: a view 1080 wide with eraseRatio 0.5 gives 1080 / 8 * 0.5 =
     * 67.5.
     */
    private float getEraseWidth() {
        return viewWidth / 8.0f * eraseRatio;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //尺寸发生变化时更新当前的变换
        if (oldw != w || oldh != h) {
            if (w != 0 && h != 0) {
                updateViewTransform();
            }
        }
    }


}
