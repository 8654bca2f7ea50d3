/*
 * Holds a base face image and an optional target face, computes the transform that lays the target
 * over the base, and hands drawing and touch handling to one swappable renderer picked by a mode
 * number. Call setMorphBase first: it copies the base pixels, creates the blank sourceBitmap that
 * renderers draw into, and fits currentMatrix to the view. setTargetMorphInfo then builds
 * targetMatrix and the two shader paints, and setCurrentDM passes all of these into a new
 * renderer. Most changes to shared state, and onDraw, lock on currentMatrix. The export methods
 * render offscreen bitmaps and pass them to AppConfig.hamProcessor.
 */
package com.cyrolia.facemix.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyrolia.facemix.R;
import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.base.util.LogUtil;
import com.cyrolia.facemix.core.ProgressListener;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.FaceParams;
import com.cyrolia.facemix.morph.MorphInfo;

import java.util.ArrayList;
import java.util.List;

public class ResultSurfaceView extends BaseSurfaceView {
    /**
     * Null until setMorphBase. Its own bitmap is recycled there, so baseBitmap is the copy that is
     * actually used.
     */
    public MorphInfo baseMorph = null;
    /**
     * inverseMatrix is refreshed as the inverse of currentMatrix, mapping view coordinates back to
     * image coordinates. targetMatrix maps target mesh coordinates into base image coordinates.
     */
    Matrix inverseMatrix = new Matrix(), targetMatrix = new Matrix();
    Paint basePaint = null, targetPaint = null;
    /**
     * sourceBitmap is handed to every renderer, and commitMorph copies it back into baseBitmap.
     * secondaryBitmap is either a snapshot of sourceBitmap (mode 9) or a collage (buildCollage).
     */
    Bitmap sourceBitmap = null, secondaryBitmap = null;
    Bitmap baseBitmap = null;
    EditableFacePoints baseShape = null;
    ProgressListener finishCallback = null;
    /**
     * The current mode. setCurrentDM rebuilds the renderer only when it is asked for a different
     * value.
     */
    int drawStatus = 0;
    long drawStatusTime = 0;
    boolean onlyShape = false;
    List<Path> paths = new ArrayList<Path>();
    ImageLayer renderer = null;
    FaceParams adjustParams = new FaceParams();
    public boolean previewEnabled = false;
    /**
     * Value 2 makes refitToCurrentBitmap fit the view to secondaryBitmap. The same value is passed
     * to overlay renderers as their blend mode.
     */
    int layoutMode = 1;
    private MorphInfo targetMorph = null;

    public ResultSurfaceView(Context context) {
        super(context);
    }

