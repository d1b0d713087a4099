/*
 * Dialog listener that reacts the same way to every button. It sets RESULT_OK with the screen's
 * launching intent and then finishes the register screen.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.DialogInterface;

// 关闭页面
final class AccountRegisterCancelListener implements DialogInterface.OnClickListener {
	
	private AccountRegister register;
	
	AccountRegisterCancelListener(AccountRegister aRegister) {
		register = aRegister;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// 返回结果
		register.setResult(Activity.RESULT_OK, register.getIntent());
		register.finish();
	}
}
