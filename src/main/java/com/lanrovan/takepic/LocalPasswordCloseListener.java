/*
 * Dialog listener that, for any button, sets RESULT_OK with no data and finishes the password
 * screen.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.DialogInterface;

// 关闭页面
final class LocalPasswordCloseListener implements DialogInterface.OnClickListener {
	
	private LocalPasswordMgr passwordManager;
	
	LocalPasswordCloseListener(LocalPasswordMgr aManager) {
		passwordManager = aManager;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		passwordManager.setResult(Activity.RESULT_OK);
		passwordManager.finish();
	}
}
