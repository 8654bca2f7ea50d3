/*
 * Loads images for ImageViews off the main thread and shows them once ready. display records the
 * URL wanted for a view in a weak, synchronized map and submits an ImageFetchTask to a five-thread
 * pool. The task calls getBitmap, which reads the file cache, downloads http(s) URLs into it, or
 * scales local images and saves them there as JPEG. The bitmap is then posted through a Handler as
 * a BitmapDisplayer, which can mask it to a circle or rounded rectangle. Both the task and the
 * displayer re-check the map, so a view since given another URL does not receive the old image.
 */
package com.cyrolia.facemix.base.baseB;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.cyrolia.facemix.core.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 이미지 다운로드, 관리 등 여러가지 기능 수행
 * 
 */
public class ImageLoader {
    
    FileCache fileCache;
    
    ExecutorService executor;
    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper, so the
     * loader must be created on the main thread for BitmapDisplayer to update views safely.
     */
    Handler handler = new Handler();        // main thread handler
    
    /**
     * decodeFile keeps halving while both halves stay at or above this size, and local images are
     * scaled against it too; setTargetSize changes it for loads that decode afterwards.
     */
    public int targetSize = 70;             // 기본값 (디코딩할 이미지의 목표 크기)
    Context context = null;
    
    //output image shape
    int displayShape = 0;        //0 : 원본 이미지 (기본값), 1 : 원형 이미지, 2 : 둥근 사각 이미지
    /**
     * Used only as the border stroke colour for circular output.
     */
    int borderColor = 0;
    /**
     * Serves twice: as the corner radius for shape 2, and for shape 1 as the border stroke width,
     * with no border drawn when it is 0.
     */
    float cornerRadius = 0;
    
    // holds all main image views that needs to be downloaded
    // 이미지를 보여줄 UIImageView
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    
    // BitmapDisplayer에서 이용된다.
    private class ImageTag {
        /**
         * Pairs the requested URL with its view so later checks can compare it against the view's
         * current entry in imageViews.
         */
        public String url;
        public ImageView imageView;
        
        public ImageTag(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }
    }
    
    /**
     * Runs on an executor thread; it does the disk and network work and never touches the view
     * itself.
     */
    class ImageFetchTask implements Runnable {
    	
        ImageTag imageTag;
        
        ImageFetchTask(ImageTag imageTag) {
            this.imageTag = imageTag;
        }
        
        @Override
        public void run() {
            try {
                // Checking before loading skips disk and network work for a view that has already
                // been reassigned or cleared.
                if (isTagStale(imageTag)) {
                    return;
                }
                // An empty URL loads nothing and leaves the view as it is.
                if (imageTag.url.equals("")) {
                    return;
                }
                // 이미지 URL로 이미지 데이터 가져오기
                Bitmap bmp = getBitmap(imageTag.url);
                // A failed load also leaves the view unchanged.
                if (bmp == null) {
                    return;
                }
                
                // isTagStale : url이 바뀌었으면 안 보여준다.
                if (!isTagStale(imageTag)) {
                	/*
                	 * BitmapDisplayer 클래스
                	 * - Bitmap 데이터를 보여주는 클래스. Main thread에서 동작하도록 한다.
                	 */
                    BitmapDisplayer bd = new BitmapDisplayer(bmp, imageTag);
                    // View updates must happen on the Handler's thread, so the bitmap is handed
                    // over instead of set here.
                    handler.post(bd);
                }
            } catch (Throwable th) {
                // Any error, including an OutOfMemoryError while decoding, is printed and the view
                // keeps its current image.
                th.printStackTrace();
            }
        }
    }
    
    // url기준으로, imageTag가 현재 화면에서 보여지는 ImageTag와 같은지 검사한다.
    public boolean isTagStale(ImageTag imageTag) {
        // A view with no entry counts as stale. That covers views removed by clearImages and views
        // the WeakHashMap dropped after garbage collection.
        String tag = imageViews.get(imageTag.imageView);
        if (tag == null || !tag.equals(imageTag.url))
            return true;
        return false;
    }
    
