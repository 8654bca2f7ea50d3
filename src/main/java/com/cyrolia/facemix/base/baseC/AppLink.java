package com.cyrolia.facemix.base.baseC;

/**
 * AsyncTask 수행 후 반환 데이터를 담기 위한 클래스.
 * 
 */
public class AppLink {
    
    /**
     * All three stay null until set, so readers must handle null.
     */
    public String title = null;
    public String subtitle = null;
    public String link = null;
}
