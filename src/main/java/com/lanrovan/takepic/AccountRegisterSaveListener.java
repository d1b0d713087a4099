/*
 * Dialog listener that, for every button, saves the registered user and then finishes the register
 * screen with RESULT_OK and its launching intent.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.DialogInterface;

// 保存账户
final class AccountRegisterSaveListener implements DialogInterface.OnClickListener {
	
	private AccountRegister register;
	
	AccountRegisterSaveListener(AccountRegister aRegister) {
		register = aRegister;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// 保存账户
		AccountRegister.saveRegisteredUser(register);
		
		// 返回结果
		register.setResult(Activity.RESULT_OK, register.getIntent());
		register.finish();
	}
}
