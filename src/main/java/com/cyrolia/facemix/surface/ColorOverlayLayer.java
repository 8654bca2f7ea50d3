/*
 * Blends a warped source face with a semi-transparent, colour-filtered copy of a target face.
 * setMorphInfo must run first. It saves colorParams for restoreState, renders the target mesh once
 * into overlayBitmap2, and builds overlayPaint with an alpha taken from targetMesh.scale. After
 * that, drawMorph redraws bitmap from the source mesh each time and lays overlayBitmap2 on top
 * through meshMatrix. drawFrame only shows bitmap through the layer matrix.
 */
package com.cyrolia.facemix.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;

import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.core.ProgressListener;
import com.cyrolia.facemix.core.FaceParams;
import com.cyrolia.facemix.morph.MorphInfo;

public class ColorOverlayLayer extends ImageLayer {
	
	/**
	 * Snapshot of colorParams taken in setMorphInfo; restoreState copies it back into colorParams.
	 */
	FaceParams 		layerState		= new FaceParams();
	Bitmap 			overlayBitmap2	= null;
	Paint 			overlayPaint	= null;
	
	public ColorOverlayLayer(View view,Matrix matrix, Bitmap bitmap,ProgressListener progressListener) {
		super(view, matrix, bitmap,progressListener);
	}
	
	@Override
	public void drawFrame(Canvas canvas) {
		canvas.save();	
		
		// first apply internal matrix
		canvas.concat(matrix);
		
		// draw the source bitmap
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		canvas.restore();
	}

	@Override
	public void release() {
		this.recycleBitmap(overlayBitmap2);
	}
	
	@Override
	public void drawMorph() {
		Canvas c = new Canvas(bitmap);
		// Clears the old pixels so the transparent areas outside the warped mesh do not keep the
		// previous frame.
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		float[] mergeVertices = sourceMesh.computeOffsetVertices(
												targetMesh,
												source,
												meshMatrix,
												targetMesh.scale);		
		// vertexCount is the number of floats (two per vertex), so the array length is passed;
		// sourceMesh.vertices serve as the texture coordinates.
		c.drawVertices(	Canvas.VertexMode.TRIANGLES, 
						mergeVertices.length, 
						mergeVertices, 0, 
						sourceMesh.vertices, 0, 
						null, 0, 
						null, 0, 
						0, 
						sourcePaint);
		
		// Before setMorphInfo has run, or after release has recycled overlayBitmap2, only the
		// warped source face is drawn.
		if(overlayBitmap2==null||overlayBitmap2.isRecycled()) return;
		overlayPaint.setColorFilter(null);
		// A fresh filter picks up any change to colorParams, for example one made by restoreState.
		overlayPaint.setColorFilter(createColorFilter());
		c.save();
		c.concat(meshMatrix);
		c.drawBitmap(overlayBitmap2, 0, 0, overlayPaint);
		c.restore();
	}

	@Override
	public void onFinish() {
		targetPaint.setColorFilter(createColorFilter());
	}
	
	@Override
	public void setProgress(int progress) {
		
	}
	
	@Override
	public void restoreState() {
		colorParams.copyFrom(layerState);
	}
	
	@Override
	public void setMorphInfo(MorphInfo smesh, MorphInfo tmesh, 
							 Matrix meshMatrix, Paint	srcPaint, 
							 Paint tgtPaint, EditableFacePoints source,
							 boolean hideOriginal,FaceParams colorParams) {
		super.setMorphInfo(smesh, tmesh, meshMatrix, srcPaint, tgtPaint, source,hideOriginal,colorParams);
		
		// store a copy for restore
		this.layerState.copyFrom(colorParams);
		
		overlayBitmap2	= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// Overlay opacity follows the target's scale and is capped at 255; for example, scale 0.4
		// gives 102.
		int mainAlpha	= (int)(255*targetMesh.scale);
		if(mainAlpha>255) mainAlpha = 255;
		// The target is rendered into overlayBitmap2 at full opacity and without a colour filter,
		// because overlayPaint applies both when the overlay is drawn.
		targetPaint.setAlpha(0xFF);
		overlayPaint	= null;
		overlayPaint	= new Paint();
		overlayPaint.setAlpha(mainAlpha);
		overlayPaint.setColorFilter(createColorFilter());
		
		// make target's intermediate vertices
		float[] screenVertices = targetMesh.computeRotatedVertices(
												this.source,
												meshMatrix, 
												1 - targetMesh.scale);
		
		targetPaint.setColorFilter(null);
		// draw the target face into the overlay bitmap
		Canvas sc = new Canvas(overlayBitmap2);
		sc.drawVertices(Canvas.VertexMode.TRIANGLES, 
				screenVertices.length, 
				screenVertices, 0, 
				targetMesh.vertices, 0, 
				null, 0, 
				null, 0, 
				0, 
				targetPaint);
		
		// Leaves targetPaint with the same alpha and colour filter as overlayPaint.
		targetPaint.setAlpha(mainAlpha);
		targetPaint.setColorFilter(createColorFilter());
	}
}
