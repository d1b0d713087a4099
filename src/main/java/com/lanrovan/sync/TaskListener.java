/*
 * Hooks BaseTask calls before running a task and after it finishes.
 */
package com.lanrovan.sync;

public interface TaskListener {
	void onStart(BaseTask task);
	boolean onFinish(BaseTask task, ResultInfo result);
}
