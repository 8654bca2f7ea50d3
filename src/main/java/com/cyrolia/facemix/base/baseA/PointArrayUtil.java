/*
 * Static helpers that turn a point number into its slots in a flat float array, and then read,
 * write or offset that point's x and y.
 */
package com.cyrolia.facemix.base.baseA;

/**
 * Accessors for points stored as interleaved x, y pairs in a flat array.
 */
public class PointArrayUtil {

    /**
     * base is the number given to the first point, so with base 1, point 3 reads slot 4 for x and
     * slot 5 for y.
     */
    static public float  getX( float[] points, int pointNumber, int base ){
        return points[ (pointNumber - base) * 2 + 0];
    }

    static public float  getY( float[] points, int pointNumber, int base ){
        return points[ (pointNumber - base) * 2 + 1];
    }

    static public void   setX( float[] points, int pointNumber, int base, float value ){
        points[ (pointNumber - base) * 2 + 0] = value;
    }

    static public void   setY( float[] points, int pointNumber, int base, float value ){
        points[ (pointNumber - base) * 2 + 1] = value;
    }

    // pointNumber is 1-based here
    static public void offsetPoint( float[] points, int pointNumber, float dx, float dy ){
        // For example, point 2 adds dx to slot 2 and dy to slot 3.
        pointNumber = (pointNumber - 1) * 2;
        points[ pointNumber + 0] += dx;
        points[ pointNumber + 1] += dy;
    }
}
