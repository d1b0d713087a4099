package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

final class AccountRegisterUpdater implements Runnable {
	private AccountRegisterCallback holder;
	private ResultInfo result;
	
	AccountRegisterUpdater(AccountRegisterCallback aHolder, ResultInfo aResult) {
		holder = aHolder;
		result = aResult;
	}
	
	/**
	 * Posted by AccountRegisterCallback, so onRegisterResult runs on the UI thread.
	 */
	@Override
	public final void run() {
		AccountRegister.onRegisterResult(holder.register, result);
	}
}