    public ResultSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMorphBase(MorphInfo mi) {
        // setMorphBase recycles all three bitmaps, secondaryBitmap included, so any collage is
        // lost. The refit at the end therefore always fits to the new sourceBitmap.
        synchronized (currentMatrix) {
            baseMorph = mi;
            recycleBitmaps();

            // An RGB_565 copy keeps no alpha. Later code must use baseBitmap, because
            // baseMorph.bitmap is recycled right after this copy.
            baseBitmap = Bitmap.createBitmap(baseMorph.bitmap.getWidth(), baseMorph.bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas cv = new Canvas(baseBitmap);
            cv.drawBitmap(baseMorph.bitmap, 0, 0, null);
            baseMorph.recycleBitmap();

            // Starts blank and transparent, at the same size as the base, until a renderer draws
            // into it.
            sourceBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            baseShape = null;
            baseShape = new EditableFacePoints(mi.mesh);

            // recompute current matrix
            refitToCurrentBitmap();
        }
    }

    public void setTargetMorphInfo(MorphInfo mi) {
        synchronized (currentMatrix) {
            targetMorph = mi;

            // Without a base, setTargetMorphInfo only stores the target. setCurrentDM then passes
            // null paints and a reset matrix to the renderer.
            if (baseMorph != null) {
                // here, transform matrix and other information for target
                resetAdjustments();

                targetMatrix.reset();
                // Scales the target so the distance between its mesh points 33 and 43 equals the
                // same distance on the base. For example, 120 on the base and 80 on the target
                // gives a scale of 1.5.
                float scale = (float) (baseShape.distance(33, 43) / targetMorph.mesh.distance(33, 43));
                targetMatrix.postScale(scale, scale);

                // rotate around the target face center and map it onto the base face center
                PointF baseCenter = new PointF(baseShape.faceCenter.x, baseShape.faceCenter.y);
                PointF targetCenter = new PointF(targetMorph.mesh.faceCenter.x, targetMorph.mesh.faceCenter.y);

                // Rotates by the difference in tilt, then moves the mapped target center onto the
                // base center. Example with zero tilt difference: target center (100,100) maps to
                // (150,150) at scale 1.5, and a base center of (200,180) gives a translation of
                // (50,30).
                targetMatrix.postRotate((float) (baseMorph.mesh.tiltAngle - targetMorph.mesh.tiltAngle), targetCenter.x, targetCenter.y);
                float mapped[] = {targetCenter.x, targetCenter.y};
                targetMatrix.mapPoints(mapped);
                targetMatrix.postTranslate(baseCenter.x - mapped[0], baseCenter.y - mapped[1]);

                // make morph shaders
                basePaint = null;
                basePaint = new Paint();
                // MIRROR tiling reflects the edge pixels when the mesh samples outside the bitmap,
                // instead of clamping to them.
                BitmapShader srcShader = new BitmapShader(baseBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                basePaint.setShader(srcShader);
                targetPaint = null;
                targetPaint = new Paint();
                // Samples the target bitmap directly. reloadTarget flips that bitmap and calls
                // this method again so the shader is rebuilt.
                BitmapShader dstShader = new BitmapShader(targetMorph.bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                targetPaint.setShader(dstShader);
            }
        }
    }

    private void fitMatrixToBitmap(Bitmap bm) {
        // Before layout, or when there is no bitmap, the previous matrix stays as it is.
        if (viewWidth == 0 || viewHeight == 0 || bm == null)
            return;

        // recompute current matrix
        currentMatrix.reset();
        int imgW = bm.getWidth();
        int imgH = bm.getHeight();
        // Centers the image, then scales about the view center by the smaller ratio so the whole
        // image is visible. Example: a 1080x1920 view and an 800x600 image give a translation of
        // (140,660) and a scale of min(1.35, 3.2) = 1.35. Integer division can leave the center
        // off by half a pixel.
        currentMatrix.postTranslate(viewWidth / 2 - imgW / 2, viewHeight / 2 - imgH / 2);
        float scale = Math.min((float) viewWidth / (float) imgW, (float) viewHeight / (float) imgH);
        currentMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
        currentMatrix.invert(inverseMatrix);
        savedMatrix.set(currentMatrix);
        LogUtil.log("recomputeMatrix!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    private void refitToCurrentBitmap() {
        // The collage is used only when layout mode 2 is active and a collage exists. Otherwise
        // the fit follows sourceBitmap.
        if (secondaryBitmap != null && layoutMode == 2) {
            fitMatrixToBitmap(secondaryBitmap);
        } else {
            fitMatrixToBitmap(sourceBitmap);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Clears the canvas each frame, so nothing is shown until sourceBitmap exists.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        boolean requestNextDraw = false;
        if (sourceBitmap != null) {
            synchronized (currentMatrix) {
                if (renderer != null) {
                    // While the matrix is tweening, only the tween advances. Otherwise an active
                    // animation is stepped and re-rendered before the frame is drawn.
                    if (renderer.isMatrixTweening()) {
                        renderer.tweenMatrix();
                    } else {
                        if (renderer.isAnimating()) {
                            renderer.updateAnimation();
                            renderer.drawMorph();
                        }
                        renderer.drawFrame(canvas);
                    }
                    // Set whenever a renderer exists, so the view keeps redrawing every frame
                    // while any renderer is installed. invalidate runs after the lock is released.
                    requestNextDraw = true;
                    renderer.drawFrame(canvas);
                } else {
                    drawSourceBitmap(canvas);
                }
            }

            if (requestNextDraw) {
                invalidate();
            }
        }
    }

    /**
     * Fallback drawing used before any renderer exists. save and restore keep currentMatrix from
     * leaking into later canvas operations.
     */
    private void drawSourceBitmap(Canvas canvas) {
        canvas.save();
        canvas.concat(currentMatrix);

        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
        }

        canvas.restore();
    }

    public void finishShapeAnimation() {
        // Applies only to stroke mode. With any other renderer, the call does nothing.
        if (renderer == null || !(renderer instanceof StrokeMaskLayer)) {
            return;
        }

        StrokeMaskLayer strokeRenderer = (StrokeMaskLayer) renderer;
        synchronized (currentMatrix) {
            strokeRenderer.flushPaths();
        }
    }

    /**
     * Unlike finishShapeAnimation, this sets the mode without taking the lock.
     */
    public void applyShapeParam(int mode) {
        if (renderer == null || !(renderer instanceof StrokeMaskLayer)) {
            return;
        }

        StrokeMaskLayer strokeRenderer = (StrokeMaskLayer) renderer;
        strokeRenderer.setMode(mode);
        invalidate();
    }

    public void setCallbackMorphFinish(ProgressListener callback) {
        finishCallback = callback;
    }

    /**
     * Writes drawStatus directly without building a renderer. setCurrentDM compares against this
     * value, so it also decides whether the next setCurrentDM call rebuilds. Status 2 records the
     * time it was entered.
     */
    public void setDrawStatus(int s) {
        if (s == 0) {
        } else if (s == 2) {
            drawStatusTime = System.currentTimeMillis();
        }

        drawStatus = s;
    }

    /**
     * Bakes the current result into baseBitmap and shifts the base mesh by the target offsets, so
     * the next morph starts from this result. The target is then reset and dropped, and
     * setTargetMorphInfo is needed again.
     */
    public void commitMorph() {
        if (targetMorph != null) {
            synchronized (currentMatrix) {
                // If either bitmap is missing or recycled, nothing is baked, but the target is
                // still discarded.
                if (sourceBitmap != null && !sourceBitmap.isRecycled() && baseBitmap != null && !baseBitmap.isRecycled()) {
                    Canvas baseCanvas = new Canvas(baseBitmap);
                    baseCanvas.drawBitmap(sourceBitmap, 0, 0, null);

                    baseMorph.applyOffsetVertices(targetMorph, baseShape, targetMatrix, targetMorph.scale);
                }

                targetMorph.reset();
                targetMorph = null;
            }
        }
    }

    /**
     * Fields are set to null after recycling so the null checks elsewhere treat them as absent.
     */
    public void recycleBitmaps() {
        if (baseBitmap != null) {
            if (!baseBitmap.isRecycled()) {
                baseBitmap.recycle();
            }
            baseBitmap = null;
        }
        if (sourceBitmap != null) {
            if (!sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
            }
            sourceBitmap = null;
        }

        if (secondaryBitmap != null) {
            if (!secondaryBitmap.isRecycled()) {
                secondaryBitmap.recycle();
            }
            secondaryBitmap = null;
        }
    }

    /**
     * Leaves the caller's reference in place. Callers must drop or replace it, as buildCollage
     * does straight afterwards.
     */
    public void recycleBitmap(Bitmap b) {
        if (b != null) {
            if (!b.isRecycled()) {
                b.recycle();
            }
        }
    }

    /**
     * Stores the flag even without a renderer. A later setCurrentDM passes it to the next renderer
     * it builds.
     */
    public void setOnlyShape(boolean only) {
        this.onlyShape = only;

        if (renderer != null) {
            renderer.setHideOriginal(only);
            synchronized (currentMatrix) {
                renderer.drawMorph();
            }
        }

        invalidate();
    }

    /**
     * Clears this view's path list and moves to status 4, for which setCurrentDM builds no
     * renderer.
     */
    public void clearPaths() {
        synchronized (currentMatrix) {
            paths.clear();

            setDrawStatus(4);
        }

        this.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Always consumes the event, even with no renderer. A redraw is requested only when the
        // renderer reports a change.
        if (renderer != null && renderer.onTouch(ev)) {
            invalidate();
        }
        return true;
    }

    /**
     * Returns false outside stroke mode.
     */
    public boolean undoLastStroke() {
        if (renderer != null && renderer instanceof StrokeMaskLayer) {
            synchronized (currentMatrix) {
                return ((StrokeMaskLayer) renderer).undoLastStroke();
            }
        }

        return false;
    }

    /**
     * Parameter codes 1 to 4 select a field. An unknown code changes nothing but still triggers a
     * re-render.
     */
    public void setAdjustParam(int value, int param) {
        switch (param) {
            case 1: {
                adjustParams.faceRatio = value;
            }
            break;

            case 2: {
                adjustParams.colorRatio = value;
            }
            break;

            case 3: {
                adjustParams.offsetX = value;
            }
            break;

            case 4: {
                adjustParams.strength = value;
            }
            break;
        }

        refreshRenderer();
        invalidate();
    }

    public int getAdjustParam(int param) {
        // Falls back to 50 when there are no parameters. Unknown codes return faceRatio.
        if (adjustParams == null) {
            return 50;
        }

        switch (param) {
            case 1: {
                return adjustParams.faceRatio;
            }

            case 2: {
                return adjustParams.colorRatio;
            }

            case 3: {
                return adjustParams.offsetX;
            }

            case 4: {
                return adjustParams.strength;
            }

            default: {
                return adjustParams.faceRatio;
            }
        }
    }

    public String getAdjustParamText(int param) {
        if (adjustParams != null) {
            switch (param) {
                case 1: {
                    // Maps the stored value to an angle: 75 gives 75 × 3.6 − 180 = 90, and 50
                    // gives 0. Color and strength are shown as offsets from 50, so 50 shows as 0.
                    int angle = (int) (adjustParams.faceRatio * 3.6f - 180);
                    return String.valueOf(angle);
                }

                case 2: {
                    return String.valueOf(adjustParams.colorRatio - 50);
                }

                case 3: {
                    return String.valueOf(adjustParams.offsetX);
                }

                case 4: {
                    return String.valueOf(adjustParams.strength - 50);
                }

                default: {
                    return "";
                }
            }
        }

        return "";
    }

    private void resetAdjustments() {
        adjustParams.reset();
    }

    /**
     * Draws the app name twice, one pixel apart, to make a shadow. The first pass uses the default
     * black at alpha 200. setColor then sets an opaque light gray, which also replaces that alpha.
     * Text is right-aligned about 9 pixels from the right edge. Subtracting half of (descent +
     * ascent) centers it vertically on szY − 16.
     */
    private void drawWatermark(Canvas canvasSave, int szX, int szY) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(22.0f);
        textPaint.setAlpha(200);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setAntiAlias(true);
        canvasSave.drawText(getResources().getString(R.string.app_name), szX - 9, szY - 16 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        textPaint.setColor(Color.LTGRAY);
        canvasSave.drawText(getResources().getString(R.string.app_name), szX - 10, szY - 17 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    public Bitmap getCurrentScreenBitmap() {
        // Needs both a rendered image and a renderer; otherwise returns null.
        if (sourceBitmap == null || renderer == null) return null;

        currentMatrix.invert(inverseMatrix);

        try {
            Bitmap src = renderer.getDisplayBitmap();
            // Copies into a new bitmap so the watermark does not touch the renderer's own bitmap.
            // The caller owns the returned bitmap and must recycle it.
            Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasSave = new Canvas(dst);

            canvasSave.drawBitmap(src, 0, 0, null);

            // add watermark
            drawWatermark(canvasSave, dst.getWidth(), dst.getHeight());
            return dst;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean saveScreenshot(String fn) {
        // Returns false only when no image could be produced. The save result is not checked.
        Bitmap dst = getCurrentScreenBitmap();
        if (dst == null) return false;

        AppConfig.initProcessor();
        AppConfig.hamProcessor.saveImage(dst, fn);
        recycleBitmap(dst);

        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits only on a real size change to a non-zero size. The first layout after
        // setMorphBase lands here, because fitMatrixToBitmap ignores calls made while the view has
        // no size.
        if (oldw != w || oldh != h) {
            if (w != 0 && h != 0) {
                refitToCurrentBitmap();
            }
        }
    }

    /**
     * Re-renders under the lock, then requests a redraw outside it.
     */
    public void refreshRenderer() {
        if (renderer != null) {
            synchronized (currentMatrix) {
                renderer.drawMorph();
            }
            invalidate();
        }
    }

    /**
     * Pulls state back from the renderer after it restores itself: the hide-original flag and, for
     * a strip renderer, its layout count.
     */
    public void syncRendererState() {
        if (renderer != null) {
            renderer.restoreState();
            onlyShape = renderer.hideOriginal;
            if (renderer instanceof StripSurface) {
                layoutMode = ((StripSurface) renderer).layoutCount;
            }
        }
    }

    public boolean isOnlyShape() {
        return onlyShape;
    }

    /**
     * The renderer is released before its reference is dropped, so every mode switch frees the
     * previous renderer's resources.
     */
    private void releaseRenderer() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    public void setCurrentDM(int s) {
        // Repeating the current mode does nothing; resetDrawStatus forces a rebuild. A value with
        // no case below, such as 4, updates drawStatus but keeps the old renderer.
        if (drawStatus != s) {
            drawStatus = s;

            switch (s) {
                case 1: {
                    releaseRenderer();
                    // Modes 1, 2, 3, 5 and 8 are built from the morph fields as they are at this
                    // moment. Any of these can still be null if setTargetMorphInfo or setMorphBase
                    // has not run.
                    renderer = new LinearMorphRenderer(this, currentMatrix, sourceBitmap, finishCallback);
                    renderer.setMorphInfo(baseMorph, targetMorph, targetMatrix, basePaint, targetPaint, baseShape, onlyShape, adjustParams);
                    refreshRendererSafely();
                }
                break;

                case 2: {
                    releaseRenderer();
                    renderer = new TimedMorphRenderer(this, currentMatrix, sourceBitmap, finishCallback);
                    renderer.setMorphInfo(baseMorph, targetMorph, targetMatrix, basePaint, targetPaint, baseShape, onlyShape, adjustParams);
                    // The timed renderer is started with a 600 ms duration.
                    renderer.startTimer(600L);
                    refreshRendererSafely();
                }
                break;

                case 3: {
                    releaseRenderer();
                    renderer = new MorphLayer(this, currentMatrix, sourceBitmap, finishCallback);
                    renderer.setMorphInfo(baseMorph, targetMorph, targetMatrix, basePaint, targetPaint, baseShape, onlyShape, adjustParams);
                    refreshRendererSafely();
                }
                break;

                case 5: {
                    releaseRenderer();
                    // Entering stroke mode always clears the preview flag, so the stroke renderer
                    // starts unsuspended.
                    previewEnabled = false;
                    renderer = new StrokeMaskLayer(this, currentMatrix, sourceBitmap, finishCallback);
                    renderer.setMorphInfo(baseMorph, targetMorph, targetMatrix, basePaint, targetPaint, baseShape, onlyShape, adjustParams);
                    ((StrokeMaskLayer) renderer).setSuspended(previewEnabled);

                    refreshRendererSafely();
                }
                break;

                case 8: {
                    releaseRenderer();
                    renderer = new ColorOverlayLayer(this, currentMatrix, sourceBitmap, finishCallback);
                    renderer.setMorphInfo(baseMorph, targetMorph, targetMatrix, basePaint, targetPaint, baseShape, onlyShape, adjustParams);
                    refreshRendererSafely();
                }
                break;

                case 9: {
                    // The snapshot is taken only once. Later visits reuse whatever secondaryBitmap
                    // holds, which may be a collage from buildCollage.
                    if (secondaryBitmap == null)
                    {
                        // copy the source image into the secondary image
                        secondaryBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(secondaryBitmap);
                        canvas.drawBitmap(sourceBitmap, 0, 0, null);
                    }

                    releaseRenderer();
                    renderer = new BasicSurface(this, currentMatrix, sourceBitmap, finishCallback);
                    renderer.setBlendMode(layoutMode);
                    renderer.setOverlayBitmap(secondaryBitmap);
                    refitToCurrentBitmap();
                    refreshRendererSafely();
                }
                break;

                case 10: {
                    releaseRenderer();
                    renderer = new StripSurface(this, currentMatrix, sourceBitmap, finishCallback);
                    renderer.setBlendMode(layoutMode);
                    renderer.setOverlayBitmap(secondaryBitmap);
                    ((StripSurface) renderer).setDisplayMode(2);
                    // Fits to the collage regardless of layoutMode. If no secondary bitmap exists
                    // yet, the fit does nothing and the old matrix stays.
                    fitMatrixToBitmap(secondaryBitmap);
                    refreshRendererSafely();
                }
                break;

                case 11: {
                    // blur filter

                    releaseRenderer();
                    renderer = new BlurFilterLayer(this, currentMatrix, sourceBitmap, finishCallback);
                    renderer.setBlendMode(layoutMode);
                    renderer.setOverlayBitmap(secondaryBitmap);
                    refreshRendererSafely();
                }
                break;
            }

            invalidate();
        }
    }

    private void refreshRendererSafely() {
        if (renderer != null) {
            synchronized (currentMatrix) {
                renderer.drawMorph();
            }
        }
    }

    /**
     * Returns 50 when there is no renderer.
     */
    public int getProgress() {
        if (renderer == null) {
            return 50;
        } else {
            return renderer.getProgress();
        }
    }

    public void setProgress(int progress) {
        if (renderer != null) {
            synchronized (currentMatrix) {
                renderer.setProgress(progress);
            }
            invalidate();
        }
    }

    /**
     * The flag flips even without a stroke renderer. Entering mode 5 resets it anyway.
     */
    public void togglePreviewFlag() {
        previewEnabled = !previewEnabled;

        if (renderer != null && renderer instanceof StrokeMaskLayer) {
            ((StrokeMaskLayer) renderer).setSuspended(previewEnabled);
        }
    }

    public void clearPreviewFlag() {
        previewEnabled = false;

        if (renderer != null && renderer instanceof StrokeMaskLayer) {
            ((StrokeMaskLayer) renderer).setSuspended(previewEnabled);
        }
    }

    public void syncLayoutMode() {
        if (renderer != null) {
            synchronized (currentMatrix) {
                // Lets the renderer finish, then copies a strip renderer's blend mode into
                // layoutMode so later refits follow it.
                renderer.onFinish();

                if (renderer instanceof StripSurface) {
                    layoutMode = ((StripSurface) renderer).blendMode;
                }
            }
        }
    }

    /**
     * Flips the target image and rebuilds targetMatrix and the paints. This also resets the
     * adjustment parameters.
     */
    public void reloadTarget(Context c) {
        if (targetMorph != null) {
            targetMorph.flipBitmap(c);
            setTargetMorphInfo(targetMorph);
        }
    }

    public void resetDrawStatus() {
        // Forces a mismatch so setCurrentDM(1) always rebuilds, even if mode 1 is already active.
        drawStatus = 0;
        setCurrentDM(1);
    }

    public void buildCollage(Context c) {
        Bitmap collageBitmap = null;
        // The number of filters picks the collage layout. Counts of 0, 1 or more than 9 fall
        // through to composeLeft2.
        switch (AppConfig.filterList.size()) {
            case 2:
                collageBitmap = StripSurface.composeLeft3(sourceBitmap, c);
                break;
            case 3:
                collageBitmap = StripSurface.composeGrid2x2(sourceBitmap, c);
                break;
            case 4:
                collageBitmap = StripSurface.composeGrid3x2(sourceBitmap, c);
                break;
            case 5:
                collageBitmap = StripSurface.composeGrid3x3(sourceBitmap, c);
                break;
            case 6:
                collageBitmap = StripSurface.composeGrid4x3(sourceBitmap, c);
                break;
            case 7:
                collageBitmap = StripSurface.composeGrid4x4(sourceBitmap, c);
                break;
            case 8:
                collageBitmap = StripSurface.composeGrid5x4(sourceBitmap, c);
                break;
            case 9:
                collageBitmap = StripSurface.composeGrid5x5(sourceBitmap, c);
                break;
            default:
                collageBitmap = StripSurface.composeLeft2(sourceBitmap, c);
                break;
        }
        // The collage is composed outside the lock. Only the swap and the recycling of the old
        // bitmap happen under it.
        synchronized (currentMatrix) {
            recycleBitmap(secondaryBitmap);
            secondaryBitmap = collageBitmap;

            if (renderer != null) {
                renderer.setOverlayBitmap(secondaryBitmap);
            }
        }
        // The view is fitted to the new collage only when layout mode 2 is active.
        refitToCurrentBitmap();
        invalidate();
    }

    /**
     * The adjustParams argument shadows the field of the same name and is passed straight to the
     * processor.
     */
    public void saveFilterPreview(String file, int[] adjustParams) {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }

        Bitmap previewBitmap = Bitmap.createBitmap(AppConfig.thumbnailSize, AppConfig.thumbnailSize, Bitmap.Config.ARGB_8888);
        Matrix imageMatrix = new Matrix();
        imageMatrix.postTranslate(previewBitmap.getWidth() / 2 - sourceBitmap.getWidth() / 2, previewBitmap.getHeight() / 2 - sourceBitmap.getHeight() / 2);
        // Center-crops by scaling with the larger ratio so the square thumbnail is fully covered.
        // Example: an 800x600 source and a 200-pixel thumbnail give max(0.25, 0.333) = 0.333, so
        // about 267x200 is drawn and the sides are cut off.
        float mScale = Math.max((float) previewBitmap.getWidth() / (float) sourceBitmap.getWidth(), (float) previewBitmap.getHeight() / (float) sourceBitmap.getHeight());
        imageMatrix.postScale(mScale, mScale, previewBitmap.getWidth() / 2, previewBitmap.getHeight() / 2);

        Canvas imageCanvas = new Canvas(previewBitmap);
        imageCanvas.save();
        imageCanvas.concat(imageMatrix);
        imageCanvas.drawBitmap(sourceBitmap, 0, 0, null);
        imageCanvas.restore();

        AppConfig.initProcessor();
        AppConfig.hamProcessor.makeFilterPreview(previewBitmap, file, adjustParams);
    }

    /**
     * Applies only to the blur renderer. With any other renderer, the value is ignored.
     */
    public void setRendererValue(int value) {
        if (renderer != null && renderer instanceof BlurFilterLayer) {
            ((BlurFilterLayer) renderer).setBlurRadius(value);
        }
    }

    /**
     * layoutMode is always stored, but the display mode and the fit change only when a strip
     * renderer is active.
     */
    public void setCurrentLayoutMode(int mode) {
        layoutMode = mode;
        if (renderer != null && renderer instanceof StripSurface) {
            ((StripSurface) renderer).setDisplayMode(mode);
            if (mode != 2) {
                fitMatrixToBitmap(sourceBitmap);
            } else {
                fitMatrixToBitmap(secondaryBitmap);
            }
            invalidate();
        }
    }

    /**
     * Reports the strip renderer's own blend mode rather than the layoutMode field. Without a
     * strip renderer, it reports 1.
     */
    public int getLayoutMode() {
        if (renderer != null && renderer instanceof StripSurface) {
            return ((StripSurface) renderer).blendMode;
        }
        return 1;
    }

    public String saveComposite(String file) {
        if (renderer == null) {
            return null;
        }

        Bitmap layerBitmap = renderer.getDisplayBitmap();
        // The output is a square whose side is the larger layer dimension. Its background is
        // sourceBitmap, halved, blurred and scaled up to fill the square.
        int szSqr = Math.max(layerBitmap.getWidth(), layerBitmap.getHeight());
        Bitmap mergeBitmap = Bitmap.createBitmap(szSqr, szSqr, Bitmap.Config.ARGB_8888);
        Bitmap blurBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2, true);

        AppConfig.initProcessor();
        AppConfig.hamProcessor.BBlur(blurBitmap, 15);

        Matrix imageMatrix = new Matrix();
        imageMatrix.postTranslate(mergeBitmap.getWidth() / 2 - blurBitmap.getWidth() / 2, mergeBitmap.getHeight() / 2 - blurBitmap.getHeight() / 2);
        float mScale = Math.max((float) mergeBitmap.getWidth() / (float) blurBitmap.getWidth(), (float) mergeBitmap.getHeight() / (float) blurBitmap.getHeight());
        imageMatrix.postScale(mScale, mScale, mergeBitmap.getWidth() / 2, mergeBitmap.getHeight() / 2);

        Canvas imageCanvas = new Canvas(mergeBitmap);
        imageCanvas.save();
        imageCanvas.concat(imageMatrix);
        imageCanvas.drawBitmap(blurBitmap, 0, 0, null);
        imageCanvas.restore();

        recycleBitmap(blurBitmap);

        // Centers the layer along its shorter axis. Example: a 1000x750 layer gives a 1000 square
        // with the widths equal, so the else branch offsets it down by 125.
        if (mergeBitmap.getWidth() > layerBitmap.getWidth()) {
            int paddingWidth = (mergeBitmap.getWidth() - layerBitmap.getWidth()) / 2;
            imageCanvas.drawBitmap(layerBitmap, paddingWidth, 0, null);
        } else {
            int paddingHeight = (mergeBitmap.getHeight() - layerBitmap.getHeight()) / 2;
            imageCanvas.drawBitmap(layerBitmap, 0, paddingHeight, null);
        }

        drawWatermark(imageCanvas, mergeBitmap.getWidth(), mergeBitmap.getHeight());

        AppConfig.hamProcessor.saveImage(mergeBitmap, file);
        recycleBitmap(mergeBitmap);

        // Returns the given file name; whether the save succeeded is not checked.
        return file;
    }
}
