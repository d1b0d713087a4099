/*
 * Animation listener for the calculator's pop-up animation: when the animation ends, it tells the
 * calculator's callback, if one is set, that the view is shown. Start and repeat events are
 * ignored.
 */
package com.lanrovan.takepic;

import android.view.animation.Animation;

final class CalcAnimationEndListener implements Animation.AnimationListener {
	CalcAnimationEndListener(CalculatorView calculatorView) {
		owner = calculatorView;
	}
	
	private CalculatorView owner;
	
	@Override
	public final void onAnimationEnd(Animation animation) {
		if (owner.callback != null)
			owner.callback.onShown();
	}
	
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
