/*
 * Opens the local password screen with argument 3, expecting a result under request code 27, then
 * moves the task manager's state from 1 to 3.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;

import com.lanrovan.sync.BaseTask;

final class PasswordPromptTask extends BaseTask {
	private Activity activity;
	private UiTaskManager manager;

	PasswordPromptTask(Activity activity, UiTaskManager manager) {
		super();
		this.activity = activity;
		this.manager = manager;
	}

	@Override
	protected final boolean doWork() {
		Intent pwdChkr = LocalPasswordMgr.createIntent(activity, 3);
		activity.startActivityForResult(pwdChkr, 27);

		// move the task manager from state 1 to state 3
		if (manager.state == 1) {
			// Any other state is left unchanged, and the task still reports success.
			manager.state = 3;
		}
		return true;
	}
}
