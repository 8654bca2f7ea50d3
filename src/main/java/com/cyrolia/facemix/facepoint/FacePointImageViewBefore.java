/*
 * Shows a face image and lets the user adjust face landmarks on it, in one of two modes chosen by
 * viewMode. In landmark mode the bitmap is fitted and centered by imageMatrix. Draggable FacePoint
 * handles are drawn in bitmap coordinates, and touches are mapped back through inverseImageMatrix
 * to pick and move a handle. Each down, up or pointer change calls resetTouch, which refits
 * adjustedFaceModel from faceModel to the handle positions. In overlay mode one finger pans and
 * two fingers pinch-zoom overlayMatrix, and a tap that never moved asks drawer for the landmark
 * under it and reports a change to pointListener. fitImageToView runs from both setImageBitmap and
 * onLayout and does nothing until a bitmap and layout bounds both exist. Overlay mode needs drawer
 * assigned before it draws or takes a tap.
 */
package com.cyrolia.facemix.facepoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyrolia.facemix.base.baseA.FacePoints;
import com.cyrolia.facemix.base.util.DisplayUtil;
import com.cyrolia.facemix.core.FaceIndices;

import java.util.ArrayList;
import java.util.List;

public class FacePointImageViewBefore extends AppCompatImageView {
    /**
     * pointerMode values for overlay gestures: MODE_ONE pans with one finger, MODE_TWO
     * pinch-zooms, and MODE_NONE is set when a finger lifts.
     */
    static final int MODE_NONE=0;
    static final int MODE_ONE=1;
    static final int MODE_TWO=2;
    static final int MODE_THREE=3;
    static final int MODE_FOUR=4;
    static final int MODE_FIVE=5;


    /**
     * viewMode values; each selects both the drawing path in onDraw and the handler in
     * onTouchEvent.
     */
    public static final int MODE_LANDMARKS =0;
    public static final int MODE_OVERLAY=1;

    /**
     * Together with left, right and top, -1 means no layout has been recorded yet; fitImageToView
     * waits until all four are non-negative.
     */
    int bottom=-1;

    /**
     * The bitmap last passed to setImageBitmap; its size drives the fit scale and the magnifier
     * crops from it.
     */
    Bitmap sourceBitmap=null;
    /**
     * Maps bitmap coordinates to view coordinates in landmark mode; the inverse maps touches back
     * into bitmap coordinates for hitTest and dragTo.
     */
    Matrix imageMatrix=new Matrix();
    Matrix inverseImageMatrix=new Matrix();

    String tag;
    int viewMode=MODE_LANDMARKS ;
    /**
     * Draws the face in overlay mode and resolves a tap position to a landmark index.
     */
    public FacePointAdjuster drawer=null;
    /**
     * Current pan/zoom; savedOverlayMatrix is the snapshot taken when a gesture starts, so each
     * move is rebuilt from the snapshot instead of accumulating per event.
     */
    Matrix overlayMatrix=new Matrix();
    Matrix savedOverlayMatrix=new Matrix();
    /**
     * First finger's down position in view coordinates; the base for panning and for the 10px
     * tap-versus-drag test.
     */
    PointF touchDownPoint=new PointF();
    PointF zoomCenter=new PointF();
    /**
     * Finger spacing when the pinch began; the zoom factor is current spacing divided by this.
     */
    float startSpread=1.0f;
    /**
     * Landmark index picked by the last overlay tap, -1 before any pick; passed to drawFace.
     */
    int selectedIndex=-1;
    Matrix inverseOverlayMatrix=new Matrix();
    /**
     * Set to TOUCH_PENDING on down and changed once the finger moves or a second finger lands; an
     * up event counts as a tap only while still pending.
     */
    int touchState=TOUCH_NONE;
    OnFacePointSelectedListener pointListener=null;
    int pointerMode=MODE_NONE;

