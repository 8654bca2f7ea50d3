/*
 * Holds one face's landmark points in image coordinates and derives measurements from them. When
 * exactly 77 points are present, updateMetrics computes face width, brow span, tilt angle and
 * several centres. Point accessors take 1-based indices. Methods that replace, shift or scale
 * points call updateMetrics afterwards, but rotateRange and clampPoints do not, so derived values
 * stay stale until the next update. Points travel through a comma-separated x,y text form via
 * serialize and parsePoints.
 */
package com.cyrolia.facemix.base.baseA;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

public class FacePoints {

    /**
     * setPointsFromFloats, scaleAll and rotateRange truncate coordinates to whole numbers, while
     * shiftAll and shiftRange subtract raw float amounts.
     */
    public ArrayList<PointF> points = new ArrayList<PointF>();
    public double faceWidth = 0;    // 3, 11
    public double browSpan = 0;     // 15, 7
    public double tiltAngle = 0;    // of 29, 30
    public PointF leftEyeCenter = null;    // midpoint of 31, 35
    public PointF rightEyeCenter = null;    // midpoint of 41, 45
    public PointF noseTip = null;    // x of midpoint 59, 55 and y of midpoint 50, 57
    public PointF mouthCenter = null;    // midpoint of 63, 75
    public PointF faceCenter = null;    // midpoint of (33, 43) and (76, 74)
    public PointF jawCenter = null;    // midpoint of 31, 41

    public double originX = 0;     // origin of points
    public double originY = 0;
    public double originScale = 0;    // scale of points

    public int imageWidth = 0;    // size of image
    public int imageHeight = 0;

    public int shiftX = 0;     // last shift applied by shiftAll
    public int shiftY = 0;

    /**
     * The points are deep-copied, so later edits to either object leave the other unchanged.
     * Origin values are truncated to int through setOrigin, shiftX and shiftY are not copied, and
     * the metrics are recomputed rather than copied.
     */
    public void copyFrom( FacePoints other ){
        this.points.clear();
        for( int i = 0; i < other.points.size(); i++ )
            points.add( new PointF( other.points.get(i).x, other.points.get(i).y ) );
        setOrigin( (int)other.originX, (int)other.originY, (int)other.originScale );
        setImageSize( other.imageWidth, other.imageHeight );

        updateMetrics();
    }

    // point indices are 1-based; 0 also maps to the first point
    public double distance( int a, int b ){

        // With 77 points, distance(3, 11) measures between list entries 2 and 10; an empty list
        // yields 0 instead of reading an entry.
        if( points.size() == 0 )    return 0;
        if ( a > 0 )         a--;
        if ( b > 0 )         b--;
        PointF pa = points.get( a ), pb = points.get( b );
        return Math.sqrt( Math.pow(pa.x - pb.x,2) + Math.pow(pa.y - pb.y,2) );
    }

    public PointF   midpoint( int a, int b ){
        // Returns null on an empty list; updateMetrics reads .x from the result only after
        // checking that points are present.
        if( points.size() == 0 )    return null;
        if ( a > 0 )         a--;
        if ( b > 0 )         b--;
        return midpointOf( points.get( a ), points.get( b ) );
    }

    public PointF   midpointOf( PointF pa, PointF pb ){
        return new PointF( (pa.x + pb.x ) / 2.f, (pa.y + pb.y ) / 2.f );
    }

    public PointF   getPoint( int index ){
        if( points.size() == 0 )    return null;
        if ( index > 0 )         index--;
        return points.get( index );
    }

    /**
     * Returns a copy of the point. Only positive offset parts are subtracted, so point (100, 50)
     * with offset (20, -5) becomes (80, 50).
     */
    public PointF   getPointShifted( int index, PointF offset ){
        if( points.size() == 0 )    return null;
        if ( index > 0 )         index--;
        PointF point = new PointF( points.get( index ).x, points.get( index ).y );
        if( offset.x > 0)   point.x -= offset.x;
        if( offset.y > 0)   point.y -= offset.y;
        return point;
    }

    public PointF   getPointOffset( int index, PointF offset, int offx, int offy ){
        // getPointShifted returns null for an empty list, so this method needs at least one point
        // before it adds offx and offy.
        PointF point = getPointShifted( index, offset );
        point.x += offx;
        point.y += offy;
        return point;
    }

