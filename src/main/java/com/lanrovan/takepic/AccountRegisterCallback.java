/*
 * Receives a registration sync result and posts an AccountRegisterUpdater with runOnUiThread, so
 * AccountRegister.onRegisterResult runs on the UI thread.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class AccountRegisterCallback implements SyncResultListener {
	
	/**
	 * Left package-visible because AccountRegisterUpdater reads register through this callback.
	 */
	final AccountRegister register;
	
	AccountRegisterCallback(AccountRegister aRegister) {
		register = aRegister;
	}
	
	@Override
	public final void onResult(ResultInfo aResult) {
		register.runOnUiThread(new AccountRegisterUpdater(this, aResult));
	}
}