    // Constructor
    public ImageLoader(Context context) {
        this.context = context;
        fileCache = new FileCache(context);
        // Five worker threads; further tasks wait in the executor's queue until one is free.
        executor = Executors.newFixedThreadPool(5);
    }
    
    // image 처리 방식 설정
    public void setDisplayStyle(int displayShape, int borderColor, float cornerRadius) {
        // BitmapDisplayer reads these fields when it runs, so a change also affects loads already
        // in flight.
        this.displayShape = displayShape;
        this.borderColor = borderColor;
        this.cornerRadius = cornerRadius;
    }
    
    public void display(String url, ImageView imageView) {
        // Recording the URL first is what makes older tasks for the same view stale: a view asked
        // for A and then for B maps to B, so A's tag no longer matches.
        imageViews.put(imageView, url);
        queuePhoto(url, imageView);
    }
    
    public void clearImages() {
        // Detaches and recycles each tracked view's bitmap, then forgets every view, so any
        // pending task or displayer finds its tag stale and shows nothing.
        for (Map.Entry<ImageView, String> pair : imageViews.entrySet()) {
            ImageView imageView = pair.getKey();
            Drawable d = imageView.getDrawable();
            if (d instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                // The view lets go of the bitmap before it is recycled, so it never draws a
                // recycled bitmap.
                imageView.setImageBitmap(null);
                if ((bitmap != null) && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        imageViews.clear();
    }
    
    private void queuePhoto(String url, ImageView imageView) {
        // Each call gets its own ImageTag, holding the URL as it was at this moment.
        executor.submit(new ImageFetchTask(new ImageTag(url, imageView)));
    }
    
    //이미지 URL에 해당하는 캐시 파일을 반환한다.
    public File getFile(String url) {
        return fileCache.getFileForUrl(url);
    }
    
    /*
     * - URL(외부 URL, 로컬 URL 둘다 지원)을 기반으로 로컬파일을 검색하거나 다운로드하고 최종적으로 Bitmap으로 리턴한다.
     * - 백그라운드 스레드에서 호출된다.
     * 
     */
    public Bitmap getBitmap(String url) {
    	
        // 이미지 URL에 해당하는 캐시 파일
    	File f = fileCache.getFileForUrl(url);
        if (f == null) {
            return null;
        }
        
        // 이전 다운로드데이터가 로컬에 있는지 검사 + 있다면 Bitmap으로 리턴될것이다.
        Bitmap b = decodeFile(f);
        // A cache hit is returned already sampled down, with no network or local read.
        if (b != null) {
            return b;
        }
        
        // 다운로드 파일 처리하기
        if (url.contains("http://") || url.contains("https://")) {
            HttpURLConnection conn = null;
            OutputStream os = null;
            try {
                URL imageUrl = new URL(url);
                conn = (HttpURLConnection) imageUrl.openConnection();
                // Connect and read are each limited to 30 seconds; a timeout lands in the catch
                // below and returns null.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                // The download is written into the cache file and then decoded from it, so a fresh
                // image is sampled exactly like a later cache hit.
                os = new FileOutputStream(f);
                copyStream(is, os);
                os.close();
                conn.disconnect();
                return decodeFile(f);
            } catch (Throwable ex) {
                ex.printStackTrace();
                // A failed download releases what it opened and keeps no partial cache file.
                try { if (os != null) os.close(); } catch (IOException e) { }
                if (conn != null) conn.disconnect();
                f.delete();
                return null;
            }
            
            // 로컬파일 처리하기
        } else {
            
            try {
            	// A local source is scaled against targetSize, then saved as a quality-70 JPEG so
            	// the next call for this URL is served by decodeFile.
            	Bitmap bmp = ImageUtils.loadScaledBitmap(context, url, targetSize);
            	
            	if (bmp == null) {
                    return null;
                }
                OutputStream os = new FileOutputStream(f);
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, os);
                os.flush();
                os.close();

                // The in-memory bitmap is returned rather than a decode of the JPEG just written.
                return bmp;
            } catch (Exception ex) {
            	ex.printStackTrace();
            	
            	return null;
            }
        }
    }
    
    /*
     * decode and sample down
     * - 지정된 targetSize 값 이하로 Bitmap 데이터를 줄인다.
     */
    private Bitmap decodeFile(File f) {
        // Decodes in two passes: first only the dimensions, to choose a power-of-two sample size,
        // then the pixels at that size.
        try {
            
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, opts);
            fis.close();
            
            int width_tmp = opts.outWidth;
            int height_tmp = opts.outHeight;
            int scale = 1;
            while (true) {
                // Example, a 500x300 image with targetSize 70: 250x150 gives scale 2, 125x75 gives
                // 4, and then 62 is under 70, so the result is about 125x75. A file that is not an
                // image reports width -1, which stops the loop at scale 1.
                if (width_tmp / 2 < targetSize || height_tmp / 2 < targetSize) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            
            BitmapFactory.Options opts2 = new BitmapFactory.Options();
            opts2.inSampleSize = scale;
            
            fis = new FileInputStream(f);
            
            Bitmap bmp = BitmapFactory.decodeStream(fis, null, opts2);
            fis.close();
            
            return bmp;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        	e.printStackTrace();
        }
        // A missing cache file throws FileNotFoundException and lands here silently; that is the
        // normal cache-miss path.
        return null;
    }
    
    /**
     * Copies in 1024-byte chunks until end of stream. A read or write failure becomes a
     * RuntimeException, which getBitmap's Throwable catch turns into a null result.
     */
    public void copyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        
        try {
            byte[] bytes = new byte[buffer_size];
            for (;;) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Runs on the Handler's thread, so it may set the image on the view.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageTag photoToLoad;
        
        public BitmapDisplayer(Bitmap b, ImageTag p) {
            bitmap = b;
            photoToLoad = p;
        }
        
        @Override
        public void run() {
            // Checked again here because the view may have been reassigned while this displayer
            // waited in the queue.
            if (isTagStale(photoToLoad)) {
                return;
            }
            
            if (bitmap != null) {
                
                if (displayShape == 1 || displayShape == 2) {
                    // Half the shorter side minus one pixel keeps the circle inside the bitmap;
                    // for a 125x75 bitmap it is 36.5, centred at (62.5, 37.5).
                    float radius = Math.min(bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F) - 1.0F;
                    
                    // set image display shape
                    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    RectF outerRect = new RectF();
                    
                    Canvas canvas = new Canvas(output);

                    final Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(false);
                    paint.setStyle(Paint.Style.FILL);
                    
                    // An opaque shape is drawn first, then SRC_IN draws the bitmap only where that
                    // shape has pixels, leaving the rest transparent.
                    if (displayShape == 1) {
                        canvas.drawCircle(bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F, radius, paint);
                    } else {
                        outerRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);
                    }
                    
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                    paint.setXfermode(null);
                    
                    // The border stroke is centred on the circle's edge, so half its width
                    // overlaps the image.
                    if (displayShape == 1 && cornerRadius > 0) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(cornerRadius);
                        paint.setColor(borderColor);
                        canvas.drawCircle(bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F, radius, paint);
                    }
                    
                    // The unmasked source is recycled once copied, and the masked output takes its
                    // place.
                    bitmap.recycle();
                    bitmap = null;
                    
                    bitmap = output;
                }
                
                photoToLoad.imageView.setImageBitmap(bitmap);
            }
        }
    }
    
    // set target size
    public void setTargetSize(int size) {
        targetSize = size;
    }
}
