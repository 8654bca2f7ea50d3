/*
 * Holds a URI path and an index string; only the path can be read back.
 */
package com.cyrolia.facemix;

public class ListModel {
    private String uriPath;
    private String index;

    public ListModel(String uriPath, String index) {
        this.uriPath = uriPath;
        this.index = index;
    }

    public String getUriPath() {
        return uriPath;
    }
}
