/*
 * Builds one colour-matrix filter from four adjustments. They apply in order: saturation, hue
 * rotation, then contrast together with brightness.
 */
package com.cyrolia.facemix.morph;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilterFactory {

    /**
     * brightness -100..100 (an offset), contrast -100..100, saturation -100..100 (0 leaves each
     * unchanged), hue -180..180 degrees. Null when all are neutral.
     */
    public static ColorFilter create(int brightness, int contrast, int saturation, int hue) {
        if (brightness == 0 && contrast == 0 && saturation == 0 && hue == 0) {
            return null;
        }
        ColorMatrix matrix = new ColorMatrix();
        // Saturation -100 gives factor 0 (grayscale) and 100 gives factor 2.
        matrix.setSaturation(1 + saturation / 100f);

        double angle = Math.toRadians(hue);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // Luminance weights of the standard hue-rotation matrix. At hue 0 (cos 1, sin 0) each row
        // reduces to the identity.
        float r = 0.213f, g = 0.715f, b = 0.072f;
        matrix.postConcat(new ColorMatrix(new float[]{
                r + cos * (1 - r) - sin * r, g - cos * g - sin * g, b - cos * b + sin * (1 - b), 0, 0,
                r - cos * r + sin * 0.143f, g + cos * (1 - g) + sin * 0.140f, b - cos * b - sin * 0.283f, 0, 0,
                r - cos * r - sin * (1 - r), g - cos * g + sin * g, b + cos * (1 - b) + sin * b, 0, 0,
                0, 0, 0, 1, 0}));

        float scale = 1 + contrast / 100f;
        // Contrast scales around 128, so 128 stays fixed. Contrast 50 gives scale 1.5 and offset
        // -64, so 200 becomes 236. Brightness is then added directly to every channel.
        float offset = 128 * (1 - scale) + brightness;
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));
        return new ColorMatrixColorFilter(matrix);
    }
}
