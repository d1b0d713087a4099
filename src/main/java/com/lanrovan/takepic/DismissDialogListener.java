/*
 * Dialog listener that only dismisses the dialog, whichever button was pressed.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

// 关闭对话框
final class DismissDialogListener implements DialogInterface.OnClickListener {
	
	private AccountRegister register;
	
	DismissDialogListener(AccountRegister aRegister) {
		register = aRegister;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