    public void setPointsFromInts( int[] newpoints ){
        this.points.clear();
        // Only length/2 pairs are read, so an odd final value is dropped; for example, 155 ints
        // give 77 points.
        for( int i = 0; i < newpoints.length / 2; i++ )
            points.add( new PointF( newpoints[ i * 2 + 0 ], newpoints[ i * 2 + 1 ] ) );

        updateMetrics();
    }

    public void setPointsFromFloats( float[] newpoints ){
        this.points.clear();
        for( int i = 0; i < newpoints.length / 2; i++ )
            points.add( new PointF( (int) newpoints[ i * 2 + 0 ], (int) newpoints[ i * 2 + 1 ] ) );

        updateMetrics();
    }

    public void shiftAll( PointF shift ){
        for( int i = 0; i < points.size(); i++ ) {
            points.get(i).x -= shift.x;
            points.get(i).y -= shift.y;
        }
        // These fields record only the latest shift, not a running total of all shifts.
        shiftX = (int)shift.x;
        shiftY = (int)shift.y;

        updateMetrics();
    }

    /**
     * Indices are 1-based and inclusive, so shiftRange(p, 1, 17) moves the first 17 points.
     */
    public void shiftRange( PointF amount, int startIndex, int endIndex ){
        for( int i = startIndex; i <= endIndex; i++ ) {
            points.get(i-1).x -= amount.x;
            points.get(i-1).y -= amount.y;
        }
        updateMetrics();
    }

    public void rotateRange( PointF center, float angle, int startIndex, int endIndex ) {
        // The points are copied into a flat array so that Matrix.mapPoints rotates them about
        // center by angle degrees in one call. The results are then written back truncated to
        // ints, without refreshing the metrics.
        int n = endIndex - startIndex + 1;
        float points[] = new float[n*2];
        for (int i = 0; i < n; i++) {
            points[i*2 + 0] = getPoint(i + startIndex).x;
            points[i*2 + 1] = getPoint(i + startIndex).y;
        }

        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postRotate(angle, center.x, center.y);
        matrix.mapPoints(points);

        for (int i = 0; i < n; i++) {
            getPoint(i + startIndex).x = (int)(points[i*2 + 0]);
            getPoint(i + startIndex).y = (int)(points[i*2 + 1]);
        }
    }

    public void scaleAll( float scale_x, float scale_y ){
        for( int i = 0; i < points.size(); i++ ){
            // Scaling is about the image origin (0, 0), not about the face, and each product is
            // truncated to an int.
            points.get( i ).x = (int)(points.get( i ).x * scale_x);
            points.get( i ).y = (int)(points.get( i ).y * scale_y);
        }
        updateMetrics();
    }

    // metrics are only derived for the full 77-point layout
    public void updateMetrics(){
        if( points.size() == 0 )    return;
        // With any other count, the previous metric values stay unchanged.
        if( points.size() == 77 ) {
            faceWidth = distance( 3, 11 );
            browSpan = distance( 15, 7 );
            PointF p1 = getPoint(29);
            PointF p2 = getPoint(30);
            // This is the direction from point 30 to point 29, in degrees within (-180, 180]; with
            // 29 at (110, 100) and 30 at (100, 100) it is 0.
            tiltAngle = Math.atan2(p1.y - p2.y, p1.x - p2.x) * 180 / Math.PI;
            leftEyeCenter = midpoint(31, 35);
            rightEyeCenter = midpoint(41, 45);
            jawCenter = midpoint(31, 41);
            noseTip = new PointF(midpoint(59, 55).x, midpoint(50, 57).y);
            mouthCenter = new PointF(midpoint(63, 75).x, midpoint(63, 75).y);
            faceCenter = midpointOf(midpoint(33, 43), midpoint(76, 74));
        }
    }

    /**
     * Uses the same formula as tiltAngle but for any pair of 1-based indices.
     */
    public double angleBetween( int begin, int end ){
        PointF p1 = getPoint(begin);
        PointF p2 = getPoint(end  );
        return Math.atan2( p1.y - p2.y, p1.x - p2.x ) * 180 / Math.PI;
    }

