package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

final class ItemRefresher implements Runnable {
	
	private ErrorCallback holder;
	private ResultInfo result;
	
	ItemRefresher(ErrorCallback aHolder, ResultInfo aResult) {
		holder = aHolder;
		result = aResult;
	}
	
	@Override
	public final void run() {
		// Shows the sync result's note as a toast.
		AppUtil.playAnimationAndToast(null, 0, null, result.note);
	}
}
