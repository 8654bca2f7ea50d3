/*
 * Shows either the layer's image or a blurred copy of it, and makes the blur permanent in the
 * layer's bitmaps when editing ends. setOverlayBitmap must run first, because it builds
 * filteredBitmap as a copy of the base image. Until then, setBlurRadius and onFinish return early
 * while filteredBitmap or overlayBitmap is null. blendMode picks the base image: the value 2 uses
 * overlayBitmap and any other value uses bitmap. drawFrame reads filterEnabled and filteredBitmap,
 * and setBlurRadius is what sets them.
 */
package com.cyrolia.facemix.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.cyrolia.facemix.core.ProgressListener;
import com.cyrolia.facemix.core.AppConfig;

public class BlurFilterLayer extends ImageLayer {
	/**
	 * A radius of 1 means no blur; setBlurRadius and onFinish only run the filter when the radius
	 * is above 1.
	 */
	int			blurRadius		= 1;
	public Bitmap 		filteredBitmap	= null;
	public boolean		filterEnabled	= false;
	
	public BlurFilterLayer(View view, Matrix matrix, Bitmap bitmap,ProgressListener progressListener) {
		super(view, matrix, bitmap,progressListener);
	}
	
	@Override
	public void drawFrame(Canvas canvas) {
		canvas.save();	
		
		// first apply internal matrix
		canvas.concat(matrix);
		
		// draw the filtered image if enabled
		if(filteredBitmap!=null&&filterEnabled) {
			canvas.drawBitmap(filteredBitmap, 0, 0, null);
		}else{
			// With no overlay, or when blendMode is not 2, the plain bitmap is shown; blendMode 2
			// shows the overlay instead.
			if(overlayBitmap==null) canvas.drawBitmap(bitmap, 0, 0, null);
			else{
				if(blendMode!=2) canvas.drawBitmap(bitmap, 0, 0, null);
				else canvas.drawBitmap(overlayBitmap, 0, 0, null);
			}
		}
		canvas.restore();
	}

	@Override
	public void release() {
		this.recycleBitmap(filteredBitmap);
	}
	
	@Override
	public void onFinish() {
		if (!filterEnabled) return;
		if(overlayBitmap==null||filteredBitmap==null) return;
		Canvas c = null;
		// The filtered image is painted over the same base that setOverlayBitmap copied from,
		// which makes the blur permanent there; the other bitmap is then filtered in place with
		// the same radius.
		if(blendMode!=2) c = new Canvas(bitmap);
		else c = new Canvas(overlayBitmap);
		
		// we draw the filtered image on the correct source image
		// so we finally apply the filter again
		c.drawBitmap(filteredBitmap, 0, 0, null);
		if(blurRadius>1){
			AppConfig.initProcessor();
			if(blendMode!=2)
				AppConfig.hamProcessor.makeFilter(overlayBitmap, overlayBitmap, blurRadius, 0, 0);
			else
				AppConfig.hamProcessor.makeFilter(bitmap, bitmap, blurRadius, 0, 0);
		}
	}
	
	@Override
	public void setProgress(int progress) {
		
	}
	
	@Override
	public void setOverlayBitmap(Bitmap bitmap) {
		super.setOverlayBitmap(bitmap);
		// The previous copy is recycled before a new base-sized copy replaces it, so any earlier
		// blur is discarded.
		this.recycleBitmap(filteredBitmap);
		Bitmap baseBitmap = null;
		if(blendMode!=2) baseBitmap = this.bitmap;
		else baseBitmap = overlayBitmap;
		
		// reset filtered bitmap
		filteredBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), 
				   baseBitmap.getHeight(), 
				   Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(filteredBitmap);
		c.drawBitmap(baseBitmap, 0, 0, null);
	}
	
	@Override
	public void drawMorph() {
	}
	
	@Override
	public void restoreState() {
		// nothing to restore for this layer
	}
	
	public void setBlurRadius(int blurLevel){
		if(overlayBitmap==null||filteredBitmap==null) return;
		blurRadius = blurLevel;
		
		// Radius 1 only turns off display of the filtered image; filteredBitmap keeps its last
		// contents.
		if(blurRadius==1){
			// disable blur
			filterEnabled = false;
			return;
		}
		
		filterEnabled = true;
		AppConfig.initProcessor();
		// Filtering holds the matrix lock, which StrokeMaskLayer's touch handling also takes. Only
		// blendMode 1 and 2 refilter; for any other value filteredBitmap keeps its old contents
		// while filterEnabled becomes true.
		synchronized(matrix){
			if(blendMode==1)
				AppConfig.hamProcessor.makeFilter(bitmap, filteredBitmap, blurRadius, 0, 0);
			else if(blendMode==2)
				AppConfig.hamProcessor.makeFilter(overlayBitmap, filteredBitmap, blurRadius, 0, 0);
		}
	}
}
