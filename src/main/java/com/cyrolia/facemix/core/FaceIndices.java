/*
 * Holds one shared table of 44 int indices in a fixed order.
 */
package com.cyrolia.facemix.core;

public class FaceIndices {
    public static final int[] INDICES = {2, 4, 6, 8, 10, 12, 15, 17, 19, 20, 22, 23, 26, 27, 29, 30, 39, 40, 32, 34, 36, 38, 42, 44, 46, 48, 52, 54, 57, 58, 60, 61, 63, 64, 65, 66, 67, 68, 69, 70, 72, 73, 74, 75};
}
