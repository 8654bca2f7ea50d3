/*
 * Lets the user erase parts of a target face, laid over a warped source face, by painting soft
 * strokes, then writes the result into the target mesh. setMorphInfo must run first: it allocates
 * three bitmaps the size of bitmap, draws the source into bitmap, and draws the target into
 * strokeLayer and maskBitmap. Touches record paths in bitmap coordinates. drawMorph rebuilds
 * maskBitmap from strokeLayer plus the pending paths, and drawFrame composes bitmap and maskBitmap
 * into compositeBitmap on every frame. mode selects what setProgress and getProgress adjust: 2 is
 * brush size, 3 is feather, and 1 is painting, which any touch switches to.
 */
package com.cyrolia.facemix.surface;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.core.ProgressListener;
import com.cyrolia.facemix.core.FaceParams;
import com.cyrolia.facemix.morph.MorphInfo;

import java.util.ArrayList;
import java.util.List;

public class StrokeMaskLayer  extends ImageLayer{

	/**
	 * Target face in face space, with every flushed stroke already erased from it.
	 */
	Bitmap 			strokeLayer		= null;
	/**
	 * strokeLayer plus the strokes still held in strokePaths, rebuilt by drawMorph.
	 */
	Bitmap 			maskBitmap 		= null;
	/**
	 * Scratch bitmap that is redrawn on every drawFrame call.
	 */
	Bitmap 			compositeBitmap	= null;
	Paint 			maskPaint		= null;
	Paint 			outlinePaint	= null;
	Paint 			strokePaint		= null;
	private MaskFilter 		blurFilter		= null;
	
	/**
	 * Finished strokes not yet written into strokeLayer; after each finished stroke,
	 * commitOldPaths leaves at most the two newest here, where undoLastStroke can still remove
	 * them.
	 */
	List<Path>		strokePaths		= new ArrayList<Path>();
	Path			currentPath		= new Path();
	
	boolean			isDrawing		= false;
	
	/**
	 * Both values range from 0 to 1, and setProgress maps a 0–100 value onto them.
	 */
	float			brushSize		= 0.5f;
	float			brushFeather	= 0.8f;
	
	int				defaultMode		= 1;
	int				mode 			= 2;
	
	// save current touch point
	PointF 			lastPoint		= new PointF();
	
	/**
	 * While this is true, touches go to the superclass and no cursors are drawn.
	 */
	boolean			suspended		= false;
	
	public StrokeMaskLayer(View view, Matrix matrix, Bitmap bitmap,ProgressListener progressListener) {
		super(view, matrix, bitmap,progressListener);
		
		this.mode = 2;
	}
	
	@Override
	public void drawFrame(Canvas canvas) {
		canvas.save();
		
		// first apply internal matrix
		canvas.concat(matrix);
		
		// draw the source bitmap
		Canvas c = new Canvas(compositeBitmap);
		// compositeBitmap is overwritten by bitmap on every frame, so masks from earlier frames
		// never build up.
		c.drawBitmap(bitmap, 0, 0, null);
		
		// draw the mask bitmap
		if(maskBitmap!=null&&!maskBitmap.isRecycled()){
			int id = c.save();
			// The mask lives in face space, so meshMatrix is needed to place it over the source
			// image.
			c.concat(meshMatrix);
			c.drawBitmap(maskBitmap, 0, 0, maskPaint);
			c.restoreToCount(id);
		}
		
		canvas.drawBitmap(compositeBitmap, 0,0, null);
			
		// Calling restore here keeps the save above balanced on this early return.
		if(suspended) { canvas.restore(); return; }
		
		// draw the touch circle
		if((mode==2) 
			|| (mode==3)){
			drawBrushCursor(canvas);
		}
		if(isDrawing){
			drawTouchCursor(canvas);
		}
		
		canvas.restore();
	}
	
	@Override
	public void release() {
		this.recycleBitmap(strokeLayer);
		this.recycleBitmap(maskBitmap);
		this.recycleBitmap(compositeBitmap);
	}
	
