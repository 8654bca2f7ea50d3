/*
 * Holds four integer blend settings with defaults 50, 50, 0 and 50; copyFrom copies all four from
 * another instance and reset restores those defaults.
 */
package com.cyrolia.facemix.core;

public class FaceParams {
    public int faceRatio = 50;
    public int colorRatio = 50;
    public int offsetX = 0;
    public int strength = 50;

    public void copyFrom(FaceParams fp2) {
        faceRatio = fp2.faceRatio;
        colorRatio = fp2.colorRatio;
        offsetX = fp2.offsetX;
        strength = fp2.strength;
    }

    public void reset() {
        faceRatio = 50;
        colorRatio = 50;
        offsetX = 0;
        strength = 50;
    }
}
