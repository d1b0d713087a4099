/*
 * Checks only the first touch of a gesture, so moves and lifts pass through untouched.
 */
package com.lanrovan.takepic;

import android.view.MotionEvent;
import android.view.View;

/**
 * A finger put down on the form hides the forgot-password prompt; the scroll view still gets the
 * touch.
 */
final class HidePopupOnDownListener implements View.OnTouchListener {
	private SettingUserMgr manager;

	HidePopupOnDownListener(SettingUserMgr mgr) {
		manager = mgr;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && manager.promptForForgetPsw.isShown()) {
			manager.promptForForgetPsw.setVisibility(View.GONE);
		}
		// Returning false leaves the event unconsumed, so the view's own handling goes on.
		return false;
	}
}
