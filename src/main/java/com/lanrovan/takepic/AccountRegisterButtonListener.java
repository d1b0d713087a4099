/*
 * Routes clicks from the register screen's two buttons. btnOK hands off to
 * AccountRegister.submitRegistration. btnBack closes the screen with RESULT_CANCELED. Clicks from
 * any other view id are ignored.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.view.View;

final class AccountRegisterButtonListener implements View.OnClickListener {
	
	private AccountRegister register;
	
	AccountRegisterButtonListener(AccountRegister aRegister) {
		register = aRegister;
	}
	
	@Override
	public final void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btnOK:
			
			// 保存按钮
			AccountRegister.submitRegistration(register);
			break;
			
		case R.id.btnBack:
			
			// Passes back the screen's own launching intent, so the caller gets its original
			// extras with the cancel result.
			register.setResult(Activity.RESULT_CANCELED, register.getIntent());
			register.finish();
			break;
		}
	}
}
