package com.cyrolia.facemix.facepoint;

/**Selected landmark point callback interface
 */

public interface OnFacePointSelectedListener
{
    /**
     * The index is from drawer.pickPoint and is sent only when it differs from the previous
     * selection.
     */
    void onFacePointSelected(int index);
}
