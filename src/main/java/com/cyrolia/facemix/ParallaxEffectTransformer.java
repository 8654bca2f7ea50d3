/*
 * A ViewPager page transformer that moves one child view, found by id, against the page's scroll
 * to create a parallax effect. It also scales each page that is not centered by a factor derived
 * from border. Pages at a position of -1 or less, or 1 or more, are left untouched.
 */
package com.cyrolia.facemix;

import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public class ParallaxEffectTransformer implements ViewPager.PageTransformer {
    /**
     * With border 0 the scale factor is (width - 0) / width = 1, so pages that are not centered
     * keep their full size.
     */
    private int border = 0;
    private int id;
    /**
     * The fraction of the page's movement the image moves against. At position 0.5 with a
     * 400px-wide image, it shifts by -(400*0.5)*0.2 = -40px.
     */
    private float speed = 0.2f;

    public ParallaxEffectTransformer(int id) {
        this.id = id;
    }

    @Override
    public void transformPage(View view, float position) {
        View image = view.findViewById(this.id);
        if (image == null) {
            return;
        }
        float percent;
        // On HONEYCOMB and older, the translation and scale are set through ViewCompat; newer
        // levels call View's own setters with the same values.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            if (position > -1.0f && position < 1.0f) {
                ViewCompat.setTranslationX(image, (-(((float) image.getWidth()) * position)) * this.speed);
                percent = (((float) view.getWidth()) - ((float) this.border)) / ((float) view.getWidth());
                // The centered page is reset to scale 1 so it does not keep a scale set on an
                // earlier frame.
                if (position == 0.0f) {
                    ViewCompat.setScaleX(view, 1.0f);
                    ViewCompat.setScaleY(view, 1.0f);
                    return;
                }
                ViewCompat.setScaleY(view, percent);
                ViewCompat.setScaleX(view, percent);
            }
        } else if (position > -1.0f && position < 1.0f) {
            image.setTranslationX((-(((float) image.getWidth()) * position)) * this.speed);
            percent = (((float) view.getWidth()) - ((float) this.border)) / ((float) view.getWidth());
            if (position == 0.0f) {
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                return;
            }
            view.setScaleX(percent);
            view.setScaleY(percent);
        }
    }
}
