package com.lanrovan.takepic;

import android.content.Context;

import com.lanrovan.CompletionListener;

final class AppStartCallback implements CompletionListener {

	@Override
	public final void onComplete() {
		// Uses the application context rather than an activity's.
		final Context ctx = MyApp.appContext;
		AppUtil.showPasswordResetNotice(ctx, 2);
	}
}
