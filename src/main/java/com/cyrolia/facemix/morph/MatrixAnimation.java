/*
 * Bundles a matrix, a start time and a 400 duration; reset restores identity, zero and 400.
 */
package com.cyrolia.facemix.morph;

import android.graphics.Matrix;

public class MatrixAnimation {
    public Matrix matrix = new Matrix();
    public long startTime = 0;
    public long duration = 400;

    public void reset() {
        matrix.reset();
        startTime = 0;
        duration = 400;
    }
}
