package com.cyrolia.facemix.base.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/** A TextView whose text shrinks to fit its size. */
public class AutoResizeTextView extends AppCompatTextView {

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /** Never larger than the given text size, down to half of it. */
    private void init() {
        int max = Math.max(2, (int) getTextSize());
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, max / 2, max, 1, TypedValue.COMPLEX_UNIT_PX);
    }
}
