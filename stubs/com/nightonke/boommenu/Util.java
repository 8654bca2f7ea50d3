// Stand-in for the boom menu library's helpers: only the dp-to-pixel conversion the app calls.
package com.nightonke.boommenu;

import android.content.res.Resources;

public class Util {

    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
