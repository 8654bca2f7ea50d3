/*
 * Callback with a single no-argument start method and no result.
 */
package com.cyrolia.facemix.core;

public interface ResumeCallback {
    void start();
}
