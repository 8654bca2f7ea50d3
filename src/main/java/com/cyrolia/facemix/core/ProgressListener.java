/*
 * Declares three no-argument callbacks that an implementer receives; no data is passed with them.
 */
package com.cyrolia.facemix.core;

public interface ProgressListener {
	void onMorphFinished();
	void onProgress();
	void onFinish();
}
