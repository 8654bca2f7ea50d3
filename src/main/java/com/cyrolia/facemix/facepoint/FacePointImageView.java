/*
 * Shows a photo with a face model in one of three modes, chosen by viewMode, which picks both the
 * onDraw branch and the onTouchEvent branch. In preview the user pans, pinches and rotates the
 * photo under two fixed eye circles. In guide mode a dashed mouth oval is dragged up or down. In
 * face-point mode a FacePointAdjuster draws the model, the photo can be moved and zoomed, and a
 * tap picks a point. imageMatrix is shared by drawing, touch and fitting code; baseMatrix fits the
 * whole bitmap into the view, and guide shapes are drawn into an overlay bitmap of the same size.
 * The usual order is setImageBitmap and setFaceInfo, a first layout that records the view bounds,
 * toggleEditMode from preview to guide to face points, and exitEditMode back to preview.
 */
package com.cyrolia.facemix.facepoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyrolia.facemix.base.baseA.FacePoints;
import com.cyrolia.facemix.base.util.LogUtil;
import com.cyrolia.facemix.base.util.DisplayUtil;
import com.cyrolia.facemix.core.FaceIndices;

/**
 * 얼굴 탐지 지점 변경을 위한 편집
 */
public class FacePointImageView extends AppCompatImageView
{

    /**
     * Touch states shared by the three handlers. PENDING is a finger that is down but has not yet
     * moved more than 10 px. In handleTouchAdjust, touchPhase reuses these values to track whether
     * the gesture can still count as a tap.
     */
    static final int TOUCH_IDLE = 0;
    static final int TOUCH_DRAG = 1;
    static final int TOUCH_PINCH = 2;
    static final int TOUCH_PENDING = 10;

    /**
     * toggleEditMode moves through these values in the order PREVIEW, GUIDE, FACE_POINTS.
     */
    public static final int MODE_PREVIEW = 0;
    public static final int MODE_GUIDE   = 1;
    public static final int MODE_FACE_POINTS = 2;

    /**
     * A copy of viewMode that only getCurrentViewMode writes. handleTouchAdjust reads it to decide
     * whether a second finger may start a pinch.
     */
    int StateOfImage;

    String label;

    /***
     * 포인트 입력 callback handler
     */
    OnFacePointSelectedListener callback;

    /**
     * The listener gets the index from pickPoint, but only when a tap selects a different point
     * than before. It may be null.
     */
    public void setCallbackFacePointHit(OnFacePointSelectedListener callback) {
        this.callback = callback;
    }

    public FacePointImageView(Context context) {
        super(context);
    }

