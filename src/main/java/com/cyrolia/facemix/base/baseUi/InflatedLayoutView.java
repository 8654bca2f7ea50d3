/*
 * Linear layout whose content is inflated from the layout resource passed to the constructor, with
 * itself as the root. removeFromWindow detaches it from the WindowManager only while
 * OverlayState.noticeShowing is set, then clears the flag. Both steps run under OverlayState.lock,
 * the same lock and flag that NoticeView uses for types 1 and 2.
 */
package com.cyrolia.facemix.base.baseUi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cyrolia.facemix.base.util.OverlayState;

@SuppressLint("WrongConstant")
public class InflatedLayoutView extends LinearLayout {

    public InflatedLayoutView(Context context, int layout) {
        super(context);

        inflateLayout(layout);
    }

    private void inflateLayout(int layout) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(layout, this, true);
        }
    }

    public void removeFromWindow() {
        synchronized (OverlayState.lock) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            if (OverlayState.noticeShowing) {
                wm.removeView(this);
                OverlayState.noticeShowing = false;
            }
        }
    }
}
