/*
 * Runnable that toasts a sync result's note through AppUtil, falling back to the text "null
 * result!" when the result is null.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class ToastRunnable implements Runnable {
	private SyncResultListener owner;
	private ResultInfo result;

	ToastRunnable(SyncResultListener owner, ResultInfo result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
    public final void run() {
		// Shows the result's note text.
		AppUtil.playAnimationAndToast(null, 0, null, result == null ? "null result!" : result.note);
	}
}
