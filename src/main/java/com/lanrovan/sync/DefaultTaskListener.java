/*
 * Task listener that, when a task finishes with a successful result, has UseStatistic delete its
 * expired entries; at start it does nothing.
 */
package com.lanrovan.sync;

import com.lanrovan.data.UseStatistic;

final class DefaultTaskListener implements TaskListener {

	private TaskManager owner;
	
	DefaultTaskListener(TaskManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final boolean onFinish(BaseTask task, ResultInfo result) {
		if (result!=null && result.success) {
			UseStatistic.deleteExpired();					
		}
		
		return true;
	}


	@Override
	public final void onStart(BaseTask task) {
	}
}
