/*
 * Callback for a drag gesture: offsets from the touch origin as it moves, then its end.
 */
package com.cyrolia.facemix.facepoint;

public interface DragCallback
{
    void onDragMove(float xx, float yy);
    void onDragEnd();
}
