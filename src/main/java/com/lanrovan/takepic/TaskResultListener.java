/*
 * On task finish, calls the task's onCancel and, if the result succeeded, deletes expired local
 * use statistics; start events are ignored.
 */
package com.lanrovan.takepic;

import com.lanrovan.data.UseStatistic;
import com.lanrovan.sync.BaseTask;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.TaskListener;

final class TaskResultListener implements TaskListener {
	@Override
	public final boolean onFinish(BaseTask task, ResultInfo result) {
		task.onCancel();
		// remove local use statistic
		if(result != null && result.success)
			UseStatistic.deleteExpired();
		// Always returns true.
		return true;
	}

	@Override
	public final void onStart(BaseTask task) {
	}
}
