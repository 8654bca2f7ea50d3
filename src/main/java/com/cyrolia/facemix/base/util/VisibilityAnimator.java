/*
 * Shows or hides a LinearLayout with a view animation, acting only when the layout actually
 * changes between VISIBLE and GONE.
 */
package com.cyrolia.facemix.base.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.cyrolia.facemix.R;

public class VisibilityAnimator {

    /**
     * The first resource id plays when showing and the second when hiding; a layout already in the
     * wanted state, or INVISIBLE, is left untouched with no animation.
     */
    private static void setVisibilityAnimated(LinearLayout layout, Context context, boolean visible, int visibleAnim, int hiddenAnim) {
        Animation anim;
        if (visible) {
            if (layout.getVisibility() == View.GONE) {
                anim = AnimationUtils.loadAnimation(context, visibleAnim);
                layout.setVisibility(View.VISIBLE);
                layout.startAnimation(anim);
            }
        } else {
            if (layout.getVisibility() == View.VISIBLE) {
                anim = AnimationUtils.loadAnimation(context, hiddenAnim);
                layout.setVisibility(View.GONE);
                layout.startAnimation(anim);
            }
        }
    }

    public static void animateVisibilityRight(LinearLayout layout, Context context, boolean visible) {
        setVisibilityAnimated(layout, context, visible, R.anim.anim_right_out, R.anim.anim_shake_in);
    }

    public static void animateVisibilityLeft(LinearLayout layout, Context context, boolean visible) {
        setVisibilityAnimated(layout, context, visible, R.anim.anim_left_out, R.anim.anim_fade_out);
    }

    /**
     * Each public method only picks an animation pair; for example, animateVisibilityDown(layout,
     * context, true) on a GONE layout makes it VISIBLE and plays anim_down_in.
     */
    public static void animateVisibilityDown(LinearLayout layout, Context context, boolean visible) {
        setVisibilityAnimated(layout, context, visible, R.anim.anim_down_in, R.anim.anim_down_out);
    }
}
