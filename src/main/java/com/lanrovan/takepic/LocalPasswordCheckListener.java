/*
 * Handles the positive button of a password dialog. If the user has a non-empty email or username,
 * dialog 11 is shown. Otherwise a not-registered message is shown. Other buttons do nothing.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

import com.lanrovan.UserInfo;

// 检查是否为注册用户
final class LocalPasswordCheckListener implements DialogInterface.OnClickListener {
	
	private LocalPasswordMgr passwordManager;
	
	LocalPasswordCheckListener(LocalPasswordMgr aManager) {
		passwordManager = aManager;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			String email = UserInfo.getInstance().getEmail();
			String uname = UserInfo.getInstance().getUsername();
			
			// 已注册用户
			if ((email != null && email.length() > 0) || (uname != null && uname.length() > 0)) {
				passwordManager.showDialog(11);
			}
				
			// 未注册用户
			else {
				AppUtil.playAnimationByResId(
					passwordManager,
					null,
					0,
					null,
					R.string.PSWNotRegisterUser);
			}
			break;
		}
	}
}