    public FacePointImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacePointImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * super.onDraw paints the bitmap through the image matrix first, so the overlays land on top.
     * A mode value outside the three cases draws only the bitmap.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch(viewMode) {
            case MODE_PREVIEW:
                drawPreview(canvas);
                break;
            case MODE_FACE_POINTS:
                drawFacePoints(canvas);
                break;
            case MODE_GUIDE:
                drawGuideOverlay(canvas);
                break;
        }
    }

    /**
     * The overlay is cleared and redrawn on every frame, then painted under baseMatrix rather than
     * imageMatrix. This keeps the eye circles fixed to the fitted bitmap area while the photo
     * moves under them. The lock is the same one setImageBitmap holds while it recycles and
     * replaces the overlay.
     */
    private void drawPreview(Canvas canvas) {
        int activeLayer = canvas.save();
        synchronized (imageMatrix) {
            if (overlayBitmap != null) {
                //베이스 매트릭스 적용
                canvas.concat(baseMatrix);
                //오버레이 캔버스 초기화
                overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                drawEyeCircles(Color.WHITE, 0xff, false);

                //캔버스에 비트맵 표시
                canvas.drawBitmap(overlayBitmap, 0, 0, null);
            }
        }
        canvas.restoreToCount(activeLayer);
    }

    /**
     * Same flow as drawPreview, but the eye circles are light grey and dashed at alpha 0xbe, and
     * the mouth oval is added at its current verticalOffset.
     */
    private void drawGuideOverlay(Canvas canvas) {
        int activeLayer = canvas.save();
        synchronized (imageMatrix) {
            if (overlayBitmap != null) {
                //베이스 매트릭스 적용
                canvas.concat(baseMatrix);
                //오버레이 캔버스 초기화
                overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                drawEyeCircles(Color.LTGRAY, 0xbe, true);
                drawMouthGuide();

                //캔버스에 비트맵 표시
                canvas.drawBitmap(overlayBitmap, 0, 0, null);
            }
        }
        canvas.restoreToCount(activeLayer);
    }

    /**
     * Model points are in bitmap coordinates, so this uses imageMatrix and not baseMatrix.
     * faceEditor is created before every switch into MODE_FACE_POINTS, in startFaceEdit or
     * initGuidePoints.
     */
    private void drawFacePoints(Canvas canvas) {
        canvas.save();
        canvas.concat(imageMatrix);

        faceEditor.drawFace(canvas, selectedPoint, FaceIndices.INDICES, true, true, true, true, true);

        canvas.restore();
    }

    private void drawEyeCircles(int color, int alpha, boolean dashed) {
        if (overlayBitmap == null || overlayBitmap.isRecycled()) return;

        // Sizes are fractions of the overlay, so they are in bitmap pixels. For a 1000×1500
        // bitmap: radius 32, both eyes at y 600, x 350 and 650. These are 300 px apart, the 0.3 ×
        // width that updateFitMatrix scales the detected eyes to.
        float radius = overlayBitmap.getWidth() * 0.032f;
        float eyeY = overlayBitmap.getHeight() * 0.4f;
        float leftX = overlayBitmap.getWidth() * 0.35f;
        float rightX = overlayBitmap.getWidth() * 0.65f;

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(color);
        paint.setAlpha(alpha);
        if (dashed)
            paint.setPathEffect(new DashPathEffect(new float[]{5.0f, 5.0f}, 0.0f));

        overlayCanvas.drawCircle(leftX, eyeY, radius, paint);
        overlayCanvas.drawCircle(rightX, eyeY, radius, paint);
    }

    private void drawMouthGuide() {
        if (overlayBitmap == null || overlayBitmap.isRecycled()) return;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        paint.setPathEffect(new DashPathEffect(new float[]{5.0f, 5.0f}, 0.0f));

        // For a 1000×1500 bitmap the oval is 260×105 with left 370 and top 945 + verticalOffset.
        // Its horizontal midline is the mouth position that initGuidePoints and computeMouthOffset
        // use.
        float height = overlayBitmap.getHeight() * 0.07f;
        float width = overlayBitmap.getWidth() * 0.26f;
        RectF bounds = new RectF();
        bounds.left = overlayBitmap.getWidth() / 2.0f - width / 2.0f;
        bounds.top = overlayBitmap.getHeight() * 0.63f + verticalOffset;
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + height;
        overlayCanvas.drawOval(bounds, paint);
        overlayCanvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), paint);
    }

    private void drawMagnifier(Canvas canvas, float tx, float ty) {
        if (sourceBitmap == null) return;

        int size = DisplayUtil.dpToPx(getContext(), 40);
        float halfSize = size / 2.0f;
        if (tx - halfSize <= 0) tx = halfSize + 1;
        if (tx + halfSize >= sourceBitmap.getWidth()) tx = sourceBitmap.getWidth() - halfSize - 1;
        if (ty - halfSize <= 0) ty = halfSize + 1;
        if (ty + halfSize >= sourceBitmap.getHeight()) ty = sourceBitmap.getHeight() - halfSize - 1;

        Bitmap zoomed = Bitmap.createBitmap(sourceBitmap, (int) (tx - size / 2), (int) (ty - size / 2), size, size);
        Bitmap scaled = Bitmap.createScaledBitmap(zoomed, size * 2, size * 2, true);
        zoomed.recycle();

        RectF r = new RectF();
        r.left = tx - scaled.getWidth() / 2;
        r.top = ty - (scaled.getHeight() * 1.2f);
        r.right = r.left + scaled.getWidth();
        r.bottom = r.top + scaled.getHeight();
        canvas.drawBitmap(scaled, r.left, r.top, null);
        scaled.recycle();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setAlpha(180);

        canvas.drawRect(r, paint);
        canvas.drawLine(r.centerX() - r.width() * 0.1f, r.centerY(), r.centerX() + r.width() * 0.1f, r.centerY(), paint);
        canvas.drawLine(r.centerX(), r.centerY() - r.height() * 0.1f, r.centerX(), r.centerY() + r.height() * 0.1f, paint);
    }

    /**
     * Any other mode value falls back to the default ImageView touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(viewMode) {
            case MODE_PREVIEW:
                return handleTouchNormal(event);
            case MODE_FACE_POINTS:
                return handleTouchAdjust(event);
            case MODE_GUIDE:
                return handleTouchOffset(event);
        }

        return super.onTouchEvent(event);
    }

    /**
     * pinchStartDistance and pinchCenter are captured when a second finger lands. selectedPoint is
     * -1 until a tap picks a point. inverseMatrix is scratch space for mapping view coordinates
     * back to bitmap coordinates.
     */
    float pinchStartDistance = 1.0f;
    PointF pinchCenter = new PointF();
    int selectedPoint = -1;
    Matrix inverseMatrix = new Matrix();
    int touchPhase = TOUCH_IDLE;

    /**
     * 보통의 터치 처리
     */
    private boolean handleTouchNormal(MotionEvent event) {
        // Preview gesture. A finger down is PENDING until it passes the 10 px slop. Every move
        // rebuilds imageMatrix from the snapshot taken at the start plus the total motion so far,
        // so rounding does not build up across events.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TOUCH_PENDING;

                //클래스 멤버변수 값을 돌림
                touchDownPoint.set(event.getX(), event.getY());

                // This snapshot is the base that drag moves are applied to.
                savedTouchMatrix.set(imageMatrix);
                break;
                //두번째 포인터가 표시되면 모드를 핀치로 변경하고 시작 거리를 설정함
            case MotionEvent.ACTION_POINTER_DOWN:
                //터치된 손가락 사이 거리 리턴
                pinchStartDistance = getPointerDistance(event);
                // A pinch starts only if the fingers are more than 10 px apart, which keeps the
                // scale ratio away from a tiny denominator. Closer fingers set IDLE, so the
                // gesture does nothing until the fingers lift. startAngle records the starting
                // finger angle for rotation.
                if (pinchStartDistance > 10f && touchMode != TOUCH_PINCH) {
                    savedTouchMatrix.set(imageMatrix);
                    getPointerMidpoint(pinchCenter, event);
                    touchMode = TOUCH_PINCH;
                    startAngle = getPointerAngle(event, getPointerDistance(event));
                } else {
                    touchMode = TOUCH_IDLE;
                }
                break;
            // Lifting any finger ends the gesture. The finger that stays down does not resume
            // dragging until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = TOUCH_IDLE;
                break;
            case MotionEvent.ACTION_UP:
                touchMode = TOUCH_IDLE;
                break;
            case MotionEvent.ACTION_MOVE:
                //그려지는 매트릭스를 잠궈둠
                synchronized (imageMatrix) {
                    //여기서 모드가 선택되면 어느 모드인지 선택됨.
                    if (touchMode == TOUCH_PENDING) {
                        // When the slop is first crossed, the anchor and snapshot are reset to
                        // this event, so the drag begins at zero and does not jump by 10 px.
                        if (distanceBetween(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY()) > 10f) {
                            touchMode = TOUCH_DRAG;
                            touchDownPoint.set(event.getX(), event.getY());
                            savedTouchMatrix.set(imageMatrix);
                        }
                    } else if (touchMode == TOUCH_DRAG) {
                        imageMatrix.set(savedTouchMatrix);
                        // Dragging is damped to 40%: moving the finger 100 px moves the photo 40
                        // px.
                        imageMatrix.postTranslate((event.getX() - touchDownPoint.x) * 0.4f, (event.getY() - touchDownPoint.y) * 0.4f);
                    } else if (touchMode == TOUCH_PINCH) {
                        float currentDistance = getPointerDistance(event);
                        if (currentDistance > 1f) {
                            //배율 변화량을 0.5배로 줄여 적용
                            float scale = (currentDistance / pinchStartDistance - 1) * 0.5f + 1;
                            // For example, fingers 200 px apart at the start and 300 px now give a
                            // ratio of 1.5, so the scale is 1.25. It is applied to the snapshot,
                            // not added to the previous move.
                            imageMatrix.set(savedTouchMatrix);
                            imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);

                            //각도 부분 재 처리
                            float angle = startAngle - getPointerAngle(event, currentDistance);

                            // Brings the difference into the range -180..180 so that crossing the
                            // 0/360 boundary does not spin the photo. Start 350, now 10: 340
                            // becomes -20.
                            if (angle > 180) {
                                angle = angle - 360;
                            } else if (angle < -180) {
                                angle = 360 + angle;
                            }

                            // Rotation is damped to a quarter, so -20 becomes -5 degrees around
                            // the pinch centre.
                            float mode_angle = angle * 0.25f;

                            LogUtil.debug("getangle : " + getPointerAngle(event, currentDistance) + ", mode_angle : " + mode_angle);
                            imageMatrix.postRotate(mode_angle, pinchCenter.x, pinchCenter.y);
                        }
                    }

                }

                break;
        }
        // The matrix is applied on every event, including down and up, which leave it unchanged.
        setImageMatrix(imageMatrix);
        return true;
    }

    public float getPointerAngle(MotionEvent event, float distance)
    {
        //라디안을 각으로 계산해서 리턴
        float mode_angle;

        // acos of dx over distance gives 0..180 degrees. The sign of dy between the pointers picks
        // the half, so the result falls in (0, 360]. Pointer 0 straight above pointer 1 gives 90,
        // straight below gives 270, and level with pointer 0 on the right gives 360. Callers pass
        // a distance already checked to be above 1 or 10.
        mode_angle = (float) Math.acos((event.getX(0) - event.getX(1)) / distance);

        float a = event.getY(0) - event.getY(1);

        if(-a > 0)
            return (float) Math.toDegrees(mode_angle);
        else
            return (float) Math.toDegrees(2* Math.PI - mode_angle);
    }

    /**
     * 표정 추가용 터치 처리
     */
    private boolean handleTouchOffset(MotionEvent event) {
        // Single-finger vertical drag of the mouth guide. A second finger sets IDLE, so moves are
        // ignored until a new down.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TOUCH_DRAG;
                touchDownPoint.set(event.getX(), event.getY());
                startVerticalOffset = verticalOffset;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = TOUCH_IDLE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = TOUCH_IDLE;
                break;
            case MotionEvent.ACTION_MOVE:
                synchronized (imageMatrix) {
                    if (touchMode == TOUCH_DRAG) {
                        // Damped to 40% and clamped to ±12% of the overlay height. With a 1500 px
                        // overlay the limit is ±180, and a 300 px drag down adds 120.
                        verticalOffset = startVerticalOffset + (event.getY() - touchDownPoint.y) * 0.4f;
                        if(verticalOffset > overlayBitmap.getHeight() * 0.12f)
                            verticalOffset = overlayBitmap.getHeight() * 0.12f;
                        if(verticalOffset < -overlayBitmap.getHeight() * 0.12f)
                            verticalOffset = -overlayBitmap.getHeight() * 0.12f;
                    }
                }
                break;
        }
        // Only verticalOffset changes here, not the matrix, so the view is invalidated to redraw
        // the overlay.
        invalidate();
        return true;
    }

    /**
     * 얼굴 스케일링 터치 처리
     */
    private boolean handleTouchAdjust(MotionEvent event) {
        // Two variables work together. touchMode drives the matrix, and a down starts dragging at
        // once with no slop. touchPhase stays PENDING as long as the gesture can still be a tap,
        // which is decided on ACTION_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TOUCH_DRAG;
                savedTouchMatrix.set(imageMatrix);
                touchDownPoint.set(event.getX(), event.getY());
                touchPhase = TOUCH_PENDING;
                break;
            case MotionEvent.ACTION_MOVE:

                synchronized (imageMatrix) {
                    if (touchMode == TOUCH_DRAG) {
                        imageMatrix.set(savedTouchMatrix);
                        // Unlike preview, drag and pinch here follow the fingers 1:1 with no
                        // damping or rotation.
                        imageMatrix.postTranslate(event.getX() - touchDownPoint.x, event.getY() - touchDownPoint.y);
                    } else if (touchMode == TOUCH_PINCH) {
                        float currentDistance = getPointerDistance(event);
                        if (currentDistance > 1f) {
                            float scale = currentDistance / pinchStartDistance;
                            imageMatrix.set(savedTouchMatrix);
                            imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
                        }
                    }
                }
                // The move that first crosses 10 px ends the pending tap. No move reaches the
                // pinch-start code below.
                if (touchPhase == TOUCH_PENDING && distanceBetween(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY()) > 10f) {
                    touchPhase = TOUCH_DRAG;
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch is skipped while StateOfImage equals MODE_FACE_POINTS. touchPhase
                // becomes PINCH so the end of this gesture is not treated as a tap.
                if(StateOfImage != MODE_FACE_POINTS) {
                    pinchStartDistance = getPointerDistance(event);

                    if (pinchStartDistance > 10f && touchMode != TOUCH_PINCH) {
                        savedTouchMatrix.set(imageMatrix);
                        getPointerMidpoint(pinchCenter, event);
                        touchMode = TOUCH_PINCH;
                    }
                    touchPhase = TOUCH_PINCH;
                }
                break;

            case MotionEvent.ACTION_UP:
                touchMode = TOUCH_IDLE;

                // A tap maps the touch point through the inverted imageMatrix into bitmap
                // coordinates. In this mode the matrix holds only translation and scale, so the
                // mean of the two scale entries is the zoom: a fit of 0.5 followed by a 2× pinch
                // passes 1.0.
                if (touchPhase == TOUCH_PENDING) {
                    float[] matrixValues = new float[9];
                    imageMatrix.getValues(matrixValues);
                    float currentScaleFactor = (matrixValues[Matrix.MSCALE_X] + matrixValues[Matrix.MSCALE_Y]) / 2.0f;

                    imageMatrix.invert(inverseMatrix);
                    float[] touchPoint = new float[]{event.getX(), event.getY()};
                    inverseMatrix.mapPoints(touchPoint);
                    int pointIndex = faceEditor.pickPoint(getContext(), touchPoint[0], touchPoint[1], currentScaleFactor, FaceIndices.INDICES);
                    // The callback and redraw happen only when the picked index differs from the
                    // current selection.
                    if (pointIndex != selectedPoint) {
                        if (callback != null) {
                            callback.onFacePointSelected(pointIndex);
                        }

                        invalidate();
                    }
                    selectedPoint = pointIndex;
                }
                touchPhase = TOUCH_IDLE;

                break;
            // Lifting one of two fingers cancels both the motion and the tap, so no point is
            // picked.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = TOUCH_IDLE;
                touchPhase = TOUCH_IDLE;
                break;
        }
        setImageMatrix(imageMatrix);
        return true;
    }

    private void refreshView() {
        onContentChanged();
        invalidate();
    }

    /**
     * 하위 클래스에서 재정의할 수 있는 빈 훅
     */
    public void onContentChanged() {}

    /**
     * 선택할 그려지는 비트맵의 기본 매트릭스
     */
    Matrix imageMatrix = new Matrix();
    /**
     * savedTouchMatrix is the snapshot taken at the start of a gesture. baseMatrix centres and
     * fits the whole bitmap with no face alignment, and the overlay is drawn through it.
     */
    Matrix savedTouchMatrix = new Matrix();
    Matrix baseMatrix = new Matrix();

    /**
     * 판별한 얼굴 모델과 뷰 영역, 비트맵
     * SourceBitmap 과 OverlayBitmap 은 setImageBitmap()에서 기록
     */
    FacePoints originalFace = new FacePoints();
    /**
     * The copy that face-point editing changes. originalFace stays as detected.
     */
    public FacePoints editedFace = new FacePoints();
    float faceRoll = 0;
    /**
     * The view bounds stay -1 until a layout in preview mode, and updateFitMatrix does nothing
     * while any of them is negative.
     */
    int viewLeft = -1;
    int viewRight = -1;
    int viewTop = -1;
    int viewBottom = -1;
    /**
     * The overlay is an ARGB_8888 bitmap the same size as sourceBitmap, so guide shapes use bitmap
     * pixel coordinates. overlayCanvas draws into it.
     */
    Bitmap sourceBitmap = null;
    Bitmap overlayBitmap = null;
    Canvas overlayCanvas = null;
    Matrix inverseImageMatrix = new Matrix();
    int viewMode = MODE_PREVIEW;

    //가이드 모드 진입 전의 이미지 매트릭스, exitEditMode()에서 복원
    Matrix savedMatrix = null;

    /**
     * 셋팅된 원본 얼굴 모델 값
     */
    public void setFaceInfo(FacePoints newModel) {
        // originalFace stays fixed for fitting and guides. editedFace is the copy that
        // FacePointAdjuster changes.
        originalFace.copyFrom(newModel);
        editedFace.copyFrom(newModel);
        // Once a model is present, updateFitMatrix uses its face-aligned branch in preview and
        // guide, so the matrix is refitted here.
        faceRoll = (float) editedFace.tiltAngle;
        updateFitMatrix();
    }

    /**
     * Builds the path from start to end inclusive. The start point is both the moveTo and the
     * first lineTo. closeLoop adds a final segment back to start. Both indices must be valid for
     * the model.
     */
    public Path buildPath(FacePoints model, int start, int end, boolean closeLoop) {
        Path p = new Path();
        PointF pt = model.getPoint(start);
        p.moveTo(pt.x, pt.y);
        for (int i = start; i <= end; i++) {
            pt = model.getPoint(i);
            p.lineTo(pt.x, pt.y);
        }
        if (closeLoop) {
            pt = model.getPoint(start);
            p.lineTo(pt.x, pt.y);
        }
        return p;
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtil.debug("onLayout : " + changed + ", " + left + ", " + top + ", " + right + ", " + bottom);
        // Bounds are recorded only in preview and only when they change. In the other modes a
        // layout change keeps the old bounds and matrix.
        if(viewMode == MODE_PREVIEW) {
            if (changed) {
                viewLeft = left;
                viewTop = top;
                viewRight = right;
                viewBottom = bottom;
                updateFitMatrix();
            }
        }
    }

    /**
     * 얼굴 영역을 중심으로한 뷰로 기본 매트릭스와 이미지 매트릭스를 적용함
     */
    private void updateFitMatrix() {
        // The fit needs a live bitmap and recorded bounds. Until then the call returns without
        // touching any matrix.
        if(sourceBitmap != null && !sourceBitmap.isRecycled() && viewLeft >= 0 && viewTop >= 0 && viewRight >= 0 && viewBottom >= 0) {
            float viewW = viewRight - viewLeft;
            float viewH = viewBottom - viewTop;
            // This is the uniform scale that fits the whole bitmap. For a 1080×1920 view and a
            // 2000×3000 bitmap: min(0.54, 0.64) = 0.54.
            float min = Math.min(viewW / sourceBitmap.getWidth(), viewH / sourceBitmap.getHeight());

            // Face-point mode uses a plain centred fit and resets the gesture snapshot so the next
            // drag starts from it.
            if (viewMode == MODE_FACE_POINTS) {
                imageMatrix.reset();
                float halfViewW = viewW / 2;
                float halfViewH = viewH / 2;
                imageMatrix.postTranslate(halfViewW - sourceBitmap.getWidth() / 2.0f, halfViewH - sourceBitmap.getHeight() / 2.0f);
                imageMatrix.postScale(min, min, halfViewW, halfViewH);
                savedTouchMatrix.set(imageMatrix);
                setImageMatrix(imageMatrix);

            } else if ((viewMode == MODE_PREVIEW) || (viewMode == MODE_GUIDE)) {
                //가이드를 사용해야하기 때문에 감지된 얼굴의 롤을 결정함.
                if (originalFace.points.size() == 0) {
                    // With no model, the plain fit serves as both the image matrix and the base
                    // matrix.
                    imageMatrix.reset();
                    float halfViewW = viewW / 2;
                    float halfViewH = viewH / 2;
                    imageMatrix.postTranslate(halfViewW - sourceBitmap.getWidth() / 2.0f, halfViewH - sourceBitmap.getHeight() / 2.0f);
                    imageMatrix.postScale(min, min, halfViewW, halfViewH);
                    imageMatrix.invert(inverseImageMatrix);
                    setImageMatrix(imageMatrix);
                    baseMatrix.set(imageMatrix);
                } else {
                    //그리기용 기본값 영역과 배율 값 계산
                    baseMatrix.reset();
                    float halfViewW = viewW / 2;
                    float halfViewH = viewH / 2;
                    baseMatrix.postTranslate(halfViewW - sourceBitmap.getWidth() / 2.0f, halfViewH - sourceBitmap.getHeight() / 2.0f);
                    baseMatrix.postScale(min, min, halfViewW, halfViewH);

                    //감지된 얼굴의 좌표 절대값 변경
                    imageMatrix.reset();

                    // Moves the midpoint of points 39 and 40 to (width/2, 0.4 × height), removes
                    // the tilt, then scales so their distance becomes 0.3 × width. These are the
                    // eye-circle positions. For example, a 1000 px wide bitmap with the points 150
                    // apart is scaled by 2, landing them at x 350 and 650.
                    PointF center = originalFace.midpoint(39, 40);

                    PointF centerPos = new PointF(sourceBitmap.getWidth() / 2.0f, sourceBitmap.getHeight() * 0.4f);

                    imageMatrix.postTranslate(centerPos.x - center.x, centerPos.y - center.y);
                    imageMatrix.postRotate(-(float) originalFace.tiltAngle, centerPos.x, centerPos.y);

                    float scale = sourceBitmap.getWidth() * 0.3f / (float)originalFace.distance(39, 40);
                    imageMatrix.postScale(scale, scale, centerPos.x, centerPos.y);

                    // The alignment is done in bitmap space first, then baseMatrix fits the result
                    // into the view, so the detected eyes sit inside the guide circles.
                    imageMatrix.postConcat(baseMatrix);
                    imageMatrix.invert(inverseImageMatrix);
                    setImageMatrix(imageMatrix);
                }
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        // Runs under the drawing lock so onDraw never sees a recycled overlay. With a null bitmap
        // the overlay stays null, so overlays and magnification are skipped, and sourceBitmap
        // keeps its previous value.
        synchronized (imageMatrix) {
            if (overlayBitmap != null) {
                if (!overlayBitmap.isRecycled()) {
                    overlayBitmap.recycle();
                }
                overlayBitmap = null;
            }

            if (bm != null) {
                sourceBitmap = bm;

                //오버레이 비트맵과 캔버스 할당
                overlayBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                overlayCanvas = new Canvas(overlayBitmap);
            }
        }
        // The matrix is refitted because the bitmap size changes the fit.
        updateFitMatrix();
    }

    /**
     * face model and rotation processing
     */
    private PointF vectorBetween(PointF a, PointF b) {
        return new PointF(b.x - a.x, b.y - a.y);
    }

    private double angleDegrees(PointF a, PointF b) {
        // atan2 of a minus b, in degrees in the range -180..180, with y growing downward.
        // initGuidePoints passes (right, left), so level eyes give 0.
        return Math.atan2(a.y - b.y, a.x - b.x) * 180.0 / Math.PI;
    }

    private double distance(PointF a, PointF b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    private double pointDistance(Point a, Point b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    private PointF midpoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    public void resizeFaceModel () {
        // Passes the source bitmap size to editedFace.clampPoints. A bitmap must already be set.
        editedFace.clampPoints(sourceBitmap.getWidth(), sourceBitmap.getHeight());
    }

    public void startFaceEdit() {
        // Enters point editing from any mode without fitting the model to the guides. The refit
        // sets imageMatrix to the plain centred fit.
        faceEditor = new FacePointAdjuster(editedFace);
        viewMode = MODE_FACE_POINTS;
        updateFitMatrix();
        invalidate();
    }


    /**
     * geometry helpers
     */
    public float getPointerDistance(MotionEvent event)
    {
        // Uses pointers 0 and 1 only, so the event must hold at least two pointers. Any further
        // fingers are ignored.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public void getPointerMidpoint(PointF out, MotionEvent event)
    {
        out.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    private float distanceBetween(float x1, float y1, float x2, float y2)
    {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    PointF touchDownPoint = new PointF();
    int touchMode = TOUCH_IDLE;
    /**
     * Null until startFaceEdit or initGuidePoints. dragFaceBy and resetFaceEdit need it set.
     */
    public FacePointAdjuster faceEditor = null;
    /**
     * The mouth-guide shift in bitmap pixels. startVerticalOffset holds its value at the start of
     * a drag.
     */
    float verticalOffset = 0;
    float startVerticalOffset = 0;

    protected float startAngle = 0;


    public void dragFaceBy(float dx, float dy) {
        // 이동량 변환
        imageMatrix.invert(inverseMatrix);
        // Maps the origin and the delta as two points and subtracts them, which cancels the
        // translation and leaves a delta in bitmap units. At a pure zoom of 0.5, a 10 px screen
        // move becomes 20.
        float[] deltaVec = new float[]{0, 0, dx, dy};
        inverseMatrix.mapPoints(deltaVec);
        float worldDX = deltaVec[2] - deltaVec[0];
        float worldDY = deltaVec[3] - deltaVec[1];

        // 얼굴 옮기기
        faceEditor.dragSelected(worldDX, worldDY);
        faceEditor.adjustByMode();
        invalidate();
    }

    public void resetFaceEdit () {
        faceEditor.beginDrag();
    }

    //얼굴 포인트 모드에서는 false 를 리턴함
    public boolean toggleEditMode() {
        // Returns false only in face-point mode, where the mode does not change.
        boolean goToMode = true; // preview or edit

        switch(viewMode) {
            case MODE_PREVIEW:
                // Preview to guide: keeps the matrix the user set up so that exitEditMode can
                // restore it.
                savedMatrix = null;
                savedMatrix = new Matrix();
                savedMatrix.set(imageMatrix);
                verticalOffset = 0; // computeMouthOffset reads it: a drag from an earlier visit must not count
                verticalOffset = computeMouthOffset();

                viewMode = MODE_GUIDE;
                break;
            case MODE_FACE_POINTS:
                goToMode = false;
                break;
            case MODE_GUIDE:
                // Guide to face points: initGuidePoints reads verticalOffset, so the offsets are
                // cleared only after the model is fitted.
                initGuidePoints();
                startVerticalOffset = 0;
                verticalOffset = 0;

                viewMode = MODE_FACE_POINTS;
                break;
        }
        invalidate();

        return goToMode;
    }

    private float computeMouthOffset() {
        if(overlayBitmap == null || overlayBitmap.isRecycled())
            return 0;

        // Scales a copy of originalFace, made by serializing and parsing, by the same factor as
        // the preview alignment, so originalFace itself is left unchanged. The result is then
        // compared with the guide's distance from the eye line to the oval midline, 0.265 × height
        // + verticalOffset. For a 1500 px overlay with offset 0 that is 397.5.
        float scale = overlayBitmap.getWidth() * 0.3f / (float) originalFace.distance(39, 40);

        FacePoints tempFace = new FacePoints();
        tempFace.parsePoints(originalFace.serialize(), 0, 0);
        tempFace.scaleAll(scale, scale);

        return tempFace.getRotatedFaceHeight() - (overlayBitmap.getHeight() * 0.63f + verticalOffset + overlayBitmap.getHeight() * 0.07f / 2.0f - overlayBitmap.getHeight() * 0.4f);
    }

    PointF leftEyePoint = new PointF();
    PointF rightEyePoint = new PointF();
    PointF mouthPoint = new PointF();

    private void initGuidePoints() {
        // Starts from the guide positions in overlay pixels, using the same fractions as
        // drawEyeCircles and drawMouthGuide.
        leftEyePoint.x = overlayBitmap.getWidth() * 0.35f;
        leftEyePoint.y = overlayBitmap.getHeight() * 0.4f;
        rightEyePoint.x = overlayBitmap.getWidth() * 0.65f;
        rightEyePoint.y = overlayBitmap.getHeight() * 0.4f;
        mouthPoint.x = overlayBitmap.getWidth() / 2.0f;
        mouthPoint.y = overlayBitmap.getHeight() * 0.63f + verticalOffset + overlayBitmap.getHeight() * 0.07f / 2.0f;

        //왼눈, 오른눈, 입
        float points[] = new float[]{leftEyePoint.x, leftEyePoint.y, rightEyePoint.x, rightEyePoint.y, mouthPoint.x, mouthPoint.y};

        Matrix inverted = new Matrix();
        imageMatrix.invert(inverted);

        // The overlay is drawn through baseMatrix, so baseMatrix gives view coordinates, and the
        // inverse of the user's imageMatrix takes them onto the photo. The points end up where the
        // guides appeared over the photo.
        Matrix toImage = new Matrix();
        toImage.reset();
        toImage.postConcat(baseMatrix);
        toImage.postConcat(inverted);
        toImage.mapPoints(points);

        leftEyePoint.x = points[0];
        leftEyePoint.y = points[1];
        rightEyePoint.x = points[2];
        rightEyePoint.y = points[3];
        mouthPoint.x = points[4];
        mouthPoint.y = points[5];

        // The mode is set before updateFitMatrix below, so the refit uses the plain face-point
        // fit.
        faceEditor = new FacePointAdjuster(editedFace);
        viewMode = MODE_FACE_POINTS;

        //전체 크기 재조정
        float eyedist = (float) distance(leftEyePoint, rightEyePoint);
        float modelEyeDist = (float) faceEditor.distance(39, 40);
        float scale = eyedist / modelEyeDist;
        faceEditor.scaleAll(scale, scale);

        //회전
        double angle = angleDegrees(rightEyePoint, leftEyePoint);
        faceEditor.rotateTo(angle);

        //눈 위치 결정
        PointF eyeCenter = midpoint(leftEyePoint, rightEyePoint);
        PointF faceEyeCenter = faceEditor.midpoint(39, 40);
        PointF shift = new PointF(faceEyeCenter.x - eyeCenter.x, faceEyeCenter.y - eyeCenter.y);
        faceEditor.shiftAll(shift);

        //입을 이동
        PointF srcEye = faceEditor.midpointOf(new PointF(leftEyePoint.x, leftEyePoint.y), new PointF(rightEyePoint.x, rightEyePoint.y));
        PointF dstMouth = new PointF(mouthPoint.x, mouthPoint.y);
        PointF srcMouth = faceEditor.midpoint(31,41);

        // Passes warpFeatures the guide distance from the eye midpoint to the mouth, minus the
        // model distance between the midpoint of 31 and 41 and the midpoint of 64 and 67. For
        // example, 300 and 260 give 40.
        faceEditor.warpFeatures((float) (distance(srcEye, dstMouth) - distance(srcMouth, faceEditor.midpoint(64,67))));

        updateFitMatrix();
        invalidate();
    }

    public int getCurrentViewMode() {
        // This also refreshes StateOfImage, which handleTouchAdjust reads.
        StateOfImage = this.viewMode;
        return StateOfImage;
    }

    public void exitEditMode() {
        viewMode = MODE_PREVIEW;
        // savedMatrix stays null until the first preview-to-guide toggle. In that case a fresh fit
        // is computed instead of restoring a matrix.
        if (savedMatrix == null) {
            updateFitMatrix();
        } else {
            imageMatrix.set(savedMatrix);
            savedTouchMatrix.set(savedMatrix);
            imageMatrix.invert(inverseMatrix);
            setImageMatrix(imageMatrix);
        }
        invalidate();
    }
}
