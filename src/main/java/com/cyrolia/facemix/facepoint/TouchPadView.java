/*
 * Touch pad that draws a white frame with a center crosshair and turns a one-finger drag into
 * offsets from where the finger landed, delivered to DragCallback. Each move reports the total
 * offset from the down point, and lifting the finger reports the end only if the drag was never
 * interrupted. A second finger, or a move with no callback set, switches to PAD_HOLD, which stops
 * any further reports in that gesture.
 */
package com.cyrolia.facemix.facepoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchPadView extends View
{
    static final int PAD_IDLE=0;
    static final int PAD_DRAG=1;
    static final int PAD_HOLD=2;

    Paint gridPaint=null;
    DragCallback dragCallback=null;
    PointF touchOrigin=new PointF();
    int touchState=PAD_IDLE;

    public TouchPadView(Context context){
        super(context);
    }

    public TouchPadView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public TouchPadView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setCallbackOnDrag(DragCallback dragCallback){
        this.dragCallback=dragCallback;
    }
    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The paint is created on the first draw and reused for every draw after.
        if (gridPaint==null)
            initPaint();
        synchronized(gridPaint){
            canvas.drawRect(0, 0,getWidth(),getHeight(),gridPaint);
            Path path=new Path();
            // Crosshair arms reach 3% of the width and 5% of the height to each side of the
            // center.
            path.moveTo(getWidth()/2-getWidth()*0.03f,getHeight()/2);
            path.lineTo(getWidth()/2+getWidth()*0.03f,getHeight()/2);
            path.moveTo(getWidth()/2,getHeight()/2-getHeight()*0.05f);
            path.lineTo(getWidth()/2,getHeight()/2+getHeight()*0.05f);
            canvas.drawPath(path,gridPaint);
        }
    }

    private void initPaint()
    {
        gridPaint=new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);

        gridPaint.setColor(Color.WHITE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(3f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action=event.getAction() & MotionEvent.ACTION_MASK;
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                touchOrigin.set(event.getX(),event.getY());
                touchState=PAD_DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no callback set switches to hold instead of dragging.
                if(touchState==PAD_DRAG && dragCallback!=null)
                    dragCallback.onDragMove(event.getX()-touchOrigin.x,event.getY()-touchOrigin.y);
                else
                    touchState=PAD_HOLD;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchState=PAD_HOLD;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a secondary finger goes to idle, so the rest of that gesture reports
                // nothing.
                touchState=PAD_IDLE;
                break;
            case MotionEvent.ACTION_UP:
                // onDragEnd fires only for an uninterrupted drag with a callback set.
                if(touchState==PAD_DRAG && dragCallback!=null)
                    dragCallback.onDragEnd();
                touchState=PAD_IDLE;
                break;
        }
        return super.onTouchEvent(event);
    }
}
