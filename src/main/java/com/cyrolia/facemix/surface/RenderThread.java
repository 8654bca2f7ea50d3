/*
 * Runs a drawing loop on its own thread: it locks the surface canvas, hands it to a FrameDrawer
 * and posts it, pacing frames to about 20 ms. The owner calls setRunning(true) before start() and
 * setRunning(false) to end the loop; running is volatile so that a change made on another thread
 * is seen by the loop.
 */
package com.cyrolia.facemix.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class RenderThread extends Thread{
    volatile boolean running = false;
    Canvas renderCanvas;
    SurfaceHolder surfaceHolder;
    Context appContext;

    FrameDrawer frameDrawer;

    public RenderThread(SurfaceHolder surfaceHolder, Context appContext, FrameDrawer frameDrawer) {
        this.surfaceHolder = surfaceHolder;
        this.appContext = appContext;
        this.frameDrawer = frameDrawer;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        super.run();
        while(running){
            renderCanvas = surfaceHolder.lockCanvas();
            // When lockCanvas returns null the frame is skipped, but the loop still sleeps before
            // trying again.
            if(renderCanvas != null) {
                frameDrawer.drawFrame(renderCanvas);
                surfaceHolder.unlockCanvasAndPost(renderCanvas);
            }
            // costTime covers only locking, drawing and posting, because now is reset after each
            // sleep; 8 ms of work sleeps 12 ms for a 20 ms period, while 6 ms or less, or 20 ms or
            // more, sleeps a fixed 6 ms.
            long costTime = System.currentTimeMillis()-now;
            if(costTime < 20&& costTime > 6) {
                try {
                    sleep(20-costTime);
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop; only running turning false does.
                    e.printStackTrace();
                }
            }else{
                try {
                    sleep(6);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            now = System.currentTimeMillis();
        }

    }

    public interface  FrameDrawer{
        public void drawFrame(Canvas canvas);
    }
}
