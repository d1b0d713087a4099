/*
 * Task whose work step calls the owner's initViews and then reports success by returning true.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.BaseTask;

final class BackgroundTask extends BaseTask {
	BackgroundTask(Lanrovan365 owner) {
		this.owner = owner;
	}
	
	private Lanrovan365 owner;
	
	@Override
	protected final boolean doWork() {
		owner.initViews();
		return true;
	}
}
