package com.cyrolia.facemix.base.baseD;

public interface OnProgressListener {
    
    /**
     * JsonRequest calls this with 50 when the server result is "1".
     */
    public int onProgress(int position);

}