	@Override
	public void drawMorph() {
		if(strokeLayer==null||strokeLayer.isRecycled()) return;
		if(maskBitmap==null||maskBitmap.isRecycled()) return;
		
		// The mask is rebuilt from scratch, so paths removed by undoLastStroke disappear from it.
		Canvas c = new Canvas(maskBitmap);
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		// copy strokeLayer first
		c.drawBitmap(strokeLayer, 0, 0, null);
		
		// draw all strokes
		c.save();
		// map to target face space, NOT screen
		Matrix inverse = new Matrix();
		// Paths are stored in bitmap coordinates; the inverse of meshMatrix maps them into the
		// face space that maskBitmap uses.
		meshMatrix.invert(inverse);
		c.concat(inverse);
		for(int i=0; i<strokePaths.size(); i++){
			// strokePaint uses DST_OUT, so each path removes mask pixels in proportion to the
			// paint's alpha rather than adding colour.
			c.drawPath(strokePaths.get(i), strokePaint);
		}
		
		// draw current drawing
		if(isDrawing)c.drawPath(currentPath, strokePaint);
		
		c.restore();
	}
	@Override
	public void onFinish() {
		// flushPaths first empties strokePaths into strokeLayer; maskBitmap, which drawMorph
		// already built with those paths, then replaces the contents of the target's own bitmap.
		flushPaths();
		if(targetMesh.bitmap==null||targetMesh.bitmap.isRecycled())return;
		Canvas c = new Canvas(targetMesh.bitmap);
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		float[] mergeVertices = targetMesh.computeRotatedVertices(
												source,	meshMatrix, 
												1 - targetMesh.scale);
		c.drawBitmap(maskBitmap, 0, 0, null);
		// The target mesh moves to the same interpolated positions that were used when drawing
		// strokeLayer.
		targetMesh.setVertices(mergeVertices);
	}
	
	@Override
	public void restoreState() {
	
	}
	
	@Override
	public void setProgress(int progress) {
		if(mode==2){
			// A progress of 37 gives 0.37; values outside 0–100 clamp to 0 or 1.
			brushSize = progress*0.01f;
			if(brushSize<0) brushSize = 0;
			if(brushSize>1) brushSize = 1;
		}
		else if(mode==3){
			brushFeather = progress*0.01f;
			if(brushFeather<0) brushFeather = 0;
			if(brushFeather>1) brushFeather = 1;
		}
	}
	