    Bitmap landmarkBitmap=null;
    Bitmap maskBitmap=null;
    Bitmap previewBitmap=null;
    Bitmap thumbBitmap=null;
    Bitmap tempBitmap=null;
    /**
     * Reference model that alignFacePoints copies into adjustedFaceModel each time; its tiltAngle
     * also offsets the drawing angle of type 2 and 4 handles.
     */
    FacePoints faceModel=new FacePoints();
    public FacePoints adjustedFaceModel=new FacePoints();
    /**
     * Face tilt in degrees from the eye line, set by alignFacePoints and used to rotate the handle
     * images.
     */
    float rotationAngle=0.0f;
    /**
     * Handles in bitmap coordinates; alignFacePoints reads type 0 and 1 as the left and right eye
     * centers, 4 as nose, 2 as chin and 3 as mouth.
     */
    List<FacePoint> facePoints=new ArrayList<FacePoint>();
    /**
     * Handle currently being dragged, or null; while set, a magnifier is drawn around it.
     */
    FacePoint selectedPoint=null;

    //view bounds from the last layout
    int left=-1;
    int right=-1;
    int top=-1;
    /**
     * touchState values; TOUCH_ZOOM is set when a second finger lands.
     */
    static final int TOUCH_NONE=0;
    static final int TOUCH_DRAG =1;
    static final int TOUCH_ZOOM=2;
    static final int TOUCH_PENDING=10;

    public FacePointImageViewBefore(Context context){
        super(context);
    }

