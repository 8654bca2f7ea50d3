// Stand-in for the horizontal-list library's HListView: every adapter row laid out in one
// horizontally scrolling strip (a HorizontalScrollView holding a horizontal LinearLayout), rebuilt
// when the adapter's data change; tap, single choice (shown activated) and scroll-to-position.
package it.sephiroth.android.library.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Each adapter change reaches rebuild through the observer, which recreates every row at once
 * inside the scroller, and scroll requests wait until onLayout has run. The library's HListView, a
 * horizontal port of ListView, instead creates only the rows in view and reuses rows that scroll
 * out.
 */
public class HListView extends AdapterView<ListAdapter> {

    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;

    private final HorizontalScrollView scroller;
    private final LinearLayout strip;
    private ListAdapter adapter = null;
    private int choiceMode = CHOICE_MODE_NONE;
    private int checkedPosition = -1;

    // A scroll asked for before the rows are laid out waits for the next layout.
    private int pendingPosition = -1;
    private int pendingOffset = 0;
    private int pendingDuration = 0;
    private boolean pendingFromLeft = false;
    private ObjectAnimator scrollAnimator = null;
    private boolean laidOut = false;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(strip, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(scroller, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        checkedPosition = -1;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
        if (choiceMode == CHOICE_MODE_NONE) {
            clearChoices();
        }
    }

    public void clearChoices() {
        checkedPosition = -1;
        showChecked();
    }

    public void setItemChecked(int position, boolean checked) {
        if (choiceMode == CHOICE_MODE_NONE) {
            return;
        }
        if (checked) {
            checkedPosition = position;
        } else if (checkedPosition == position) {
            checkedPosition = -1;
        }
        showChecked();
    }

    /** The strip has no scroll bar of its own: nothing to change. */
    public void setSmoothScrollbarEnabled(boolean enabled) {
    }

    /** Scrolls just enough for the row at position to be fully visible. */
    public void smoothScrollToPosition(int position) {
        scrollLater(position, 0, 250, false);
    }

    /** Scrolls so that the row at position starts offset pixels from the list's left edge. */
    public void smoothScrollToPositionFromLeft(int position, int offset, int duration) {
        scrollLater(position, offset, duration, true);
    }

    private void scrollLater(int position, int offset, int duration, boolean fromLeft) {
        pendingPosition = position;
        pendingOffset = offset;
        pendingDuration = duration;
        pendingFromLeft = fromLeft;
        if (laidOut && !isLayoutRequested() && !strip.isLayoutRequested()) {
            applyPendingScroll();
        } else {
            requestLayout();
        }
    }

    private void applyPendingScroll() {
        int position = pendingPosition;
        pendingPosition = -1;
        if (position < 0 || position >= strip.getChildCount()) {
            return;
        }
        View row = strip.getChildAt(position);
        int current = scroller.getScrollX();
        int target;
        if (pendingFromLeft) {
            target = row.getLeft() - pendingOffset;
        } else if (row.getLeft() < current) {
            target = row.getLeft();
        } else if (row.getRight() > current + scroller.getWidth()) {
            target = row.getRight() - scroller.getWidth();
        } else {
            return;
        }
        int max = Math.max(0, strip.getWidth() - scroller.getWidth());
        target = Math.max(0, Math.min(target, max));
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        scrollAnimator = ObjectAnimator.ofInt(scroller, "scrollX", current, target);
        scrollAnimator.setDuration(pendingDuration);
        scrollAnimator.start();
    }

    private void rebuild() {
        strip.removeAllViews();
        int count = getCount();
        if (checkedPosition >= count) {
            checkedPosition = -1;
        }
        for (int i = 0; i < count; i++) {
            final int position = i;
            // This stub always passes null as the recycled view, so each rebuild asks the adapter
            // for all-new rows. The library's HListView passes a recycled row when it has one, as
            // ListView does.
            View row = adapter.getView(i, null, this);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (choiceMode == CHOICE_MODE_SINGLE) {
                        setItemChecked(position, true);
                    }
                    performItemClick(v, position, adapter.getItemId(position));
                }
            });
            strip.addView(row);
        }
        showChecked();
    }

    private void showChecked() {
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setActivated(i == checkedPosition);
        }
    }

    /** Rows inflated with this list as parent get strip (LinearLayout) parameters. */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LinearLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(scroller, widthMeasureSpec, heightMeasureSpec);
        int width = scroller.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        int height = scroller.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        scroller.layout(getPaddingLeft(), getPaddingTop(),
                r - l - getPaddingRight(), b - t - getPaddingBottom());
        laidOut = true;
        if (pendingPosition >= 0) {
            applyPendingScroll();
        }
    }
}