	@Override
	public void setMorphInfo(MorphInfo smesh, MorphInfo tmesh, 
							 Matrix meshMatrix, Paint	srcPaint, 
							 Paint tgtPaint, EditableFacePoints source,
							 boolean hideOriginal,FaceParams colorParams) {
		super.setMorphInfo(smesh, tmesh, meshMatrix, srcPaint, tgtPaint, source,hideOriginal,colorParams);
		strokePaths.clear();
		strokeLayer 	= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		maskBitmap		= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		compositeBitmap	= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		// For example, a scale of 0.4 gives an alpha of 102, and anything above 255 is capped.
		int mainAlpha	= (int)(255*targetMesh.scale);
		if(mainAlpha>255) mainAlpha = 255;
		targetPaint.setAlpha(0xFF);
		maskPaint		= null;
		maskPaint		= new Paint();
		maskPaint.setAlpha(mainAlpha);
		maskPaint.setFilterBitmap(true);
		maskPaint.setColorFilter(createColorFilter());
		
		outlinePaint	= null;
		outlinePaint	= new Paint();
		outlinePaint.setColor(Color.GREEN);
		outlinePaint.setStyle(Paint.Style.STROKE);
		// Gives the cursor outline a dashed green 2-pixel stroke.
		PathEffect dashEffect = new DashPathEffect(new float[]{2,2,2,2}, 1);
		outlinePaint.setPathEffect(dashEffect);
		outlinePaint.setStrokeWidth(2.0f);
		
		strokePaint		= null;
		strokePaint		= new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		// With DST_OUT only the paint's alpha matters; the setAlpha call below makes it
		// brushFeather opacity, for example 0.8 gives 204.
		strokePaint.setColor(Color.TRANSPARENT);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		// The width stays 12 until drawBrushCursor in mode 2 resizes it to the brush diameter.
		strokePaint.setStrokeWidth(12);
		// A blur radius of 8 softens both the stroke edges and the feather preview circle.
		blurFilter		= new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		strokePaint.setMaskFilter(blurFilter);
		strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		// first fill the source image
		Canvas c = new Canvas(bitmap);
		
		// make source image's intermediate vertices
		float[] mergeVertices = sourceMesh.computeOffsetVertices(
												targetMesh,
												this.source,
												meshMatrix,
												targetMesh.scale);
		
		// make target's intermediate vertices
		float[] screenVertices = targetMesh.computeRotatedVertices(
												this.source,
												meshMatrix, 
												1 - targetMesh.scale);
		
		c.drawVertices(	Canvas.VertexMode.TRIANGLES, 
						mergeVertices.length, 
						mergeVertices, 0, 
						sourceMesh.vertices, 0, 
						null, 0, 
						null, 0, 
						0, 
						sourcePaint);
		
		targetPaint.setColorFilter(null);
		// fill the stroke layer and fill mask bitmap with same color
		Canvas sc = new Canvas(strokeLayer);
		
		Canvas mc = new Canvas(maskBitmap);
		
		// The target is drawn unfiltered, because maskPaint applies the colour filter when the
		// mask is composited.
		sc.drawVertices(Canvas.VertexMode.TRIANGLES, 
				screenVertices.length, 
				screenVertices, 0, 
				targetMesh.vertices, 0, 
				null, 0, 
				null, 0, 
				0, 
				targetPaint);
		mc.drawBitmap(strokeLayer, 0, 0, null);
		strokePaint.setAlpha((int)(brushFeather*255));
		
		targetPaint.setColorFilter(createColorFilter());
		
		// Starts in brush-size mode, so the progress control adjusts the brush size first.
		setMode(2);
	}
	
	@Override
	public boolean onTouch(MotionEvent evt) {
		// Uses the same lock as undoLastStroke, so touch handling and undo never change
		// strokePaths at the same time.
		if(suspended) return super.onTouch(evt);
		synchronized(matrix){
			return handleTouch(evt);
		}
	}
	
	private boolean handleTouch(MotionEvent evt){
		// The first touch after adjusting size or feather calls onProgress once and switches to
		// painting.
		if(mode!=1) {
			if(this.progressListener!=null) progressListener.onProgress();
			this.setMode(1);
		}
		
		switch(evt.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_MOVE:{
			if(isDrawing){
				// Path points are stored in bitmap coordinates, while lastPoint keeps the raw
				// screen coordinates for the touch cursor.
				PointF p = toBitmapPoint(evt.getX(), evt.getY());
				currentPath.lineTo(p.x, p.y);
				lastPoint.set(evt.getX(), evt.getY());
			}
		}
		break;
		case MotionEvent.ACTION_DOWN:{
			currentPath.reset();
			PointF p = toBitmapPoint(evt.getX(), evt.getY());
			currentPath.moveTo(p.x, p.y);
			isDrawing = true;
			lastPoint.set(evt.getX(), evt.getY());
		}
		break;
		case MotionEvent.ACTION_UP:{
			if(!currentPath.isEmpty()) {
				// A copy is stored because currentPath is reset and reused for the next stroke.
				strokePaths.add(new Path(currentPath));
				commitOldPaths();
				if(this.progressListener!=null) progressListener.onFinish();
			}
			lastPoint.set(evt.getX(), evt.getY());
			currentPath.reset();
			isDrawing = false;
		}
		break;
		// A second finger abandons the stroke in progress without saving it.
		case MotionEvent.ACTION_POINTER_DOWN:{
			currentPath.reset();
			isDrawing = false;
		}
		break;
		case MotionEvent.ACTION_POINTER_UP:{
			currentPath.reset();
			isDrawing = false;
		}
		break;
		}
		
		// The mask is redrawn after every event, including events that change nothing.
		drawMorph();
		return true;
	}
	
	public void setMode(int mode){
		this.mode = mode;
	}
	