    public FacePointImageViewBefore(Context context,AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public FacePointImageViewBefore(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The base class draws the bitmap through the image matrix first, so the mode-specific
        // drawing lands on top.
        super.onDraw(canvas);
        switch (viewMode)
        {
            case MODE_LANDMARKS:
                drawLandmarks(canvas);
                break;
            case MODE_OVERLAY:
                drawOverlay(canvas);
                break;
        }
    }

    private void drawOverlay(Canvas canvas)
    {
        canvas.save();
        // Concatenating the pan/zoom lets drawer work in bitmap coordinates while following the
        // displayed image; restore keeps it off later drawing.
        canvas.concat(overlayMatrix);
        drawer.drawFace(canvas,selectedIndex,FaceIndices.INDICES,true,true,true,true,true);
        canvas.restore();
    }

    /** Draw the face points and, while a point is dragged, a magnifier around it
     */
    private void drawLandmarks(Canvas canvas) {

            canvas.save();
            // Handles and magnifier are in bitmap coordinates, so the image matrix places them
            // exactly over the fitted image.
            canvas.concat(imageMatrix);
            for (int i = 0; i < facePoints.size(); i++){
                FacePoint p=facePoints.get(i);
                // Types 2 and 4 are turned by the face tilt minus the model's own tilt; all other
                // types use the face tilt alone.
                if(p.type==2 || p.type==4)
                    p.drawRotated(canvas,(float)(rotationAngle-faceModel.tiltAngle));
                else
                    p.drawRotated(canvas,rotationAngle);
            }
            if(selectedPoint!=null)
                drawMagnifier(canvas,selectedPoint.x,selectedPoint.y);
            canvas.restore();
    }

    private void drawMagnifier(Canvas canvas,float x,float y)
    {
        if(sourceBitmap!=null)
        {
            // Side of the crop square in bitmap pixels; the canvas matrix scales the result along
            // with the image.
            int p=DisplayUtil.dpToPx(getContext(),40);
            float p2=p/2.0f;
            // Clamps the center so the crop stays inside the bitmap with a 1px margin; e.g. p=80
            // and x=10 gives x=41, so the crop starts at column 1.
            if(x-p2<=0.0f)
                x=1f+p2;
            if(x+p2 >= sourceBitmap.getWidth())
                x=sourceBitmap.getWidth()-p2-1f;
            if(y-p2<=0.0f)
                y=1f+p2;
            if(y+p2>= sourceBitmap.getHeight())
                y= sourceBitmap.getHeight()-p2-1f;

            Bitmap srcBitmap=Bitmap.createBitmap(sourceBitmap,(int)(x-p/2),(int)(y-p/2),p,p);

            // Doubling the crop to 2p gives a 2x magnification; only the scaled copy is needed
            // afterwards, so the crop is recycled.
            Bitmap bmp=Bitmap.createScaledBitmap(srcBitmap,p*2,p*2,true);
            srcBitmap.recycle();
            RectF rect=new RectF();
            // Centered horizontally over the point, with its bottom 0.2 of its height above the
            // point (top = y-1.2h, bottom = y-0.2h), so the finger does not cover it.
            rect.left=x-bmp.getWidth()/2;
            rect.top=y-(bmp.getHeight()*1.2f);
            rect.right=rect.left+bmp.getWidth();
            rect.bottom=rect.top+bmp.getHeight();

            canvas.drawBitmap(bmp,rect.left,rect.top,null);
            bmp.recycle();
            // Semi-transparent white frame plus a crosshair whose arms span 10% of the side each
            // way, marking the magnified point.
            Paint paint=new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setAlpha(180);
            canvas.drawRect(rect,paint);
            canvas.drawLine(rect.centerX()-rect.width()*0.1f,rect.centerY(),
                    rect.centerX()+rect.width()*0.1f,rect.centerY(),paint);
            canvas.drawLine(rect.centerX(),rect.centerY()-rect.height()*0.1f,
                    rect.centerX(),rect.centerY()+rect.height()*0.1f,paint);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Modes other than the two known ones fall back to default image view handling.
        switch (viewMode)
        {
            case MODE_LANDMARKS:
                return handleLandmarkTouch(event);
            case MODE_OVERLAY:
                return handleOverlayTouch(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    /**Process touch events for facial landmark detection mode
     *
     */
    private boolean handleLandmarkTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Realigns the model to the current handles and clears any selection before
                // choosing a new handle.
                resetTouch();
                //select the touched point, if any
                for (int i = 0; i < facePoints.size(); i++){
                    if(facePoints.get(i).hitTest((int)event.getX(),(int)event.getY(),inverseImageMatrix)){
                        selectedPoint = facePoints.get(i);
                        // Stores the view-space touch and the handle's position so later moves are
                        // applied relative to them.
                        selectedPoint.beginDrag(event.getX(),event.getY());
                        invalidate();
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if(selectedPoint!=null){
                    // Moves by the touch displacement mapped into bitmap coordinates.
                    selectedPoint.dragTo(event.getX(),event.getY(),inverseImageMatrix);
                    invalidate();
                }
                break;

            // Releasing refits the model to the moved handle and hides the magnifier.
            case MotionEvent.ACTION_UP:
                resetTouch();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                resetTouch();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                resetTouch();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void resetTouch()
    {
        // Called from down, up and pointer changes, so the adjusted model follows each finished
        // drag.
        alignFacePoints();
        selectedPoint=null;
        invalidate();   //draw adjusted/new landmarks
    }

    private boolean handleOverlayTouch(MotionEvent event)
    {
        // Masking strips the pointer index so multi-finger actions match their cases.
        int action=event.getAction() & MotionEvent.ACTION_MASK;
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                // A single finger starts a pan from a snapshot of the current matrix.
                pointerMode=MODE_ONE;
                savedOverlayMatrix.set(overlayMatrix);
                touchDownPoint.set(event.getX(),event.getY());
                touchState=TOUCH_PENDING;
                break;
            case MotionEvent.ACTION_MOVE:
                synchronized (overlayMatrix)
                {
                    if(pointerMode==MODE_ONE) //pan image
                    {
                        // Rebuilt from the snapshot plus the total offset since down; e.g. down
                        // (100,100) and now (130,90) translates the saved matrix by (30,-10).
                        overlayMatrix.set(savedOverlayMatrix);
                        overlayMatrix.postTranslate(event.getX()-touchDownPoint.x,event.getY()-touchDownPoint.y);
                    }
                    else if(pointerMode==MODE_TWO) //zoom image
                    {
                        // Spacings of 1px or less are ignored; otherwise scale is relative to the
                        // start, e.g. start 200 and now 300 zooms the snapshot 1.5x about
                        // zoomCenter.
                        float s=spacing(event);
                        if(s>1.0f)
                        {
                            float scale=s/startSpread;
                            overlayMatrix.set(savedOverlayMatrix);
                            overlayMatrix.postScale(scale, scale, zoomCenter.x, zoomCenter.y);
                        }
                    }
                }
                // Moving more than 10px from the down point turns a pending tap into a drag, so
                // the up event will not pick a landmark.
                if(touchState==TOUCH_PENDING && distanceXY(touchDownPoint.x,touchDownPoint.y,
                        event.getX(),event.getY())>10.0f)
                {
                    touchState=TOUCH_DRAG;
                    setImageMatrix(overlayMatrix);
                    break;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN: //second pointer: start pinch zoom and save the current matrix
                startSpread=spacing(event);
                // Zoom starts only when the fingers are more than 10px apart and no zoom is
                // running; either way the state leaves pending, which cancels the tap.
                if(startSpread>10f && pointerMode!=MODE_TWO)
                {
                    savedOverlayMatrix.set(overlayMatrix);
                    setMidPoint(zoomCenter,event);
                    pointerMode=MODE_TWO;
                }
                touchState=TOUCH_ZOOM;
                break;
            case MotionEvent.ACTION_UP:
                // A tap maps the touch into bitmap coordinates through the inverse pan/zoom and
                // passes the average of the X and Y scale as the current zoom to pickPoint.
                pointerMode=MODE_NONE;
                if(touchState==TOUCH_PENDING)   //check point selection
                {
                    float[] values=new float[9];
                    overlayMatrix.getValues(values);
                    overlayMatrix.invert(inverseOverlayMatrix);
                    float[] p=new float[2];
                    p[0]=event.getX();
                    p[1]=event.getY();
                    inverseOverlayMatrix.mapPoints(p);
                    int landmarkIndex=drawer.pickPoint(getContext(), p[0], p[1], (values[Matrix.MSCALE_X]+values[Matrix.MSCALE_Y])/2.0f, FaceIndices.INDICES);
                    // The listener and a redraw happen only when the picked index changes; the
                    // index is stored either way.
                    if(landmarkIndex!=selectedIndex)
                    {
                        if(pointListener!=null)
                            pointListener.onFacePointSelected(landmarkIndex);
                        invalidate();
                    }
                    selectedIndex=landmarkIndex;
                }
                touchState=TOUCH_NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers stops panning and zooming; the remaining finger does
                // nothing until a new down.
                pointerMode=MODE_NONE;
                touchState=TOUCH_NONE;
                break;
        }
        // Runs after every event, so the displayed image follows overlayMatrix continuously.
        setImageMatrix(overlayMatrix);  //Apply transformations to original image
        return true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds are recorded, and the fit redone, only in landmark mode.
        if(viewMode== MODE_LANDMARKS){
            this.left=left;
            this.top=top;
            this.right=right;
            this.bottom=bottom;
            fitImageToView();
        }
    }

    /** Apply matrix transformation to image to fit within view (imageMatrix)
     *  save inverse matrix transformation for use in touchPoint selection (inverseImageMatrix)
     */
    private void fitImageToView(){
        // Whichever of setImageBitmap and onLayout comes second completes the fit, since both call
        // this.
        if(sourceBitmap==null || sourceBitmap.isRecycled() || left<0 || top<0 || right<0 || bottom<0)
            return;
        float viewWidth=right-left;
        float viewHeight=bottom-top;
        // Uniform fit scale; e.g. a 1080x1920 view and 2000x3000 bitmap give min(0.54, 0.64) =
        // 0.54, letterboxing left and right.
        float scale=Math.min(viewWidth/ sourceBitmap.getWidth(),viewHeight/ sourceBitmap.getHeight());
        switch (viewMode) {
            case MODE_LANDMARKS:
                imageMatrix.reset();
                float halfViewWidth = viewWidth / 2.0f;
                float halfViewHeight = viewHeight / 2.0f;
                // Centering first and then scaling about the view center keeps the fitted image
                // centered.
                imageMatrix.postTranslate(halfViewWidth- sourceBitmap.getWidth() / 2.0f, halfViewHeight- sourceBitmap.getHeight() / 2.0f);
                imageMatrix.postScale(scale, scale, halfViewWidth, halfViewHeight);
                imageMatrix.invert(inverseImageMatrix); //needed for touch handling
                setImageMatrix(imageMatrix);
                break;
            case MODE_OVERLAY:
                overlayMatrix.reset();
                float hw=viewWidth/2.0f;
                float hh=viewHeight/2.0f;
                overlayMatrix.postTranslate(hw-sourceBitmap.getWidth()/2.0f, hh-sourceBitmap.getHeight()/2.0f);
                overlayMatrix.postScale(scale, scale, hw, hh);
                // Makes the fitted matrix the base for the next pan or zoom.
                savedOverlayMatrix.set(overlayMatrix);
                setImageMatrix(overlayMatrix);
                break;
        }
    }

    /** Sets the image bitmap to display and calls fitImageToView method to fit bitmap within view if the view dimensions are available
     */
    @Override
    public void setImageBitmap(Bitmap bmp){
        // The bitmap is stored after the base class takes it, then the fit is tried with whatever
        // bounds are known.
        super.setImageBitmap(bmp);
        this.sourceBitmap=bmp;
        fitImageToView();
    }


    /**If there are face points, fit the adjusted face model to their positions:
     * scale, shift and rotate the model points based on the face point displacements
     */
    public void alignFacePoints()
    {
        // Returns without change unless there are handles and the left eye, right eye, nose and
        // mouth handles exist.
        if(facePoints==null || facePoints.size()==0)
            return;
        FacePoint leftCenter=findPointByType(0);
        FacePoint rightCenter=findPointByType(1);
        FacePoint nose=findPointByType(4);
        FacePoint chin=findPointByType(2);
        FacePoint mouth=findPointByType(3);

        if(leftCenter==null || rightCenter==null || nose==null || mouth==null)
            return;

        //translate / scale / rotate rest of face points positions
        double interEyeDistM=faceModel.distance(39,40);
        double noseDistM=distance(faceModel.midpoint(39,40),faceModel.getPoint(7));
        double interEyeDist=distance(leftCenter.getPosition(),rightCenter.getPosition());
        double interEyeMid=distance(midpoint(leftCenter.getPosition(),rightCenter.getPosition()),nose.getPosition());

        // Copying the model each time makes the alignment start fresh instead of compounding on
        // the previous result.
        adjustedFaceModel.copyFrom(faceModel);
        adjustedFaceModel.scaleAll((float)(interEyeDist/interEyeDistM),(float)(interEyeMid/noseDistM));
        //reset middle-eye position
        PointF middleEyeM=new PointF(adjustedFaceModel.midpoint(39,40).x,adjustedFaceModel.midpoint(39,40).y);
        PointF middleEyeP=midpoint(leftCenter.getPosition(),rightCenter.getPosition());
        adjustedFaceModel.shiftAll(new PointF(middleEyeM.x-middleEyeP.x,middleEyeM.y-middleEyeP.y));

        //shift point ranges to the face points
        adjustedFaceModel.shiftRange(vectorBetween(leftCenter.getPosition(),adjustedFaceModel.leftEyeCenter),17,22);
        adjustedFaceModel.shiftRange(vectorBetween(leftCenter.getPosition(),adjustedFaceModel.leftEyeCenter),30,39);
        adjustedFaceModel.shiftRange(vectorBetween(rightCenter.getPosition(),adjustedFaceModel.rightEyeCenter),23,29);
        adjustedFaceModel.shiftRange(vectorBetween(rightCenter.getPosition(),adjustedFaceModel.rightEyeCenter),40,48);
        adjustedFaceModel.shiftRange(vectorBetween(chin.getPosition(),adjustedFaceModel.getCenter()),49,59);
        adjustedFaceModel.shiftRange(vectorBetween(mouth.getPosition(),adjustedFaceModel.midpoint(63,75)),60,77);

        //rotate points for face tilt
        rotationAngle=(float)angleBetween(rightCenter.getPosition(),leftCenter.getPosition());
        // Each range turns about its own anchor: the eye centers, model point 53 or the mouth
        // midpoint of 63 and 75.
        adjustedFaceModel.rotateRange(adjustedFaceModel.leftEyeCenter,rotationAngle,17,22);
        adjustedFaceModel.rotateRange(adjustedFaceModel.leftEyeCenter,rotationAngle,30,39);
        adjustedFaceModel.rotateRange(adjustedFaceModel.rightEyeCenter,rotationAngle,23,29);
        adjustedFaceModel.rotateRange(adjustedFaceModel.rightEyeCenter,rotationAngle,40,48);
        adjustedFaceModel.rotateRange(adjustedFaceModel.getPoint(53),rotationAngle,49,59);
        adjustedFaceModel.rotateRange(adjustedFaceModel.midpoint(63,75),rotationAngle,60,77);

        //rotate points 1..16 by the tilt between nose and eye midpoint
        float rotationAngleN=(float)angleBetween(nose.getPosition(),midpoint(leftCenter.getPosition(),rightCenter.getPosition()))-90;
        adjustedFaceModel.rotateRange(adjustedFaceModel.getPoint(53),rotationAngleN,1,16);
    }

    private PointF vectorBetween(PointF p1,PointF p2){
        // Vector pointing from p1 to p2.
        return new PointF(p2.x-p1.x,p2.y-p1.y);
    }
    private double angleBetween(PointF a,PointF b){
        // Degrees in the range -180 to 180, measured from b to a.
        return Math.atan2(a.y-b.y,a.x-b.x)*180.0/Math.PI;
    }
    private double distance(PointF p1,PointF p2){
        return Math.sqrt(Math.pow(p1.x-p2.x,2)+Math.pow(p1.y-p2.y,2));
    }
    private PointF midpoint(PointF a,PointF b){
        return new PointF((a.x+b.x)/2.0f,(a.y+b.y)/2.0f);
    }

    public FacePoint findPointByType(int type)
    {
        for(int i=0;i<facePoints.size();i++)
            if(facePoints.get(i).type==type)
                return facePoints.get(i);
        return null;
    }

    /**
     * Reads pointers 0 and 1, so it needs at least two pointers down.
     */
    public float spacing(MotionEvent event) {
        float x=event.getX(0)-event.getX(1);
        float y=event.getY(0)-event.getY(1);
        return (float)Math.sqrt(x*x+y*y);
    }

    /**
     * Writes into the given point, so the caller's zoomCenter is reused without allocation.
     */
    public void setMidPoint(PointF point,MotionEvent event) {
        float x=event.getX(0)+event.getX(1);
        float y=event.getY(0)+event.getY(1);
        point.set(x/2, y/2);
    }

    private float distanceXY(float x1,float y1,float x2,float y2)
    {
        return (float)Math.sqrt(Math.pow(x1-x2,2)+Math.pow(y1-y2,2));
    }

    /**
     * Draggable handle whose position is in bitmap coordinates and whose image is drawn centered
     * on it.
     */
    public static class FacePoint
    {
        public float x;
        public float y;
        public int type;
        public PointF downPoint=new PointF();
        public PointF startPoint=new PointF();
        public Bitmap bitmap;

        public void init(Bitmap image,PointF position,int pointType){
            this.type= pointType;
            this.x=position.x;
            this.y=position.y;
            this.bitmap=image;
        }

        public PointF getPosition() {
            // Returns a new PointF, so changing the result does not move the handle.
            return new PointF(x,y);
        }

        public void drawRotated(Canvas canvas,float angle)
        {
            if(bitmap!=null) //check valid image
            {
                float left = x - bitmap.getWidth() / 2;
                float top = y - bitmap.getHeight() / 2;
                canvas.save();
                // Rotates about the handle's own center; save and restore keep the rotation off
                // other drawing.
                canvas.rotate(angle, x, y);
                canvas.drawBitmap(bitmap, left, top, null);
                canvas.restore();
            }
        }

        public boolean hitTest(float tx,float ty,Matrix m)
        {
            float[] p=new float[2];
            p[0]=tx;
            p[1]=ty;
            // Maps the touch through m into bitmap coordinates, then tests it against the image
            // box centered on the handle using integer coordinates.
            m.mapPoints(p);
            Rect r=new Rect((int)(x-bitmap.getWidth()/2),(int)(y-bitmap.getHeight()/2),
                    (int)(x+bitmap.getWidth()/2),(int)(y+bitmap.getHeight()/2));
            return r.contains((int)p[0],(int)p[1]);
        }

        public void beginDrag(float tx,float ty){
            // downPoint stays in view coordinates; dragTo maps it through the matrix each time.
            downPoint.set(tx,ty);
            startPoint.set(x,y);
        }

        public void saveStartPoint(){
            startPoint.set(x,y);
        }

        /**
         * Maps the down and current touches through m and moves the handle by their difference;
         * e.g. with a fit scale of 0.5, a 10px finger move moves the handle 20 bitmap pixels.
         */
        public void dragTo(float tx,float ty,Matrix m){
            float[] p=new float[2];
            p[0]=downPoint.x;
            p[1]=downPoint.y;
            m.mapPoints(p);
            float downX=p[0];
            float downY=p[1];
            p[0]=tx;
            p[1]=ty;
            m.mapPoints(p);
            downX-=p[0];
            downY-=p[1];
            x=startPoint.x-downX;
            y=startPoint.y-downY;
        }
    }
}
