/*
 * Builds output file paths and loads, rotates, flips and scales bitmaps. loadScaledBitmap is the
 * main path: it reads the EXIF orientation, decodes with a power-of-two sample size, rotates the
 * image upright, then scales it down to the requested width, and the two-size overload then
 * stretches that result to an exact size. rotateBitmap and scaleBitmap recycle their input once a
 * new bitmap exists, so callers must drop the old reference and use the returned one; on
 * OutOfMemoryError both return the input unchanged.
 */
package com.cyrolia.facemix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import com.cyrolia.facemix.base.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

    private static final String IMAGE_DIRECTORY = "/TrueFaceBlender/Images";

    public static String createImagePath(Context context, String fileName) {
        File path = new File(Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY);
        if (!path.exists()) {
            // Returns null when the folder under external storage cannot be created.
            if (!path.mkdirs()) {
                return null;
            }
        }

        // A name comes out as IMG_<date>_<time>_<fileName>.jpg, with the time to the second, so
        // two calls with the same fileName in the same second give the same path.
        final String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date());

        fileName = timeStamp + "_" + fileName;
        String imageFileName = "IMG_" + fileName + ".jpg";

        return path.getPath() + File.separator + imageFileName;
    }

    /** A new file per call in the app's own files dir: the crop output, kept as the face's image. */
    public static String getCropImagePath(Context context) {
        File path = new File(context.getFilesDir(), "crop");
        path.mkdirs();
        // The millisecond field keeps paths from calls within the same second apart.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return path.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
    }

    /** Exactly width x height (upscaling too); null when the load fails. */
    public static Bitmap loadScaledBitmap(Context context, String path, int width, int height) {
        Bitmap bitmap = loadScaledBitmap(context, path, width);
        // The bitmap first keeps its aspect ratio at the given width, then is stretched to the
        // exact height, so the ratio may change.
        return bitmap == null ? null : scaleBitmap(bitmap, width, height);
    }

    /** A new mirrored bitmap (along x if horizontal, else along y); src is left as it is. */
    public static Bitmap flip(Bitmap src, boolean horizontal, int unused) {
        Matrix matrix = new Matrix();
        // A scale of -1 on one axis mirrors along that axis only; the other axis keeps 1.
        matrix.setScale(horizontal ? -1 : 1, horizontal ? 1 : -1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public static Bitmap loadScaledBitmap(Context context, String path, int maxWidth) {
        // A null, empty or missing path returns null before any decoding.
        if (path == null || "".equals(path) || new File(path).exists() == false) {
            return null;
        }

        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 
                    ExifInterface.ORIENTATION_NORMAL);
            
            int sampleSize = 1;
            if (maxWidth > 0) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Reads only the image size from the header, without decoding pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                // A size of -1 means the header could not be read, and the sample size then stays
                // 1.
                if (!bounds.mCancel && (bounds.outWidth != -1) && (bounds.outHeight != -1)) {
                    int outWidth = bounds.outWidth;
                    int outHeight = bounds.outHeight;
                    // Halves while half of the side that becomes the width after rotation is still
                    // at least maxWidth: a 4000x3000 image with maxWidth 720 halves to 2000 and
                    // then 1000, stopping at sample 4; with a 90-degree tag the 3000 side goes
                    // 1500, 750, also sample 4.
                    while (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 ? outHeight/2 >= maxWidth : outWidth/2 >= maxWidth) {
                        outWidth /= 2;
                        outHeight /= 2;
                        sampleSize *= 2;
                    }
                }
            }

            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            // Decodes at the halved size found above; the final scaling step sets the exact width.
            bmpOptions.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, bmpOptions);

            // Only the 90, 180 and 270 tags are handled; any other orientation value, including
            // mirrored ones, leaves the bitmap as decoded.
            if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                bitmap = rotateBitmap(bitmap, 180);
            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                bitmap = rotateBitmap(bitmap, 90);
            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                bitmap = rotateBitmap(bitmap, 270);
            }

            // Only scales down, keeping the ratio with integer math: 1000x750 becomes 720x540, and
            // a bitmap 720 wide or narrower is returned as it is.
            if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), true);
                // createScaledBitmap can return the same object when the size already matches, so
                // the source is recycled only when a new bitmap was made.
                if (!bitmap.equals(scaledBitmap)) {
                    bitmap.recycle();
                }
                bitmap = scaledBitmap;
            }
            return bitmap;
        } catch (Throwable e) {
            e.printStackTrace();
            if (e instanceof OutOfMemoryError) {
                System.gc();
            }
            return null;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        if (rotate != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            // Rotates about the centre; createBitmap sizes the result to the rotated bounds, so 90
            // and 270 swap width and height.
            matrix.setRotate(rotate, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2);
            
            try {
                Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (bitmap != b2) {
                    bitmap.recycle();
                    bitmap = b2;
                }
            } catch (OutOfMemoryError ex) {
                LogUtil.error("outofmemory : FaceBlender");
                // Got an OOM exception. return original local resource
            }
        }
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height){
        try{
            // Stretches to exactly width x height without keeping the aspect ratio; the input is
            // recycled only when a new bitmap was made.
            Bitmap b2 = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (bitmap != b2) {
                bitmap.recycle();
                bitmap = b2;
            }
        } catch (OutOfMemoryError ex) {
            LogUtil.error("outofmemory : FaceBlender");
            // Got an OOM exception. return original local resource
        }
        return bitmap;
    }
}