	private PointF toBitmapPoint(float sx, float sy){
		float[] pt = new float[2];
		pt[0] = sx; pt[1] = sy;
		Matrix matrix = new Matrix();
		// Example: a layer matrix that scales by 2 maps the touch (100, 60) to the bitmap point
		// (50, 30).
		this.matrix.invert(matrix);	
		matrix.mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}
	
	private void commitOldPaths(){
		// flush the strokes into stroke layer
		int lastIndex = strokePaths.size()-2;
		if(lastIndex>0){
			Canvas sc = new Canvas(strokeLayer);
			sc.save();
			// only draw into stroke layer, not maskBitmap
			
			// map drawing to face space
			Matrix inverse = new Matrix();
			meshMatrix.invert(inverse);
			sc.concat(inverse);
			for(int i=0; i<lastIndex; i++){
				sc.drawPath(strokePaths.remove(0), strokePaint);
			}
			sc.restore();
		}
	}
	
	private void drawBrushCursor(Canvas canvas){
		// draw the circle on top of other canvas
		Matrix mc = canvas.getMatrix();
		Matrix invMc = new Matrix();
		mc.invert(invMc);
		// The view centre is mapped back through the canvas matrix, so the circle sits at the
		// screen centre whatever the layer transform is.
		float[] cp = new float[]{view.getWidth()/2.0f, view.getHeight()/2.0f};
		invMc.mapPoints(cp);	
		
		if(mode==2){
			// Sets the stroke width to the cursor diameter, but only while this cursor is drawn in
			// mode 2.
			strokePaint.setStrokeWidth(getBrushRadius()*2);
		}else if(mode==3){
			Paint fillPaint = new Paint();
			fillPaint.setColor(Color.WHITE);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setAlpha((int)(255*brushFeather));
			fillPaint.setMaskFilter(blurFilter);
			// The feather preview also sets the stroke opacity; a brushFeather of 0.8 gives an
			// alpha of 204.
			strokePaint.setAlpha((int)(255*brushFeather));
			
			canvas.drawCircle(cp[0], cp[1], getBrushRadius(), fillPaint);
		}
		
		canvas.drawCircle(cp[0], cp[1], getBrushRadius(), outlinePaint);
	}
	
	private float getBrushRadius(){
		// At brushSize 1 the radius is an eighth of the view width; a width of 800 with brushSize
		// 0.5 gives a radius of 50.
		return view.getWidth()/8.0f*brushSize;
	}
	private void drawTouchCursor(Canvas canvas){
		Matrix mc = canvas.getMatrix();
		Matrix invMc = new Matrix();
		mc.invert(invMc);
		// lastPoint holds screen coordinates, so it is mapped into the canvas's current space like
		// the brush cursor.
		float[] cp = new float[]{lastPoint.x, lastPoint.y};
		invMc.mapPoints(cp);
		
		canvas.drawCircle(cp[0], cp[1], getBrushRadius(), outlinePaint);
	}
	
	public void flushPaths(){
		// flush all paths into strokeLayer
		if(strokeLayer!=null){
			Canvas sc = new Canvas(strokeLayer);
			sc.save();
			// only draw into stroke layer, not maskBitmap
			
			Matrix inverse = new Matrix();
			meshMatrix.invert(inverse);
			sc.concat(inverse);
			// map drawing to face space
			for(int i=0; i<strokePaths.size(); i++){
				sc.drawPath(strokePaths.get(i), strokePaint);
			}
			// Once the paths are cleared here, undoLastStroke can no longer remove them.
			strokePaths.clear();
			
			sc.restore();
		}
	}

	@Override
	public int getProgress() {
		float value = 0.5f;
		if(mode==2) value = brushSize;
		else if(mode==3) value = brushFeather;
		else return 50;
		return (int)(value*100);
	}
	
	public boolean undoLastStroke(){
		synchronized(matrix){
			// Returns whether any strokes remain after the newest one is removed, not whether a
			// removal happened; maskBitmap keeps showing the removed stroke until drawMorph runs
			// again.
			if(strokePaths.size()==0) return false;
			else strokePaths.remove(strokePaths.size()-1);
			
			if(strokePaths.size()==0){
				return false;
			}
			else return true;
		}
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}
}
