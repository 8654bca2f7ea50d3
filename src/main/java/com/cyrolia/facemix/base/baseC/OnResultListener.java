package com.cyrolia.facemix.base.baseC;

/**
 * AsyncTask 수행 후 처리.
 * 
 */
public interface OnResultListener {
    
    /**
     * processing the completion
     * 
     * @param title 실행주체
     * @param subtitle 추가데이터
     * @param list 데이터
     */
    public void onResult(String title, String subtitle, String list);
    
}
