package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

final class ToastRunnable implements Runnable {
	private SyncErrorListener owner;
	private ResultInfo result;

	ToastRunnable(SyncErrorListener owner, ResultInfo result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
    public final void run() {
		// Shows the result's note text; result must be non-null.
		AppUtil.showMessage(null, 0, null, result.note);
	}
}
