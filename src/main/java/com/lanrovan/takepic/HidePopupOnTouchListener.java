/*
 * Unlike the down-only listener, this acts on every touch event that arrives while the prompt is
 * showing.
 */
package com.lanrovan.takepic;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching an input field hides the forgot-password prompt; the touch itself goes on to the field.
 */
final class HidePopupOnTouchListener implements View.OnTouchListener {
	private SettingUserMgr manager;

	HidePopupOnTouchListener(SettingUserMgr mgr) {
		manager = mgr;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (manager.promptForForgetPsw.isShown()) {
			manager.promptForForgetPsw.setVisibility(View.GONE);
		}
		// False keeps the touch unconsumed, so the field still handles it.
		return false;
	}
}
