/*
 * File helpers that work on plain paths. Deleting and the existence check answer false for a null
 * path. A copy streams through a fixed buffer, and new JPEG paths carry a timestamp inside the
 * app's private files folder.
 */
package com.cyrolia.facemix.base.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static boolean deleteFile(String path) {
        // java.io.File.delete also answers false when nothing was removed, such as for a missing
        // file or a non-empty folder.
        return path != null && new File(path).delete();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Makes the destination's folders; false when the copy fails. */
    public static boolean copyFile(String src, String dst) {
        File out = new File(dst);
        // The destination folders must exist before FileOutputStream opens, or opening throws.
        out.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, so 20000 bytes copy as chunks of 8192, 8192 and
            // 3616.
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            // Both streams are closed by try-with-resources before false is returned.
            return false;
        }
    }

    /** The app's files dir, made if missing, without a trailing separator. */
    public static String getAppDir(Context context) {
        File dir = context.getFilesDir();
        dir.mkdirs();
        return dir.getPath();
    }

    public static String createFilePath(Context context, String tag) {
        // Paths look like <files>/tag_<millis>.jpg. Two calls with the same tag in the same
        // millisecond give the same path.
        return getAppDir(context) + File.separator + tag + "_" + System.currentTimeMillis() + ".jpg";
    }
}
