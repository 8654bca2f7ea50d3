/*
 * Maps each image URL to a file in the app's cache directory, named by the URL's hashCode, and can
 * empty that directory; ImageLoader stores downloads and resized local images there.
 */
package com.cyrolia.facemix.base.baseB;

import android.content.Context;

import com.cyrolia.facemix.base.util.StorageUtils;
import com.cyrolia.facemix.base.util.LogUtil;

import java.io.File;

/**
 * Simple cache using the device's file system.
 * 
 */
public class FileCache {
    
    private File cacheDir;
    
    public FileCache(Context context) {
        // Find the dir to save cached images
        cacheDir = StorageUtils.getCacheDir(context);
        
        LogUtil.debug("FileCache : " + cacheDir);
    }
    
    public File getFileForUrl(String url) {
        // String.hashCode depends only on the characters, so a later call with the same URL gets
        // the same file and finds the earlier copy.
        File f = new File(cacheDir, String.valueOf(url.hashCode()));
        return f;
    }
    
    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            f.delete();
        }
    }
}
