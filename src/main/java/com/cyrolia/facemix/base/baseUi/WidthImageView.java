/*
 * Image view that takes its width from the width measure spec and sets its height to keep the
 * drawable's aspect ratio; without a drawable it measures normally.
 */
package com.cyrolia.facemix.base.baseUi;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class WidthImageView extends AppCompatImageView {
    public WidthImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
    public WidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public WidthImageView (Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(getDrawable() == null){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer arithmetic truncates: a 1080-pixel width with a 400x300 drawable gives 810, and
        // 1000 with a 300x200 drawable gives 666.
        int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