    public void setOrigin( int x, int y, int scale ){
        originX = x;
        originY = y;
        originScale = scale;
    }

    public String serialize() {

        // Produces x1,y1,x2,y2,… with each coordinate truncated to an int; an empty list gives an
        // empty string.
        String string = "";
        for( int i = 0; i < points.size(); i++ ){
            PointF p = points.get( i );
            if( string.length() != 0 )    string += ",";
            string += String.valueOf( (int)p.x ) + "," + String.valueOf( (int)p.y );

        }

        return string;
    }

    public int parsePoints( String string, int shiftX, int shiftY ){
        if( string == null)                 return 0;
        if( string.length() == 0 )          return 0;

        // Null or empty input returns 0 and keeps the current points. Each token must parse as an
        // integer, and a trailing odd token is ignored. For example, "10,20" with shift (5, 5)
        // gives (5, 15).
        String[] tokens = string.split( "\\," );
        points.clear();
        for( int i = 0; i < tokens.length / 2; i++ )
            points.add( new PointF( Integer.valueOf( tokens[ i * 2 + 0 ] ) - shiftX,
                                    Integer.valueOf( tokens[ i * 2 + 1 ] ) - shiftY ) );

        updateMetrics();

        return points.size();
    }

    public void drawPoints( Canvas canvas, int color ){
        Paint paint = new Paint();
        paint.setColor( color );
        paint.setStyle( Paint.Style.FILL );
        for( int i = 0; i < points.size(); i++ ){
            PointF p = points.get( i );
            // Each point is drawn as a filled circle with a radius of 3 pixels.
            canvas.drawCircle( p.x, p.y, 3f, paint );
        }
    }

    // the returned Rect holds width and height in right and bottom
    public Rect getBounds( int beginIndex, int endIndex ){
        if( points.size() == 0 )    return null;
        // Points (10, 20) and (30, 5) give left 10, top 5, right 20 and bottom 15.
        int x1 = -1, y1 = -1, x2 = -1, y2 = -1;
        for( int i = beginIndex; i <= endIndex; i++ ){
            PointF p = getPoint(i );
            if( x1 == -1 || x1 > p.x )  x1 = (int) p.x;
            if( y1 == -1 || y1 > p.y )  y1 = (int) p.y;
            if( x2 == -1 || x2 < p.x )  x2 = (int) p.x;
            if( y2 == -1 || y2 < p.y )  y2 = (int) p.y;
        }
        return new Rect( x1, y1, x2 - x1, y2 - y1 );
    }

    public void setImageSize( int width, int height ){
        imageWidth = width;
        imageHeight = height;
    }

    public PointF getCenter(){
        // Integer division halves the width and height, so left 40 with width 15 gives x 47.
        Rect rect = getBounds( 55, 59 );
        return new PointF( rect.left + rect.right / 2, rect.top + rect.bottom / 2 );
    }

    public void clampPoints( int maxWidth, int maxHeight ){
        // Keeps every point at least 10 pixels inside the edges; with maxWidth 200, x 195 becomes
        // 190 and x 4 becomes 10.
        for( int i = 0; i < points.size(); i++ ){
            PointF point = points.get( i );
            if( point.x <= 10 ) point.x = 10;
            if( point.x >= maxWidth - 10 ) point.x = maxWidth - 10;
            if( point.y <= 10 ) point.y = 10;
            if( point.y >= maxHeight - 10 ) point.y = maxHeight - 10;
        }
    }

    public float getRotatedFaceHeight(){

        Matrix matrix = new Matrix();
        matrix.reset();
        // Rotating by the negative tilt about faceCenter cancels head tilt, so the vertical gap
        // between the two mapped midpoints measures height without tilt. faceCenter is non-null
        // only after a 77-point update.
        matrix.postRotate( -(float)tiltAngle, faceCenter.x, faceCenter.y );

        PointF pl = midpoint( 31, 41 );
        PointF pr = midpoint( 68, 71 );
        float[] points = new float[]{ pl.x, pl.y, pr.x, pr.y };
        matrix.mapPoints( points );

        return Math.abs( points[3] - points[1] );
    }
}
