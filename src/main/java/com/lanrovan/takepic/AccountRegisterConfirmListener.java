/*
 * Handles the confirm dialog. The dialog is always dismissed first. The positive button saves the
 * registered user and finishes with RESULT_OK. The negative button finishes without setting a
 * result here. Any other button only dismisses.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.DialogInterface;

// 添加账户确定监听器
final class AccountRegisterConfirmListener implements DialogInterface.OnClickListener {
	
	private AccountRegister register;
	
	AccountRegisterConfirmListener(AccountRegister aRegister) {
		register = aRegister;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// 关闭对话框
		dialog.dismiss();
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			
			// 保存数据
			AccountRegister.saveRegisteredUser(register);
			
			// 返回结果
			register.setResult(Activity.RESULT_OK, register.getIntent());
			register.finish();
			break;
		
		case DialogInterface.BUTTON_NEGATIVE:
			register.finish();
			break;
		}
	}
}
