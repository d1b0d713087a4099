/*
 * Long-click handler for the calculator's delete key: it resets the calculator to zero and then
 * pushes the new value to the callback.
 */
package com.lanrovan.takepic;

import android.view.View;

final class CalcClearLongClickListener implements View.OnLongClickListener {
	CalcClearLongClickListener(CalculatorView calculator) {
		this.calculator = calculator;
	}
	
	private CalculatorView calculator;
	
	@Override
	public final boolean onLongClick(View v) {
		/** 长按清屏幕 */
		calculator.reset();
		calculator.notifyValue();
		return true;
	}

}
