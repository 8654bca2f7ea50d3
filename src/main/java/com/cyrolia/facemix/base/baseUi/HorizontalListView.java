/*
 * Horizontally scrolling adapter view driven by a GestureDetector. Touches reach the detector
 * directly or, once a move passes 5 pixels, after onInterceptTouchEvent takes them from a child.
 * The listener turns drags into changes of scrollX and flings into a Scroller run, and each change
 * requests a new layout. Taps and long presses are mapped to adapter positions by counting
 * children from currentPosition + 1. scrollX, dataChanged and the scroller are guarded by the
 * view's own monitor, and the data set observer either flags changes or resets all state.
 */
package com.cyrolia.facemix.base.baseUi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

@SuppressLint("WrongConstant")
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Adapter position just before the first child; -1 means the first child is item 0 when taps
     * compute positions.
     */
    public int currentPosition = -1;
    private int minX = 0;
    /**
     * Right bound for flings; Integer.MAX_VALUE leaves it open until it is changed.
     */
    private int maxX = Integer.MAX_VALUE;
    protected Scroller scroller;
    protected int leftViewIndex;

    protected int scrollX;
    private float touchDownX, touchDownY;
    private Queue<View> recycledViews = new LinkedList<View>();


    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    /**
     * Returns the scroll state to its starting values and replaces the Scroller and
     * GestureDetector, dropping any running fling or half-tracked gesture. gestureListener is
     * declared further down, but as a field initializer it is already set when the constructor
     * calls this.
     */
    private synchronized void initState() {
        currentPosition = -1;
        minX = 0;
        leftViewIndex = 0;
        scrollX = 0;
        maxX = Integer.MAX_VALUE;
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    private GestureDetector gestureDetector;
    public AdapterView.OnItemSelectedListener onItemSelectedListener;
    public AdapterView.OnItemClickListener onItemClickListener;
    public AdapterView.OnItemLongClickListener onItemLongClickListener;

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    protected ListAdapter adapter;
    public boolean dataChanged = false;

    /**
     * onChanged only marks the data as changed and keeps the scroll position, while onInvalidated
     * treats the data as gone and resets position and children.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataSetObserver);
        reset();
    }

    /**
     * removeAllViewsInLayout drops the children without a layout request for each removal, and one
     * requestLayout follows.
     */
    public synchronized void reset() {
        initState();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setSelection(int position) {

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height spec's mode is read. When it is AT_MOST and there are children, the
        // height is capped at the tallest child's height from the previous pass, so children of
        // 120 and 160 turn an AT_MOST 800 spec into AT_MOST 160; with no children the spec is
        // kept.
        int widthMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST) {
            int maxHeight = getMaxHeightInChilds();
            if (maxHeight > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                        MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int getMaxHeightInChilds() {
        int maxHeight = 0;
        int childCount = getChildCount();
        View child;
        for (int i = 0; i < childCount; i++) {
            child = getChildAt(i);
            if (maxHeight < child.getMeasuredHeight())
                maxHeight = child.getMeasuredHeight();
        }

        return maxHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector's result decides whether later events of the gesture keep coming to this
        // view.
        boolean handled = gestureDetector.onTouchEvent(ev);
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The DOWN is only recorded and not intercepted, so children still receive taps.
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                float moveY = ev.getY();
                float deltaX = Math.abs(moveX - touchDownX);
                float deltaY = Math.abs(moveY - touchDownY);
                // Either axis past 5 pixels counts as a drag, so even a mostly vertical move is
                // taken from the child.
                if(deltaX > 5 || deltaY > 5){
                    // A child took the DOWN, so the detector gets one here before the drag is taken.
                    MotionEvent down = MotionEvent.obtain(ev);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    gestureDetector.onTouchEvent(down);
                    down.recycle();
                    return true;
                } else {
                    return false;
                }
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }

    public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized(HorizontalListView.this) {
            // The velocity is negated because a finger moving right moves the content toward a
            // lower scrollX; the fling starts at scrollX, is bounded to 0..maxX and has no
            // vertical travel.
            scroller.fling(scrollX, 0, (int)-velocityX, 0, 0, maxX, 0, 0);
        }
        requestLayout();

        return true;
    }

    public boolean handleDown(MotionEvent e) {
        // Stops a running fling as soon as a finger touches, and returns true so the detector goes
        // on to report scrolls and flings.
        scroller.forceFinished(true);
        return true;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return HorizontalListView.this.handleDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return HorizontalListView.this.handleFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized(HorizontalListView.this) {
                // distanceX is the previous x minus the current x, so dragging left increases
                // scrollX; the cast drops fractions of a pixel on each event.
                scrollX += (int)distanceX;
            }
            requestLayout();

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The first child whose on-screen rectangle contains the tap wins; with
            // currentPosition 4, a tap on child 2 reports position 7. The click listener runs
            // before the selected listener, and the tap is consumed even when no child is hit.
            for(int i = 0; i < getChildCount();i++){
                View child = getChildAt(i);
                if(isEventInView(e, child)){
                    if(onItemClickListener != null )onItemClickListener.onItemClick(HorizontalListView.this, child, currentPosition + 1 + i, adapter.getItemId(currentPosition + 1 + i));
                    if(onItemSelectedListener != null ) onItemSelectedListener.onItemSelected(HorizontalListView.this, child, currentPosition + 1 + i, adapter.getItemId(currentPosition + 1 + i));
                    break;
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int childCount = getChildCount();
            for(int i = 0; i < childCount;i++){
                View child = getChildAt(i);
                if(isEventInView(e, child)){
                    if(onItemLongClickListener != null ) onItemLongClickListener.onItemLongClick(HorizontalListView.this, child, currentPosition + 1 + i, adapter.getItemId(currentPosition + 1 + i));
                    break;
                }
            }
        }

        // Raw screen coordinates are compared with the child's screen rectangle, so the result
        // does not depend on where this view sits in its parent.
        private boolean isEventInView(MotionEvent e, View child) {
            Rect viewRect = new Rect();
            int[] childPosition = new int[2];
            child.getLocationOnScreen(childPosition);
            int left = childPosition[0];
            int right = left + child.getWidth();
            int top = childPosition[1];
            int bottom = top + child.getHeight();
            viewRect.set(left, top, right, bottom);
            return viewRect.contains((int) e.getRawX(), (int) e.getRawY());
        }
    };

}
