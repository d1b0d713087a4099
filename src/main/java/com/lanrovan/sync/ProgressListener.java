/*
 * Callback for a current/total progress count and a final ResultInfo.
 */
package com.lanrovan.sync;

public interface ProgressListener {
	public abstract void onProgress(int current, int total);
	public abstract void onResult(ResultInfo result);
}
