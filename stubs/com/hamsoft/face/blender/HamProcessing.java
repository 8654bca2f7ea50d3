// Stand-in for the native image and landmark library: JPEG saving, blur and colour presets are
// done here in plain Java; face landmark detection is not rebuilt (getLandmarks finds no face).
package com.hamsoft.face.blender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HamProcessing {

    /** Writes the bitmap as a JPEG (quality 95), making the parent folders; the bitmap is kept. */
    public void saveImage(Bitmap bitmap, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Blurs the (mutable) bitmap in place: three box-blur passes of the given radius each way. */
    public void BBlur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (radius < 1 || w == 0 || h == 0) {
            return;
        }
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, h, w, w, 1, radius);
            boxBlur(temp, pixels, w, h, 1, w, radius);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * One sliding-window pass along lines of len pixels: line n starts at n * lineStep and its
     * pixels are step apart. Edges repeat the border pixel.
     */
    private static void boxBlur(int[] in, int[] out, int lines, int len, int lineStep, int step, int r) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + Math.max(0, Math.min(i, len - 1)) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < len; x++) {
                out[base + x * step] = ((a / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
                int pOut = in[base + Math.max(x - r, 0) * step];
                int pIn = in[base + Math.min(x + r + 1, len - 1) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                green += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                blue += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    /**
     * Draws src into dst (same size) through colour preset filterId; 1 (or an unknown id) copies
     * unchanged. src may be dst. The last two arguments are unused.
     */
    public void makeFilter(Bitmap src, Bitmap dst, int filterId, int unused1, int unused2) {
        Bitmap from = src;
        if (src == dst) {
            from = src.copy(Bitmap.Config.ARGB_8888, false);
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(presetMatrix(filterId)));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(dst).drawBitmap(from, 0, 0, paint);
        if (from != src) {
            from.recycle();
        }
    }

    /** For each id writes prefix + id + ".jpg": the thumbnail through that preset. */
    public void makeFilterPreview(Bitmap thumb, String prefix, int[] ids) {
        Bitmap out = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), Bitmap.Config.ARGB_8888);
        for (int id : ids) {
            makeFilter(thumb, out, id, 0, 0);
            saveImage(out, prefix + id + ".jpg");
        }
        out.recycle();
    }

    /**
     * Face landmark detection ran in the native library on the device; that detector is not
     * rebuilt here, so no face is ever found: always null (the caller then uses its default points).
     */
    public int[] getLandmarks(Bitmap bitmap, String dataFile) {
        return null;
    }

    /** The detector's model data file in the app's files folder (not written: nothing reads it). */
    public static File getDataFileInLocalDir(Context context) {
        return new File(context.getFilesDir(), "face_landmark.dat");
    }

    /**
     * Preset values: saturation, contrast, red/green/blue gain, red/green/blue offset (0..255
     * scale). Null for the identity (id 1 and unknown ids).
     */
    private static float[] presetValues(int id) {
        switch (id) {
            case 3:  return new float[]{1.2f, 1.05f, 1.08f, 1.02f, 0.92f, 8, 4, 0};       // summer
            case 4:  return new float[]{1.1f, 1.0f, 1.15f, 0.95f, 0.80f, 10, 0, -5};      // sunset
            case 5:  return new float[]{0.6f, 1.1f, 1.05f, 1.0f, 0.85f, 10, 5, -5};       // peanuts
            case 6:  return new float[]{0.9f, 1.0f, 0.85f, 1.0f, 1.15f, -5, 5, 15};       // lake
            case 7:  return new float[]{0.8f, 1.1f, 0.95f, 0.9f, 1.1f, -10, -10, 5};      // evening
            case 8:  return new float[]{0.9f, 1.15f, 0.75f, 0.95f, 1.2f, -10, 0, 10};     // deep sea
            case 9:  return new float[]{0.5f, 0.95f, 1.1f, 1.02f, 0.85f, 15, 10, 0};      // sand
            case 10: return new float[]{1.1f, 1.0f, 1.05f, 0.85f, 1.1f, 5, -5, 10};       // columbine
            case 11: return new float[]{1.0f, 1.05f, 0.9f, 0.95f, 1.15f, 0, 5, 20};       // dayflower
            case 12: return new float[]{1.2f, 1.0f, 1.1f, 1.0f, 0.85f, 15, 5, -10};       // daylily
            case 13: return new float[]{1.1f, 1.1f, 1.12f, 0.92f, 0.8f, 5, -5, -10};      // autumn flower
            case 19: return new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 30, 30, 30};        // brighten
            case 20: return new float[]{1.6f, 1.1f, 1.0f, 1.0f, 1.0f, 0, 0, 0};           // vivid
            case 21: return new float[]{1.4f, 1.05f, 1.05f, 0.95f, 1.1f, 10, 0, 15};      // candy pop
            case 22: return new float[]{0.9f, 1.0f, 1.1f, 0.9f, 0.95f, 15, 0, 5};         // rose
            case 23: return new float[]{1.3f, 1.3f, 1.0f, 1.05f, 0.9f, -10, -5, -10};     // lomo
            case 24: return new float[]{0.4f, 0.9f, 1.05f, 1.0f, 0.8f, 20, 15, 0};        // retro
            case 25: return new float[]{1.1f, 1.0f, 1.1f, 1.05f, 0.85f, 25, 5, 15};       // yellow pink
            case 26: return new float[]{0.0f, 0.9f, 1.0f, 0.85f, 0.65f, 20, 10, 0};       // vintage
            default: return null;
        }
    }

    private static ColorMatrix presetMatrix(int id) {
        ColorMatrix matrix = new ColorMatrix();
        float[] v = presetValues(id);
        if (v == null) {
            return matrix;
        }
        matrix.setSaturation(v[0]);
        float c = v[1];
        float shift = 128 * (1 - c);
        matrix.postConcat(new ColorMatrix(new float[]{
                c, 0, 0, 0, shift,
                0, c, 0, 0, shift,
                0, 0, c, 0, shift,
                0, 0, 0, 1, 0}));
        matrix.postConcat(new ColorMatrix(new float[]{
                v[2], 0, 0, 0, v[5],
                0, v[3], 0, 0, v[6],
                0, 0, v[4], 0, v[7],
                0, 0, 0, 1, 0}));
        return matrix;
    }
}
