/*
 * On completion, shows the password-reset notice through the application context, passing 2.
 */
package com.lanrovan.takepic;

import com.lanrovan.CompletionListener;

final class AppStartCallback implements CompletionListener {

	@Override
	public final void onComplete() {
		AppUtil.showPasswordResetNotice(MyApp.appContext, 2);
	}
}
